/*
 * tag picks the log tag for every call. Only the two debug overloads read debugOn. The info, warn
 * and error overloads always write, whatever the debug state.
 */
package net.miridor.miridorCheckin.util;

import android.util.Log;

/**
 * Logger of the older version on android.util.Log. The tag is the simple name of the class of
 * the given object (or of the class itself); debug lines stop after turnOffDebug().
 */
public final class LogZg {

    /**
     * It is volatile so that a turnOffDebug call on one thread is seen by debug calls on other
     * threads.
     */
    private static volatile boolean debugOn = true;

    private LogZg() {
    }

    private static String tag(Object source) {
        // A null source gets a fixed tag, and a String source is used as the tag as it is.
        if (source == null) {
            return "ZonaGratis";
        }
        if (source instanceof String) {
            return (String) source;
        }
        Class<?> clazz = (source instanceof Class) ? (Class<?>) source : source.getClass();
        String name = clazz.getSimpleName();
        // An anonymous class has an empty simple name, so its full name (for example a name ending
        // in $1) is used instead.
        return name.length() == 0 ? clazz.getName() : name;
    }

    public static void turnOffDebug() {
        // Nothing in this class sets debugOn back to true, so debug output stays off for the rest
        // of the process.
        debugOn = false;
    }

    public static void debug(Object source, String message) {
        if (debugOn) {
            Log.d(tag(source), message);
        }
    }

    public static void debug(Object source, String message, Throwable t) {
        if (debugOn) {
            Log.d(tag(source), message, t);
        }
    }

    public static void info(Object source, String message) {
        Log.i(tag(source), message);
    }

    public static void info(Object source, String message, Throwable t) {
        Log.i(tag(source), message, t);
    }

    public static void warn(Object source, String message) {
        Log.w(tag(source), message);
    }

    public static void error(Object source, String message) {
        Log.e(tag(source), message);
    }

    public static void error(Object source, Throwable t) {
        Log.e(tag(source), String.valueOf(t), t);
    }

    public static void error(Object source, String message, Throwable t) {
        Log.e(tag(source), message, t);
    }
}
