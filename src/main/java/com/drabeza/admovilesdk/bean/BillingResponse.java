package com.drabeza.admovilesdk.bean;

/**
 * Answer of the ad server (JSON).
 */
public class BillingResponse {

	private boolean success;

	public boolean isSuccess() {
		return success;
	}
}
