/*
 * Chooses where WebView navigations go and reacts to page completion and load errors for a
 * CommonActivity. Links to local file: pages or the portal host stay in the WebView, optionally
 * with a progress dialog; any other URL is handed to another app as an ACTION_VIEW intent, with an
 * alert if none can open it. When a page finishes, the language and, once it arrives, the server
 * session ID are pushed into the page's util JavaScript object, the progress dialog is closed and
 * the activity is flagged. A load error on the main URL rebuilds the HTML5 content in a background
 * thread and reloads it behind a blocking dialog.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.DialogHelper;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * Custom implementation of the android.webkit.WebViewClient class.
 *
 */
public class CustomWebViewClient extends WebViewClient {
    private CommonActivity activity;
    private boolean showProgress;

    public CustomWebViewClient(CommonActivity activity, boolean showProgress) {
        this.activity = activity;
        this.showProgress = showProgress;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean insideZonaGratis = (url.startsWith("file:") || url.startsWith("http://www.portal.example/"));

        if (insideZonaGratis) {
            if (this.showProgress) {
                this.activity.showProgress();
            }

            this.activity.debug("ZG URL intercepted: " + url + ", so let open in the webview!");
            // The super call's return value is discarded; the result comes only from
            // insideZonaGratis.
            super.shouldOverrideUrlLoading(view, url);
        } else {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            this.activity.debug("Going to " + uri);
            intent.setData(uri);

            try {
                // ActivityNotFoundException means no installed app handles the URI, and the user
                // then gets the webNotFound alert with the URL.
                this.activity.startActivityAndFlagIt(intent);
            } catch (ActivityNotFoundException e) {
                this.activity.error("" + e, e);
                DialogHelper.showAlert(this.activity, this.activity.getString(R.string.webNotFound, url));
            }
        }

        // True tells the WebView the link was handled elsewhere; false lets the WebView load it
        // itself.
        return ! insideZonaGratis;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        this.activity.debug("Page finished!");
        // Runs script in the loaded page, passing the language read from the string resources.
        this.activity.loadUrlSafely("javascript:util.setLanguage('" + this.activity.getString(R.string.language) + "');");

        // Pass the session ID to the page's JavaScript
        ZonaGratis.retrieveSessionIdFromServer(new DefaultCallback<String>() {
            @Override
            public void success(String sessionId) {
                // This runs later, whenever the server answers, and injects the session ID as a
                // quoted string argument.
                activity.loadUrlSafely("javascript:util.setUserSessionId('" + sessionId + "');");
            }

            @Override
            public void error(Exception e) {
                LogZg.error(CustomWebViewClient.class, "" + e, e);
            }
        }, false);

        // A failure to dismiss is only logged and not rethrown, so the flag below is still set.
        if (this.activity.getProgressDialog().isShowing()) {
            try {
                this.activity.getProgressDialog().dismiss();
            } catch (Exception e) {
                this.activity.error("[CustomWebViewClient] Error: We were unable to dismiss progressDialog. THIS IS BAD!");
            }
        }

        // Set last, after the language script and the dialog handling.
        this.activity.setOnPageFinishedWasCalled(true);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.activity.error("Some error occurred! Error code = " + errorCode + ", desc: " + description + ", url: " + failingUrl);

        // Let handle errors only from our main HTML app.
        if (failingUrl != null && failingUrl.contains(this.activity.getMainUrl())) {
            // Cancelable blocking dialog; cancelling it ends the whole process with exit code 1.
            final ProgressDialog p = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.databaseError), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogZg.error(this, "FATAL user cancel!");
                    System.exit(1);
                }
            });

            this.activity.error("Error " + description + " - Trying to recovery the original HTML!");
            // Both callbacks dismiss the dialog p, so it closes whether the rebuild succeeds or
            // fails.
            ZonaGratis.getHtml5Preparer().prepareHtml5InThread(true, new DefaultCallback<String>() {
                @Override
                public void success(String result) {
                    activity.debug("OK! Seems to be recovered. Will load " + activity.getMainUrl());
                    activity.loadUrlSafely(activity.getMainUrl());

                    MainStorage mStorage = ZonaGratis.getMainStorage();
                    // If MainStorage is not ready, the version update is skipped and logged, while
                    // the reload above has already been requested.
                    if (mStorage == null) {
                        LogZg.debug(CustomWebViewClient.class, "[MainStorage] It is not Ready yet! Inside CustomWebViewClient.onReceivedError(). Skipping updateCurrentUrlVersionWhenPossible(" + activity.getString(R.string.html5CurrentUrlVersion) + ").");
                    } else {
                        mStorage.getAppStates().updateCurrentUrlVersionWhenPossible(activity.getString(R.string.html5CurrentUrlVersion));
                    }

                    p.dismiss();
                }

                @Override
                public void error(Exception e) {
                    activity.error("" + e, e);
                    p.dismiss();
                }
            });
        }

        // Reached for every error, including those from other URLs, which are only logged above.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Gives access to the activity this client reports to.
     */
    public CommonActivity getActivity() {
        return this.activity;
    }
}
