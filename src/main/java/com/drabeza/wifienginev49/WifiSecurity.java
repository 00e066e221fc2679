package com.drabeza.wifienginev49;

/**
 * Security of a network as the engine reads it from a scan result or a configuration. UNKNOWN
 * stands for a missing scan result.
 */
public enum WifiSecurity {
    OPEN,
    WEP,
    WPA,
    UNKNOWN
}
