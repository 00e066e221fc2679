/*
 * Hooks a WebView's browser-side events into a CommonActivity: JavaScript alerts and timeouts go
 * to the activity's log, load progress can drive the activity's progress dialog, and geolocation
 * requests are granted.
 */
package net.miridor.miridorCheckin.android.activities;

import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Custom implementation of the android.webkit.WebChromeClient class.
 *
 */
public class CustomWebChromeClient extends WebChromeClient {
    private CommonActivity activity;
    private boolean withLoading;

    public CustomWebChromeClient(CommonActivity activity, boolean withLoading) {
        this.activity = activity;
        this.withLoading = withLoading;

        if (withLoading) {
            // The progress dialog is shown as soon as the client is built, before any page has
            // started loading.
            activity.showProgress();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        super.onJsAlert(view, url, message, result);

        this.activity.debug(message);
        return false;
    }

    @Override
    public boolean onJsTimeout() {
        this.activity.error("JS Timeout!");
        super.onJsTimeout();
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        this.activity.debug("Loading... " + newProgress);

        if (withLoading) {
            // newProgress runs from 0 to 100, so the dialog's value follows the page load
            // percentage.
            this.activity.getProgressDialog().setProgress(newProgress);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants location access to every origin and asks the WebView to remember that grant.
        callback.invoke(origin, true, true);
    }
}
