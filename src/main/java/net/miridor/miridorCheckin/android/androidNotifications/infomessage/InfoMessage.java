package net.miridor.miridorCheckin.android.androidNotifications.infomessage;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.statemachine.StateMachine;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.wifi.WifiState;

/**
 * Polls the server for an info message while Wi-Fi is connected. The three texts are static, so
 * every instance shares them.
 */
public class InfoMessage {

	private static String infoMessageNoteTitle = "";
	private static String infoMessageNoteText = "";

	private static String infoMessageText = "";

	public static String getInfoMessageText() {
		return infoMessageText;
	}

	public static void setInfoMessageText(final String infoMessageText) {
		InfoMessage.infoMessageText = infoMessageText;
	}

	public static String getInfoMessageNoteTitle() {
		return InfoMessage.infoMessageNoteTitle;
	}

	public static String getInfoMessageNoteText() {
		return InfoMessage.infoMessageNoteText;
	}

	private AsyncTask<Void, Void, Void> infoMessageAsyncTask = null;

	private AtomicBoolean infoMessageSyncStarted = new AtomicBoolean(false);

	private long SERVER_POLL_08h = 28800000; // 28800000 = 08 hours
	private long SERVER_POLL_01h = 3600000; // 3600000 = 01 hour
	private long SERVER_POLL_15m = 900000; // 900000 = 15 minuts

	private final AtomicLong lastFailedServerPoll = new AtomicLong(0);

	/**
	 * Starts at 8 hours. It is set to 1 hour after each completed wait, and back to 8 hours after
	 * a successful reply. The wait loop reads it on every pass.
	 */
	private AtomicLong timestampForNextServerPoll = new AtomicLong(
			SERVER_POLL_08h);

	public AtomicLong getTimestampForNextServerPoll() {
		return this.timestampForNextServerPoll;
	}

	/**
	 * compareAndSet makes repeated start() calls register the listener only once. stop() resets
	 * the flag, so a later start() registers it again.
	 */
	public void start() {
		// we must ensure that only a single thread try to install the first
		// listener
		if (this.infoMessageSyncStarted.compareAndSet(false, true)) {

			// adding a listener to be activated every time WiFi State
			// changes. It will be used to schedule a new info message, if
			// necessary.
			ZonaGratis.getWifiEngine().getStateMachine()
					.addEventListener(this.eventListener);

			// verify if a new info message must be scheduled... And schedule
			// it...
			this.showInfoMessage();
		}
	}

	public void stop() {
		if (this.infoMessageSyncStarted.compareAndSet(true, false)) {
			// hiding running notifications...
			this.hideInfoMessage();
			// removing the event listener that will show info messages
			ZonaGratis.getWifiEngine().getStateMachine()
					.removeEventListener(this.eventListener);
		}
	}

	// beginning of: share state machine for the applications!
	private StateMachine<InfoMessageState> stateMachine = new StateMachine<InfoMessageState>(
			InfoMessageState.WAITING_TO_BE_OPENED,
			new InfoMessageValidStates());

	public StateMachine<InfoMessageState> getStateMachine() {
		return this.stateMachine;
	}

	// end of: share state machine for the applications!

	// beginning of: creating the event listener - to verify changes on the WiFi
	// State
	private EventListener<WifiState> eventListener = new EventListener<WifiState>() {

		// Any state other than the two connected ones cancels the pending task and returns the
		// info message to WAITING_TO_BE_OPENED.
		@Override
		public void changeState(final boolean validTransaction,
				final WifiState previousState, final WifiState newState) {
			if (newState.equals(WifiState.CONNECTED_ZG)
					|| newState.equals(WifiState.CONNECTED_NOT_ZG)) {
				// the state machine will check when an info message should
				// be sent and act on it.
				InfoMessage.this.showInfoMessage();
			} else {
				InfoMessage.this.hideInfoMessage();
			}
		}

	};

	// end of: creating the event listener - to verify changes on the WiFi
	// State

	public void log(final String msg) {
		LogZg.debug(InfoMessage.class, "[INFO_MESSAGE] " + msg);
	}

