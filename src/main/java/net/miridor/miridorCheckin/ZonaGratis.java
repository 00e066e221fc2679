/*
 * Holds the process-wide set of app components and builds them in a fixed order on a background
 * task. The constructor sets a single static instance. The static getters poll with SafeSleep
 * until the component they return exists, and exit the process if it stays missing past a time
 * budget. onCreate or waitServiceDestructionAndCallCreationInFact starts creationInFact, chosen by
 * how the instance was created; creationInFact creates missing components, registers two Wi-Fi
 * state listeners, checks for an APK upgrade and prepares HTML5 content before marking the
 * instance ready. terminate undoes the listeners and sync, and postTerminate defers that until a
 * creation run ends.
 */
package net.miridor.miridorCheckin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.android.activities.util.FacebookApi;
import net.miridor.miridorCheckin.android.activities.util.InternalNotification;
import net.miridor.miridorCheckin.android.androidNotifications.accountsync.AccountSync;
import net.miridor.miridorCheckin.android.androidNotifications.downloadapk.DownloadApk;
import net.miridor.miridorCheckin.android.androidNotifications.infomessage.InfoMessage;
import net.miridor.miridorCheckin.android.services.WifiService;
import net.miridor.miridorCheckin.android.util.Settings;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.geolocation.UserLocation;
import net.miridor.miridorCheckin.html5.Html5Preparer;
import net.miridor.miridorCheckin.io.server.ApiHelper;
import net.miridor.miridorCheckin.io.server.AutoUpdate;
import net.miridor.miridorCheckin.io.server.DownloadApkStuff;
import net.miridor.miridorCheckin.io.server.InfoMessageStuff;
import net.miridor.miridorCheckin.io.server.NetworkStuff;
import net.miridor.miridorCheckin.io.server.SyncTokens;
import net.miridor.miridorCheckin.io.server.UserStuff;
import net.miridor.miridorCheckin.io.storage.BusyDatabaseException;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.stats.ZGStats;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.util.SafeSleep;
import net.miridor.miridorCheckin.wifi.WifiEngine;
import net.miridor.miridorCheckin.wifi.WifiSecurity;
import net.miridor.miridorCheckin.wifi.WifiState;

/**
 * @description This class is the initialization point of the system. The basic components are (created and) initialized here.
 */
public class ZonaGratis {

	/**
	 * Made first in creationInFact because autoUpdate, userStuff, infoMessageStuff,
	 * downloadApkStuff, networkStuff and syncTokens are all built from its API getters.
	 */
	private ApiHelper apiHelper = null;

	/**
	 * Passed into autoUpdate, userStuff and syncTokens when they are built; read elsewhere through
	 * getMainStorage, which can return null while the database is not ready.
	 */
	private MainStorage mainStorage = null;
	
	/**
	 * These helpers stay null until creationInFact builds them; networkStuff and syncTokens are
	 * built last, after the upgrade check, so their getters may wait longest.
	 */
	private NetworkStuff networkStuff = null;
	private SyncTokens syncTokens = null;
	private UserStuff userStuff = null;
	private InfoMessageStuff infoMessageStuff = null;
	private DownloadApkStuff downloadApkStuff = null;

	/**
	 * Its state machine carries the two listeners below; terminate kills the engine but leaves
	 * this field set, so a later creation run reuses the same object.
	 */
	private WifiEngine wifiEngine = null;
	private UserLocation userLocation = null;

	private ZGStats stats = null;
	private Html5Preparer html5Preparer = null;
	private AutoUpdate autoUpdate = null;
	private InternalNotification internalNotification = null;
	private AccountSync accountSync = null;
	private InfoMessage infoMessage = null;
	private DownloadApk downloadApk = null;
	private FacebookApi facebookApi = null;
	private Settings settings = null;
	
	/**
	 * Becomes true only in the HTML5 success callback of creationInFact and false in terminate;
	 * while true, creationInFact and waitServiceDestructionAndCallCreationInFact refuse to start.
	 */
	private AtomicBoolean zgReady = new AtomicBoolean(false);
	
	/**
	 * Empty means no session ID yet; retrieveSessionIdFromServer returns this value without a
	 * server call when it is non-empty and not forced.
	 */
	private String userSessionId = "";
	/**
	 * Registered on each creation run; it removes itself after a non-empty session ID arrives, and
	 * terminate removes it as well.
	 */
	private EventListener<WifiState> eventListenerUserSessionId = null;
	/**
	 * Feeds every state transition to stats and autoUpdate and forces a token sync on connected
	 * states.
	 */
	private EventListener<WifiState> generalEventListener = null;
	
	private RunningMode runningMode = RunningMode.NOTHING; 
	
	/**
	 * Deferred request for terminate(): set by postTerminate(), consumed by compareAndSet in the
	 * HTML5 success callback or in onCancelled, and cleared without terminating when a new
	 * creationInFact run begins.
	 */
	private AtomicBoolean postTerminate = new AtomicBoolean(false);
	
	/**
	 * The constructor overwrites it, so the most recently built object is the one all static
	 * methods use; most static getters dereference it directly and do not create it.
	 */
	private static ZonaGratis instance = null;
	
	/**
	 * Replaced by every constructor call and created lazily by getSafeSleep; every waiting loop in
	 * this class sleeps through it.
	 */
	private static SafeSleep safeSleepInstance = null;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object; it is
	 * shared with SafeSleep, UserLocation and FacebookApi.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Held so cancelWaitServiceDestructionAsyncTask can reach the running task; set back to null
	 * when the task ends or is cancelled.
	 */
	private AsyncTask<Void, Void, Void> waitServiceDestructionAsyncTask = null;
	
	/**
	 * Held so cancelCreateInFactAsyncTask can reach the running creation task; null when no run is
	 * in progress.
	 */
	private AsyncTask<Void, Void, Void> createInFactAsyncTask =  null;
	
	/**
	 * onCreate and waitServiceDestructionAndCallCreationInFact branch on this: SERVICE_CREATION
	 * starts creation after a short delay, APP_CREATION waits for WifiService to stop first,
	 * EXTERNAL_ACTIVITY_CREATION does nothing more and NONE exits the process.
	 */
	public static enum ZgInstance { APP_CREATION, SERVICE_CREATION, EXTERNAL_ACTIVITY_CREATION, NONE }
	
	private ZgInstance zgInstanceCreation = ZgInstance.NONE;
	
	/**
	 * Computed once by getApkVersion and kept for the life of the process, including the "?"
	 * fallback if the package lookup failed.
	 */
	private static Pair<String, String> versionCached = null;
	
	/**
	 * This flag and activityStarted have no logic here; their getters hand out the objects
	 * themselves, so other code reads and sets them directly.
	 */
	private static AtomicBoolean processWaitingIsBeingExecuted = new AtomicBoolean(false);
	
