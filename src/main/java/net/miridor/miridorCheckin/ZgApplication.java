/*
 * Keeps a static reference to the running Android application object and gives it a random number,
 * chosen once when the process starts, that callers can read.
 */
package net.miridor.miridorCheckin;

import android.app.Application;

import java.util.Random;

import net.miridor.miridorCheckin.util.LogZg;

public class ZgApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    private static ZgApplication instance = null;

    private int instanceNumber = 0;

    public static ZgApplication getInstance() {
        return instance;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Any int value, negative ones included.
        instanceNumber = new Random(System.currentTimeMillis()).nextInt();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        LogZg.debug(ZonaGratis.class, "Memory is low!");
        super.onLowMemory();
    }
}
