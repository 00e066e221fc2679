/*
 * Holds one Wi-Fi access point record that extends WifiBean with optional location accuracy,
 * speed, altitude, signal, scan-count, timestamp, sync and free-text fields, all boxed so each can
 * hold null. Every constructor runs initializeClassFieldsToInvalidValues, which sets the location
 * and signal fields to the -9999 sentinel, the counters and timestamps to 0 and the text to empty.
 * The constructor taking a WifiBean and three doubles then overwrites accuracy, speed and
 * altitude. Setters store values as given, while each getter passes its field together with a
 * fallback value to BeanUtil.avoidNull.
 */
package net.miridor.miridorCheckin.bean.database;

import net.miridor.miridorCheckin.bean.BeanUtil;

/**
 * This Class is the same as the WifiBean, but it has more fields with extra/optional information.
 *
 * Some rules for this class:
 * - Fields must be Object (so they can be null).
 * - Change constructor to the new fields(added, removed or renamed)
 */
@SuppressWarnings("unused")
public class ExtendedWifiBean extends WifiBean {

	/**
	 * Marker for a measurement that was not supplied; its intValue() is -9999, which the two
	 * Integer signal fields start from.
	 */
	public static final Double NO_LOCALIZATION_INFO = -9999.0;

	private Double accuracy;
	private Double speed;
	private Double altitude;
	private Integer link_speed_in_mbps;
	private Integer power_in_rssi;
	private Long times_scanned;
	private Long last_scanned_timestamp;
	private Long number_of_invalid_attempts;
	private Long last_password_update_timestamp;
	private Long last_attempt_timestamp;
	private Long last_valid_connection_timestamp;
	private Integer already_sent_to_server;
	private String extra_info;

	public ExtendedWifiBean(String bssid) {
		// The implicit super() call leaves the other inherited fields at WifiBean's defaults: empty
		// strings and 0.0 coordinates.
		setMac(bssid);
		// Runs after setMac and touches only this class's own fields, so the given BSSID stays on
		// the bean.
		initializeClassFieldsToInvalidValues();
	}

	public ExtendedWifiBean(WifiBean wifiBean) {
		// Copies the base record with all three location extras set to NO_LOCALIZATION_INFO.
		this(wifiBean, NO_LOCALIZATION_INFO, NO_LOCALIZATION_INFO, NO_LOCALIZATION_INFO);
	}

	public ExtendedWifiBean(WifiBean wifiBean, Double accuracy, Double speed, Double altitude) {
		super(wifiBean.getSsid(), wifiBean.getMac(), wifiBean.getStatus(), wifiBean.getPassword(),
				wifiBean.getCrypt_type(), wifiBean.getOwner_list(), wifiBean.getLatitude(), wifiBean.getLongitude());
		// Must run before the three assignments below; placed after them, it would reset accuracy,
		// speed and altitude back to the sentinel.
		initializeClassFieldsToInvalidValues();
		this.accuracy = accuracy;
		this.speed = speed;
		this.altitude = altitude;
	}

	private void initializeClassFieldsToInvalidValues() {
		accuracy = NO_LOCALIZATION_INFO;
		speed = NO_LOCALIZATION_INFO;
		altitude = NO_LOCALIZATION_INFO;
		// -9999.0 truncates to the int -9999, so a new bean's link speed and RSSI both start at
		// -9999 rather than 0.
		link_speed_in_mbps = NO_LOCALIZATION_INFO.intValue();
		power_in_rssi = NO_LOCALIZATION_INFO.intValue();
		// Counters, timestamps and already_sent_to_server all start at 0.
		times_scanned = 0L;
		last_scanned_timestamp = 0L;
		number_of_invalid_attempts = 0L;
		last_password_update_timestamp = 0L;
		last_attempt_timestamp = 0L;
		last_valid_connection_timestamp = 0L;
		already_sent_to_server = 0;
		extra_info = "";
	}

	public Double getAccuracy() {
		return BeanUtil.avoidNull(accuracy, NO_LOCALIZATION_INFO);
	}

	public void setAccuracy(Double accuracy) {
		// Stores the argument as given, including null; the same holds for every setter in this
		// class.
		this.accuracy = accuracy;
	}

