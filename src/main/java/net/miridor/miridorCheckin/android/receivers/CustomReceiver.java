/*
 * Dispatches incoming broadcasts by action or category to separate handlers. A boot or
 * home-category intent starts the Wi-Fi service unless the app is ready but the terms of use are
 * not yet accepted, and an install-referrer intent is handed to the analytics receiver. A C2DM
 * registration compares the new id with the one held in MainStorage and, if they differ, uploads
 * it on a background thread and stores it after the server reports success. A C2DM message whose
 * payload is NEW_MESSAGE sets a poll flag in shared preferences, and the three billing actions are
 * forwarded as explicit intents to BillingService only while the running mode is APP.
 */
package net.miridor.miridorCheckin.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.google.Consts;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.services.BillingService;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.bean.server.from.CommonBean;
import net.miridor.miridorCheckin.io.server.ConnectionException;
import net.miridor.miridorCheckin.io.server.HttpHelper;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.io.server.UserStuff;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * Holds no fields, so each call works only from its intent, its context and the application-wide
 * singletons reached through ZonaGratis.
 */
public class CustomReceiver extends BroadcastReceiver {

	/**
	 * The branches are tested in order and at most one runs; an intent that matches none, such as
	 * one with a null action and no HOME category, is ignored without any log.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//CHECK-IN ONBOOT
		if ((intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) 
				|| (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_HOME))) {
			//android.content.Intent: action=android.intent.action.BOOT_COMPLETED,
			//android.content.Intent: categories={android.intent.category.HOME}
			
			if (ZonaGratis.getInstance().isReady() && !ZonaGratis.isTermsOfUseAlreadyAccepted()) {
				//app is ready, but the termsOfUse is not accepted -> it doesn't has sense to start the service
				ZonaGratis.getStats().trackServiceNotStarted("on boot");
				
			} else {
				//Start the WIFI main service
				Intent i = new Intent();
				// The service is addressed by action string rather than by class, so it resolves
				// through an intent filter declared for that action.
				i.setAction("net.miridor.miridorCheckin.android.services.WifiService");
				// Android 5.0 and later refuse a service intent without a package.
				i.setPackage(context.getPackageName());
			    context.startService(i);
			    
			    // The service is started even when the app is not ready yet, but the statistic is
			    // recorded only once it is ready.
			    if (ZonaGratis.getInstance().isReady()) {
					ZonaGratis.getStats().trackServiceStartedOnBoot();
				}
				
			}
			
		} else if (intent.getAction() != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			// A fresh analytics receiver is built for each broadcast and given the same context
			// and intent, so referrer handling is fully delegated.
			AnalyticsReceiver analyticsReceiver = new AnalyticsReceiver();
			analyticsReceiver.onReceive(context, intent);
			
		//C2DM PROCESSING
		} else if (intent.getAction() != null && intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            LogZg.debug(this, "[C2DM] Received registration ID");
            // This user id is what saveC2DMRegistrationId later sends to the server as device_id.
            String userId = UserStuff.getUserId(context);
            
            String error = intent.getStringExtra("error");
            // Defaulting to an empty string lets the equals calls below run without null checks; a
            // missing extra and an empty one are handled alike and skipped.
            String registrationId = "";
            if (intent.getStringExtra("registration_id") != null) {
            	registrationId = intent.getStringExtra("registration_id");
            }
            
            LogZg.debug(this, "[C2DM] dmControl: userId = " + userId + ", registrationId = " + registrationId + ", error = " + error);
            
            LogZg.debug(this, "[C2DM] BEFORE - REGISTRATION");
        	
            //Empty registrationId? -> ignoring it
            if (registrationId.equals("")) {
            	LogZg.debug(this, "[C2DM] Invalid registrationId: \"\"");
            	
            } else {
            	String registrationIdSaved = "";
            	//Get savedRegistrationId
            	MainStorage mStorage = null;
            	try {
            		// Storage can still be null shortly after boot; the saved id then stays empty,
            		// so any non-empty new id counts as changed and is uploaded.
            		mStorage = ZonaGratis.getMainStorage();
            		if (mStorage == null) {
            			//Show a warn
            			LogZg.debug(this, "[C2DM][MainStorage] It is not Ready yet! Inside CustomReceiver.saveC2DMRegistrationId(). Skipping updateC2DMRegistrationId("+registrationId+").");
            		} else {
            			try {
            				registrationIdSaved = mStorage.getAppStates().getC2DMRegistrationId();
            				if (registrationIdSaved == null) {
            					// Normalising null to empty keeps the later comparison from
            					// dereferencing null.
            					registrationIdSaved = "";
            				}
            			} catch (SQLException e) {
            				LogZg.debug(this, "[C2DM] SQLException during getC2DMRegistrationId! e: " + e, e);
            			}
            		}
            		
            	} catch (Exception e) {
            		// Resetting to empty after any failure makes the new id compare as different,
            		// so it is uploaded again rather than lost.
            		registrationIdSaved = "";
            		LogZg.error(this, "[C2DM] Handle MainStorage() inside REGISTRATION! Exception: " + e, e);
				}
            	
            	try {
            		LogZg.debug(this, "[C2DM] OLD registrationId = "+registrationIdSaved);
                	LogZg.debug(this, "[C2DM] NEW registrationId = "+registrationId);
                	
                	//Compare with the newRegistrationId. If they are different save it
                	if (!registrationIdSaved.equals(registrationId)) {
                		// Example: stored "abc" and received "xyz" differ, so the upload runs;
                		// receiving "abc" again does nothing. The save is asynchronous, so the
                		// next log line can appear before the request finishes, and mStorage may
                		// be passed as null.
                		saveC2DMRegistrationId(mStorage, userId, registrationId);
                		LogZg.debug(this, "[C2DM] Saving new registrationId...!!!");
                	}
            	} catch (Exception e) {
            		LogZg.error(this, "[C2DM] Exception during saving new registrationId: " + e, e);
            	}

            	
            }
        	LogZg.debug(this, "[C2DM] AFTER - REGISTRATION");
        	
		} else if (intent.getAction() != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            LogZg.debug(this, "[C2DM] Received message");
            
            String payload = intent.getStringExtra("payload");
            String from = intent.getStringExtra("from");
            String collapseKey = intent.getStringExtra("collapse_key");

            LogZg.debug(this, "[C2DM] dmControl: payload = " + payload + ", from = " + from + ", collapseKey = " + collapseKey);
            
            LogZg.debug(this, "[C2DM] BEFORE - RECEIVE");
            
            try {
            	//PayLoad present -> handling it
        		if (payload != null) {
	    			//NEW_MESSAGE payload -> flag that the server has to be polled for new messages
	        		if (payload.equals("NEW_MESSAGE")) {
	        			// Only the flag is written here; reading ZG_POLL_SERVER from the ZG_FILE
	        			// preferences is left to whoever polls the server. Any other payload, or
	        			// none, changes nothing, and commit writes the value synchronously.
	        			SharedPreferences sharedPreferences = context.getSharedPreferences("ZG_FILE", Context.MODE_PRIVATE);
	        			SharedPreferences.Editor editor = sharedPreferences.edit();
	        			editor.putBoolean("ZG_POLL_SERVER", true);
	        			editor.commit();
	        			
	        			LogZg.debug(this, "[C2DM] Setting ZG_POLL_SERVER to true inside sharedPreferences");
	        		}
        			
        		}
            } catch (Exception e) {
            	LogZg.error(this, "[C2DM] Received message Exception: " + e, e);
            }
        	
        	LogZg.debug(this, "[C2DM] AFTER - RECEIVE");
        	
		
		} else if (intent.getAction() != null && intent.getAction().equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")) {
			LogZg.debug(this, "[BILLING_RECEIVER] BEFORE - ACTION_PURCHASE_STATE_CHANGED");
			
			// Billing broadcasts that arrive outside APP mode are logged and dropped, not queued
			// for later.
			if (!ZonaGratis.getInstance().getRunningMode().equals(RunningMode.APP)) {
				LogZg.warn(this, "[BILLING_RECEIVER] Received during MODE(" + ZonaGratis.getInstance().getRunningMode() + ")... Ignore for now!");
				
			} else {
				LogZg.debug(this, "[BILLING_RECEIVER] Received during APP MODE... Call purchaseStateChanged()!");
	            String signedData = intent.getStringExtra("inapp_signed_data");
	            String signature = intent.getStringExtra("inapp_signature");
	            
	            purchaseStateChanged(context, signedData, signature);
				
			}
			
			LogZg.debug(this, "[BILLING_RECEIVER] AFTER - ACTION_PURCHASE_STATE_CHANGED");
			
		} else if (intent.getAction() != null && intent.getAction().equals("com.android.vending.billing.IN_APP_NOTIFY")) {
			LogZg.debug(this, "[BILLING_RECEIVER] BEFORE - ACTION_NOTIFY");
			
			// Same APP-mode gate as the purchase-state branch; a notification received in any
			// other mode is not forwarded.
			if (!ZonaGratis.getInstance().getRunningMode().equals(RunningMode.APP)) {
				LogZg.warn(this, "[BILLING_RECEIVER] Received during MODE(" + ZonaGratis.getInstance().getRunningMode() + ")... Ignore for now!");
				
			} else {
				LogZg.debug(this, "[BILLING_RECEIVER] Received during APP MODE... Call notify()!");
	            String notifyId = intent.getStringExtra("notification_id");
	            LogZg.debug(this, "[BILLING_RECEIVER] notifyId: " + notifyId);
	            
	            notify(context, notifyId);
			}
			
			LogZg.debug(this, "[BILLING_RECEIVER] AFTER - ACTION_NOTIFY");
			
		} else if (intent.getAction() != null && intent.getAction().equals("com.android.vending.billing.RESPONSE_CODE")) {
			LogZg.debug(this, "[BILLING_RECEIVER] BEFORE - ACTION_RESPONSE_CODE");
			
			if (!ZonaGratis.getInstance().getRunningMode().equals(RunningMode.APP)) {
				LogZg.warn(this, "[BILLING_RECEIVER] Received during MODE(" + ZonaGratis.getInstance().getRunningMode() + ")... Ignore for now!");
				
			} else {
				LogZg.debug(this, "[BILLING_RECEIVER] Received during APP MODE... Call checkResponseCode()!");
	            // A missing request id becomes -1, and a missing response code becomes the ordinal
	            // of RESULT_ERROR, so its absence is passed on as an error code.
	            long requestId = intent.getLongExtra("request_id", -1);
	            int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
	            
	            checkResponseCode(context, requestId, responseCodeIndex);
				
			}
			
			LogZg.debug(this, "[BILLING_RECEIVER] AFTER - ACTION_RESPONSE_CODE");
			
		}
		
		
	}
	
	/**
	 * Runs the upload on a new thread so the network call stays off the thread running onReceive;
	 * the caller returns at once and never learns the outcome. The local copy changes only after
	 * the server reports success, so a failed upload leaves the old stored id in place and the
	 * next registration broadcast with the new id tries again.
	 */
	public void saveC2DMRegistrationId(final MainStorage mStorage, final String deviceId, final String registrationId) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				LogZg.debug(this, "[C2DM][saveC2DMRegistrationId] BEFORE Save this device registration id! deviceId: " + deviceId);
				
