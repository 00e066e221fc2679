package com.drabeza.admovilesdk.bean;

/**
 * Mobile identification: what the ad server knows of the device and the app.
 * Sent as JSON (the mid parameter of every call).
 */
public class MID {

	private static final int SDK_VERSION = 1;

	private int sdkVersion = SDK_VERSION;
	private String deviceId;
	private String platform;
	private String osVersion;
	private int apiLevel;
	private String manufacturer;
	private String model;
	private String locale;
	private String packageName;
	private String appVersion;
	private boolean sandbox;

	public int getSdkVersion() {
		return sdkVersion;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setApiLevel(int apiLevel) {
		this.apiLevel = apiLevel;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}
}
