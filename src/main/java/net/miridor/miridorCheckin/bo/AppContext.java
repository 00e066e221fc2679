package net.miridor.miridorCheckin.bo;

import android.content.Context;

/**
 * The process's Application, for the scanner's helpers that are static or built without a
 * Context (preferences, DAOs, notifications). It is read from the framework's ActivityThread, so
 * it is there before any of the app's own components is created.
 */
public final class AppContext {
    private AppContext() {
    }

    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
