/*
 * Holds the details of one Wi-Fi connection. Both constructors funnel into constructorHelper, and
 * since the class exposes only getters, the values are fixed once it is built.
 */
package net.miridor.miridorCheckin.bean.app;

import net.miridor.miridorCheckin.bean.database.ExtendedWifiBean;
import net.miridor.miridorCheckin.wifi.WifiSecurity;
import net.miridor.miridorCheckin.wifi.WifiSharing;

public class ConnectionInformationBean
{
    private String bssid;
    private String ssid;
    private WifiSecurity wifiSecurity;
    private WifiSharing wifiSharing;
    private int linkSpeed;
    private int powerInRssi;
    private int networkId;
    private String deviceMac;

    public ConnectionInformationBean(String bssid, String ssid, WifiSecurity wifiSecurity, WifiSharing wifiSharing, int linkSpeed, int powerInRssi, int networkId, String deviceMac)
    {
        constructorHelper(bssid, ssid, wifiSecurity, wifiSharing, linkSpeed, powerInRssi, networkId, deviceMac);
    }

    /**
     * Short form for when link speed, signal power and device MAC are not known. Both ints become
     * ExtendedWifiBean.NO_LOCALIZATION_INFO.intValue() and the MAC becomes a constant all-zero
     * text.
     */
    public ConnectionInformationBean(String bssid, String ssid, WifiSecurity wifiSecurity, WifiSharing wifiSharing, int networkId)
    {
        constructorHelper(bssid, ssid, wifiSecurity, wifiSharing, ExtendedWifiBean.NO_LOCALIZATION_INFO.intValue(), ExtendedWifiBean.NO_LOCALIZATION_INFO.intValue(), networkId, "00:00:00:00:00:00");
    }

    /**
     * Shared by both constructors. It stores the arguments exactly as given, with no null or range
     * checks, so a null ssid or bssid comes back unchanged from its getter.
     */
    private void constructorHelper(String bssid, String ssid, WifiSecurity wifiSecurity, WifiSharing wifiSharing, int linkSpeed, int powerInRssi, int networkId, String deviceMac)
    {
        this.bssid = bssid;
        this.ssid = ssid;
        this.wifiSecurity = wifiSecurity;
        this.wifiSharing = wifiSharing;
        this.linkSpeed = linkSpeed;
        this.powerInRssi = powerInRssi;
        this.networkId = networkId;
        this.deviceMac = deviceMac;
    }

    public String getBssid()
    {
        return bssid;
    }

    public String getSsid()
    {
        return ssid;
    }

    public WifiSecurity getWifiSecurity()
    {
        return wifiSecurity;
    }

    public WifiSharing getWifiSharing()
    {
        return wifiSharing;
    }

    public int getLinkSpeed()
    {
        return linkSpeed;
    }

    public int getPowerInRssi()
    {
        return powerInRssi;
    }

    public int getNetworkId()
    {
        return networkId;
    }

    public String getDeviceMac()
    {
        return deviceMac;
    }
}
