/*
 * Holds what is known about one Wi-Fi network: link speed, MAC, SSID, a user nickname, signal
 * level, and its connection, quality, security and cloud states. Every field starts null and is
 * filled through setters. getNetworkName picks the label to show, and toString prints it next to
 * the raw fields.
 */
package net.miridor.miridorCheckin.data.bean.common;

public class WifiCharacteristics  {

    private Integer linkSpeedInMbps;
    private String mac;
    private String networkNickname;
    private String networkSsid;
    private Float signalLevel;
    private WifiConnectionState wifiConnectionState;
    private WifiQuality wifiQuality;
    private WifiSecurity wifiSecurity;
    private WifiStateInCloud wifiStateInCloud;

    public Integer getLinkSpeedInMbps() {
        return linkSpeedInMbps;
    }
    

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setLinkSpeedInMbps(Integer linkSpeedInMbps) {
        this.linkSpeedInMbps = linkSpeedInMbps;
    }

    public Float getSignalLevel() {
        return signalLevel;
    }

    /**
     * signalLevel is boxed so it can stay null until set, but this setter takes a primitive float,
     * so it can never put null back.
     */
    public void setSignalLevel(float signalLevel) {
        this.signalLevel = signalLevel;
    }

    public String getNetworkSsid() {
        return networkSsid;
    }

    public void setNetworkSsid(String networkSsid) {
        this.networkSsid = networkSsid;
    }

    public String getNetworkNickname() {
        return networkNickname;
    }

    public void setNetworkNickname(String networkNickname) {
        this.networkNickname = networkNickname;
    }

    public WifiSecurity getWifiSecurity() {
        return wifiSecurity;
    }

    public void setWifiSecurity(WifiSecurity wifiSecurity) {
        this.wifiSecurity = wifiSecurity;
    }

    public WifiConnectionState getWifiConnectionState() {
        return wifiConnectionState;
    }

    public void setWifiConnectionState(WifiConnectionState wifiConnectionState) {
        this.wifiConnectionState = wifiConnectionState;
    }

    public WifiStateInCloud getWifiStateInCloud() {
        return wifiStateInCloud;
    }

    public void setWifiStateInCloud(WifiStateInCloud wifiStateInCloud) {
        this.wifiStateInCloud = wifiStateInCloud;
    }

    public WifiQuality getWifiQuality() {
        return wifiQuality;
    }

    public void setWifiQuality(WifiQuality wifiQuality) {
        this.wifiQuality = wifiQuality;
    }

    /**
     * Picks a display name in order of preference: a non-null nickname (even an empty one), then a
     * non-empty SSID, then the MAC. For example, a null nickname with SSID "" returns the MAC,
     * which may itself be null.
     */
    public String getNetworkName() {

        final String networkName;

        if (networkNickname != null) {
            networkName = networkNickname;
        } else if (networkSsid != null && !"".equals(networkSsid)) {
            networkName = networkSsid;
        } else {
            networkName = mac;
        }

        return networkName;
    }

    @Override
    public String toString() {
        // Calls getNetworkName, so the printed networkName follows the same fallback order.
        return "WifiCharacteristics{" +
                "linkSpeedInMbps=" + linkSpeedInMbps +
                ", mac='" + mac + '\'' +
                ", networkName='" + getNetworkName() + '\'' +
                ", networkNickname='" + networkNickname + '\'' +
                ", networkSsid='" + networkSsid + '\'' +
                ", signalLevel=" + signalLevel +
                ", wifiConnectionState=" + wifiConnectionState +
                ", wifiQuality=" + wifiQuality +
                ", wifiSecurity=" + wifiSecurity +
                ", wifiStateInCloud=" + wifiStateInCloud +
                '}';
    }
}
