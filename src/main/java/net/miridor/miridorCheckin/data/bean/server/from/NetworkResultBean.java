package net.miridor.miridorCheckin.data.bean.server.from;

/**
 * Answer of the server's network query (gson): the networks of the area and how many there are.
 */
public class NetworkResultBean {

    private Network[] networks;
    private Integer number_of_networks;

    public Network[] getNetworks() {
        return networks;
    }

    public Integer getNumber_of_networks() {
        return number_of_networks;
    }
}
