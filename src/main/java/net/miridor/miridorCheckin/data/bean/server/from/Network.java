package net.miridor.miridorCheckin.data.bean.server.from;

/**
 * One open network (or a cluster of them, when count is above 1) as the server's network query
 * answers it; filled by gson from the JSON fields of the same names.
 */
public class Network {

    private Double lat;
    private Double lon;
    private String ssid;
    private String mac;
    private Integer count;
    private Integer rating;

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMac() {
        return mac;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getRating() {
        return rating;
    }
}
