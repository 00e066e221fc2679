/*
 * Base activity for the app's screens that ties the Android lifecycle to the shared ZonaGratis
 * instance. onCreate, onRestart and onResume all call a guarded create step that resets per-screen
 * flags and chooses the splash layout or the subclass layout. onResume then waits for ZonaGratis
 * to report ready before it starts the engines. On each pause the activity-started flag is
 * checked: flagIt sets it and startServiceOnlyIfLeavingTheApplication clears it. If it is unset,
 * the pause counts as leaving the app, and the activity either starts WifiService or shuts down.
 * Subclasses supply the main URL, the screen-change task and the create and resume tasks, and this
 * class also hosts the billing dialogs, process dialogs, bottom ad banner and delayed rating and
 * sharing prompts.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.vending.billing.zg.ZgInAppBilling;
import com.apsalar.sdk.Apsalar;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.activities.util.ProcessFinishedDialog;
import net.miridor.miridorCheckin.android.activities.util.ProcessWaitingDialog;
import net.miridor.miridorCheckin.android.activities.util.ProgressDialogLoadingActivity;
import net.miridor.miridorCheckin.android.activities.util.ProgressDialogLoadingAlpha;
import net.miridor.miridorCheckin.android.androidNotifications.accountsync.AccountSync;
import net.miridor.miridorCheckin.android.androidNotifications.downloadapk.DownloadApk;
import net.miridor.miridorCheckin.android.androidNotifications.infomessage.InfoMessage;
import net.miridor.miridorCheckin.android.services.WifiService;
import net.miridor.miridorCheckin.android.util.Settings;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.server.AutoUpdate;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.util.DialogHelper;
import net.miridor.miridorCheckin.util.LogListener;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiState;

/**
 * layoutId is read inside thingsToCreate, which runs from onCreate, so a subclass has to set it in
 * a field initializer or before calling super.onCreate; otherwise R.layout.splash is used.
 */
public abstract class CommonActivity extends Activity {
	
	/**
	 * Set by configureWebView from the current content view; loadUrlSafely and onDestroy treat
	 * null as no page to drive, so URLs sent while it is null are logged and dropped.
	 */
	protected WebView webView = null;

	/**
	 * A value of 0 means no screen layout, so thingsToCreate shows R.layout.splash even when
	 * ZonaGratis is ready.
	 */
	protected int layoutId = 0;
	/**
	 * The ad code assumes child 0 is the web content area and child 1 is a view whose
	 * layout-params height is the ad height; while it is null, showAd never adds the tapjoyAd
	 * banner.
	 */
	protected RelativeLayout layout;
	/**
	 * Cleared to false on each executed thingsToCreate and set from outside through
	 * setOnPageFinishedWasCalled.
	 */
	protected AtomicBoolean onPageFinishedWasCalled = new AtomicBoolean(false);

	/**
	 * Used to execute things in the UI.
	 */
	protected Handler handler = new Handler();
	
	/**
	 * Log listener that prints the messages through debug() with a "[WIFI]" prefix.
	 */
	protected LogListener logListener = null;

	/**
	 * Reloads the page once the HTML5 bundle is updated; AutoUpdate holds it while this screen
	 * is resumed.
	 */
	private AutoUpdate.UpdateListener updateListener = new AutoUpdate.UpdateListener() {
		// Called by AutoUpdate; because loadUrlSafely posts to handler, the reload runs on the UI
		// thread whatever thread calls this.
		public void update() {
			loadUrlSafely(getMainUrl());
		}
	};

	/**
	 * AsyncTask used to change from one Activity to another on ZG's
	 * start process.
	 */
	protected AsyncTask<Void, Void, Intent> asyncTask = null;
	
	/**
	 * Flag used to avoid the user of the back button.
	 */
	protected AtomicBoolean backButtonEnabled = new AtomicBoolean(true);
	/**
	 * Used to test if the processWaitingDialog is currently being displayed.
	 */
	private AtomicBoolean processWaitingDialogExecuting = new AtomicBoolean(false);

	/**
	 * Used to avoid running the startService() call for the WifiService twice.
	 */
	protected AtomicBoolean serviceIsBeingCreated = new AtomicBoolean(false);

	/**
	 * Used to not allow a double execution of the onCreateAsyncTask.
	 */
	protected AtomicBoolean onCreateAlreadyExecuted = new AtomicBoolean(false);

	/**
	 * Used to not allow a double execution of the onResumeAsyncTask.
	 */
	protected AtomicBoolean onResumeAlreadyExecuted = new AtomicBoolean(false);

	/**
	 * Built by the subclass through createOnCreateAsyncTask inside createAsyncTasks; once
	 * onCreateAlreadyExecuted is true it is neither cancelled on pause nor rebuilt on resume.
	 */
	protected AsyncTask<Void, Void, Void> onCreateAsyncTask = null;
	/**
	 * Built by the subclass through createOnResumeAsyncTask; cancelAsyncTasks resets
	 * onResumeAlreadyExecuted on every pause, so a fresh task is built on every resume.
	 */
	protected AsyncTask<Void, Void, Void> onResumeAsyncTask = null;
	/**
	 * Non-null from the moment a rating prompt is scheduled until it is answered, skipped or
	 * cancelled; while set, rateZgAtAndroidMarket schedules no second prompt.
	 */
	private AsyncTask<Void, Void, Void> rateZgAsyncTask = null;
	/**
	 * Created in onResume for every screen except splash and terms, and cancelled and cleared in
	 * onPause so the engines are not started for a screen that has already left.
	 */
	private AsyncTask<Void, Void, Void> waitReadyAsyncTask = null;
	/**
	 * Same lifecycle as rateZgAsyncTask, for the share prompt; while set,
	 * shareSuccessZgConnectionOnFacebook schedules no second prompt.
	 */
	private AsyncTask<Void, Void, Void> shareSuccessZgConnectionOnFacebookAsyncTask = null;

	/**
	 * Meu Chip ad view, shown when there is no Tapjoy ad.
	 */
	protected View meuchipAd = null;

	/**
	 * Transparent view placed over the Tapjoy ad that handles its clicks.
	 */
	protected View invisibleClickArea = null;

	/**
	 * Used to control the addition (execution) of the Tapjoy ad.
	 */
	protected AtomicBoolean tapjoyAdAdded = new AtomicBoolean(false);

	/**
	 * Used to control the addition (execution) of the Meu Chip ad.
	 */
	protected AtomicBoolean meuChipAdAdded = new AtomicBoolean(false);

	/**
	 * This AtomicBoolean will be used to control the initialization of 
	 * the Tapjoy ad click action, so the user cannot start more than
	 * one ad at a time.
	 */
	protected AtomicBoolean executingTapjoyAdAction = new AtomicBoolean(false);
	
	/**
	 * Together with createProcess this makes thingsToCreate and thingsToDestroy alternate: each
	 * executed run re-arms the other, so repeated create calls do the work once and repeated
	 * destroy calls clean up once.
	 */
	private AtomicBoolean destroyProcess = new AtomicBoolean(false);
	/**
	 * Starts false so the first thingsToCreate executes; only thingsToDestroy clears it, so a
	 * resume after a plain pause skips the create step.
	 */
	private AtomicBoolean createProcess = new AtomicBoolean(false);
	
	/**
	 * Rebuilt on each executed create step; getProgressDialog returns it and showProgress
	 * configures and shows it.
	 */
	private ProgressDialogLoadingActivity loadingProgressDialog;
	/**
	 * Non-null only while the translucent loading dialog is up; showWaitingDialog creates it on
	 * the way to the foreground and dismissWaitingDialog clears it on the way to the background.
	 */
	private ProgressDialogLoadingAlpha waitingDialog;
	/**
	 * Kept in step with processWaitingDialogExecuting: showProcessWaitingDialog sets both, and
	 * each dismiss path clears both.
	 */
	private ProcessWaitingDialog processWaitingDialog;
	private ProcessFinishedDialog processFinishedDialog;

	/**
	 * Used by the buy-pro and restore dialog buttons, and stopped and destroyed in
	 * startServiceByApp when it is non-null; a subclass has to assign it.
	 */
	protected ZgInAppBilling zgInAppBilling = null;
	/**
	 * Static, so its null check allows one service-start task per process at a time across all
	 * screens; createAsyncTasks cancels and clears it whenever any screen resumes.
	 */
	private static AsyncTask<Void, Void, Void> startServiceByAppInFactAsyncTask = null;
	/**
	 * Static single-task guard for the shutdown task, shared by all screens; it is also cancelled
	 * and cleared by createAsyncTasks on resume.
	 */
	private static AsyncTask<Void, Void, Void> killProcessAsyncTask = null;

	protected static String adApkName = "adApkName";	
	/**
	 * Static, so one banner view is shared by every screen; showAd uses it in preference to
	 * meuchipAd whenever it is non-null.
	 */
	protected static View tapjoyAd = null;

	/**
	 * Static so the analytics session is started once per process, by the first screen whose
	 * onCreate runs.
	 */
	private static AtomicBoolean apSalarSessionStarted = new AtomicBoolean(false);
	
