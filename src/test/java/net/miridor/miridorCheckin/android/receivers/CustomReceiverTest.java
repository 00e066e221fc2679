package net.miridor.miridorCheckin.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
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
import net.miridor.miridorCheckin.io.server.UserStuff;

/**
 * The older version's receiver: at boot it starts the background service, unless the app is
 * running with the terms of use not accepted; it sends a push registration to the server and
 * keeps it, and a push message asks for a poll of the server.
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
		runningApp();
		while (shadowOf(app).getNextStartedService() != null) {
			// the services the app's start asked for
		}

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aPushRegistrationIsSentToTheServerAndKeptAndAPushMessageAsksForAPoll() throws Exception {
		runningApp();

		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", "registration-1");
		app.sendBroadcast(registration);
		String device = UserStuff.getUserId(app);
		long end = System.currentTimeMillis() + 10000;
		while (!("registration-1".equals(ZgServer.registrations().get(device))
				&& "registration-1".equals(ZonaGratis.getMainStorage().getAppStates().getC2DMRegistrationId()))
				&& System.currentTimeMillis() < end) {
			run(100);
		}
		assertEquals("registration-1", ZgServer.registrations().get(device));
		assertEquals("registration-1", ZonaGratis.getMainStorage().getAppStates().getC2DMRegistrationId());

		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("payload", "NEW_MESSAGE");
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getSharedPreferences("ZG_FILE", Context.MODE_PRIVATE).getBoolean("ZG_POLL_SERVER", false));
	}

	/** The app running: ZonaGratis created (as a screen does) and ready; terms not accepted. */
	private void runningApp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		StubServer.start();
		ShadowWifiManager.reset();
		ZgServer.reset();
		ZonaGratis.getInstance().onCreate(ZonaGratis.ZgInstance.APP_CREATION);
		ZonaGratis.getInstance().waitServiceDestructionAndCallCreationInFact();
		long end = System.currentTimeMillis() + 20000;
		while (!ZonaGratis.getInstance().isReady() && System.currentTimeMillis() < end) {
			run(100);
		}
		assertTrue(ZonaGratis.getInstance().isReady());
	}

	/** Runs the main looper with its clock moving (the app's threads sleep on it). */
	private static void run(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(5);
	}
}
