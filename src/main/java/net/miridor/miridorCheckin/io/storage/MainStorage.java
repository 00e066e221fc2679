/*
 * Manages the app's SQLite database, named "zg", whose schema version comes from a string
 * resource. On a fresh install onCreate builds the wifi and app_states tables, inserts the single
 * app_states row, and then replays every migration from version 1. onUpgrade copies that row into
 * ContentValues, has migrateToNextVersion add columns, tables and new default values one version
 * at a time, and writes the row back. Atomic flags track open, closed and a destroy-process
 * request, which closingDb raises when a lock never clears. The table helpers are built with this
 * instance and are reached through the getters.
 */
package net.miridor.miridorCheckin.io.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.database.ExtendedWifiBean;
import net.miridor.miridorCheckin.util.LogZg;

public class MainStorage extends SQLiteOpenHelper {
	/**
	 * Set only by onCreate, so it is true only in a process that created the database from
	 * scratch.
	 */
	private AtomicBoolean 			itWasTheFirstTime 	= new AtomicBoolean(false);
	/**
	 * Zero means "not yet known"; openingDb fills it once from the opened database, and
	 * isNewerOrEqualVersion compares against it.
	 */
	private AtomicInteger	 		currentVersion 		= new AtomicInteger(0);
	/**
	 * Table helpers receive this helper at construction, before the constructor body has stored
	 * the context.
	 */
	private TokensControl			tokensControl 		= new TokensControl(this);
	private ConnectionAttempts		connectionAttempts 	= new ConnectionAttempts(this);
	private AppStates				appStates 			= new AppStates(this);
	private Wifi					wifi 				= new Wifi(this);
	/**
	 * dbReady and dbClosed let openingDb and closingDb skip repeated work; resetControlables
	 * clears them together with destroyProcess.
	 */
	private AtomicBoolean			dbReady			  	= new AtomicBoolean(false);
	private AtomicBoolean			dbClosed				= new AtomicBoolean(false);
	/**
	 * Raised by closingDb when the lock never clears; it is only exposed through
	 * getDestroyProcess.
	 */
	private AtomicBoolean			destroyProcess			= new AtomicBoolean(false);
	//
	// PURCHASE HISTORY TABLE
	//

	public static final String PURCHASE_HISTORY_TABLE_NAME					= "history";

	/**
	 * Primary key of the history table created in the step to version 13.
	 */
	public static final String HISTORY_ORDER_UUID_COL						= "_uuid";
	public static final String HISTORY_ORDER_ID_COL							= "_id";
	public static final String HISTORY_PRODUCT_ID_COL						= "productId";
	public static final String HISTORY_STATE_COL							= "state";
	public static final String HISTORY_PURCHASE_TIME_COL					= "purchaseTime";
	public static final String HISTORY_DEVELOPER_PAYLOAD_COL				= "developerPayload";

	/**
	 * Listed in this order, which is not the column order used in the CREATE TABLE statement.
	 */
	public static final String[] HISTORY_COLUMNS =
		{
		MainStorage.HISTORY_ORDER_UUID_COL,
		MainStorage.HISTORY_ORDER_ID_COL,
		MainStorage.HISTORY_PRODUCT_ID_COL,
		MainStorage.HISTORY_STATE_COL,
		MainStorage.HISTORY_PURCHASE_TIME_COL,
		MainStorage.HISTORY_DEVELOPER_PAYLOAD_COL
		};

	//
	// ITEMS PURCHASED
	//

	public static final String PURCHASED_ITEMS_TABLE_NAME					= "purchased";

	/**
	 * Primary key of the purchased table, so each product id has at most one row.
	 */
	public static final String PURCHASED_PRODUCT_ID_COL						= "_id";
	public static final String PURCHASED_QUANTITY_COL  						= "quantity";

	public static final String[] PURCHASED_COLUMNS =
		{
		MainStorage.PURCHASED_PRODUCT_ID_COL,
		MainStorage.PURCHASED_QUANTITY_COL
		};
	private Context context;

	/**
	 * Integer.valueOf throws NumberFormatException if the resource text is not a plain integer.
	 */
	private static int getDatabaseVersion(Context context){
		return Integer.valueOf(context.getString(R.string.databaseVersion));
	}



	public boolean itWasTheFirstTime(){
		return itWasTheFirstTime.get();
	}

