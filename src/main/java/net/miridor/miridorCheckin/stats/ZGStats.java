/*
 * Collects analytics events for the app and its background service and sends each one to the
 * Google Analytics tracker for the current running mode. While neither mode is active, events go
 * to a static queue instead. Starting a mode schedules one-shot running-time events at the
 * INTERVALS delays, activates that mode's tracker and replays the queue into it; stopping cancels
 * those timers and returns the mode to NOTHING. Connection-state changes are recorded and also
 * switch a self-rescheduling dispatcher on timerBoth, which pushes both trackers every
 * intervalToPushStatsInSeconds.
 */
package net.miridor.miridorCheckin.stats;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiState;

public class ZGStats {

	/**
	 * Delays in seconds, paired by index with FRIENDLY_INTERVALS; the constructor reads the label
	 * at every index below INTERVALS.length, so both arrays must keep the same length (23 each)
	 * and order. For example, 3600 * 2 + 30 * 60 is 9000 s, labelled 02:30:00.
	 */
	public static final long[] INTERVALS = {
			5,
			10,
			20,
			30,
			45,
			60,
			150,
			300,
			600,
			1200,
			1800,
			2700,
			3600,
			3600 * 2 + 30 * 60,
			3600 * 5,
			3600 * 10,
			3600 * 24,
			3600 * 36,
			3600 * 48,
			3600 * 60,
			3600 * 72,
			3600 * 84,
			3600 *96
	};

	/**
	 * Labels in hours:minutes:seconds; entry i must describe INTERVALS[i], e.g. 2700 s is
	 * 00:45:00.
	 */
	public static final String[] FRIENDLY_INTERVALS = {
			"00:00:05",
			"00:00:10",
			"00:00:20",
			"00:00:30",
			"00:00:45",
			"00:01:00",
			"00:02:30",
			"00:05:00",
			"00:10:00",
			"00:20:00",
			"00:30:00",
			"00:45:00",
			"01:00:00",
			"02:30:00",
			"05:00:00",
			"10:00:00",
			"24:00:00",
			"36:00:00",
			"48:00:00",
			"60:00:00",
			"72:00:00",
			"84:00:00",
			"96:00:00"
	};


	/**
	 * Static, so every instance shares it; events and pages recorded while no mode is active wait
	 * here until drainStatsQueue runs on the next start.
	 */
	private static final StatsQueue statsQueue = new StatsQueue();

	/**
	 * Real state of {@link #dispatcherTimer()}
	 */
	private AtomicBoolean dispatcherTimerOn = new AtomicBoolean(false);

	/**
	 * Time interval to push GA stats
	 */
	private int intervalToPushStatsInSeconds;

	/**
	 * Chosen by getCurrentStats only in SERVICE mode, while dispatchRightNow pushes it whatever
	 * the mode.
	 */
	private Stats serviceStats;
	private Stats appStats;

	/**
	 * Timer for track time stay in {@link RunningMode#SERVICE} mode
	 */
	private Timer timerService = new Timer();

	/**
	 * Timer for track time stay in {@link RunningMode#APP} mode
	 */
	private Timer timerApp = new Timer();

	/**
	 * Timer who track the time stay in {@link RunningMode#SERVICE} or {@link RunningMode#APP} modes
	 * simultaneously. It also schedules the periodic stats dispatch.
	 */
	private Timer timerBoth = new Timer();

	/**
	 * Real state of this instance. This must has two states only.
	 * {@link RunningMode#NOTHING} <-> {@link RunningMode#SERVICE} or
	 * {@link RunningMode#NOTHING} <-> {@link RunningMode#APP}
	 * You must unregister the previous state setting the state to
	 * {@link RunningMode#NOTHING} in order to register the next state.
	 */
	private final AtomicReference<RunningMode> runningMode = new AtomicReference<>(RunningMode.NOTHING);

	/**
	 * One entry per INTERVALS element, holding the delay in milliseconds and the task that records
	 * the running-time event; built once and scheduled again by each start call.
	 */
	private final List<Pair<Long, Runnable>> trackService;
	private final List<Pair<Long, Runnable>> trackApp;

