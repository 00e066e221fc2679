/*
 * Result interface for requestAnAd: success gives the optional View and the parsed reply, and
 * failure gives one enum value.
 */
package com.drabeza.freezone;

import android.view.View;

import com.drabeza.freezone.bean.RequestAdResultBean;

/**
 * Callback from request_ad
 */
public interface FreeZoneRequestAdCallback {
    /**
     * Server error codes are mapped to these values by their exact names.
     */
    public enum Error {
        CONNECTION_ERROR,
        SERVER_ERROR,
        IMAGE_LOAD_ERROR,
        APP_NOT_FOUND_OR_INVALID_SECRET_KEY,
        NO_ADS_AVAILABLE_NOW,
        UNKNOWN_ERROR
    }

    public void onRequestAdResultSuccess(View appsView, RequestAdResultBean result);
    public void onRequestAdResultError(Error error);
}
