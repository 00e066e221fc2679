package com.drabeza.freezone;

/**
 * Result of FreeZoneSDK.init, given to the FreeZoneInitCallback. error is null on success.
 */
public class InitResult {

    public enum Error {
        INVALID_SECRET_KEY_OR_APP_UUID,
        SERVER_ERROR,
        NO_INTERNET_OR_SERVER_DOWN
    }

    private boolean success;
    private Error error;

    public InitResult(boolean success) {
        this(success, null);
    }

    public InitResult(boolean success, Error error) {
        this.success = success;
        this.error = error;
    }
}
