package com.drabeza.admovilesdk.bean;

/**
 * Answer of the ad server (JSON).
 */
public class InstallResponse {

	private boolean success;
}
