/*
 * Holds a network's MAC, SSID, coordinates, accuracy and its Attempt array, set only through
 * setters; the only code here that reads the fields back is toString.
 */
package net.miridor.miridorCheckin.bean.server.to;

import java.util.Arrays;

/**
 * A network sent to the server with its position and connection attempts.
 */
public class NetworkBean {

	private String mac;
	private String ssid;
	private double lat;
	private double lon;
	private double accur;
	private Attempt[] attempts;

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setAccur(double accur) {
		this.accur = accur;
	}

	public void setAttempts(Attempt[] attempts) {
		this.attempts = attempts;
	}

	@Override
	public String toString() {
		// Arrays.asList makes the attempts print element by element rather than as an array
		// reference, and a null array prints as null.
		return "NetworkBean{" +
				"mac='" + mac + '\'' +
				", ssid='" + ssid + '\'' +
				", lat=" + lat +
				", lon=" + lon +
				", accur=" + accur +
				", attempts=" + (attempts == null ? null : Arrays.asList(attempts)) +
				'}';
	}
}
