package net.miridor.miridorCheckin.io.internet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drabeza.wifienginev49.InternetState;
import com.drabeza.wifienginev49.InternetValidator;
import com.drabeza.wifienginev49.WifiUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.io.http.ConnectionException;
import net.miridor.miridorCheckin.io.http.HttpHelper;
import net.miridor.miridorCheckin.io.http.HttpMethod;
import net.miridor.miridorCheckin.util.Sleeper;

/**
 * Reports valid internet when any test URL returns its expected text over the same Wi-Fi network
 * before and after the requests.
 */
public class SimpleInternetValidatorOverWifi implements InternetValidator {

	private final String[] urls;
	private final String[] urlsContent;
	private final int socketTimeout;
	private final int connTimeout;
	private final int maxAttempts;
	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;

	public SimpleInternetValidatorOverWifi(Context context) {
		this.urls = context.getResources().getStringArray(R.array.url_test);
		// Parallel to urls by index. It must be at least as long as urls, or the lookup when
		// threads are built throws.
		this.urlsContent = context.getResources().getStringArray(R.array.url_test_content);
		// These strings must parse as integers, or construction throws NumberFormatException.
		this.socketTimeout = Integer.valueOf(context.getString(R.string.socket_timeout_millis_internet_test));
		this.connTimeout = Integer.valueOf(context.getString(R.string.conn_timeout_millis_internet_test));
		this.maxAttempts = Integer.valueOf(context.getString(R.string.max_attempts_internet_test));
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Test internet connection on the specified SSID. Of course it does not
	 * make much sense to put an SSID that is not connected...
	 * 
	 * @param ssid
	 *            The SSID that you want to test the internet
	 */
	@Override
	public InternetState checkInternet(final String ssid) {
		InternetState result;
		WifiInfo info = wifiManager.getConnectionInfo();
		boolean notConnected = !WifiUtilities.isConnected(WifiPass.getInstance());
		// A null ssid skips both name checks, so the test runs on whatever Wi-Fi network is
		// connected.
		boolean wrongNetwork = ssid != null && !ssid.equals(WifiUtilities.filterSsid(info));
		if (notConnected || wrongNetwork) {
			result = InternetState.NOT_TESTED;
		} else {
			// Written from several threads. One matching URL is enough.
			final AtomicBoolean successfulServerCheck = new AtomicBoolean(false);

			Thread[] threads = new Thread[urls.length];
			for (int i = 0; i < threads.length; i++) {

				final String url = urls[i];
				final String urlContent = urlsContent[i];
				threads[i] = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String httpResult = HttpHelper.makeAnHttpCallToString(url, HttpMethod.GET, connTimeout, socketTimeout, maxAttempts);
							if (httpResult == null) {
								LogWifiPass.debug(SimpleInternetValidatorOverWifi.this, String.format("Failed http call for \"%s\" - http result was null", url));
							} else if (httpResult.length() == 0) {
								LogWifiPass.debug(SimpleInternetValidatorOverWifi.this, String.format("Failed http call for \"%s\" - http result was empty", url));
							} else {
								// Case-insensitive substring match against the expected text.
								if (httpResult.toLowerCase().contains(urlContent.toLowerCase())) {
									successfulServerCheck.set(true);
									LogWifiPass.debug(SimpleInternetValidatorOverWifi.this, String.format("OK http call for \"%s\" - got expected result", url));
								} else {
									LogWifiPass.debug(SimpleInternetValidatorOverWifi.this, String.format("Failed http call for \"%s\" - expected text not found on http result. Result: %s", url, httpResult.toLowerCase()));
								}
							}
						} catch (ConnectionException e) {
							LogWifiPass.debug(this, String.format("Failed http call for \"%s\" - ConnectionException: %s", url, e.toString()), e);
						}
					}
				});
			}

			for (Thread thread : threads) {
				thread.start();
			}

			for (Thread thread : threads) {
				try {
					// Each join waits up to socketTimeout, so the worst case is urls.length ×
					// socketTimeout. For example, 3 URLs at 5000 ms give 15000 ms before the 2000
					// ms sleep. Threads still running are not stopped and may set the flag later.
					thread.join(socketTimeout);
				} catch (InterruptedException e) {
					LogWifiPass.trace(this, String.format("Interrupted: %s", e));
				}
			}

			Sleeper.sleep(2000);

			info = wifiManager.getConnectionInfo();
			// If the network changed during the test, even a successful check yields NOT_TESTED.
			if (ssid != null && (!WifiUtilities.isConnected(info) || !WifiUtilities.filterSsid(info).equals(ssid))) {
				result = InternetState.NOT_TESTED;
				LogWifiPass.debug(this, String.format("NOT_TESTED - changed to %s", ssid));
			} else if (successfulServerCheck.get()) {

				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork == null) {
					result = InternetState.NOT_TESTED;
					LogWifiPass.debug(this, "NOT_TESTED - There is no connection right now");
				} else {
					// A successful fetch counts only while the active network is Wi-Fi or WiMAX.
					if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
						result = InternetState.VALID_INTERNET;
						LogWifiPass.info(this, String.format("GOOD internet to %s", ssid));
					} else {
						result = InternetState.NOT_TESTED;
						LogWifiPass.debug(this, String.format("NOT_TESTED - The current active connection is not wifi: %s", activeNetwork.getTypeName()));
					}
				}
			} else {
				// This is also reached when urls is empty, since no thread runs and the flag stays
				// false.
				result = InternetState.BAD_INTERNET;
				LogWifiPass.warn(this, String.format("BAD internet to %s", ssid));
			}
		}
		return result;
	}
}
