/*
 * Holds every field of a shared Wi-Fi report as a string, set once by the constructor: the session
 * and login, the position fix with accuracy, speed and altitude, extra info, the network's SSID,
 * MAC, password, encryption type and power, and the only_friends flag. getPairParams turns these
 * values into PairParam name/value pairs for the io.http package, and toString renders them for
 * logging.
 */
package net.miridor.miridorCheckin.bean.server.to;

import net.miridor.miridorCheckin.io.http.PairParam;

public class ShareWifiBean {

	private String session_id = null;
	private String google_login = null;
	private String latitude = null;
	private String longitude = null;
	private String accuracy = null;
	private String speed = null;
	private String altitude = null;
	private String extra_info = null;
	private String ssid = null;
	private String mac = null;
	private String password = null;
	private String crypt_type = null;
	private String only_friends = null;
	private String power = null;
	
	/**
	 * The arguments follow the field order. Because every parameter is a String, two swapped
	 * arguments still compile and only show up as wrong values later.
	 */
	public ShareWifiBean(String session_id, String google_login,
			String latitude, String longitude, String accuracy, String speed,
			String altitude, String extra_info, String ssid, String mac,
			String password, String crypt_type, String only_friends,
			String power) {
		this.session_id = session_id;
		this.google_login = google_login;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.speed = speed;
		this.altitude = altitude;
		this.extra_info = extra_info;
		this.ssid = ssid;
		this.mac = mac;
		this.password = password;
		this.crypt_type = crypt_type;
		this.only_friends = only_friends;
		this.power = power;
	}
	
	public String getSession_id() {
		return session_id;
	}
	public String getGoogle_login() {
		return google_login;
	}
	public String getLatitude() {
		return latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public String getAccuracy() {
		return accuracy;
	}
	public String getSpeed() {
		return speed;
	}
	public String getAltitude() {
		return altitude;
	}
	public String getExtra_info() {
		return extra_info;
	}
	public String getSsid() {
		return ssid;
	}
	public String getMac() {
		return mac;
	}
	public String getPassword() {
		return password;
	}
	public String getCrypt_type() {
		return crypt_type;
	}
	public String getOnly_friends() {
		return only_friends;
	}
	public String getPower() {
		return power;
	}
	/**
	 * Builds a new array of fourteen pairs in a fixed order on each call. The SSID key is upper
	 * case, while every other key matches its field name. Null fields go into their pairs
	 * unchanged.
	 */
	public PairParam[] getPairParams() {
		return new PairParam[] {
			new PairParam("session_id", getSession_id()),
			new PairParam("google_login", getGoogle_login()),
			new PairParam("latitude", getLatitude()),
			new PairParam("longitude", getLongitude()),
			new PairParam("accuracy", getAccuracy()),
			new PairParam("speed", getSpeed()),
			new PairParam("altitude", getAltitude()),
			new PairParam("extra_info", getExtra_info()),
			new PairParam("SSID", getSsid()),
			new PairParam("mac", getMac()),
			new PairParam("password", getPassword()),
			new PairParam("crypt_type", getCrypt_type()),
			new PairParam("only_friends", getOnly_friends()),
			new PairParam("power", getPower())
		};
	}

	@Override
	public String toString() {
		// The SSID label is upper case here as well, which matches the key that getPairParams
		// uses.
		return "ShareWifiBean{" +
				"session_id='" + session_id + '\'' +
				", google_login='" + google_login + '\'' +
				", latitude='" + latitude + '\'' +
				", longitude='" + longitude + '\'' +
				", accuracy='" + accuracy + '\'' +
				", speed='" + speed + '\'' +
				", altitude='" + altitude + '\'' +
				", extra_info='" + extra_info + '\'' +
				", SSID='" + ssid + '\'' +
				", mac='" + mac + '\'' +
				", password='" + password + '\'' +
				", crypt_type='" + crypt_type + '\'' +
				", only_friends='" + only_friends + '\'' +
				", power='" + power + '\'' +
				'}';
	}
}