	private static AtomicBoolean activityStarted = new AtomicBoolean(false);
	
	/**
	 * Set from the manifest's debuggable flag at the start of each creation run; stays false if
	 * the package lookup fails.
	 */
	private static AtomicBoolean isDebugMode = new AtomicBoolean(false);
		
	/**
	 * "kk" is the 1 to 24 hour field, so midnight prints as 24; dateFormat rewrites that.
	 * Locale.US keeps the output layout independent of the device locale.
	 */
	private static final SimpleDateFormat DEFAULT_DATE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",  Locale.US);

	static {
		
		// Fixes the zone so formatted times do not follow the device's time zone setting.
		DEFAULT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
		
	}

	/**
	 * Each construction makes this object the shared instance and gives SafeSleep this object's
	 * handler.
	 */
	public ZonaGratis() {

		instance = this;
		
		safeSleepInstance = new SafeSleep(getInstance().handler);

	}

	/**
	 * Lazily builds the instance on first use; getInstance() inside the constructor already sees
	 * the new object because instance is assigned first.
	 */
	public static ZonaGratis getInstance() {

		if (instance == null) {
			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - instance is null...!!! Call new ZonaGratis()");
			new ZonaGratis();
			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - instance after creation: " + instance);
		}

		return instance;

	}
	
	/**
	 * Recreates SafeSleep on demand; calling it may also create the shared instance through
	 * getInstance.
	 */
	public static SafeSleep getSafeSleep() {
		
		if (safeSleepInstance == null) {
			LogZg.debug(ZonaGratis.class, "[SAFE_SLEEP_INSTANCE] - instance is null...!!! Call new SafeSleep(ZonaGratis.getInstance().handler)");
			safeSleepInstance = new SafeSleep(getInstance().handler);
			LogZg.debug(ZonaGratis.class, "[SAFE_SLEEP_INSTANCE] - instance after creation: " + safeSleepInstance);			
		}
		
		return safeSleepInstance;
		
	}

	/**
	 * Polls every 100 ms until the field is set, subtracting what each sleep returns from a 5000
	 * budget; an interrupted sleep throws before the subtraction, so it costs nothing. If each
	 * sleep reports 100, the loop gives up after 50 polls. Requires instance to exist already.
	 */
	public static ApiHelper getApiHelper() {

		long time = 5000;

		while (instance.apiHelper == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting apiHelper to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		// A component still missing after the budget ends the whole process rather than returning
		// null to the caller.
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - ApiHelper");
			System.exit(0);
		}

		return instance.apiHelper;

	}
	
	/**
	 * Same waiting pattern as getApiHelper; networkStuff is created after the upgrade check, late
	 * in creationInFact.
	 */
	public static NetworkStuff getNetworkStuff() {

		long time = 5000;

		while (instance.networkStuff == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting networkStuff to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - NetworkStuff");
			System.exit(0);
		}

		return instance.networkStuff;

	}
	
	/**
	 * Same waiting pattern; retrieveSessionIdFromServer and the session listener depend on this
	 * helper.
	 */
	public static UserStuff getUserStuff() {

		long time = 5000;

		while (instance.userStuff == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting userStuff to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - UserStuff");
			System.exit(0);
		}

		return instance.userStuff;

	}
	
	/**
	 * Same waiting pattern; used by retrieveInfoMessageFromServer.
	 */
	public static InfoMessageStuff getInfoMessageStuff() {

		long time = 5000;

		while (instance.infoMessageStuff == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting infoMessageStuff to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - InfoMessageStuff");
			System.exit(0);
		}

		return instance.infoMessageStuff;

	}
	
	/**
	 * Same waiting pattern; used by retrieveDownloadApkFromServer.
	 */
	public static DownloadApkStuff getDownloadApkStuff() {

		long time = 5000;

		while (instance.downloadApkStuff == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting downloadApkStuff to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - DownloadApkStuff");
			System.exit(0);
		}

		return instance.downloadApkStuff;

	}
	
	/**
	 * Checks without waiting; requires instance to exist.
	 */
	public static boolean isMainStorageNull() {
		
		return (instance.mainStorage == null);
		
	}
	
	/**
	 * Checks without waiting or forcing a database open; requires mainStorage to be non-null.
	 */
	public static boolean isMainStorageReady() {
		
		return (instance.mainStorage.isReady());
		
	}

