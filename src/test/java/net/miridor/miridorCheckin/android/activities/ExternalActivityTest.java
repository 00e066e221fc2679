package net.miridor.miridorCheckin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.drabeza.freezone.bean.RequestAdResultBean;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.FreeZoneServer;
import host.StubServer;

/**
 * ExternalActivity opens the market for an ad the service notified, and reports the click on that
 * ad to the ad server (the stand-in). The activity is never destroyed here: its onDestroy ends
 * the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalActivityTest {

	private static final String MARKET = "market://details?id=com.example.advertised";

	@BeforeClass
	public static void startServer() {
		StubServer.start();
		System.setProperty("freezone.urlBase", FreeZoneServer.URL_BASE);
	}

	@Test
	public void marketCallReportsTheClickOfTheStoredAdAndOpensTheMarket() throws Exception {
		String adJson = FreeZoneServer.serveAd("publisher-app");
		String requestId = new Gson().fromJson(adJson, RequestAdResultBean.class).getRequest_id();
		// What the service keeps of the ad it notified
		RuntimeEnvironment.getApplication().getSharedPreferences("ZG_FILE", Context.MODE_PRIVATE).edit()
				.putString("ZG_GO_TO_MARKET_01_BEAN_TO_JSON_FROM_NOTIFICATION", adJson).commit();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalActivity.class);
		intent.putExtra("ANDROID_MARKET", MARKET);
		ActivityController<ExternalActivity> controller = Robolectric.buildActivity(ExternalActivity.class, intent).setup();

		Intent market = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(MARKET), market.getData());

		waitForClicks(requestId, 1);
		assertEquals(Integer.valueOf(1), FreeZoneServer.clicks(requestId));
	}

	@Test
	public void apkFromNotificationReportsTheClickAndRefusesAnApkOutsideTheDownloadFolder() throws Exception {
		String adJson = FreeZoneServer.serveAd("publisher-app");
		String requestId = new Gson().fromJson(adJson, RequestAdResultBean.class).getRequest_id();
		RuntimeEnvironment.getApplication().getSharedPreferences("ZG_FILE", Context.MODE_PRIVATE).edit()
				.putString("ZG_REQUEST_AD_BEAN_TO_JSON_FROM_NOTIFICATION", adJson).commit();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalActivity.class);
		intent.putExtra("APK", "../escape.apk");
		intent.putExtra("download-apk-from-notification", true);
		ActivityController<ExternalActivity> controller = Robolectric.buildActivity(ExternalActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// The click is reported before the APK is looked at; the APK is refused and the screen closes.
		waitForClicks(requestId, 1);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertTrue(controller.get().isFinishing());
	}

	/** The click goes out from the SDK's background task: wait for the server to count it. */
	private static void waitForClicks(String requestId, int clicks) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (FreeZoneServer.clicks(requestId) < clicks && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
