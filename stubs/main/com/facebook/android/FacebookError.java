// Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK: an error the
// Facebook service reported.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