	/**
	 * Stats dispatcher for real.
	 *
	 * @param context
	 * @param googleAnalyticsAppAccount
	 * @param googleAnalyticsServiceAccount
	 * @param intervalToPushStatsInSeconds
	 */
	public ZGStats(Context context,
	               String googleAnalyticsAppAccount,
	               String googleAnalyticsServiceAccount,
	               int intervalToPushStatsInSeconds) {
		this.appStats = new GoogleAnalytics(context, googleAnalyticsAppAccount);
		this.serviceStats = new GoogleAnalytics(context, googleAnalyticsServiceAccount);
		this.intervalToPushStatsInSeconds = intervalToPushStatsInSeconds;

		List<Pair<Long, Runnable>> trackService = new ArrayList<>();
		List<Pair<Long, Runnable>> trackApp = new ArrayList<>();

		// Each pass captures the millisecond delay and the label as finals for the anonymous
		// tasks; e.g. i = 6 gives 150000 ms and 00:02:30.
		for (int i = 0; i < INTERVALS.length; i++) {
			final long intervalInMillis = INTERVALS[i] * 1000;
			final String friendlyInterval = FRIENDLY_INTERVALS[i];

			trackService.add(new Pair<Long, Runnable>(intervalInMillis, new Runnable() {
				@Override
				public void run() {
					timeTrackService(friendlyInterval);
				}
			}));

			trackApp.add(new Pair<Long, Runnable>(intervalInMillis, new Runnable() {
				@Override
				public void run() {
					timeTrackApp(friendlyInterval);
				}
			}));

			// Each task runs once, counted from construction rather than from any start call, and
			// timeTrack drops it if no mode is active when it fires.
			timerBoth.schedule(new TimerTask() {
				@Override
				public void run() {
					timeTrack(friendlyInterval);
				}
			}, intervalInMillis);
		}

		this.trackService = trackService;
		this.trackApp = trackApp;
	}

	/**
	 * Only a repeated SERVICE start is ignored, so the previous mode must be stopped first, as the
	 * runningMode comment requires; the queue is drained even when the call is ignored.
	 */
	public void trackStartService() {
		if (runningMode.get().equals(RunningMode.SERVICE)) {
			LogZg.debug(ZGStats.class, "[STATS] trackStartService() but ignoring because it is already running...");
		} else {
			for (final Pair<Long, Runnable> r : trackService) {
				timerService.schedule(new TimerTask() {
					@Override
					public void run() {
						r.second.run();
					}
				}, r.first);
			}

			serviceStats.start();
			runningMode.set(RunningMode.SERVICE);
		}

		LogZg.debug(ZonaGratis.class, "[RUNNING MODE] - trackStartService(). runningMode: " + runningMode.get());

		// Runs after the mode is set, so getCurrentStats resolves to a tracker and queued items
		// leave statsQueue instead of being queued again.
		drainStatsQueue();
	}

	public void trackStopService() {
		// A cancelled java.util.Timer rejects further scheduling, so all pending running-time
		// tasks are dropped and a new Timer is made for the next start.
		timerService.cancel();
		timerService = new Timer();

		LogZg.debug(ZonaGratis.class, "[RUNNING MODE] - trackStopService(). runningMode: " + runningMode.get());
		// The service tracker is stopped only if SERVICE was the active mode; in APP or NOTHING
		// mode the state is left alone, though the timer is still replaced.
		if (runningMode.compareAndSet(RunningMode.SERVICE, RunningMode.NOTHING)) {
			serviceStats.stop();
		}
	}

	/**
	 * Mirror of trackStartService, except that the mode is set before the app tracker starts.
	 */
	public void trackStartApp() {
		if (runningMode.get().equals(RunningMode.APP)) {
			LogZg.debug(ZGStats.class, "[STATS] trackStartApp() but ignoring because it is already running...");
		} else {
			for (final Pair<Long, Runnable> r : trackApp) {
				timerApp.schedule(new TimerTask() {
					@Override
					public void run() {
						r.second.run();
					}
				}, r.first);
			}

			runningMode.set(RunningMode.APP);
			appStats.start();
		}

		LogZg.debug(ZonaGratis.class, "[RUNNING MODE] - trackStartApp(). runningMode: " + runningMode.get());

		drainStatsQueue();
	}

	/**
	 * Replays all queued events first and then all queued pages, so their order relative to each
	 * other is lost. The target tracker is resolved again for each item.
	 */
	private void drainStatsQueue() {
		while (!statsQueue.getEvents().isEmpty()) {
			Event e = statsQueue.getEvents().poll();
			getCurrentStats().trackEvent(e.getCategory(), e.getAction(), e.getLabel(), e.getValue());
		}

		while (!statsQueue.getPages().isEmpty()) {
			String page = statsQueue.getPages().poll();
			getCurrentStats().trackPage(page);
		}
	}