	public Double getSpeed() {
		return BeanUtil.avoidNull(speed, NO_LOCALIZATION_INFO);
	}

	public void setSpeed(Double speed) {
		this.speed = speed;
	}

	public Double getAltitude() {
		return BeanUtil.avoidNull(altitude, NO_LOCALIZATION_INFO);
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Long getTimes_scanned() {
		return BeanUtil.avoidNull(times_scanned, 0L);
	}

	public void setTimes_scanned(Long times_scanned) {
		this.times_scanned = times_scanned;
	}

	public Long getLast_scanned_timestamp() {
		return BeanUtil.avoidNull(last_scanned_timestamp, 0L);
	}

	public void setLast_scanned_timestamp(Long last_scanned_timestamp) {
		this.last_scanned_timestamp = last_scanned_timestamp;
	}

	public Long getNumber_of_invalid_attempts() {
		return BeanUtil.avoidNull(number_of_invalid_attempts, 0L);
	}

	public void setNumber_of_invalid_attempts(Long number_of_invalid_attempts) {
		this.number_of_invalid_attempts = number_of_invalid_attempts;
	}

	public Long getLast_password_update_timestamp() {
		return BeanUtil.avoidNull(last_password_update_timestamp, 0L);
	}

	public void setLast_password_update_timestamp(Long last_password_update_timestamp) {
		this.last_password_update_timestamp = last_password_update_timestamp;
	}

	public Long getLast_attempt_timestamp() {
		return BeanUtil.avoidNull(last_attempt_timestamp, 0L);
	}

	public void setLast_attempt_timestamp(Long last_attempt_timestamp) {
		this.last_attempt_timestamp = last_attempt_timestamp;
	}

	public Long getLast_valid_connection_timestamp() {
		return BeanUtil.avoidNull(last_valid_connection_timestamp, 0L);
	}

	public void setLast_valid_connection_timestamp(Long last_valid_connection_timestamp) {
		this.last_valid_connection_timestamp = last_valid_connection_timestamp;
	}

	public Integer getAlready_sent_to_server() {
		return BeanUtil.avoidNull(already_sent_to_server, 0);
	}


	public void setAlready_sent_to_server(Integer already_sent_to_server) {
		this.already_sent_to_server = already_sent_to_server;
	}

	/**
	 * The fallback here is the empty string, the same value initialization gives extra_info.
	 */
	public String getExtra_info() {
		return BeanUtil.avoidNull(extra_info, "");
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = extra_info;
	}

	/**
	 * The fallback passed here is 0, while both constructors set this field to -9999.
	 */
	public Integer getLink_speed_in_mbps() {
		return BeanUtil.avoidNull(link_speed_in_mbps, 0);
	}

	public void setLink_speed_in_mbps(Integer link_speed_in_mbps) {
		this.link_speed_in_mbps = link_speed_in_mbps;
	}

	/**
	 * As with link speed, the fallback is 0 although initialization sets -9999.
	 */
	public Integer getPower_in_rssi() {
		return BeanUtil.avoidNull(power_in_rssi, 0);
	}

	public void setPower_in_rssi(Integer power_in_rssi) {
		this.power_in_rssi = power_in_rssi;
	}

	@Override
	public String toString() {
		// Reads the fields directly rather than through the getters, so a field set to null by its
		// setter prints as null; super.toString() supplies the WifiBean part.
		return "ExtendedWifiBean{" +
				"wifiBean=" + super.toString() +
				", accuracy=" + accuracy +
				", speed=" + speed +
				", altitude=" + altitude +
				", link_speed_in_mbps=" + link_speed_in_mbps +
				", power_in_rssi=" + power_in_rssi +
				", times_scanned=" + times_scanned +
				", last_scanned_timestamp=" + last_scanned_timestamp +
				", number_of_invalid_attempts=" + number_of_invalid_attempts +
				", last_password_update_timestamp=" + last_password_update_timestamp +
				", last_attempt_timestamp=" + last_attempt_timestamp +
				", last_valid_connection_timestamp=" + last_valid_connection_timestamp +
				", already_sent_to_server=" + already_sent_to_server +
				", extra_info='" + extra_info + '\'' +
				'}';
	}
}
