/*
 * Public-field record of a network's SSID, MAC, coordinates and rating, with no behavior.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

public class MapCached {
    public String ssid;
    public String mac;
    public double lat;
    public double lon;
    public float rating;
}
