/*
 * Shows a web map page in a WebView once the shared environment is ready, and leaves the screen
 * when Back is pressed or the page asks for the portal. The base activity receives background
 * tasks from this class. The create task waits for readiness, restores the layout if it is
 * missing, records stats, wires up and focuses the WebView, loads the map URL, then sets
 * onCreateAlreadyExecuted. The resume task waits on that flag and on readiness, attaches the log
 * listener that onPause removes, and prints the stored connection attempts. Each stage is skipped
 * once the task is cancelled.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.apsalar.sdk.Apsalar;

import java.util.Map;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.stats.Pages;

public class MapActivity extends CommonActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class's onCreate finds the map layout id already
		// assigned.
		layoutId = R.layout.webmap;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Removal is guarded by the same readiness check the resume task waits on before adding
		// the listener.
		if (ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
		}
	}
	
	@Override
	public String getMainUrl() {
		// The map page name resource is appended directly to the preparer's last path.
		return ZonaGratis.getHtml5Preparer().getLastPath() + getString(R.string.mapIndex);
	}
	
	@Override
	public void onBackPressed() {
		debug("[MapActivity] onBackPressed - executeAsyncTaskChangeActivity()");
		
		// Back goes through the change-activity task, whose onPostExecute finishes this activity.
		executeAsyncTaskChangeActivity();
	}
	
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		return new AsyncTask<Void, Void, Intent>() {

			@Override
			protected Intent doInBackground(Void... params) {
				debug("[MapActivity] Will show the MainActivity...");
				
				// The null Intent is never used; onPostExecute finishes the activity regardless.
				return null;
			}

			@Override
			protected void onPostExecute(Intent intent) {	
				debug("[MapActivity] Finishing MapActivity and Creating the new Activity");
				
				// If the task is cancelled, only onCancelled runs, so the activity is not
				// finished.
				finishActivityAndFlagIt();
			}
			
			@Override
			protected void onCancelled() {
				debug("[MapActivity] ONLY Finishing MapActivity...");
			}
		};
	}

	@Override
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				// Waiting for the Environment be ready
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()) {
					try {
						// No timeout: the loop ends only on readiness or cancellation, and
						// interrupts are ignored so polling keeps going.
						ZonaGratis.getSafeSleep().sleep(100, handler);
					}catch (InterruptedException e) {}
				}
				
				if (! isCancelled()) {
					debug("[MapActivity] onCreateAsyncTask STARTED...!!!");
					
					dismissWaitingDialog();
				}
				
				if (! isCancelled()) {
					// Recreating the layout if it is missing
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Runs on the UI thread. If the container is missing, the content view
							// is set again and the container is looked up a second time.
							layout = (RelativeLayout) findViewById(R.id.map_container);
							
							if (layout == null) {
								setContentView(R.layout.webmap);
								
								layout = (RelativeLayout) findViewById(R.id.map_container);
							}
						}
					});
				
					long timeout = 4000; 
					try {
						while (layout == null && timeout > 0) {
							// Deducts each sleep's returned time from 4000. With 100 returned each
							// time, the loop gives up after 40 waits. The task then proceeds even
							// if layout is still null.
							timeout -= ZonaGratis.getSafeSleep().sleep(100, handler);
						}
					} catch (InterruptedException e) {}
				}
				
				if (! isCancelled()) {
					// Setting our RunningMode to APP
					ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
					
					// Tracking the startApp first
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage(Pages.MAP);
				}
				
				if (! isCancelled()) {
					// Setting our webView....
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null webView after this call means the clients, bridge and focus
							// request below are all skipped.
							configureWebView(R.id.map_webview);
					
							if (webView == null) {
								error("webView is already NULL... We can't use it anymore...!!!");
							}else {
								webView.setWebChromeClient(new CustomWebChromeClient(MapActivity.this, true));
								webView.setWebViewClient(new CustomWebViewClient(MapActivity.this, true));
								// Exposed to page scripts under the global name android.
								webView.addJavascriptInterface(new JavascriptInterface(MapActivity.this), "android");
						
								// Moves keyboard focus to the WebView.
								webView.requestFocus(View.FOCUS_DOWN);
							}
						}
					});
				}
				
				if (! isCancelled()) {
					// Set orientation portrait
					setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
					loadUrlSafely(getMainUrl());
					
				}
				
				if (! isCancelled()) {
					createLogListener();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				debug("[MapActivity] onCreateAsyncTask was EXECUTED...!!!");
				
				// Reached only on normal completion. The resume task blocks on this flag, so a
				// cancelled create task leaves resume polling until it too is cancelled.
				onCreateAlreadyExecuted.set(true);
			}
			
			@Override
			protected void onCancelled() {
				debug("[MapActivity] onCreateAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnResumeAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				
				// Waiting for the onCreateAsyncTask be executed
				while (!isCancelled() && !onCreateAlreadyExecuted.get()) {
					try {
						// Resume work first waits for the create task to finish, then for
						// readiness, each polled every 100 ms.
						ZonaGratis.getSafeSleep().sleep(100, handler);
					}catch (InterruptedException e) {}
				}
				
				// Waiting for the Environment be ready
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100, handler);
					}catch (InterruptedException e) {}
				}
				
				if (! isCancelled()) {
					debug("[MapActivity] onResumeAsyncTask STARTED...!!!");
					
					// Adding the log listener
					ZonaGratis.getWifiEngine().addLogListener(logListener);
				}
				
				if (! isCancelled()) {
					Apsalar.event("View Map");
				}
				
				if (! isCancelled()) {
					// Print the ConnectionAttempts from database
					ZonaGratis.getMainStorage().getConnectionAttempts().printTable();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				debug("[MapActivity] onResumeAsyncTask was EXECUTED...!!!");
				
				onResumeAlreadyExecuted.set(true);
			}
			
			@Override
			protected void onCancelled() {
				debug("[MapActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	final class JavascriptInterface extends CommonJavascriptInterface {
		
		JavascriptInterface(Activity context) {
			super(context);
		}

		@Override
		public boolean doAction(String action, Map<String, String> valuesMap) {
			boolean resp = true;
			
			// goToPortal is the only accepted action and leaves through the change-activity task,
			// with no analytics event here. Anything else returns false.
			if ("goToPortal".equals(action)) {
				executeAsyncTaskChangeActivity();
			}
			else {
				resp = false;
			}
			
			return resp;
		}
	}
}
