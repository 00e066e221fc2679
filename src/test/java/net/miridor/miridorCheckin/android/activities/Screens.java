package net.miridor.miridorCheckin.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import host.ShadowWifiManager;
import host.StubServer;
import host.ZgServer;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.io.storage.MainStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the older screens under Robolectric: their work runs in AsyncTasks (real threads) that
 * wait with SafeSleep on the main looper's clock, so the main looper is run with its clock moving
 * until what a test waits for has happened.
 */
final class Screens {

	private Screens() {
	}

	/**
	 * A fresh older version, alone: a new ZonaGratis on a fresh radio and server. Its tasks run
	 * side by side, as AsyncTask.execute() ran them on the platforms it was written for (before
	 * Android 3.0): its screens' tasks wait for ZonaGratis while its creation runs in another
	 * task. The current version's receivers (background.*), declared in the same manifest, would
	 * get the Wi-Fi device's broadcasts without their Application: they are taken out.
	 */
	static void freshOlderVersion() {
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		// Each test stands for a new process: the Wi-Fi engine's action daemon is one thread per
		// process (a static field), which a new engine would otherwise find taken by the last one.
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Screens.class.getClassLoader(), "net.miridor.miridorCheckin.wifi.ActionsConsumerDaemon"), "actionsConsumerDaemon", null);
		for (ShadowApplication.Wrapper wrapper : new ArrayList<ShadowApplication.Wrapper>(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())) {
			if (wrapper.getBroadcastReceiver().getClass().getName().startsWith("net.miridor.miridorCheckin.background.")) {
				RuntimeEnvironment.getApplication().unregisterReceiver(wrapper.getBroadcastReceiver());
			}
		}
		StubServer.start();
		ShadowWifiManager.reset();
		ZgServer.reset();
		new ZonaGratis();
	}

	/** Runs the main looper, its clock moving 100 ms a step, until the condition holds (or fails). */
	static void runUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the given one started, once it has started one. */
	static Intent nextStarted(final Activity activity, long timeoutMs) {
		final Intent[] started = new Intent[1];
		runUntil(activity.getClass().getSimpleName() + " starting an activity", timeoutMs, new BooleanSupplier() {
			public boolean getAsBoolean() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<Activity, ActivityController<?>>();

	/**
	 * Starts the activity the intent names, as Android does after a startActivity: the one that
	 * started it is paused, the new one created and resumed.
	 */
	static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> screen, Intent intent) {
		from.pause();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		return controller;
	}

	static ActivityController<?> controllerOf(Activity activity) {
		return CONTROLLERS.get(activity);
	}

	/** Waits until the screen has loaded its page of the bundle (R.string...Index) in its WebView. */
	static void pageLoaded(final CommonActivity screen, int indexId) {
		final String page = screen.getString(indexId);
		runUntil(page + " loaded", 10000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				if (screen.webView == null) {
					return false;
				}
				for (String url : RecordingWebView.loaded(screen.webView)) {
					if (url.startsWith("file://") && url.endsWith("/" + page)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The user accepted the terms of use before (as the terms screen stores it). */
	static void termsAccepted() {
		MainStorage storage = new MainStorage(RuntimeEnvironment.getApplication());
		ContentValues accepted = new ContentValues();
		accepted.put("terms_of_use_already_accepted", 1);
		storage.getWritableDatabase().update("app_states", accepted, null, null);
		storage.close();
	}

	/** Tells the screen's WebView client that its page has loaded, as the WebView does. */
	static void pageFinished(CommonActivity screen) {
		shadowOf(screen.webView).getWebViewClient().onPageFinished(screen.webView, screen.getMainUrl());
	}

	/** The javascript: calls made on the screen's page so far that start with the given text. */
	static List<String> calls(CommonActivity screen, String start) {
		List<String> calls = new ArrayList<String>();
		for (String url : RecordingWebView.loaded(screen.webView)) {
			if (url.startsWith("javascript:" + start)) {
				calls.add(url.substring("javascript:".length()));
			}
		}
		return calls;
	}

	/** The object the screen gave its page as "android", which the page's scripts call. */
	static CommonJavascriptInterface bridge(CommonActivity screen) {
		return (CommonJavascriptInterface) shadowOf(screen.webView).getJavascriptInterface("android");
	}

	/** A finger down and up on the same spot. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A WebView that keeps every URL loaded in it (pages and javascript: calls). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {

		private final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
			loaded.add(url);
			super.loadUrl(url, additionalHttpHeaders);
		}

		static List<String> loaded(WebView webView) {
			RecordingWebView shadow = Shadow.extract(webView);
			synchronized (shadow.loaded) {
				return new ArrayList<String>(shadow.loaded);
			}
		}
	}
}
