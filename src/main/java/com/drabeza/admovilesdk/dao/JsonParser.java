package com.drabeza.admovilesdk.dao;

import android.content.Context;

import com.drabeza.admovilesdk.util.DeviceInformation;
import com.google.gson.Gson;

/**
 * Builds the JSON forms the ad server reads.
 */
public class JsonParser {

	/**
	 * The MID of this device as JSON. The sandbox mode is the one the SDK was
	 * initialized with (mypref sandbox).
	 * 
	 * @param context
	 *            app context
	 * @return MID JSON
	 */
	public String getMIDJson(Context context) {
		boolean sandbox = context.getSharedPreferences("mypref", 0).getBoolean(
				"sandbox", false);
		return new Gson().toJson(new DeviceInformation().getData(context,
				sandbox));
	}
}
