/*
 * Runs database work against an SQLiteOpenHelper directly, on an AsyncTask thread, or with
 * retries. doWithDatabase does the work itself: it opens a readable or writable database, wraps
 * writable work in a transaction, and turns SQLite errors into SQLException or
 * BusyDatabaseException. doWithDatabaseInThread calls it in the background and reports through the
 * callback. doWithDatabaseWhenPossible chains those background runs, waiting a second after each
 * failure.
 */
package net.miridor.miridorCheckin.io.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

public final class StorageUtil {

	/**
	 * Shared across threads: set to the caller trace each time a writable transaction begins, and
	 * read back by getLockedBy.
	 */
	private static AtomicReference<String> lockedBy = new AtomicReference<String>();
	
	private StorageUtil() {
		
	}
	
	public static enum Type {
		WRITABLE,
		READABLE
	}
	
	public static void doWithDatabaseInThread(final SQLiteOpenHelper storage, final Type type, final DoWithDatabase doWithDatabase, final DefaultCallback<Boolean> callback) {

		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The callback gets success(true) only when no exception escaped; on failure
					// it gets success(false) and then error(e), in that order.
					doWithDatabase(storage, type, doWithDatabase);
					if (callback != null) {
						callback.success(true);
					}
				} catch (SQLException e) {
					LogZg.error(StorageUtil.class, "[DB] Error: " + e, e);
					if (callback != null) {
						callback.success(false);
						callback.error(e);
					}
				}
				return null;
			}
			
		}.execute();
	}

	public static void doWithDatabaseWhenPossible(final SQLiteOpenHelper storage, final Type type, final DoWithDatabase doWithDatabase) {
		doWithDatabaseWhenPossible(storage, type, doWithDatabase, 100, null);
	}
	
	public static void doWithDatabaseWhenPossible(final SQLiteOpenHelper storage, final Type type, final DoWithDatabase doWithDatabase, final DefaultCallback<Boolean> callback) {
		doWithDatabaseWhenPossible(storage, type, doWithDatabase, 100, callback);
	}

	/**
	 * attempts counts the retries left. The public overloads pass 100, so there are up to 101
	 * tries: the first runs with 100, and the one with 0 passes its failure on instead of
	 * retrying.
	 */
	private static void doWithDatabaseWhenPossible(final SQLiteOpenHelper storage, final Type type, final DoWithDatabase doWithDatabase, final int attempts, 
			final DefaultCallback<Boolean> callback) {
		doWithDatabaseInThread(storage, type, doWithDatabase, new DefaultCallback<Boolean>() {
			@Override
			public void success(Boolean result) {
				// Each failed try also sends success(false), which is dropped here, so the caller
				// hears of failure only once retrying ends.
				if (callback != null && Boolean.TRUE.equals(result)) {
    				callback.success(result);
    			}
			}
			@Override
			public void error(Exception e) {
				if (e instanceof BusyDatabaseException) {
					LogZg.debug(StorageUtil.class, "[DB] The DB is busy now, trying after a while...");
				} else {
					LogZg.error(StorageUtil.class, "[DB] Error while trying to do when possible: " + e, e);
				}
				MainStorage mStorage = ZonaGratis.getMainStorage();
				// Retrying stops early when a main storage exists and reports itself closed.
				if (attempts > 0 && (mStorage == null || !mStorage.isClosed())) {
	    			// After a while, try it again (if we have not stopped)
					try {
						long time = 1000; // second
						// Subtracts whatever each sleep call returns until the full 1000 ms is
						// used up. This runs inside the failed task's doInBackground, so that
						// worker thread is held during the wait.
						while (time > 0) {
							time -= ZonaGratis.getSafeSleep().sleep(time);
						}
						doWithDatabaseWhenPossible(storage, type, doWithDatabase, attempts - 1, callback);
					} catch (InterruptedException e1) {
						// and also warn the callback
						if (callback != null) {
							callback.success(false);
							callback.error(e1);
						}
					}
	    		} else {
	    			// and also warn the callback
	    			if (callback != null) {
	    				callback.success(false);
	    				callback.error(e);
	    			}
	    		}
			}
		});
	}
	
	public static String getLockedBy() {
		return lockedBy.get();
	}

	public static void doWithDatabase(SQLiteOpenHelper storage, Type type, DoWithDatabase doWithDatabase)
			throws SQLException {

		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		String calledBy = "";
		// Starts at frame 3 to skip the innermost frames, building a chain such as
		// "Class:method(42) < Outer:run(7) < ".
		for (int i=3, len=stes.length; i<len; i++) {
			if (stes.length > 3) {
				StackTraceElement s = stes[i];
				calledBy += s.getClassName() + ":" + s.getMethodName() + "(" + s.getLineNumber() + ") < ";
			}
		}
		
		if (type.equals(Type.WRITABLE) && ZonaGratis.getInstance().getRunningMode().equals(RunningMode.NOTHING)) {
			throw new SQLException("[DB] Called by " + calledBy + " when ZonaGratis state is NOTHING");
		}
		boolean writable = !type.equals(Type.READABLE);
		try {
			SQLiteDatabase db;
			if (!writable) {
				db = storage.getReadableDatabase();
			} else {
				
				db = storage.getWritableDatabase();
				// The transaction begins before lockedBy is set, so a failure to open or begin
				// leaves lockedBy unchanged.
				db.beginTransaction();
				lockedBy.set(calledBy);
			}

			try {
				doWithDatabase.doWith(db);
				// If doWith throws, the transaction is never marked successful, so endTransaction
				// below rolls it back.
				if (writable)
					db.setTransactionSuccessful();

			} finally {
				if (writable) {
					if (db.inTransaction()) {
						db.endTransaction();
					} else {
						LogZg.debug(StorageUtil.class, "[DB] There was not a transaction pending, so we are not calling endTransaction()");
					}
				}
			}
		} catch (SQLiteException e) {
			// Any SQLite error whose message contains "locked" becomes BusyDatabaseException,
			// which the retry path logs as busy at debug level instead of as an error.
			if (e.getMessage() != null && e.getMessage().contains("locked")) {
				LogZg.error(StorageUtil.class, "[DB] DB is busy now: " + e);
				throw new BusyDatabaseException(e);
			} else {
				throw new SQLException(e);
			}
		}
	}
}
