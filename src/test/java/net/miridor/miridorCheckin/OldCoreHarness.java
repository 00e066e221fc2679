package net.miridor.miridorCheckin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import host.ShadowWifiManager;
import host.StubServer;
import host.ZgServer;

import net.miridor.miridorCheckin.android.services.WifiService;
import net.miridor.miridorCheckin.io.storage.MainStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the older version the way the device does: its background service creates ZonaGratis in
 * service mode on the Wi-Fi radio's and the server's stand-ins. The older code sleeps on the
 * main looper's clock (SafeSleep), so waiting here moves that clock on in small steps while its
 * threads work.
 */
public final class OldCoreHarness {

    private ServiceController<WifiService> service;

    /** A fresh radio, server and singleton; the user accepted the terms of use before. */
    public OldCoreHarness() {
        ShadowWifiManager.reset();
        StubServer.start();
        ZgServer.reset();
        new ZonaGratis();
        if (Boolean.getBoolean("oldcore.debug")) {
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        }
        MainStorage storage = new MainStorage(RuntimeEnvironment.getApplication());
        ContentValues accepted = new ContentValues();
        accepted.put("terms_of_use_already_accepted", 1);
        storage.getWritableDatabase().update("app_states", accepted, null, null);
        storage.close();
    }

    /** Starts WifiService (as the boot receiver does) and waits for ZonaGratis to be ready. */
    public void startService() {
        service = Robolectric.buildService(WifiService.class).create().startCommand(0, 1);
        waitFor("ZonaGratis ready", new Callable<Boolean>() {
            public Boolean call() {
                return ZonaGratis.getInstance().isReady();
            }
        });
    }

    /** Stops the service; tests after this one get the platform's serial AsyncTask again. */
    public void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
            // the engine's daemon stops after its current action; until then it still uses the radio
            waitFor("the engine to stop", new Callable<Boolean>() {
                public Boolean call() {
                    return ZonaGratis.getWifiEngine() == null || !ZonaGratis.getWifiEngine().isWifiEngineRunning();
                }
            });
            idle(200);
        }
        android.os.AsyncTask.setDefaultExecutor(android.os.AsyncTask.SERIAL_EXECUTOR);
    }

    /** Moves the main looper's clock on by the given time, in small steps. */
    public static void idle(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits (at most 60 s of real time) until the condition holds, moving the clock on meanwhile. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
