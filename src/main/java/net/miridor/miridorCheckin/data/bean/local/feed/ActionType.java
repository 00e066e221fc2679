/*
 * Kinds of feed event; NewsFeedEntry stores one under the serialized name action_type, next to its
 * Action payload.
 */
package net.miridor.miridorCheckin.data.bean.local.feed;

public enum ActionType {

    SOMEONE_USED_MY_NETWORK,
    MY_FRIEND_UNLOCK_A_NETWORK
}
