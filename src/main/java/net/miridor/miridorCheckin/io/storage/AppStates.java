/*
 * Reads and writes a single-row SQLite table "app_states" and two billing tables, "history" and
 * "purchased", checking the schema version with MainStorage.isNewerOrEqualVersion before touching
 * any column added after version 1. When the schema is older, a getter returns a fixed default
 * instead. Instance methods do their database work inside an anonymous DoWithDatabase. Reads go
 * through StorageUtil.doWithDatabase, which can throw SQLException, and writes go through
 * doWithDatabaseWhenPossible. A few values are kept in instance fields: an update method sets the
 * field before issuing its write, and the getter returns a non-null field without a query. A
 * purchase enters through updatePurchase as a history row, and the product's recomputed quantity
 * then goes to the purchased table and to the in-memory list that getAllPurchasedItems returns.
 */
package net.miridor.miridorCheckin.io.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.vending.billing.google.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.bean.database.AppStatesBean;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * Holds one MainStorage, which supplies both the database access for StorageUtil and the schema
 * version that gates each column.
 */
public class AppStates
{
	private MainStorage mainStorage;

	/**
	 * Each string cache uses null to mean "not loaded", so a column that really holds NULL, or a
	 * table without a row, leads to a fresh query on every getter call.
	 */
	private String		currentUrlVersionCached			= null;

	/**
	 * Boxed so that null can mark "not loaded yet". Once getTermsOfUseAlreadyAccepted has set it,
	 * that method never queries again.
	 */
	private Integer		alreadyAcceptedCached			= null;

	/**
	 * Filled by updateLastSyncTimestampWhenPossible or by the first successful
	 * getLastSyncTimestamp, which stores 0 when app_states has no row.
	 */
	private Long		lastSyncTimestampCached			= null;

	/**
	 * Set to "" when app_states has no row. Only null triggers a query, so that empty string then
	 * stays cached.
	 */
	private String		sessionIdCached					= null;

	/**
	 * Filled from the database by getZgsAlreadyConnected or directly by
	 * updateZgsAlreadyConnectedWhenPossible, and never cleared by this class.
	 */
	private String		zgsAlreadyConnectedCached		= null;

	/**
	 * Filled the same way by getLastDownloadedApkName and its update method; passing null to the
	 * update method makes the next getter call query again.
	 */
	private String		lastDownloadedApkNameCached		= null;
	/**
	 * Cache for the registration id, with the same null-means-query rule as the other string
	 * caches.
	 */
	private String		C2DMRegistrationIdCached		= null;

	/**
	 * Each entry maps "_id" to a product id and "quantity" to its count as a decimal string,
	 * mirroring a row of the purchased table. getAllPurchasedItems returns this same list object,
	 * not a copy.
	 */
	private ArrayList<Map<String, String>>	inAppPurchasedItemsCached	= new ArrayList<Map<String, String>>();

	public AppStates(MainStorage mainStorage)
	{
		this.mainStorage = mainStorage;
	}