				try {
					// The endpoint comes from the API helper on every call, so it is not cached in
					// this receiver.
					String api = ZonaGratis.getApiHelper().getC2DMRegistrationId();
					// The timeout is a string resource parsed as an integer; a non-numeric value
					// throws NumberFormatException, which the generic handler below logs.
					int timeoutInMillis = Integer.valueOf(ZgApplication.getInstance().getString(R.string.defaultHttpTimeoutInMillis));
					
					LogZg.debug(this, "[C2DM][saveC2DMRegistrationId] Making a HTTP call! userApi: "+api);
					// The ids go as the name/value pairs device_id and registration_id; the
					// response body is returned as a string and parsed below as a CommonBean JSON
					// object.
					String httpResult = HttpHelper.makeAnHttpCallToString(api, timeoutInMillis, 
							true, true, 
							new PairParam("device_id", deviceId), 
							new PairParam("registration_id", registrationId));
					
					LogZg.debug(this, "[C2DM][saveC2DMRegistrationId] httpResult: " + httpResult);
					
					Gson gson = new Gson();
					// A body that is not valid JSON for CommonBean raises JsonParseException,
					// caught and logged by its own handler.
					CommonBean commonBean = gson.fromJson(httpResult, CommonBean.class);
					
					LogZg.debug(this, "[C2DM][saveC2DMRegistrationId] commonBean: " + commonBean.toString());
					if (commonBean.isSuccess()) {
						LogZg.debug(this, "[C2DM][saveC2DMRegistrationId] registrationId saved!");
						try {
							//Since at this point if the DataBase is not initialized I have to delay the save of the c2dm registration id to when the database comes up.
							if (mStorage != null) {
								// When mStorage was null at broadcast time this step is skipped,
								// so the server holds the new id but no local copy is written.
								mStorage.getAppStates().updateC2DMRegistrationIdWhenPossible(registrationId);
							}
							
						} catch (Exception e) {
							LogZg.error(this, "[C2DM] updateC2DMRegistrationIdWhenPossible Exception: " + e, e);
						}
						
					} else if (!commonBean.isSuccess()) {
						LogZg.error(this, "[C2DM][saveC2DMRegistrationId] makeAnHttpCall was NOT success!");
						
					} else {
						LogZg.error(this, "[C2DM][saveC2DMRegistrationId] Unknown ERROR during 'saveC2DMRegistrationId()'");
						
					}
					
				} catch (ConnectionException e) {
					LogZg.error(this, "[C2DM][saveC2DMRegistrationId] ConnectionException e: " + e);
					
				} catch (JsonParseException e) {
					LogZg.error(this, "[C2DM][saveC2DMRegistrationId] JsonParseException e: " + e);
					
				} catch (Exception e) {
					LogZg.error(this, "[C2DM][saveC2DMRegistrationId] Generic error: " + e);
					
				}
				
