/*
 * Local record of one Wi-Fi network the user knows: its MAC, Wi-Fi characteristics, stored
 * password, pass type, privacy level, ownership, and the sets of ids it was sent by and to. The
 * constructor stamps the created and updated times and supplies an empty characteristics object
 * and empty sets, so none of these start null. Setters do not maintain timestamps: updated_time
 * changes only through setUpdatedTime, and activation_time only when setActive receives TRUE.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

import java.util.LinkedHashSet;
import java.util.Set;

import net.miridor.miridorCheckin.data.bean.common.WifiCharacteristics;

public class Network {

    /** Time the network was last set active */
    private Long activation_time;
    private Boolean active;
    private String address;
    private String category_id;
    private String mac;
    private Long created_time;
    private WifiCharacteristics characteristics;
    private PasswordInTime password;
    private PassType passType;
    private PrivacyLevel privacy_level;
    private boolean ownership;
    private Set<String> sent_by;
    private Set<String> sent_to;
    private String thumb_key;
    private Long updated_time;


    public Network() {

        created_time = System.currentTimeMillis();
        updated_time = System.currentTimeMillis();
        // The initial capacities, 0 for sent_to and 1 for sent_by, only size the sets; being
        // LinkedHashSets, they keep insertion order.
        sent_to = new LinkedHashSet<String>(0);
        characteristics = new WifiCharacteristics();
        // active starts FALSE rather than null, so getActive returns FALSE until setActive is
        // called.
        active = false;
        ownership = false;
        thumb_key = null;
        sent_by = new LinkedHashSet<String>(1);

    }

    public PasswordInTime getPassword() {
        return password;
    }

    public void setPassword( final PasswordInTime passwordInTime) {
        this.password = passwordInTime;
    }

    public boolean isOwnership() {
        return ownership;
    }

    public void setOwnership(boolean ownership) {
        this.ownership = ownership;
    }

    public void setPassType(PassType passType) {
        this.passType = passType;
    }

    public PassType getPassType() {
        return passType;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }


    public PrivacyLevel getPrivacy_level() {
        return privacy_level;
    }

    public Long getUpdated_time() {
        return updated_time;
    }

    /**
     * Takes no argument and stamps the current time. It must be called explicitly after a change,
     * because no setter does it.
     */
    public void setUpdatedTime(){
        this.updated_time = System.currentTimeMillis();
    }

    public WifiCharacteristics getCharacteristics() {
        return characteristics;
    }

    public Boolean getActive() {
        return active;
    }

    /**
     * Setting false or null keeps the previous activation_time and only TRUE restamps it; e.g.
     * TRUE then false leaves the time of the TRUE call.
     */
    public void setActive(Boolean active) {
        this.active = active;
        if(Boolean.TRUE.equals(this.active)){
            this.activation_time = System.currentTimeMillis();
        }
    }

    public void setPrivacy_level( final PrivacyLevel privacy_level) {
        this.privacy_level = privacy_level;
    }

    @Override
    public String toString() {
        return "Network{" +
                ", activation_time=" + activation_time +
                ", active=" + active +
                ", address='" + address + '\'' +
                ", category_id='" + category_id + '\'' +
                ", characteristics=" + characteristics +
                ", created_time=" + created_time +
                ", mac='" + mac + '\'' +
                ", ownership=" + ownership +
                ", passType=" + passType +
                ", password=" + password +
                ", privacy_level=" + privacy_level +
                ", sent_by=" + sent_by +
                ", sent_to=" + sent_to +
                ", thumb_key='" + thumb_key + '\'' +
                ", updated_time=" + updated_time +
                '}';
    }
}