	/**
	 * Waits with no time limit for mainStorage to be created, then spends up to a 3000 budget
	 * trying to make it ready. It returns null only when that budget runs out, so every caller
	 * handles null as "not ready yet".
	 */
	public static MainStorage getMainStorage() {

		while (instance.mainStorage == null) {
			
			try {				
				getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "[MainStorage] Waiting mainStorage != null...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
			
		}

		// Budget for the readiness phase only; the wait for a non-null field above has no limit.
		long maxWaitingTime = 3000;
		
		while (!instance.mainStorage.isReady() && maxWaitingTime > 0) {
			
			SQLiteDatabase db = null;
			
			try {				
				
				LogZg.debug(ZonaGratis.class, "[MainStorage] mainStorage is not READY! Force a DB opening...!!!");
				// Each pass forces the database open, hands it to openingDb, then sleeps 100 ms
				// before checking readiness again.
				db = instance.mainStorage.getReadableDatabase();
				instance.mainStorage.openingDb(db);
				maxWaitingTime -= getSafeSleep().sleep(100);
				
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
			
		}
		
		MainStorage storage = null;
		
		// The result follows the remaining budget: a positive budget returns the storage, an
		// exhausted one returns null.
		if(maxWaitingTime <= 0) {
			LogZg.debug(ZonaGratis.class, "[MainStorage] Return null instead of mainStorage!");
		} else {
			storage = instance.mainStorage;
		}

		return storage;

	}

	/**
	 * Same waiting pattern; userLocation is created right after mainStorage.
	 */
	public static UserLocation getUserLocation() {

		long time = 5000;

		while (instance.userLocation == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting userLocation to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - UserLocation");
			System.exit(0);
		}

		return instance.userLocation;

	}

	/**
	 * Same waiting pattern; generalEventListener calls this on every state change.
	 */
	public static AutoUpdate getAutoUpdate() {

		long time = 5000;

		while (instance.autoUpdate == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting autoUpdate to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - AutoUpdate");
			System.exit(0);
		}

		return instance.autoUpdate;

	}

	/**
	 * Same waiting pattern; wifiEngine is created before the listeners are registered on its state
	 * machine.
	 */
	public static WifiEngine getWifiEngine() {

		long time = 5000;
		
		while (instance.wifiEngine == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting wifiEngine to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - WifiEngine");
			System.exit(0);
		}

		return instance.wifiEngine;

	}

	/**
	 * Same waiting pattern; syncTokens is the last component creationInFact builds.
	 */
	public static SyncTokens getSyncTokens() {
		
		long time = 5000;

		while (instance.syncTokens == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting syncTokens to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - SyncTokens");
			System.exit(0);
		}

		return instance.syncTokens;
		
	}

	/**
	 * Same waiting pattern; used for install and upgrade tracking and by generalEventListener.
	 */
	public static ZGStats getStats() {

		long time = 5000;

		while (instance.stats == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting stats to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - ZGStats");
			System.exit(0);
		}

		return instance.stats;

	}
	
	/**
	 * Same waiting pattern; creationInFact itself calls this for the final HTML5 step.
	 */
	public static Html5Preparer getHtml5Preparer() {

		long time = 5000;

		while (instance.html5Preparer == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting html5Preparer to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - Html5Preparer");
			System.exit(0);
		}

		return instance.html5Preparer;

	}
	
	public static AtomicBoolean getActivityStarted() {
		
		return activityStarted;
		
	}
	
	public static AtomicBoolean getProcessWaitingIsBeingExecuted() {
		
		return processWaitingIsBeingExecuted;
		
	}
	
	/**
	 * Same waiting pattern as the other component getters.
	 */
	public static InternalNotification getInternalNotification() {
		
		long time = 5000;

		while (instance.internalNotification == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting internalNotification to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - InternalNotification");
			System.exit(0);
		}

		return instance.internalNotification;
		
	}

	/**
	 * Records how the instance was created and, if not ready yet, acts on it after a 500 ms delay
	 * on a pool thread. APP_CREATION matches no branch here;
	 * waitServiceDestructionAndCallCreationInFact handles it.
	 */
	public void onCreate(final ZgInstance zgInstance) {

		// This version's tasks wait on each other (isZonaGratis waits for a task while the polls'
		// tasks sleep for hours): they run side by side, as AsyncTask ran them at its SDK level.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// The delayed task reads this field, not the parameter, so whatever value the field holds
		// after the delay decides the branch.
		this.zgInstanceCreation = zgInstance;
		
		// A ready instance skips the delayed step entirely, so repeated onCreate calls do not
		// rebuild anything.
		if(zgReady.get() == false) {
		
			// Waits a short time, then acts according to how this instance was created.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {

					long time = 500;
					
					while(time > 0) {
						
						try {
							// Sleeps the remaining time in one request; an interruption ends the
							// delay early.
							time -= getSafeSleep().sleep(time);
						} catch (InterruptedException e) {
							break;
						}				
						
					}
					
					// NONE exits the process; SERVICE_CREATION builds components;
					// EXTERNAL_ACTIVITY_CREATION does nothing.
					if(zgInstanceCreation.equals(ZgInstance.NONE)) {

						LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - System.exit(0) for NONE_CREATION!");
						System.exit(0);
						
					} else if(zgInstanceCreation.equals(ZgInstance.SERVICE_CREATION)) {
						
						LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Calling creationInFact() for SERVICE_CREATION!");
						creationInFact();
						
					} else if(zgInstanceCreation.equals(ZgInstance.EXTERNAL_ACTIVITY_CREATION)) {
						
						LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Just finish onCreate() and wait for destruction!");
						
					}

					return null;

				}

			}.execute();
		
		}
		
	}

	// Stops WifiService, waits for its destruction and then calls creationInFact().
	public synchronized void waitServiceDestructionAndCallCreationInFact() {

		// Refuses to run while ready; otherwise only APP_CREATION proceeds, and any other creation
		// kind exits the process.
		if(zgReady.get()) {
			
			LogZg.error(ZonaGratis.class, "[ZG_INSTANCE] - waitServiceDestructionAndCallCreationInFact could NOT be executed because (zgReady == true)!");
			
		} else if(zgInstanceCreation.equals(ZgInstance.APP_CREATION)) {
		
			waitServiceDestructionAsyncTask = new AsyncTask<Void, Void, Void>() {
				
				protected Void doInBackground(Void... arg) {
					
					LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Calling stopService()!");
					
					// Stopping WifiService first means the service and the app do not both run
					// creation against the shared storage.
					Intent serviceIntent = new Intent(ZgApplication.getInstance(), WifiService.class);
					
					ZgApplication.getInstance().stopService(serviceIntent);
					
					// Waits a fixed 4000 budget in 1000 ms steps, about four passes, rather than
					// observing the service's actual destruction.
					long time = 4000;
					
					LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Waiting for WifiService destruction - time: " + time);
					
					// cancel(true) interrupts the sleep; the empty catch swallows that, and
					// isCancelled() ends the loop.
					while(isCancelled() == false && time > 0) {
						
						try {
							time -= getSafeSleep().sleep(1000);
						} catch (InterruptedException e) {
						}
						
						LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Waiting for WifiService destruction - time: " + time);
						
					}					
					
					return null;
					
				}

				@Override
				protected void onPostExecute(Void result) {

					// Runs on the main thread only when the wait was not cancelled; the field is
					// cleared before creationInFact so a later cancel call finds nothing to
					// cancel.
					LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Calling creationInFact() for APP_CREATION!");
					
					waitServiceDestructionAsyncTask = null;
					
					creationInFact();
					
				}
				
				// Cancellation skips creationInFact completely.
				protected void onCancelled() {
					
					LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - waitServiceDestructionAsyncTask AsyncTask was canceled!");
					
					waitServiceDestructionAsyncTask = null;
					
				}
				
			};
			
			waitServiceDestructionAsyncTask.execute();
			
		} else {
			
			// Any creation kind other than APP_CREATION ends the process here.
			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Instance should be APP_CREATION, but it is: " + zgInstanceCreation);
			System.exit(0);
			
		}
		
	}
	
	/**
	 * Synchronized with the starter method so starting and cancelling the wait cannot interleave.
	 */
	public synchronized void cancelWaitServiceDestructionAsyncTask() {		
		
		if(waitServiceDestructionAsyncTask == null) {						
						
			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - waitServiceDestruction AsyncTask is NULL already!");
			
		} else {

			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Calling cancel(true) for waitServiceDestruction AsyncTask for APP_CREATION!");
			
			// This will not cause a call to onPostExecute().
			waitServiceDestructionAsyncTask.cancel(true);
			// Cleared here at once; onCancelled clears it again later, which has no further
			// effect.
			waitServiceDestructionAsyncTask = null;
			
		}		
		
	}
	
	/**
	 * The creation task checks isCancelled() between steps, so cancelling stops it at the next
	 * check and leaves later components unbuilt.
	 */
	public synchronized void cancelCreateInFactAsyncTask() {		
		
		if(createInFactAsyncTask == null) {						
						
			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - createInFact AsyncTask is NULL already!");
			
		} else {

			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Calling cancel(true) for createInFact AsyncTask for APP_CREATION!");
			
			// This will not cause a call to onPostExecute().
			createInFactAsyncTask.cancel(true);
			createInFactAsyncTask = null;
			
		}		
		
	}

