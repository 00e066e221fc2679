/*
 * Shows a short terms-of-use page in a web view and, depending on the action the page's JavaScript
 * sends, moves on to a tutorial or to the full terms-of-use screen. A background task from
 * createOnCreateAsyncTask waits for ZonaGratis to be ready, finds the layout, records stats, sets
 * up the web view with a JavaScript bridge, locks portrait and loads the page. The resume task
 * waits until onCreateAlreadyExecuted is true before adding the log listener, which onPause
 * removes. The two AtomicBoolean flags, set by the bridge, tell the change-activity task which
 * screen to open.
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
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.util.LogZg;

public class TermsOfUseLiteActivity extends CommonActivity  {

	/**
	 * Shared between doAction and the change-activity task's doInBackground; if both are set, the
	 * tutorial wins because it is checked first.
	 */
	private AtomicBoolean tutorialActivityOpened = new AtomicBoolean(false);
	private AtomicBoolean termsOfUseActivityOpened = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before calling super.onCreate, so it is already in place when the base class's
		// onCreate runs.
		layoutId = R.layout.termsofuselite;
			
		super.onCreate(savedInstanceState);
	}
	
	@Override
    protected void onPause() {
		super.onPause();

		// The listener is only added once ZonaGratis is ready, so removal is guarded by the same
		// check.
		if (ZonaGratis.getInstance().isReady())
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
	}

	@Override
	public String getMainUrl() {
		// Plain concatenation: no separator is added between the last path and the resource
		// string.
		return ZonaGratis.getHtml5Preparer().getLastPath()+getString(R.string.termsOfUseLiteIndex);
	}
	
	/**
	 * Creates the task that opens the activity chosen by the user and finishes this one.
	 */
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		return new AsyncTask<Void, Void, Intent>() {
		    protected Intent doInBackground(Void... nothing) {
			    Intent intent = null;
			    // Each flag is cleared as it is consumed so a later run does not reopen the same
			    // screen; with neither flag set, intent stays null.
			    if (tutorialActivityOpened.get()) {
					tutorialActivityOpened.set(false);
					debug("[TermsOfUseLiteActivity] Will show the TutorialActivity...");

					intent = new Intent(TermsOfUseLiteActivity.this, TutorialActivity.class);
					intent.putExtra("PARENT_ACTIVITY", TermsOfUseLiteActivity.class.toString());
					
					// When storage is not available the acceptance update is skipped, but the
					// tutorial is still opened.
					MainStorage mStorage = ZonaGratis.getMainStorage();
					if (mStorage==null)
						LogZg.debug(TermsOfUseLiteActivity.class, "[MainStorage] It is not Ready yet! Inside TermsOfUseLiteActivity.asyncTaskChangeActivity(). Skipping updateTermsOfUseLiteAlreadyAcceptedWhenPossible().");
					else
						mStorage.getAppStates().updateTermsOfUseAlreadyAcceptedWhenPossible();	  						
				
			    } else if (termsOfUseActivityOpened.get()) {
			    	termsOfUseActivityOpened.set(false);
			    	
			    	debug("[TermsOfUseLiteActivity] Will show the TermsOfUseActivity...");
			    	intent = new Intent(TermsOfUseLiteActivity.this, TermsOfUseActivity.class);
			    }
	    			
	    		if (intent!=null)
	    			//Start in a new task and clear the activities above it
	    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		return intent;
		    }

		    protected void onPostExecute(Intent intent) {
		    	debug("[TermsOfUseLiteActivity] Finishing TermsOfUseLiteActivity and Creating the new Activity");
		    	// Runs on the main thread; when neither flag was set, null is passed here and this
		    	// activity still finishes.
		    	startActivityAndFlagIt(intent);

				TermsOfUseLiteActivity.this.finish();
		    }			
			
		    @Override
		    protected void onCancelled() {
		    	debug("[TermsOfUseLiteActivity] ONLY Finishing TermsOfUseLiteActivity...");
		    }
		};
	}
		
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... nothing) {
				//First we wait for ZonaGratis 
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100l, handler);
					}catch(InterruptedException e) {}
				}
				
				// Cancellation is rechecked before each step, so a cancel part-way stops all
				// remaining steps.
				if (!isCancelled()) {
					debug("[TermsOfUseLiteActivity] onCreateAsyncTask STARTED...!!!");
					dismissWaitingDialog();
				}
				
				if (!isCancelled()) {
					// runOnUiThread may run the lookup later, so layout can still be null here;
					// the loop below waits for it.
					runOnUiThread(new Runnable() {
		            	public void run() {
		            		layout = (RelativeLayout)findViewById(R.id.termsofuselite_container);
		            		
		            		if (layout==null) {
		            			//The content view may not be set yet
		            			setContentView(R.layout.termsofuselite);
		           
		            			layout = (RelativeLayout)findViewById(R.id.termsofuselite_container);
		            		}
		            	}
		            });
					
					//Wait up to 4 seconds for the layout to be found
					try {
				    	long timeWaitingForLayout = 4000;
				    	
						while (layout==null && timeWaitingForLayout>0) {
							// sleep returns the time actually slept, which is taken off the 4000
							// ms budget, so about 40 passes of 100 ms. The loop then ends whether
							// or not layout was found, and an interrupt ends it early.
							timeWaitingForLayout -= ZonaGratis.getSafeSleep().sleep(100l, handler);
						};		    			
					} catch (InterruptedException e) {			
					}
				}
					
				if (!isCancelled()) {
					ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage(Pages.TERMS_OF_USE);
				}
				
				if (!isCancelled()) {
					
					runOnUiThread(new Runnable() {
						public void run() {
							configureWebView(R.id.termsofuselite_webview);
							// configureWebView can leave webView null, in which case no clients or
							// bridge are attached.
							if (webView==null)
								error("webView is already NULL... We can't use it anymore...!!!");
							else {
								webView.setWebChromeClient(new CustomWebChromeClient(TermsOfUseLiteActivity.this, true));

								webView.setWebViewClient(new CustomWebViewClient(TermsOfUseLiteActivity.this, true));
								
								// Exposes the JavascriptInterface to the page as "android"
								webView.addJavascriptInterface(new JavascriptInterface(TermsOfUseLiteActivity.this), "android");
							}	    			
						}
					});
				}
				
				if (!isCancelled()) {
					//Lock the rotation 
					runOnUiThread(new Runnable() {
						public void run() {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							// The load is queued after the orientation lock within the same
							// runnable.
							loadUrlSafely(getMainUrl());
						}
					});
				}	 	 
				
				if (!isCancelled())
					createLogListener();
				  			
				return null;
			}		
							
			protected void onPostExecute(Void nothing) {	
				debug("[TermsOfUseLiteActivity] onCreateAsyncTask was EXECUTED...!!!");
				// The resume task polls this flag; on cancellation it is never set, so that task
				// waits until it is cancelled too.
				onCreateAlreadyExecuted.set(true);					
			}
	
			@Override
			protected void onCancelled() {
				debug("[TermsOfUseLiteActivity] onCreateAsyncTask was CANCELED...!!!");
			}
		};
	}
		
	protected AsyncTask<Void, Void, Void> createOnResumeAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... nothing) {
				//First we wait for the onCreate task to finish
				while (!isCancelled() && !onCreateAlreadyExecuted.get()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100l, handler);
					}catch(InterruptedException e) {}
				} 
				
				// Readiness is checked again because getWifiEngine is only used once ZonaGratis is
				// ready.
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()) {
					try {
						ZonaGratis.getSafeSleep().sleep(100l, handler);
					}catch(InterruptedException e) {}
				}

				if (!isCancelled()) {
					debug("[TermsOfUseLiteActivity] onResumeAsyncTask STARTED...!!!");
					ZonaGratis.getWifiEngine().addLogListener(logListener);
				}
				
				if (!isCancelled()) {
					Apsalar.event("View ToU");
				}
            		     			  
				return null;
			}
			
			@Override
			protected void onPostExecute(Void nothing) {
				debug("[TermsOfUseLiteActivity] onResumeAsyncTask was EXECUTED...!!!");
				onResumeAlreadyExecuted.set(true);
			}
			
			
			@Override
			protected void onCancelled() {
				debug("[TermsOfUseLiteActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}
	    
    final class JavascriptInterface extends CommonJavascriptInterface {
		JavascriptInterface(Activity activity) {
			super(activity);
		}

		@Override
		public boolean doAction(String action, Map<String, String> params) {
			// Returns true only for the two known actions; the test event below fires for every
			// action, unknown ones included.
			boolean actionExecuted = true;
			//Test event
            Apsalar.event("zgtest", "test01", 1);  
			
			if ("goToActivity".equals(action)) {
				Apsalar.event("View ToU Enter");
				// The flag is set before starting the task so doInBackground sees which screen to
				// open.
				tutorialActivityOpened.set(true);
				executeAsyncTaskChangeActivity();
			} else if ("readTermsOfUse".equals(action)) {
				Apsalar.event("View ToU Link");
				termsOfUseActivityOpened.set(true);
				executeAsyncTaskChangeActivity();
			} else
				actionExecuted = false;
			
			return actionExecuted;
		}
    }
}