	public MainStorage(Context context) {
		// No cursor factory is given, so the platform default is used.
		super(context, "zg", null, getDatabaseVersion(context));
		LogZg.debug(MainStorage.class, "[MainStorage] MainStorage constructor");
		this.context = context;
	}

	@Override
	public void close() {
		LogZg.debug(MainStorage.class, "[MainStorage] close() is being EXECUTED!");
		closingDb();
		LogZg.debug(MainStorage.class, "[MainStorage] close() was EXECUTED!");
	}

	public synchronized void closingDb() {
		if(!dbClosed.get()) {
			LogZg.debug(MainStorage.class, "[MainStorage] closingDb is being EXECUTED!");
			// getWritableDatabase opens the database if it is not open yet, which runs onOpen
			// before the close below.
			SQLiteDatabase db = getWritableDatabase();
			long lockWait = 500L;
			// Waits up to about 500 ms, subtracting whatever each sleep call returns. If each call
			// returns 100, the loop ends after five passes while the lock is held.
			while((db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) && lockWait > 0){
				try {
					LogZg.debug(MainStorage.class, "[MainStorage] DB is LOCKED! Wait to see if the dbAction ends...!!!");
					lockWait -= ZonaGratis.getSafeSleep().sleep(100);
				} catch (InterruptedException e) {}
			}
			boolean wasExecuted = true;
			// The close is skipped entirely here, yet dbClosed is still set at the end, so later
			// calls do nothing.
			if(lockWait <= 0) {
				LogZg.error(MainStorage.class, "[MainStorage] DESTOYING OUR PROCESS BECAUSE DB IS LOCKED...!!!");
				destroyProcess.set(true);
				wasExecuted = false;
			}
			else {
				boolean wasSuccess = false;
				// Closing fails while a cursor is still open, so retry for a while
				long closeWait = 1000;
				// Retries super.close() with a budget of 1000, reduced by each sleep's return
				// value. An interrupted sleep leaves the budget unchanged and the loop tries
				// again.
				while(!wasSuccess && closeWait > 0){
					try {
						super.close();
						wasSuccess = true;
						LogZg.debug(MainStorage.class, "[MainStorage] MainStorage.super.closingDb() was executed SUCCESSFUL!");
					}
					catch(Exception e) {
						LogZg.error(MainStorage.class, "[MainStorage] An exception occurred during MainStorage.super.closingDb(). This should be because there is a cursor opened! Wait and try again!");
						try {
							closeWait -= ZonaGratis.getSafeSleep().sleep(100);
							if(closeWait <= 0){
								wasExecuted = false;
							}
						}catch (InterruptedException e1) {}
					}
				}
				// wasExecuted is false only when the retry budget ran out.
				if(!wasExecuted){
					LogZg.error(MainStorage.class, "[MainStorage] MainStorage.super.closingDb() was NOT EXECUTED! This is BAD NEWS...!!!");
				}
			}
			dbClosed.set(true);
			LogZg.debug(MainStorage.class, "[MainStorage] closingDb was EXECUTED!");
		}
		else {
			LogZg.debug(MainStorage.class, "[MainStorage] MainStorage was already closed...!!!");
		}

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		LogZg.debug(MainStorage.class, "[MainStorage] onOpen() is being EXECUTED!");
		openingDb(db);
		LogZg.debug(MainStorage.class, "[MainStorage] onOpen() was EXECUTED!");
	}

