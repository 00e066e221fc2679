package com.drabeza.admovilesdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.drabeza.admovilesdk.bean.MID;

import java.util.Locale;

/**
 * Reads the information of the device and the app that makes the MID.
 */
public class DeviceInformation {

	/**
	 * @param context
	 *            app context
	 * @param sandbox
	 *            true when the app talks to the sandbox server
	 * @return MID of this device
	 */
	public MID getData(Context context, boolean sandbox) {
		MID mid = new MID();
		mid.setDeviceId(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		mid.setPlatform("android");
		mid.setOsVersion(Build.VERSION.RELEASE);
		mid.setApiLevel(Build.VERSION.SDK_INT);
		mid.setManufacturer(Build.MANUFACTURER);
		mid.setModel(Build.MODEL);
		mid.setLocale(Locale.getDefault().toString());
		mid.setPackageName(context.getPackageName());
		try {
			mid.setAppVersion(context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("Hermes", "No package info: " + e.getMessage());
		}
		mid.setSandbox(sandbox);
		return mid;
	}
}
