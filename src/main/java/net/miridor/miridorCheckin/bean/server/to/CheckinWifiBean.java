/*
 * Holds one Wi-Fi network's SSID, MAC, encryption type, signal power and password as strings, set
 * once by the constructor; only the MAC has a getter, and the other values appear only in
 * toString.
 */
package net.miridor.miridorCheckin.bean.server.to;

public class CheckinWifiBean {

	private String ssid = null;
	private String mac = null;
	private String crypt_type = null;
	private String password = null;
	private String power = null;
	
	/**
	 * The arguments take power before password, which is not the order of the field declarations,
	 * so callers must follow this signature.
	 */
	public CheckinWifiBean(String ssid, String mac, String crypt_type, String power, String password) {
		this.ssid = ssid;
		this.mac = mac;
		this.crypt_type = crypt_type;
		this.power = power;
		this.password = password;
	}

	@Override
	public String toString() {
		return "CheckinWifiBean{" +
				"crypt_type='" + crypt_type + '\'' +
				", mac='" + mac + '\'' +
				", power='" + power + '\'' +
				", ssid='" + ssid + '\'' +
				", password='" + password + '\'' +
				'}';
	}

	public String getMac() {
		return mac;
	}
}
