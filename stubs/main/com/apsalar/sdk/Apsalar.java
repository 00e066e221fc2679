/*
 * Stand-in for the Apsalar analytics SDK (com.apsalar.sdk, not served by Maven): a session and
 * events taken and dropped.
 */
package com.apsalar.sdk;

import android.content.Context;

public class Apsalar {

    public static void startSession(Context context, String apiKey, String secret) {
    }

    public static void event(String name, Object... args) {
    }
}
