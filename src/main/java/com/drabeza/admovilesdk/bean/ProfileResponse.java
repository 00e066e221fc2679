package com.drabeza.admovilesdk.bean;

/**
 * Answer of the ad server to a profile request (JSON).
 */
public class ProfileResponse {

	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
