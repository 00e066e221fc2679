/*
 * Keeps the sync bookkeeping stored in tokens_control: the last old-tokens update timestamp, the
 * current sync page and the last synced index. Each value has a cache field that updates set at
 * once before queuing the write through StorageUtil's retrying background path, so getters see new
 * values before they are saved. Getters return a set cache, otherwise they read synchronously from
 * a readable database. Page and index columns are touched only when the storage reports schema
 * version 6 or newer.
 */
package net.miridor.miridorCheckin.io.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.miridor.miridorCheckin.util.LogZg;

public class TokensControl {

	private MainStorage mainStorage;
	// Cached values 
	private Long lastUpdateOfOldTokensTimestampCached = null;
	/**
	 * Like the field above, these stay null until a value is known; once set, the matching getter
	 * skips the database.
	 */
	private Integer currentSyncPageCached = null;
	private Integer lastIndexSyncCached = null;

	public TokensControl(MainStorage mainStorage) {
		super();
		this.mainStorage = mainStorage;
	}

	public void updateLastUpdateOfOldTokensTimestampWhenPossible(final long timestamp) {

		// Set before queuing, so this process sees the new timestamp even if the write is still
		// retrying or finally fails.
		lastUpdateOfOldTokensTimestampCached = timestamp;
		
		StorageUtil.doWithDatabaseWhenPossible(mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase() {

			@Override
			public void doWith(SQLiteDatabase db) {
				ContentValues values = new ContentValues();
				values.put("last_update_of_old_tokens_timestamp", timestamp);
				// With no where clause every row is updated; an empty table stores nothing and
				// only the cache holds the value.
				db.update("tokens_control", values, null, null);
			}
		});
	}

	public long getLastUpdateOfOldTokensTimestamp() throws SQLException {
		
		if (lastUpdateOfOldTokensTimestampCached != null) {
			return lastUpdateOfOldTokensTimestampCached;
		}

		// A final holder lets the anonymous action pass its result out; doWithDatabase runs on
		// this thread, so it is filled before being read.
		final AtomicLong result = new AtomicLong();

		StorageUtil.doWithDatabase(mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase() {
			public void doWith(SQLiteDatabase db) {
				Cursor cursor = db.query("tokens_control", new String[] {
						"last_update_of_old_tokens_timestamp" }, null, null, null, null, null);
				try {
					// Only the first row is read, and an empty table gives 0, which is cached like
					// any other value.
					if (cursor.moveToNext()) {
						result.set(cursor.getLong(cursor
								.getColumnIndex("last_update_of_old_tokens_timestamp")));
					} else {
						// Non-existent row, so we use 0
						result.set(0L);
					}
				} finally {
					cursor.close();
				}
			}
		});

		long r = result.get();
		lastUpdateOfOldTokensTimestampCached = r;
		return r;
	}

	/**
	 * @return The latest stored sync page, or 0 if none.
	 */
	public int getCurrentSyncPage() {
		
		if (currentSyncPageCached != null) {
			return currentSyncPageCached;
		}

		int result;
		
		// In versions lower than 6 there were no sync pages, everything was like index 0
		final AtomicInteger currentSyncPage = new AtomicInteger(0);
		// Failures are logged and answered with 1 rather than thrown, and the cache stays null, so
		// the next call reads again.
		try {
			StorageUtil.doWithDatabase(mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase() {
				public void doWith(SQLiteDatabase db) {
	
					// Below version 6 no query runs and the holder keeps its initial 0.
					if (mainStorage.isNewerOrEqualVersion(6)) {
						Cursor cursor = db.query("tokens_control", new String[] {
								"current_page" }, null, null, null, null, null);
						try {
							if (cursor.moveToNext()) {
								currentSyncPage.set(cursor.getInt(cursor
										.getColumnIndex("current_page")));
							}
						} finally {
							cursor.close();
						}
					}
				}
			});
			
			result = currentSyncPage.get();

		} catch (SQLException e) {
			LogZg.error(TokensControl.class, "[SYNC] Error when trying to get current sync page: " + e, e);
			result = 1;
		}

		return result;
	}

	public void updateCurrentSyncPage(final int currentPage) {
		
		currentSyncPageCached = currentPage;
		
		// In versions lower than 6 there were no sync pages, everything was like index 0
		StorageUtil.doWithDatabaseWhenPossible(mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase() {
			public void doWith(SQLiteDatabase db) {
				// On older schemas the write is skipped, so only the cache carries the new page.
				if (mainStorage.isNewerOrEqualVersion(6)) {
	
		        ContentValues values = new ContentValues();
		        values.put("current_page", currentPage);
		        db.update("tokens_control", values, null, null);
				}
			}
		});
	}

	/**
	 * @return The last synced index, or 0 if none.
	 */
	public int getLastIndexSync() throws SQLException {
		
		if (lastIndexSyncCached != null) {
			return lastIndexSyncCached;
		}

		// Starts at 0, which is returned and cached when the schema is older than 6 or the table
		// has no row.
		final AtomicInteger currentSyncPage = new AtomicInteger(0);
		
		// Unlike getCurrentSyncPage, errors reach the caller as SQLException and nothing is
		// cached.
		StorageUtil.doWithDatabase(mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase() {
			public void doWith(SQLiteDatabase db) {

				if (mainStorage.isNewerOrEqualVersion(6)) {
					Cursor cursor = db.query("tokens_control", new String[] {
							"last_index" }, null, null, null, null, null);
					try {
						if (cursor.moveToNext()) {
							currentSyncPage.set(cursor.getInt(cursor
									.getColumnIndex("last_index")));
						}
					} finally {
						cursor.close();
					}
				}
			}
		});
		
		int result = currentSyncPage.get();

		lastIndexSyncCached = result;
		
		return result;
	}

	public void updateLastIndexSync(final int lastIndex) {
		
		lastIndexSyncCached = lastIndex;
		
		StorageUtil.doWithDatabaseWhenPossible(mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase() {
			public void doWith(SQLiteDatabase db) {

				// The version check runs inside the background action, when the write actually
				// happens.
				if (mainStorage.isNewerOrEqualVersion(6)) {

					ContentValues values = new ContentValues();
					values.put("last_index", lastIndex);
					db.update("tokens_control", values, null, null);
				}
			}
		});
	}
}