	/**
	 * Builds each missing component in dependency order on a pool thread, each guarded by
	 * isCancelled(); existing components are reused, which lets a run after terminate rebuild only
	 * the listeners and state. Readiness comes only after HTML5 preparation succeeds.
	 */
	public void creationInFact() {

		if(zgReady.get()) {
			
			LogZg.error(ZonaGratis.class, "[ZG_INSTANCE] - creationInFact could NOT be executed because (zgReady == true)!");
			
		} else {
			
			// Stored before execute() so cancelCreateInFactAsyncTask can reach it while it runs.
			createInFactAsyncTask = new AsyncTask<Void, Void, Void>() {
			
				@Override
				protected Void doInBackground(Void... arg0) {
					
					// A terminate request left from before is dropped, because this run is
					// starting fresh.
					if(postTerminate.compareAndSet(true, false)) {
						
						LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Cancel postTerminate because we are calling creationInFact now!");
						
					}
					
					LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - creationInFact is being EXECUTED!");
					
					if(isCancelled() == false) {
					
						try {

							// Looks up the package named after this task class's Java package and
							// reads its debuggable flag.
							PackageInfo packageInfo = ZgApplication.getInstance().getPackageManager().getPackageInfo(this.getClass().getPackage().getName(), 0);

							int appFlags = packageInfo.applicationInfo.flags;

							isDebugMode.set((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

						} catch (PackageManager.NameNotFoundException e) {
							// In this case, we can assume that the application is not in debug mode.
							LogZg.error(ZonaGratis.class, "" + e, e);
						}
						
					}
					
					// Outside debug builds, debug logging is switched off before any component
					// logs during creation.
					if(isCancelled() == false && ZonaGratis.isDebugMode() == false) {
						
						LogZg.turnOffDebug();
						
					}

					if(isCancelled() == false) {		
					
						// Replaces the process-wide default handler; uncaught exceptions on any
						// thread are logged through LogZg.
						Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
							
							@Override
							public void uncaughtException(Thread thread, Throwable exception) {
								
								LogZg.error(ZonaGratis.class, "in thread " + thread + " exception: " + exception, exception);
								
							}
							
						});
						
					}
					
					// Read before any component is built because stats, autoUpdate and the server
					// helpers take these values in their constructors.
					int intervalToPushStatsInSeconds = Integer.valueOf(ZgApplication.getInstance().getString(R.string.intervalToPushStatsInSeconds));
					int timeoutInMillis = Integer.valueOf(ZgApplication.getInstance().getString(R.string.defaultHttpTimeoutInMillis));								

					if (isCancelled() == false && apiHelper == null) {						
						
						LogZg.debug(ZonaGratis.class, "Creating apiHelper...");
						apiHelper = new ApiHelper(ZgApplication.getInstance());

					} else {

						LogZg.debug(ZonaGratis.class, "apiHelper was already CREATED!");

					}
					
					// On a repeat run, the existing storage gets resetControlables, and this
					// happens even if the task was cancelled.
					if (isCancelled() == false && mainStorage == null) {

						LogZg.debug(ZonaGratis.class, "Creating mainStorage...");
						mainStorage = new MainStorage(ZgApplication.getInstance());
						
					} else if (mainStorage != null) {
						
						LogZg.debug(ZonaGratis.class, "mainStorage was already CREATED!");
						mainStorage.resetControlables();
						
					}					
					
					if (isCancelled() == false && userLocation == null) {

						LogZg.debug(ZonaGratis.class, "Creating userLocation...");
						userLocation = new UserLocation(ZgApplication.getInstance(), handler);

					} else {

						LogZg.debug(ZonaGratis.class, "userLocation was already CREATED!");

					}						
						
					// The push interval in seconds comes from resources, along with two
					// configuration strings.
					if (isCancelled() == false && stats == null) {

						LogZg.debug(ZonaGratis.class, "Creating stats...");
						stats = new ZGStats(ZgApplication.getInstance(), ZgApplication.getInstance().getString(R.string.googleAnalyticsApp), ZgApplication.getInstance().getString(
								R.string.googleAnalyticsService), intervalToPushStatsInSeconds);

					} else {

						LogZg.debug(ZonaGratis.class, "stats was already CREATED!");

					}
					
					if (isCancelled() == false && html5Preparer == null) {

						LogZg.debug(ZonaGratis.class, "Creating html5Preparer...");						
						html5Preparer = new Html5Preparer(ZgApplication.getInstance());
						
					} else {
						
						LogZg.debug(ZonaGratis.class, "html5Preparer was already CREATED!");
						
					}					
						
					// Must follow apiHelper and mainStorage, which it takes as arguments.
					if (isCancelled() == false && autoUpdate == null) {

						LogZg.debug(ZonaGratis.class, "Creating autoUpdate...");						
						autoUpdate = new AutoUpdate(mainStorage, apiHelper.getInfoApi(), timeoutInMillis);

					} else {

						LogZg.debug(ZonaGratis.class, "autoUpdate was already CREATED!");

					}
					
					if (isCancelled() == false && internalNotification == null) {

						LogZg.debug(ZonaGratis.class, "Creating internalNotification...");						
						internalNotification = new InternalNotification();

					} else {

						LogZg.debug(ZonaGratis.class, "internalNotification was already CREATED!");

					}
					
					// userStuff, infoMessageStuff and downloadApkStuff each take the shared
					// timeout and their own API from apiHelper.
					if (isCancelled() == false && userStuff == null) {

						LogZg.debug(ZonaGratis.class, "Creating userStuff...");						
						userStuff = new UserStuff(mainStorage, timeoutInMillis, apiHelper.getUserApi());

					} else {

						LogZg.debug(ZonaGratis.class, "userStuff was already CREATED!");

					}
					
					if (isCancelled() == false && infoMessageStuff == null) {

						LogZg.debug(ZonaGratis.class, "Creating infoMessageStuff...");						
						infoMessageStuff = new InfoMessageStuff(timeoutInMillis, apiHelper.getInfoMessageApi());

					} else {

						LogZg.debug(ZonaGratis.class, "infoMessageStuff was already CREATED!");

					}
					
					if (isCancelled() == false && downloadApkStuff == null) {

						LogZg.debug(ZonaGratis.class, "Creating downloadApkStuff...");						
						downloadApkStuff = new DownloadApkStuff(timeoutInMillis, apiHelper.getDownloadApkApi());

					} else {

						LogZg.debug(ZonaGratis.class, "DownloadApkStuff was already CREATED!");

					}										
					
					// Must exist before the listeners are registered below, since registration
					// goes through its state machine.
					if (isCancelled() == false && wifiEngine == null) {

						LogZg.debug(ZonaGratis.class, "Creating wifiEngine...");												
						wifiEngine = new WifiEngine(ZgApplication.getInstance());

					} else {

						LogZg.debug(ZonaGratis.class, "wifiEngine was already CREATED!");

					}					

					if (isCancelled() == false && accountSync == null) {

						LogZg.debug(ZonaGratis.class, "Creating accountSync...");						
						accountSync = new AccountSync(ZgApplication.getInstance());

					} else {

						LogZg.debug(ZonaGratis.class, "accountSync was already CREATED!");

					}
					
					if (isCancelled() == false && infoMessage == null) {

						LogZg.debug(ZonaGratis.class, "Creating infoMessage...");						
						infoMessage = new InfoMessage();

					} else {

						LogZg.debug(ZonaGratis.class, "infoMessage was already CREATED!");

					}
					
					if (isCancelled() == false && downloadApk == null) {

						LogZg.debug(ZonaGratis.class, "Creating downloadApk...");						
						downloadApk = new DownloadApk();

					} else {

						LogZg.debug(ZonaGratis.class, "downloadApk was already CREATED!");

					}					
					
					if (isCancelled() == false && facebookApi == null) {

						LogZg.debug(ZonaGratis.class, "Creating facebookApi...");						
						facebookApi = new FacebookApi(handler);

					} else {

						LogZg.debug(ZonaGratis.class, "facebookApi was already CREATED!");

					}					

					if (isCancelled() == false && settings == null) {

						LogZg.debug(ZonaGratis.class, "Creating Settings...");						
						settings = new Settings();

					} else {

						LogZg.debug(ZonaGratis.class, "settings was already CREATED!");

					}

					// Created once and kept; a later run only registers it again.
					if (isCancelled() == false && eventListenerUserSessionId == null) {

						LogZg.debug(ZonaGratis.class, "Creating eventListenerUserSessionId...");

						eventListenerUserSessionId = new EventListener<WifiState>() {
	
							public void changeState(boolean validTransaction, final WifiState previousState, final WifiState newState) {

								// Only the two connected states trigger a lookup. Because the
								// cache is not forced, once a session ID is cached it comes back
								// immediately.
								if (newState.equals(WifiState.CONNECTED_NOT_ZG) || newState.equals(WifiState.CONNECTED_ZG)) {
	
									LogZg.debug(this, "retrieveSessionIdFromServer() called with newState = " + newState);
	
									retrieveSessionIdFromServer(new DefaultCallback<String>() {
	
										@Override
										public void success(String result) {
	
											// A null or empty result leaves the listener
											// registered, so the next connected transition tries
											// again.
											if (result != null && "".equals(result) == false) {
	
												// The listener is removed only when a non-empty sessionId is recovered from the server.
												wifiEngine.getStateMachine().removeEventListener(eventListenerUserSessionId);
	
											}
	
										}
	
										@Override
										public void error(final Exception e) {
	
										}
	
									}, false);
	
								}
	
							}
	
						};

					} else {

						LogZg.debug(ZonaGratis.class, "eventListenerUserSessionId was already CREATED!");

					}

					if (isCancelled() == false) {

						// Registered on every uncancelled run, since terminate removes it and a
						// removal by the success callback may already have happened.
						wifiEngine.getStateMachine().addEventListener(eventListenerUserSessionId);

					}
					
					if (isCancelled() == false && generalEventListener == null) {

						LogZg.debug(ZonaGratis.class, "Creating generalEventListener...");

						generalEventListener = new EventListener<WifiState>() {
	
							public void changeState(boolean validTransaction, final WifiState previousState, final WifiState newState) {

								// getStats and getAutoUpdate are the waiting getters, but both
								// components are already built by the time this listener is
								// registered.
								getStats().changeConnectionStatus(previousState, newState);
								
								ZonaGratis.getAutoUpdate().changeStateTo(newState);
								
								if (newState.equals(WifiState.CONNECTED_NOT_ZG) || newState.equals(WifiState.CONNECTED_ZG)) {
	
									// syncTokens is created only near the end of creationInFact,
									// after this listener is registered. A connected event that
									// arrives earlier skips the forced sync.
									if (syncTokens != null) {
										syncTokens.forceSyncRightNow();
									}
	
								}
	
							}
	
						};

					} else {

						LogZg.debug(ZonaGratis.class, "generalEventListener was already CREATED!");

					}

					if (isCancelled() == false) {

						// Registered on every uncancelled run; terminate removes it.
						wifiEngine.getStateMachine().addEventListener(generalEventListener);

					}	
					
					try {						
					
						if(isCancelled() == false) {
						
							// getMainStorage may return null while the database is not ready; in
							// that case install tracking is skipped for this run.
							if(getMainStorage() != null && mainStorage.itWasTheFirstTime()) {
							
								getStats().trackInstallApp();
								
							}
						
						}
						
						boolean itWasAnUpgrade = false;
						
						// Only APP_CREATION checks for an APK upgrade; SERVICE_CREATION passes
						// itWasAnUpgrade as false to the HTML5 step.
						if(isCancelled() == false && zgInstanceCreation.equals(ZgInstance.APP_CREATION)) {
							
							LogZg.debug(this, "[UPGRADE] Checking APK version...!!!");
						
							// Reads the stored APK version, retrying while the storage is busy or not ready.
							boolean tryAgain = false;
							// -1 stays if the task is cancelled before a read succeeds, so any
							// installed version then compares as different.
							int oldApkVersion = -1;
							
							// Repeats until a read succeeds or the task is cancelled; there is no
							// attempt limit.
							do {						
							
								tryAgain = false;
								
								try {
									
									LogZg.debug(this, "[UPGRADE] Trying to get currentApkVersion...!!!");									
									
									MainStorage mStorage = getMainStorage();
									
									// Null means the storage was not ready within getMainStorage's
									// budget; wait 500 ms and retry.
									if(mStorage == null) {
										
										LogZg.debug(WifiEngine.class, "[MainStorage] It is not Ready yet! Inside ZonaGratis.creationInFact() 01.");										
										long time = 500;
										
										while(time > 0) {
											
											try {
												time -= getSafeSleep().sleep(time);
											} catch (InterruptedException e1) {
												break;
											}								
											
										}
										
										tryAgain = true;
										
									} else {
									
										oldApkVersion = mStorage.getAppStates().getCurrentApkVersion();
										
									}
									
								} catch (BusyDatabaseException e1) {
									
									// Storage is busy, presumably still held by the stopping
									// service; wait 500 ms and retry.
									LogZg.debug(this, "[UPGRADE] The database is busy! Trying to wait a little, service must go down...");
									
									long time = 500;
									
									while(time > 0) {
										
										try {
											time -= getSafeSleep().sleep(time);
										} catch (InterruptedException e2) {
											break;
										}								
										
									}
									
									tryAgain = true;
									
								}

							} while(isCancelled() == false && tryAgain);
							
							if(isCancelled() == false) {
							
								try {
	
									PackageInfo packageInfo = ZgApplication.getInstance().getPackageManager().getPackageInfo(ZgApplication.getInstance().getPackageName(), 0);
	
									int currentApkVersion = packageInfo.versionCode;
									
									if(isCancelled() == false) {
									
										// For example, a stored 41 and an installed 42 mark an
										// upgrade, store 42 and track 41 to 42; equal values only
										// log.
										if(currentApkVersion != oldApkVersion) {
										
											itWasAnUpgrade = true;
											
											MainStorage mStorage = getMainStorage();
											
											if(mStorage == null) {
												
												LogZg.debug(WifiEngine.class, "[MainStorage] It is not Ready yet! Inside ZonaGratis.creationInFact() 02.");													
												
											} else {
											
												// If the storage is not ready here, the upgrade
												// still counts for HTML5 but is neither stored nor
												// tracked.
												mStorage.getAppStates().updateCurrentApkVersionWhenPossible(currentApkVersion);																									
											
												LogZg.debug(this, "[UPGRADE] It was an upgrade from " + oldApkVersion + " to " + currentApkVersion);
												
												getStats().trackUpgrade(oldApkVersion, currentApkVersion);
												
											}
										
										} else {
											
											LogZg.debug(this, "[UPGRADE] There is no Upgrade available. Old: " + oldApkVersion + " - New: " + currentApkVersion);
											
										}
									
									}
	
								} catch (PackageManager.NameNotFoundException e) {
	
									LogZg.error(ZonaGratis.class, "" + e, e);
	
								}
							
							}
							
						}

						String firstSyncPath = ZgApplication.getInstance().getString(R.string.firstSyncPath);
						
						if (isCancelled() == false && networkStuff == null) {

							LogZg.debug(ZonaGratis.class, "Creating networkStuff...");											
							// Created only after the upgrade check, so getNetworkStuff callers can
							// wait through the whole retry loop.
							networkStuff = new NetworkStuff(timeoutInMillis, apiHelper.getShareApi());

						} else {

							LogZg.debug(ZonaGratis.class, "networkStuff was already CREATED!");

						}						
												
						if (isCancelled() == false && syncTokens == null) {

							LogZg.debug(ZonaGratis.class, "Creating syncTokens...");						
							// The sync intervals in minutes for foreground, background and old
							// tokens all come from resources; the first sync reads from the app's
							// assets at firstSyncPath.
							syncTokens = new SyncTokens(ZgApplication.getInstance().getAssets(), mainStorage, timeoutInMillis, apiHelper.getGetTokensApi(), firstSyncPath, 
									Integer.valueOf(ZgApplication.getInstance().getString(R.string.oftenSyncIntervalInMinutesForeground)), 
									Integer.valueOf(ZgApplication.getInstance().getString(R.string.oftenSyncIntervalInMinutesBackground)), 
									Integer.valueOf(ZgApplication.getInstance().getString(R.string.syncOfOldTokensIntervalInMinutes)));

						} else {

							LogZg.debug(ZonaGratis.class, "syncTokens was already CREATED!");

						}	
						
						if(isCancelled() == false) {							
							
							// Last step; readiness and any deferred terminate happen only in its
							// success callback.
							getHtml5Preparer().prepareHtml5InThread(itWasAnUpgrade, new DefaultCallback<String>() {
								
								@Override
								public void success(String result) {
									
									if(isCancelled() == false) {
										
										LogZg.debug(this, "[ZG_INSTANCE] APP is ready! onCreate() on ZonaGratis app. Instance: " + ZonaGratis.getInstance());
										
										// Readiness is set before the deferred terminate runs, and
										// terminate clears it again.
										zgReady.set(true);
										
										if(postTerminate.compareAndSet(true, false)) {
											
											terminate();
											
										}
										
									} else { 
										
										LogZg.error(this, "[ZG_INSTANCE] HTML5 is prepared but createInFactAsyncTask was CANCELED...!!!");
										
									}
										
								}
								
								@Override
								public void error(Exception e) {
									
									// Failing to prepare HTML5 ends the process instead of leaving
									// the app half-initialized.
									LogZg.error(this, "[ZG_INSTANCE] Error during prepareHtml5InThread...!!! System.exit(0)!");
									System.exit(0);
									
								}
								
							});						
							
						}

					} catch (final Exception ex) {
						
						// Any exception from the storage, stats or sync steps ends the process.
						LogZg.error(this, "[ZG_INSTANCE] FATAL error: " + ex, ex);					
						System.exit(0);
						
					}
					
					return null;
					
				}

				@Override
				protected void onPostExecute(Void result) {
					
					LogZg.debug(this, "[ZG_INSTANCE] createInFactAsyncTask was EXECUTED...!!!");
					
					// Clearing on completion makes cancelCreateInFactAsyncTask a no-op afterwards.
					createInFactAsyncTask = null;
					
				}
				
				protected void onCancelled() {
					
					LogZg.debug(this, "[ZG_INSTANCE] createInFactAsyncTask was CANCELED...!!!");
					
					createInFactAsyncTask = null;
					
					// A cancelled run still honours a pending terminate request.
					if(postTerminate.compareAndSet(true, false)) {
						
						terminate();
						
					}
					
				}
				
			};
			
			LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - Calling createInFactAsyncTask.execute()...!!!");
			
			createInFactAsyncTask.execute();
			
		}

	}
	
