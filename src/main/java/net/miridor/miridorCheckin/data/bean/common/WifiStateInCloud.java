/*
 * Cloud states of a network: saved by password or passport, or unsaved and shared or not.
 */
package net.miridor.miridorCheckin.data.bean.common;

public enum WifiStateInCloud {

    SAVED_PASSWORD,
    SAVED_PASSPORT,
    UNSAVED_SHARED,
    UNSAVED_UNSHARED

}
