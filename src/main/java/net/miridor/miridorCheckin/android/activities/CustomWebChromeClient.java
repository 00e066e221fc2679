/*
 * Connects a WebView's browser-side events to a CommonActivity. JavaScript alerts and timeouts go
 * to the activity's logging, page-load progress drives the activity's progress dialog when loading
 * display is on, and geolocation requests are either granted directly or put to the user in a
 * dialog. The constructor opens the progress dialog itself, and onProgressChanged then writes to
 * whatever getProgressDialog() returns.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
    /**
     * When true, the constructor shows the activity's progress dialog and every progress callback
     * updates it.
     */
    private boolean withLoading;

    public CustomWebChromeClient(CommonActivity activity, boolean withLoading) {
        this.activity = activity;
        this.withLoading = withLoading;

        if (withLoading) {
            activity.showProgress();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning false leaves the WebView to its default handling of the alert; the message is
        // also written to the activity's debug log.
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
            // newProgress runs from 0 to 100, so a page 40% loaded sets the dialog to 40.
            this.activity.getProgressDialog().setProgress(newProgress);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // The app's own pages, such as its map, keep the location; any other origin asks the user.
        if (origin.startsWith("file:") || origin.startsWith("http://www.portal.example")) {
            // The third argument true keeps the grant, so the WebView does not ask again for this
            // origin.
            callback.invoke(origin, true, true);
            return;
        }
        new AlertDialog.Builder(this.activity)
                .setMessage(origin + " wants to use your location.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retain is false, so the grant lasts only for the page currently shown
                        // and the origin is asked again later.
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog counts as a denial, so the callback is answered on
                        // every path.
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }
}
