/*
 * Where a Wi-Fi network stands relative to the device: connected, in range, or out of range.
 */
package net.miridor.miridorCheckin.data.bean.common;

public enum WifiConnectionState {

    CONNECTED,
    IN_RANGE,
    NOT_IN_RANGE

}
