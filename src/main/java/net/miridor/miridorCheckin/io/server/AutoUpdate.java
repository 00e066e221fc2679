/*
 * Checks the server for a newer HTML5 bundle and installs it whenever the wifi state changes to a
 * connected one. changeStateTo starts a background task that pauses, fetches the app info JSON
 * from infoApi, and compares its current_url_version with the one kept in MainStorage. When they
 * differ it downloads that URL and hands the stream to the HTML5 preparer. Only after the preparer
 * reports success is the new version stored and the optional UpdateListener told.
 */
package net.miridor.miridorCheckin.io.server;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.bean.server.from.AppInfoBean;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiState;

public class AutoUpdate {
	private MainStorage storage;
	private String infoApi;
	private int timeoutInMillis;

	public void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    public void removeUpdateListener() {
        this.updateListener = null;
    }

    /**
     * Stays null until setUpdateListener is called, and removeUpdateListener sets it back to null,
     * so it may change while an update is still running.
     */
    private UpdateListener updateListener = null;

	public AutoUpdate(MainStorage storage, String infoApi, int timeoutInMillis) {
		this.storage = storage;
		this.infoApi = infoApi;
		this.timeoutInMillis = timeoutInMillis;
	}

	/**
	 * Does nothing while the running mode is NOTHING or the state is anything but CONNECTED_NOT_ZG
	 * or CONNECTED_ZG; otherwise it returns at once and the check runs on an AsyncTask.
	 */
	public void changeStateTo(WifiState state) {
		if (!ZonaGratis.getInstance().getRunningMode().equals(RunningMode.NOTHING)) {
			if (state.equals(WifiState.CONNECTED_NOT_ZG) || state.equals(WifiState.CONNECTED_ZG)) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							/* We need wait some time for receiving updated WiFi info. */
							for (long waitTimeInMillis = 3000; waitTimeInMillis > 0;) {
								// Subtracts whatever sleep reports, so the loop repeats until the
								// reported amounts add up to the full 3000 ms; an interruption
								// ends the whole task through the InterruptedException catch.
								waitTimeInMillis = waitTimeInMillis - ZonaGratis.getSafeSleep().sleep(waitTimeInMillis);
							}

							String appInfoJson = HttpHelper.makeAnHttpCallToString(infoApi, timeoutInMillis, true, true);
							Gson gson = new Gson();
							final AppInfoBean appInfoBean = gson.fromJson(appInfoJson, AppInfoBean.class);
							// Gson gives null for a null or empty body, which lands here instead
							// of throwing.
							if (appInfoBean == null) {
								LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] Empty info received, nothing to do");
								return null;
							}

							// A null or empty stored version never triggers an update, so a fresh
							// install only updates once some version has been recorded; equal
							// versions also skip.
							if (appInfoBean.getCurrent_url_version() != null
									&& storage.getAppStates().getCurrentUrlVersion() != null
									&& !"".equals(storage.getAppStates().getCurrentUrlVersion())
									&& !storage.getAppStates().getCurrentUrlVersion().equals(appInfoBean.getCurrent_url_version())) {
								LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] Update available! (current: " +
										storage.getAppStates().getCurrentUrlVersion() + ", server: " + appInfoBean.getCurrent_url_version() + ")");

								LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] Will take the ZIP file");
								Pair<ByteArrayInputStream, String> result =
										HttpHelper.makeAnHttpCall(appInfoBean.getCurrent_url_version(), timeoutInMillis, true, true);

								LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] Will update locally");

								// The version is saved only in the success callback, so a failed
								// install leaves the old version and the next connection tries
								// again.
								ZonaGratis.getHtml5Preparer().updateHtml5InThread(result.first, new DefaultCallback<String>() {
									public void error(Exception e) {
										LogZg.error(AutoUpdate.class, "" + e, e);
									}

									public void success(String result) {
										LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] updated!");
										storage.getAppStates().updateCurrentUrlVersionWhenPossible(appInfoBean.getCurrent_url_version());

										// Reads the field once into a local so a concurrent
										// removeUpdateListener cannot null it between the check
										// and the call.
										UpdateListener listener = updateListener;
										if (listener != null) {
											listener.update();
										}
									}
								});
							} else {
								LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] No update available yet... " +
										"(current: " + storage.getAppStates().getCurrentUrlVersion() + ", server: " + appInfoBean.getCurrent_url_version() + ")");
							}

						} catch (ConnectionException e) {
							// Connection failures are expected on captive or flaky networks and
							// are only logged at debug level.
							LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] It's OK! Some error occurs on connection, it's normal...", e);
						} catch (JsonParseException e) {
							LogZg.error(AutoUpdate.class, "[AUTO-UPDATE] " + e, e);
						} catch (InterruptedException e) {
							LogZg.debug(AutoUpdate.class, "[AUTO-UPDATE] It's OK! Someone interrupt me, but it's normal...", e);
						}

						return null;
					}
				}.execute();
			}
		}
	}

	public interface UpdateListener {
		void update();
	}

}
