package net.miridor.miridorCheckin.wifi;

/**
 * Enum to declare avaiable network securities.
 */
public enum WifiSecurity {
    /**
     * Constant names are stored lowercased as crypt_type.
     */
    OPEN, WEP, WPA, WPA2, INVALID
}
