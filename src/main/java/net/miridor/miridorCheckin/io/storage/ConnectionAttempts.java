/*
 * Records Wi-Fi connection attempts (network mac, ssid, outcome, time and location) in the
 * connection_attempts table, and judges from them whether a network fails too often. All database
 * work goes through StorageUtil, using DoWithDatabase callbacks against the shared MainStorage.
 * The table itself is created by MainStorage's version 12 migration step.
 */
package net.miridor.miridorCheckin.io.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.util.LogZg;

public class ConnectionAttempts {

	private MainStorage mainStorage = null;

	public ConnectionAttempts(MainStorage mainStorage){
		this.mainStorage = mainStorage;
	}

	/**
	 * Logs the mac and success flag of every row at debug level; an SQLException is logged and
	 * swallowed.
	 */
	public void printTable(){
		try {
			StorageUtil.doWithDatabase(mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase(){
				public void doWith(SQLiteDatabase db){
					Cursor cursor = db.query("connection_attempts",
							null, // Return all columns
							null, // Return all rows
							null, 
							null, 
							null, 
							null);

					LogZg.debug(this, "[ATT] Will show the table...");
					try {
						while (cursor.moveToNext()) {
							// success is stored as 1 or 0, so any other stored value reads as a
							// failure.
							boolean success = (1 == cursor.getInt(cursor.getColumnIndex("success")));
							String mac = cursor.getString(cursor.getColumnIndex("mac"));
							LogZg.debug(this, "[ATT] mac " + mac + "; success? " + success);
						}
					}
					finally {
						// Closing in finally releases the cursor even if a log call throws;
						// MainStorage.closingDb keeps retrying its close while cursors stay open.
						cursor.close();
					}

					LogZg.debug(this, "[ATT] Finished");
				}
			});
		}
		catch (SQLException e) {
			LogZg.error(this, ""+e, e);
		}
	}

	/**
	 * connection_attempts declares no key or unique column, so replaceOrThrow never finds a
	 * conflicting row and each call adds a new attempt row.
	 */
	public void insertOrUpdateAttempt(final String mac, final String ssid, final boolean success, final double lat, final double lon, final double accur){
		// Always try to write on the mainStorage
		StorageUtil.doWithDatabaseWhenPossible(mainStorage, StorageUtil.Type.WRITABLE, new DoWithDatabase(){
			public void doWith(SQLiteDatabase db) throws SQLException{
				ContentValues values = new ContentValues();
				values.put("mac", mac);
				values.put("ssid", ssid);
				// Milliseconds from the device clock at the moment of writing.
				values.put("timestamp", System.currentTimeMillis());
				values.put("success", (success)?1:0);
				values.put("lat", lat);
				values.put("lon", lon);
				values.put("accur", accur);
				db.replaceOrThrow("connection_attempts", null, values);
			}
		});
	}

	/**
	 * Counts all attempts for mac and calls the network bad when failures reach twice the
	 * successes plus one: no successes needs 2 failures, 1 success needs 4, and 3 failures with 1
	 * success stays good; a mac with no rows gives 0 >= 2, so false.
	 */
	public boolean isBadNetwork(final String mac){
		// Holds the result because the anonymous callback cannot assign a local of the enclosing
		// method.
		final AtomicBoolean bad = new AtomicBoolean(false);
		try{
			StorageUtil.doWithDatabase(mainStorage, StorageUtil.Type.READABLE, new DoWithDatabase(){
				public void doWith(SQLiteDatabase db){
					final String[] params = {mac};

					Cursor cursor = db.query("connection_attempts",
							null, // Return all columns
							"mac = ?", // Only rows of this network
							params, 
							null, 
							null, 
							null);

					int howManyFailure = 0;
					int howMany = 0;
					try {

						while (cursor.moveToNext()) {
							boolean success = (1 == cursor.getInt(cursor.getColumnIndex("success")));
							if(!success){
								//Add the failure to the counter
								howManyFailure++;
							}
							//total counter
							howMany++;
						}


						int howManySuccess = (howMany-howManyFailure);
						if(howManyFailure>=2*(howManySuccess+1)){
							bad.set(true);
						}

						LogZg.debug(this, "[ATT] The network is bad? " + bad.get() + "; howMany=" + howMany + "; howManyFailure=" + howManyFailure + "; howManySuccess=" + howManySuccess);

					}
					finally {
						cursor.close();
					}

				}
			});
		}
		catch(SQLException e){
			// A database error counts as not bad, so a failed lookup never marks a network.
			bad.set(false);
		}
		return bad.get();
	}
}
