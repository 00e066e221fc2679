package net.miridor.miridorCheckin.data.bean.local.networks;

/**
 * One position of a network. Latitude and longitude start at NetworkPositions.NO_LOCALIZATION_INFO
 * (-9999.0), so a position never given coordinates is rejected by NetworkPositions.addPosition.
 * Accuracy and altitude stay null until set.
 */
public class Position {

    private double lat;
    private double lon;
    private Double accur;
    private Double alt;

    public Position() {
        this.lat = NetworkPositions.NO_LOCALIZATION_INFO;
        this.lon = NetworkPositions.NO_LOCALIZATION_INFO;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setAccur(Double accur) {
        this.accur = accur;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    @Override
    public String toString() {
        return "Position{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", accur=" + accur +
                ", alt=" + alt +
                '}';
    }
}
