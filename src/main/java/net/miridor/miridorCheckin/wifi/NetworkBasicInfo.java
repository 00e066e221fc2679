package net.miridor.miridorCheckin.wifi;

public class NetworkBasicInfo
{
    public String BSSID = null;
    public String SSID = null;
    public WifiSecurity security = WifiSecurity.INVALID;

    public NetworkBasicInfo(String BSSID, String SSID, WifiSecurity security)
    {
        this.BSSID = BSSID;
        this.SSID = SSID;
        this.security = security;
    }

    @Override
    public String toString()
    {
        return "SSID " + SSID + ", security " + security.name().toLowerCase() + ", BSSID " + BSSID;
    }
}
