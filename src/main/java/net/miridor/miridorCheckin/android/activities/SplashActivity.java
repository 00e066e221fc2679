/*
 * Runs the startup splash screen as three background tasks that hand off through the inherited
 * onCreateAlreadyExecuted flag. The onCreate task waits until the app instance is ready, switches
 * it to APP running mode and records the start and splash page statistics. The onResume task polls
 * the flag, waits for readiness again, then logs a view event with the device locale. It also
 * records which notification, if any, opened the app, and starts the change-activity task. That
 * task sends a push registration request, loads settings from the database, then opens either the
 * terms-of-use screen or the main screen and finishes the splash. Every step re-checks
 * isCancelled, so a cancellation skips all later steps.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.apsalar.sdk.Apsalar;

import java.util.Locale;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.stats.Pages;

public class SplashActivity extends CommonActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The layout id is set before calling super.onCreate so the value is in place when the
		// inherited onCreate runs.
		layoutId = R.layout.splash;
        super.onCreate(savedInstanceState);
    }

	
	@Override
	public String getMainUrl(){
		// The splash screen loads no web page.
		return "";
	}
	
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity(){
		return new AsyncTask<Void, Void, Intent>() {

			@Override
			protected Intent doInBackground(Void... params) {
				
				Intent intent = null;
				
		        // SDK_INT above 7 limits the registration request to API level 8 and newer.
		        if(!isCancelled() && Build.VERSION.SDK_INT > 7){
			        debug("[SplashActivity] Starting service for Finishing com.google.android.c2dm.intent.REGISTER");
			        intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			        // Android 5.0 and later refuse a service intent without a package.
			        intent.setPackage("com.google.android.gsf");
			        // The "app" extra carries a broadcast PendingIntent that identifies this app
			        // to the registration service.
			        intent.putExtra("app", PendingIntent.getBroadcast(SplashActivity.this, 0, new Intent(), 0));
			        intent.putExtra("sender", "push.sender@mail.example");
			        startService(intent);
		        }
				
				if(!isCancelled()){
					debug("[SplashActivity] Loading settings from DB!");
					ZonaGratis.getSettings().loadSettingsFromDB();
				}

				// If the task is cancelled here, intent may still hold the registration intent. In
				// that case onPostExecute does not run, so that intent is never used to start an
				// activity.
				if(!isCancelled()){
					// Users who have not yet accepted the terms go to the short terms screen;
					// everyone else goes straight to MainActivity.
					if(!ZonaGratis.isTermsOfUseAlreadyAccepted()){
						intent = new Intent(SplashActivity.this, TermsOfUseLiteActivity.class);
					}else{
						intent = new Intent(SplashActivity.this, MainActivity.class);
					}
					
					// NEW_TASK with CLEAR_TOP opens the next screen as the top of the task and
					// clears activities above an existing instance.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				
				dismissWaitingDialog();
				
				return intent;
			}
			
			@Override
			protected void onPostExecute(Intent intent) {
				debug("[SplashActivity] Finishing SplashActivity and Creating the new Activity");
				startActivityAndFlagIt(intent);
				finish();
			}

			@Override
			protected void onCancelled() {
				debug("[SplashActivity] ONLY Finishing SplashActivity...");
				finish();
			}
		};
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		
		// Perform action when onCreate worker is completed
		return new AsyncTask<Void, Void, Void>() {
		    protected Void doInBackground(Void... unused) {
		    	// Polls every 100 ms until the app instance is ready. An interrupt is ignored and
		    	// the loop simply checks again.
		    	while(!isCancelled() && !ZonaGratis.getInstance().isReady()){
		    		try {
		    			ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {
						
					}
		    	}
		    	
		        if(!isCancelled()) 
        			ZonaGratis.getInstance().setRunningMode(RunningMode.APP);

		        if(!isCancelled()) {
		        	ZonaGratis.getStats().trackStartApp();
		        	ZonaGratis.getStats().trackPage(Pages.SPLASH);
		        }
		        
		        if(!isCancelled()) debug("[SplashActivity] onCreateAsyncTask STARTED...!!!");
		        return(null);
		    }

		    protected void onPostExecute(Void unused) {
		        debug("[SplashActivity] onCreateAsyncTask was EXECUTED...!!!");
		        // Setting this flag on the UI thread releases the onResume task, which polls it.
		        onCreateAlreadyExecuted.set(true);
		    }

			@Override
			protected void onCancelled() {
				debug("[SplashActivity] onCreateAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnResumeAsyncTask() {
		
		// Perform action when onResume worker is completed
		return new AsyncTask<Void, Void, Void>() {
		    protected Void doInBackground(Void... unused) {
		    	
		    	//Wait for onCreate() to run_once
		    	while(!isCancelled() && !onCreateAlreadyExecuted.get()){
		    		try {
		    			ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {
						
					}
		    	}
		    	
		    	while((!isCancelled() && !ZonaGratis.getInstance().isReady())){
		    		try {
		    			ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {
						
					}
		    	}
		    	
		    	if(!isCancelled()) {
		    	    Locale defaultLoc = Locale.getDefault();
			    	// Language and country are sent in lower case; a pt_BR default locale gives
			    	// "pt" and "br".
			    	Apsalar.event("View Splash", "language", defaultLoc.getLanguage().toLowerCase(), "country", defaultLoc.getCountry().toLowerCase());
		    	}
		    	
		    	if(!isCancelled()){
		    		debug("[SplashActivity] onResumeAsyncTask STARTED...!!!");
		    		Intent it = getIntent();
		    		
		    		// Each notification flag needs both the key present and a true value. Several
		    		// flags can apply to one launch, and each records its own click.
		    		if(it != null && it.getExtras() != null){
		    			if(it.getExtras().containsKey("from-notification") && it.getExtras().getBoolean("from-notification")){
		    				debug("[SplashActivity] trackNotificationClicked...!!!");
		    				ZonaGratis.getStats().trackNotificationClicked();
		    			}
		    			
		    			if(it.getExtras().containsKey("accounts-sync-from-notification") && it.getExtras().getBoolean("accounts-sync-from-notification")){
		    				debug("[SplashActivity] trackAccountsSyncNotificationClicked...!!!");
		    				ZonaGratis.getStats().trackAccountsSyncNotificationClicked();
		    				setToShowAccountsSyncCompleteInternalNotification(it);
		    			}
		    			
              			if(it.getExtras().containsKey("info-message-from-notification") && it.getExtras().getBoolean("info-message-from-notification")){
              				debug("[SplashActivity] trackInfoMessageNotificationClicked...!!!");
		    				ZonaGratis.getStats().trackInfoMessageNotificationClicked();
		    				setToShowInfoMessageInternalNotification(it);
		    			}
              			
              			if(it.getExtras().containsKey("download-apk-from-notification") && it.getExtras().getBoolean("download-apk-from-notification")){
              				debug("[SplashActivity] trackDownloadApkNotificationClicked...!!!");
              				ZonaGratis.getStats().trackDownloadApkNotificationClicked();
              				setToShowDownloadApkInternalNotification(it);
              			}
		    		}
		    		
		    		// The next screen is chosen only after the notification extras have been
		    		// handed on, so the flags set above are in place before it starts.
		    		executeAsyncTaskChangeActivity();
		    	}
		        
		    	return(null);
		    }

		    protected void onPostExecute(Void unused) {
		        debug("[SplashActivity] onResumeAsyncTask was EXECUTED...!!!");
		        onResumeAlreadyExecuted.set(true);
		    }

			@Override
			protected void onCancelled() {
				debug("[SplashActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}
}
