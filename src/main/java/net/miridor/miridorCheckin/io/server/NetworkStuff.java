/*
 * Uploads a network's encrypted password to the share endpoint on a new thread, together with the
 * device's last known location and the network's identity, security type and signal power.
 * Location is read on the calling thread before the thread starts. The worker first obtains a
 * session id through ZonaGratis.retrieveSessionIdFromServer and only then posts the share request.
 * The caller gets success(true) for a confirmed share, or success(false) followed by error(e) when
 * an exception explains the failure.
 */
package net.miridor.miridorCheckin.io.server;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.ConnectionInformationBean;
import net.miridor.miridorCheckin.bean.database.ExtendedWifiBean;
import net.miridor.miridorCheckin.bean.server.from.ShareWifiResultBean;
import net.miridor.miridorCheckin.bean.server.to.ShareWifiBean;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

public class NetworkStuff {

	private int timeoutInMillis;
	private String shareApi;

	public NetworkStuff(int timeoutInMillis, String shareApi) {
		this.timeoutInMillis = timeoutInMillis;
		this.shareApi = shareApi;
	}

	/**
	 * Shares the encrypted password of the given network with the server, in a new thread.
	 * 
	 * @param connectionInformation
	 * @param encryptedPasswordToShare
	 * @param callback
	 */
	public void sharePasswordInThread(final ConnectionInformationBean connectionInformation,
			final String encryptedPasswordToShare,
			final DefaultCallback<Boolean> callback) {

		// A null or empty password stops here: no thread is started and the callback receives
		// nothing.
		if (encryptedPasswordToShare == null || "".equals(encryptedPasswordToShare)) {
			LogZg.error(this, "Password to be shared cannot be NULL!");
			return;
		}

		// This may be null when no fix is known, in which case the defaults below are sent.
		Location location = ZonaGratis.getUserLocation().getLastKnownLocation();
		
		// The defaults are "0.0" for the coordinates and NO_LOCALIZATION_INFO for accuracy,
		// altitude and speed. They are set before the thread starts and only read afterwards,
		// through final holders the anonymous Runnable can capture.
		final AtomicReference<String> latitude = new AtomicReference<String>("0.0");
		final AtomicReference<String> longitude = new AtomicReference<String>("0.0");
		final AtomicReference<String> accuracy = new AtomicReference<String>(ExtendedWifiBean.NO_LOCALIZATION_INFO + "");
		final AtomicReference<String> altitude = new AtomicReference<String>(ExtendedWifiBean.NO_LOCALIZATION_INFO + "");
		final AtomicReference<String> speed = new AtomicReference<String>(ExtendedWifiBean.NO_LOCALIZATION_INFO + "");

		if (location != null) {
			// Values are turned into text by string concatenation, so a latitude of -23.5 is sent
			// as "-23.5".
			latitude.set((location.getLatitude() + ""));
			longitude.set((location.getLongitude() + ""));
			accuracy.set((location.getAccuracy() + ""));
			altitude.set((location.getAltitude() + ""));
			speed.set((location.getSpeed() + ""));
		}
		
		Thread thread = new Thread(new Runnable() {

			// Returns null when the server confirms the share and otherwise the exception
			// describing the failure, so run() can map the outcome to the callback without its own
			// try block.
			private Exception sharePasswordApi(final String sessionId) {
				try {
					// The argument order must match ShareWifiBean's constructor; the empty strings
					// and "false" fill positions that are not taken from this network or location.
					ShareWifiBean shareWifiBean = new ShareWifiBean(
							sessionId,
							""
							,latitude.get()
							,longitude.get()
							,accuracy.get()
							,speed.get()
							,altitude.get()
							,""
							,connectionInformation.getSsid()
							,connectionInformation.getBssid()
							,encryptedPasswordToShare // the encrypted password
							,connectionInformation.getWifiSecurity().name() // security
							,"false"
							,connectionInformation.getPowerInRssi() + "" // power
							);
					
					LogZg.debug(this, "Will share a password... "+shareWifiBean);
					
					String result = HttpHelper.makeAnHttpCallToString(shareApi, timeoutInMillis, true, true,
							shareWifiBean.getPairParams());
					
					Gson gson = new Gson();
					ShareWifiResultBean shareWifiResultBean = gson.fromJson(result, ShareWifiResultBean.class);
					// Gson yields null for an empty body, which is reported as a parse failure.
					if (shareWifiResultBean == null) {
						return new JsonParseException("Empty response from server");
					}
					
					if(shareWifiResultBean.isSuccess()){
						LogZg.debug(this, "Password shared! "+shareWifiResultBean);
						return null; // callback "SUCCESS"
						
					}else{
						LogZg.error(this, "Password NOT shared! "+shareWifiResultBean+" "+shareWifiResultBean.getError());
						// The server's error text is wrapped so that callback.error receives it.
						return new ServerException(shareWifiResultBean.getError()); // callback "ERROR"
					}
					
				} catch (ConnectionException e) {
					return e;
				} catch (JsonParseException e) {
					return e;
				}
			}

			@Override
			public void run() {
				ZonaGratis.retrieveSessionIdFromServer(new DefaultCallback<String>() {
					@Override
					public void success(String sessionId) {
						// An empty session id counts as a failed share, and the share API is not
						// contacted.
						if("".equals(sessionId)){
							callback.success(false);
							
						}else{
							Exception e = sharePasswordApi(sessionId);
							if(e == null){
								callback.success(true);
								
							}else{
								// success(false) always comes before error(e), so a callback that
								// only watches success still learns of the failure.
								callback.success(false);
								callback.error(e);
							}
						}
					}

					@Override
					public void error(Exception e) {
						callback.success(false);
						callback.error(e);
					}
				}, false);
			}
		});
		thread.start();
		
	}
}
