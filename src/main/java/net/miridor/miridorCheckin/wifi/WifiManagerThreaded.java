/*
 * Wraps each WifiManager call in a Callable and sends it through one helper. Off the main thread
 * the call runs in place; on the main thread it goes to a single worker thread, and the caller
 * blocks until the result comes back. A wait that is interrupted yields null, which the boolean
 * and int wrappers turn into false, -1 or WIFI_STATE_UNKNOWN, and the object wrappers return as
 * null. An exception thrown by the call itself reaches the caller as an unchecked exception.
 */
package net.miridor.miridorCheckin.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.miridor.miridorCheckin.util.LogZg;

/**
 * The calls of WifiManager made off the UI thread: a call made on the UI thread runs on the
 * wrapper's own worker thread, and the caller gets its result.
 */
public class WifiManagerThreaded {

	private final WifiManager wifiManager;

	/**
	 * A single thread, so calls submitted from the main thread run one after another, in the order
	 * they were submitted.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public WifiManagerThreaded(final WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	private <T> T call(final Callable<T> callable) {
		try {
			// Any other thread runs the callable directly, without the worker; a thread with no
			// looper gets null from myLooper, which differs from the main looper, so it takes this
			// path too.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				return callable.call();
			}
			Future<T> future = worker.submit(callable);
			// The main thread still waits here until the worker has finished the call.
			return future.get();
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller's code can still see it; the null
			// returned is mapped to a default by the wrappers below.
			Thread.currentThread().interrupt();
			LogZg.debug(WifiManagerThreaded.class, "[WIFI_MANAGER] Interrupted: " + e, e);
			return null;
		} catch (ExecutionException e) {
			// Rethrows the exception thrown on the worker, wrapped once, instead of the
			// ExecutionException around it.
			throw new RuntimeException(e.getCause());
		} catch (RuntimeException e) {
			// Rethrown unchanged so the catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private boolean callBoolean(final Callable<Boolean> callable) {
		Boolean result = call(callable);
		// A null result, which only an interrupted wait gives, reads as false.
		return result != null && result.booleanValue();
	}

	public WifiManager.WifiLock createWifiLock(final int lockType, final String tag) {
		return call(new Callable<WifiManager.WifiLock>() {
			public WifiManager.WifiLock call() {
				return wifiManager.createWifiLock(lockType, tag);
			}
		});
	}

	public boolean startScan() {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.startScan();
			}
		});
	}

	public WifiInfo getConnectionInfo() {
		return call(new Callable<WifiInfo>() {
			public WifiInfo call() {
				return wifiManager.getConnectionInfo();
			}
		});
	}

	public List<ScanResult> getScanResults() {
		return call(new Callable<List<ScanResult>>() {
			public List<ScanResult> call() {
				return wifiManager.getScanResults();
			}
		});
	}

	public List<WifiConfiguration> getConfiguredNetworks() {
		return call(new Callable<List<WifiConfiguration>>() {
			public List<WifiConfiguration> call() {
				return wifiManager.getConfiguredNetworks();
			}
		});
	}

	public int addNetwork(final WifiConfiguration config) {
		Integer result = call(new Callable<Integer>() {
			public Integer call() {
				return wifiManager.addNetwork(config);
			}
		});
		// -1 stands for an interrupted wait.
		return result == null ? -1 : result.intValue();
	}

	public boolean removeNetwork(final int netId) {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.removeNetwork(netId);
			}
		});
	}

	public boolean saveConfiguration() {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.saveConfiguration();
			}
		});
	}

	public boolean enableNetwork(final int netId, final boolean disableOthers) {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.enableNetwork(netId, disableOthers);
			}
		});
	}

	public boolean reassociate() {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.reassociate();
			}
		});
	}

	public boolean disconnect() {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.disconnect();
			}
		});
	}

	public int getWifiState() {
		Integer result = call(new Callable<Integer>() {
			public Integer call() {
				return wifiManager.getWifiState();
			}
		});
		// An interrupted wait reports the state as unknown.
		return result == null ? WifiManager.WIFI_STATE_UNKNOWN : result.intValue();
	}

	public boolean setWifiEnabled(final boolean enabled) {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.setWifiEnabled(enabled);
			}
		});
	}

	public boolean isWifiEnabled() {
		return callBoolean(new Callable<Boolean>() {
			public Boolean call() {
				return wifiManager.isWifiEnabled();
			}
		});
	}

	/**
	 * Both static helpers call WifiManager's static methods on the caller's thread, with no switch
	 * to the worker.
	 */
	public static int compareSignalLevel(final int rssiA, final int rssiB) {
		return WifiManager.compareSignalLevel(rssiA, rssiB);
	}

	public static int calculateSignalLevel(final int rssi, final int numLevels) {
		return WifiManager.calculateSignalLevel(rssi, numLevels);
	}

}