	/**
	 * onCreateDialog maps an int id back through values()[id], so ids handed to showDialog must be
	 * these ordinals; inserting or reordering constants changes which dialog an id opens.
	 */
	public static enum GlobalDialog {
		IN_APP_CANNOT_CONNECT_ID,
		IN_APP_BILLING_NOT_SUPPORTED_ID,
		IN_APP_BUY_PRO_VERSION_DURING_START,
		IN_APP_BUY_PRO_VERSION_DURING_SELECT_OPTION,
		IN_APP_RESTORE_TRANSACTIONS,
		IN_APP_PURCHASE_PROCESS_SUCCESS,
		IN_APP_PURCHASE_PROCESS_ERROR,
		IN_APP_RESTORE_PROCESS_SUCCESS,
		IN_APP_RESTORE_PROCESS_ERROR
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debug("["+getClass().getSimpleName()+"] onCreate() called");
		
		// Must precede any setContentView, which thingsToCreate calls next; the platform rejects
		// window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// compareAndSet lets only the first onCreate in the process start the session; later
		// screens see true and skip it.
		if(apSalarSessionStarted.compareAndSet(false, true)) {
			Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
		}
		
		// onCreate, onRestart and onResume all call this; within one create cycle only the first
		// call does the work and the others log that they were skipped.
		thingsToCreate();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		debug("["+getClass().getSimpleName()+"] onRestart() called");
		
		// Executes only if thingsToDestroy ran since the last create, for example through
		// finishAll; otherwise createProcess is still true and the call is skipped.
		thingsToCreate();
	}

	/**
	 * Resets the per-screen flags, dialog references and content view, at most once until
	 * thingsToDestroy re-arms createProcess.
	 */
	private void thingsToCreate() {
		if(createProcess.compareAndSet(false, true)) {
			warn("["+getClass().getSimpleName()+"] thingsToCreate is being EXECUTED!");
			
			// Re-arms thingsToDestroy so the next onDestroy or finishAll performs its cleanup.
			destroyProcess.set(false);
			ZonaGratis.getInstance().onCreate(ZonaGratis.ZgInstance.APP_CREATION);
			
			// A new progress dialog bound to this activity; the waiting and process dialogs start
			// absent and are created on demand by their show methods.
			loadingProgressDialog = new ProgressDialogLoadingActivity(this);
			waitingDialog = null;
			processWaitingDialog = null;
			processFinishedDialog = null;

			// Keeps the display on for as long as this window is visible.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			onPageFinishedWasCalled.set(false);

			// Clearing both flags lets createAsyncTasks, later in onResume, build and run the
			// subclass create and resume tasks for this cycle.
			onCreateAlreadyExecuted.set(false);
			onResumeAlreadyExecuted.set(false);

			// Lets startServiceByApp run again, once, during this create cycle.
			serviceIsBeingCreated.set(false);

			// Ad state restarts empty so showAd can place the banner into the fresh content view.
			tapjoyAdAdded.set(false);
			meuChipAdAdded.set(false);
			executingTapjoyAdAction.set(false);
	
			// Example: a subclass with layoutId set that opens while ZonaGratis is not ready gets
			// R.layout.splash, and because this block runs once per create cycle this method does
			// not swap in the screen layout later.
			if(ZonaGratis.getInstance().isReady() && layoutId!=0) {
				setContentView(layoutId);
			} else {
				setContentView(R.layout.splash);
			}
			
			warn("["+getClass().getSimpleName()+"] thingsToCreate was EXECUTED!");
		} else {
			warn("["+getClass().getSimpleName()+"] thingsToCreate was NOT EXECUTED!");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		debug("["+getClass().getSimpleName()+"] onStart() called");
	}

	@Override
	protected void onPause() {
		super.onPause();
		debug("["+getClass().getSimpleName()+"] onPause() called");
		
		// Closes the waiting dialog, drops the screen-change task and lets ZonaGratis cancel its
		// wait-for-service-destruction task.
		onGoingToBackground();
		
		// Stops the readiness poll so the engines are not started after this screen has left the
		// foreground.
		if(waitReadyAsyncTask != null) {
			waitReadyAsyncTask.cancel(true);
			waitReadyAsyncTask = null;
		}
		
		// The listener is removed only when ZonaGratis is ready, which matches onResume, where it
		// is registered only after readiness.
		if(ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getAutoUpdate().removeUpdateListener();
		}
		
		// Cancels the unfinished subclass create and resume tasks and any pending rating or
		// sharing prompt.
		cancelAsyncTasks();
		
		// Last step of the pause: the activity-started flag decides whether this is a screen
		// change or the user leaving the app.
		startServiceOnlyIfLeavingTheApplication();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		debug("["+getClass().getSimpleName()+"] onResume() called");
		
		// Runs the create step when onCreate or onRestart did not already run it in this cycle.
		thingsToCreate();
		
		// Reopens the waiting dialog and the purchase waiting dialog when needed, and asks
		// ZonaGratis to wait for the service to go away before creation.
		onGoingToForeground();
		
		// Splash and terms screens do not start the engines. Other screens poll readiness every
		// 100 ms and start the engines, and listen for HTML5 updates, once ZonaGratis is ready,
		// unless cancelled first.
		if(!(this instanceof SplashActivity) && !(this instanceof TermsOfUseActivity)) {
			waitReadyAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					// Polls every 100 ms; cancel(true) from onPause interrupts the sleep, the
					// exception is swallowed, and the loop then exits through isCancelled().
					while(!isCancelled() && !ZonaGratis.getInstance().isReady()) {
						try {
							ZonaGratis.getSafeSleep().sleep(100L, handler);
						} catch (InterruptedException e1) {}
					}

					// Checked again so a cancel that lands right after readiness does not start
					// the engines.
					if(!isCancelled()) {
						ZonaGratis.getWifiEngine().start(false);
						ZonaGratis.getAccountSync().start();
						ZonaGratis.getInfoMessage().start();
						ZonaGratis.getSyncTokens().registerSync();
						// Registered only now, so updateListener reloads getMainUrl() only once
						// ZonaGratis is ready; onPause removes it again.
						ZonaGratis.getAutoUpdate().setUpdateListener(updateListener);
					}

					return null;
				}
			}.execute();
		}
		
		// Also cancels and clears any service-start or process-kill task left pending by an
		// earlier pause.
		createAsyncTasks();

		// Back may have been disabled by flagIt before the navigation that paused this screen;
		// returning re-enables it.
		backButtonEnabled.set(true);
		
		// Allows the ad click action to run again after coming back from the ad.
		executingTapjoyAdAction.set(false);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id outside 0..8 throws ArrayIndexOutOfBoundsException here; for example
		// showProcessFinishedDialog passes IN_APP_PURCHASE_PROCESS_ERROR as ordinal 6.
		GlobalDialog dialogId = GlobalDialog.values()[id];

		Dialog dialog = null;
		// Error dialogs get a learn-more button, finished dialogs an OK that unflags, and the
		// buy-pro and restore prompts a button that calls the billing object.
		if(dialogId == GlobalDialog.IN_APP_CANNOT_CONNECT_ID) {
			dialog = createDialogInAppError(R.drawable.info, R.string.in_app_cannot_connect_title, R.string.in_app_cannot_connect_message);
			
		} else if(dialogId == GlobalDialog.IN_APP_BILLING_NOT_SUPPORTED_ID) {
			dialog = createDialogInAppError(R.drawable.info, R.string.in_app_billing_not_supported_title, R.string.in_app_billing_not_supported_message);
			
		} else if(dialogId == GlobalDialog.IN_APP_PURCHASE_PROCESS_SUCCESS) {
			dialog = createDialogProcessFinished(R.drawable.success_v, R.string.in_app_purchase_finished_dialog_success_title, R.string.in_app_purchase_finished_dialog_success_text);

		} else if(dialogId == GlobalDialog.IN_APP_PURCHASE_PROCESS_ERROR) {
			dialog = createDialogProcessFinished(R.drawable.error_x, R.string.in_app_purchase_finished_dialog_error_title, R.string.in_app_purchase_finished_dialog_error_text);
			
		} else if(dialogId == GlobalDialog.IN_APP_RESTORE_PROCESS_SUCCESS) {
			dialog = createDialogProcessFinished(R.drawable.success_v, R.string.in_app_restore_purchase_history_success_title, R.string.in_app_restore_purchase_history_success_text);

		} else if(dialogId == GlobalDialog.IN_APP_RESTORE_PROCESS_ERROR) {
			dialog = createDialogProcessFinished(R.drawable.error_x, R.string.in_app_restore_purchase_history_error_title, R.string.in_app_restore_purchase_history_error_text);
			
		} else if(dialogId == GlobalDialog.IN_APP_BUY_PRO_VERSION_DURING_START) {
			// Activity caches managed dialogs per id, so this event is sent when the dialog is
			// first built, not on every later showDialog with the same id.
			Apsalar.event ("View Settings BuyProPopup Start");
			dialog = createDialogBuyProVersion(R.drawable.info, R.string.in_app_buy_pro_version_during_start_title, R.string.in_app_buy_pro_version_during_start_text, R.string.in_app_buy_pro_version_during_start_button_text);
			
		} else if(dialogId == GlobalDialog.IN_APP_BUY_PRO_VERSION_DURING_SELECT_OPTION) {
			Apsalar.event ("View Settings BuyProPopup Option");
			dialog = createDialogBuyProVersion(R.drawable.info, R.string.in_app_buy_pro_version_during_select_option_title, R.string.in_app_buy_pro_version_during_select_option_text, R.string.in_app_buy_pro_version_during_select_option_button_text);

		} else if(dialogId == GlobalDialog.IN_APP_RESTORE_TRANSACTIONS) {
			dialog = createDialogRestoreTransactions(R.drawable.restore, R.string.in_app_restore_transactions_title, R.string.in_app_restore_transactions_text);
		}
		
