package com.drabeza.admovilesdk.bean;

/**
 * Answer of the ad server (JSON).
 */
public class FeedbackResponse {

	private boolean success;

	public boolean isSuccess() {
		return success;
	}
}
