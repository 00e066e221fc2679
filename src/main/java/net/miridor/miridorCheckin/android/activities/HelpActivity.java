/*
 * Shows a help page in a WebView once the shared environment is ready, and leaves the screen when
 * Back is pressed or the page asks for the portal. The base activity is handed background tasks
 * built here. The create task waits for readiness, rebuilds the layout if it is missing, records
 * stats, wires up the WebView and loads the help URL, then sets onCreateAlreadyExecuted. The
 * resume task waits on that flag and on readiness before it attaches the log listener, which
 * onPause detaches. Both tasks check isCancelled between stages, so a cancelled task stops at the
 * next stage.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.apsalar.sdk.Apsalar;

import java.util.Map;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.stats.Pages;

public class HelpActivity extends CommonActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the layout id is already in place when the base
		// class's onCreate runs.
		layoutId = R.layout.help;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The listener is removed only when the environment reports ready, the same condition the
		// resume task waits for before adding it.
		if (ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
		}
	}
	
	@Override
	public String getMainUrl() {
		// Joins the preparer's last path and the help page name resource directly, with no
		// separator added here.
		return ZonaGratis.getHtml5Preparer().getLastPath() + getString(R.string.helpIndex);
	}
	
	@Override
	public void onBackPressed() {
		debug("[HelpActivity] onBackPressed - executeAsyncTaskChangeActivity()");
		
		// Back does not finish the activity directly; it runs the change-activity task, and that
		// task's onPostExecute does the finishing.
		executeAsyncTaskChangeActivity();
	}
	
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		return new AsyncTask<Void, Void, Intent>() {

			@Override
			protected Intent doInBackground(Void... params) {
				debug("[HelpActivity] Will show the MainActivity...");
				
				// No Intent is built, and onPostExecute ignores its argument.
				return null;
			}

			@Override
			protected void onPostExecute(Intent intent) {	
				debug("[HelpActivity] Finishing HelpActivity and Creating the new Activity");
				
				// Runs on the UI thread after doInBackground. A cancelled task skips this step and
				// only logs, so the activity stays open.
				finishActivityAndFlagIt();
			}
			
			@Override
			protected void onCancelled() {
				debug("[HelpActivity] ONLY Finishing HelpActivity...");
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
						// Polls every 100 ms with no upper bound, so only readiness or
						// cancellation ends the loop. Interrupts are swallowed and polling simply
						// continues.
						ZonaGratis.getSafeSleep().sleep(100, handler);
					}catch (InterruptedException e) {}
				}
				
				if (! isCancelled()) {
					debug("[HelpActivity] onCreateAsyncTask STARTED...!!!");
					
					dismissWaitingDialog();
				}
				
				if (! isCancelled()) {
					// Recreating the layout if it is missing
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The view lookup and setContentView run on the UI thread, while the
							// background thread polls layout below until it is set.
							layout = (RelativeLayout) findViewById(R.id.help_container);
							
							if (layout == null) {
								setContentView(R.layout.help);
								
								layout = (RelativeLayout) findViewById(R.id.help_container);
							}
						}
					});
				
					long timeout = 4000; 
					try {
						while (layout == null && timeout > 0) {
							// Subtracts what each sleep returns from a 4000 budget. If every call
							// returns 100, this waits at most 40 times. Once the budget runs out,
							// the task goes on even if layout is still null.
							timeout -= ZonaGratis.getSafeSleep().sleep(100, handler);
						}
					} catch (InterruptedException e) {}
				}
				
				if (! isCancelled()) {
					// Setting our RunningMode to APP
					ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
					
					// Tracking the startApp first
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage(Pages.HELP);
				}
				
				if (! isCancelled()) {
					// Setting our webView....
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// configureWebView is expected to fill webView from this id. If it
							// stays null, no clients or bridge are attached.
							configureWebView(R.id.help_webview);
					
							if (webView == null) {
								error("webView is already NULL... We can't use it anymore...!!!");
							}else {
								webView.setWebChromeClient(new CustomWebChromeClient(HelpActivity.this, true));
								webView.setWebViewClient(new CustomWebViewClient(HelpActivity.this, true));
								// Page scripts reach the bridge through the global name android.
								webView.addJavascriptInterface(new JavascriptInterface(HelpActivity.this), "android");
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
				debug("[HelpActivity] onCreateAsyncTask was EXECUTED...!!!");
				
				// Set only when the task completes. The resume task polls this flag, so a
				// cancelled create task leaves resume waiting until it too is cancelled.
				onCreateAlreadyExecuted.set(true);
			}
			
			@Override
			protected void onCancelled() {
				debug("[HelpActivity] onCreateAsyncTask was CANCELED...!!!");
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
						// The task waits first for the create task's flag and then for readiness,
						// polling each every 100 ms.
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
					debug("[HelpActivity] onResumeAsyncTask STARTED...!!!");
					
					// Adding the log listener
					ZonaGratis.getWifiEngine().addLogListener(logListener);
				}
				
				if (! isCancelled()) {
					Apsalar.event("View Help");
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				debug("[HelpActivity] onResumeAsyncTask was EXECUTED...!!!");
				
				onResumeAlreadyExecuted.set(true);
			}
			
			@Override
			protected void onCancelled() {
				debug("[HelpActivity] onResumeAsyncTask was CANCELED...!!!");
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
			
			// Only goToPortal is handled: it logs an analytics event and leaves through the
			// change-activity task. Any other action returns false.
			if ("goToPortal".equals(action)) {
				Apsalar.event("View Help Back");
				
				executeAsyncTaskChangeActivity();
			}
			else {
				resp = false;
			}
			
			return resp;
		}
	}
}
