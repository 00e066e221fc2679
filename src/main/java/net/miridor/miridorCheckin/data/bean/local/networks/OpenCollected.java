/*
 * Public-field record of an open network's SSID, MAC, coordinates, attempt and success counts,
 * with its creation time in when.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

public class OpenCollected {
    public String ssid;
    public String mac;
    public double lat;
    public double lon;
    public int attempts;
    public int successes;
    public Long when;

    public OpenCollected() {
        this.when=System.currentTimeMillis();
    }
}
