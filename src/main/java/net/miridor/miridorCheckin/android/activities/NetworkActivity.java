/*
 * Shows nearby Wi-Fi networks in a WebView page and handles the page's requests to connect to or
 * share a network. A create task waits for the app to be ready, then sets up the layout, WebView,
 * JavaScript bridge, ad view and listeners, and loads the page. A resume task waits for the create
 * task, then registers the listeners and refreshes the screen; onPause removes them and cancels
 * any running refresh. Each refresh scans, sorts the results by signal, pushes them to the page as
 * a JavaScript array and may show one internal note. The latest scan is kept in a shared field
 * that the page's share action reads.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apsalar.sdk.Apsalar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.activities.util.InternalNotification;
import net.miridor.miridorCheckin.android.androidNotifications.accountsync.AccountSync;
import net.miridor.miridorCheckin.android.androidNotifications.accountsync.AccountsSyncState;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.server.UserStuff;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.util.DialogHelper;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiEngine;
import net.miridor.miridorCheckin.wifi.WifiManagerThreaded;
import net.miridor.miridorCheckin.wifi.WifiSecurity;
import net.miridor.miridorCheckin.wifi.WifiState;
import net.miridor.miridorCheckin.wifi.WifiUtilities;

public class NetworkActivity extends CommonActivity {
	
	/**
	 * Written by the refresh task on a background thread and read by the JavaScript bridge, so it
	 * is volatile; it holds the last scan sent to the page, sorted by signal power.
	 */
	private volatile List<ScanResult> lastScanResults = null;
	
	/**
	 * Non-null while a refresh is in flight; updateNetworkList starts no new task until this is
	 * cleared, so refresh requests made during a scan are dropped rather than queued.
	 */
	private AsyncTask<Void, Void, Void> updateNetworkListAsyncTask = null;

	// Event Listeners
	private EventListener<AccountsSyncState> accountsSyncEventListener;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		layoutId = R.layout.network;
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Escapes a value so it can be placed inside a single-quoted JavaScript string.
	 */
	private static String escapeForJs(final String value) {
		// A null value stays null and is appended as the text null by the caller.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Scans the networks and sends the list to the page
	 *
	 */
	private synchronized void updateNetworkList() {
		// Runs only after the page has finished loading, since the JavaScript call would have no
		// target before that; the synchronized method and the null check together keep at most one
		// refresh task at a time.
		if (onPageFinishedWasCalled.get() && updateNetworkListAsyncTask == null) {
			updateNetworkListAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(final Void... params) {
					WifiEngine wifiEngine = null;
					// Every stage re-checks isCancelled because onPause cancels this task with
					// interruption and the work should stop as soon as possible.
					if (!isCancelled()) {
						wifiEngine = ZonaGratis.getWifiEngine();
					}
					if (!isCancelled() && wifiEngine != null) {
						// WE FORCE THAT A NEW SCAN HAPPEN!!!
						wifiEngine.startScanRightNow();
					}
					
					List<ScanResult> scanResults = null;
					if (!isCancelled() && wifiEngine != null) {
						// The scan results are sorted by signal power, so the page receives the
						// networks in that order.
						scanResults = WifiUtilities.orderScanResultBySignalPower(wifiEngine.getOnlineLastScanResult());
					}
					
					double compareLists = 0.0;
					if (!isCancelled()) {
						compareLists = WifiUtilities.compare(lastScanResults, scanResults);
					}
					// We will use only to log it
					if (!isCancelled() && scanResults != null) {
						debug("[NetworkActivity] Updating NetworkList. We do not use compareLists any more! (compareLists: " + compareLists + " < 1.0)");
						// Stored before the page is updated so a later share action can find the
						// tapped network by its BSSID.
						lastScanResults = scanResults;
						// Updating the NetworkList HTML
						final StringBuilder networks = new StringBuilder("[");
						for(ScanResult s : scanResults) {
							if (!isCancelled()) {
								// The raw signal level is passed to calculateSignalLevel with 4 as
								// the number of levels; the result is sent as a quoted string.
								final String level = "" + WifiManagerThreaded.calculateSignalLevel(s.level, 4);
								networks.append("'").append(level).append("',");
								networks.append("'").append(escapeForJs(s.SSID)).append("',");
								networks.append("'").append(s.BSSID).append("',");
								debug("[NetworkActivity] - updateNetworkList - isZonaGratis is being executed from NetworkActivity");
								// The network is checked by its BSSID and the security type
								// derived from the scan result; the answer is written as an
								// unquoted JavaScript boolean.
								if(ZonaGratis.isZonaGratis(s.BSSID, WifiUtilities.getNetworkSecurity(s))) {
									networks.append("true,");
								} else {
									networks.append("false,");
								}
							}
						}
						// if we have at least one item, we remove the latest comma
						if (scanResults.size() > 0) {
							// Every network adds a comma after its boolean, so the final character
							// is trimmed; with no networks nothing was added and the array stays
							// [].
							networks.setLength(networks.length()-1);
						}
						networks.append("]");
						
						if (!isCancelled()) {
							loadUrlSafely("javascript:fromAndroid.showNetworks("+networks+");");
						}
					}
					// A pending quick share takes priority: when executingQuickShare starts one,
					// no note is shown on this refresh.
					if (!isCancelled() && !executingQuickShare()) {
						final WifiState currentState = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
						// Show a InternalNotification if it is not already shown
						if (!ZonaGratis.getInternalNotification().isNetworkListConnectedZGNoteShown() && currentState.equals(WifiState.CONNECTED_ZG)) {
							if (!isCancelled()) {
								ZonaGratis.getInternalNotification().showNetworkListConnectedZGNote();
								showAnInternalNotification(InternalNotification.ICON_TYPE_GENERAL_INFO, 0, "", "networl-list > internal-note-connected-zg", R.string.internalNotificationNetworkListConnectedZG, ZonaGratis.getWifiEngine().getFriendlySsidOfConnectedNetwork());
							}
						} else if (!ZonaGratis.getInternalNotification().isNetworkListConnectedNotZGNoteShown() && currentState.equals(WifiState.CONNECTED_NOT_ZG)) {
							if (!isCancelled()) {
								// This flag is cleared again by every resume task, so this note
								// can appear once per resume, unlike the other two notes.
								ZonaGratis.getInternalNotification().setNetworkListConnectedNotZGNoteShown(true);
								// Half of the users get the socialize note, the other half the transform note
								if (Long.parseLong(UserStuff.getDeviceImei(NetworkActivity.this)) % 2 == 0) {
									showAnInternalNotification(InternalNotification.ICON_TYPE_GENERAL_INFO, 0, "networkQuickShare", "networl-list > internal-note-connected-not-zg-socialize", R.string.internalNotificationConnectedNotZGSocialize, ZonaGratis.getWifiEngine().getFriendlySsidOfConnectedNetwork());
								} else {
									showAnInternalNotification(InternalNotification.ICON_TYPE_GENERAL_INFO, 0, "networkQuickShare", "networl-list > internal-note-connected-not-zg-transform", R.string.internalNotificationConnectedNotZGTransform, ZonaGratis.getWifiEngine().getFriendlySsidOfConnectedNetwork());
								}
							}
						} else if (!ZonaGratis.getInternalNotification().isNetworkListNotConnectedNoteShown() && !currentState.equals(WifiState.CONNECTED_ZG) && !currentState.equals(WifiState.CONNECTED_NOT_ZG) && 
								!currentState.equals(WifiState.VALIDATING)) {
							if (!isCancelled()) {
								ZonaGratis.getInternalNotification().showNetworkListNotConnectedNote();
								showAnInternalNotification(InternalNotification.ICON_TYPE_GENERAL_INFO, 0, "", "networl-list > internal-note-not-connected", R.string.internalNotificationNetworkListNotConnected);
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(final Void result) {
					debug("[NetworkActivity] updateNetworkListAsyncTask was EXECUTED...!!!");
					// Clearing the field lets the next updateNetworkList call start a new task.
					updateNetworkListAsyncTask = null;
				}

				@Override
				protected void onCancelled() {
					debug("[NetworkActivity] updateNetworkListAsyncTask was CANCELED...!!!");
					// Cleared only if the field still points to this task, since onPause may
					// already have set it to null.
					if (updateNetworkListAsyncTask == this) {
						updateNetworkListAsyncTask = null;
					}
				}
			};
			updateNetworkListAsyncTask.execute();
		}
	}
	
	/**
	 * @return TRUE if executing a QuickShare
	 */
	private boolean executingQuickShare() {
		boolean execution = false;
		if (ZonaGratis.getInternalNotification().isQuickShare()) {
			ZonaGratis.getInternalNotification().setQuickShare(false);
			final WifiEngine wifiEngine = ZonaGratis.getWifiEngine();
			final List<ScanResult> scanResults = WifiUtilities.orderScanResultBySignalPower(wifiEngine.getOnlineLastScanResult());
			if (wifiEngine.getWifiInfo() != null && wifiEngine.getWifiInfo().getBSSID() != null) {
				final String bssid = wifiEngine.getWifiInfo().getBSSID();
				for(final ScanResult s : scanResults) {
					if (bssid.equals(s.BSSID)) {
						// A loadUrl call is made for each scan entry with the connected BSSID, so
						// duplicate entries each make the call.
						loadUrlSafely("javascript:share.share('" + bssid + "');");
						execution = true;
					}
				}
			}
		}
		return execution;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The listeners were registered by the resume task after the app became ready; removal is
		// skipped when the app is not ready.
		if (ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getAccountSync().getStateMachine().removeEventListener(accountsSyncEventListener);
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
		}
		// Cancels with interruption and clears the field so a refresh started after the next
		// resume is not blocked.
		if (updateNetworkListAsyncTask != null) {
			updateNetworkListAsyncTask.cancel(true);
			updateNetworkListAsyncTask = null;
		}
	}
	
	@Override
	public String getMainUrl() {
		// The page address is the last path from the HTML5 preparer plus the network index string
		// resource.
		return ZonaGratis.getHtml5Preparer().getLastPath() + getString(R.string.networkIndex);
	}
	
	@Override
	public void onBackPressed() {
		debug("[NetworkActivity] onBackPressed - executeAsyncTaskChangeActivity()");
		executeAsyncTaskChangeActivity();
	}
	
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		// The background step does no work and returns null; the ad view is removed and the
		// activity finished in onPostExecute, on the UI thread.
		return new AsyncTask<Void, Void, Intent>() {
			@Override
			protected Intent doInBackground(final Void... params) {
				debug("[NetworkActivity] Will show the MainActivity...");
				return null;
			}

			@Override
			protected void onPostExecute(final Intent result) {
				debug("[NetworkActivity] Finishing NetworkActivity and Creating the new Activity");
				removeAdView();
				openPortal();
			}

			@Override
			protected void onCancelled() {
				debug("[NetworkActivity] ONLY Finishing NetworkActivity...");
			}
		};
	}

	public void openPortal() {
		finishActivityAndFlagIt();
	}

	/**
	 * Called both when the page finishes loading and from the resume task; updateNetworkList
	 * itself returns at once until the page has finished loading.
	 */
	private void updateScreenInformation() {
		debug("[NetworkActivity] updateScreenInformation() - Calling updateNetworkList!");
		updateNetworkList();
		// The ad is shown only once the page has finished loading.
		if (onPageFinishedWasCalled.get()) {
			final WifiState currentState = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
			if(!currentState.equals(WifiState.CONNECTED_NOT_ZG) && currentState.equals(WifiState.CONNECTED_ZG)) {
			}
			debug("[NetworkActivity] updateScreenInformation() - Calling showAd!");
			showAd();
		} 
	}
	
	private class NetworkCustomWebViewClient extends CustomWebViewClient {
		
        /**
         * Both the page-finished hook and the resume task call updateScreenInformation, so the
         * list is pushed whichever event happens last.
         */
        public NetworkCustomWebViewClient(final NetworkActivity networkActivity, final boolean showProgress) {
        	super(networkActivity, showProgress);
        }
        
        @Override
        public void onPageFinished(final WebView localWebView, final String url) {
            super.onPageFinished(localWebView, url);
            updateScreenInformation();
        }
	}
	
	final class JavascriptInterface extends CommonJavascriptInterface {
		
		JavascriptInterface(final Activity context) {
			super(context);
		}
		
		@Override
		public boolean doAction(String action, Map<String, String> params) {
			boolean ok = true;
			final WifiState currentState = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
			if("goBackToMain".equals(action)) {
				Apsalar.event("View Network Back");
				executeAsyncTaskChangeActivity();
			} else if("refreshNetworkList".equals(action)) {
				Apsalar.event("View Network Refresh");
				updateNetworkList();
			} else if ("networkQuickShare".equals(action)) {
				ZonaGratis.getInternalNotification().setQuickShare(true);
				// The flag is set and consumed at once, so the share runs now if the connected
				// network is in the latest scan; if not, the flag ends up false.
				executingQuickShare();
			} else if("share".equals(action)) {
				final String bssid = params.get("bssid");
				
				try {
					// When the storage is not ready the network is treated as not ZG, so only the
					// open check can lead to the connect dialog.
					boolean isZonaGratis = false;
					final MainStorage mStorage = ZonaGratis.getMainStorage();
					if (mStorage == null) {
						LogZg.debug(NetworkActivity.class, "[MainStorage] It is not Ready yet! Inside NetworkActivity.doAction(). Skipping isThisNetworkZonaGratis(" + bssid + ").");
					} else {
						isZonaGratis = mStorage.getWifi().isThisNetworkZonaGratis(bssid);
					}

					// The tapped network is looked up in the last scan sent to the page; when it
					// is not found the dialogs show ? for the SSID and the network counts as not
					// open.
					final ScanResult scanResult = WifiUtilities.findScanResultByBssid(bssid, lastScanResults);
					
					final boolean isOpen = (scanResult != null && (WifiUtilities.getNetworkSecurity(scanResult).equals(WifiSecurity.OPEN)));
					// A copy of the scan is taken so the dialog callbacks keep the list as it was
					// when the user tapped, even if a later refresh replaces lastScanResults.
					final List<ScanResult> scanResultsCopy = new ArrayList<ScanResult>(lastScanResults);

					// ZG or open networks get a yes/no connect dialog; any other network gets the
					// share-password dialog, whose password is passed on to the connection.
					if (isZonaGratis || isOpen) {
						Apsalar.event("View Network ConnectToZg", "State", currentState);
						ZonaGratis.getStats().trackPage(Pages.CONNECT_QUESTION_DIALOG);
						DialogHelper.showQuestion(
								NetworkActivity.this, 
								"", 
								getString(R.string.networkList_ChooseNetwork, (scanResult == null ? "?" : scanResult.SSID)),
								getString(R.string.yes), 
								getString(R.string.no), 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										// The code treats button index 0 as yes and any other
										// value as no.
										if (which == 0) { 
											Apsalar.event("View Network ConnectToZg Yes");
											final ConfirmConnectionDialog c = new ConfirmConnectionDialog(NetworkActivity.this, bssid, (scanResult == null ? "?" : scanResult.SSID), scanResultsCopy, null);
											c.execute();
											ZonaGratis.getStats().generalClickTrack("network-list > connection dialog > YES");
										} else {
											Apsalar.event("View Network ConnectToZg No");
											ZonaGratis.getStats().generalClickTrack("network-list > connection dialog > NO");
										}
									}
								});
					} else {
						Apsalar.event("View Network Share", "State", currentState);
						ZonaGratis.getStats().trackPage(Pages.SHARE_DIALOG);

						ShareDialog.showSharePasswordDialog(
								NetworkActivity.this,
								new Runnable() {
									@Override
									public void run() {
										Apsalar.event("View Network Share Ok");
										ZonaGratis.getStats().generalClickTrack("network-list > share dialog > button share");

										// The encrypted password is consumed when the share
										// button's callback runs and is handed to the connection
										// dialog.
										final ConfirmConnectionDialog c = new ConfirmConnectionDialog(NetworkActivity.this, bssid, (scanResult == null ? "?" : scanResult.SSID), scanResultsCopy, ShareDialog.getAndConsumeEncryptedPassword());
										c.execute();
									}
								});
					}
				} catch (SQLException e) {
					LogZg.error(NetworkActivity.class, "Error when trying to know if the network is ZG: " + e, e);
				}
			} else { ok = false; }
			
			return ok;
		}
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// If ZonaGratis was not ready yet, we sleep until we have it ready
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (final InterruptedException e) { /* Nothing to do */ }
				}

				if (!isCancelled()) {
					debug("[NetworkActivity] onCreateAsyncTask STARTED...!!!");
					dismissWaitingDialog();
				}
				
				if (!isCancelled()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The layout lookup runs on the UI thread; if the container is
							// missing, the content view is set again before the second lookup.
							layout = (RelativeLayout) findViewById(R.id.network_container);
							if (layout == null) {
								setContentView(R.layout.network);
								layout = (RelativeLayout) findViewById(R.id.network_container);
							}
						}
					});
					
					// If the layout was not ready yet, we sleep until we have it ready
					long timeout = 4000;
					try {
						// Waits for the UI-thread code above to assign layout, subtracting the
						// value sleep returns from a budget of 4000, after which the task goes on
						// even if layout is still null.
						while (layout == null && timeout > 0) {
							timeout -= ZonaGratis.getSafeSleep().sleep(100, handler);
						}
					} catch (final InterruptedException e) { /* Nothing to do */ }
				}
				
				// Track the app start
				if (!isCancelled()) {
					// The app start and page view are tracked only after the layout step, in this
					// order.
					ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage(Pages.NETWORK_LIST);
				}

				if (!isCancelled()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							configureWebView(R.id.network_webview);
							if (webView == null) {
								error("webView is already NULL... We can't use it anymore...!!!");
							} else {
								webView.setWebChromeClient(new CustomWebChromeClient(NetworkActivity.this, true));
								webView.setWebViewClient(new NetworkCustomWebViewClient(NetworkActivity.this, true));
								// The bridge is exposed to the page under the name android, and
								// the page client is what triggers updateScreenInformation when
								// loading finishes.
								webView.addJavascriptInterface(new JavascriptInterface(NetworkActivity.this), "android");
							}
						}
					});
				}

				if (!isCancelled()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Add the ad!
							info("[AD] The APP received an AD!");
							meuchipAd = findViewById(R.id.network_ads);
							meuchipAd.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									// Open a new window!
									final String language = getString(R.string.language);
									// The ad opens a different target for the pt and en language
									// values; for any other language the click does nothing.
									if (language.equals("pt")) {
										openInternetBrowser("market://details?id=com.example.partnerapp");
									} else if (language.equals("en")) {
										openInternetBrowser("http://games.partner.example/?origin=app");
									}
								}
							});
						}
					});
				}
				
				if (!isCancelled()) {
					// The page is loaded only after the WebView clients and bridge were posted to
					// the UI thread.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					loadUrlSafely(getMainUrl());
				}
				
				if (!isCancelled()) {
					// AccountSyncEventState
					accountsSyncEventListener = new EventListener<AccountsSyncState>() {
						@Override
						public void changeState(final boolean validTransaction, final AccountsSyncState previousState, final AccountsSyncState newState) {
							if(newState == AccountsSyncState.EXECUTING) {
								showAnInternalNotification(InternalNotification.ICON_TYPE_ACCOUNT_SYNC, 0, "", "network > internal-note-sync-executing", R.string.internalNotificationSyncExecuting);
							} else if(newState == AccountsSyncState.COMPLETED) {
								showAnInternalNotification(InternalNotification.ICON_TYPE_ACCOUNT_SYNC, 0, "", "network > internal-note-sync-complete", R.string.internalNotificationSyncComplete, AccountSync.getRegisteredAccountsListMessage());
							}
						}
					};
				}
				
				if (!isCancelled()) {
					createLogListener();
				}
				if (!isCancelled()) {
					// The QUICK_SHARE intent extra defaults to false; the next refresh acts on it
					// through executingQuickShare.
					ZonaGratis.getInternalNotification().setQuickShare(getIntent().getBooleanExtra("QUICK_SHARE", false));
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				debug("[NetworkActivity] onCreateAsyncTask was EXECUTED...!!!");
				// The resume task polls this flag, so resume work never runs before create work
				// has finished.
				onCreateAlreadyExecuted.set(true);
			}

			@Override
			protected void onCancelled() {
				debug("[NetworkActivity] onCreateAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnResumeAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// If onCreate was not ready yet, we sleep until we have it ready
				while (!isCancelled() && !onCreateAlreadyExecuted.get()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (final InterruptedException e) { /* Nothing to do */ }
				}
				// If ZonaGratis was not ready yet, we sleep until we have it ready
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (final InterruptedException e) { /* Nothing to do */ }
				}
				
				if (!isCancelled()) {
					debug("[NetworkActivity] onResumeAsyncTask STARTED...!!!");
					// On the OnResume we allowed to show the ConnectedNotZG note
					ZonaGratis.getInternalNotification().setNetworkListConnectedNotZGNoteShown(false);
				}
				if (!isCancelled() ) {
					// Both listeners added here are removed again in onPause.
					ZonaGratis.getWifiEngine().addLogListener(logListener);
				}
				if (!isCancelled()) {
					ZonaGratis.getAccountSync().getStateMachine().addEventListener(accountsSyncEventListener);
				}
				if (!isCancelled()) {
					Apsalar.event("View Network");
				}
				
				// Update the information present in the screen... 
				if (!isCancelled()) {
					// Refreshes the list and ad; if the page has not finished loading yet, the
					// page-finished hook performs the update later.
					updateScreenInformation();
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				debug("[NetworkActivity] onResumeAsyncTask was EXECUTED...!!!");
				// Marks the resume work as done once the background steps have completed on this
				// resume.
				onResumeAlreadyExecuted.set(true);
			}

			@Override
			protected void onCancelled() {
				debug("[NetworkActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}//createOnResumeAsyncTask

}
