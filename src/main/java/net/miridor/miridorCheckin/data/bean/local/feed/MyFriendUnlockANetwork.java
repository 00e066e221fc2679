/*
 * Feed payload naming a friend, a network MAC and a network name; with no constructor or
 * accessors, its fields are reachable only by reflection.
 */
package net.miridor.miridorCheckin.data.bean.local.feed;

public class MyFriendUnlockANetwork implements Action {


    private String which_friend_id;
    private String which_network_mac;
    private String which_network_name;



}