	public synchronized void openingDb(SQLiteDatabase db) {
		// A second open is only logged, so super.onOpen and the version capture run once until
		// resetControlables clears dbReady.
		if(dbReady.get()) {
			LogZg.debug(MainStorage.class, "[MainStorage] MainStorage was already opened...!!!");
		} 
		else {
			LogZg.debug(MainStorage.class, "[MainStorage] openingDb is being EXECUTED! (isReadOnly? " + db.isReadOnly() + ")");
			super.onOpen(db);
			// SQLiteOpenHelper calls onOpen after onCreate or onUpgrade has finished, so the
			// version stored here is the post-migration one.
			if(currentVersion.get() == 0) {
				currentVersion.set(db.getVersion());
			}
			dbReady.set(true);
			// Clearing dbClosed lets a later closingDb run its full close again.
			dbClosed.set(false);
			LogZg.debug(MainStorage.class, "[MainStorage] openingDb was EXECUTED!");
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		itWasTheFirstTime.set(true);
		LogZg.debug(MainStorage.class, "[MainStorage] onCreate()");
		// The five %s placeholders are filled from ExtendedWifiBean.NO_LOCALIZATION_INFO. The
		// three REAL defaults use the value itself and the two INT defaults use its intValue().
		String sqlWifi = String.format("CREATE TABLE wifi (" +
				"mac TEXT PRIMARY KEY, " +
				"ssid TEXT NOT NULL, " +
				"status TEXT NOT NULL, " +
				"password TEXT NOT NULL, " +
				"crypt_type TEXT NOT NULL, " +
				"owner_list TEXT NOT NULL, " +
				"latitude REAL DEFAULT 0.0, " +
				"longitude REAL DEFAULT 0.0, " +
				"accuracy REAL DEFAULT %s, " +
				"speed REAL DEFAULT %s, " +
				"altitude REAL DEFAULT %s, " +
				"link_speed_in_mbps INT DEFAULT %s, " +
				"power_in_rssi INT DEFAULT %s, " +
				"times_scanned INT DEFAULT 0, " +
				"last_scanned_timestamp INT DEFAULT 0, " +
				"number_of_invalid_attempts INT DEFAULT 0, " +
				"last_password_update_timestamp INT DEFAULT 0, " +
				"last_attempt_timestamp INT DEFAULT 0, " +
				"last_valid_connection_timestamp INT DEFAULT 0, " +
				"already_sent_to_server INT DEFAULT 0, " +
				"extra_info TEXT DEFAULT ''" +
		");", ExtendedWifiBean.NO_LOCALIZATION_INFO, ExtendedWifiBean.NO_LOCALIZATION_INFO, 
		ExtendedWifiBean.NO_LOCALIZATION_INFO, ExtendedWifiBean.NO_LOCALIZATION_INFO.intValue(), 
		ExtendedWifiBean.NO_LOCALIZATION_INFO.intValue());

		db.execSQL(sqlWifi);
		db.execSQL(
				"CREATE TABLE app_states (" +
						"clock_server_difference_in_millis INT DEFAULT 0, " +
						"last_synchronization_timestamp INT DEFAULT 0, " +
						"session_id TEXT DEFAULT '', " +
						"extra_info TEXT DEFAULT ''" +
				"); ");
		// The only app_states row. onUpgrade reads the first row and updates with no WHERE clause,
		// so it relies on this table holding a single row.
		ContentValues values = new ContentValues();
		values.put("clock_server_difference_in_millis", 0);
		values.put("last_synchronization_timestamp", 0);
		values.put("session_id", "");
		values.put("extra_info", "");
		db.insertOrThrow("app_states", null, values);
		// Replays every migration from 1 up to the resource version, so a fresh install ends with
		// the same schema as an upgraded one. onUpgrade then reads the row inserted just above.
		onUpgrade(db, 1, getDatabaseVersion(context));
		LogZg.debug(MainStorage.class, "[MainStorage] end of onCreate()");
	}


	/**
	 * Applies the single step from version to version+1; a target not listed below does nothing.
	 * Each step adds its columns and puts matching defaults into appStatesValues, which onUpgrade
	 * writes back after the last step.
	 */
	public void migrateToNextVersion(SQLiteDatabase db, int version, ContentValues appStatesValues){
		int newVersion = version+1;
		LogZg.debug(this, "[UPGRADE] - Migrating from " +version+" to " + newVersion);
		if (newVersion==2) {

			db.execSQL("ALTER TABLE app_states ADD COLUMN terms_of_use_already_accepted INT DEFAULT 0");
			db.execSQL("ALTER TABLE app_states ADD COLUMN network_bssid_to_be_removed TEXT DEFAULT ''");

			appStatesValues.put("terms_of_use_already_accepted", 0);
			appStatesValues.put("network_bssid_to_be_removed", "");

		} else if (newVersion==3) {

			db.execSQL("ALTER TABLE app_states ADD COLUMN welcome_to_zg_read INT DEFAULT 0");

			appStatesValues.put("welcome_to_zg_read", 0);

		} else if (newVersion==4) {

			db.execSQL("ALTER TABLE app_states ADD COLUMN current_url_version TEXT DEFAULT ''");

			// A fresh value comes from the current resource rather than from the column default.
			appStatesValues.put("current_url_version", context.getString(R.string.html5CurrentUrlVersion));

		} else if (newVersion==5) {

			db.execSQL("ALTER TABLE app_states ADD COLUMN current_apk_version INT DEFAULT 0");

			// If the package lookup fails, only a log is written and the key stays absent. The
			// update then leaves the column at its ALTER default of 0.
			try {
				appStatesValues.put("current_apk_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				LogZg.error(MainStorage.class, "[MainStorage] " + e, e);
			}

		} else if (newVersion==6) {

			// tokens_control gets exactly one row, starting at page 1 and index -1, stamped with
			// the install or upgrade time.
			db.execSQL("CREATE TABLE tokens_control (" +
					"current_page INT NOT NULL, " +
					"last_index INT NOT NULL, " +
					"last_update_of_old_tokens_timestamp INT NOT NULL);"
					);

			ContentValues values = new ContentValues();
			values.put("current_page", 1);
			values.put("last_index", -1);
			values.put("last_update_of_old_tokens_timestamp", System.currentTimeMillis());
			db.insertOrThrow("tokens_control", null, values);

		} else if (newVersion==7) {

			db.execSQL("ALTER TABLE app_states ADD COLUMN next_accounts_sync_timestamp INT DEFAULT 0");
			db.execSQL("ALTER TABLE app_states ADD COLUMN last_bssid_used_to_notify_zg_available TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE app_states ADD COLUMN last_bssid_used_to_sync_accounts TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE app_states ADD COLUMN facebook_button_like_pressed INT DEFAULT 0");

			appStatesValues.put("next_accounts_sync_timestamp", 0);
			appStatesValues.put("last_bssid_used_to_notify_zg_available", "");
			appStatesValues.put("last_bssid_used_to_sync_accounts", "");
			appStatesValues.put("facebook_button_like_pressed", 0);

		} else if (newVersion==8) {

			db.execSQL("ALTER TABLE app_states ADD COLUMN rate_zg_at_android_market INT DEFAULT 0");
			db.execSQL("ALTER TABLE app_states ADD COLUMN next_info_message_timestamp INT DEFAULT 0");

			appStatesValues.put("rate_zg_at_android_market", 0);
			appStatesValues.put("next_info_message_timestamp", 0);

		} else if (newVersion==9) {
			db.execSQL("ALTER TABLE app_states ADD COLUMN zgs_already_connected TEXT DEFAULT ''");
			appStatesValues.put("zgs_already_connected", "");

		} else if (newVersion==10) {

			db.execSQL("ALTER TABLE app_states ADD COLUMN next_download_apk_timestamp INT DEFAULT 0");
			db.execSQL("ALTER TABLE app_states ADD COLUMN last_downloaded_apk_name TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE app_states ADD COLUMN c2dm_registration_id TEXT DEFAULT ''");

			appStatesValues.put("next_download_apk_timestamp", 0);
			appStatesValues.put("last_downloaded_apk_name", "");
			appStatesValues.put("c2dm_registration_id", "");
		} else if (newVersion==11) {
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_service INT DEFAULT 1");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_service_notification_new_connection INT DEFAULT 1");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_service_notification_info_message INT DEFAULT 1");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_service_notification_account_sync INT DEFAULT 1");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_service_notification_download_apk INT DEFAULT 2");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_accounts_synchronization INT DEFAULT 1");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_vibrate_notification INT DEFAULT 1");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_sound_notification INT DEFAULT 2");

