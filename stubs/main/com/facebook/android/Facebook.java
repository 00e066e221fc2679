// Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK. The Facebook
// sign-in service is not rebuilt here: there is no session to get, so authorize reports that the
// sign-in dialog could not be loaded (DialogListener.onError), on the main thread, as the SDK's
// dialog would. The code around it runs as it does when sign-in fails.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {

    /** The address the SDK's sign-in dialog loads. */
    private static final String OAUTH_ENDPOINT = "https://m.facebook.com/dialog/oauth";

    private final String mAppId;
    private String mAccessToken = null;

    public Facebook(String appId) {
        mAppId = appId;
    }

    /** A session is valid once a sign-in gave a token; the stand-in never gets one. */
    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    void clearSession() {
        mAccessToken = null;
    }

    /** Starts a sign-in; the stand-in has no sign-in service and answers onError. */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        final String url = OAUTH_ENDPOINT + "?client_id=" + mAppId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onError(new DialogError("No Facebook sign-in service", -1, url));
            }
        });
    }

    /** Result of the Facebook app's sign-in activity; the stand-in starts none, so nothing waits. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Listener of the sign-in dialog. */
    public static interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
