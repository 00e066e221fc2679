package net.miridor.miridorCheckin.data.bean.local.user;

/**
 * Identifier of a user a network was sent to (element of the sets in PublicNetworks).
 */
public class UserId {

    private String id;

    @Override
    public String toString() {
        return "UserId{" +
                "id='" + id + '\'' +
                '}';
    }
}
