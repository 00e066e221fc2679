/*
 * Collects the recent positions where one network, keyed by MAC, was observed, and derives a
 * consolidated position from them. addPosition drops invalid coordinates, keeps at most the last
 * 25 positions, and recomputes the consolidated position on every call through
 * makeConsolidatedPosition. Only callers set the needUpload flag; adding positions does not change
 * it.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.miridor.miridorCheckin.LogWifiPass;

public class NetworkPositions {

    private Position consolidatedPosition;

    public boolean isNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }

    private String mac;
    private boolean needUpload;
    private List<Position> positions;
    private Long update;

    /**
     * Sentinel for missing coordinates; any latitude or longitude at or below it is treated as
     * invalid.
     */
    public static final Double NO_LOCALIZATION_INFO = -9999.0;
    public static final int KEEP_LASTS_POSITIONS = 25;

    public NetworkPositions() {
        this.update = System.currentTimeMillis();
        this.positions = new ArrayList<Position>(KEEP_LASTS_POSITIONS);
    }

    public String getMac() {
        return mac;
    }

    public void setMac( final  String mac) {
        this.mac = mac;
    }

    public Long getUpdate() {
        return update;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public Position getConsolidatedPosition() {
        return consolidatedPosition;
    }

    /**
     * A rejected position still triggers a recomputation, so the result is the current
     * consolidated position, or null if no valid position was ever stored. Once the list exceeds
     * the cap, index 0, the oldest entry, is dropped.
     */
    public Position addPosition(Position position) {
        //InvalidPositions make no sense to be registered
        if(position.getLat() <= NO_LOCALIZATION_INFO|| position.getLon() <= NO_LOCALIZATION_INFO){
            LogWifiPass.warn(this, String.format("Ignoring invalid position: %s", position));
        }else{
            positions.add(position);
            if(positions.size() > KEEP_LASTS_POSITIONS){
                positions.remove(0);
            }
        }

        this.consolidatedPosition = makeConsolidatedPosition(this.positions);
        LogWifiPass.debug(this, String.format("Add position: %s, consolidated: %s", position, consolidatedPosition));
        return this.consolidatedPosition;
    }

    /**
     * Takes the median latitude and the median longitude separately, so the result need not match
     * any recorded position. With an even count it picks the upper middle: lats 1, 3, 2, 4 sort to
     * 1, 2, 3, 4, and index 4/2 = 2 gives 3. An empty list yields null.
     */
    private Position makeConsolidatedPosition(List<Position> positions) {
        Double[] latOrdered = new Double[positions.size()];
        Double[] lonOrdered = new Double[positions.size()];

        for(int i =0, positionsSize = positions.size(); i< positionsSize; i++){

            final Position position = positions.get(i);

            latOrdered[i]= position.getLat();
            lonOrdered[i]= position.getLon();
        }

        Arrays.sort(latOrdered);
        Arrays.sort(lonOrdered);

        final Position position;
        if(latOrdered.length == 0 || lonOrdered.length == 0){
            position = null;
        }else{
            position = new Position();
            position.setLat(latOrdered[latOrdered.length/2]);
            position.setLon(lonOrdered[lonOrdered.length/2]);
        }
        return position;
    }

    @Override
    public String toString() {
        return "NetworkPositions{" +
                "mac='" + mac + '\'' +
                ", needUpload=" + needUpload +
                ", update=" + update +
                ", positions=" + positions +
                ", consolidatedPosition=" + consolidatedPosition +
                '}';
    }
}
