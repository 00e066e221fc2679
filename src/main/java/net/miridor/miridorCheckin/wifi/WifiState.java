package net.miridor.miridorCheckin.wifi;

/**
 * Possible states for Wifi Engine:
 *  - WIFI_UNKNOWN: initial state, before receiving first broadcast with wifi off or on
 *  - WIFI_ON: wifi enabled
 *  - WIFI_OFF: wifi disabled
 *  - IDLE: wifi ok, not connected to ZonaGratis or preventing
 *  - VALIDATING: Validating connected wifi
 *  - CONNECTED_ZG: connected to wifi belonging to ZG
 *  - CONNECTED_NOT_ZG: connected to wifi not registered on ZG server
 *  - TESTING_EACH_WIFI: testing other wifis if it connects
 */
public enum WifiState {
    WIFI_UNKNOWN, WIFI_ON, WIFI_OFF,
    /**
     * NetworkStateReceiver treats CONNECTED_ZG, CONNECTED_NOT_ZG and CONNECTED_UNKNOWN_YET as
     * connected.
     */
    IDLE, VALIDATING, CONNECTED_UNKNOWN_YET, CONNECTED_BUT_WITHOUT_INTERNET, CONNECTED_ZG, CONNECTED_NOT_ZG,
    TESTING_EACH_WIFI, TRYING_TO_CONNECT, EXTERNAL_DISCONNECTED
};