	/**
	 * Copies the app_states columns of the cursor's current row into a ContentValues, adding
	 * column groups cumulatively by schema version. The caller must position the cursor on a row,
	 * and the cursor must contain every column of the version passed. Example: version 4 yields
	 * the four version-1 columns plus terms_of_use_already_accepted and current_url_version, six
	 * keys in all. Versions 3, 6 and 12 add nothing, and a version below 1 yields an empty
	 * ContentValues. The cursor is only read, never moved.
	 */
	public static ContentValues extractAppStatesContentValueFromCursor(int current_version, Cursor c)
	{
		// The bean only carries each value from the cursor getter to ContentValues.put and is
		// discarded when the method returns.
		AppStatesBean bean = new AppStatesBean();
		ContentValues ctv = new ContentValues();

		if (current_version >= 1)
		{
			// Each column goes through AppStatesBean, so it is read with the cursor getter used
			// here and stored with that type, except last_synchronization_timestamp, which is
			// stored straight from the cursor as a long.
			bean.setClock_server_difference_in_millis(c.getInt(c.getColumnIndex("clock_server_difference_in_millis")));
			bean.setLast_synchronization_timestamp(c.getInt(c.getColumnIndex("last_synchronization_timestamp")));
			bean.setSession_id(c.getString(c.getColumnIndex("session_id")));
			bean.setExtra_info(c.getString(c.getColumnIndex("extra_info")));

			ctv.put("clock_server_difference_in_millis", bean.getClock_server_difference_in_millis());
			ctv.put("last_synchronization_timestamp", c.getLong(c.getColumnIndex("last_synchronization_timestamp")));
			ctv.put("session_id", bean.getSession_id());
			ctv.put("extra_info", bean.getExtra_info());
		}

		// Every later block only adds keys, so the result for a higher version holds all keys of
		// every lower version.
		if (current_version >= 2)
		{
			bean.setTerms_of_use_already_accepted(c.getInt(c.getColumnIndex("terms_of_use_already_accepted")));
			ctv.put("terms_of_use_already_accepted", bean.getTerms_of_use_already_accepted());
		}

		if (current_version >= 4)
		{
			bean.setCurrent_url_version(c.getString(c.getColumnIndex("current_url_version")));
			ctv.put("current_url_version", bean.getCurrent_url_version());
		}

		if (current_version >= 5)
		{
			bean.setCurrent_apk_version(c.getInt(c.getColumnIndex("current_apk_version")));
			ctv.put("current_apk_version", bean.getCurrent_apk_version());
		}

		// Version 7 adds one timestamp, read with getLong so it keeps its full 64-bit value, and
		// two string columns.
		if (current_version >= 7)
		{
			bean.setNext_accounts_sync_timestamp(c.getLong(c.getColumnIndex("next_accounts_sync_timestamp")));
			bean.setLast_bssid_used_to_notify_zg_available(c.getString(c.getColumnIndex("last_bssid_used_to_notify_zg_available")));
			bean.setLast_bssid_used_to_sync_accounts(c.getString(c.getColumnIndex("last_bssid_used_to_sync_accounts")));

			ctv.put("next_accounts_sync_timestamp", bean.getNext_accounts_sync_timestamp());
			ctv.put("last_bssid_used_to_notify_zg_available", bean.getLast_bssid_used_to_notify_zg_available());
			ctv.put("last_bssid_used_to_sync_accounts", bean.getLast_bssid_used_to_sync_accounts());
		}

		// Version 8 adds an integer flag and a second timestamp. These are the columns that
		// getRateZgAtAndroidMarket and getNextInfoMessageTimestamp require.
		if (current_version >= 8)
		{
			bean.setRate_zg_at_android_market(c.getInt(c.getColumnIndex("rate_zg_at_android_market")));
			bean.setNext_info_message_timestamp(c.getLong(c.getColumnIndex("next_info_message_timestamp")));

			ctv.put("rate_zg_at_android_market", bean.getRate_zg_at_android_market());
			ctv.put("next_info_message_timestamp", bean.getNext_info_message_timestamp());
		}

		if (current_version >= 9)
		{
			bean.setZgs_already_connected(c.getString(c.getColumnIndex("zgs_already_connected")));

			ctv.put("zgs_already_connected", bean.getZgs_already_connected());
		}

		// Version 10 adds the download timestamp, the last APK name and the registration id. All
		// three are gated on version 10 by their getters and update methods below.
		if (current_version >= 10)
		{
			bean.setNext_download_apk_timestamp(c.getLong(c.getColumnIndex("next_download_apk_timestamp")));
			bean.setLast_downloaded_apk_name(c.getString(c.getColumnIndex("last_downloaded_apk_name")));
			bean.setC2dm_registration_id(c.getString(c.getColumnIndex("c2dm_registration_id")));

			ctv.put("next_download_apk_timestamp", bean.getNext_download_apk_timestamp());
			ctv.put("last_downloaded_apk_name", bean.getLast_downloaded_apk_name());
			ctv.put("c2dm_registration_id", bean.getC2dm_registration_id());
		}

		// Version 11 adds the eight settings_ integers, matching the threshold every settings
		// getter and update method below checks.
		if (current_version >= 11)
		{
			bean.setSettings_service(c.getInt(c.getColumnIndex("settings_service")));
			bean.setSettings_service_notification_new_connection(c.getInt(c.getColumnIndex("settings_service_notification_new_connection")));
			bean.setSettings_service_notification_info_message(c.getInt(c.getColumnIndex("settings_service_notification_info_message")));
			bean.setSettings_service_notification_account_sync(c.getInt(c.getColumnIndex("settings_service_notification_account_sync")));
			bean.setSettings_service_notification_download_apk(c.getInt(c.getColumnIndex("settings_service_notification_download_apk")));
			bean.setSettings_accounts_synchronization(c.getInt(c.getColumnIndex("settings_accounts_synchronization")));
			bean.setSettings_vibrate_notification(c.getInt(c.getColumnIndex("settings_vibrate_notification")));
			bean.setSettings_sound_notification(c.getInt(c.getColumnIndex("settings_sound_notification")));

			ctv.put("settings_service", bean.getSettings_service());
			ctv.put("settings_service_notification_new_connection", bean.getSettings_service_notification_new_connection());
			ctv.put("settings_service_notification_info_message", bean.getSettings_service_notification_info_message());
			ctv.put("settings_service_notification_account_sync", bean.getSettings_service_notification_account_sync());
			ctv.put("settings_service_notification_download_apk", bean.getSettings_service_notification_download_apk());
			ctv.put("settings_accounts_synchronization", bean.getSettings_accounts_synchronization());
			ctv.put("settings_vibrate_notification", bean.getSettings_vibrate_notification());
			ctv.put("settings_sound_notification", bean.getSettings_sound_notification());
		}

		// Version 13 adds three more settings columns, the same threshold that updatePurchase and
		// getAllPurchasedItems require for the billing tables.
		if (current_version >= 13)
		{
			bean.setSettings_buy_pro(c.getInt(c.getColumnIndex("settings_buy_pro")));
			bean.setSettings_show_ads(c.getInt(c.getColumnIndex("settings_show_ads")));
			bean.setSettings_restore_transactions(c.getInt(c.getColumnIndex("settings_restore_transactions")));

			ctv.put("settings_buy_pro", bean.getSettings_buy_pro());
			ctv.put("settings_show_ads", bean.getSettings_show_ads());
			ctv.put("settings_restore_transactions", bean.getSettings_restore_transactions());
		}

		return ctv;
	}

