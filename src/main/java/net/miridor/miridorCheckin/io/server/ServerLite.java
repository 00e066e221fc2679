/*
 * Uploads every locally stored connection attempt to the lite networks API and deletes each row
 * once the server confirms it. uploadNetworksAndDeleteLocal reads the connection_attempts table on
 * an AsyncTask, turns each row into a payload of one network with one attempt, and hands it to
 * uploadNetworkInThread, which posts it from a separate AsyncTask. That task's callback opens a
 * writable database and removes the matching row by mac and timestamp. Rows whose upload fails
 * stay in the table for a later run.
 */
package net.miridor.miridorCheckin.io.server;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.bean.server.from.CommonBean;
import net.miridor.miridorCheckin.bean.server.to.Attempt;
import net.miridor.miridorCheckin.bean.server.to.NetworkBean;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.io.storage.DoWithDatabase;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.io.storage.StorageUtil;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * ZonaGratis Server Lite (ZSL): uploads the locally stored connection attempts.
 */
public class ServerLite {

	/**
	 * The same storage serves the read pass and the delete callbacks run for each row.
	 */
	private MainStorage storage;

	public ServerLite(MainStorage storage) {
		this.storage = storage;
	}

	/** Remember! Will delete some local data, on success! */
	public void uploadNetworksAndDeleteLocal(){
		LogZg.debug(this, "[UP] Will up everything...");
		// The table scan runs off the calling thread, and this method returns immediately.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					StorageUtil.doWithDatabase(storage, StorageUtil.Type.READABLE, new DoWithDatabase() {
						
						@Override
						public void doWith(SQLiteDatabase db) {
							
							// All columns of all rows are read, and each row becomes one
							// independent upload, so N rows start N upload tasks.
							Cursor cursor = db.query("connection_attempts", null, null, null, null, null, null);
							try {
								while(cursor.moveToNext()){
									
									// 1 = Success; anything else = Failure
									boolean success = 1 == cursor.getInt(cursor.getColumnIndex("success"));									
									
									// mac and timestamp are final because the delete callback runs
									// later, after the cursor has moved on, and uses them as the
									// key of the row.
									final String mac = cursor.getString(cursor.getColumnIndex("mac"));
									final Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
									
									// Both values are truncated to whole seconds before
									// subtracting, so now 5,999 ms and timestamp 4,001 ms give 5 -
									// 4 = 1. The int cast holds any gap below about 68 years.
									final int secondsAgo = (int) ( (System.currentTimeMillis()/1000) - (timestamp/1000) );
									
									// gps
									double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
									double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
									double accur = cursor.getDouble(cursor.getColumnIndex("accur"));
									
									final String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
																			
									// The upload is asynchronous, so this loop does not wait for
									// results; the "Finished" log below marks the end of scanning,
									// not of uploading.
									uploadNetworkInThread(
											mac,
											success,
											secondsAgo,
											lon, lat, accur,
											ssid,
											new DefaultCallback<Boolean>(){
												@Override
												public void success(Boolean result) {
													// Only a confirmed upload deletes the row; false or
													// an error leaves it for the next run.
													if(result){
														try {
															StorageUtil.doWithDatabase(storage, StorageUtil.Type.WRITABLE, new DoWithDatabase() {
																
																@Override
																public void doWith(SQLiteDatabase dbToDelete) {
																	// Every row with this mac and timestamp is deleted,
																	// so duplicate rows with the same pair go together
																	// after one upload.
																	dbToDelete.delete("connection_attempts", "mac = ? AND timestamp = ?",
																			new String[]{ mac, (""+timestamp) });
																}
															});
														} catch (SQLException e) {
															LogZg.error(this, ""+e, e);
														}
													}
												}
												@Override
												public void error(Exception e) {
													LogZg.error(this, ""+e, e);
												}
											}); // uploadNetworkInThread
								} // while
							} finally{
								// The cursor is closed even when reading a row throws.
								cursor.close();
							}
							
							LogZg.info(this, "[UP] Finished");
						} // doWith
					}); // doWithDatabase
				} catch (SQLException e) {
					LogZg.error(this, "[UP] "+e, e);
				}
				return null;
			} // doInBackground
		}.execute();
	} // uploadNetworksAndDeleteLocal

	private void uploadNetworkInThread(final String mac,
			final boolean success,
			final int secondsAgo,
			final double lon, final double lat, final double accur,
			final String ssid, final DefaultCallback<Boolean> callback) {

		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				
				
				Gson gson = new Gson();

				// The request takes an array of networks, each holding an array of attempts; here
				// both arrays hold exactly one element, and Gson serialises the outer array as the
				// "networks" parameter.
				NetworkBean[] networks = new NetworkBean[1];
				networks[0] = new NetworkBean();
				networks[0].setAccur(accur);
				networks[0].setLat(lat);
				networks[0].setLon(lon);
				networks[0].setMac(mac);
				networks[0].setSsid(ssid);
				Attempt[] attempts = new Attempt[1];
				attempts[0] = new Attempt();
				attempts[0].setSeconds_ago(secondsAgo);
				attempts[0].setSuccess(success);
				networks[0].setAttempts(attempts);
				try {
					String networksJson = gson.toJson(networks);
					
					LogZg.debug(this, "[UP] Will upload "+networksJson);
					
					String urlString = "https://www.api-host.example/lite/api/put/networks";
					
					// This call uses a fixed 10 s timeout (1000 * 10 ms) rather than a configured
					// one.
					String result = HttpHelper.makeAnHttpCallToString(urlString, 1000 * 10, false, true,
						new PairParam("device_from", UserStuff.getUserId(ZgApplication.getInstance()))
						,new PairParam("networks", networksJson)
						);
					
					LogZg.debug(this, "[UP] up result: "+result);
					
					CommonBean commonBean = gson.fromJson(result, CommonBean.class);
					// Gson returns null for an empty body, which is treated as a failed upload
					// without calling error.
					if(commonBean == null){
						LogZg.error(this, "[UP] Error: empty result");
						callback.success(false);
						return null;
					}
					
					// The server's success flag alone decides whether the caller deletes the row.
					callback.success(commonBean.isSuccess());
					if(!commonBean.isSuccess()){
						LogZg.error(this, "[UP] Error: "+commonBean.getError());
					}
					
				} catch (ConnectionException e) {
					LogZg.error(this, "[UP] Connection error: "+e);
					// success(false) is sent before error(e), so the delete callback sees a plain
					// failure and the exception is only logged.
					callback.success(false);
					callback.error(e);
				} catch (JsonParseException e) {
					LogZg.error(this, "[UP] Parse error: "+e);
					callback.success(false);
					callback.error(e);
				}
				
				return null;
			} // doInBackground
		}.execute();

	}

}
