/*
 * Wraps the Facebook Android SDK so an activity can obtain an access token, read the user's
 * profile, publish a feed story and log out, reporting each branch to the app's click tracker.
 * authorize either reuses a valid session or opens the SDK login dialog, and getUserInformation
 * and logout both build on it. postIntoUserWall chains them: it prepares a progress dialog,
 * fetches the "me" profile, builds the story bundle and posts it to "feed" through the shared
 * Handler. The flow then ends in postIntoUserWallOk or postIntoUserWallError. The Facebook
 * session, its async runner and the progress dialog are shared by all these calls.
 */
package net.miridor.miridorCheckin.android.activities.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.server.from.fbUserInformationBean;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * This is a Facebook Api Helper!
 * 
 */
public class FacebookApi {
	
	/**
	 * Receives the Runnable that starts the feed POST in postIntoUserWall, so that request is
	 * launched on this Handler's thread rather than from inside the profile request's callback.
	 */
	private Handler handler = null;
	
	/**
	 * Holds the session; isSessionValid and getAccessToken on it decide whether authorize must
	 * show a dialog and which token reaches the callbacks.
	 */
	private Facebook facebook = null;

	/**
	 * Issues the "me", "feed" and logout calls against the same Facebook object, so they use
	 * whatever token authorize stored there. Its listeners are called back asynchronously, which
	 * is why UI work inside them goes through runOnUiThread.
	 */
	private AsyncFacebookRunner asyncRunner = null;
	
	/**
	 * Null until postIntoUserWall creates it; later calls keep the last instance, which
	 * getUserInformation shows and the Ok and Error paths dismiss.
	 */
	private ProgressDialog actionDialog = null;
	
	/**
	 * Last profile successfully parsed by getUserInformation; cleared by resetProperties each time
	 * authorize has to ask for a new session.
	 */
	private fbUserInformationBean userInformationBean = null;
	
	/**
	 * Constructor.
	 */
	public FacebookApi(Handler handler) {
		LogZg.debug(this, "[FacebookApi] Creating FacebookApi...!!!");
		this.handler = handler;
		this.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		this.asyncRunner = new AsyncFacebookRunner(this.facebook);
		// Ensures no profile is cached before the first authorize.
		this.resetProperties();
	}
	
	/**
	 * Resets Properties.
	 */
	private void resetProperties() {
		userInformationBean = null;
	}

