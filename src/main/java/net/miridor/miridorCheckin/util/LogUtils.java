package net.miridor.miridorCheckin.util;

import android.util.Log;

/** Logger of the hotspot scanner on android.util.Log, tagged with the caller's class name. */
public final class LogUtils {

    private LogUtils() {
    }

    private static String tag(Object source) {
        Class<?> clazz = (source instanceof Class) ? (Class<?>) source : source.getClass();
        return clazz.getSimpleName();
    }

    public static void debug(Object source, String message) {
        Log.d(tag(source), message);
    }

    public static void error(Object source, Throwable t) {
        Log.e(tag(source), String.valueOf(t), t);
    }
}