	/**
	 * Detaches both listeners, stops the engine and token sync, and clears readiness so a later
	 * creation run is allowed. Requires wifiEngine and syncTokens to exist.
	 */
	public void terminate() {

		LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - terminate() is being EXECUTED...!!!");
		
		wifiEngine.getStateMachine().removeEventListener(eventListenerUserSessionId);
		wifiEngine.getStateMachine().removeEventListener(generalEventListener);
		
		wifiEngine.kill();
		
		syncTokens.unregisterSync();
		
		LogZg.debug(ZonaGratis.class, "[ZG_INSTANCE] - terminate() was EXECUTED...!!!");
		
		zgReady.set(false);
		
	}
	
	/**
	 * Only sets the flag; terminate runs when the current creation run succeeds or is cancelled,
	 * and a new creationInFact run clears the flag.
	 */
	public void postTerminate() {
		
		postTerminate.set(true);
		
	}

	/**
	 * Answers from the cached ID when it is non-empty and not forced; otherwise asks the server
	 * and caches the result. On error the cache is left unchanged.
	 */
	public static void retrieveSessionIdFromServer(final DefaultCallback<String> callbackWithSessionId, final boolean forceGetOnServer) {

		if (instance.userSessionId.equals("") == false && forceGetOnServer == false) {

			callbackWithSessionId.success(instance.userSessionId);

		} else {

			getUserStuff().retrieveSessionIdFromServerInThread(ZgApplication.getInstance(), new DefaultCallback<String>() {

				@Override
				public void success(final String result) {

					LogZg.debug(this, "[SESSION_ID] New sessionId is " + result);

					// Stored as received, so an empty result leaves the cache counted as empty for
					// the next call.
					instance.userSessionId = result;

					callbackWithSessionId.success(result);

				}

				@Override
				public void error(final Exception e) {

					LogZg.error(instance, "[SESSION_ID] It was not possible to retrieve sessionId", e);

					callbackWithSessionId.error(e);

				}

			});

		}

	}
	
