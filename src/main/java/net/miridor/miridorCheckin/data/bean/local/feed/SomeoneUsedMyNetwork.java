/*
 * Feed payload holding who used a network and that network's MAC; it declares no accessors.
 */
package net.miridor.miridorCheckin.data.bean.local.feed;

public class SomeoneUsedMyNetwork implements Action {


    private String who_used_id;
    private String which_network_mac;

}