	public void trackStopApp() {
		LogZg.debug(ZonaGratis.class, "[RUNNING MODE] - trackStopApp(). runningMode: " + runningMode.get());
		if (runningMode.compareAndSet(RunningMode.APP, RunningMode.NOTHING)) {
			appStats.stop();
		}

		timerApp.cancel();
		timerApp = new Timer();
	}

	/*
	 * Dispatcher will not dispatch GA stats if WifiState is different of CONNECTED_ZG or CONNECTED_NOT_ZG
	 */
	private void dispatchIfPossible() {
		// Only CONNECTED_NOT_ZG and CONNECTED_ZG push the current tracker; in any other state
		// nothing is pushed here.
		WifiState currentRealState = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
		if (WifiState.CONNECTED_NOT_ZG.equals(currentRealState) || WifiState.CONNECTED_ZG.equals(currentRealState)) {
			getCurrentStats().dispatch();
		}
	}

	/**
	 * Target of the constructor's one-shot tasks. In APP or SERVICE mode it records the event on
	 * an AsyncTask and then tries to dispatch. The label is the interval and the simplified state
	 * name, e.g. 00:05:00 | followed by that name.
	 */
	public void timeTrack(final String friendlyInterval) {
		if (!runningMode.get().equals(RunningMode.NOTHING)) { //Only track while the app or the service is running
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(final Void... params) {

					WifiState currentRealState = ZonaGratis.getWifiEngine().getStateMachine().getCurrentState();
					SimplifiedState currentState = SimplifiedState.simplify(currentRealState);

					getCurrentStats().trackEvent(Category.CONNECTION_STATUS.makeStringToStats(),
							Action.CONNECTION_STATUS_TIME.makeStringWithCategoryAndDescription(),
							friendlyInterval + " | " + currentState.name(), 0);

					dispatchIfPossible();

					return null;
				}
			}.execute();
		}
	}

	/**
	 * Reads runningMode once, so one value decides the result: SERVICE gives serviceStats, APP
	 * gives appStats, and NOTHING gives the shared statsQueue.
	 */
	private Stats getCurrentStats() {
		Stats result;
		RunningMode runningMode = this.runningMode.get();
		if (runningMode.equals(RunningMode.SERVICE)) {
			result = serviceStats;
		} else if (runningMode.equals(RunningMode.APP)) {
			result = appStats;
		} else {
			// Nothing running: queue the stats until the app or the service starts
			result = statsQueue;
		}

		return result;
	}

	/**
	 * The label is the action description plus " for " and the interval. The event goes to
	 * whichever tracker the mode selects when it fires.
	 */
	private void timeTrackService(final String friendlyInterval) {
		getCurrentStats().trackEvent(Category.RUNNING_TIME.makeStringToStats(),
				Action.SERVICE_IS_RUNNING.getDescription(),
				(Action.SERVICE_IS_RUNNING.getDescription() + " for " + friendlyInterval), 0);
	}

	private void timeTrackApp(final String friendlyInterval) {
		getCurrentStats().trackEvent(Category.RUNNING_TIME.makeStringToStats(),
				Action.APP_IS_RUNNING.getDescription(),
				(Action.APP_IS_RUNNING.getDescription() + " for " + friendlyInterval), 0);
	}

	/**
	 * Pushes at once when connected; iconClickTrack records the same category and action.
	 */
	public void generalClickTrack(final String objName) {
		getCurrentStats().trackEvent(Category.CLICKS.makeStringToStats(), Action.CLICK.getDescription(), objName, 0);

		dispatchIfPossible();
	}

	/**
	 * The action includes the simplified state, and the label names both raw states, e.g. Old
	 * status = WIFI_OFF | New status = CONNECTED_NOT_ZG.
	 */
	private void changeConnectionStatusTo(SimplifiedState simplifiedState,
	                                      WifiState previousState,
	                                      WifiState newState) {
		Action connectionStatusChangedBySystem = Action.CONNECTION_STATUS_CHANGED_BY_SYSTEM;
		getCurrentStats().trackEvent(
				connectionStatusChangedBySystem.getCategory().makeStringToStats(),
				connectionStatusChangedBySystem.makeStringWithCurrentState(simplifiedState),
				"Old status = " + previousState + " | New status = " + newState, 0);
	}

	public void changeConnectionStatus(WifiState previousState, WifiState newState) {
		switch (newState) {
			case EXTERNAL_DISCONNECTED:
				// A drop that comes straight from TRYING_TO_CONNECT is not recorded.
				if (!previousState.equals(WifiState.TRYING_TO_CONNECT)) {
					changeConnectionStatusTo(SimplifiedState.EXTERNAL_DISCONNECTED, previousState, newState);
				}
				break;
			case WIFI_OFF:
				changeConnectionStatusTo(SimplifiedState.WIFI_OFF, previousState, newState);
				break;
			case CONNECTED_BUT_WITHOUT_INTERNET:
				changeConnectionStatusTo(SimplifiedState.CONNECTED_BUT_WITHOUT_INTERNET, previousState, newState);
				break;
			case CONNECTED_ZG:
				// The open-network check splits CONNECTED_ZG into its open and password variants.
				if (ZonaGratis.getWifiEngine().isConnectedInOpenNetwork()) {
					changeConnectionStatusTo(SimplifiedState.CONNECTED_ZG_OPEN, previousState, newState);
				} else {
					changeConnectionStatusTo(SimplifiedState.CONNECTED_ZG_PASSWORD, previousState, newState);
				}
				break;
			case CONNECTED_NOT_ZG:
				changeConnectionStatusTo(SimplifiedState.CONNECTED_NOT_ZG, previousState, newState);
				break;
			default:
				break;
		}

		// When the dispatcher is off, a move into either connected state turns it on and starts
		// it. When it is on, any change turns it off, even CONNECTED_ZG to CONNECTED_NOT_ZG.
		// Turning it off cancels no task; the pending tick just stops rescheduling.
		if (!dispatcherTimerOn.get() &&
				(newState.equals(WifiState.CONNECTED_NOT_ZG) || newState.equals(WifiState.CONNECTED_ZG))) {
			dispatcherTimerOn.set(true);
			dispatcherTimer();
		} else if (dispatcherTimerOn.get()) {
			dispatcherTimerOn.set(false);
		}
	}

	/**
	 * Pushes both trackers now, then schedules a single tick on timerBoth, e.g. 60 s gives 60000
	 * ms. The tick calls this method again only while dispatcherTimerOn is true, which builds a
	 * chain of one-shot tasks.
	 */
	private void dispatcherTimer() {
		dispatchRightNow();

		timerBoth.schedule(new TimerTask() {
			@Override
			public void run() {
				if (dispatcherTimerOn.get()) {
					dispatcherTimer();
				}
			}
		}, this.intervalToPushStatsInSeconds * 1000);
	}

	/**
	 * Pushes both trackers regardless of mode or Wi-Fi state; items held in statsQueue are not
	 * sent by this method.
	 */
	private void dispatchRightNow() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				if(serviceStats != null) {
					serviceStats.dispatch();
				}
				if(appStats != null) {
					appStats.dispatch();
				}
				return null;
			}
		}.execute();
	}

	public void iconClickTrack(final String name) {
		getCurrentStats().trackEvent(Category.CLICKS.makeStringToStats(), Action.CLICK.getDescription(), name, 0);

		dispatchIfPossible();
	}

	/**
	 * No push follows; the event waits for the next dispatch, or in statsQueue if no mode is
	 * active.
	 */
	public void trackInstallApp() {
		getCurrentStats().trackEvent(
				Category.GENERAL_EVENTS.makeStringToStats(),
				Action.INSTALL_APP.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackPage(Pages pages) {
		getCurrentStats().trackPage(pages.toString());

		dispatchIfPossible();
	}

	public void trackUpgrade(int oldVersion, int newVersion) {
		getCurrentStats().trackEvent(Category.GENERAL_EVENTS.makeStringToStats(), Action.UPGRADE.makeStringWithCategoryAndDescription(),
				"From " + oldVersion + " to " + newVersion , 0);
	}

	/**
	 * Notifications
	 */

	public void trackNotificationShown() {
		// The label is always one of the two CONNECTED_ZG variants, whatever the actual Wi-Fi
		// state; the hidden and clicked methods below follow the same rule.
		SimplifiedState state = ZonaGratis.getWifiEngine().isConnectedInOpenNetwork() ?
				SimplifiedState.CONNECTED_ZG_OPEN :
				SimplifiedState.CONNECTED_ZG_PASSWORD;
		getCurrentStats().trackEvent(Category.NOTIFICATION.makeStringToStats(),
				Action.NOTIFICATION_SHOWN.makeStringWithCategoryAndDescription(),
				state.name(),
				0);
	}

	public void trackNotificationHidden() {
		SimplifiedState state = ZonaGratis.getWifiEngine().isConnectedInOpenNetwork() ?
				SimplifiedState.CONNECTED_ZG_OPEN :
				SimplifiedState.CONNECTED_ZG_PASSWORD;
		getCurrentStats().trackEvent(Category.NOTIFICATION.makeStringToStats(),
				Action.NOTIFICATION_HIDDEN.makeStringWithCategoryAndDescription(),
				state.name(),
				0);
	}

	public void trackNotificationClicked() {
		SimplifiedState state = ZonaGratis.getWifiEngine().isConnectedInOpenNetwork() ?
				SimplifiedState.CONNECTED_ZG_OPEN :
				SimplifiedState.CONNECTED_ZG_PASSWORD;
		getCurrentStats().trackEvent(Category.NOTIFICATION.makeStringToStats(),
				Action.NOTIFICATION_CLICKED.makeStringWithCategoryAndDescription(),
				state.name(),
				0);
	}

	/**
	 * These notification events carry an empty label, and no push follows them.
	 */
	public void trackAccountsSyncNotificationShown() {
		getCurrentStats().trackEvent(Category.ACCOUNTS_SYNC_NOTIFICATION.makeStringToStats(),
				Action.ACCOUNTS_SYNC_NOTIFICATION_SHOWN.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackAccountsSyncNotificationHidden() {
		getCurrentStats().trackEvent(Category.ACCOUNTS_SYNC_NOTIFICATION.makeStringToStats(),
				Action.ACCOUNTS_SYNC_NOTIFICATION_HIDDEN.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackAccountsSyncNotificationClicked() {
		getCurrentStats().trackEvent(Category.ACCOUNTS_SYNC_NOTIFICATION.makeStringToStats(),
				Action.ACCOUNTS_SYNC_NOTIFICATION_CLICKED.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackInfoMessageNotificationShown() {
		getCurrentStats().trackEvent(Category.INFO_MESSAGE_NOTIFICATION.makeStringToStats(),
				Action.INFO_MESSAGE_NOTIFICATION_SHOWN.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackInfoMessageNotificationHidden() {
		getCurrentStats().trackEvent(Category.INFO_MESSAGE_NOTIFICATION.makeStringToStats(),
				Action.INFO_MESSAGE_NOTIFICATION_HIDDEN.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackInfoMessageNotificationClicked() {
		getCurrentStats().trackEvent(Category.INFO_MESSAGE_NOTIFICATION.makeStringToStats(),
				Action.INFO_MESSAGE_NOTIFICATION_CLICKED.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackDownloadApkNotificationShown() {
		getCurrentStats().trackEvent(Category.DOWNLOAD_APK_NOTIFICATION.makeStringToStats(),
				Action.DOWNLOAD_APK_NOTIFICATION_SHOWN.makeStringWithCategoryAndDescription(), "", 0);
	}


	public void trackDownloadApkNotificationHidden() {
		getCurrentStats().trackEvent(Category.DOWNLOAD_APK_NOTIFICATION.makeStringToStats(),
				Action.DOWNLOAD_APK_NOTIFICATION_HIDDEN.makeStringWithCategoryAndDescription(), "", 0);
	}

	public void trackDownloadApkNotificationClicked() {
		getCurrentStats().trackEvent(Category.DOWNLOAD_APK_NOTIFICATION.makeStringToStats(),
				Action.DOWNLOAD_APK_NOTIFICATION_CLICKED.makeStringWithCategoryAndDescription(), "", 0);
	}


	/**
	 * Service
	 */

	public void trackServiceStartedByApp() {
		// Each service start or failure is recorded both as an event and as a page view;
		// trackServiceNotStarted uses the caller's text as the label.
		getCurrentStats().trackEvent(Category.SERVICE.makeStringToStats(),
				Action.SERVICE_STARTED_BY_APP.makeStringWithCategoryAndDescription(), "", 0);
		getCurrentStats().trackPage(Pages.SERVICE_START_BY_APP.toString());
	}

	public void trackServiceStartedOnBoot() {
		getCurrentStats().trackEvent(Category.SERVICE.makeStringToStats(),
				Action.SERVICE_STARTED_ON_BOOT.makeStringWithCategoryAndDescription(), "", 0);
		getCurrentStats().trackPage(Pages.SERVICE_START_ON_BOOT.toString());
	}


	public void trackServiceNotStarted(String where) {
		getCurrentStats().trackEvent(Category.SERVICE.makeStringToStats(),
				Action.SERVICE_NOT_STARTED.makeStringWithCategoryAndDescription(), where, 0);
		getCurrentStats().trackPage(Pages.SERVICE_NOT_START.toString());
	}
}
