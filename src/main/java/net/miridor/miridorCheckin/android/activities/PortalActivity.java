/*
 * Runs the portal screen, an activity whose setup is done by background tasks that it hands to the
 * base class, and which shows a local HTML5 page in a WebView wired to native code. The create
 * task waits for the ZonaGratis singleton to be ready, makes sure the layout exists, records
 * stats, sets up the WebView clients and the JavaScript bridge, loads the page, creates a log
 * listener, and on completion sets onCreateAlreadyExecuted. The resume task waits for that flag
 * and for readiness, then registers the listener with the wifi engine and refreshes the ad and
 * arrow state. onPause removes the listener again.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Map;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.util.Settings;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.wifi.WifiState;

public class PortalActivity extends CommonActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before the superclass call so the value is in place when the base onCreate
		// runs.
		layoutId = R.layout.portal;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The wifi engine is used only once the singleton is ready, the same check the resume task
		// makes before adding the listener.
		if (ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
		}
	}

	@Override
	public String getMainUrl() {
		// Appends the portalIndex string resource to the HTML5 preparer's last path.
		return ZonaGratis.getHtml5Preparer().getLastPath() + getString(R.string.portalIndex);
	}

	@Override
	public void onBackPressed() {
		debug("[PortalActivity] onBackPressed - executeAsyncTaskChangeActivity()");
		// Back does not finish directly; it runs the change-activity task, whose post step removes
		// the ad view and finishes this activity.
		executeAsyncTaskChangeActivity();
	}

	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		return new AsyncTask<Void, Void, Intent>() {
			@Override
			protected Intent doInBackground(Void... params) {
				debug("[PortalActivity] Will show the MainActivity...");
				// No Intent is built, so the post step receives null and only removes the ad and
				// finishes.
				return null;
			}
			
			@Override
			protected void onPostExecute(Intent newIntent) {
				debug("[PortalActivity] Finishing PortalActivity and Creating the new Activity");
				removeAdView();
				finishActivityAndFlagIt();
			}
			
			@Override
			protected void onCancelled() {
				debug("[PortalActivity] ONLY Finishing PortalActivity...");
			}
		};
	}

	/**
	 * Called from the resume task and after each page load; it does nothing until
	 * onPageFinishedWasCalled is set, so JavaScript is not sent to a page that has not loaded.
	 */
	private void updateScreenInformation() {
		debug("[PortalActivity] updateScreenInformation() - Calling updateNetworkList!");
		if(onPageFinishedWasCalled.get() == true){
			WifiState currentState = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
			if (currentState.equals(WifiState.CONNECTED_NOT_ZG) == false && currentState.equals(WifiState.CONNECTED_ZG) == true) {
			}
			debug("[PortalActivity] updateScreenInformation() - Calling showAd!");			
			showAd();
			if (ZonaGratis.getSettings().getOptionValue(Settings.TYPE.SHOW_ADS) == Settings.VALUE.ON) {
				// With ads on, the arrow is shown if the ad-added flag is set; otherwise only the
				// pt and en languages get it.
				if (tapjoyAdAdded.get() == true) {
					loadUrlSafely("javascript:fromAndroid.showPortalActivityArrow();");
				} else {
					String language = getString(R.string.language);
					if (language.equals("pt") || language.equals("en")) {
						loadUrlSafely("javascript:fromAndroid.showPortalActivityArrow();");
					}
				}
			}
		}
	}

	@Override
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Wait until ZonaGratis is ready
				while (isCancelled() == false && ZonaGratis.getInstance().isReady() == false) {
					try {
						// Sleep until it is ready...
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {
					}
				}
				// Each step rechecks isCancelled so a task cancelled during the wait stops before
				// touching the dialog, views or stats.
				if (isCancelled() == false) {
					debug("[PortalActivity] onCreateAsyncTask STARTED...!!!");
					dismissWaitingDialog();
				}
				if (isCancelled() == false) {
					// The lookup runs on the UI thread; if portal_container is missing, the
					// content view is set again and the lookup is repeated once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layout = (RelativeLayout) findViewById(R.id.portal_container);
							if (layout == null) {
								setContentView(R.layout.portal);
								layout = (RelativeLayout) findViewById(R.id.portal_container);
							}
						}
					});
					// Polls the layout field every 100 ms for up to 4000 ms, subtracting what each
					// sleep returns; for example, 40 full sleeps of 100 ms use up the budget. An
					// interrupt ends the wait early, and the task continues either way.
					long timeout = 4000; // 4 seconds...
					try {
						while (layout == null && timeout > 0) {
							timeout = timeout - ZonaGratis.getSafeSleep().sleep(100, handler);
						}
					} catch (InterruptedException e) {
					}
				}
				if (isCancelled() == false) {
					// Runs at most once per create task: sets APP mode and records the app start
					// and the portal page.
					ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage(Pages.PORTAL);
				}
				if (isCancelled() == false) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// configureWebView is expected to fill webView; if it stays null, no
							// clients or "android" bridge are installed and only an error is
							// logged.
							configureWebView(R.id.portal_webview);
							if (webView == null) {
								error("webView is already NULL... We can't use it anymore...!!!");
							} else {
								webView.setWebChromeClient(new CustomWebChromeClient(PortalActivity.this, true));
								webView.setWebViewClient(new PortalCustomWebViewClient(PortalActivity.this, true));
								webView.addJavascriptInterface(new JavascriptInterface(PortalActivity.this), "android");
							}
						}
					});
				}
				if (isCancelled() == false) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							info("[AD] The APP received an AD!");
							// The click target depends on the language string: pt and en each open
							// their own destination, and any other language does nothing.
							meuchipAd = findViewById(R.id.portal_ads);
							meuchipAd.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String language = getString(R.string.language);
								if (language.equals("pt")) {
									// Meuchip
									openInternetBrowser("market://details?id=mobi.mychip");
								} else if (language.equals("en")) {
									openInternetBrowser("http://games.portal.example/?origin=zonagratis");
								}
							}
						});
					}});
				}
				if (isCancelled() == false) {
					// Set the right orientation
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					loadUrlSafely(getMainUrl());
				}
				if (isCancelled() == false) {
					// Created here but registered with the wifi engine only by the resume task.
					createLogListener();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				debug("[PortalActivity] onCreateAsyncTask was EXECUTED...!!!");
				// Releases the resume task's first wait loop; it stays false if this task was
				// cancelled, because onPostExecute then never runs.
				onCreateAlreadyExecuted.set(true);
			}
			@Override
			protected void onCancelled() {
				debug("[PortalActivity] onCreateAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnResumeAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Waits in 100 ms steps, first for the create task to complete and then for
				// readiness, so the log listener exists before it is added.
				while (isCancelled() == false && onCreateAlreadyExecuted.get() == false) {
					try {
						// Sleep until it is ready...
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {
					}
				}
				while (isCancelled() == false && ZonaGratis.getInstance().isReady() == false) {
					try {
						// Sleep until it is ready...
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {
					}
				}
				if (isCancelled() == false) {
					debug("[PortalActivity] onResumeAsyncTask STARTED...!!!");
					ZonaGratis.getWifiEngine().addLogListener(logListener);
				}
				if (isCancelled() == false) {
					updateScreenInformation();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				debug("[PortalActivity] onResumeAsyncTask was EXECUTED...!!!");
				// Set only after a run that finished without cancellation.
				onResumeAlreadyExecuted.set(true);
			}
			@Override
			protected void onCancelled() {
				debug("[PortalActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	private class PortalCustomWebViewClient extends CustomWebViewClient {
		
		public PortalCustomWebViewClient(final PortalActivity context, boolean enableOpenUrl) {
			super(context, enableOpenUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Base handling runs first, then the screen refresh, which depends on the
			// page-finished flag.
			super.onPageFinished(view, url);
			updateScreenInformation();
		}
	}
	
	final class JavascriptInterface extends CommonJavascriptInterface {

		JavascriptInterface(Activity activity) {
			super(activity);
		}

		@Override
		public boolean doAction(String action, Map<String, String> params) {
			boolean result = true;
			if ("goBackToMain".equals(action)) {
				executeAsyncTaskChangeActivity();
				
			} else if ("internetClickEventSearch".equals(action)) {
				openInternetBrowser(params.get("url"));
				
			} else if ("internetClickEventButton11".equals(action)) {
				openInternetBrowser(params.get("url"));
			} else if ("internetClickEventButton12".equals(action)) {
				openInternetBrowser(params.get("url"));
			} else if ("internetClickEventButton13".equals(action)) {
				openInternetBrowser(params.get("url"));

			} else if ("internetClickEventButton21".equals(action)) {
				openInternetBrowser(params.get("url"));
			} else if ("internetClickEventButton22".equals(action)) {
				openInternetBrowser(params.get("url"));
			} else if ("internetClickEventButton23".equals(action)) {
				openInternetBrowser(params.get("url"));

			} else if ("internetClickEventButton31".equals(action)) {
				openInternetBrowser(params.get("url"));
			} else if ("internetClickEventButton32".equals(action)) {
				openInternetBrowser(params.get("url"));
			} else if ("internetClickEventButton33".equals(action)) {
				openInternetBrowser(params.get("url"));
				
			} else {
				result = false;
			}
			return result;
		}
	}
}