	/**
	 * Forwards both outcomes unchanged to the caller's callback.
	 */
	public static void retrieveInfoMessageFromServer(final DefaultCallback<String> callback) {	

		getInfoMessageStuff().retrieveInfoMessageFromServerInThread(ZgApplication.getInstance(), new DefaultCallback<String>() {

				@Override
				public void success(final String result) {
					
					callback.success(result);
					
				}

				@Override
				public void error(final Exception e) {
					
					callback.error(e);

				}
				
		});

	}
	
	/**
	 * Forwards both outcomes unchanged to the caller's callback.
	 */
	public static void retrieveDownloadApkFromServer(final DefaultCallback<String> callback) {	

		getDownloadApkStuff().retrieveDownloadApkFromServerInThread(ZgApplication.getInstance(), new DefaultCallback<String>() {

				@Override
				public void success(final String result) {
					
					callback.success(result);
					
				}

				@Override
				public void error(final Exception e) {
					
					callback.error(e);

				}
				
		});

	}
	
	public static boolean isDebugMode() {
		
		return (isDebugMode.get());
		
	}

	/**
	 * Waits with no time limit for an instance, then returns the cached version code and name as
	 * strings; the first call fills the cache.
	 */
	public static synchronized Pair<String, String> getApkVersion() {
		
		while(instance == null) {
			
			try {				
				getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting for instance...");				
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}			
			
		}		
		
		if(versionCached == null) {
			
			String appVersionCode = "?";
			String appVersionName = "?";
			
			try {

				PackageInfo packageInfo = ZgApplication.getInstance().getPackageManager().getPackageInfo(ZgApplication.getInstance().getPackageName(), 0);	

				appVersionCode = "" + packageInfo.versionCode;
				// A null versionName becomes the text "null" through string concatenation.
				appVersionName = "" + packageInfo.versionName;

			} catch (PackageManager.NameNotFoundException e) {

				LogZg.error(ZonaGratis.class, "" + e, e);

			}			
			
			// Cached even when the lookup failed, so a "?" pair is never retried.
			versionCached = new Pair<String, String>(appVersionCode, appVersionName);
			
		}
		
		return (versionCached);
		
	}
	

