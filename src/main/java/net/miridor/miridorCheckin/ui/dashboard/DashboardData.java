/*
 * Drives the dashboard's figures from one shared instance. startUpdates loads saved counters, then
 * a Handler runnable fires every 500 ms to rebuild the connected-time strings and advance the
 * networks-scanned counter, calling back after each tick so the UI can redraw; stopUpdates cancels
 * the ticks and writes the counters back to local data. The scanned counter is a small state
 * machine: it asks the server for a total and a five-minute rate, counts up toward that total at a
 * fixed number of milliseconds per network, and asks again once it gets there. The remaining
 * getters read counts straight from local data and format them.
 */
package net.miridor.miridorCheckin.ui.dashboard;

import android.os.Handler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.server.from.NetworksCountBean;
import net.miridor.miridorCheckin.util.Callback;
import net.miridor.miridorCheckin.util.ZGTime;

import org.ocpsoft.prettytime.PrettyTime;

public class DashboardData {
	/**
	 * Selects which figures a tick refreshes; ALL refreshes all three and also changes how minutes
	 * are shown in formatTimeConnected.
	 */
	public static enum Update {
		TIME_CONNECTED,
		NETWORKS_CONNECTED,
		TOTAL_SCANNED,
		ALL,
	}
	
	private static DashboardData instance = null;
	
	/**
	 * Created lazily on first call, so the Handler below binds to the looper of whichever thread
	 * makes that call; the counters stay in memory between stop and start.
	 */
	public static DashboardData getInstance() {
		if (instance == null) {
			instance = new DashboardData();
		}
		
		return instance;
	}
	
	private final ZGTime zgTime = new ZGTime();
	/**
	 * Display caps for the full-number getters: any larger value is shown as the cap.
	 */
	private static final int MAX_NETWORKS_SCANNED = 99999999;
	private static final long MAX_NETWORKS_CONNECTED = 99999;
	
	/**
	 * actualScanned is the displayed counter, totalScanned the target it climbs to,
	 * scannedLastFiveMin the five-minute rate, incrementTimeDelta the milliseconds per one-network
	 * step, and totalTimeIncremented the time of the last step.
	 */
	private long actualScanned;
	private long totalScanned;
	private long scannedLastFiveMin;
	private long incrementTimeDelta;
	private long totalTimeIncremented;
	
	private Runnable runnable;
	private final Handler handler = new Handler();
	private String timeConnectedFirstPart, timeConnectedSecondPart, timeConnectedThirdPart;
	private String fullTimeConnectedFirstPart, fullTimeConnectedSecondPart, fullTimeConnectedThirdPart;
	/**
	 * NONE means a server request is pending, so ticks do nothing until its callback switches to
	 * UPDATING.
	 */
	public static enum NetworksScannedState { UPDATING, GETTING_FROM_SERVER, NONE }
	private NetworksScannedState networksScannedState;
	
	/**
	 * Reloads the counters stored by saveData so counting resumes where it stopped; a counter
	 * already at or past its target, as on a first run with both at zero, starts by asking the
	 * server.
	 */
	private void initData() {
		actualScanned = WifiPass.getInstance().getLocalData().getActualNetworksScanned();
		totalScanned = WifiPass.getInstance().getLocalData().getTotalNetworksScanned();
		scannedLastFiveMin = WifiPass.getInstance().getLocalData().getNetworksScannedLastFiveMin();
		incrementTimeDelta = WifiPass.getInstance().getLocalData().getIncrementTimeDelta();
		totalTimeIncremented = WifiPass.getInstance().getLocalData().getTotalTimeIncrement();
		
		// Check status
		if (actualScanned >= totalScanned) {
			networksScannedState = NetworksScannedState.GETTING_FROM_SERVER;
		} else {
			networksScannedState = NetworksScannedState.UPDATING;
		}
	}
	
	/**
	 * Called from stopUpdates so the next initData picks up the same counter, target, rate and
	 * last-step time.
	 */
	private void saveData() {
		WifiPass.getInstance().getLocalData().setActualNetworksScanned(actualScanned);
		WifiPass.getInstance().getLocalData().setTotalNetworksScanned(totalScanned);
		WifiPass.getInstance().getLocalData().setNetworksScannedLastFiveMin(scannedLastFiveMin);
		WifiPass.getInstance().getLocalData().setIncrementTimeDelta(incrementTimeDelta);
		WifiPass.getInstance().getLocalData().setTotalTimeIncrement(totalTimeIncremented);
	}
	
	public String getTimeConnectedFirstPart() {
		return timeConnectedFirstPart;
	}
	
	public String getTimeConnectedSecondPart() {
		return timeConnectedSecondPart;
	}
	
	public String getTimeConnectedThirdPart() {
		return timeConnectedThirdPart;
	}
	
	public String getFullTimeConnectedFirstPart() {
		return fullTimeConnectedFirstPart;
	}
	
	public String getFullTimeConnectedSecondPart() {
		return fullTimeConnectedSecondPart;
	}
	
