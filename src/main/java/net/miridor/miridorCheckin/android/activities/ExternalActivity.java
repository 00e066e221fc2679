/*
 * Acts as a short-lived launcher that reads one of three extras ("URL", "ANDROID_MARKET" or "APK")
 * from the intent that started it, opens it with an ACTION_VIEW intent, and then closes itself.
 * onResume does this dispatch only on its first run. A later resume, onStop, a failed launch or an
 * unknown extra all go through callingFinish, which finishes the activity and dismisses the
 * waiting dialog once. Before opening the store, and before the notification-sourced APK install,
 * it reads an ad bean stored as JSON in the "ZG_FILE" preferences and registers a click with
 * FreeZoneSDK. onDestroy ends the whole process.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.google.gson.Gson;
import com.drabeza.freezone.FreeZoneSDK;
import com.drabeza.freezone.bean.RequestAdResultBean;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.android.activities.util.ProgressDialogLoadingAlpha;
import net.miridor.miridorCheckin.util.LogZg;

public class ExternalActivity extends Activity {
	
	/**
	 * Set on the first onResume. Seeing it already true on a later resume means the user came back
	 * from the launched app, so the activity closes instead of launching again.
	 */
	private AtomicBoolean onResumeAlreadyExecuted = new AtomicBoolean(false);
	/**
	 * Guards callingFinish, which onResume, the launch catch blocks and onStop can all reach, so
	 * finish() and the dialog dismissal happen only once.
	 */
	private AtomicBoolean finishAlreadyExecuted = new AtomicBoolean(false);
	/**
	 * Shown just before the market or APK launch and cleared in callingFinish. It stays null for
	 * the URL path.
	 */
	ProgressDialogLoadingAlpha waitingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogZg.debug(this, "[ZG][ExternalActivity] - onCreate() called");
		
		thingsToCreate();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		LogZg.debug(this, "[ZG][ExternalActivity] - onRestart() called");
		
		thingsToCreate();
	}
	
	/**
	 * Shared by onCreate and onRestart. The title feature is requested before setContentView
	 * because Android only accepts window features before content is added.
	 */
	private void thingsToCreate() {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.external);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LogZg.debug(this, "[ZG][ExternalActivity] - onResume() called");
		
		// A second resume means the external app has returned control, so there is nothing left to
		// do but close.
		if (onResumeAlreadyExecuted.get()) {
			
			LogZg.debug(this, "[ZG][ExternalActivity] - onResume was already EXECUTED!");
			
			callingFinish();
		} else {
			LogZg.debug(this, "[ZG][ExternalActivity] - first time executing onResume!");
			
			// Put it in TRUE here so it is NOT running more than ONCE!!
			onResumeAlreadyExecuted.set(true);
			
			// The extras are tested in the order URL, ANDROID_MARKET, APK, and only the first key
			// found is handled. An intent with none of them finishes at once.
			if (getIntent().getExtras().containsKey("URL")) {
				
				try {
					LogZg.debug(this, "[ZG][ExternalActivity] - This is an URL call! Open it!");
					
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.parse(getIntent().getExtras().getString("URL"));
					intent.setData(uri);
					intent.setAction(Intent.ACTION_VIEW);
					// On success the activity is not finished here. It closes later through onStop
					// or the second onResume.
					startActivity(intent);
				}catch (Exception e) {
					LogZg.error(this, "[ZG][ExternalActivity] - Exception during URL call! Error: " + e, e);
					
					callingFinish();
				}
			}else if (getIntent().getExtras().containsKey("ANDROID_MARKET")) {
				
				LogZg.debug(this, "[ZG][ExternalActivity] - This is an ANDROID_MARKET call! Open it!");
				
				try {
					// Getting the stored ad bean as JSON
					String requestAdBeanToJSON = 
						getSharedPreferences("ZG_FILE", Context.MODE_PRIVATE)
							.getString("ZG_GO_TO_MARKET_01_BEAN_TO_JSON_FROM_NOTIFICATION", "");
					
					// Deserialises the bean saved under this key and registers the ad click. Any
					// failure is only logged, so the store still opens.
					Gson gson = new Gson();
					RequestAdResultBean requestAdResultBean = gson.fromJson(requestAdBeanToJSON, RequestAdResultBean.class);
					
					FreeZoneSDK.registerClickAd(requestAdResultBean, null);
					
					LogZg.debug(this, "[ZG][ExternalActivity] FreeZoneSDK.registerClickAd() for ANDROID_MARKET!");
				}
				catch (Exception e) {
					LogZg.error(this, "[ZG][ExternalActivity] - Exception during ZG_REQUEST_AD_BEAN_TO_JSON extraction! Error: " + e, e);
				}
				
				// Kept in a separate try from the click registration, so a bad or missing bean
				// never prevents the store from opening.
				try {
					LogZg.debug(this, "[ZG][ExternalActivity] Opening Android Market!");
					
					// The dialog stays up until callingFinish dismisses it, on return from the
					// store or when this activity stops.
					waitingDialog = ProgressDialogLoadingAlpha.show(ExternalActivity.this, "", "");
					
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.parse(getIntent().getExtras().getString("ANDROID_MARKET"));
					intent.setData(uri);
					intent.setAction(Intent.ACTION_VIEW);
					
					startActivity(intent);
				}catch (Exception e) {
					LogZg.error(this, "[ZG][ExternalActivity] - Exception during ANDROID_MARKET call! Error: " + e, e);
					
					callingFinish();
				}
			}else if (getIntent().getExtras().containsKey("APK")) {
				
				LogZg.debug(this, "[ZG][ExternalActivity] - This is an APK call!");
				
				// Getting the APK Name
				String apkName = getIntent().getExtras().getString("APK");
				
				
				// Only the notification variant reads the stored bean and registers a click. The
				// banner variant just logs, and any other source registers nothing.
				try {
					// Getting the ZG_REQUEST_AD_BEAN_TO_JSON
					if (getIntent().getExtras().containsKey("download-apk-from-notification")) {
						
						String requestAdBeanToJSON = 
							getSharedPreferences("ZG_FILE", Context.MODE_PRIVATE)
								.getString("ZG_REQUEST_AD_BEAN_TO_JSON_FROM_NOTIFICATION", "");
						
						Gson gson = new Gson();
						RequestAdResultBean requestAdResultBean = gson.fromJson(requestAdBeanToJSON, RequestAdResultBean.class);
						
						FreeZoneSDK.registerClickAd(requestAdResultBean, null);
						
						LogZg.debug(this, "[ZG][ExternalActivity] FreeZoneSDK.registerClickAd() from DOWNLOAD_APK_FROM_NOTIFICATION!");
					}else if (getIntent().getExtras().containsKey("download-apk-from-banner")) {
						
						LogZg.debug(this, "[ZG][ExternalActivity] FreeZoneSDK.registerClickAd() from DOWNLOAD_APK_FROM_BANNER!");
					}
				}
				catch (Exception e) {
					LogZg.error(this, "[ZG][ExternalActivity] - Exception during ZG_REQUEST_AD_BEAN_TO_JSON extraction! Error: " + e, e);
				}
				
				try {
					LogZg.debug(this, "[ZG][ExternalActivity] Install " + apkName + "!");
					
					waitingDialog = ProgressDialogLoadingAlpha.show(ExternalActivity.this, "", "");
					
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					// Both paths are made canonical, which collapses "..", so a name such as
					// "../x.apk" resolves outside the folder and is rejected. The separator is
					// appended so that a sibling folder such as "download2" cannot pass the prefix
					// test.
					File downloadDir = new File(Environment.getExternalStorageDirectory() + "/download/");
					File apkFile = new File(Environment.getExternalStorageDirectory() + "/download/" + apkName);
					if (!apkFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
						// Thrown inside the try, so a rejected name is logged and the activity
						// finishes without starting the installer.
						throw new IllegalArgumentException("APK is not inside the download folder: " + apkName);
					}
					Uri uri = Uri.fromFile(apkFile);
				    // This MIME type is what makes ACTION_VIEW route the file to the package
				    // installer.
				    intent.setDataAndType(uri, "application/vnd.android.package-archive");
					intent.setAction(Intent.ACTION_VIEW);
					
					startActivity(intent);
				}catch (Exception e) {
					LogZg.error(this, "[ZG][ExternalActivity] - Exception during APK call! Error: " + e, e);
					
					callingFinish();
				}
			}else {
				// No recognised extra, so close straight away.
				callingFinish();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LogZg.debug(this, "[ZG][ExternalActivity] - onPause() called");
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		LogZg.debug(this, "[ZG][ExternalActivity] - onUserLeaveHint() called");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		LogZg.debug(this, "[ZG][ExternalActivity] - onStop() called");
		
		// onStop runs once the launched app covers this activity, so the activity finishes as soon
		// as it is hidden. If it is already finishing, the flag makes this call do nothing.
		callingFinish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LogZg.debug(this, "[ZG][ExternalActivity] - onDestroy() called");
		
		// Terminates the whole process after destruction, not just this activity, so any other
		// component running in it stops too.
		System.exit(0);
	}
	
	/**
	 * Sets the flag before doing the work, so repeated calls from lifecycle callbacks and error
	 * paths are ignored.
	 */
	private void callingFinish() {
		if (! finishAlreadyExecuted.get()) {
			LogZg.debug(this, "[ZG][ExternalActivity] - Calling finish()");
			
			finishAlreadyExecuted.set(true);
			
			// The dismissal is posted to the UI thread, while finish() below is called immediately
			// without waiting for it.
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (waitingDialog != null) {
						LogZg.debug(this, "[ZG][ExternalActivity] - Will dismiss the waitingDialog...!!!");
						
						waitingDialog.dismiss();
						waitingDialog = null;
					}
				}
			});
			
			finish();
		}
	}

}