	/**
	 * Updates the cache first, so getLastSyncTimestamp returns the new value at once without
	 * reading the database, whatever becomes of the write. This column exists from version 1, so
	 * no schema check is made.
	 */
	public void updateLastSyncTimestampWhenPossible(final long timestamp)
	{
		lastSyncTimestampCached = timestamp;

		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{

			@Override
			public void doWith(SQLiteDatabase db)
			{
				ContentValues values = new ContentValues();
				values.put("last_synchronization_timestamp", timestamp);

				// A null where clause updates every row of app_states. The getters only read the
				// first row. If the table is empty, update changes nothing and inserts no row.
				db.update("app_states", values, null, null);
			}
		});
	}

	/**
	 * Returns the cached value when present. Otherwise it reads the first row and caches the
	 * result, using 0 when the table is empty. A SQLException from the read propagates before the
	 * cache line runs, so the cache stays null and the next call tries again.
	 */
	public long getLastSyncTimestamp() throws SQLException
	{
		if (lastSyncTimestampCached != null)
		{
			return this.lastSyncTimestampCached;
		}

		// An anonymous class can only capture final locals, so the result leaves the callback
		// through this mutable AtomicLong box.
		final AtomicLong value = new AtomicLong();

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{

			@Override
			public void doWith(SQLiteDatabase db)
			{
				Cursor cursor = db.query("app_states",
					new String[] { "last_synchronization_timestamp" }, null, null, null, null, null);
				try
				{
					// Only the first row is read: on a fresh cursor, moveToNext moves to row 0, or
					// returns false when there is none.
					if (cursor.moveToNext())
					{
						value.set(cursor.getLong(cursor.getColumnIndex("last_synchronization_timestamp")));
					}
					else
					{
						value.set(0);
					}
				}
				finally
				{
					// Closing in finally releases the cursor even when a column getter throws.
					cursor.close();
				}
			}
		});

		this.lastSyncTimestampCached = value.get();

		return this.lastSyncTimestampCached;
	}

	/**
	 * Returns the cached session id, or reads it from the first row of app_states. A SQLException
	 * propagates and leaves the cache unchanged.
	 */
	public String getSessionId() throws SQLException
	{
		if (sessionIdCached != null)
		{
			return sessionIdCached;
		}

		// Starts as "" so that a table without rows yields an empty string rather than null. A
		// stored NULL comes back as null, and since null is not a cache hit, the next call queries
		// again.
		final AtomicReference<String> value = new AtomicReference<String>("");

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{

			@Override
			public void doWith(SQLiteDatabase db)
			{
				Cursor cursor = db.query(
					"app_states",
					new String[] { "session_id" },
					null, null, null, null, null);
				try
				{
					if (cursor.moveToNext())
					{
						value.set(cursor.getString(cursor.getColumnIndex("session_id")));
					}
				}
				finally
				{
					cursor.close();
				}
			}
		});

		this.sessionIdCached = value.get();

		return this.sessionIdCached;
	}

	/**
	 * Sets the cache before issuing the write, so getSessionId returns the new id immediately.
	 * Passing null makes the next getSessionId read the database.
	 */
	public void updateSessionIdWhenPossible(final String sessionId)
	{
		sessionIdCached = sessionId;

		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{

			@Override
			public void doWith(SQLiteDatabase db)
			{
				ContentValues values = new ContentValues();
				values.put("session_id", sessionId);

				db.update("app_states", values, null, null);
			}
		});
	}

	/**
	 * Reads and caches the terms-of-use flag. The holder starts at 1, so a database older than
	 * schema 2, which lacks the column, reports 1 without a query, while a schema-2 table with no
	 * row reports 0. A SQLException propagates and nothing is cached.
	 */
	public int getTermsOfUseAlreadyAccepted() throws SQLException
	{
		if ( alreadyAcceptedCached != null )
		{
			return alreadyAcceptedCached;
		}

		final AtomicInteger alreadyAccept = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(2))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "terms_of_use_already_accepted" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							alreadyAccept.set(cursor.getInt(cursor.getColumnIndex("terms_of_use_already_accepted")));
						}
						else
						{
							alreadyAccept.set(0);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		// Whatever value was found is cached from now on. Only
		// updateTermsOfUseAlreadyAcceptedWhenPossible changes the field afterwards.
		alreadyAcceptedCached = alreadyAccept.get();

		return alreadyAcceptedCached;
	}

	public void updateTermsOfUseAlreadyAcceptedWhenPossible()
	{
		// Sets the cache to 1 before the write is issued. The callback writes the field's value as
		// it is when the callback runs, which is this 1 unless the field is changed first.
		alreadyAcceptedCached = 1;

		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				// Below schema 2 the column does not exist, so the write is skipped, but the
				// cached 1 still holds for this instance.
				if (mainStorage.isNewerOrEqualVersion(2))
				{
					ContentValues values = new ContentValues();
					values.put("terms_of_use_already_accepted", alreadyAcceptedCached);

					db.update("app_states", values,
							null, null);
				}
			}
		});
	}

	/**
	 * The APK version is not cached, so a successful write is seen by the next
	 * getCurrentApkVersion call only once the callback has run.
	 */
	public void updateCurrentApkVersionWhenPossible(final int currentApkVersion)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(5))
				{
					ContentValues values = new ContentValues();
					values.put("current_apk_version", currentApkVersion);

					db.update("app_states", values,
							null, null);
				}
			}
		});
	}

	/**
	 * Caches the URL version before the write. Below schema 4 the write is skipped, but this
	 * instance still reports the new value from the cache.
	 */
	public void updateCurrentUrlVersionWhenPossible(final String currentUrlVersion)
	{
		currentUrlVersionCached = currentUrlVersion;

		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(4))
				{
					ContentValues values = new ContentValues();
					values.put("current_url_version", currentUrlVersion);

					db.update("app_states", values,
							null, null);
				}
			}
		});
	}

	/**
	 * Returns the cached URL version, or loads it. The callback writes straight into the cache
	 * field, so nothing is cached when the schema is below 4, the table is empty or the column is
	 * NULL, and each such call queries again. A SQLException is caught and null is returned.
	 */
	public String getCurrentUrlVersion()
	{
		String toRet = null;

		if (currentUrlVersionCached != null)
		{
			toRet = currentUrlVersionCached;
		}
		else
		{
			try
			{
				StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
				{
					public void doWith(SQLiteDatabase db)
					{
						if (mainStorage.isNewerOrEqualVersion(4))
						{
							Cursor cursor = db.query(
									"app_states",
									new String[] { "current_url_version" }, null, null, null,
									null, null);
							try
							{
								if (cursor.moveToNext())
								{
									currentUrlVersionCached = cursor.getString(cursor.getColumnIndex("current_url_version"));
								}
							}
							finally
							{
								cursor.close();
							}
						}
					}
				});
				// The callback has already filled the cache, so the cache field is the result
				// whether or not a row was found.
				toRet = currentUrlVersionCached;
			}
			catch (SQLException e)
			{
				// null is returned when the database can't be read
			}
		}

		return toRet;
	}

	/**
	 * Queries on every call with no cache. Returns 0 below schema 5 or when the table is empty,
	 * and lets SQLException propagate.
	 */
	public int getCurrentApkVersion() throws SQLException
	{
		final AtomicInteger currentApkVersion = new AtomicInteger(0);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(5))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "current_apk_version" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							currentApkVersion.set(cursor.getInt(cursor.getColumnIndex("current_apk_version")));
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return currentApkVersion.get();
	}

	/**
	 * Returns 0 when the schema is below 7 or the table has no row, otherwise the stored value.
	 * The value is not cached, and a SQLException propagates to the caller.
	 */
	public long getNextAccountsSyncTimestamp() throws SQLException
	{
		final AtomicLong timestamp = new AtomicLong(0);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{

			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(7))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "next_accounts_sync_timestamp" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							timestamp.set(cursor.getLong(cursor.getColumnIndex("next_accounts_sync_timestamp")));
						}
						else
						{
							timestamp.set(0);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return timestamp.get();
	}

	/**
	 * Write-only and uncached. Below schema 7 the callback does nothing, so the value is lost and
	 * the getter keeps returning 0.
	 */
	public void updateNextAccountsSyncTimestampWhenPossible(final long timestamp)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(7))
				{
					ContentValues values = new ContentValues();
					values.put("next_accounts_sync_timestamp", timestamp);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Never throws SQLException. Returns "nil" below schema 7 or with no row, the stored string
	 * (which may be null) otherwise, and "?" when the read fails. Callers can tell these cases
	 * apart by the two marker strings.
	 */
	public String getLastBssidUsedToNotifyZgAvailable()
	{
		try
		{
			// A one-element array serves as the mutable holder the anonymous class needs, the same
			// role the Atomic boxes play in other getters.
			final String[] bssid = { "nil" };

			StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
			{

				@Override
				public void doWith(SQLiteDatabase db)
				{
					if (mainStorage.isNewerOrEqualVersion(7))
					{
						Cursor cursor = db.query(
								"app_states",
								new String[] { "last_bssid_used_to_notify_zg_available" },
								null, null, null, null, null);
						try
						{
							if (cursor.moveToNext())
							{
								bssid[0] = cursor.getString(cursor.getColumnIndex("last_bssid_used_to_notify_zg_available"));
							}
							else
							{
								bssid[0] = "nil";
							}
						}
						finally
						{
							cursor.close();
						}
					}
				}
			});

			return bssid[0];
		}
		catch (SQLException e)
		{
			// The failure is logged at debug level with its stack trace and then replaced by the
			// "?" marker.
			LogZg.debug(AppStates.class, "It was not possible to get LastBssidUsedToNotifyZgAvailable, but I'll return '?': " + e, e);

			return "?";
		}
	}

	/**
	 * Uncached. Below schema 7 nothing is written, and getLastBssidUsedToNotifyZgAvailable keeps
	 * returning "nil".
	 */
	public void updateLastBssidUsedToNotifyZgAvailableWhenPossible(final String bssid)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(7))
				{
					ContentValues values = new ContentValues();
					values.put("last_bssid_used_to_notify_zg_available", bssid);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Works like getLastBssidUsedToNotifyZgAvailable, but for the accounts-sync column: "nil" for
	 * an old schema or no row, the stored string otherwise, and "?" after a logged SQLException.
	 */
	public String getLastBssidUsedToSyncAccounts()
	{
		try
		{
			final String[] bssid = { "nil" };

			StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
			{

				@Override
				public void doWith(SQLiteDatabase db)
				{
					if (mainStorage.isNewerOrEqualVersion(7))
					{
						Cursor cursor = db.query("app_states",
								new String[] { "last_bssid_used_to_sync_accounts" }, null,
								null, null, null, null);
						try
						{
							if (cursor.moveToNext())
							{
								bssid[0] = cursor.getString(cursor.getColumnIndex("last_bssid_used_to_sync_accounts"));
							}
							else
							{
								bssid[0] = "nil";
							}
						}
						finally
						{
							cursor.close();
						}
					}
				}
			});

			return bssid[0];
		}
		catch (SQLException e)
		{
			LogZg.debug(AppStates.class, "It was not possible to get LastBssidUsedToSyncAccounts, but I'll return '?': " + e, e);

			return "?";
		}
	}

	/**
	 * Writes the accounts-sync column of every app_states row. Below schema 7 it does nothing.
	 */
	public void updateLastBssidUsedToSyncAccountsWhenPossible(final String bssid)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(7))
				{
					ContentValues values = new ContentValues();
					values.put("last_bssid_used_to_sync_accounts", bssid);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Returns 0 below schema 8 or when there is no row, otherwise the stored integer. Nothing is
	 * cached, and a SQLException propagates.
	 */
	public int getRateZgAtAndroidMarket() throws SQLException
	{
		final AtomicInteger alreadyRated = new AtomicInteger(0);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(8))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "rate_zg_at_android_market" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							alreadyRated.set(cursor.getInt(cursor.getColumnIndex("rate_zg_at_android_market")));
						}
						else
						{
							alreadyRated.set(0);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return alreadyRated.get();
	}

	/**
	 * Stores the integer as given, with no range check. Below schema 8 the write is skipped.
	 */
	public void updateRateZgAtAndroidMarketWhenPossible(final int alreadyRated)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(8))
				{
					ContentValues values = new ContentValues();
					values.put("rate_zg_at_android_market", alreadyRated);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Same pattern as the other timestamp getters: 0 below schema 8 or with no row, otherwise the
	 * stored long read with getLong.
	 */
	public long getNextInfoMessageTimestamp() throws SQLException
	{
		final AtomicLong timestamp = new AtomicLong(0);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{

			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(8))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "next_info_message_timestamp" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							timestamp.set(cursor.getLong(cursor.getColumnIndex("next_info_message_timestamp")));
						}
						else
						{
							timestamp.set(0);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return timestamp.get();
	}

	/**
	 * Below schema 8 the write is skipped, so getNextInfoMessageTimestamp keeps returning 0.
	 */
	public void updateNextInfoMessageTimestampWhenPossible(final long timestamp)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(8))
				{
					ContentValues values = new ContentValues();
					values.put("next_info_message_timestamp", timestamp);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Declared to throw SQLException, but it catches that exception itself and returns null. As
	 * with the other string caches, nothing is cached, and the next call queries again, when the
	 * schema is below 9, the table is empty or the column is NULL.
	 */
	public String getZgsAlreadyConnected() throws SQLException
	{
		String toRet = null;

		if (zgsAlreadyConnectedCached != null)
		{
			toRet = zgsAlreadyConnectedCached;
		}
		else
		{
			try
			{
				StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
				{
					public void doWith(SQLiteDatabase db)
					{
						if (mainStorage.isNewerOrEqualVersion(9))
						{
							Cursor cursor = db.query(
									"app_states",
									new String[] { "zgs_already_connected" }, null, null, null,
									null, null);
							try
							{
								if (cursor.moveToNext())
								{
									zgsAlreadyConnectedCached = cursor.getString(cursor.getColumnIndex("zgs_already_connected"));
								}
							}
							finally
							{
								cursor.close();
							}
						}
					}
				});
				toRet = zgsAlreadyConnectedCached;
			}
			catch (SQLException e)
			{
				// null is returned when the database can't be read
			}
		}

		return toRet;
	}

	/**
	 * Caches before the write. Below schema 9 the write is skipped, but this instance still
	 * returns the new value from the cache.
	 */
	public void updateZgsAlreadyConnectedWhenPossible(final String zgsAlreadyConnected)
	{
		zgsAlreadyConnectedCached = zgsAlreadyConnected;

		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(9))
				{
					ContentValues values = new ContentValues();
					values.put("zgs_already_connected", zgsAlreadyConnected);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Returns 0 below schema 10 or with no row, otherwise the stored long. It is uncached and lets
	 * SQLException propagate.
	 */
	public long getNextDownloadApkTimestamp() throws SQLException
	{
		final AtomicLong timestamp = new AtomicLong(0);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(10))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "next_download_apk_timestamp" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							timestamp.set(cursor.getLong(cursor.getColumnIndex("next_download_apk_timestamp")));
						}
						else
						{
							timestamp.set(0);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return timestamp.get();
	}

	/**
	 * Below schema 10 nothing is written, so getNextDownloadApkTimestamp keeps returning 0.
	 */
	public void updateNextDownloadApkTimestampWhenPossible(final long timestamp)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(10))
				{
					ContentValues values = new ContentValues();
					values.put("next_download_apk_timestamp", timestamp);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Cached lookup with the same rules as getZgsAlreadyConnected: the schema must be at least 10,
	 * and a SQLException is caught and turned into a null result.
	 */
	public String getLastDownloadedApkName() throws SQLException
	{
		String toRet = null;

		if (lastDownloadedApkNameCached != null)
		{
			toRet = lastDownloadedApkNameCached;
		}
		else
		{
			try
			{
				StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
				{
					public void doWith(SQLiteDatabase db)
					{
						if (mainStorage.isNewerOrEqualVersion(10))
						{
							Cursor cursor = db.query(
									"app_states",
									new String[] { "last_downloaded_apk_name" }, null, null, null,
									null, null);
							try
							{
								if (cursor.moveToNext())
								{
									lastDownloadedApkNameCached = cursor.getString(cursor.getColumnIndex("last_downloaded_apk_name"));
								}
							}
							finally
							{
								cursor.close();
							}
						}
					}
				});
				toRet = lastDownloadedApkNameCached;
			}
			catch (SQLException e)
			{
				// null is returned when the database can't be read
			}
		}

		return toRet;
	}

	/**
	 * Caches first, then writes when the schema is at least 10. Passing null clears the cache, so
	 * the next getter call reads the database.
	 */
	public void updateLastDownloadedApkNameWhenPossible(final String lastDownloadedApkName)
	{
		lastDownloadedApkNameCached = lastDownloadedApkName;

		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(10))
				{
					ContentValues values = new ContentValues();
					values.put("last_downloaded_apk_name", lastDownloadedApkName);

					db.update("app_states", values,
							null, null);
				}
			}
		});
	}

	/**
	 * Cached lookup of the registration id. Below schema 10, with no row, or with a NULL column,
	 * it returns null and queries again on the next call. A SQLException is caught and gives null.
	 */
	public String getC2DMRegistrationId() throws SQLException
	{
		String toRet = null;

		if (C2DMRegistrationIdCached != null)
		{
			toRet = C2DMRegistrationIdCached;
		}
		else
		{
			try
			{
				StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
				{
					public void doWith(SQLiteDatabase db)
					{
						if (mainStorage.isNewerOrEqualVersion(10))
						{
							Cursor cursor = db.query(
									"app_states",
									new String[] { "c2dm_registration_id" }, null, null, null,
									null, null);
							try
							{
								if (cursor.moveToNext())
								{
									C2DMRegistrationIdCached = cursor.getString(cursor.getColumnIndex("c2dm_registration_id"));
								}
							}
							finally
							{
								cursor.close();
							}
						}
					}
				});
				toRet = C2DMRegistrationIdCached;
			}
			catch (SQLException e)
			{
				// null is returned when the database can't be read
			}
		}

		return toRet;
	}

	/**
	 * Caches first, so getC2DMRegistrationId sees the new id immediately, and writes only when the
	 * schema is at least 10.
	 */
	public void updateC2DMRegistrationIdWhenPossible(final String C2DMRegistrationId)
	{
		C2DMRegistrationIdCached = C2DMRegistrationId;

		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(10))
				{
					ContentValues values = new ContentValues();
					values.put("c2dm_registration_id", C2DMRegistrationId);

					db.update("app_states", values,
							null, null);
				}
			}
		});
	}

	/**
	 * All settings getters share one shape. A default sits in the holder and is replaced by the
	 * stored integer when the schema has the column and a row exists. For this setting the default
	 * is 1, both below schema 11 and for an empty table.
	 */
	public int getSettingsService() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_service" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_service")));
						}
						else
						{
							value.set(1);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	/**
	 * The settings update methods store the integer unchecked, skip the write below schema 11 and
	 * keep no cache, so the matching getter reads the database every time.
	 */
	public void updateSettingsServiceWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_service", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 1 below schema 11 or when app_states has no row.
	 */
	public int getSettingsServiceNotificationNewConnection() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_service_notification_new_connection" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_service_notification_new_connection")));
						}
						else
						{
							value.set(1);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	public void updateSettingsServiceNotificationNewConnectionWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_service_notification_new_connection", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 1 below schema 11 or with no row, and lets SQLException propagate.
	 */
	public int getSettingsServiceNotificationInfoMessage() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_service_notification_info_message" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_service_notification_info_message")));
						}
						else
						{
							value.set(1);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	public void updateSettingsServiceNotificationInfoMessageWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_service_notification_info_message", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 1 below schema 11 or with no row, otherwise returns the stored integer.
	 */
	public int getSettingsServiceNotificationAccountSync() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_service_notification_account_sync" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_service_notification_account_sync")));
						}
						else
						{
							value.set(1);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	public void updateSettingsServiceNotificationAccountSyncWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_service_notification_account_sync", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Unlike most settings here, this one defaults to 2 in both fallback cases: schema below 11
	 * and no row.
	 */
	public int getSettingsServiceNotificationDownloadApk() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(2);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_service_notification_download_apk" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_service_notification_download_apk")));
						}
						else
						{
							value.set(2);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	public void updateSettingsServiceNotificationDownloadApkWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_service_notification_download_apk", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 1 below schema 11 or when there is no row.
	 */
	public int getSettingsAccountsSynchronization() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_accounts_synchronization" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_accounts_synchronization")));
						}
						else
						{
							value.set(1);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	public void updateSettingsAccountsSynchronizationWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_accounts_synchronization", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 1 below schema 11 or when there is no row.
	 */
	public int getSettingsVibrateNotification() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_vibrate_notification" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_vibrate_notification")));
						}
						else
						{
							value.set(1);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	public void updateSettingsVibrateNotificationWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_vibrate_notification", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 2, like the download-APK notification setting, below schema 11 or with no row.
	 */
	public int getSettingsSoundNotification() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(2);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_sound_notification" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_sound_notification")));
						}
						else
						{
							value.set(2);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	public void updateSettingsSoundNotificationWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(11))
				{
					ContentValues values = new ContentValues();
					values.put("settings_sound_notification", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Adds one history row for a purchase event, with a new random UUID in _uuid on every call and
	 * the order id in _id. It uses the caller's database handle, so it runs inside
	 * updatePurchase's callback.
	 */
	private void insertOrder(String orderId, String productId, Consts.PurchaseState purchaseState,
			long purchaseTime, String developerPayload, SQLiteDatabase db)
	{
		LogZg.debug(AppStates.class, "[BILLING_DB] BEFORE insertOrder()");

		ContentValues values = new ContentValues();
		values.put("_uuid", UUID.randomUUID().toString());
		values.put("_id", orderId);
		values.put("productId", productId);
		// ordinal() depends on the declaration order of Consts.PurchaseState, so reordering that
		// enum would change the meaning of rows already stored.
		values.put("state", purchaseState.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		db.insert("history", null, values);

		LogZg.debug(AppStates.class, "[BILLING_DB] AFTER insertOrder()");
	}

	/**
	 * Makes the purchased table and the cache agree with a recounted quantity. A quantity of 0
	 * deletes the product's row and cache entry; any other value replaces the row and swaps the
	 * cache entry for a fresh one. Example: quantity 2 for a product cached as "1" leaves one
	 * entry whose quantity is "2".
	 */
	private void updatePurchasedItem(String productId, int quantity, SQLiteDatabase db)
	{
		LogZg.debug(AppStates.class, "[BILLING_DB] BEFORE updatePurchasedItem()");
		LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - productId: " + productId);
		LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - quantity: " + quantity);

		if (quantity == 0)
		{
			db.delete("purchased", "_id=?", new String[] { productId });

			removePurchasedItem(productId);
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("_id", productId);
			values.put("quantity", quantity);
			// replace is SQLite's INSERT OR REPLACE, so a row that conflicts on a unique key is
			// overwritten instead of making the insert fail.
			db.replace("purchased", null, values);

			// Removing before adding keeps a single cache entry for the product, provided it had
			// at most one before.
			removePurchasedItem(productId);
			addPurchasedItem(productId, quantity);

			LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - Resuming DB...");

			LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - inAppPurchasedItemsCached.size(): " + inAppPurchasedItemsCached.size());

			// This loop only logs the cache contents and changes nothing.
			for (int i = 0; i < inAppPurchasedItemsCached.size(); i++)
			{
				Map<String, String> value = inAppPurchasedItemsCached.get(i);
				LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - inAppPurchasedItemsCached(" + i + ").PURCHASED_PRODUCT_ID_COL: " + value.get("_id"));
				LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - inAppPurchasedItemsCached(" + i + ").PURCHASED_QUANTITY_COL: " + value.get("quantity"));
			}
		}

		LogZg.debug(AppStates.class, "[BILLING_DB] AFTER updatePurchasedItem()");
	}

	/**
	 * Drops the first cache entry whose "_id" equals productId. The removed flag stops the loop
	 * right after the removal, before the shifted indexes are read. If nothing matches, the list
	 * is left unchanged.
	 */
	private void removePurchasedItem(String productId)
	{
		boolean removed = false;

		for(int i = 0; i < inAppPurchasedItemsCached.size() && !removed; i++)
		{
			Map<String, String> map = inAppPurchasedItemsCached.get(i);

			String mapProductId = map.get("_id");

			if ( mapProductId.equals(productId) )
			{
				inAppPurchasedItemsCached.remove(map);

				LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - inAppPurchasedItemsCached(productId: " + map.get("_id") + ", quantity: " + map.get("quantity") + ") WAS Removed!");

				removed = true;
			}
		}
	}

	/**
	 * The quantity is stored as its decimal string, so 3 becomes "3", the same form
	 * getAllPurchasedItems builds from the database.
	 */
	private void addPurchasedItem(String productId, int quantity)
	{
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.put("_id", productId);
		newMap.put("quantity", quantity + "");

		inAppPurchasedItemsCached.add(newMap);

		LogZg.debug(AppStates.class, "[BILLING_DB] updatePurchasedItem() - inAppPurchasedItemsCached(productId: " + newMap.get("_id") + ", quantity: " + newMap.get("quantity") + ") WAS Added!");
	}

	/**
	 * Records one purchase event, recomputes the product's quantity from its full history and
	 * reports through the callback. It calls success(-1) when the query returns no cursor,
	 * error(e) when counting or updating throws, and success(quantity) otherwise. Below schema 13
	 * nothing is written and the callback is not called. The method holds this object's monitor
	 * while it runs.
	 */
	public synchronized void updatePurchase(final String orderId, final String productId,
			final Consts.PurchaseState purchaseState, final long purchaseTime,
			final String developerPayload, final DefaultCallback<Integer> callback)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				LogZg.debug(AppStates.class, "[BILLING_DB] BEFORE updatePurchase()");

				if ( mainStorage.isNewerOrEqualVersion(13) )
				{
					// The insert comes first so the recount below includes this event. Example:
					// the first purchase of a product gives quantity 1.
					insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload, db);
					Cursor cursor = db.query("history", MainStorage.HISTORY_COLUMNS, "productId=?", new String[] { productId }, null, null, null, null);

					// A null cursor is reported as -1, and neither the purchased table nor the
					// cache is touched.
					if (cursor == null)
					{
						callback.success(-1);
					}
					else
					{
						Exception exception = null;
						int quantity = 0;

						try
						{
							LogZg.debug(AppStates.class, "[BILLING_DB] How many is the quantity?");
							while (cursor.moveToNext())
							{
								// Column 3 of the MainStorage.HISTORY_COLUMNS projection is read
								// as the state ordinal that insertOrder wrote, so this index
								// depends on that array's order.
								int stateIndex = cursor.getInt(3);
								Consts.PurchaseState state = Consts.PurchaseState.valueOf(stateIndex);

								LogZg.debug(AppStates.class, "[BILLING_DB] stateIndex: " + stateIndex + " - state: " + state);

								// PURCHASED and REFUNDED rows each add one. Example: history rows
								// PURCHASED, REFUNDED and one in another state give quantity 2.
								if (state == Consts.PurchaseState.PURCHASED || state == Consts.PurchaseState.REFUNDED)
								{
									quantity += 1;
								}
							}

							LogZg.debug(AppStates.class, "[BILLING_DB] Quantity: " + quantity);

							// This call stays inside the try, so a failure while updating the
							// purchased table or the cache is reported through callback.error
							// instead of escaping doWith.
							updatePurchasedItem(productId, quantity, db);
						}
						catch (Exception e)
						{
							exception = e;
						}
						finally
						{
							cursor.close();
						}

						// The callback is invoked once, after the cursor is closed, with either
						// the caught exception or the final count.
						if (exception != null)
						{
							callback.error(exception);
						}
						else
						{
							callback.success(quantity);
						}
					}
				}

				LogZg.debug(AppStates.class, "[BILLING_DB] AFTER updatePurchase()");
			}
		});
	}

	/**
	 * Returns the cached list itself, so callers see later cache changes, and any change they make
	 * alters the cache. A non-empty cache is returned without a query. An empty one, including
	 * after the last product was removed, triggers a read of the purchased table that appends
	 * every row. A SQLException from that read propagates.
	 */
	public ArrayList<Map<String, String>> getAllPurchasedItems() throws SQLException
	{
		LogZg.debug(AppStates.class, "[BILLING_DB] BEFORE getAllPurchasedItems()");
		LogZg.debug(AppStates.class, "[BILLING_DB] inAppPurchasedItemsCached.size(): " + inAppPurchasedItemsCached.size());

		if ( inAppPurchasedItemsCached.size() > 0 )
		{
			return inAppPurchasedItemsCached;
		}

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				// Below schema 13 the table is not read and the empty cached list is returned.
				if (mainStorage.isNewerOrEqualVersion(13))
				{
					Cursor cursor = db.query("purchased", MainStorage.PURCHASED_COLUMNS, null, null, null, null, null);
					try
					{
						while (cursor.moveToNext())
						{
							String productId = cursor.getString(cursor.getColumnIndex("_id"));
							int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));

							LogZg.debug(AppStates.class, "[BILLING_DB] getAllPurchasedItems() - productId: " + productId);
							LogZg.debug(AppStates.class, "[BILLING_DB] getAllPurchasedItems() - quantityCol: " + quantity);

							Map<String, String> map = new HashMap<String, String>();
							map.put("_id", productId);
							map.put("quantity", quantity + "");

							// Rows are appended in cursor order, so the list mirrors the table as
							// read, with no duplicate check against earlier entries.
							inAppPurchasedItemsCached.add(map);
						}

						LogZg.debug(AppStates.class, "[BILLING_DB] getAllPurchasedItems() - There is no more ITEMS!");
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		LogZg.debug(AppStates.class, "[BILLING_DB] AFTER getAllPurchasedItems()");

		return inAppPurchasedItemsCached;
	}

	/**
	 * Defaults to 2 below schema 13 or when app_states has no row.
	 */
	public int getSettingsBuyPro() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(2);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(13))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_buy_pro" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_buy_pro")));
						}
						else
						{
							value.set(2);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	/**
	 * Skipped below schema 13. No cache is kept, so getSettingsBuyPro shows the new value only
	 * after the write has run.
	 */
	public void updateSettingsBuyProWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(13))
				{
					ContentValues values = new ContentValues();
					values.put("settings_buy_pro", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 1 below schema 13 or with no row, otherwise returns the stored integer.
	 */
	public int getSettingsShowAds() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(1);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(13))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_show_ads" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_show_ads")));
						}
						else
						{
							value.set(1);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	/**
	 * Writes the show-ads setting to every app_states row when the schema is at least 13, and does
	 * nothing otherwise.
	 */
	public void updateSettingsShowAdsWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(13))
				{
					ContentValues values = new ContentValues();
					values.put("settings_show_ads", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}

	/**
	 * Defaults to 2 below schema 13 or with no row, like getSettingsBuyPro.
	 */
	public int getSettingsRestoreTransactions() throws SQLException
	{
		final AtomicInteger value = new AtomicInteger(2);

		StorageUtil.doWithDatabase(this.mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(13))
				{
					Cursor cursor = db.query("app_states",
							new String[] { "settings_restore_transactions" }, null,
							null, null, null, null);
					try
					{
						if (cursor.moveToNext())
						{
							value.set(cursor.getInt(cursor.getColumnIndex("settings_restore_transactions")));
						}
						else
						{
							value.set(2);
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		});

		return value.get();
	}

	/**
	 * Skipped below schema 13. Like the other settings writes, it updates every app_states row and
	 * inserts none when the table is empty.
	 */
	public void updateSettingsRestoreTransactionsWhenPossible(final int value)
	{
		StorageUtil.doWithDatabaseWhenPossible(this.mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase()
		{
			@Override
			public void doWith(SQLiteDatabase db)
			{
				if (mainStorage.isNewerOrEqualVersion(13))
				{
					ContentValues values = new ContentValues();
					values.put("settings_restore_transactions", value);

					db.update("app_states", values, null, null);
				}
			}
		});
	}
}