				LogZg.debug(this, "[C2DM][saveC2DMRegistrationId] AFTER Save this device registration id! deviceId: " + deviceId);
			}
		});
		// The thread is neither joined nor tracked, so its work continues after onReceive has
		// returned.
		t.start();
	}
	
	/* In-App Purchase Code */
	
	/**
	 * Called when this application is started up in response to
	 * the PURCHASE_STATE_CHANGED billing action. Passes the signed data and
	 * signature to the {@link BillingService}.
	 *
	 * @param signedData the signed JSON data for the order state change
	 * @param signature the signature for the data
	 */
	private void purchaseStateChanged(Context context, String signedData, String signature) {
	    // The action repeats the received broadcast's action while setClass makes the intent
	    // explicit for BillingService; signed data and signature are copied unchanged, nulls
	    // included.
	    Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
	    intent.setClass(context, BillingService.class);
	    intent.putExtra("inapp_signed_data", signedData);
	    intent.putExtra("inapp_signature", signature);
	    
	    context.startService(intent);
	}
	    
	    /**
	     * Called when this application is started up in response to
	     * the IN_APP_NOTIFY billing action.
	     *
	     * @param notifyId the notification ID string that Android Market sent
	     */
	    private void notify(Context context, String notifyId) {
	        // Unlike the other two billing forwards, this one uses the app's own
	        // GET_PURCHASE_INFORMATION action instead of repeating IN_APP_NOTIFY, and only the
	        // notification id is passed on.
	        Intent intent = new Intent("net.miridor.miridorCheckin.android.services.GET_PURCHASE_INFORMATION");
	        intent.setClass(context, BillingService.class);
	        intent.putExtra("notification_id", notifyId);
	        
	        context.startService(intent);
	    }
	    
	    /**
	     * Called when this application is started up in response to
	     * the RESPONSE_CODE billing action. This is an error code e.g. RESULT_USER_CANCELED, etc.
	     *
	     * @param requestId the unique ID of the request that we sent
	     * @param responseCodeIndex an ordinal number from Consts.ResponseCode
	     */
	    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
	        // Request id and response-code ordinal are forwarded as received, including the -1 and
	        // RESULT_ERROR defaults chosen in onReceive.
	        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
	        intent.setClass(context, BillingService.class);
	        intent.putExtra("request_id", requestId);
	        intent.putExtra("response_code", responseCodeIndex);
	        
	        context.startService(intent);
	    }
	    
}