	/**
	 * Formats with the fixed pattern and zone, then maps hour 24 to 00: for example a time shown
	 * as " 24:05:00" becomes " 00:05:00".
	 */
	public static String dateFormat(final Date date) {
		
		String r = DEFAULT_DATE_FORMAT.format(date);
	    
		r = r.replace(" 24:", " 00:");
		
		return r;
	    
	}
	
	public RunningMode getRunningMode() {
		
		return runningMode;
		
	}
	
	public void setRunningMode(final RunningMode rm) {		
		
		LogZg.debug(ZonaGratis.class, "[RUNNING MODE] - Changing running mode to " + rm);	
		
		runningMode = rm;		
		
	}
	
	public boolean isReady() {
		
		return (zgReady.get());
		
	}
	
	/**
	 * Blocks the calling thread until a pool task has queried storage; the answer is true when the
	 * BSSID is stored as known or the network is open.
	 */
	public static boolean isZonaGratis(final String bssid, final WifiSecurity networkSecurity) {

		boolean r = false;		
		
		// A null or empty BSSID returns false without any query.
		if(bssid != null && "".equals(bssid) == false) {
			
			final AtomicBoolean isZonaGratis = new AtomicBoolean(false);
			
			final Object lock = new Object();
			
			final AtomicBoolean isZonaGratisAlreadyExecuted = new AtomicBoolean(false);			
			
			new AsyncTask<Void, Void, Void>() {
				
				protected Void doInBackground(Void... params) {
				
					try {
						
						MainStorage mStorage = getMainStorage();
						
						if(mStorage == null) {
							
							// A storage that is not ready counts as "not known" regardless of the
							// network's security.
							LogZg.debug(ZonaGratis.class, "[MainStorage] It is not Ready yet! Inside ZonaGratis.isZonaGratis(). Setting isZonaGratis to false, hardcoded.");
							isZonaGratis.set(false);
							
						} else {
						
							boolean storedAsZonaGratis = mStorage.getWifi().isThisNetworkZonaGratis(bssid);
							boolean isOpen = WifiSecurity.OPEN.equals(networkSecurity);
							
							LogZg.debug(this, "[Network List] - isZonaGratis(): " + bssid + " - (storedAsZonaGratis=" + storedAsZonaGratis + ";isOpen=" + isOpen + ")");			
							
							// Either condition is enough: an unknown open network still counts.
							isZonaGratis.set(storedAsZonaGratis || isOpen);							
						
						}
						
					} catch (SQLException e) {
						
						// The flag keeps false, and the signal below runs after the try, so the
						// waiting caller still wakes.
						LogZg.error("Error when trying to discover if " + bssid + " is ZG! " + e, e);
						
					}
					
					// Setting the flag inside the lock pairs with the waiter's check under the
					// same lock.
					synchronized (lock) {
						
						isZonaGratisAlreadyExecuted.set(true);
						
						LogZg.debug(this, "[Network List] - isZonaGratisAlreadyExecuted: " + isZonaGratisAlreadyExecuted.get());
						
						lock.notifyAll();
					
					}
					
					return (null);
					
				}
				
			}.execute();
			
			// Blocks until the background query has finished.
			synchronized (lock) {
			
				// Checking the flag before waiting handles a notify sent before wait() and
				// spurious wakeups.
				while(isZonaGratisAlreadyExecuted.get() == false) {
					
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// An interruption is logged and the wait continues until the query
						// finishes.
						LogZg.debug(ZonaGratis.class, "" + e, e);
					}
					
				}
			
			}
			
			LogZg.debug(ZonaGratis.class, "[Network List] - isZonaGratis: " + isZonaGratis.get());			
			
			r = isZonaGratis.get();
			
		}		
		
