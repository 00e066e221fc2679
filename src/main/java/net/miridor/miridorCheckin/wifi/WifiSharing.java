package net.miridor.miridorCheckin.wifi;

/**
 * Sharing status for WifiBeans. Wifis can be shared to everybody, to friends or kept private.
 */
public enum WifiSharing {
    /**
     * Ordered from the narrowest audience to the widest.
     */
    PRIVATE, FRIENDS, ALL
}