	/**
	 * Facebook Connect Authorize flow.
	 * 
	 * @param  activity  Activity that initiated this authorization process.
	 * @param  callback  Callback.
	 */
	public void authorize(final Activity activity, 
							final DefaultCallback<String> callback) {
		// Checking if we already have a valid session, in order to reuse it.
		if(this.facebook.isSessionValid()) {
			LogZg.debug(this, "[FacebookApi] authorize was NOT called " +
								"because we already have a valid session!");
			ZonaGratis.getStats().generalClickTrack(
					"FacebookApi > Unknown > authorize > session-is-already-valid");
			// A valid session short-circuits the whole dialog: the callback runs synchronously on
			// the caller's thread with the stored token, and the activity-started flag is left
			// untouched.
			callback.success(this.facebook.getAccessToken());
		} else {
			// We don't have a valid sessionFacebook, so let's ask the user
			// to get valid ones.
			ZonaGratis.getActivityStarted().set(true);
			// The activity-started flag has just been raised; every exit below, including the
			// finishing-activity branch and all four dialog listeners, lowers it again. The cached
			// profile is dropped so a new login starts without one.
			this.resetProperties();
			LogZg.debug(this, "[FacebookApi] authorize was CALLED!");
			ZonaGratis.getStats().generalClickTrack(
					"FacebookApi > Unknown > authorize > need-to-get-session-access");
			// Authorizing needs a live activity to host the dialog; a finishing one fails fast
			// with a generic Exception.
			if(activity.isFinishing()) {
				LogZg.debug(this, "[FacebookApi] Activity has already finished...!!!"
											+ " Cannot execute facebook.authorize inside authorize");
				ZonaGratis.getStats().generalClickTrack(
						"FacebookApi > Error > authorize > activity-not-available");
				ZonaGratis.getActivityStarted().set(false);
				callback.error(new Exception());
			} else {
				// Requests the email and publish_stream permissions; the SDK reports the outcome
				// through the listener methods below.
				this.facebook.authorize(activity, new String[] {
						"email", "publish_stream" },
						new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								ZonaGratis.getActivityStarted().set(false);
								LogZg.debug(this, "[FacebookApi] authorize.onComplete"
										+ " - values: " + values
										+ " size: " + values.size());
								// The outcome is decided by the size of the returned bundle, and
								// the marker key is counted in it. With the marker present, a size
								// of 1 means nothing else came back and fails, while a size of 2
								// (the marker plus, say, a token) succeeds. Without it, a size of
								// 0 fails and any larger size succeeds.
								if(values.containsKey("FACEBOOK_APP_NOT_INSTALLED")) {
									// The Facebook App is not installed on the device.
									if(values.size() == 1) {
										// Authentication fail!
										LogZg.debug(this, "[FacebookApi] authorize.onComplete"
														+ " - values-is-empty and facebook-app-not-installed");
										ZonaGratis.getStats().generalClickTrack(
												"FacebookApi > Error > authorize > onComplete > " +
												"values-is-empty > facebook-app-not-installed");
										callback.error(new Exception());
									} else {
										LogZg.debug(this, "[FacebookApi] authorize.onComplete"
														+ " - values-is-not-empty and facebook-app-not-installed");
										ZonaGratis.getStats().generalClickTrack(
												"FacebookApi > Unknown > authorize > onComplete > " +
												"values-is-not-empty > facebook-app-not-installed");
										callback.success(facebook.getAccessToken());
									}
								} else {
									if(values.size() == 0) {
										// Authentication fail!
										LogZg.debug(this, "[FacebookApi] authorize.onComplete"
														+ " - values-is-empty and facebook-app-installed");
										ZonaGratis.getStats().generalClickTrack(
												"FacebookApi > Error > authorize > onComplete > " +
												"values-is-empty > facebook-app-installed");
										callback.error(new Exception());
									} else {
										// Authentication OK.
										LogZg.debug(this, "[FacebookApi] authorize.onComplete"
														+ " - values-is-not-empty and facebook-app-installed");
										ZonaGratis.getStats().generalClickTrack(
												"FacebookApi > Unknown > authorize > onComplete > " +
												"values-is-not-empty > facebook-app-installed");
										// Success hands over the token now stored in the session
										// rather than reading it from values.
										callback.success(facebook.getAccessToken());
									}
								}
							}

							@Override
							public void onFacebookError(FacebookError error) {
								// Facebook errors, dialog errors and cancellation all collapse
								// into the same generic Exception, so callers can't tell them
								// apart; only the tracker string differs.
								ZonaGratis.getActivityStarted().set(false);
								LogZg.debug(this, "[FacebookApi] authorize.onFacebookError"
										+ " - error: " + error);
								ZonaGratis.getStats().generalClickTrack(
										"FacebookApi > Error > authorize > onFacebookError");
								callback.error(new Exception());
							}

							@Override
							public void onError(DialogError e) {
								ZonaGratis.getActivityStarted().set(false);
								LogZg.debug(this, "[FacebookApi] authorize.onError - e: " + e);
								ZonaGratis.getStats().generalClickTrack(
										"FacebookApi > Error > authorize > onError");
								callback.error(new Exception());
							}

							@Override
							public void onCancel() {
								ZonaGratis.getActivityStarted().set(false);
								LogZg.debug(this, "[FacebookApi] authorize.onCancel");
								ZonaGratis.getStats().generalClickTrack(
										"FacebookApi > Error > authorize > onCancel");
								callback.error(new Exception());
							}
						});
			}
		}
	}
	
	/**
	 * Must be called from the hosting activity's onActivityResult with its arguments unchanged.
	 * When the SDK logs in through the Facebook app, this forwarding is what lets it finish the
	 * flow and fire the DialogListener given to authorize.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		LogZg.debug(this, "[FacebookApi] authorizeCallback was CALLED!"
				+ " RequestCode: " + requestCode
				+ " - ResultCode: " + resultCode
				+ " - Data: " + data);
		this.facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Get the User Facebook Information.
	 * 
	 * @param  activity  Activity that initiated this authorization process.
	 * @param  callback  Callback.
	 */
	public void getUserInformation(final Activity activity,
									final DefaultCallback<fbUserInformationBean> callback) {
		// First of all we need to authenticate on Facebook.
		this.authorize(activity, new DefaultCallback<String>() {
			// getUserInformation first runs authorize. This success handler then requests the "me"
			// object, and authorize failures are passed straight through by error below.
			public void success(final String accessToken) {
				LogZg.debug(this, "[FacebookApi] authorize.success - accessToken: " +
									accessToken);
				ZonaGratis.getStats().generalClickTrack(
						"FacebookApi > Unknown > getUserInformation > success");
				// The activity may have finished while the login dialog was open, so it is checked
				// again before the request.
				if(activity.isFinishing()) {
					LogZg.debug(this, "[FacebookApi] Activity has already finished...!!!"
												+ " Cannot execute asyncRunner.request inside getUserInformation");
					ZonaGratis.getStats().generalClickTrack(
							"FacebookApi > Error > getUserInformation > activity-not-available");
					callback.error(new Exception());
				} else {
					// Only postIntoUserWall creates the dialog, so a direct call shows nothing
					// unless an earlier post left an instance behind. Showing goes through
					// runOnUiThread because this may run on a non-UI callback thread.
					if(actionDialog != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								actionDialog.show();
							};
						});
					}
					asyncRunner.request("me", new AsyncFacebookRunner.RequestListener() {
						public void onComplete(String response, Object state) {
							LogZg.debug(this, "[FacebookApi] getUserInformation.onComplete"
									+ " - response: " + response
									+ " - state: " + state);
							try {
								// Recreating the objectBean from scratch.
								Gson gson = new Gson();
								// Gson maps the raw JSON onto a new bean on each call, replacing
								// the cached one.
								userInformationBean = gson.fromJson(response, fbUserInformationBean.class);
								ZonaGratis.getStats().generalClickTrack(
										"FacebookApi > Unknown > getUserInformation > onComplete");
								callback.success(userInformationBean);
							} catch (JsonParseException e) {
								LogZg.error(this, "[FacebookApi] getUserInformation.onComplete"
												+ " - JsonParseException e: " + e);
								ZonaGratis.getStats().generalClickTrack(
										"FacebookApi > Unknown > getUserInformation > onComplete > JsonParseException");
								// A parse failure is reported as success with null rather than as
								// an error; postIntoUserWall handles it by posting a description
								// without a first name.
								callback.success(null);
							}
						}
						public void onFacebookError(FacebookError e, Object state) {
							LogZg.debug(this, "[FacebookApi] getUserInformation.onFacebookError"
									+ " - FacebookError: " + e
									+ " - state: " + state);
							ZonaGratis.getStats().generalClickTrack(
									"FacebookApi > Error > getUserInformation > onFacebookError");
							// The three transport failures below map to the same generic Exception
							// as this one.
							callback.error(new Exception());
						}

						public void onIOException(IOException e, Object state) {
							LogZg.debug(this, "[FacebookApi] getUserInformation.onIOException"
									+ " - IOException: " + e
									+ " - state: " + state);
							ZonaGratis.getStats().generalClickTrack(
									"FacebookApi > Error > getUserInformation > onIOException");
							callback.error(new Exception());
						}

						public void onFileNotFoundException(FileNotFoundException e, Object state) {
							LogZg.debug(this, "[FacebookApi] getUserInformation.onFileNotFoundException"
									+ " - FileNotFoundException: " + e
									+ " - state: " + state);
							ZonaGratis.getStats().generalClickTrack(
									"FacebookApi > Error > getUserInformation > onFileNotFoundException");
							callback.error(new Exception());
						}

						public void onMalformedURLException(MalformedURLException e, Object state) {
							LogZg.debug(this, "[FacebookApi] getUserInformation.onMalformedURLException"
									+ " - MalformedURLException: " + e
									+ " - state: " + state);
							ZonaGratis.getStats().generalClickTrack(
									"FacebookApi > Error > getUserInformation > onMalformedURLException");
							callback.error(new Exception());
						}
					});
				}
			};
			
			public void error(Exception e) {
				LogZg.error(this, "[FacebookApi] getUserInformation.error"
									+ " - Exception: " + e);
				ZonaGratis.getStats().generalClickTrack(
						"FacebookApi > Error > getUserInformation > error");
				// Forwards authorize's exception unchanged, unlike the request failures above,
				// which are replaced by new ones.
				callback.error(e);
			};
		});
	}
	
	/**
	 * Post into a user's Wall.
	 */
	public void postIntoUserWall(final Activity activity) {
		// Showing the Posting Dialog.
		this.createActionDialog(activity, activity.getString(R.string.fbUserPostToWallPostingDialogMessage));
		// Starting the whole process.
		this.getUserInformation(activity, new DefaultCallback<fbUserInformationBean>() {
			// Runs after the profile step; returnedObject is null when the profile JSON couldn't
			// be parsed. Any failure of authorize or the "me" request lands in error below
			// instead. Either way the flow ends in postIntoUserWallOk or postIntoUserWallError,
			// and both dismiss the dialog.
			public void success(fbUserInformationBean returnedObject) {
				final Bundle bundle = new Bundle();
				bundle.putString("picture", 
						ZgApplication.getInstance()
												.getString(R.string.fbUserPostToWallPicture));
				bundle.putString("link", 
						ZgApplication.getInstance()
												.getString(R.string.fbUserPostToWallLink));
				bundle.putString("caption", " ");
				// Without a profile, the description is only the formatted resource text, which
				// takes the connected network's friendly SSID as its argument.
				if(returnedObject == null)	{
					bundle.putString("description", 
							ZgApplication.getInstance()
									.getString(R.string.fbUserPostToWallDescription,
												ZonaGratis.getWifiEngine().getFriendlySsidOfConnectedNetwork()));
					LogZg.debug(this, "[FacebookApi] getUserInformation.success"
										+ " - result: null");
				} else {
					// The first name is joined by a single space to the same formatted text the
					// null branch uses.
					bundle.putString("description",
							returnedObject.getFirst_name() + " " + ZgApplication.getInstance()
									.getString(R.string.fbUserPostToWallDescription,
												ZonaGratis.getWifiEngine().getFriendlySsidOfConnectedNetwork()));
					LogZg.debug(this, "[FacebookApi] getUserInformation.success"
										+ " - user's ID: " + returnedObject.getId());
					
				}
				ZonaGratis.getStats().generalClickTrack(
						"FacebookApi > Unknown > postIntoUserWall > success");
				// The feed POST is posted to the Handler instead of being issued from this
				// callback, so it starts on the Handler's thread. The activity is rechecked there
				// because it may have finished in the meantime.
				handler.post(new Runnable() {
					  public void run() {
						  if(activity.isFinishing()) {
							LogZg.debug(this, "[FacebookApi] Activity has already finished...!!!"
												+ " Cannot execute asyncRunner.request inside postIntoUserWall");
							ZonaGratis.getStats().generalClickTrack(
									"FacebookApi > Error > postIntoUserWall > activity-not-available");
							postIntoUserWallError(activity, "ActivityNotAvailable");
						  } else {
							// let's finally execute the FB Feed WebAPI
							asyncRunner.request("feed", bundle, "POST", 
									new AsyncFacebookRunner.RequestListener() {
								public void onComplete(String response, Object state) {
									LogZg.debug(this, "[FacebookApi] postIntoUserWall.onComplete"
													+ " - response: " + response
													+ " - state: " + state);
									// Completion only means the HTTP call returned, so the body is
									// searched for an "error" key. A body like {"error":{...}}
									// goes to the error path, while one like {"id":"..."} counts
									// as posted.
									if(response.contains("\"error\":"))	{
										ZonaGratis.getStats().generalClickTrack(
												"FacebookApi > Error > postIntoUserWall > onComplete");
										postIntoUserWallError(activity, "onComplete");
									} else {
										ZonaGratis.getStats().generalClickTrack(
												"FacebookApi > OK > postIntoUserWall > onComplete");
										postIntoUserWallOk(activity);
									}
								};
								public void onFacebookError(FacebookError e, Object state) {
									LogZg.debug(this, "[FacebookApi] postIntoUserWall.onFacebookError"
													+ " - FacebookError: " + e
													+ " - state: " + state);
									ZonaGratis.getStats().generalClickTrack(
											"FacebookApi > Error > postIntoUserWall > onFacebookError");
									postIntoUserWallError(activity, "onFacebookError");
								};
								public void onIOException(IOException e, Object state) {
									LogZg.debug(this, "[FacebookApi] postIntoUserWall.onIOException"
													+ " - IOException: " + e
													+ " - state: " + state);
									ZonaGratis.getStats().generalClickTrack(
											"FacebookApi > Error > postIntoUserWall > onIOException");
									postIntoUserWallError(activity, "onIOException");
								};
								public void onFileNotFoundException(FileNotFoundException e, Object state) {
									LogZg.debug(this, "[FacebookApi] postIntoUserWall.onFileNotFoundException"
													+ " - FileNotFoundException: " + e
													+ " - state: " + state);
									ZonaGratis.getStats().generalClickTrack(
											"FacebookApi > Error > postIntoUserWall > onFileNotFoundException");
									postIntoUserWallError(activity, "onFileNotFoundException");
								};
								public void onMalformedURLException(MalformedURLException e, Object state) {
									LogZg.debug(this, "[FacebookApi] postIntoUserWall.onMalformedURLException"
													+ " - MalformedURLException: " + e
													+ " - state: " + state);
									ZonaGratis.getStats().generalClickTrack(
											"FacebookApi > Error > postIntoUserWall > onMalformedURLException");
									postIntoUserWallError(activity, "onMalformedURLException");
								}
							}, new Object());
						}
					  }});
			}
			
			// Reached for any authorize or profile failure. The exception itself is only logged,
			// and the cause recorded with the event is the fixed string "error".
			public void error(Exception e) {
				LogZg.error(this, "[FacebookApi] postIntoUserWall.error"
									+ " - Exception: " + e);
				ZonaGratis.getStats().generalClickTrack(
						"FacebookApi > Error > postIntoUserWall > error");
				postIntoUserWallError(activity, "error");
			}
		});
	}
	
	/**
	 * Log Out method.
	 * 
	 * @param  activity  Activity that initiated this authorization process.
	 */
	public void logout(final Activity activity) {
		// Logging out goes through authorize first, so without a valid session the user is shown
		// the login dialog before being logged out.
		this.authorize(activity, new DefaultCallback<String>() {
			public void success(final String accessToken) {
				LogZg.debug(this, "[FacebookApi] logout.success - accessToken: " +
									accessToken);
				if(activity.isFinishing()) {
					LogZg.debug(this, "[FacebookApi] Activity has already finished...!!!"
												+ " Cannot execute asyncRunner.logout inside logout");
				} else {
					// All outcomes, including failures, are only logged; logout takes no callback,
					// so the caller isn't told when or whether it finished.
					asyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() {
						public void onComplete(String response, Object state) {
							LogZg.debug(this, "[FacebookApi] logout.onComplete"
												+ " - response: " + response
												+ " - state: " + state);
						};

						public void onFacebookError(FacebookError e, Object state) {
							LogZg.debug(this, "[FacebookApi] logout.onFacebookError"
												+ " - FacebookError: " + e
												+ " - state: " + state);
						}

						public void onIOException(IOException e, Object state) {
							LogZg.debug(this, "[FacebookApi] logout.onIOException"
												+ " - IOException: " + e
												+ " - state: " + state);
						}

						public void onFileNotFoundException(FileNotFoundException e, Object state) {
							LogZg.debug(this, "[FacebookApi] logout.onFileNotFoundException"
												+ " - FileNotFoundException: " + e
												+ " - state: " + state);
						}

						public void onMalformedURLException(MalformedURLException e, Object state) {
							LogZg.debug(this, "[FacebookApi] getUserInformation.onMalformedURLException"
												+ " - MalformedURLException: " + e
												+ " - state: " + state);
						}
					});
				}
			};

			// An authorize failure ends logout here without calling the SDK's logout.
			public void error(Exception e) {
				LogZg.error(this, "[FacebookApi] logout.error"
									+ " - Exception: " + e);
			};
		});
	}
	
	/**
	 * Closing Facebook Api.
	 */
	public void closingFacebookApiProcess(final Activity activity) {
		// The string matches Context.ACTIVITY_SERVICE.
		ActivityManager actmgr = (ActivityManager)activity.getApplicationContext().getSystemService("activity");
		// Scans running processes and stops at the first whose name contains com.facebook, so at
		// most one process is killed per call. If no name matches, nothing happens. Both the Ok
		// and Error post paths call this first.
		for (ActivityManager.RunningAppProcessInfo info : actmgr.getRunningAppProcesses()) {
			if(info.processName.contains("com.facebook")) {
				LogZg.debug(ZonaGratis.class, "[FacebookApi] closingFacebookApiProcess! ProcessName: " +
											info.processName);
				android.os.Process.killProcess(info.pid);
				break;
			}
		}
	}
	
	/**
	 * Posting OK method for Facebook Engine.
	 *
	 * @param  activity  Activity that initiated this authorization process.
	 */
	private void postIntoUserWallOk(final Activity activity) {
		// Closing Facebook Api Process
		closingFacebookApiProcess(activity);
		// Saving the Connection Network BSSID.
		// Checking if the MainStorage is ready.
		MainStorage mStorage = ZonaGratis.getMainStorage();
		// MainStorage may not exist yet. In that case the network isn't recorded as shared, but
		// the event, toast and dismissal below still run.
		if(mStorage == null) {
			LogZg.debug(FacebookApi.class, "[MainStorage] It is not Ready yet!"
					+ " Inside FacebookApi.postIntoUserWall."
					+ " Skipping insertZgConnectionAlreadyShared.");
		} else {
			// With no WifiInfo, a null BSSID is passed on rather than skipping the insert.
			WifiInfo connectionInfo = ZonaGratis.getWifiEngine().getWifiInfo();
			ZonaGratis.insertZgConnectionAlreadyShared(
					connectionInfo == null ? null : connectionInfo.getBSSID());
		}
		// Triggering Apsalar the "View Main ShareFbPopup Success
		Apsalar.event("View Main ShareFbPopup Success");
		// Showing a Toast to the user.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, activity.getString(R.string.fbUserPostToWallPostingToastOk),
									Toast.LENGTH_LONG).show();
			}
		});
		// Closing the Posting Dialog.
		if(actionDialog != null) {
			// The dialog stays up until here, after the process kill, the storage write and the
			// analytics event.
			actionDialog.dismiss();
		}
	}
	
	/**
	 * Posting Error method for Facebook Engine.
	 *
	 * @param  activity  Activity that initiated this authorization process.
	 */
	private void postIntoUserWallError(final Activity activity, String cause) {
		// Closing Facebook Api Process
		closingFacebookApiProcess(activity);
		// Triggering Apsalar the "View Main ShareFbPopup Error
		Apsalar.event("View Main ShareFbPopup Error", "Cause", cause);
		// Showing a Toast to the user.
		activity.runOnUiThread(new Runnable() {
			// The cause passed in, such as "onIOException" or "ActivityNotAvailable", is sent only
			// with the Apsalar event; the user sees the same error toast for every cause.
			public void run() {
				Toast.makeText(activity, activity.getString(R.string.fbUserPostToWallPostingToastError),
									Toast.LENGTH_LONG).show();
			}
		});
		// Closing the Posting Dialog.
		if(actionDialog != null) {
			actionDialog.dismiss();
		}
	}
	
	/**
	 * Creates a new Facebook Action Dialog Engine...
	 *
	 * @param   msg  Text message.
	 */
	private void createActionDialog(Activity activity, String msg) {
		// Resetting previous instances of the Facebook Action Dialog.
		if(actionDialog != null) {
			// Any dialog from an earlier post is dismissed before the field is replaced, so two
			// progress dialogs don't stay on screen.
			actionDialog.dismiss();
		}
		// Creating the Dialog itself.
		this.actionDialog = new ProgressDialog(activity);
		// Not cancelable, so the user can't back out of it. It is closed by postIntoUserWallOk,
		// postIntoUserWallError or the next createActionDialog. It isn't shown here;
		// getUserInformation shows it once authorize has succeeded.
		this.actionDialog.setCancelable(false);
		this.actionDialog.setMessage(msg);
	}

}
