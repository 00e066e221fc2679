// Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: the Facebook
// sign-in dialog could not be shown or loaded.
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;
    private final String mFailingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + mErrorCode + ", " + mFailingUrl + ")";
    }
}
