package com.drabeza.admovilesdk.bean;

/**
 * Answer of the ad server (JSON).
 */
public class PushReceivedResponse {

	private boolean success;

	public boolean isSuccess() {
		return success;
	}
}
