/*
 * Empty marker interface; feed payload types implement it so NewsFeedEntry can hold any of them in
 * one field.
 */
package net.miridor.miridorCheckin.data.bean.local.feed;

public interface Action {



}
