/*
 * Whether a Wi-Fi network is secured or open.
 */
package net.miridor.miridorCheckin.data.bean.common;

public enum WifiSecurity {
    SECURED,
    OPEN,
}
