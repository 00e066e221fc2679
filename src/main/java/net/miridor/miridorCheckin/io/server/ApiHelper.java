package net.miridor.miridorCheckin.io.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.server.from.InternetValidate;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiManagerThreaded;

public final class ApiHelper {
	private Context context;
	
	public ApiHelper(Context context) {
		this.context = context;
	}

	protected String getUrlApiBase() {
		return context.getString(R.string.urlApi);
	}

	protected String getUrlApiLiteBase() {
		return context.getString(R.string.urlApiLite);
	}

	/**
	 * Returns the url for validating a connection.
	 */
	public String getValidateApi() {
		return getUrlApiBase() + context.getString(R.string.apiValidate);
	}

	/**
	 * Returns the url for registering a share (storing it on the server so the
	 * app knows it was performed for this user).
	 *
	 **/
	public String getShareApi() {
		return getUrlApiBase() + context.getString(R.string.apiShare);
	}

	@Deprecated
	public String getSynchronizeApi() {
		return getUrlApiBase() + context.getString(R.string.apiSynchronize);
	}

	/**
	 * Returns the url for registering the user.
	 */
	public String getUserApi() {
		return getUrlApiBase() + context.getString(R.string.apiUser);
	}

	public String getInfoMessageApi() {
		return getUrlApiLiteBase() + context.getString(R.string.apiInfoMessage);
	}

	public String getDownloadApkApi() {
		return getUrlApiLiteBase() + context.getString(R.string.apiDownloadApk);
	}

	public String getC2DMRegistrationId() {
		return getUrlApiLiteBase() + context.getString(R.string.apiC2DMRegistrationId);
	}

	public String getUploadNetworkApi() {
		return getUrlApiBase() + context.getString(R.string.apiUploadNetwork);
	}

    public String getInfoApi() {
        return getUrlApiBase() + context.getString(R.string.apiInfo);
    }

    public String getGetTokensApi() {
        return getUrlApiBase() + context.getString(R.string.apiGetTokens);
    }

	/**
	 * Checks if a connection is valid in a thread.
	 * <p>
	 * The ok/failure result is delivered asynchronously on the callback.
	 * <p>
	 * The whole process takes the necessary delay before checking information
	 * plus up to 10 seconds of connection timeout.
	 * @param bssid The desired bssid to be checked
	 * @param wifiManager The WifiManagerThreaded object which will provide wifi information
	 * @param connectivityManager The ConnectivityManager object which will provide general connectivity information
	 * @param callback The object to deliver the result when the validation is finished
	 * @return The object processing the verification, allowing it to be interrupted later
	 */
	public Thread checkIfTheConnectionIsValidInThread(final String bssid, final WifiManagerThreaded wifiManager, final ConnectivityManager connectivityManager, final DefaultCallback<Boolean> callback) {
		final Thread workerThread = new Thread(new Runnable() {
			public void run() {
				if (bssid == null) {
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 00 - Failed - bssid is null");
					callback.success(false);
					return;
				}

				// Wait until the active network is WIFI, checking once per second.
				NetworkInfo activeNetworkInfo = null;
				int maxTries = 10;
				for (int i = 0; i < maxTries; i++) {
					activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
					if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) break;

					// Repeat this
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 00 - Delaying validate #" + (i + 1) + "/" + maxTries + "" +
							" (activeNetworkInfo is " + (activeNetworkInfo == null ? "null" : "not WIFI") + ")");

					// Wait one second
					for (long waitTimeInMillis = 1000; waitTimeInMillis > 0;) {
						try {
							waitTimeInMillis = waitTimeInMillis - ZonaGratis.getSafeSleep().sleep(waitTimeInMillis);
						} catch (InterruptedException e) {
							LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 00 - Aborted - thread interrupted during delay.");
							callback.success(false);
							return;
						}
					}
				}

				WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();

				if (activeNetworkInfo == null) {
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 00 - Failed - active network info is null");
					callback.success(false);
					return;
				}

				if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 00 - Failed - active network info is not WIFI");
					callback.success(false);
					return;
				}

				if (wifiConnectionInfo == null || wifiConnectionInfo.getBSSID() == null || !wifiConnectionInfo.getBSSID().equals(bssid)) {
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 00 - Failed - current connection bssid is wrong " +
							"(desired bssid " + bssid + ", found " + (wifiConnectionInfo == null ? "<info is null>" : ("bssid " + wifiConnectionInfo.getBSSID())) + ")");
					callback.success(false);
					return;
				}

				LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 00 - Active network seems valid, moving on");

				/** THIRD STEP : validate internet (on background threads) **/
				AtomicInteger timeoutInMillis = new AtomicInteger();
				try {
					timeoutInMillis.set(Integer.parseInt(context.getString(R.string.internetValidatingHttpTimeoutInMillis)));
				} catch (NumberFormatException e) {
					timeoutInMillis.set(5000);
				}

				final Semaphore waitForServerAnswer = new Semaphore(0);
				final AtomicBoolean successfulServerCheck = new AtomicBoolean(false);

				final Thread ourServerConnectionChecker = new Thread(new Runnable() {
					public void run() {
						boolean connectionSuccess = checkConnectionToURL(getValidateApi(),
								timeoutInMillis.get(),
								bssid,
								true,
								"",
								true);
						if (connectionSuccess) {
							successfulServerCheck.set(true);
						}

						int releaseCount = connectionSuccess ? 3 : 1;

						/* We finished our http call... so let's release one or
						* all semaphores permits. */
						waitForServerAnswer.release(releaseCount);
						LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] ourServerConnectionChecker have just release(" + releaseCount + ") for the connectionChecker Semaphore...!!!");
					}
				});

				final Thread alternativeServerConnectionChecker1 = new Thread(new Runnable() {
					public void run() {
						boolean connectionSuccess = checkConnectionToURL("http://www.google.com/",
								timeoutInMillis.get(),
								bssid,
								false,
								"<title>Google</title>",
								false);
						if (connectionSuccess) {
							successfulServerCheck.set(true);
						}

						int releaseCount = connectionSuccess ? 3 : 1;

						/* We finished our http call... so let's release one or
						* all semaphores permits. */
						waitForServerAnswer.release(releaseCount);
						LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] alternativeServerConnectionChecker1 have just release(" + releaseCount + ") for the connectionChecker Semaphore...!!!");
					}
				});

				final Thread alternativeServerConnectionChecker2 = new Thread(new Runnable() {
					public void run() {
						boolean connectionSuccess = checkConnectionToURL("http://www.gnu.org/licenses/gpl-1.0.txt",
								timeoutInMillis.get(),
								bssid,
								false,
								"Version 1, February 1989",
								false);
						if (connectionSuccess) {
							successfulServerCheck.set(true);
						}

						int releaseCount = connectionSuccess ? 3 : 1;

						/* We finished our http call... so let's release one or
						* all semaphores permits. */
						waitForServerAnswer.release(releaseCount);
						LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] alternativeServerConnectionChecker2 have just release(" + releaseCount + ") for the connectionChecker Semaphore...!!!");
					}
				});

				final Thread abortConnectionManager = new Thread(new Runnable() {
					public void run() {
						// We can wait for 10 seconds...
						for (long waitTimeInMillis = 10000; waitTimeInMillis > 0; ) {
							try {
								waitTimeInMillis = waitTimeInMillis - ZonaGratis.getSafeSleep().sleep(waitTimeInMillis);
							} catch (InterruptedException e) {
								// it's ok...
								return;
							}
						}

						/* If we reach here, it's because our connection didn't
						 * finish before our timeout... so let's release one or
						 * all semaphores permits. */
						waitForServerAnswer.release(3);
						LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] abortConnectionManager have just release(3) for the connectionChecker Semaphore...!!!");
					}
				});

				LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 01 - Making 3 http calls");

				ourServerConnectionChecker.start();
				alternativeServerConnectionChecker1.start();
				alternativeServerConnectionChecker2.start();
				abortConnectionManager.start();

				try {
					/* Wait at least one permit... in this case we need wait
					 * for al least our connection result, so let's get 3 permits. */
					waitForServerAnswer.acquire(3);

					/* OK, we've got a response in all of our connections (or
					 * maybe been kicked by our abortConnectionManager thread,
					 * but these other threads will realize this easily. */
					ourServerConnectionChecker.interrupt();
					alternativeServerConnectionChecker1.interrupt();
					alternativeServerConnectionChecker2.interrupt();
					abortConnectionManager.interrupt();

					if (!successfulServerCheck.get()) {
						LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 03 - Failed - no http call was successful");
						callback.success(false);
						return;
					} else {
						LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 03 - at least one http call was successful");
					}
				} catch (InterruptedException e) {
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 03 - Aborted - thread interrupted during http call.");
					callback.success(false);
					return;
				}

				// Revalidate
				NetworkInfo currentActiveNetworkInfo = connectivityManager.getActiveNetworkInfo();
				WifiInfo currentNetworkInfo = wifiManager.getConnectionInfo();

				if (currentActiveNetworkInfo == null || currentActiveNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 04 - Failed - connection changed during validation and is no longer " +
							(currentActiveNetworkInfo == null ? "valid" : "WIFI"));
					callback.success(false);
					return;
				}

				if (currentNetworkInfo == null || currentNetworkInfo.getBSSID() == null || !currentNetworkInfo.getBSSID().equals(bssid)) {
					LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 04 - Failed - connection changed during validation (from bssid " +
							bssid + " to " + (currentNetworkInfo == null ? "<info is null>" : ("bssid " + currentNetworkInfo.getBSSID())) + ")");
					callback.success(false);
					return;
				}

				LogZg.debug(ApiHelper.this, "[VALIDATE_THREAD] 04 - Successfully validated");
				callback.success(true);
			}
		});
		workerThread.start();
		return workerThread;
	}

	private boolean checkConnectionToURL(final String URL,
										 int timeoutInMillis,
										 final String connectingNetworkBssid,
										 boolean isExpectingJson,
										 String expectedTextOnResult,
										 boolean addVersion) {
		boolean successfulServerCheck = false;

		Gson gson = null;
		InternetValidate internetValidate;
		try {
			if (isExpectingJson) {
				gson = new Gson();
			}

			PairParam mac = null;
			if (isExpectingJson) {
				mac = new PairParam("mac", connectingNetworkBssid);
			}

			PairParam user_identifier = null;
			if (isExpectingJson) {
				user_identifier = new PairParam("user_identifier", UserStuff.getUserId(context));
			}

			String httpResult = HttpHelper.makeAnHttpCallToString(URL, timeoutInMillis, true, addVersion, mac, user_identifier);

			if (!Thread.interrupted()) {
				if (httpResult == null) {
					LogZg.debug(this, "[VALIDATE_THREAD] 02 - Failed http call for \"" + URL + "\" - http result was null");
					return false;
				} else if (httpResult.equals("")) {
					LogZg.debug(this, "[VALIDATE_THREAD] 02 - Failed http call for \"" + URL + "\" - http result was empty");
					return false;
				}

				if (isExpectingJson) {
					internetValidate = gson.fromJson(httpResult, InternetValidate.class);
				} else {
					internetValidate = null;
				}

				boolean success;
				if (!isExpectingJson) {
					success = httpResult.contains(expectedTextOnResult);
				} else {
					success = internetValidate.isSuccess();
				}

				if (success) {
					successfulServerCheck = true;
					LogZg.debug(this, "[VALIDATE_THREAD] 02 - OK http call for \"" + URL + "\" - got expected result");
					return true;
				} else {
					LogZg.debug(this, "[VALIDATE_THREAD] 02 - Failed http call for \"" + URL + "\" - expected text not found on http result");
					return false;
				}
			}
		} catch (ConnectionException e) {
			LogZg.debug(this, "[VALIDATE_THREAD] 02 - Failed http call for \"" + URL + "\" - ConnectionException");
		} catch (JsonParseException e) {
			LogZg.debug(this, "[VALIDATE_THREAD] 02 - Failed http call for \"" + URL + "\" - JsonException");
		}

		return successfulServerCheck;
	}

}
