package net.miridor.miridorCheckin;

import android.util.Log;

/**
 * Logger of the application on android.util.Log. The tag is the simple name of the class of
 * the given object (or of the class itself, or the given string).
 */
public final class LogWifiPass {

    private static volatile boolean traceOn = true;

    private LogWifiPass() {
    }

    static String tag(Object source) {
        if (source == null) {
            return "WifiPass";
        }
        if (source instanceof String) {
            return (String) source;
        }
        Class<?> clazz = (source instanceof Class) ? (Class<?>) source : source.getClass();
        String name = clazz.getSimpleName();
        return name.length() == 0 ? clazz.getName() : name;
    }

    public static void turnOffTrace() {
        traceOn = false;
    }

    public static void trace(Object source, String message) {
        if (traceOn) {
            Log.v(tag(source), message);
        }
    }

    public static void debug(Object source, String message) {
        Log.d(tag(source), message);
    }

    public static void debug(Object source, String message, Throwable t) {
        Log.d(tag(source), message, t);
    }

    public static void info(Object source, String message) {
        Log.i(tag(source), message);
    }

    public static void warn(Object source, String message) {
        Log.w(tag(source), message);
    }

    public static void warn(Object source, String message, Throwable t) {
        Log.w(tag(source), message, t);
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

    public static void wtf(Object source, Throwable t) {
        Log.wtf(tag(source), t);
    }
}
