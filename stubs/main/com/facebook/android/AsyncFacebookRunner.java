// Stand-in for com.facebook.android.AsyncFacebookRunner of the old Facebook Android SDK: Graph API
// requests on a background thread. Without the Facebook service (see Facebook), a request cannot
// reach the Graph API and ends in onIOException on that thread; logout clears the session.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(final String graphPath, Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                listener.onIOException(new IOException("No Facebook Graph service for " + httpMethod + " " + graphPath), state);
            }
        }.start();
    }

    /** Ends the session; with no session on a server, this is local only. */
    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                fb.clearSession();
                listener.onComplete("true", null);
            }
        }.start();
    }

    /** Listener of a Graph API request, called on the request's thread. */
    public static interface RequestListener {
        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        public void onFacebookError(FacebookError e, Object state);
    }
}
