package net.miridor.miridorCheckin.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import host.ShadowWifiManager;
import host.StubServer;
import host.ZgServer;
import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.services.WifiService;

/**
 * The older version's receiver at boot: it starts the background service, unless the app is
 * running with the terms of use not accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZgApplication.class)
public class CustomReceiverTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Only the older version here: the current version's boot receiver is taken out.
		for (ShadowApplication.Wrapper wrapper : new ArrayList<ShadowApplication.Wrapper>(shadowOf(app).getRegisteredReceivers())) {
			if (wrapper.getBroadcastReceiver().getClass().getName().startsWith("net.miridor.miridorCheckin.background.")) {
				app.unregisterReceiver(wrapper.getBroadcastReceiver());
			}
		}
		new ZonaGratis();
	}

	@Test
	public void bootStartsTheWifiService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		ResolveInfo service = app.getPackageManager().resolveService(started, 0);
		assertEquals(WifiService.class.getName(), service.serviceInfo.name);
	}

	@Test
	public void bootWhileTheAppRunsWithTheTermsNotAcceptedStartsNoService() throws Exception {
		// The app is running (ZonaGratis ready); the user has not accepted the terms
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		StubServer.start();
		ShadowWifiManager.reset();
		ZgServer.reset();
		ZonaGratis.getInstance().onCreate(ZonaGratis.ZgInstance.APP_CREATION);
		ZonaGratis.getInstance().waitServiceDestructionAndCallCreationInFact();
		long end = System.currentTimeMillis() + 20000;
		while (!ZonaGratis.getInstance().isReady() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		assertTrue(ZonaGratis.getInstance().isReady());
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the app's start asked for
		}

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(app).getNextStartedService());
	}
}
