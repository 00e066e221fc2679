/*
 * Talks to the ad server over HTTP from Android AsyncTasks: it reports an app installation once,
 * fetches an ad (optionally wrapped in a clickable View), and reports shown and clicked ads. Every
 * public method returns at once and does its network work in doInBackground, passing results back
 * through the supplied callback. requestAnAd yields the RequestAdResultBean whose request id
 * registerShownAd and registerClickAd send back, so those two are meant to be called after a
 * successful ad request. The class keeps no state between calls except the "freezone-already-sent"
 * flag in the Activity's preferences.
 */
package com.drabeza.freezone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.drabeza.freezone.bean.CommonBean;
import com.drabeza.freezone.bean.InstalledResultBean;
import com.drabeza.freezone.bean.RequestAdResultBean;
import com.drabeza.freezone.util.Log;
import com.drabeza.freezone.util.Util;
import com.drabeza.freezone.util.http.ConnectionException;
import com.drabeza.freezone.util.http.HttpHelper;
import com.drabeza.freezone.util.http.PairParam;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FreeZoneSDK {

    /**
     * The system property freezone.urlBase points the SDK at another server (a test host).
     */
    private static final String URL_BASE = System.getProperty("freezone.urlBase", "https://www.adserver.example/lite/");
    /**
     * Five seconds, passed as the timeout to every HTTP call in this class.
     */
    private static final int TIMEOUT_IN_MILLIS = 5000;

    /**
     * Init and register the installation to the Free Zone server
     * @param context
     * @param appUUID SDK UUID (received from Free Zone)
     * @param secretKey SDK secret key (received from Free Zone)
     */
    public static void init(Context context, final String appUUID, final String secretKey) {
        // Passing null means the outcome is only logged, never reported.
        init(context, appUUID, secretKey, null);
    }

    /**
     * Init and register the installation to the Free Zone server
     * @param context
     * @param appUUID SDK UUID (received from Free Zone)
     * @param secretKey SDK secret key (received from Free Zone)
     * @param freeZoneInitCallback callback to know if there was an error with the init
     */
    public static void init(Context context, final String appUUID, final String secretKey, final FreeZoneInitCallback freeZoneInitCallback) {

        // Stays null unless context is an Activity; a null holder later tells the background task
        // not to save the sent flag.
        final AtomicReference<SharedPreferences> sharedPreferences = new AtomicReference<SharedPreferences>(null);
        boolean alreadySent = false;

        // Activity.getPreferences is scoped to that Activity, so the flag is remembered per
        // Activity; any other Context type gets no flag and re-registers on every call.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            sharedPreferences.set(activity.getPreferences(Context.MODE_PRIVATE));

            alreadySent = sharedPreferences.get().getBoolean("freezone-already-sent", false);
        }

        // When the flag is set, no request is made and the callback gets a success result
        // synchronously on the calling thread.
        if (alreadySent) {

            Log.debug(FreeZoneSDK.class, "Already sent to Free Zone server");

            if (freeZoneInitCallback!=null) {

                InitResult initResult = new InitResult(true);
                freeZoneInitCallback.onInitResult(initResult);
            }

        } else {

            final Context myContext = context;

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    // Both device ids are read on the worker thread, next to the request that uses
                    // them.
                    String deviceId = Util.getDeviceId(myContext);
                    String rawDeviceId = Util.getRawDeviceId(myContext);

                    InitResult initResult;

                    try {

                        String json = HttpHelper.makeAnHttpCallToString(URL_BASE + "api/action/installed", TIMEOUT_IN_MILLIS, 2, false,
                                new PairParam("app_uuid", appUUID),
                                new PairParam("app_secret_key", secretKey),
                                new PairParam("device_id", deviceId),
                                new PairParam("raw_device_id", rawDeviceId)
                                );

                        Gson gson = new Gson();
                        InstalledResultBean installedResultBean = gson.fromJson(json, InstalledResultBean.class);
                        // Gson returns null for an empty body; throwing here sends that case to
                        // the SERVER_ERROR branch below.
                        if (installedResultBean == null) {
                            throw new JsonParseException("Empty response");
                        }

                        if(installedResultBean.isSuccess()) {

                            initResult = new InitResult(true);

                            if(Boolean.TRUE.equals(installedResultBean.getInstalled_by_an_ad())) {
                                Log.debug(FreeZoneSDK.class, "This app have been installed by an ad");
                            }else {
                                Log.debug(FreeZoneSDK.class, "This app have not been installed by an ad");
                            }

                            // The flag is written only after a successful answer, so failed
                            // attempts are retried on the next init; commit() writes
                            // synchronously, which is acceptable on this worker thread.
                            if (sharedPreferences.get()!=null) {
                                SharedPreferences.Editor edit = sharedPreferences.get().edit();
                                edit.putBoolean("freezone-already-sent", true);
                                edit.commit();
                            }

                        } else {

                            // Only this exact error code maps to INVALID_SECRET_KEY_OR_APP_UUID;
                            // any other server error, including null, becomes SERVER_ERROR.
                            if ("APP_NOT_FOUND_OR_INVALID_SECRET_KEY".equals(installedResultBean.getError())) {

                                initResult = new InitResult(false, InitResult.Error.INVALID_SECRET_KEY_OR_APP_UUID);

                                Log.error(FreeZoneSDK.class, "Error: invalid app uuid or secret key.");

                            } else {

                                initResult = new InitResult(false, InitResult.Error.SERVER_ERROR);

                                Log.error(FreeZoneSDK.class, "Error: "+installedResultBean.getError() + "; " + installedResultBean.getError_description());
                            }

                        }

                    } catch (ConnectionException ce) {

                        initResult = new InitResult(false, InitResult.Error.NO_INTERNET_OR_SERVER_DOWN);

                        Log.warn(FreeZoneSDK.class, "Connection error: "+ce);

                    } catch (JsonParseException jpe) {

                        initResult = new InitResult(false, InitResult.Error.SERVER_ERROR);

                        Log.error(FreeZoneSDK.class, "Error: "+jpe, jpe);
                    }

                    // This call happens inside doInBackground, so the callback runs on the
                    // AsyncTask worker thread, not the main thread.
                    if (freeZoneInitCallback!=null) {

                        freeZoneInitCallback.onInitResult(initResult);
                    }

                    return null;

                }

            }.execute();
        }
    }

    /**
     * Request an ad to present
     * @param context
     * @param appUUID SDK UUID (received from Free Zone)
     * @param secretKey SDK secret key (received from Free Zone)
     * @param campaign Campaign to request ads
     * @param callback where we get success and error
     */
    public static void requestAnAd(Context context, final String appUUID, final String secretKey, final String campaign, final FreeZoneRequestAdCallback callback,
                                           final boolean returnView) {

        // Checked up front, before any task starts, because onPostExecute calls the callback
        // unconditionally.
        if (callback==null) {
            throw new IllegalArgumentException("callback cannot be null in this case!");
        }

        final Context myContext = context;

        new AsyncTask<Void, Void, Void>() {

            // Null means success; doInBackground sets it on every failure path and onPostExecute
            // reads it to choose error or success. AsyncTask makes these fields, written in the
            // background, visible to onPostExecute.
            private FreeZoneRequestAdCallback.Error error;
            private Drawable viewDrawable = null;

            private String clickUrl;
            private String imageUrl;
            private RequestAdResultBean requestAdResultBean;

            @Override
            protected Void doInBackground(Void... voids) {

                String deviceId = Util.getDeviceId(myContext);
                String rawDeviceId = Util.getRawDeviceId(myContext);

                try {

                    String json = HttpHelper.makeAnHttpCallToString(URL_BASE + "api/action/request_ad", TIMEOUT_IN_MILLIS, 2, false,
                            new PairParam("app_uuid", appUUID),
                            new PairParam("app_secret_key", secretKey),
                            new PairParam("device_id", deviceId),
                            new PairParam("raw_device_id", rawDeviceId),
                            new PairParam("campaign", campaign));

                    Gson gson = new Gson();
                    // Gson yields null for an empty body, which the next check turns into a
                    // SERVER_ERROR.
                    requestAdResultBean = gson.fromJson(json, RequestAdResultBean.class);
                    if (requestAdResultBean == null) {
                        throw new JsonParseException("Empty response");
                    }

                    // The credentials are copied onto the bean so that it carries them when handed
                    // back to the caller.
                    requestAdResultBean.setAppUUID(appUUID);
                    requestAdResultBean.setSecretKey(secretKey);

                    if (requestAdResultBean.isSuccess()) {

                        // A successful answer can still say there is no ad; then no image is
                        // fetched and the caller gets NO_ADS_AVAILABLE_NOW.
                        if(Boolean.TRUE.equals(requestAdResultBean.getNo_ads())) {

                            error = FreeZoneRequestAdCallback.Error.NO_ADS_AVAILABLE_NOW;

                            Log.warn(this, "no ads!");

                        } else {

                            clickUrl = requestAdResultBean.getUrl_for_click();
                            // The screen density is appended as a query parameter, so the banner
                            // URL must already hold a query string; for a density value d the URL
                            // becomes banner + "&type=" + d.
                            imageUrl = requestAdResultBean.getUrl_banner() + "&type=" + Util.getDensity(myContext);

                            try {

                                // A failed download is not an error here: viewDrawable stays null,
                                // and only onPostExecute decides whether that matters, depending
                                // on returnView.
                                viewDrawable = Util.drawableFromUrl(imageUrl);

                            } catch (IOException ioe) {

                                viewDrawable = null;
                            }

                            Log.debug(this, "clickUrl: " + clickUrl + "; imageUrl: " + imageUrl);
                        }

                    } else {

                        Log.error(this, "Error: " + requestAdResultBean.getError() + "; " + requestAdResultBean.getError_description());

                        try {

                            // The server's error string is matched by exact name against the
                            // callback's Error constants, e.g. "SERVER_ERROR" gives
                            // Error.SERVER_ERROR; an unknown name throws IllegalArgumentException
                            // and a null string throws NullPointerException, and both become
                            // UNKNOWN_ERROR.
                            error = FreeZoneRequestAdCallback.Error.valueOf(requestAdResultBean.getError());

                        } catch (IllegalArgumentException e) {

                            error = FreeZoneRequestAdCallback.Error.UNKNOWN_ERROR;
                        } catch (NullPointerException e) {

                            error = FreeZoneRequestAdCallback.Error.UNKNOWN_ERROR;
                        }
                    }

                } catch (ConnectionException ce) {

                    Log.warn(FreeZoneSDK.class, "Connection error: " + ce);

                    error = FreeZoneRequestAdCallback.Error.CONNECTION_ERROR;

                } catch (JsonParseException jpe) {

                    Log.error(FreeZoneSDK.class, "Error: " + jpe, jpe);

                    error = FreeZoneRequestAdCallback.Error.SERVER_ERROR;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (error != null) {

                    callback.onRequestAdResultError(error);

                } else {

                    // Without a view, success is reported even if the image failed to load; the
                    // caller gets only the bean.
                    if (!returnView) {

                        callback.onRequestAdResultSuccess(null, requestAdResultBean);

                    } else {

                        // A view is returned only with its image, so a failed download becomes
                        // IMAGE_LOAD_ERROR here.
                        if (viewDrawable==null) {

                            callback.onRequestAdResultError(FreeZoneRequestAdCallback.Error.IMAGE_LOAD_ERROR);

                        } else {

                            View view = new View(myContext);

                            view.setBackgroundDrawable(viewDrawable);

                            // The view fills its parent in both directions, so its size comes from
                            // the container the caller places it in.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                            view.setLayoutParams(layoutParams);

                            // Tapping the view opens the click URL in whatever activity handles
                            // ACTION_VIEW for it; this listener does not call registerClickAd.
                            view.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.setData(Uri.parse(clickUrl));
                                    // Starting an activity from a Context that is not an Activity
                                    // requires FLAG_ACTIVITY_NEW_TASK, otherwise Android throws an
                                    // exception.
                                    if (!(myContext instanceof Activity)) {
                                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }
                                    myContext.startActivity(it);

                                }

                            });

                            callback.onRequestAdResultSuccess(view, requestAdResultBean);
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * Register that an ad was presented. Must be used only with {@link FreeZoneSDK#requestAnAd(android.content.Context, String, String, String, FreeZoneRequestAdCallback, boolean)} with returnView true!
     * @param requestAdResultBean
     */
    public static void registerShownAd(final RequestAdResultBean requestAdResultBean, final FreeZoneSimpleCallback callback) {
        // Starts as a failure so that a connection error, a parse error or an empty body all
        // report false.
        final AtomicReference<CommonBean> result = new AtomicReference<CommonBean>(new CommonBean());
        result.get().setSuccess(false);
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // Only the request id from the earlier ad request is sent; the app credentials
                    // stored on the bean are not used here.
                    String json = HttpHelper.makeAnHttpCallToString(URL_BASE + "api/get/ad", TIMEOUT_IN_MILLIS, 2, true,
                            new PairParam("request_id", requestAdResultBean.getRequest_id()),
                            new PairParam("return_json", "true"));

                    Gson gson = new Gson();
                    CommonBean bean = gson.fromJson(json, CommonBean.class);
                    // A null parse result keeps the default failure bean; otherwise the server's
                    // own success flag decides the result.
                    if (bean != null) {
                        result.set(bean);
                    }
                } catch (ConnectionException e) {
                    Log.warn(FreeZoneSDK.class, "Connection error: " + e);
                } catch (JsonParseException e) {
                    Log.error(FreeZoneSDK.class, "Error: " + e, e);
                }
                // As in init, the callback is invoked from doInBackground, on the worker thread.
                if (callback!=null) {
                    callback.callback(result.get().isSuccess());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Register that an ad have been clicked. Must be used only with {@link FreeZoneSDK#requestAnAd(android.content.Context, String, String, String, FreeZoneRequestAdCallback, boolean)} with returnView true!
     * @param requestAdResultBean
     */
    public static void registerClickAd(final RequestAdResultBean requestAdResultBean, final FreeZoneSimpleCallback callback) {
        // Stays false unless the HTTP call returns without throwing.
        final AtomicBoolean success = new AtomicBoolean(false);
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // The response body is discarded; reaching the next line without an exception
                    // counts as success, whatever the server answered.
                    HttpHelper.makeAnHttpCallToString(URL_BASE + "api/action/click_ad", TIMEOUT_IN_MILLIS, 2, true,
                            new PairParam("request_id", requestAdResultBean.getRequest_id()),
                            new PairParam("return_json", "true"));

                    success.set(true);
                } catch (ConnectionException e) {
                    Log.warn(FreeZoneSDK.class, "Connection error: " + e);
                } catch (JsonParseException e) {
                    Log.error(FreeZoneSDK.class, "Error: " + e, e);
                }
                if (callback!=null) {
                    // Invoked on the worker thread, with true only when the request completed.
                    callback.callback(success.get());
                }
                return null;
            }
        }.execute();
    }
}
