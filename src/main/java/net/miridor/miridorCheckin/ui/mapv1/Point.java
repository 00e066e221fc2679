/*
 * Immutable pair of integer coordinates with value equality, used as a set key for pin positions
 * and to compare successive locations.
 */
package net.miridor.miridorCheckin.ui.mapv1;

public class Point {

	private final int lat;

	private final int lon;

	public Point(final int lat, final int lon) {
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public boolean equals(Object o) {
		boolean b = true;
		if (this != o) {
			if (o == null || getClass() != o.getClass()) {
				b = false;
			} else {
				final Point point = (Point) o;

				if (lat != point.lat) {
					b = false;
				} else
					if (lon != point.lon) {
						b = false;
					}
			}
		}

		return b;
	}

	@Override
	public int hashCode() {
		// For lat 1 and lon 2 the hash is 31 * 1 + 2 = 33; equal points always hash equal.
		int result = lat;
		result = 31 * result + lon;
		return result;
	}

	@Override
	public String toString() {
		return "Point{" + "lat=" + lat + ", lon=" + lon + '}';
	}
}
