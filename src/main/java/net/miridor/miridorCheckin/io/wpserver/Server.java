/*
 * Reads the three server URLs, the connection timeout, the read timeout and the attempt count from
 * string resources once, in the constructor. Every call goes through io.http.HttpHelper with those
 * values, so each one is retried up to maxAttempts times. The ping and the count each run on a new
 * named thread per call; the upload blocks its caller.
 */
package net.miridor.miridorCheckin.io.wpserver;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.local.networks.Network;
import net.miridor.miridorCheckin.data.bean.local.networks.NetworkPositions;
import net.miridor.miridorCheckin.data.bean.local.networks.Position;
import net.miridor.miridorCheckin.data.bean.server.from.NetworksCountBean;
import net.miridor.miridorCheckin.io.http.ConnectionException;
import net.miridor.miridorCheckin.io.http.HttpHelper;
import net.miridor.miridorCheckin.io.http.HttpMethod;
import net.miridor.miridorCheckin.io.http.PairParam;
import net.miridor.miridorCheckin.util.Callback;

/**
 * Client of the current app server: the ping, the upload of open networks with their position,
 * and the network counts. Its URLs are the wp_server_* string resources.
 */
public class Server {

	private final WifiPass wifiPass;
	private final String urlPing;
	private final String urlUploadOpenNetwork;
	private final String urlNetworksCount;
	private final int connTimeout;
	private final int socketTimeout;
	private final int maxAttempts;

	public Server(WifiPass wifiPass) {
		this.wifiPass = wifiPass;
		// WifiPass is itself a Context, so its resources are read directly.
		Context context = wifiPass;
		this.urlPing = context.getString(R.string.wp_server_ping);
		this.urlUploadOpenNetwork = context.getString(R.string.wp_server_upload_open_network);
		this.urlNetworksCount = context.getString(R.string.wp_server_networks_count);
		// Integer.valueOf throws NumberFormatException when a resource is not a number, so a bad
		// value makes construction fail.
		this.connTimeout = Integer.valueOf(context.getString(R.string.conn_timeout_millis_wp_server));
		this.socketTimeout = Integer.valueOf(context.getString(R.string.socket_timeout_millis_wp_server));
		this.maxAttempts = Integer.valueOf(context.getString(R.string.max_attempts_wp_server));
	}

	/** Tells the server, on a new thread, that the app runs (with its version). A failure is only logged. */
	public void pingServerInThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A missing cached version sends empty version_code and version_name instead of
				// skipping the ping.
				Pair<String, String> version = wifiPass.getVersionCached();
				try {
					HttpHelper.makeAnHttpCallToString(urlPing, HttpMethod.POST, connTimeout, socketTimeout, maxAttempts,
							new PairParam("version_code", version == null ? "" : version.first),
							new PairParam("version_name", version == null ? "" : version.second));
					LogWifiPass.debug(Server.this, "Ping sent");
				} catch (ConnectionException e) {
					LogWifiPass.warn(Server.this, "Ping failed", e);
				}
			}
		}, "ServerPing").start();
	}

	/**
	 * Uploads one open network with its consolidated position. Blocking: call it from a worker
	 * thread.
	 *
	 * @return true when the server took it
	 */
	public boolean uploadOpenNetwork(Network network, NetworkPositions networkPositions) {
		boolean uploaded = false;
		Position position = networkPositions.getConsolidatedPosition();
		// Without a consolidated position nothing is sent and the method answers false.
		if (position == null) {
			LogWifiPass.warn(this, String.format("[UP] %s has no position to upload", network.getMac()));
		} else {
			try {
				// positions carries only the count of positions held by networkPositions, e.g. "4"
				// for four, not the positions themselves.
				String answer = HttpHelper.makeAnHttpCallToString(urlUploadOpenNetwork, HttpMethod.POST, connTimeout, socketTimeout, maxAttempts,
						new PairParam("mac", network.getMac()),
						new PairParam("ssid", network.getCharacteristics().getNetworkSsid()),
						new PairParam("lat", String.valueOf(position.getLat())),
						new PairParam("lon", String.valueOf(position.getLon())),
						new PairParam("positions", String.valueOf(networkPositions.getPositions().size())));
				// Success is read from the body alone: any answer containing "OK" in quotes, such
				// as {"status":"OK"}, counts as taken.
				uploaded = answer != null && answer.contains("\"OK\"");
				LogWifiPass.info(this, String.format("[UP] Upload of %s: %s", network.getMac(), answer));
			} catch (ConnectionException e) {
				LogWifiPass.warn(this, String.format("[UP] Upload of %s failed", network.getMac()), e);
			}
		}
		return uploaded;
	}

	/** Asks the server, on a new thread, for the network counts; the callback gets null on failure. */
	public void getNetworksCountInThread(final Callback<NetworksCountBean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				NetworksCountBean result = null;
				Throwable error = null;
				try {
					String answer = HttpHelper.makeAnHttpCallToString(urlNetworksCount, HttpMethod.GET, connTimeout, socketTimeout, maxAttempts);
					// A connection failure and an unparsable body are handled alike: each is
					// logged and handed over as the error.
					result = new Gson().fromJson(answer, NetworksCountBean.class);
				} catch (ConnectionException e) {
					LogWifiPass.warn(Server.this, "Networks count failed", e);
					error = e;
				} catch (JsonParseException e) {
					LogWifiPass.warn(Server.this, "Networks count unreadable", e);
					error = e;
				}
				// Runs on the worker thread, not on the caller's, once per call; on success error
				// is null.
				callback.callback(result, error);
			}
		}, "ServerNetworksCount").start();
	}
}