			appStatesValues.put("settings_service", 1);
			appStatesValues.put("settings_service_notification_new_connection", 1);
			appStatesValues.put("settings_service_notification_info_message", 1);
			appStatesValues.put("settings_service_notification_account_sync", 1);
			appStatesValues.put("settings_service_notification_download_apk", 2);
			appStatesValues.put("settings_accounts_synchronization", 1);
			appStatesValues.put("settings_vibrate_notification", 1);
			appStatesValues.put("settings_sound_notification", 2);
		} else if(newVersion==12) {
			// Only a table is created here and no app_states value is added.
			db.execSQL("CREATE TABLE connection_attempts (" +
					"mac TEXT NOT NULL, " +
					"timestamp INT NOT NULL, " +
					"success INT NOT NULL, " +
					"lon REAL NOT NULL, " +
					"lat REAL NOT NULL, " +
					"accur REAL NOT NULL, " +
					"ssid TEXT NOT NULL"+
					");"
					);
		} else if(newVersion==13) {
			//
			// History of purchases stuff
			//
			db.execSQL("CREATE TABLE history("+
					HISTORY_ORDER_UUID_COL + " TEXT PRIMARY KEY, "+
					HISTORY_ORDER_ID_COL + " TEXT, "+
					HISTORY_STATE_COL + " INTEGER, "+
					HISTORY_PRODUCT_ID_COL + " TEXT, "+
					HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "+
					HISTORY_PURCHASE_TIME_COL + " INTEGER)"
					);
			db.execSQL("CREATE TABLE purchased("+
					PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "+
					PURCHASED_QUANTITY_COL + " INTEGER)"
					);
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_buy_pro INT DEFAULT 2");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_show_ads INT DEFAULT 1");
			db.execSQL("ALTER TABLE app_states ADD COLUMN settings_restore_transactions INT DEFAULT 2");

			appStatesValues.put("settings_buy_pro", 2);
			appStatesValues.put("settings_show_ads", 1);
			appStatesValues.put("settings_restore_transactions", 2);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int version, int newVersion) {		
		LogZg.debug(this, "[UPGRADE] - onUpgrade(). Actual Version: " + db.getVersion());
		// Reads every column of app_states; only the first row is used.
		Cursor appStatesCursor = db.query("app_states", null, null, null, null, null, null);
		try {
			if (appStatesCursor.moveToNext()) {
				ContentValues appStatesValues;
				// The extraction is given the old version, so it can read only the columns that
				// exist before migrating.
				appStatesValues = AppStates.extractAppStatesContentValueFromCursor(version, appStatesCursor);
				// Runs one step per version. For example, version 10 and newVersion 13 call
				// migrateToNextVersion with 10, 11 and 12, which reach 11, 12 and 13.
				for (int appStatesMigrating=version;appStatesMigrating<newVersion;appStatesMigrating+=1){
					migrateToNextVersion(db, appStatesMigrating, appStatesValues);
				}
				// A null WHERE clause updates every app_states row with the accumulated values.
				db.update("app_states", appStatesValues, null, null);
				LogZg.debug(this, "[UPGRADE] - Upgrade complete!");
			}else{
				// With no app_states row, no migration step runs at all, so no columns or tables
				// are added.
				LogZg.error(this, "[UPGRADE] - There was an error when we were updating...");
			}
		}
		finally{
			// The finally block closes the cursor even when a migration statement throws.
			appStatesCursor.close();
		}
	}

	public static boolean isEmpty(String string){
		return (string == null || string.equals(""));
	}

	/**
	 * defaultValue must be non-null, since equals is called on it; a null value counts as empty.
	 */
	public static<T> boolean isEmpty(T value, T defaultValue) {
		return (value == null || defaultValue.equals(value));
	}

	/**
	 * Keeps oldString only when newString is empty and oldString is not. ("", "abc") gives "abc",
	 * while ("", "") and ("x", "abc") give newString.
	 */
	public static String chooseTheBestString(String newString, String oldString) {
		return (isEmpty(newString) && !isEmpty(oldString) ? oldString : newString);
	}

	/**
	 * Same rule as chooseTheBestString, with "empty" meaning null or equal to defaultValue. (0, 5,
	 * 0) gives 5 and (3, 5, 0) gives 3.
	 */
	public static<T> T chooseTheBest(T newValue, T oldValue, T defaultValue) {
		return (isEmpty(newValue, defaultValue) && !isEmpty(oldValue, defaultValue) ? oldValue : newValue);
	}

	public boolean isNewerOrEqualVersion(int versionExpected) {
		// Returns false while currentVersion is still 0, that is, before openingDb has run.
		return (currentVersion.get() >= versionExpected);
	}

	public TokensControl getTokensControl(){
		return this.tokensControl;
	}

	public ConnectionAttempts getConnectionAttempts() {
		return connectionAttempts;
	}

	public Wifi getWifi(){
		return wifi;
	}

	public AppStates getAppStates(){
		return appStates;
	}

	public boolean isReady(){
		return dbReady.get();
	}

	public boolean isClosed(){
		return dbClosed.get();
	}

	/**
	 * Resets the ready, closed and destroy-process flags.
	 */
	public void resetControlables() {
		// After this reset the next openingDb runs its full open path and records the version
		// again.
		LogZg.debug(MainStorage.class,"[MainStorage] Main storage controlable variables were RESET!");
		dbReady.set(false);
		dbClosed.set(false);
		destroyProcess.set(false);
	}

	/**
	 * Returns the live flag itself, so callers see later changes made by closingDb and
	 * resetControlables and can set it too.
	 */
	public AtomicBoolean getDestroyProcess() {
		return destroyProcess;
	}


}
