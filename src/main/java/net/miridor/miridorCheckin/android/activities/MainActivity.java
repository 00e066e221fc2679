package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.apsalar.sdk.Apsalar;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.activities.util.InternalNotification;
import net.miridor.miridorCheckin.android.androidNotifications.accountsync.AccountSync;
import net.miridor.miridorCheckin.android.androidNotifications.downloadapk.DownloadApk;
import net.miridor.miridorCheckin.android.androidNotifications.infomessage.InfoMessage;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.wifi.WifiState;

/**
 * The main screen: its page opens the network list, the portal, the help, the web map, the
 * settings and the tutorial. Each of them finishes to come back here.
 */
public class MainActivity extends CommonActivity {
	
	/**
	 * The screen the page asked for, taken (and cleared) by the change-activity task.
	 */
	private AtomicReference<Intent> activityToOpen = new AtomicReference<Intent>(null);
	
	/**
	 * Reaching a ZG network while this screen is in front offers the Facebook share, or the rate
	 * prompt when no share is offered.
	 */
	private EventListener<WifiState> wifiStateListener = new EventListener<WifiState>() {
		@Override
		public void changeState(boolean validTransaction, WifiState previousState, WifiState newState) {
			if (newState.equals(WifiState.CONNECTED_ZG) && !WifiState.CONNECTED_ZG.equals(previousState) && !shareSuccessZgConnectionOnFacebook()) {
				rateZgAtAndroidMarket();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout id is assigned before super.onCreate so it is already in place when the
		// superclass runs.
		layoutId = R.layout.main;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The wifi engine is only touched once the environment is ready, the same condition the
		// resume task waits for before adding the listener.
		if (ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
			ZonaGratis.getWifiEngine().getStateMachine().removeEventListener(wifiStateListener);
		}
	}
	
	@Override
	public String getMainUrl() {
		return ZonaGratis.getHtml5Preparer().getLastPath() + getString(R.string.mainIndex);
	}
	
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		return new AsyncTask<Void, Void, Intent>() {

			@Override
			protected Intent doInBackground(Void... params) {
				// Taken once, so a later run of this task does not open the same screen again.
				Intent intent = activityToOpen.getAndSet(null);
				if (intent != null) {
					debug("[MainActivity] Will show the " + intent.getComponent().getShortClassName() + "...");
				}
				return intent;
			}

			@Override
			protected void onPostExecute(Intent intent) {
				// MainActivity stays below the new screen, which finishes to come back.
				if (intent != null) {
					debug("[MainActivity] Creating the new Activity");
					startActivityAndFlagIt(intent);
				}
			}
			
			@Override
			protected void onCancelled() {
				debug("[MainActivity] The new Activity was NOT created...");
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
						ZonaGratis.getSafeSleep().sleep(100, handler);
					}catch (InterruptedException e) {}
				}
				
				if (! isCancelled()) {
					debug("[MainActivity] onCreateAsyncTask STARTED...!!!");
					
					dismissWaitingDialog();
				}
				
				if (! isCancelled()) {
					// Recreating the layout if it is missing
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							layout = (RelativeLayout) findViewById(R.id.main_container);
							
							if (layout == null) {
								setContentView(R.layout.main);
								
								layout = (RelativeLayout) findViewById(R.id.main_container);
							}
						}
					});
				