	public String getFullTimeConnectedThirdPart() {
		return fullTimeConnectedThirdPart;
	}
	
	/**
	 * PrettyTime renders the stored reset time relative to now in the default locale; a stored 0
	 * means no reset was recorded yet, so one is recorded and the time it returns is shown
	 * instead.
	 */
	public String getLastResetConnectedTime() {
		PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
		long lastResetConnectedTime = WifiPass.getInstance().getLocalData().getLastResetConnectedTime();
		if (lastResetConnectedTime == 0) {
			lastResetConnectedTime = WifiPass.getInstance().getLocalData().resetLastResetConnectedTime();
		}
		return String.format("%s", prettyTime.format(new Date(lastResetConnectedTime)));
	}
	
	public String getNetworksConnected() {
		return abbreviateNumber(WifiPass.getInstance().getLocalData().getNetworksConnected());
	}
	
	/**
	 * Capped before locale formatting, e.g. 123456 becomes 99999 and prints as 99,999 in an
	 * English locale.
	 */
	public String getFullNetworksConnected() {
		long number = WifiPass.getInstance().getLocalData().getNetworksConnected();
		if (number > MAX_NETWORKS_CONNECTED) {
			number = MAX_NETWORKS_CONNECTED;
		}
		return NumberFormat.getInstance().format(number);
	}
	
	public String getNetworksConnectedTotal() {
		return NumberFormat.getInstance().format(WifiPass.getInstance().getLocalData().getNetworksConnectedTotal());
	}
	
	public String getNetworksConnectedTimeSinceLastReset() {
		PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
		return String.format("%s", prettyTime.format(new Date(WifiPass.getInstance().getLocalData().getNetworksConnectedTimeSinceLastReset())));
	}
	
	/**
	 * Short form via abbreviateNumber, e.g. 1234567 shows as 1m.
	 */
	public String getNetworksScanned() {
		return abbreviateNumber(actualScanned);
	}
	
	public String getFullNetworksScanned() {
		long number = actualScanned;
		if (number > MAX_NETWORKS_SCANNED) {
			number = MAX_NETWORKS_SCANNED;
		}
		return NumberFormat.getInstance().format(number);
	}
	
	public String getAverageNetworksScanned() {
		// Networks per minute, e.g. 12 in five minutes gives 2.4; the pattern drops trailing
		// zeros, so 10 gives 2.
		double average = scannedLastFiveMin / 5.0;
		DecimalFormat df = new DecimalFormat("0.##");
		return df.format(average);
	}
	
	/**
	 * Returns hours with a colon, minutes with ' and seconds with ''; zero or negative time gives
	 * 00:, 00', 00''. Example: day 1, hour 1, min 1, sec 1 becomes hour 25, giving 25:, 01', 01''
	 * under TIME_CONNECTED, while under ALL the minutes read +01' because the hour is not zero.
	 */
	private String[] formatTimeConnected(long milliseconds, DashboardData.Update update, boolean totalEver) {
		String[] time = new String[3];
		
		if (milliseconds <= 0) {
			time[0] = String.format("%s:", formatNumber(0));			
			time[1] = String.format("%s'", formatNumber(0));
			time[2] = String.format("%s''", formatNumber(0));
		} else {
			zgTime.setMilliseconds(milliseconds);
			long day = zgTime.getDay();
			long hour = zgTime.getHour();
			long min = zgTime.getMinute();
			long sec = zgTime.getSecond();
			
			// Change the days to hour
			if (day > 0) {
				hour += day * 24;
			}
			
			// Cap the live time at 99:59:59
			if (hour > 99 && update == DashboardData.Update.TIME_CONNECTED && !totalEver) {
				hour = 99;
				min = 59;
				sec = 59;
			}
			
			// Insert to array and set the format
			time[0] = String.format("%s:", formatNumber(hour));
			// Minutes get a leading + except under TIME_CONNECTED, or under ALL when the hour is
			// zero.
			if (update == DashboardData.Update.TIME_CONNECTED || (update == DashboardData.Update.ALL && hour == 0)) {
				time[1] = String.format("%s'", formatNumber(min));
			} else {
				time[1] = String.format("+%s'", formatNumber(min));		
			}
			time[2] = String.format("%s''", formatNumber(sec));
		}
		
		return time;
	}
	
	/**
	 * Starts the counter `scanned` below `total` so it reaches `total` in about five minutes.
	 * Delta is milliseconds per network, e.g. 600 scanned gives 500 ms. Above 300000 the delta
	 * truncates to 0, so `scanned` is halved and retried until the delta is at least 1. With none
	 * scanned the counter stays at the total, and a new total is asked after five minutes.
	 */
	private void setNetworksScanned(long total, long scanned) {
		actualScanned = total - scanned;
		totalScanned = total;
		scannedLastFiveMin = scanned;
		// Math.max keeps a zero rate from dividing by zero.
		incrementTimeDelta = (1000 * 60 * 5) / Math.max(scannedLastFiveMin, 1);
		if (incrementTimeDelta <= 0) {
			setNetworksScanned(total, scanned / 2);
		} else {
			totalTimeIncremented = System.currentTimeMillis();
		}
	}
	
