package net.miridor.miridorCheckin.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.ZonaGratis.ZgInstance;
import net.miridor.miridorCheckin.android.androidNotifications.accountsync.AccountSync;
import net.miridor.miridorCheckin.android.androidNotifications.accountsync.AccountsSyncState;
import net.miridor.miridorCheckin.android.androidNotifications.downloadapk.DownloadApk;
import net.miridor.miridorCheckin.android.androidNotifications.downloadapk.DownloadApkState;
import net.miridor.miridorCheckin.android.androidNotifications.infomessage.InfoMessage;
import net.miridor.miridorCheckin.android.androidNotifications.infomessage.InfoMessageState;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiState;

/**
 * The background service: creates ZonaGratis in service mode and, once it is ready, runs the
 * Wi-Fi engine, the tokens sync and the accounts-sync / info-message polls, and posts their
 * notifications (as the service settings allow). The notifications open SplashActivity with the
 * extras it and CommonActivity read.
 */
public class WifiService extends Service {

	private static final String SPLASH_ACTIVITY = "net.miridor.miridorCheckin.android.activities.SplashActivity";

	private static final String CHANNEL_ID = "zg_service";

	private static final int NOTIFICATION_NEW_CONNECTION = 1;
	private static final int NOTIFICATION_ACCOUNT_SYNC = 2;
	private static final int NOTIFICATION_INFO_MESSAGE = 3;
	private static final int NOTIFICATION_DOWNLOAD_APK = 4;

	private volatile boolean destroyed = false;

	private Thread startingThread = null;

	private EventListener<WifiState> wifiStateListener = null;
	private EventListener<AccountsSyncState> accountsSyncListener = null;
	private EventListener<InfoMessageState> infoMessageListener = null;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		LogZg.debug(WifiService.class, "[SERVICE] onCreate()");

		ZonaGratis.getInstance().setRunningMode(RunningMode.SERVICE);
		ZonaGratis.getInstance().onCreate(ZgInstance.SERVICE_CREATION);

		// Waits for ZonaGratis off the UI thread (AsyncTasks run one at a time, and creation
		// itself is one of them).
		startingThread = new Thread(new Runnable() {
			public void run() {
				while (!destroyed && !ZonaGratis.getInstance().isReady()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!destroyed) {
					startEngines();
				}
			}
		}, "WifiService-start");
		startingThread.start();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		LogZg.debug(WifiService.class, "[SERVICE] onStartCommand()");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LogZg.debug(WifiService.class, "[SERVICE] onDestroy()");

		destroyed = true;

		if (startingThread != null) {
			startingThread.interrupt();
			startingThread = null;
		}

		ZonaGratis zg = ZonaGratis.getInstance();

		if (zg.isReady()) {
			stopEngines();
			zg.terminate();
		} else {
			zg.cancelCreateInFactAsyncTask();
			zg.postTerminate();
		}

