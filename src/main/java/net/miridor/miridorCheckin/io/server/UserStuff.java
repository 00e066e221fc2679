package net.miridor.miridorCheckin.io.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.miridor.miridorCheckin.bean.server.from.UserBean;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

public class UserStuff {

	private static String userIdCached;
	private MainStorage storage;
	private String userApi;
	private int timeoutInMillis;

	static {
		userIdCached = null;
	}

	public UserStuff(MainStorage storage, int timeoutInMillis, String userApi) {
		this.userApi = userApi;
		this.storage = storage;
		this.timeoutInMillis = timeoutInMillis;
	}

	/**
	 * 
	 * Will do this:
	 * 
	 * Get session_id in storage, or download it right away...
	 * 
	 * and "callback.success()" the result, which can be an EMPTY string.
	 * 
	 * 
	 * @param callback
	 */
	public void retrieveSessionIdFromServerInThread(
			final Context context,
			final DefaultCallback<String> callback
	) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					String sessionId = null;
					// 1st get from storage
					try {
						sessionId = storage.getAppStates().getSessionId();
					} catch (SQLException e1) {}					

					// get from server
					if (sessionId == null || "".equals(sessionId)) {
						sessionId = ""; // in case of problems...
						
						String userId = getUserId(context);
						
						if(userId == null){
							LogZg.debug(this, "[SESSION_ID] UserID is NULL...");
							
						}else{ // all is OK, do the Call!
							
							LogZg.debug(this, "[SESSION_ID] UserID is: "+userId);
							

							String httpResult = HttpHelper.makeAnHttpCallToString(userApi, timeoutInMillis, true, true,
								new PairParam("identifier", userId));

							Gson gson = new Gson();
							UserBean user = gson.fromJson(httpResult, UserBean.class); 
							if(user == null) throw new JsonParseException("Empty response from server");
							LogZg.debug(this, user.toString());
							
							if(user.isSuccess() && user.getSession_id() != null){
								LogZg.debug(this, "[SESSION_ID] User session_id is valid...[2]");
								sessionId = user.getSession_id();
								
								// store it in apps state for use in the future
								storage.getAppStates().updateSessionIdWhenPossible(sessionId);
								
							}else{
								if(!user.isSuccess()){
									LogZg.error(this, "[SESSION_ID] makeAnHttpCall was NOT success!");
								}else{
									if(user.getSession_id() == null){
										LogZg.error(this, "[SESSION_ID] User session_id == null after makeAnHttpCall");
									}else{
										LogZg.error(this, "[SESSION_ID] Unknown ERROR during 'retrieveSessionIdFromServerInThread()'");
									}
								}
							}
						
						} // else...
					}
					
					// success, give the result
					callback.success(sessionId);
					
				} catch (ConnectionException e) {
					callback.success(""); // cannot have a new one...
					callback.error(e);
				} catch (JsonParseException e) {
					callback.success("");
					callback.error(e);
				}

			}
		});
		thread.start();
	}

	/**
	 * Returns an identifier for the user: the name of the first Google account (or of any account),
	 * else the device IMEI, else a hash of some build fields.
	 * 
	 * <p>
	 * <b>Cached result</b>
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized String getUserId(Context context) {
		
		if(userIdCached == null){

			AccountManager acm = AccountManager.get(context); // acm = "Accounts Manager"
			Account[] accts = null;
			accts = acm.getAccountsByType("com.google");
			if(accts == null || accts.length == 0){
				accts = acm.getAccounts();
			}
			
			// if has accounts, try to use them as user's unique id (or hint)
			String userId = null;
			if(accts != null && accts.length != 0){
				userId = accts[0].name;
			} else {
				userId = getDeviceImei(context);
				
				if(userId == null || "".equals(userId)){
					// no IMEI, fall back to a hash of build fields
					userId = ""+(Build.FINGERPRINT+"."+Build.DEVICE+"."+Build.CPU_ABI+Build.ID).hashCode();
				}
			}
			
			userIdCached = userId;
			
		} // fi
		
		return userIdCached;
	}

	public static String getDeviceImei(Context context){
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
}
