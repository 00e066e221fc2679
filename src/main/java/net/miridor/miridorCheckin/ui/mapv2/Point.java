/*
 * Immutable latitude/longitude pair with a count, usable as a hash key because equals and hashCode
 * both cover all three fields.
 */
package net.miridor.miridorCheckin.ui.mapv2;

public class Point {

    private final double lat;
    private final double lon;
    private final int count;

    public Point(double lat, double lon, int count) {
        this.lat = lat;
        this.lon = lon;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a Point.
        if (o == null || getClass() != o.getClass()) return false;

        Point point = (Point) o;

        if (count != point.count) return false;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, unlike ==.
        if (Double.compare(point.lat, lat) != 0) return false;
        if (Double.compare(point.lon, lon) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        long temp;
        long temp1;
        int result;
        // Both zeros hash to 0L here because -0.0 == +0.0 under ==. Points that equals keeps apart
        // may share a hash, which the hash contract allows.
        temp = lat != +0.0d ? Double.doubleToLongBits(lat) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp1 = lon != +0.0d ? Double.doubleToLongBits(lon) : 0L;
        result = 31 * result + (int) (temp1 ^ (temp1 >>> 32));
        result = 31 * result + count;
        return result;
    }

    @Override
    public String toString() {
        // count is left out of the text, so two unequal Points can print the same.
        return "Point{" +
                "lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}
