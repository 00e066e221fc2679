package com.drabeza.freezone.util;

/**
 * Logger of this SDK on android.util.Log. Every line goes under the tag "FreeZone",
 * prefixed with the simple name of the class of the given object (or of the class itself).
 */
public final class Log {

    private static final String TAG = "FreeZone";

    private Log() {
    }

    private static String prefix(Object source) {
        if (source == null) {
            return "";
        }
        Class<?> clazz = (source instanceof Class) ? (Class<?>) source : source.getClass();
        String name = clazz.getSimpleName();
        return "[" + (name.length() == 0 ? clazz.getName() : name) + "] ";
    }

    public static void debug(Object source, String message) {
        android.util.Log.d(TAG, prefix(source) + message);
    }

    public static void warn(Object source, String message) {
        android.util.Log.w(TAG, prefix(source) + message);
    }

    public static void error(Object source, String message) {
        android.util.Log.e(TAG, prefix(source) + message);
    }

    public static void error(Object source, String message, Throwable t) {
        android.util.Log.e(TAG, prefix(source) + message, t);
    }
}
