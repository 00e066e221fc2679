/*
 * Shows the terms-of-use web page on top of CommonActivity's background lifecycle tasks. The
 * create task waits until ZonaGratis is ready, makes sure the layout exists, sets the app running
 * mode and stats, and wires and loads the web view. It then sets onCreateAlreadyExecuted. The
 * resume task waits for that flag and for readiness before adding the log listener, and onPause
 * removes the listener again. The page calls doAction through the "android" JavaScript object.
 * "goToActivity" runs the change-activity task, which records acceptance and opens
 * TutorialActivity, while "quitApp" finishes the activity.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.apsalar.sdk.Apsalar;

import java.util.Map;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.util.LogZg;

public class TermsOfUseActivity extends CommonActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// layoutId is set before super.onCreate, so any use of it during the base onCreate already
		// sees the terms layout.
		layoutId = R.layout.termsofuse;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// getWifiEngine is touched only when the app is ready. This matches the resume task, which
		// adds the listener only after readiness.
		if(ZonaGratis.getInstance().isReady()){
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
		}
	}

	@Override
	public String getMainUrl(){
		// The two parts are joined by plain concatenation; no separator is added between the last
		// path and the index name.
		return ZonaGratis.getHtml5Preparer().getLastPath() + getString(R.string.termsOfUseIndex);
	}
	
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity(){
		return new AsyncTask<Void, Void, Intent>() {

			@Override
			protected Intent doInBackground(Void... params) {
				
				debug("[TermsOfUseActivity] Will show the TutorialActivity...");
				Intent intent = new Intent(TermsOfUseActivity.this, TutorialActivity.class);
				// Class.toString() gives "class " plus the full name, for example "class
				// net.miridor.miridorCheckin.android.activities.TermsOfUseActivity". The receiver must
				// compare against that same form.
				intent.putExtra("PARENT_ACTIVITY", TermsOfUseActivity.class.toString());
				// NEW_TASK together with CLEAR_TOP makes the tutorial start with any activities
				// above an existing instance removed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				MainStorage mStorage = ZonaGratis.getMainStorage();
				// If storage is not ready yet, acceptance is not recorded. The intent is still
				// returned, so navigation goes ahead anyway.
				if(mStorage == null){
					LogZg.debug(TermsOfUseActivity.class, "[MainStorage] It is not Ready yet! Inside TermsOfUseActivity.asyncTaskChangeActivity(). Skipping updateTermsOfUseAlreadyAcceptedWhenPossible().");
				}else{
					mStorage.getAppStates().updateTermsOfUseAlreadyAcceptedWhenPossible();
				}
				
				return intent;
			}
			
			@Override
			protected void onPostExecute(Intent intent) {
				debug("[TermsOfUseActivity] Finishing TermsOfUseActivity and Creating the new Activity");
				// This runs on the UI thread; the next activity is started before this one
				// finishes.
				startActivityAndFlagIt(intent);
				finish();
			}

			@Override
			protected void onCancelled() {
				debug("[TermsOfUseActivity] ONLY Finishing TermsOfUseActivity...");
			}
		};
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		
		// Perform action when onCreate worker is completed
		return new AsyncTask<Void, Void, Void>() {
		    protected Void doInBackground(Void... unused) {
		    	// Polls every 100 ms until the app is ready. An interruption is ignored and the
		    	// loop goes on, so only cancellation ends the wait early.
		    	while(!isCancelled() && !ZonaGratis.getInstance().isReady()){
		    		try {
		    			ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {
						
					}
		    	}

		        if(!isCancelled()) {
		        	debug("[TermsOfUseActivity] onCreateAsyncTask STARTED...!!!");
		        	dismissWaitingDialog();
		        }
		        
		        //Wait for the layout
		        if(!isCancelled()){

		        	// The lookup runs on the UI thread. If the container is missing, the content
		        	// view is set again and the lookup is repeated.
		        	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		layout = (RelativeLayout) findViewById(R.id.termsofuse_container);
			        		if(layout == null){
				        		setContentView(R.layout.termsofuse);
				        		layout = (RelativeLayout) findViewById(R.id.termsofuse_container);
				        	}
						}
					});

		        	try {
		        		long timeSlept = 0;
		        		long maxTimeToSleep = 4000;
		        		// Each sleep returns the time slept, so about 40 sleeps of 100 ms reach
		        		// the 4000 ms cap. If layout is still null at that point, the task carries
		        		// on anyway; an interruption also ends the wait.
		        		while((layout == null) && timeSlept < maxTimeToSleep){
		        			timeSlept += ZonaGratis.getSafeSleep().sleep(100, handler);
		        		}
					} catch (InterruptedException e) {
						
					}
		        }

		        if(!isCancelled()) {
        			ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
		        	ZonaGratis.getStats().trackStartApp();
		        	ZonaGratis.getStats().trackPage(Pages.TERMS_OF_USE);
		        }
		        
		        if(!isCancelled()){
		        		
		        	// Web view setup must run on the UI thread.
		        	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
				        	configureWebView(R.id.termsofuse_webview);
				    		// configureWebView can leave webView null. In that case only an error
				    		// is logged, and the page gets no clients or JavaScript bridge.
				    		if(webView == null){
				    			error("webView is already NULL... We can't use it anymore...!!!");
				    		}else{
				    			webView.setWebChromeClient(new CustomWebChromeClient(TermsOfUseActivity.this, true));
				    			webView.setWebViewClient(new CustomWebViewClient(TermsOfUseActivity.this, true));
				    			// Under the name "android", the page can reach doAction through
				    			// this object.
				    			webView.addJavascriptInterface(new JavascriptInterface(TermsOfUseActivity.this), "android");
				    		}
						}
					});
		    		
		    	}

		        if(!isCancelled()){
		        	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
				        	// This is posted after the configuration runnable on the same UI
				        	// queue, so the URL loads only after the clients and bridge are set.
				        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    		loadUrlSafely(getMainUrl());
						}
					});
		    	}
		        
		        if(!isCancelled())
		    		createLogListener();
		        
		        return(null);
		    }

		    protected void onPostExecute(Void unused) {
		        debug("[TermsOfUseActivity] onCreateAsyncTask was EXECUTED...!!!");
		        // Setting this flag releases the resume task, which polls for it.
		        onCreateAlreadyExecuted.set(true);
		    }

			@Override
			protected void onCancelled() {
				debug("[TermsOfUseActivity] onCreateAsyncTask was CANCELED...!!!");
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
		    	
		    	if(!isCancelled()){
		    		debug("[TermsOfUseActivity] onResumeAsyncTask STARTED...!!!");
		    		// This registration pairs with removeLogListener in onPause.
		    		ZonaGratis.getWifiEngine().addLogListener(logListener);
		    	}

		    	if(!isCancelled())
		    		Apsalar.event("View DToU");
		    	
		    	return(null);
		    }
		    
		    protected void onPostExecute(Void unused) {
		        debug("[TermsOfUseActivity] onResumeAsyncTask was EXECUTED...!!!");
		        onResumeAlreadyExecuted.set(true);
		    }

			@Override
			protected void onCancelled() {
				debug("[TermsOfUseActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	final class JavascriptInterface extends CommonJavascriptInterface{

		JavascriptInterface(Activity activity) {
			super(activity);
		}
		
		@Override
		public boolean doAction(String action,
				Map<String, String> parsedParameters) {
			// Unknown actions return false so the caller can tell they were not handled.
			boolean acceptedAction = true;
			
			if("goToActivity".equals(action)){
				Apsalar.event("View DToU Accept");
				executeAsyncTaskChangeActivity();
			} else if("quitApp".equals(action)) {
				Apsalar.event("View DToU Exit");
				// finish() is posted through handler rather than called from within doAction
				// directly.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				});
			} else {
				acceptedAction = false;
			}
			
			return acceptedAction;
		}
	}
	
}