		super.onDestroy();
	}

	private synchronized void startEngines() {

		if (!isServiceOn()) {
			LogZg.debug(WifiService.class, "[SERVICE] The service is turned off in the settings. Stopping!");
			stopSelf();
			return;
		}

		LogZg.debug(WifiService.class, "[SERVICE] ZonaGratis is ready. Starting the engines in service mode.");

		// The sync is registered first: its tasks queue before the polls' long waits.
		ZonaGratis.getSyncTokens().registerSync();

		wifiStateListener = new EventListener<WifiState>() {
			public void changeState(final boolean validTransaction, final WifiState previousState, final WifiState newState) {
				if (newState.equals(WifiState.CONNECTED_ZG) && !WifiState.CONNECTED_ZG.equals(previousState)) {
					if (isNotificationOn(Notice.NEW_CONNECTION)) {
						Intent intent = splashIntent();
						intent.putExtra("from-notification", true);
						postNotification(NOTIFICATION_NEW_CONNECTION, getString(R.string.settingsNotificationPopupNewConnectionTitle),
								ZonaGratis.getWifiEngine().getFriendlySsidOfConnectedNetwork(), intent);
					}
				}
				if (newState.equals(WifiState.CONNECTED_ZG) || newState.equals(WifiState.CONNECTED_NOT_ZG)) {
					checkDownloadApk();
				}
			}
		};

		accountsSyncListener = new EventListener<AccountsSyncState>() {
			public void changeState(final boolean validTransaction, final AccountsSyncState previousState, final AccountsSyncState newState) {
				if (newState.equals(AccountsSyncState.COMPLETED) && isNotificationOn(Notice.ACCOUNT_SYNC)) {
					Intent intent = splashIntent();
					intent.putExtra("from-notification", true);
					intent.putExtra("accounts-sync-from-notification", true);
					intent.putExtra("accounts-sync-list-message", AccountSync.getRegisteredAccountsListMessage());
					postNotification(NOTIFICATION_ACCOUNT_SYNC, getString(R.string.settingsNotificationPopupAccountSyncTitle),
							Html.fromHtml(AccountSync.getRegisteredAccountsListMessage()), intent);
				}
			}
		};

		infoMessageListener = new EventListener<InfoMessageState>() {
			public void changeState(final boolean validTransaction, final InfoMessageState previousState, final InfoMessageState newState) {
				if (newState.equals(InfoMessageState.OPENED) && isNotificationOn(Notice.INFO_MESSAGE)) {
					Intent intent = splashIntent();
					intent.putExtra("from-notification", true);
					intent.putExtra("info-message-from-notification", true);
					intent.putExtra("info-message-text", InfoMessage.getInfoMessageText());
					postNotification(NOTIFICATION_INFO_MESSAGE, InfoMessage.getInfoMessageNoteTitle(), InfoMessage.getInfoMessageNoteText(), intent);
				}
				// the info message's periodic check: a C2DM message asked for a poll (CustomReceiver)
				if (newState.equals(InfoMessageState.CHECK_SHARED_PREFERENCES) && getSharedPreferences("ZG_FILE", MODE_PRIVATE).getBoolean("ZG_POLL_SERVER", false)) {
					getSharedPreferences("ZG_FILE", MODE_PRIVATE).edit().putBoolean("ZG_POLL_SERVER", false).commit();
					ZonaGratis.getInfoMessage().getTimestampForNextServerPoll().set(0);
				}
			}
		};

		ZonaGratis.getWifiEngine().getStateMachine().addEventListener(wifiStateListener);
		ZonaGratis.getAccountSync().getStateMachine().addEventListener(accountsSyncListener);
		ZonaGratis.getInfoMessage().getStateMachine().addEventListener(infoMessageListener);

		ZonaGratis.getStats().trackStartService();
		ZonaGratis.getWifiEngine().start(true);
		ZonaGratis.getAccountSync().start();
		ZonaGratis.getInfoMessage().start();
	}

	private synchronized void stopEngines() {

		if (wifiStateListener != null) {
			ZonaGratis.getWifiEngine().getStateMachine().removeEventListener(wifiStateListener);
			ZonaGratis.getAccountSync().getStateMachine().removeEventListener(accountsSyncListener);
			ZonaGratis.getInfoMessage().getStateMachine().removeEventListener(infoMessageListener);
			wifiStateListener = null;
		}

		ZonaGratis.getWifiEngine().stop();
		ZonaGratis.getAccountSync().stop();
		ZonaGratis.getInfoMessage().stop();
		ZonaGratis.getSyncTokens().abort();
		ZonaGratis.getStats().trackStopService();
	}

	/**
	 * Asks the server for an APK to offer, once per offer: the state stays COMPLETED after one
	 * is shown.
	 */
	private void checkDownloadApk() {

		final DownloadApk downloadApk = ZonaGratis.getDownloadApk();

		if (!downloadApk.getStateMachine().currentStateIs(DownloadApkState.WAITING_TO_START)) {
			return;
		}

		ZonaGratis.retrieveDownloadApkFromServer(new DefaultCallback<String>() {

			@Override
			public void success(final String result) {
				if (!"nil".equals(result) && isNotificationOn(Notice.DOWNLOAD_APK)
						&& downloadApk.getStateMachine().changeStateOnlyIf(DownloadApkState.COMPLETED, false, DownloadApkState.WAITING_TO_START)) {
					// title <-> content <-> internal message <-> apk name <-> apk url
					final String[] results = result.split("<->");
					DownloadApk.setDownloadApkText(results[2]);
					DownloadApk.setDownloadApkName(results[3]);
					Intent intent = splashIntent();
					intent.putExtra("from-notification", true);
					intent.putExtra("download-apk-from-notification", true);
					intent.putExtra("download-apk-text", results[2]);
					intent.putExtra("APK", results[3]);
					postNotification(NOTIFICATION_DOWNLOAD_APK, results[0], results[1], intent);
				}
			}

			@Override
			public void error(final Exception e) {
				downloadApk.log("Error when trying to retrieveDownloadApkFromServer(). e: " + e);
			}

		});
	}

	private enum Notice { NEW_CONNECTION, ACCOUNT_SYNC, INFO_MESSAGE, DOWNLOAD_APK }

	private boolean isServiceOn() {
		try {
			MainStorage mStorage = ZonaGratis.getMainStorage();
			return mStorage == null || mStorage.getAppStates().getSettingsService() == 1;
		} catch (SQLException e) {
			LogZg.error(WifiService.class, "[SERVICE] " + e, e);
			return true;
		}
	}

	private boolean isNotificationOn(final Notice notice) {
		try {
			MainStorage mStorage = ZonaGratis.getMainStorage();
			if (mStorage == null) {
				return false;
			}
			switch (notice) {
				case NEW_CONNECTION:
					return mStorage.getAppStates().getSettingsServiceNotificationNewConnection() == 1;
				case ACCOUNT_SYNC:
					return mStorage.getAppStates().getSettingsServiceNotificationAccountSync() == 1;
				case INFO_MESSAGE:
					return mStorage.getAppStates().getSettingsServiceNotificationInfoMessage() == 1;
				default:
					return mStorage.getAppStates().getSettingsServiceNotificationDownloadApk() == 1;
			}
		} catch (SQLException e) {
			LogZg.error(WifiService.class, "[SERVICE] " + e, e);
			return false;
		}
	}

	private Intent splashIntent() {
		Intent intent = new Intent();
		intent.setClassName(this, SPLASH_ACTIVITY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private void postNotification(final int id, final String title, final CharSequence text, final Intent intent) {

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification.Builder builder;

		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.settingsServiceTitle), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}

		int defaults = 0;

		try {
			MainStorage mStorage = ZonaGratis.getMainStorage();
			if (mStorage != null && mStorage.getAppStates().getSettingsVibrateNotification() == 1) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (mStorage != null && mStorage.getAppStates().getSettingsSoundNotification() == 1) {
				defaults |= Notification.DEFAULT_SOUND;
			}
		} catch (SQLException e) {
			LogZg.error(WifiService.class, "[SERVICE] " + e, e);
		}

		builder.setSmallIcon(R.drawable.icon_notification_app)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		manager.notify(id, builder.build());
	}

}
