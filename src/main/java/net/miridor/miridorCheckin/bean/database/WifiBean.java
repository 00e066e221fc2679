/*
 * Holds the minimal network record (name, MAC, status, password, encryption type, owner list and
 * coordinates) as nullable objects. The no-argument constructor fills the strings with "" and the
 * coordinates with 0.0. Getters pass each field to BeanUtil.avoidNull with a fallback, and two of
 * them also rewrite the value: getMac lowercases it and getStatus maps a legacy status.
 * ExtendedWifiBean copies through these getters, so both rewrites carry into its copies.
 */
package net.miridor.miridorCheckin.bean.database;

import net.miridor.miridorCheckin.bean.BeanUtil;
import net.miridor.miridorCheckin.bean.app.Status;

/**
 * This Class represents the minimal info to save into the DB
 * All values returned by the getters avoid null
 *
 * Some rules for this class:
 * - Fields must be Object (so they can be null).
 */
@SuppressWarnings("unused")
public class WifiBean {

	private String ssid;
	private String mac;
	private String status;
	private String password;
	private String crypt_type;
	private String owner_list;
	private Double latitude;
	private Double longitude;

	public WifiBean() {
		ssid = "";
		mac = "";
		status = "";
		password = "";
		crypt_type = "";
		owner_list = "";
		latitude = 0.0;
		longitude = 0.0;
	}

	/**
	 * Stores the arguments as given with no checks, so a null stays in its field until a getter
	 * reads it.
	 */
	public WifiBean(String ssid, String mac, String status, String password, String crypt_type, String owner_list, Double latitude, Double longitude) {
		this.ssid = ssid;
		this.mac = mac;
		this.status = status;
		this.password = password;
		this.crypt_type = crypt_type;
		this.owner_list = owner_list;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		// Uses the raw fields, so the MAC keeps its stored case and a null prints as 'null'.
		// Latitude and longitude are quoted like the strings.
		return "WifiBean{" +
				"ssid='" + ssid + '\'' +
				", mac='" + mac + '\'' +
				", status='" + status + '\'' +
				", password='" + password + '\'' +
				", crypt_type='" + crypt_type + '\'' +
				", owner_list='" + owner_list + '\'' +
				", latitude='" + latitude + '\'' +
				", longitude='" + longitude + '\'' +
				'}';
	}

	public String getSsid() {
		return BeanUtil.avoidNull(ssid, "");
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getMac() {
		// The null test runs before toLowerCase, which would otherwise throw. Lowercasing uses the
		// default locale, so a stored "AA:BB:CC" reads as "aa:bb:cc" while the field itself keeps
		// its case.
		return BeanUtil.avoidNull(mac == null ? null : mac.toLowerCase(), "");
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * The match ignores case, so "has_access" maps too. A null status never equals the literal, so
	 * it goes to avoidNull with Status.SECRET's name as the fallback.
	 */
	public String getStatus() {
		// The legacy "HAS_ACCESS" value is mapped to the deprecated status
		return "HAS_ACCESS".equalsIgnoreCase(status) ? Status.HAS_ACCESS_DEPRECATED.name() : BeanUtil.avoidNull(status, Status.SECRET.name());
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPassword() {
		return BeanUtil.avoidNull(password, "");
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCrypt_type() {
		return BeanUtil.avoidNull(crypt_type, "");
	}

	public void setCrypt_type(String crypt_type) {
		this.crypt_type = crypt_type;
	}

	public String getOwner_list() {
		return BeanUtil.avoidNull(owner_list, "");
	}

	public void setOwner_list(String owner_list) {
		this.owner_list = owner_list;
	}

	public Double getLatitude() {
		return BeanUtil.avoidNull(latitude, 0.0);
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return BeanUtil.avoidNull(longitude, 0.0);
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

}
