package com.drabeza.freezone.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class Util {

    private Util() {
    }

    /**
     * The raw device id hashed (MD5, hex), as the server keeps it.
     */
    public static String getDeviceId(Context context) {
        return DigestUtils.md5Hex(getRawDeviceId(context));
    }

    /**
     * The phone's IMEI/MEID; a device without telephony gives its ANDROID_ID instead.
     */
    public static String getRawDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String rawDeviceId = telephonyManager == null ? null : telephonyManager.getDeviceId();
        if (rawDeviceId == null) {
            rawDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return rawDeviceId;
    }

    /**
     * The screen density bucket (ldpi, mdpi, hdpi or xhdpi), which picks the banner size.
     */
    public static String getDensity(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        }
        return "xhdpi";
    }

    public static Drawable drawableFromUrl(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            Drawable drawable = Drawable.createFromStream(in, "src");
            if (drawable == null) {
                throw new IOException("Not an image: " + url);
            }
            return drawable;
        } finally {
            in.close();
        }
    }
}