		// Returns null only if no branch matched; every GlobalDialog constant has a branch.
		return dialog;
	}

	private Dialog createDialogInAppError(int iconId, int titleId, int messageId) {
		String helpUrl = getString(R.string.in_app_help_url);
		// Example: with a default locale of pt_BR, %lang% becomes pt and %region% becomes br; a
		// template without either placeholder is left unchanged.
		if(helpUrl.contains("%lang%") || helpUrl.contains("%region%")) {
			Locale locale = Locale.getDefault();
			helpUrl = helpUrl.replace("%lang%", locale.getLanguage().toLowerCase());
			helpUrl = helpUrl.replace("%region%", locale.getCountry().toLowerCase());
			
		}
		debug("[MainActivity] createDialogInAppError() - Help URL: "+helpUrl);
		
		// Copied into a final local so the anonymous click listener can capture it.
		final String finalHelpUrl = helpUrl;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		       .setIcon(iconId)
		       .setMessage(messageId)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.ok, null)
		       .setNegativeButton(R.string.in_app_learn_more, new DialogInterface.OnClickListener() {
		                  // Opens the help page asynchronously through openInternetBrowser, which
		                  // starts ExternalActivity.
		                  public void onClick(DialogInterface dialog, int id) {
		                	  openInternetBrowser(finalHelpUrl);
		                  }
		              });
		return builder.create();
	}
	
	/**
	 * Not cancelable, so OK is the only way out and it always runs unflagIt, undoing the flagIt
	 * from showProcessFinishedDialog.
	 */
	private Dialog createDialogProcessFinished(int iconId, int titleId, int messageId) {
		debug("[MainActivity] createDialogProcessFinished()");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		       .setIcon(iconId)
		       .setMessage(messageId)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   unflagIt();
		                   }
		               });
		return builder.create();
	}
	
	/**
	 * Cancelable, unlike the result dialogs; dismissing it without the button starts no purchase
	 * and leaves the flags unchanged.
	 */
	private Dialog createDialogBuyProVersion(int iconId, int titleId, int messageId, int buttonTxtId) {
		debug("[MainActivity] createDialogBuyProVersion()");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		       .setIcon(iconId)
		       .setMessage(messageId)
		       .setPositiveButton(buttonTxtId, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                		debug("[SettingsActivity] settings > IN_APP_BUY_PRO_VERSION");
		    	            	Apsalar.event ("View Settings BuyProPopup Ok");
		            			// Starts a purchase of the item named by
		            			// R.string.in_app_item_pro_version through zgInAppBilling, on the
		            			// UI thread that delivers the click.
		            			zgInAppBilling.requestPurchase(R.string.in_app_item_pro_version, "");
		                   }
		               });
		return builder.create();
	}
	
	private Dialog createDialogRestoreTransactions(int iconId, int titleId, int messageId) {
		debug("[MainActivity] createDialogRestoreTransactions()");
		
		// Sent each time onCreateDialog builds this dialog, which, because of dialog caching, is
		// normally once per activity.
		Apsalar.event ("View Settings RestorePopup");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		       .setIcon(iconId)
		       .setMessage(messageId)
		       .setPositiveButton(R.string.in_app_restore_transactions_button_text, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                		debug("[SettingsActivity] settings > IN_APP_RESTORE_TRANSACTIONS");
		                    	Apsalar.event ("View Settings RestorePopup Ok");
		    	            	// The restore button only triggers the billing support check; what
		    	            	// happens next is left to the billing object.
		    	            	zgInAppBilling.isInAppBillingSupported();
		                   }
		            });
		return builder.create();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Intents without extras carry no notification data
		if(intent.getExtras() == null) {
			return;
		}
		
		// A missing key and a false value both skip; the click is counted only when ZonaGratis is
		// ready, since stats come from it.
		if(intent.getExtras().containsKey("from-notification") && intent.getExtras().getBoolean("from-notification") && ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getStats().trackNotificationClicked();
		}

		// The four checks are independent, so one intent can trigger several of them; the note
		// flag and text are stored even when stats are not ready.
		if(intent.getExtras().containsKey("accounts-sync-from-notification") && intent.getExtras().getBoolean("accounts-sync-from-notification")) {
			if(ZonaGratis.getInstance().isReady()) {
				ZonaGratis.getStats().trackAccountsSyncNotificationClicked();
			}
			setToShowAccountsSyncCompleteInternalNotification(intent);
		}

		if(intent.getExtras().containsKey("info-message-from-notification") && intent.getExtras().getBoolean("info-message-from-notification")) {
			if(ZonaGratis.getInstance().isReady()) {
				ZonaGratis.getStats().trackInfoMessageNotificationClicked();
			}
			setToShowInfoMessageInternalNotification(intent);
		}

		if(intent.getExtras().containsKey("download-apk-from-notification") && intent.getExtras().getBoolean("download-apk-from-notification")) {
			if(ZonaGratis.getInstance().isReady()) {
				ZonaGratis.getStats().trackDownloadApkNotificationClicked();
			}
			setToShowDownloadApkInternalNotification(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		debug("["+getClass().getSimpleName()+"] onStop() called");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		debug("["+getClass().getSimpleName()+"] onDestroy() called");
		
		try {
			// Only the field is cleared, so a loadUrlSafely runnable still queued on handler logs
			// an error instead of loading.
			if(webView == null) {
				error("webView is already NULL... We can't use it anymore...!!!");
			} else {
				webView = null;
				debug("["+getClass().getSimpleName()+"] webView was DESTROYED!");
			}
		} catch(Exception e) {
			error("["+getClass().getSimpleName()+"] Exception during webView DESTRUCTION! error: "+e);
			
		}

		// Runs after the web view reference is cleared; its destroyProcess guard makes a second
		// call, for example from finishAll, a no-op.
		thingsToDestroy();
	}

	private void thingsToDestroy() {
		if(destroyProcess.compareAndSet(false, true)) {
			warn("["+getClass().getSimpleName()+"] thingsToDestroy is being EXECUTED!");
			
			// Re-arms thingsToCreate so a later onRestart or onResume of this instance rebuilds
			// the screen state.
			createProcess.set(false);
	
			try {
				// Drops the reference to the meuchipAd view.
				if(meuchipAd != null) {
					meuchipAd = null;
					debug("["+getClass().getSimpleName()+"] meuchipAd was DESTROYED!");
				}
			} catch(Exception e) {
				error("["+getClass().getSimpleName()+"] Exception during meuchipAd DESTRUCTION! error: "+e);
			}
			
			warn("["+getClass().getSimpleName()+"] thingsToDestroy was EXECUTED!");
		} else {
			warn("["+getClass().getSimpleName()+"] thingsToDestroy was NOT EXECUTED!");
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		debug("["+getClass().getSimpleName()+"] onUserLeaveHint() called");
	}

	/**
	 * The back button is re-enabled on onResume().
	 */
	@Override
	public void onBackPressed() {
		// flagIt clears this flag to block back during navigation and while a process waiting
		// dialog is shown.
		if(backButtonEnabled.get()) {
			super.onBackPressed();
			debug("["+getClass().getSimpleName()+"] onBackPressed() called");
		} else {
			debug("["+getClass().getSimpleName()+"] onBackPressed() was NOT called!");
		}
	}

	/**
	 * Only the first Throwable, if any, is passed on; any further ones are ignored.
	 */
	protected void debug(String message, Throwable... e) {
		LogZg.debug(this, message, e.length > 0 ? e[0] : null);
	}
	
	protected void error(String message, Throwable... e) {
		LogZg.error(this, message, e.length > 0 ? e[0] : null);
	}

	protected void error(Throwable e) {
		LogZg.error(this, e);
	}

	protected void warn(String message, Throwable... e) {
		LogZg.debug(this, message, e.length > 0 ? e[0] : null);
	}
	
	protected void info(String message, Throwable... e) {
		LogZg.info(this, message, e.length > 0 ? e[0] : null);
	}
	
	/**
	 * Also the URL that updateListener reloads when AutoUpdate reports new content.
	 */
	public abstract String getMainUrl();
	
	/**
	 * Posts to handler so background tasks can call it; the load happens only if webView still
	 * exists and is shown, so a URL sent to a hidden or destroyed screen is dropped, not queued.
	 */
	protected void loadUrlSafely(final String url) {
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(webView == null) {
						error("webView is already NULL... We can't use it anymore...!!!");
					} else {
				    	try {
				    		// isShown requires the view and all its ancestors to be VISIBLE and
				    		// attached to a window.
				    		if(webView.isShown()) {
								debug("Will load '"+url+"' safely");
								webView.loadUrl(url);
				    		}
						} catch(Exception e) {
							error("[loadUrlSafely] An error has occurred when trying to loadUrl("+url+"). Error: "+e);
						}
					}
				}
			});
		} catch(Exception e) {
			// Only the post itself can fail here; errors from loadUrl are caught inside the
			// runnable.
			error("[loadUrlSafely] It was not possible to load '"+url+"'!", e);
		}
	}

	/**
	 * @see #flagIt()
	 * @see #unflagIt()
	 */
	public void startActivityAndFlagIt(Intent i) {
		// The flag is set first so that the onPause caused by startActivity counts as in-app
		// navigation and does not start the service or shut down.
		flagIt();
		startActivity(i);
	}
	
	/**
	 * @see #flagIt()
	 * @see #unflagIt()
	 */
	public void finishActivityAndFlagIt() {
		// finish leads to onPause; setting the flag first makes that pause a screen change rather
		// than leaving the app.
		flagIt();
		finish();
	}
	
	/**
	 * Flag ZonaGratis.getActivityStarted().set(true) and backButtonEnabled.set(false).
	 */
	public void flagIt() {
		LogZg.debug(CommonActivity.class, "[FLAG] flagIt()!");
		// Back stays disabled until unflagIt or the next onResume re-enables it.
		backButtonEnabled.set(false);
		// Shared across screens: the next onPause of any screen reads it in
		// startServiceOnlyIfLeavingTheApplication and then clears it.
		ZonaGratis.getActivityStarted().set(true);
	}
	
	/**
	 * Unflag ZonaGratis.getActivityStarted().set(false) and backButtonEnabled.set(true).
	 */
	public void unflagIt() {
		LogZg.debug(CommonActivity.class, "[FLAG] unflagIt()!");
		backButtonEnabled.set(true);
		ZonaGratis.getActivityStarted().set(false);
	}
	
	/**
	 * The WifiService must be started only if the service is ON.
	 */
	private void startServiceOnlyIfLeavingTheApplication() {
		// An unset flag means no flagged navigation caused this pause, so it is treated as leaving
		// the app: the banner is removed and the SERVICE setting decides what follows.
		if(!ZonaGratis.getActivityStarted().get()) {
			removeAdView();
			
			Settings.VALUE value = ZonaGratis.getSettings().getOptionValue(Settings.TYPE.SERVICE);
			// Any value other than ON means neither a service start nor a shutdown is triggered
			// from this pause.
			if(!value.equals(Settings.VALUE.ON)) {
				LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][SETTINGS] NOT executing CommonActivity.startServiceByApp() because Settings.TYPE.SERVICE = "+value);
				
			} else {
				LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][SETTINGS] Executing CommonActivity.startServiceByApp() because Settings.TYPE.SERVICE = "+value);
				startServiceByApp();
			}
		}
		// Cleared in every case, so one flagIt covers exactly one pause.
		ZonaGratis.getActivityStarted().set(false);
	}
	
	/**
	 * Starts the WifiService or kills the process when the user leaves the application.
	 */
	private void startServiceByApp() {
		// serviceIsBeingCreated is per instance and reset only by thingsToCreate, so at most one
		// pause per create cycle reaches the branches below.
		if(!serviceIsBeingCreated.get()) {
			serviceIsBeingCreated.set(true);
			
			// Billing is stopped and destroyed before any of the branches below, whichever one is
			// taken.
			if(zgInAppBilling != null) {
				zgInAppBilling.stop();
				zgInAppBilling.destroy();
			}
			
			LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] startServiceByApp was CALLED...!!!");

			// The running mode is set to NOTHING on every path, which also keeps
			// dismissProcessWaitingDialog from opening a result dialog afterwards.
			ZonaGratis.getInstance().setRunningMode(RunningMode.NOTHING);
			ZonaGratis.getFacebookApi().closingFacebookApiProcess(this);

			// Splash before readiness: with main storage present and ready, accepted terms lead to
			// the service start and unaccepted terms to a shutdown; without ready storage the app
			// shuts down.
			if(this instanceof SplashActivity && !ZonaGratis.getInstance().isReady()) {
				if(!ZonaGratis.isMainStorageNull() && ZonaGratis.isMainStorageReady()) {
					if(ZonaGratis.isTermsOfUseAlreadyAccepted()) {
						LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] SplashScreen and ZG IS READY but Terms was NOT ACCEPTED...!!!");

						finish();
						startServiceByAppInFact();
					} else {
						LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] SplashScreen and ZG IS READY and Terms ACCEPTED...!!!");

						finish();
						killProcess();
					}
				} else {
					//ZG is not ready
					LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] SplashScreen and ZG is NOT READY...!!!");
					
					finish();
					killProcess();
				}
				
			} else {
				// Every other screen, and the splash once ZonaGratis is ready, takes this branch.
				LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] Not SplashScreen...!!!");

				if (ZonaGratis.getInstance().isReady()) {
					ZonaGratis.getStats().trackStopApp();
					
				} else {
					LogZg.error(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] ZG is NOT READY...!!! Is this a problem.? 01");
				}

				// When ready, unaccepted terms mean a shutdown without the service, and accepted
				// terms mean stopping the foreground engines and starting the service; when not
				// ready the service is started anyway.
				if(ZonaGratis.getInstance().isReady()) {
					if(!ZonaGratis.isTermsOfUseAlreadyAccepted()) {
						LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] Not SplashScreen and Terms was NOT ACCEPTED...!!!");
	
						if(ZonaGratis.getInstance().isReady()) {
							ZonaGratis.getStats().trackServiceNotStarted("on app");
						} else {
							LogZg.error(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] ZG is NOT READY...!!! Is this a problem.? 02");
						}
						
						killProcess();
					} else {
						LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] Not SplashScreen, Terms ACCEPTED...!!!");

						if(ZonaGratis.getInstance().isReady()) {
							ZonaGratis.getStats().trackServiceStartedByApp();
							// The engines started by waitReadyAsyncTask are stopped here, before
							// the service is started.
							ZonaGratis.getWifiEngine().stop();
							ZonaGratis.getAccountSync().stop();
							ZonaGratis.getInfoMessage().stop();
							ZonaGratis.getSyncTokens().abort();
						} else {
							LogZg.error(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] ZG is NOT READY...!!! Is this a problem.? 03");
						}
						
						startServiceByAppInFact();
					}
				} else {
					LogZg.error(CommonActivity.class, "["+getClass().getSimpleName()+"][START_SERVICE_BY_APP] ZG is NOT READY...!!! Is this a problem.? 04");

					startServiceByAppInFact();
				}
			}
		}
	}
	
	/**
	 * Closes main storage when ZonaGratis is ready, starts WifiService, then calls killProcess
	 * once the task completes or is cancelled; the static field blocks a second concurrent start.
	 */
	private void startServiceByAppInFact() {
		if(startServiceByAppInFactAsyncTask == null) {
			startServiceByAppInFactAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					LogZg.debug(this, "["+getClass().getSimpleName()+"] startServiceByAppInFactAsyncTask is being EXECUTED!");

					// Storage is closed before the start, and only when ZonaGratis is ready.
					if(!isCancelled() && ZonaGratis.getInstance().isReady()) {
						MainStorage mStorage = ZonaGratis.getMainStorage();
						if(mStorage != null) mStorage.close();
					}
					
					if(!isCancelled()) {
						LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"] Service will be started...");
						startService(new Intent(CommonActivity.this, WifiService.class));
					}
					
					return null;
				}
				@Override
				protected void onPostExecute(Void param) {
					LogZg.debug(this, "["+getClass().getSimpleName()+"] startServiceByAppInFactAsyncTask was EXECUTED!");
					// A null field means another path has already cleared it, in which case
					// killProcess is not called from here.
					if(startServiceByAppInFactAsyncTask != null) {
						startServiceByAppInFactAsyncTask = null;
						killProcess();
					}
				}
				@Override
				protected void onCancelled() {
					LogZg.debug(this, "["+getClass().getSimpleName()+"] startServiceByAppInFactAsyncTask was CANCELED!");
					// A cancelled start also proceeds to killProcess.
					startServiceByAppInFactAsyncTask = null;
					killProcess();
				}
			};
			startServiceByAppInFactAsyncTask.execute();
		}
	}
	
	/**
	 * Same single-task guard as the service start: the background part cancels ZonaGratis's
	 * pending creation and closes storage when ready, and the UI-thread part calls finishAll.
	 */
	private void killProcess() {
		if(killProcessAsyncTask == null) {
			killProcessAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					LogZg.debug(this, "["+getClass().getSimpleName()+"] killProcessAsyncTask is being EXECUTED!");

					// Each step checks isCancelled and readiness on its own, so a cancel between
					// the two steps skips the storage close.
					if(!isCancelled() && ZonaGratis.getInstance().isReady()) {
						LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"] Calling cancelCreateInFactAsyncTask()...");
						ZonaGratis.getInstance().cancelCreateInFactAsyncTask();
					}

					if(!isCancelled() && ZonaGratis.getInstance().isReady()) {
						MainStorage mStorage = ZonaGratis.getMainStorage();
						if(mStorage != null) mStorage.close();
					}

					return null;
				}
				@Override
				protected void onPostExecute(Void param) {
					LogZg.debug(this, "["+getClass().getSimpleName()+"] killProcessAsyncTask was EXECUTED!");
					if(killProcessAsyncTask != null) {
						killProcessAsyncTask = null;
						finishAll();
					}
				}
				@Override
				protected void onCancelled() {
					LogZg.debug(this, "["+getClass().getSimpleName()+"] killProcessAsyncTask was CANCELED!");
					killProcessAsyncTask = null;
					finishAll();
				}
			};
			killProcessAsyncTask.execute();
		}
	}

	private void finishAll() {
		// Clears this activity's state first, which also re-arms thingsToCreate for it.
		thingsToDestroy();

		// terminate() is used when ready, and postTerminate() otherwise.
		if(ZonaGratis.getInstance().isReady()) {
			ZonaGratis.getInstance().terminate();
		} else {
			ZonaGratis.getInstance().postTerminate();
		}
		
		LogZg.debug(CommonActivity.class, "APP process will be killed..!!!");
		
		MainStorage mStorage = ZonaGratis.getMainStorage();
		// System.exit runs only when storage exists and its destroyProcess flag was true;
		// compareAndSet clears the flag, so the exit is reached at most once per true value, and
		// otherwise the process stays alive after terminate.
		if(mStorage != null && mStorage.getDestroyProcess().compareAndSet(true, false)) {
			System.exit(0);
		}
	}

	/**
	 * Synchronized so two callers cannot both create a task; while asyncTask is set, further calls
	 * do nothing.
	 */
	protected synchronized void executeAsyncTaskChangeActivity() {
		if(asyncTask == null) {
			asyncTask = asyncTaskChangeActivity();
			asyncTask.execute();
		}
	}
	
	protected synchronized void resumeAsyncTaskChangeActivity() {
		if(asyncTask != null && asyncTask.isCancelled()) {
			debug("["+getClass().getSimpleName()+"] AsyncTaskChangeActivity is being resumed!");
			executeAsyncTaskChangeActivity();
		}
	}
	
	/**
	 * cancel(true) returns false when the task has already finished or been cancelled; the field
	 * is cleared either way, so the next executeAsyncTaskChangeActivity builds a new task.
	 */
	protected synchronized void cancelAsyncTaskChangeActivity() {
		if(asyncTask != null) {
			if(asyncTask.cancel(true)) {
				debug("["+getClass().getSimpleName()+"] AsyncTaskChangeActivity is being cancelled!");
			} else {
				debug("["+getClass().getSimpleName()+"] AsyncTaskChangeActivity was not cancelled!");
			}
			asyncTask = null;
		}
	}

	/**
	 * Subclass factory that executeAsyncTaskChangeActivity calls for each new screen-change task.
	 */
	protected abstract AsyncTask<Void, Void, Intent> asyncTaskChangeActivity();
	
	protected void showAnInternalNotification(final String iconType, final int timer, String action, final String analytics, final int noteStringId, final Object... formatArgs) {
		// A null action becomes an empty string, so the JavaScript call receives '' rather than
		// the text null that string concatenation would produce.
		final String finalAction = (action == null ? "" : action);
		// The note is placed inside a JavaScript string literal
		final String note = getString(noteStringId, formatArgs).replace("\\", "\\\\").replace("'", "\\'");

		// Waits one second in the background, then loadUrlSafely posts the JavaScript call to the
		// UI thread, where it runs only if the web view is shown.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				long time = 1000;
				// The value returned by sleep is subtracted until 1000 ms have elapsed; for
				// example, a return of 400 leaves 600 for the next call.
				while(time > 0) {
					try {
						time -= ZonaGratis.getSafeSleep().sleep(time, handler);
					} catch (InterruptedException e1) {
						error(this.getClass().getSimpleName()+"["+getClass().getSimpleName()+"][WIFI] Interrupted while 'Waiting one second to show the internalNotification'");
						break;
					}
				}

				LogZg.debug(CommonActivity.class, "["+getClass().getSimpleName()+"] Showing notification: "+noteStringId);
				// Builds fromAndroid.openInternalNotification('note', 'action', 'analytics',
				// 'timer', 'iconType'); a note it's arrives as it\'s, while the other four values
				// are inserted unescaped and so must not contain a single quote.
				loadUrlSafely("javascript:fromAndroid.openInternalNotification('"+note+"', '"+finalAction+"', '"+analytics+"', '"+timer+"', '"+iconType+"');");
				
				return null;
    		}
		}.execute();
	}
	
	protected void configureWebView(int webViewId) {
		// webView is left null when the id is not in the current content view, which makes
		// loadUrlSafely log and skip.
		webView = (WebView) findViewById(webViewId);
		if(webView != null) {
	        WebSettings webSettings = webView.getSettings();
	        // JavaScript is needed for the fromAndroid calls that showAnInternalNotification sends
	        // through loadUrlSafely.
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setSupportZoom(false);
	        webSettings.setDatabaseEnabled(true);
	        webSettings.setDomStorageEnabled(true);
			webSettings.setGeolocationEnabled(true);

	        // Scrollbars overlay the content inside the view's padding instead of taking width
	        // from it.
	        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		}
	}
	
	public ProgressDialog getProgressDialog() {
		return loadingProgressDialog;
	}
	
	/**
	 * Requires an intent with extras, because getExtras() is dereferenced directly; onNewIntent
	 * checks this before calling.
	 */
	public void setToShowAccountsSyncCompleteInternalNotification(Intent intent) {
		ZonaGratis.getInternalNotification().setSetToShowAccountsSyncCompleteInternalNote(true);
		// When the list-message extra is absent, only the flag is set and the stored message stays
		// as it was.
		if(intent.getExtras().containsKey("accounts-sync-list-message")) {
			AccountSync.setRegisteredAccountsListMessage(intent.getExtras().getString("accounts-sync-list-message"));
		}
	}

	public void setToShowInfoMessageInternalNotification(Intent intent) {
		ZonaGratis.getInternalNotification().setSetToShowInfoMessageInternalNote(true);
		// When the text extra is absent, only the flag is set and the stored text is left as it
		// was.
		if(intent.getExtras().containsKey("info-message-text")) {
			InfoMessage.setInfoMessageText(intent.getExtras().getString("info-message-text"));
		}
	}

	public void setToShowDownloadApkInternalNotification(Intent intent) {
		ZonaGratis.getInternalNotification().setSetToShowDownloadApkInternalNote(true);
		if(intent.getExtras().containsKey("download-apk-text")) {
			DownloadApk.setDownloadApkText(intent.getExtras().getString("download-apk-text"));
		}
		// The APK name and the text are stored independently, and either extra may be absent.
		if(intent.getExtras().containsKey("APK")) {
			DownloadApk.setDownloadApkName(intent.getExtras().getString("APK"));
		}
	}
	
	public void showProgress() {
		// Runs on the UI thread so background tasks can call it; progress ranges from 0 to 100 and
		// restarts at 0 on every call.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getProgressDialog().setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				getProgressDialog().setMessage(getString(R.string.loading));
				getProgressDialog().setCancelable(true);
				getProgressDialog().setMax(100);
				getProgressDialog().setProgress(0);
				
				// show() can throw once the activity is no longer running; this is logged and
				// ignored.
				try {
					getProgressDialog().show();
				} catch(Exception e) {
					LogZg.error(this, "["+getClass().getSimpleName()+"] It was not possible to show the alert...!!! No more running activity at the time!");
				}
			}
		});
	}
	
	private void onGoingToBackground() {
		debug("["+getClass().getSimpleName()+"] is going to Background!");
		
		dismissWaitingDialog();
		
		// Cancelling also clears asyncTask, so the next executeAsyncTaskChangeActivity creates a
		// fresh task.
		cancelAsyncTaskChangeActivity();
		
		debug("["+getClass().getSimpleName()+"] Calling cancelWaitServiceDestructionAsyncTask(). BEWARE, ZonaGratis.getInstance() usage...!!!");
		// ZonaGratis.getInstance() is used here without a readiness check.
		ZonaGratis.getInstance().cancelWaitServiceDestructionAsyncTask();
	}
	
	private void onGoingToForeground() {
		debug("["+getClass().getSimpleName()+"] is going to Foreground!");
		// Shows the translucent loading dialog when ZonaGratis is not ready, or on
		// TutorialActivity.
		showWaitingDialog();
		
		// The purchase waiting dialog is reopened on whichever screen comes to the front while
		// ZonaGratis still reports the process as running.
		if(ZonaGratis.getProcessWaitingIsBeingExecuted().get()) {
			//App Purchase process.
			showProcessWaitingDialog(R.string.in_app_purchase_waiting_dialog_processing_text);
		}
		
		resumeAsyncTaskChangeActivity();
		
		debug("["+getClass().getSimpleName()+"] Calling waitServiceDestructionAndCallCreationInFact(). BEWARE, ZonaGratis.getInstance() usage...!!!");
		// ZonaGratis.getInstance() is used here without a readiness check.
		ZonaGratis.getInstance().waitServiceDestructionAndCallCreationInFact();
	}

	protected void dismissWaitingDialog() {
		// Posted to the UI thread; when no waiting dialog is up it does nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(waitingDialog != null) {
					debug("["+getClass().getSimpleName()+"] Will dismiss the waitingDialog...!!!");
					waitingDialog.dismiss();
					waitingDialog = null;
				}
			}
		});
	}

	private void showWaitingDialog() {
		// At most one at a time: the null check stops a second dialog on repeated resumes; title
		// and message are empty.
		if((!ZonaGratis.getInstance().isReady() || this instanceof TutorialActivity) && waitingDialog == null) {
			debug("["+getClass().getSimpleName()+"] Will show the waitingDialog...!!!");
			waitingDialog = ProgressDialogLoadingAlpha.show(this, "", "");
		}
	}
	
	public void dismissProcessWaitingDialogForced() {
		// Immediate counterpart of dismissProcessWaitingDialog: clearing the executing flag first
		// means a later delayed dismiss call fails its compareAndSet and does nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(processWaitingDialog != null) {
					debug("["+getClass().getSimpleName()+"] Will FORCE dismiss the processWaitingDialog...!!!");
					
					//the flag must be dismissed!
					processWaitingDialogExecuting.set(false);
					
					try {
						processWaitingDialog.dismiss();
						processWaitingDialog = null;
						debug("["+getClass().getSimpleName()+"] dismissProcessWaitingDialogForced() - dismiss was EXECUTED!");
					} catch(Exception e) {
						debug("["+getClass().getSimpleName()+"] dismissProcessWaitingDialogForced() - dismiss WAS NOT executed!");
					}
	
					// Runs only when a dialog existed, undoing the flagIt from
					// showProcessWaitingDialog.
					unflagIt();
				}
			}
		});
	}
	
	public void dismissProcessWaitingDialog(final int finishingMsgId, final GlobalDialog dialogId) {
		// Only the first call for a shown dialog passes; the text changes after about 3 s, and
		// after about 3 s more the dialog closes and, in APP mode, dialogId opens. For example, a
		// call at t=0 gives roughly t=3 s and t=6 s.
		if(processWaitingDialogExecuting.compareAndSet(true, false) && processWaitingDialog != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					// Each wait is skipped if the dialog is already gone, for example after
					// dismissProcessWaitingDialogForced.
					if(processWaitingDialog != null) {
						try {
							//Waiting 3 secs to change the message
							debug("["+getClass().getSimpleName()+"] Waiting 3 secs to change the processWaitingDialog message...!!!");
							long time = 3000;
							while(time > 0) {
								time -= ZonaGratis.getSafeSleep().sleep(time, handler);
							}
						} catch (InterruptedException e1) {}
					}

					if(processWaitingDialog != null) {
						// The second wait runs as its own task, so this task's onPostExecute can
						// change the message while the second one is still sleeping.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								if(processWaitingDialog != null) {
									try {
										//Waiting 3 secs to dismiss the dialog
										debug("["+getClass().getSimpleName()+"] Waiting 3 secs to dismiss the processWaitingDialog...!!!");
										long time = 3000;
										while(time > 0) {
											time -= ZonaGratis.getSafeSleep().sleep(time, handler);
										}
									} catch (InterruptedException e1) {}
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void aVoid) {
								if(processWaitingDialog != null) {
									debug("["+getClass().getSimpleName()+"] Will dismiss the processWaitingDialog...!!!");
									
									try {
										processWaitingDialog.dismiss();
										processWaitingDialog = null;
										debug("["+getClass().getSimpleName()+"] dismissProcessWaitingDialog() - dismiss was EXECUTED!");
									} catch(Exception e) {
										debug("["+getClass().getSimpleName()+"] dismissProcessWaitingDialog() - dismiss WAS NOT executed!");
									}

									// Outside APP mode, for example after startServiceByApp set
									// NOTHING, no result dialog is shown.
									if(ZonaGratis.getInstance().getRunningMode().equals(RunningMode.APP)) {
										showProcessFinishedDialog(dialogId);
									}
								}
							}
						}.execute();
					}
						
					return null;
				}
				@Override
				protected void onPostExecute(Void aVoid) {
					String message = getString(finishingMsgId);
					// An empty finishing message leaves the waiting text in place.
					if(!message.equals("") && processWaitingDialog != null) {
						try {
							processWaitingDialog.changeMessage(message);
							debug("["+getClass().getSimpleName()+"] dismissProcessWaitingDialog() - changeMessage was EXECUTED!");
						} catch(Exception e) {
							debug("["+getClass().getSimpleName()+"] dismissProcessWaitingDialog() - changeMessage WAS NOT executed!");
						}
					}
				}
			}.execute();
		}
	}
	
	public void showProcessWaitingDialog(int msgId) {
		// The compareAndSet blocks a second dialog while one is running; flagIt makes the next
		// onPause count as in-app navigation and disables back until unflagged.
		if(processWaitingDialog == null && processWaitingDialogExecuting.compareAndSet(false, true)) {
			debug("["+getClass().getSimpleName()+"] Will show the processWaitingDialog...!!!");
			flagIt();
			processWaitingDialog = ProcessWaitingDialog.show(this, getString(msgId));
		}
	}
	
	public void showProcessFinishedDialog(GlobalDialog dialogId) {
		if(processFinishedDialog == null) {
			debug("["+getClass().getSimpleName()+"] Will show the processFinishedDialog...!!!");
			// This flag is undone by the OK button of the finished dialog, whose listener calls
			// unflagIt.
			flagIt();
			showInternalDialog(dialogId.ordinal());
		}
	}
	
	/**
	 * Takes a GlobalDialog ordinal; if showDialog throws, the failure is logged and otherwise
	 * ignored.
	 */
	public void showInternalDialog(int dialogId) {
		debug("["+getClass().getSimpleName()+"] Will show a InternalDialog (dialogId: "+dialogId+")!");
		try {
			showDialog(dialogId);
			debug("["+getClass().getSimpleName()+"] InternalDialog (dialogId: "+dialogId+") was EXECUTED!");
		} catch(Exception e) {
			debug("["+getClass().getSimpleName()+"] InternalDialog (dialogId: "+dialogId+") WAS NOT executed! e: "+e);
		}
	}

	/**
	 * Synchronized with createAsyncTasks so a pause and a resume do not interleave their updates
	 * of the task fields.
	 */
	private synchronized void cancelAsyncTasks() {
		debug("["+getClass().getSimpleName()+"] Canceling all AsyncTasks...!!!");
		
		// Create work that has already finished is kept; only an unfinished task is cancelled.
		if(!onCreateAlreadyExecuted.get() && onCreateAsyncTask != null) {
			onCreateAsyncTask.cancel(true);
			onCreateAsyncTask = null;
			debug("["+getClass().getSimpleName()+"] onCreateAsyncTask canceled!");
		}

		if(!onResumeAlreadyExecuted.get() && onResumeAsyncTask != null) {
			onResumeAsyncTask.cancel(true);
			onResumeAsyncTask = null;
			debug("["+getClass().getSimpleName()+"] onResumeAsyncTask canceled!");
		}
		// Reset on every pause so onResume always rebuilds the resume task, while the create flag
		// is kept so finished create work is not repeated.
		onResumeAlreadyExecuted.set(false);

		if(rateZgAsyncTask != null) {
			rateZgAsyncTask.cancel(true);
			rateZgAsyncTask = null;
			debug("["+getClass().getSimpleName()+"] rateZgAsyncTask canceled!");
		}
		
		if(shareSuccessZgConnectionOnFacebookAsyncTask != null) {
			shareSuccessZgConnectionOnFacebookAsyncTask.cancel(true);
			shareSuccessZgConnectionOnFacebookAsyncTask = null;
			debug("["+getClass().getSimpleName()+"] shareSuccessZgConnectionOnFacebookAsyncTask canceled!");
		}
	}
	
	private synchronized void createAsyncTasks() {
		debug("["+getClass().getSimpleName()+"] Creating all AsyncTasks...!!!");
		
		// Skipped once the create work is marked done; a null from the factory means nothing is
		// executed.
		if(!onCreateAlreadyExecuted.get()) {
			onCreateAsyncTask = createOnCreateAsyncTask();
			if(onCreateAsyncTask != null) {
				onCreateAsyncTask.execute();
				debug("["+getClass().getSimpleName()+"] onCreateAsyncTask created and execute() was CALLED!");
			}
		}
		
		if(!onResumeAlreadyExecuted.get()) {
			onResumeAsyncTask = createOnResumeAsyncTask();
			if(onResumeAsyncTask != null) {
				onResumeAsyncTask.execute();
				debug("["+getClass().getSimpleName()+"] onResumeAsyncTask created and execute() was CALLED!");
			}
		}

		// Returning to any screen cancels a service start or process kill scheduled by an earlier
		// pause.
		if(startServiceByAppInFactAsyncTask == null) {
			LogZg.debug(this, "["+getClass().getSimpleName()+"] startServiceByAppInFactAsyncTask is NULL, DO NOT cancel it!");
		} else {
			LogZg.debug(this, "["+getClass().getSimpleName()+"] startServiceByAppInFactAsyncTask is being CANCELED!");
			startServiceByAppInFactAsyncTask.cancel(true);
			startServiceByAppInFactAsyncTask = null;
		}

		if(killProcessAsyncTask == null) {
			LogZg.debug(this, "["+getClass().getSimpleName()+"] killProcessAsyncTask is NULL, DO NOT cancel it!");
		} else {
			LogZg.debug(this, "["+getClass().getSimpleName()+"] killProcessAsyncTask is being CANCELED!");
			killProcessAsyncTask.cancel(true);
			killProcessAsyncTask = null;
		}
	}
	
	/**
	 * A subclass may return null from either factory, in which case createAsyncTasks executes
	 * nothing for it.
	 */
	protected abstract AsyncTask<Void, Void, Void> createOnCreateAsyncTask();
	protected abstract AsyncTask<Void, Void, Void> createOnResumeAsyncTask();
	
	public void showAd() {
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE showAd - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
		
		// When SHOW_ADS is not ON, both ads are removed; otherwise, unless an ad click is in
		// progress, a non-null tapjoyAd replaces meuchipAd, and without it meuchipAd is shown.
		Settings.VALUE value = ZonaGratis.getSettings().getOptionValue(Settings.TYPE.SHOW_ADS);
		if(!value.equals(Settings.VALUE.ON)) {
			LogZg.debug(CommonActivity.class, "[SETTINGS] NOT executing CommonActivity.showAd() because Settings.TYPE.SHOW_ADS = "+value);
			removeMeuChipAdView();
			removeAdView();
		} else {
			LogZg.debug(CommonActivity.class, "[SETTINGS] Executing CommonActivity.showAd() because Settings.TYPE.SHOW_ADS = "+value);
			if(!executingTapjoyAdAction.get()) {
				if(tapjoyAd != null) {
					removeMeuChipAdView();
					
					// tapjoyAdAdded is set before the UI post so repeated showAd calls add the
					// banner only once.
					if(layout != null && !tapjoyAdAdded.get()) {
						tapjoyAdAdded.set(true);
						LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE Showing tapjoyAdAdded - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The content area is shrunk by the ad height first; for example,
								// an 800 px layout with a 100 px ad leaves 700 px.
								setWebViewHeight(layout.getHeight() - getAdViewHeight());
								try {
									// addView throws if the view already has a parent; in that
									// case the banner is removed and meuchipAd is shown instead.
									layout.addView(buildTapjoyAd());
									layout.addView(buildInvisibleClickArea());
								} catch(Exception e) {
									LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) Removing tapjoyAdAdded and Showing meuChipAdAdded - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
									removeAdView();
									meuChipAdAdded.set(true);
									setMeuChipAdVisibility(View.VISIBLE);
								}
								LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER Showing tapjoyAdAdded - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
							}
						});
					}
				} else {
					// meuChipAdAdded is set before the UI post so repeated calls do not show it
					// twice.
					if(meuchipAd != null && !meuChipAdAdded.get()) {
						meuChipAdAdded.set(true);
						LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE Showing meuchipAd - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setMeuChipAdVisibility(View.VISIBLE);
								LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER Showing meuchipAd - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
							}
						});
					}
				}
			}
		}
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER showAd - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
	}

	
	
	/**
	 * Only GONE and VISIBLE are handled; VISIBLE takes effect only for language pt or en, each
	 * with its own picture, so other languages leave the ad hidden and the web view at full
	 * height.
	 */
	private void setMeuChipAdVisibility(int visibility) {
		if(visibility == View.GONE) {
			if(meuchipAd != null) {
				setWebViewHeight(layout.getHeight());
				meuchipAd.setVisibility(View.GONE);
			}
			
		} else if(visibility == View.VISIBLE) {
			String language = getString(R.string.language);
			if((language.equals("pt") || language.equals("en")) && meuchipAd != null) {
				setWebViewHeight(layout.getHeight() - getAdViewHeight());
				meuchipAd.setVisibility(View.VISIBLE);
				if(language.equals("pt")) {
					meuchipAd.setBackgroundDrawable(getResources().getDrawable(R.drawable.ads_meuchip));
				} else if(language.equals("en")) {
					meuchipAd.setBackgroundDrawable(getResources().getDrawable(R.drawable.ads_zeewe));
				}
			}
		}
	}
	
	/**
	 * Replaces child 0's params with full width, the given height and top alignment; exceptions,
	 * for example when layout is null, are logged as warnings.
	 */
	private void setWebViewHeight(int height) {
		try {
			LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) setWebViewHeight("+height+")");
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layout.getChildAt(0).setLayoutParams(layoutParam);
			layout.invalidate();
		} catch(Exception e) {
			LogZg.warn(CommonActivity.class, "[CommonActivity] (AdView) EXCEPTION during setWebViewHeight("+height+")");
		}
	}

	/**
	 * Reads the declared height of child 1 from its layout params, so it gives pixels only when a
	 * fixed size is set; MATCH_PARENT or WRAP_CONTENT yield -1 or -2.
	 */
	private int getAdViewHeight() {
		return layout.getChildAt(1).getLayoutParams().height;
	}

	protected void removeAdView() {
		// removeView on a view that is not a child does nothing; the height goes back to full and
		// tapjoyAdAdded is cleared so showAd can add the banner again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE removeAdView()");
				if(layout != null) {
					if(tapjoyAd != null) {
						layout.removeView(tapjoyAd);
						LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) removeAdView().tapjoyAd");
					}
					if(invisibleClickArea != null) {
						layout.removeView(invisibleClickArea);
						LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) removeAdView().invisibleClickArea");
					}
					setWebViewHeight(layout.getHeight());
					tapjoyAdAdded.set(false);
				}
				LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER removeAdView()");
			}
		});
	}
	
	protected void removeMeuChipAdView() {
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE removeMeuChipAdView()");
		if(meuchipAd != null) {
			// The flag is cleared at once on the calling thread, and the view is hidden later on
			// the UI thread.
			if(meuChipAdAdded.get()) {
				meuChipAdAdded.set(false);
				LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE Hiding meuchipAd - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setMeuChipAdVisibility(View.GONE);
						LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER Hiding meuchipAd - meuChipAdAdded: "+meuChipAdAdded.get()+" tapjoyAdAdded: "+tapjoyAdAdded.get());
					}
				});
			}
		}
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER removeMeuChipAdView()");
	}

	private View buildTapjoyAd() {
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE buildTapjoyAd()");
		// Bottom-aligned, full width and as tall as child 1.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getAdViewHeight());
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tapjoyAd.setLayoutParams(layoutParam);
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER buildTapjoyAd()");
		return tapjoyAd;
	}

	private View buildInvisibleClickArea() {
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE buildInvisibleClickArea()");
		// A new transparent view of the same size, added after the banner so it sits on top and
		// its clicks go to executeTapjoyAdAction instead of the banner.
		invisibleClickArea = new View(this);
		invisibleClickArea.setBackgroundColor(Color.TRANSPARENT);
		invisibleClickArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE buildInvisibleClickArea().onClick()");
				executeTapjoyAdAction();
				LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER buildInvisibleClickArea().onClick()");
			}
		});
		
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getAdViewHeight());
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		invisibleClickArea.setLayoutParams(layoutParam);
		
		LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER buildInvisibleClickArea()");
		return invisibleClickArea;
	}

	private void executeTapjoyAdAction() {
		// executingTapjoyAdAction blocks repeated taps until onResume clears it; flagIt makes the
		// pause that follows count as in-app navigation.
		if(tapjoyAd != null && !executingTapjoyAdAction.get()) {
			executingTapjoyAdAction.set(true);
			LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE tapjoyAd.performClick()");
			// The background task only hops back to the UI thread, where the event, the flag and
			// the click run.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					runOnUiThread(new Runnable() {
						public void run() {
							Apsalar.event ("View Main Banner", "Type", tapjoyAd.toString());
							flagIt();
							
							tapjoyAd.performClick();
							LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) performClick() was executed!");
							LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER tapjoyAd.performClick()");
						}
					});
					return null;
				}
			}.execute();
		}
	}
	
	protected void openMarketPlace() {
		if(!executingTapjoyAdAction.get()) {
			executingTapjoyAdAction.set(true);
			LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) BEFORE tapjoyAd.performClick()");
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					runOnUiThread(new Runnable() {
						public void run() {
							LogZg.debug(CommonActivity.class, "[CommonActivity] (AdView) AFTER tapjoyAd.performClick()");
						}
					});
					return null;
				}
			}.execute();
		}
	}
	
	protected void createLogListener() {
		logListener = new LogListener() {
			@Override
			public void log(String message) {
				debug("[WIFI] "+message);
			}
		};
	}
	
	/**
	 * Returns true when a prompt was scheduled, which requires that none is pending and the app is
	 * not yet rated; the dialog appears only after a 5 s wait.
	 */
	protected boolean rateZgAtAndroidMarket() {
		boolean askForRating = false;
		
		if(rateZgAsyncTask == null && !ZonaGratis.isZgAlreadyRated()) {
			askForRating = true;
			rateZgAsyncTask = new AsyncTask<Void, Void, Void>() {
				@SuppressWarnings("unchecked")
				@Override
				protected Void doInBackground(Void... voids) {
					long time = 5000;
					while(time > 0) {
						try {
							// The value returned by sleep is subtracted until 5000 ms have passed;
							// an interrupt, for example from cancel(true), ends the wait early.
							time -= ZonaGratis.getSafeSleep().sleep(time, handler);
						} catch (InterruptedException e) {
							break;
						}
					}

					if(!isCancelled()) {
						// Shown only while the Wi-Fi state is CONNECTED_ZG; in any other state the
						// field is cleared so a later call can schedule the prompt again.
						if(ZonaGratis.getWifiEngine().getStateMachine().getCurrentState().equals(WifiState.CONNECTED_ZG)) {
							ZonaGratis.getStats().trackPage(Pages.RATE_ZG_AT_ANDROID_MARKET_DIALOG);
							
							Apsalar.event ("View Main RateZgPopup");
							
							DialogHelper.showQuestion(CommonActivity.this,
									getString(R.string.rateZGTitle),
									getString(R.string.rateZGMessage),
									getString(R.string.yes),
									getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											MainStorage mStorage = ZonaGratis.getMainStorage();
											if(mStorage == null) {
												LogZg.debug(CommonActivity.class, "[MainStorage] It is not Ready yet! Inside CommonActivity.rateZgAtAndroidMarket(). Skipping updateRateZgAtAndroidMarketWhenPossible(1).");
											} else {
												// Written for both answers, so value 1 is stored
												// whether the user chose yes or no.
												mStorage.getAppStates().updateRateZgAtAndroidMarketWhenPossible(1);
											}

											// The branch for i == 0 waits 500 ms and then opens
											// the store address from R.string.androidMarket in
											// ExternalActivity.
											if(i == 0) {
												long time = 500;
												while(time > 0) {
													try {
														time -= ZonaGratis.getSafeSleep().sleep(time, handler);
													} catch (InterruptedException e) {
														break;
													}
												}

												Apsalar.event ("View Main RateZgPopup Yes");

												runOnUiThread(new Runnable() {
													public void run() {
														Intent intent = new Intent(CommonActivity.this, ExternalActivity.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
														intent.putExtra("URL", getString(R.string.androidMarket));
														startActivity(intent);
													}
												});
											} else {
												Apsalar.event ("View Main RateZgPopup No");
											}
											debug("["+getClass().getSimpleName()+"] showQuestion from rateZgAsyncTask was RESPONDED...!!!");
											// Cleared only once the dialog is answered, so until
											// then rateZgAtAndroidMarket keeps refusing new
											// prompts.
											rateZgAsyncTask = null;
										}
									}
							);
						} else {
							rateZgAsyncTask = null;
						}
					} else {
						rateZgAsyncTask = null;
					}
					
					return null;
				}
				@Override
				protected void onPostExecute(Void param) {
					if(rateZgAsyncTask == null) {
						debug("["+getClass().getSimpleName()+"] rateZgAsyncTask was EXECUTED and showQuestion() was NOT CALLED...!!!");
					} else {
						debug("["+getClass().getSimpleName()+"] rateZgAsyncTask was EXECUTED and is waiting for showQuestion()...!!!");
					}
				}
				@Override
				protected void onCancelled() {
					debug("["+getClass().getSimpleName()+"] rateZgAsyncTask was CANCELED...!!!");
					// Clears the field only if it still points to this task, so a newer prompt
					// started after the cancel is kept.
					if (rateZgAsyncTask == this) {
						rateZgAsyncTask = null;
					}
				}
			};
			rateZgAsyncTask.execute();
			debug("["+getClass().getSimpleName()+"] rateZgAsyncTask created and execute() was CALLED!");
		}
		
		return askForRating;
	}
	
	protected void openInternetBrowser(final String url) {
		// The background task only hops to the UI thread; NEW_TASK with CLEAR_TOP reuses an
		// ExternalActivity already in its task and closes the activities above it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(CommonActivity.this, ExternalActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("URL", url);
						startActivity(intent);
					}
				});
				return null;
			}
		}.execute();
	}

	protected void installDownloadedApk(final String apkName) {
		// Same route as openInternetBrowser, but it passes the APK name and
		// download-apk-from-banner=true instead of a URL.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(CommonActivity.this, ExternalActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("APK", apkName);
						intent.putExtra("download-apk-from-banner", true);
						startActivity(intent);
					}
				});
				return null;
			}
		}.execute();
	}

	/**
	 * Returns true when a prompt was scheduled; whether the network was already shared is decided
	 * by the current BSSID, with null passed when there is no WifiInfo.
	 */
	protected boolean shareSuccessZgConnectionOnFacebook() {
		boolean sharingOnFacebook = false;
		
		if(shareSuccessZgConnectionOnFacebookAsyncTask == null) {
			WifiInfo wifiInfo = ZonaGratis.getWifiEngine().getWifiInfo();
			
			if(!ZonaGratis.isZgConnectionAlreadyShared(wifiInfo == null ? null : wifiInfo.getBSSID())) {
				sharingOnFacebook = true;
				
				shareSuccessZgConnectionOnFacebookAsyncTask = new AsyncTask<Void, Void, Void>() {
					@SuppressWarnings("unchecked")
					@Override
					protected Void doInBackground(Void... voids) {
						long time = 5000;
						while(time > 0) {
							try {
								time -= ZonaGratis.getSafeSleep().sleep(time, handler);
							} catch (InterruptedException e) {
								break;
							}
						}
						
						if(!isCancelled()) {
							// Shown only while the Wi-Fi state is CONNECTED_ZG; otherwise the
							// field is cleared so the prompt can be scheduled again.
							if(ZonaGratis.getWifiEngine().getStateMachine().getCurrentState().equals(WifiState.CONNECTED_ZG)) {
								ZonaGratis.getStats().trackPage(Pages.SHARE_SUCCESS_ZG_CONNECTION_ON_FACEBOOK_DIALOG);
								ZonaGratis.getStats().generalClickTrack("main > show shareSuccessZgConnectionOnFacebookMessage popup");
								
								Apsalar.event ("View Main ShareFbPopup");
								
								DialogHelper.showQuestion(CommonActivity.this,
										getString(R.string.shareSuccessZgConnectionOnFacebookTitle),
										getString(R.string.shareSuccessZgConnectionOnFacebookMessage),
										getString(R.string.yes),
										getString(R.string.no),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface, int i) {
												MainStorage mStorage = ZonaGratis.getMainStorage();
												if(mStorage == null) {
													LogZg.debug(CommonActivity.class, "[MainStorage] It is not Ready yet! Inside CommonActivity.shareSuccessZgConnectionOnFacebook(). Skipping insertZgConnectionAlreadyShared().");
												} else {
													WifiInfo wifiInfo = ZonaGratis.getWifiEngine().getWifiInfo();
													// Both answers record the BSSID read at answer time,
													// but only when main storage exists.
													ZonaGratis.insertZgConnectionAlreadyShared(wifiInfo == null ? null : wifiInfo.getBSSID());
												}
												
												// The branch for i == 0 waits 500 ms, then posts to
												// the user's Facebook wall on the UI thread and
												// tracks the OK click.
												if(i == 0) {
													long time = 500;
													while(time > 0) {
														try {
															time -= ZonaGratis.getSafeSleep().sleep(time, handler);
														} catch (InterruptedException e) {
															break;
														}
													}
													
													Apsalar.event ("View Main ShareFbPopup Yes");
													
													runOnUiThread(new Runnable() {
														public void run() {
															ZonaGratis.getFacebookApi().postIntoUserWall(CommonActivity.this);
														}
													});

													ZonaGratis.getStats().generalClickTrack("main > shareSuccessZgConnectionOnFacebookMessage popup > OK");
												} else {
													Apsalar.event ("View Main ShareFbPopup No");
													ZonaGratis.getStats().generalClickTrack("main > shareSuccessZgConnectionOnFacebookMessage popup > CANCEL");
												}
												debug("["+getClass().getSimpleName()+"] showQuestion from shareSuccessZgConnectionOnFacebookAsyncTask was RESPONDED...!!!");
												shareSuccessZgConnectionOnFacebookAsyncTask = null;
											}
										}
								);
							} else {
								shareSuccessZgConnectionOnFacebookAsyncTask = null;
							}
						} else {
							shareSuccessZgConnectionOnFacebookAsyncTask = null;
						}
						
						return null;
					}
					@Override
					protected void onPostExecute(Void param) {
						if(shareSuccessZgConnectionOnFacebookAsyncTask == null) {
							debug("["+getClass().getSimpleName()+"] shareSuccessZgConnectionOnFacebookAsyncTask was EXECUTED and showQuestion() was NOT CALLED...!!!");
						} else {
							debug("["+getClass().getSimpleName()+"] shareSuccessZgConnectionOnFacebookAsyncTask was EXECUTED and is waiting for showQuestion()...!!!");
						}
					}
					@Override
					protected void onCancelled() {
						debug("["+getClass().getSimpleName()+"] shareSuccessZgConnectionOnFacebookAsyncTask was CANCELED...!!!");
						// Clears the field only if it still points to this task, so a newer prompt
						// started after the cancel is kept.
						if (shareSuccessZgConnectionOnFacebookAsyncTask == this) {
							shareSuccessZgConnectionOnFacebookAsyncTask = null;
						}
					}
				};
				shareSuccessZgConnectionOnFacebookAsyncTask.execute();
				debug("["+getClass().getSimpleName()+"] shareSuccessZgConnectionOnFacebookAsyncTask created and execute() was CALLED!");
			}
		}

		return sharingOnFacebook;
	}
	
	/**
	 * Public setter for the flag that thingsToCreate resets to false.
	 */
	public void setOnPageFinishedWasCalled(boolean param) {
		onPageFinishedWasCalled.set(param);
	}
}