	/**
	 * Synchronized with hideInfoMessage, so the task field is never created and cancelled at the
	 * same time. While the field is non-null, further calls start nothing.
	 */
	public synchronized void showInfoMessage() {

		// info messages are only handled while running as a service
		if (!ZonaGratis.getInstance().getRunningMode()
				.equals(RunningMode.SERVICE)) {
			return;
		}

		if (this.infoMessageAsyncTask == null) {
			this.infoMessageAsyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(final Void... params) {

					try {
						final MainStorage mStorage = ZonaGratis
								.getMainStorage();
						if (mStorage == null) {
							LogZg.debug(
									InfoMessage.class,
									"[INFO_MESSAGE][MainStorage] It is not Ready yet! "
											+ "Inside InfoMessage.showDownloadApk(). Skipping showDownloadApk().");
							// Clearing the field lets a later showInfoMessage call retry.
							// Otherwise no new task could ever be created.
							InfoMessage.this.infoMessageAsyncTask = null;
						} else {
							// first, waiting for be able to inform again in the
							// app...

							InfoMessage.this.log("Getting nextInfoMessageTimestamp...");

							final long infoMessageTimestamp = Math.max(mStorage
									.getAppStates()
									.getNextInfoMessageTimestamp(),
									InfoMessage.this.lastFailedServerPoll.get());

							final int sdkVersion = Build.VERSION.SDK_INT;
							long forcedServerPollTimestamp = System
									.currentTimeMillis();
							// Waits until the poll interval has passed since the stored timestamp or the last failed poll.
							// For example, with a timestamp 2 hours old and an 8-hour interval, it
							// waits about 6 more hours in 5-second slices.
							while (!this.isCancelled()
									&& (System.currentTimeMillis()
											- infoMessageTimestamp) < InfoMessage.this.timestampForNextServerPoll
											.get()) {
								// it will be waiting/sleeping the
								// necessary time to inform again

								// waiting up to 5 seconds to get
								// interrupted and check again the
								// InfoMessage State, if necessary.
								try {
									// Subtracts what each sleep call returns until the 5000 ms are
									// used up. Short slices let cancellation be noticed within
									// about 5 s.
									long time = 5000;
									while (time > 0) {
										time -= ZonaGratis.getSafeSleep().sleep(
												time);
									}

									// verifying if forcedServerPollTimestamp was not updated and the device is running
									// Android 2.2 (level 8)...

									// It should be forced in order to go to Check State after
									// forcedServerPollTimestamp - 15 minutes
									if (sdkVersion > 7
											&& (System.currentTimeMillis()
													- forcedServerPollTimestamp) > InfoMessage.this.SERVER_POLL_15m) {
										forcedServerPollTimestamp = System
												.currentTimeMillis();
										// and then getting the
										// timestampForNextServerPoll
										InfoMessage.this.stateMachine
												.changeState(InfoMessageState.CHECK_SHARED_PREFERENCES);
									}
								} catch (final InterruptedException e1) {
									InfoMessage.this.log("Interrupted while 'Sleeping 12 hours to be able to inform "
											+ "again in the next valid connection!");
								}
							}

							// updating the time to wait until next server poll
							// to 1 hour...
							if (!this.isCancelled()) {
								// A shorter 1-hour interval means a skipped or failed fetch is
								// retried sooner than the default 8 hours.
								InfoMessage.this.timestampForNextServerPoll
										.set(InfoMessage.this.SERVER_POLL_01h);
							}
							// ensuring that we will only proceed, if the connection is still a valid one.
							if (!this.isCancelled()) {
								try {
									long time = 5000;
									while (time > 0) {
										time -= ZonaGratis.getSafeSleep().sleep(time);
									}
								} catch (final InterruptedException e1) {
									InfoMessage.this.log("Interrupted while 'Sleeping 5 secs to check "
											+ "if connection is still available!'");
								}
							}

							if (!this.isCancelled()) {
								// only proceeding if the connection is detected as a valid one.
								//This is useful for the case when a connection was listed as valid
								// but the network link has been dropped...
								final WifiState state = ZonaGratis
										.getWifiEngine().getStateMachine()
										.getCurrentState();
								// The Wi-Fi state is read again here because it may have changed
								// during the 5-second pause.
								if (state.equals(WifiState.CONNECTED_ZG)
										|| state.equals(WifiState.CONNECTED_NOT_ZG)) {
									InfoMessage.this.log("Calling retrieveInfoMessageFromServer...");

									ZonaGratis.retrieveInfoMessageFromServer(new DefaultCallback<String>() {

										@Override
										public void success(final String result) {
											if (!isCancelled()) {
												// defining the timestamp when
												// the last
												// successful run was made...
												final MainStorage mStorage = ZonaGratis
														.getMainStorage();
												if (mStorage == null) {
													LogZg.debug(
															InfoMessage.class,
															"[INFO_MESSAGE][MainStorage] It is not Ready yet! "
																	+ "Inside InfoMessage.retrieveInfoMessageFromServer(). Skipping "
																	+ "updateNextInfoMessageTimestampWhenPossible("
																	+ System.currentTimeMillis()
																	+ ").");
												} else {
													mStorage.getAppStates()
															.updateNextInfoMessageTimestampWhenPossible(
																	System.currentTimeMillis());
												}

												// will wait the minimum time to
												// inform again:
												InfoMessage.this.timestampForNextServerPoll
														.set(InfoMessage.this.SERVER_POLL_08h);

												// A reply of "nil" means there is no message. The
												// timestamp and the 8-hour interval are still
												// recorded above.
												if (result.equals("nil")) {
													InfoMessage.this.log("Impossible to show the info message! "
															+ "result is empty...!!!");
												} else {
													// changing the variables
													// to show in the Info
													// Message
													final String[] results = result
															.split("<->");
													// The reply is split on "<->" into title, note text
													// and message text, in that order.
													InfoMessage.infoMessageNoteTitle = results[0];
													InfoMessage.infoMessageNoteText = results[1];
													InfoMessage.infoMessageText = results[2];
													InfoMessage.this.log("infoMessageNoteTitle: "
															+ InfoMessage.infoMessageNoteTitle);
													InfoMessage.this.log("infoMessageNoteText: "
															+ InfoMessage.infoMessageNoteText);
													InfoMessage.this.log("infoMessageText: "
															+ InfoMessage.infoMessageText);

													// change state to OPENING
													// the Info message:
													InfoMessage.this.stateMachine
															.changeState(InfoMessageState.OPENED);
												}
											}

											// and schedule a new check to
											// inform...
											synchronized (InfoMessage.this) {
												if (!isCancelled()) {
													InfoMessage.this.queueShowInfoMessage();
												}
											}
										}

										@Override
										public void error(final Exception e) {
											InfoMessage.this.log("Error when trying to retrieveInfoMessageFromServer()"
													+ ". e: " + e);
											InfoMessage.this.lastFailedServerPoll.set(System.currentTimeMillis());
											synchronized (InfoMessage.this) {
												if (!isCancelled()) {
													InfoMessage.this.queueShowInfoMessage();
												}
											}
										}
									});
								} else {
									// Not connected: a new round is queued anyway. It waits again
									// until the poll interval has passed.
									InfoMessage.this.queueShowInfoMessage();
								}
							}

							// Clearing the field on cancel lets the next showInfoMessage start a
							// fresh task.
							if (this.isCancelled()) {
								InfoMessage.this.log("infoMessageAsyncTask WAS cancelled...!!!");
								synchronized (InfoMessage.this) {
									if (InfoMessage.this.infoMessageAsyncTask == this) {
										InfoMessage.this.infoMessageAsyncTask = null;
									}
								}
							}
						}

					} catch (final SQLException e1) {
						InfoMessage.this.infoMessageAsyncTask = null;
						LogZg.error(InfoMessage.class, "[INFO_MESSAGE] Not possible to inform due to " + e1, e1);
					}
					return null;
				}

			};

			this.infoMessageAsyncTask.execute();

		}
	}

	private synchronized void hideInfoMessage() {
		if (this.infoMessageAsyncTask != null) {
			this.log("Stoping infoMessageAsyncTask!");
			// cancel(true) interrupts the current sleep. The catch blocks only log, and the loops
			// then exit on isCancelled().
			this.infoMessageAsyncTask.cancel(true);
			this.infoMessageAsyncTask = null;
		}

		// jump to Hiding... state, if necessary...
		if (this.stateMachine.getCurrentState() != InfoMessageState.WAITING_TO_BE_OPENED) {
			// Every other state lists WAITING_TO_BE_OPENED as a valid target, so this transition
			// is always allowed.
			this.stateMachine.changeState(InfoMessageState.WAITING_TO_BE_OPENED);

			this.log("Hiding the info Message. changeState: " + this.stateMachine.getCurrentState());
		}
	}

	/**
	 * The field is cleared before the new task runs, so showInfoMessage can create a new one. The
	 * new task does nothing if stop() has run in the meantime.
	 */
	private void queueShowInfoMessage() {
		this.infoMessageAsyncTask = null;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(final Void... params) {
				// verifying if sync has been started, for the case when it was stopped.
				if (InfoMessage.this.infoMessageSyncStarted.get()) {
					InfoMessage.this.showInfoMessage();
				}
				return null;
			}

		}.execute();
	}
}