					// Waits up to 4000 ms for the runnable above to set layout.
					long timeout = 4000; 
					try {
						while (layout == null && timeout > 0) {
							timeout -= ZonaGratis.getSafeSleep().sleep(100, handler);
						}
					} catch (InterruptedException e) {}
				}
				
				if (! isCancelled()) {
					// Setting our RunningMode to APP
					ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
					
					// Tracking the startApp first
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage(Pages.MAIN);
				}
				
				if (! isCancelled()) {
					// Setting our webView....
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							configureWebView(R.id.main_webview);
					
							if (webView == null) {
								error("webView is already NULL... We can't use it anymore...!!!");
							}else {
								webView.setWebChromeClient(new CustomWebChromeClient(MainActivity.this, true));
								webView.setWebViewClient(new CustomWebViewClient(MainActivity.this, true));
								// Registered under the name "android", so page scripts reach it as
								// window.android.
								webView.addJavascriptInterface(new JavascriptInterface(MainActivity.this), "android");
							}
						}
					});
				}
				
				if (! isCancelled()) {
					// Set orientation portrait
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
					loadUrlSafely(getMainUrl());
				}
				
				if (! isCancelled()) {
					createLogListener();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				debug("[MainActivity] onCreateAsyncTask was EXECUTED...!!!");
				
				onCreateAlreadyExecuted.set(true);
			}
			
			@Override
			protected void onCancelled() {
				debug("[MainActivity] onCreateAsyncTask was CANCELED...!!!");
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
					debug("[MainActivity] onResumeAsyncTask STARTED...!!!");
					
					// Adding the log listener
					ZonaGratis.getWifiEngine().addLogListener(logListener);
					ZonaGratis.getWifiEngine().getStateMachine().addEventListener(wifiStateListener);
				}
				
				// The notes that opening a notification asked for, each shown once
				if (! isCancelled()) {
					InternalNotification notes = ZonaGratis.getInternalNotification();
					if (notes.isSetToShowAccountsSyncCompleteInternalNote()) {
						notes.setSetToShowAccountsSyncCompleteInternalNote(false);
						showAnInternalNotification(InternalNotification.ICON_TYPE_ACCOUNT_SYNC, 0, "", "main > internal-note-sync-complete", R.string.internalNotificationSyncComplete, AccountSync.getRegisteredAccountsListMessage());
					}
					if (notes.isSetToShowInfoMessageInternalNote()) {
						notes.setSetToShowInfoMessageInternalNote(false);
						showAnInternalNotification(InternalNotification.ICON_TYPE_SERVER_INFO, 0, "", "main > internal-note-info-message", R.string.internalNotificationText, InfoMessage.getInfoMessageText());
					}
					if (notes.isSetToShowDownloadApkInternalNote()) {
						notes.setSetToShowDownloadApkInternalNote(false);
						showAnInternalNotification(InternalNotification.ICON_TYPE_DOWNLOAD_APK, 0, "installDownloadedApk", "main > internal-note-download-apk", R.string.internalNotificationText, DownloadApk.getDownloadApkText());
					}
				}
				
				if (! isCancelled()) {
					Apsalar.event("View Main");
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				debug("[MainActivity] onResumeAsyncTask was EXECUTED...!!!");
				
				onResumeAlreadyExecuted.set(true);
			}
			
			@Override
			protected void onCancelled() {
				debug("[MainActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	final class JavascriptInterface extends CommonJavascriptInterface {
		
		JavascriptInterface(Activity context) {
			super(context);
		}

		@Override
		public boolean doAction(String action, Map<String, String> valuesMap) {
			Intent intent;
			
			// Any other action returns false.
			if ("goToNetwork".equals(action)) {
				intent = new Intent(MainActivity.this, NetworkActivity.class);
			} else if ("goToPortal".equals(action)) {
				intent = new Intent(MainActivity.this, PortalActivity.class);
			} else if ("goToHelp".equals(action)) {
				intent = new Intent(MainActivity.this, HelpActivity.class);
			} else if ("goToMap".equals(action)) {
				intent = new Intent(MainActivity.this, MapActivity.class);
			} else if ("goToSettings".equals(action)) {
				intent = new Intent(MainActivity.this, SettingsActivity.class);
			} else if ("goToTutorial".equals(action)) {
				intent = new Intent(MainActivity.this, TutorialActivity.class);
				// Tells the tutorial to close back to this screen
				intent.putExtra("PARENT_ACTIVITY", MainActivity.class.toString());
			} else if ("installDownloadedApk".equals(action)) {
				// The APK the download note offered
				installDownloadedApk(DownloadApk.getDownloadApkName());
				return true;
			} else {
				return false;
			}
			
			Apsalar.event("View Main " + action);
			
			activityToOpen.set(intent);
			executeAsyncTaskChangeActivity();
			
			return true;
		}
	}
}