		return (r);
		
	}	
	
	/**
	 * Returns true when storage is not ready or the stored value is non-zero, and false when it is
	 * zero or the read throws SQLException.
	 */
	public static boolean isTermsOfUseAlreadyAccepted() {
	
		boolean r = false;
		
		try {
			
			MainStorage mStorage = getMainStorage();
			
			if(mStorage == null) {
				
				LogZg.debug(ZonaGratis.class, "[MainStorage] It is not Ready yet! Inside ZonaGratis.isTermsOfUseAlreadyAccepted(). Setting termsOfUse to true, hardcoded.");
				r = true;
				
			} else {
			
				if(mStorage.getAppStates().getTermsOfUseAlreadyAccepted() != 0) {
					
					r = true;
					
				} else {
					
					r = false;
					
				}
				
			}
			
		} catch (SQLException e1) {
			
		}
		
		// On SQLException r keeps its initial false.
		return (r);
		
	}
	
	/**
	 * Starts at true, so both a storage that is not ready and a SQLException report "already
	 * rated"; only a stored zero gives false.
	 */
	public static boolean isZgAlreadyRated() {
		
		boolean r = true;
		
		try {
			
			MainStorage mStorage = getMainStorage();
			
			if(mStorage == null) {
				
				LogZg.debug(ZonaGratis.class, "[MainStorage] It is not Ready yet! Inside ZonaGratis.isZgAlreadyRated(). Setting alreadyRated to true, hardcoded.");
				r = true;
				
			} else {
			
				if(mStorage.getAppStates().getRateZgAtAndroidMarket() != 0) {
					
					r = true;
					
				} else {
					
					r = false;
					
				}
				
			}
			
		} catch (SQLException e1) {
			
		}
		
		return (r);
		
	}
	
	/**
	 * True means already shared: a null BSSID, a null stored value, a read failure or a match all
	 * give true; an empty stored value gives false.
	 */
	public static boolean isZgConnectionAlreadyShared(final String bssidToCheck) {
		
		boolean r = true;
		
		try {
			
			if(bssidToCheck != null) {
				
				MainStorage mStorage = getMainStorage();
				
				if(mStorage == null) {
					
					LogZg.debug(ZonaGratis.class, "[MainStorage] It is not Ready yet! Inside ZonaGratis.isZgConnectionAlreadyShared(). Setting zgConnectionAlreadyShared to true, hardcoded.");
					r = true;
					
				} else {
				
					String zgsAlreadyConnected = mStorage.getAppStates().getZgsAlreadyConnected();
					
					LogZg.debug(ZonaGratis.class, "[ZGS] zgsAlreadyConnected: " + zgsAlreadyConnected);
					
					if(zgsAlreadyConnected == null) {
						
						r = true;
						
					} else if(zgsAlreadyConnected.equals("")) {
						
						r = false;
						
					} else {
										
						// Entries are joined by "<->". A list built from empty starts with a
						// separator, so "<->a<->b" splits to "", "a", "b"; the empty first element
						// never matches a real BSSID.
						String[] zgs = zgsAlreadyConnected.split("<->");
						
						// A stored value made only of separators splits to no elements and counts
						// as already shared.
						if(zgs.length == 0) {
							
							r = true;
							
						} else {							
							
							r = false;
							
							for(int i = 0; i < zgs.length; i++) {
								
								String zg = zgs[i];
								
								if(zg.equals(bssidToCheck)) {
									
									r = true;
									
									// Jumping i to the length ends the loop at the first match,
									// like a break.
									i = zgs.length;
									
								}
								
							}
							
						}
					
					}
				
				}
				
			}
			
		} catch (SQLException e1) {
			
			// A read failure reports "already shared".
			r = true;			
			
		}
		
		return (r);
		
	}
	
	/**
	 * Appends the BSSID to the separator-joined list and stores it; nothing is written when the
	 * BSSID is null, the storage is not ready, the stored value is null or SQLException is thrown.
	 */
	public static void insertZgConnectionAlreadyShared(final String bssidToInsert) {
	
		try {
			
			if(bssidToInsert != null) {
			
				MainStorage mStorage = getMainStorage();
				
				if(mStorage == null) {
					
					LogZg.debug(ZonaGratis.class, "[MainStorage] It is not Ready yet! Inside ZonaGratis.insertZgConnectionAlreadyShared(). Do not insert this BSSID to zgsAlreadyConnected.");
					
				} else {								
					
					String zgsAlreadyConnected = mStorage.getAppStates().getZgsAlreadyConnected();
					
					if(zgsAlreadyConnected != null) {
						
						// Starting from an empty list gives "<->" plus the BSSID, which the split
						// in isZgConnectionAlreadyShared reads back as an empty element and the
						// BSSID.
						zgsAlreadyConnected = zgsAlreadyConnected.concat("<->").concat(bssidToInsert);
						
						// Past 100000 characters the whole list, including the new BSSID, is reset
						// to empty.
						if(zgsAlreadyConnected.length() > 100000) {
							
							zgsAlreadyConnected = "";
							
						}
						
						mStorage.getAppStates().updateZgsAlreadyConnectedWhenPossible(zgsAlreadyConnected);
						
						LogZg.debug(ZonaGratis.class, "[ZGS] zgsAlreadyConnected: " + zgsAlreadyConnected);						
						
					}
					
				}
				
			}
			
		} catch (SQLException e1) {
			
		}
		
	}
	
	/**
	 * Same waiting pattern; accountSync is created after wifiEngine.
	 */
	public static AccountSync getAccountSync() {

		long time = 5000;

		while (instance.accountSync == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting accountSync to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - AccountSync");
			System.exit(0);
		}

		return instance.accountSync;

	}
	
	/**
	 * Same waiting pattern as the other component getters.
	 */
	public static InfoMessage getInfoMessage() {
		
		long time = 5000;

		while (instance.infoMessage == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting infoMessage to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - InfoMessage");
			System.exit(0);
		}

		return instance.infoMessage;
		
	}
	
	/**
	 * Same waiting pattern as the other component getters.
	 */
	public static DownloadApk getDownloadApk() {
		
		long time = 5000;

		while (instance.downloadApk == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting downloadApk to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - DownloadApk");
			System.exit(0);
		}

		return instance.downloadApk;
		
	}
	
	/**
	 * Same waiting pattern; facebookApi is built with the shared handler.
	 */
	public static FacebookApi getFacebookApi() {
		
		long time = 5000;

		while (instance.facebookApi == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting facebookApi to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - FacebookApi");
			System.exit(0);
		}

		return instance.facebookApi;
		
	}
	
	/**
	 * Same waiting pattern; settings is the last component created before the listeners.
	 */
	public static Settings getSettings() {
		
		long time = 5000;

		while (instance.settings == null && time > 0) {
			try {
				time -= getSafeSleep().sleep(100);
				LogZg.debug(ZonaGratis.class, "Waiting settings to be ready...");
			} catch (InterruptedException e) {
				LogZg.debug(ZonaGratis.class, "" + e, e);
			}
		}
		
		if(time <= 0) {
			LogZg.error(MainStorage.class, "[ZonaGratis] SYSTEM.EXIT(0)...!!! - settings");
			System.exit(0);
		}

		return instance.settings;
		
	}

}
