package net.miridor.miridorCheckin.data.bean.server.from;

/**
 * Answer of the server's network count (gson): open networks it holds, and networks scanned per
 * five minutes; null when the answer lacks the field.
 */
public class NetworksCountBean {

    private Long total_open_networks;
    private Long networks_scanned_per_five_minutes;

    public Long getTotal_open_networks() {
        return total_open_networks;
    }

    public Long getNetworks_scanned_per_five_minutes() {
        return networks_scanned_per_five_minutes;
    }
}