	/**
	 * Each tick refreshes the figures chosen by update, reports true through callback, then
	 * reposts itself 500 ms later until stopUpdates removes it.
	 */
	public void startUpdates(final DashboardData.Update update, final Callback<Boolean> callback) {
		// Setup the runnable.
		final long delay = 500;
		
        runnable = new Runnable() {
            @Override
            public void run() {
            	if (update == DashboardData.Update.TIME_CONNECTED || update == DashboardData.Update.ALL) {
            		updateTimeConnected(update);
            	}
            	
            	if (update == DashboardData.Update.NETWORKS_CONNECTED || update == DashboardData.Update.ALL) {
            		updateNetworksConnected();
            	}
            	
            	if (update == DashboardData.Update.TOTAL_SCANNED || update == DashboardData.Update.ALL) {
            		updateNetworksScanned();
            	}
            	
                callback.callback(true, null);
                handler.postDelayed(runnable, delay);
            }
        };
        
        // Start
        handler.post(runnable);
        // post only queues the runnable, so when called on the handler's thread initData has
        // loaded the counters before the first tick reads them.
        initData();
	}
	
	/**
	 * Cancels the queued tick and persists the counters; the last formatted strings stay readable
	 * through the getters.
	 */
	public void stopUpdates() {
        handler.removeCallbacks(runnable);
        saveData();
	}
	
	private void updateTimeConnected(DashboardData.Update update) {
		// Each tick formats the live total for the plain getters and the lifetime total for the
		// full getters.
		long total = WifiPass.getInstance().getLocalData().getLiveTotalConnected(true);
		long totalEver = WifiPass.getInstance().getLocalData().getLiveTotalEverConnected(true);
		String[] time = formatTimeConnected(total, update, false);
		timeConnectedFirstPart = time[0];
		timeConnectedSecondPart = time[1];
		timeConnectedThirdPart = time[2];
		
		time = formatTimeConnected(totalEver, update, true);
		fullTimeConnectedFirstPart = time[0];
		fullTimeConnectedSecondPart = time[1];
		fullTimeConnectedThirdPart = time[2];
	}
	
	private void updateNetworksConnected() {
		// No need to do anything here
	}
	
	private void updateNetworksScanned() {
		switch (networksScannedState) {
		case NONE: {
			// Waiting for the server response
			break;
		}
		case GETTING_FROM_SERVER: {
			// Get data from server
			networksScannedState = NetworksScannedState.NONE;
			WifiPass.getInstance().getServer().getNetworksCountInThread(new Callback<NetworksCountBean>() {
				@Override
				public void callback(NetworksCountBean result, Throwable t) {
					// On a result, counting restarts from the server's total and rate; on null,
					// the target grows by one more five-minute rate, e.g. total 1000 and rate 600
					// give target 1600 with the counter restarting at 1000.
					networksScannedState = NetworksScannedState.UPDATING;
					if (result != null) {
						setNetworksScanned(Long.valueOf(result.getTotal_open_networks()), Long.valueOf(result.getNetworks_scanned_per_five_minutes()));
					} else {
						setNetworksScanned(totalScanned + scannedLastFiveMin, scannedLastFiveMin);
					}
				}
			});
			break;
		}
		case UPDATING: {
			// Change the number of networks scanned
			long timeDiff = System.currentTimeMillis() - totalTimeIncremented;
			// Whole steps since the last one, e.g. 1600 ms at 500 ms per network gives 3;
			// resetting the timestamp to now leaves the 100 ms remainder uncounted. Reaching the
			// target clamps the counter and asks the server on the next tick.
			long inc = timeDiff / incrementTimeDelta;
			if (inc > 0) {
				actualScanned = actualScanned + inc;
				totalTimeIncremented = System.currentTimeMillis();
				if (actualScanned >= totalScanned) {
					actualScanned = totalScanned;
					networksScannedState = NetworksScannedState.GETTING_FROM_SERVER;
				}
			}
			break;
		}
		}
	}
	
	private String formatNumber(long number) {
		String value;
		
		// Pads to two digits for the clock strings, e.g. 5 becomes 05 while 12 stays 12.
		if (number <= 9) {
			value = String.format("0%d", number);
		} else {
			value = String.format("%d", number);
		}
		
		return value;
	}
	
	/**
	 * Truncates rather than rounds: 999 stays 999, 1999 shows 1k, 2500000 shows 2m.
	 */
	private String abbreviateNumber(long number) {
		String value;
		
		if (number < 1000) {
			// below a thousand
			value = String.format("%d", number);
		} else {
			long val = number / 1000;
			
			if (val < 1000) {
				// thousands
				value = String.format("%dk", val);
			} else {
				// millions
				val = val / 1000;
				value = String.format("%dm", val);
			}
		}
		
		return value;
	}
}
