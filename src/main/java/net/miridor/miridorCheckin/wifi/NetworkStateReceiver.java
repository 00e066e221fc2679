/*
 * Reacts to Wi-Fi supplicant broadcasts and turns them into state-machine changes and queued
 * actions for the Wi-Fi engine. Supplicant on/off events reset the action queue to WIFI_ON or
 * WIFI_OFF. Supplicant state changes are first passed to registered listeners. While a connection
 * attempt to one BSSID is in progress, events from another BSSID only advance a handshake tracker.
 * Otherwise COMPLETED leads to internet validation and DISCONNECTED or DORMANT leads to choosing
 * the next network. An unexpected drop while connected waits four seconds on a background thread,
 * which a later association or handshake can cancel.
 */
package net.miridor.miridorCheckin.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.statemachine.StateMachine;
import net.miridor.miridorCheckin.util.LogZg;

class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Engine that supplies the state machine, the WifiManager, logging, the BSSID being tried and
     * the connection-timeout start time this receiver can reset.
     */
    private final WifiEngine wifiEngine;
    /**
     * Queue every state-changing action goes through; each call here clears the queued actions
     * before adding a new action or state.
     */
    private ActionsConsumerDaemon actionsConsumerDaemon;

    /**
     * One-shot flag, set outside this class before a disconnect the app starts itself;
     * handleDisconnected reads and clears it in one atomic step, so only one disconnect event is
     * treated as internal.
     */
    AtomicBoolean internalDisconnect = new AtomicBoolean(false);

    /**
     * The pending delayed-disconnect thread, or null if none; reads and writes are guarded by this
     * receiver's monitor, and a thread only acts if it is still the one stored here.
     */
    private Thread delayAfterDisconnectionThread = null;
    /**
     * State-machine state recorded when the delay was scheduled; if the delay is canceled and the
     * machine is still in this state, the receiver forces TRYING_TO_CONNECT.
     */
    private WifiState delayAfterDisconnectionState = WifiState.WIFI_UNKNOWN;
    private static final long delayAfterDisconnectionTime = 4000L; //4 seconds
    private Runnable delayAfterDisconnectionRunnable = new Runnable() {
        public void run() {
            try {
                long timeLeft;
                wifiEngine.log("[DELAY_DISCONNECT] Start - sleeping for 4 seconds");

                // Subtracts whatever the sleep call returns until the total reaches 4000 ms; for
                // example returns of 1500 and 2500 take timeLeft from 4000 to 2500 to 0, ending
                // the loop.
                for(timeLeft = delayAfterDisconnectionTime; timeLeft > 0; timeLeft -= ZonaGratis.getSafeSleep().sleep(timeLeft));

                // Checking under the same lock used by cancelDelayAfterDisconnection means a
                // cancel either happens before this check and aborts the action, or finds the
                // field already null and returns false.
                synchronized(NetworkStateReceiver.this) {
                    // Canceled right as the delay ended, or no longer the pending thread.
                    if(Thread.currentThread().isInterrupted() || delayAfterDisconnectionThread != Thread.currentThread()) {
                        throw new InterruptedException();
                    }
                    // Clearing the field before acting lets handleDisconnected schedule a fresh
                    // delay for any later drop.
                    delayAfterDisconnectionThread = null;
                }
                wifiEngine.log("[DELAY_DISCONNECT] Acting - calling disconnectAndTryNextWifi()");
                wifiEngine.disconnectAndTryNextWifi(WifiState.EXTERNAL_DISCONNECTED);
            } catch(InterruptedException ie) {
                wifiEngine.log("[DELAY_DISCONNECT] Interrupted - aborting action.");
                // The work was canceled or aborted, ignore this event.
            }
        }
    };

    /**
     * Copy-on-write list, so listeners can be added or removed while onReceive iterates it without
     * concurrent-modification errors.
     */
    private CopyOnWriteArrayList<EventListener<SupplicantState>> supplicantStateChangeListenerList = new CopyOnWriteArrayList<EventListener<SupplicantState>>();

    /**
     * Last broadcast supplicant state, passed to listeners as the "from" state; null until the
     * first valid state broadcast.
     */
    private SupplicantState previousSupplicantState = null;

    /**
     * This flag and the next track, for events from a BSSID other than the one being tried,
     * whether an association and a four-way handshake have been seen; once both are set they are
     * reset and the connection timeout is forced.
     */
    private AtomicBoolean associatedConnecting = new AtomicBoolean(false);
    private AtomicBoolean fourwayhandshakeAuthenticating = new AtomicBoolean(false);


    public NetworkStateReceiver(final WifiEngine wifiEngine, ActionsConsumerDaemon actionsConsumerDaemon) {
        super();
        this.wifiEngine = wifiEngine;
        this.actionsConsumerDaemon = actionsConsumerDaemon;
    }

    /**
     * This method allows to add an SupplicantState change listener. This listener will be called on every supplicant
     * broadcast.
     * <p/>
     * To remove the listener, the method {@link NetworkStateReceiver#removeSupplicantStateChangeListener} must be called.
     *
     * @param listener the eventListener that will be called on every supplicant broadcast
     */
    public void addSupplicantStateChangeListener(EventListener<SupplicantState> listener) {
        // Null listeners are logged and dropped, so the iteration in onReceive never sees null.
        if(listener != null) {
            supplicantStateChangeListenerList.add(listener);
            wifiEngine.log("[WE] Added the eventListener(" + listener + ") to supplicantStateChangeListenerList!");
        } else {
            wifiEngine.log("[WE] Trying to add a 'null' eventListener. THIS IS WRONG...!!!");
        }
    }

    /**
     * This method allows to remove an SupplicantState change listener. After removing, that listener will nomore
     * be called on every supplicant broadcast. The listener must be previously added using the method
     * {@link NetworkStateReceiver#addSupplicantStateChangeListener}, otherwise it will not be removed.
     *
     * @param listener the eventListener to be removed that will no more receive supplicant broadcast
     */
    public void removeSupplicantStateChangeListener(EventListener<SupplicantState> listener) {
        if(listener != null) {
            // Removal uses equals; a listener that was never added leaves the list unchanged.
            supplicantStateChangeListenerList.remove(listener);
            wifiEngine.log("[WE] Removed the eventListener(" + listener + ") from supplicantStateChangeListenerList!");
        } else {
            wifiEngine.log("[WE] Trying to remove a 'null' eventListener. THIS IS WRONG...!!!");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        StateMachine<WifiState> stateMachine = wifiEngine.getStateMachine();

        /* This block of code deals with the changing of the supplicant connection */
        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
            // Defaults to false when the extra is missing, which is handled as the Wi-Fi being
            // turned off.
            boolean connected //whether the supplicant connected or disconnected
                    = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

            wifiEngine.log("[SUPPLICANT_CONNECTION] Connection to supplicant has been " + (connected ? "established" : "lost"));
            if(connected) {
                // A connected event is acted on only when coming back from WIFI_OFF, so repeated
                // "connected" broadcasts do not restart testing.
                if(stateMachine.currentStateIs(WifiState.WIFI_OFF)) {
                    wifiEngine.log("[SUPPLICANT_CONNECTION] Broadcast WIFI ON - the user turned on the wifi - clear actions, change state to WIFI_ON, check for connection and restart if necessary");
                    //State was changed while wifi was disabled, change the state so that it can start doing actions again
                    actionsConsumerDaemon.clearPreviousActionsAndStartThisOne(Action.CHECK_FOR_CONNECTION_AND_START_TESTING_FROM_BEGIN_IF_NECESSARY, WifiState.WIFI_ON);
                } else {
                    wifiEngine.log("[SUPPLICANT_CONNECTION] Broadcast WIFI ON - ignored because current state wasn't WIFI_OFF (" + stateMachine.getCurrentState() + ")");
                }
            } else {
                wifiEngine.log("[SUPPLICANT_CONNECTION] Broadcast WIFI OFF - user turned off the wifi - clearing actions and setting state to WIFI_OFF");
                actionsConsumerDaemon.clearPreviousActions(WifiState.WIFI_OFF);
                // Turning Wi-Fi off also stops a pending delayed disconnect so it cannot call
                // disconnectAndTryNextWifi afterwards.
                synchronized(this) {
                    if(delayAfterDisconnectionThread != null) {
                        delayAfterDisconnectionThread.interrupt();
                    }
                }
            }
        }

        /* This block of code deals with the supplicant state changing */
        else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState broadcastSupplicantState = intent.getParcelableExtra( // What was the broadcast supplicant state
                    WifiManager.EXTRA_NEW_STATE);
            // -999 marks "no error extra"; a broadcast without the extra logs "(no error)".
            int broadcastSupplicantErrorCode = intent.getIntExtra(
                    WifiManager.EXTRA_SUPPLICANT_ERROR, -999);
            boolean hasBroadcastSupplicantErrorCode = (broadcastSupplicantErrorCode != -999);
            NetworkInfo.DetailedState broadcastDetailedState = WifiInfo.getDetailedStateOf(broadcastSupplicantState);

            // The broadcast state can lag behind; the live connection info is read so the handlers
            // can check what the supplicant is doing now.
            WifiInfo connectionInfo = wifiEngine.getWifiManager().getConnectionInfo();
            SupplicantState currentSupplicantState = (connectionInfo == null ? null : connectionInfo.getSupplicantState());
            String currentNetworkBSSID = connectionInfo == null ? null : connectionInfo.getBSSID();
            WifiConfiguration currentConfiguration = currentNetworkBSSID == null ? null : WifiUtilities.findOnConfiguration(wifiEngine.getWifiManager(), currentNetworkBSSID);

            String currentNetworkSSID = currentConfiguration == null ? null : currentConfiguration.SSID;

            // Without a live supplicant state no handler can compare it, so listeners are not
            // called and previousSupplicantState keeps its old value.
            if (currentSupplicantState == null) {
                LogZg.error(this, "[SUPPLICANT_STATE] Current supplicant state is null, ignoring the broadcast.");
            } else {
                wifiEngine.log("[SUPPLICANT_STATE] Supplicant state changed: " + broadcastSupplicantState + "/" + broadcastDetailedState + (hasBroadcastSupplicantErrorCode ? (" (error code " + broadcastSupplicantErrorCode + ")") : " (no error)"));
                // Listeners run on the broadcast thread before any state handling, and receive the
                // previous and new broadcast states.
                for(EventListener<SupplicantState> listener : supplicantStateChangeListenerList) {
                    listener.changeState(true, previousSupplicantState, broadcastSupplicantState);
                }
                previousSupplicantState = broadcastSupplicantState;

                // Mismatch branch: a target BSSID is recorded and the live connection is on a
                // different BSSID, for example target "A" with current "B", or a null current
                // BSSID.
                if((!wifiEngine.getBssidUsedToTryToConnect().get().equals("")) && (!wifiEngine.getBssidUsedToTryToConnect().get().equals(currentNetworkBSSID))) {
                    wifiEngine.log("[SUPPLICANT_STATE] '=(' wifiEngine.BSSID: " + wifiEngine.getBssidUsedToTryToConnect() + "" + " - currentNetworkBSSID: " + currentNetworkBSSID);
                    switch(broadcastSupplicantState) {
                        case ASSOCIATED:
                            associatedConnecting.set(true);
                            break;
                        case FOUR_WAY_HANDSHAKE:
                            fourwayhandshakeAuthenticating.set(true);
                            break;
                        // COMPLETED sets both flags at once, so the check below resets them and
                        // forces the timeout right away.
                        case COMPLETED:
                            associatedConnecting.set(true);
                            fourwayhandshakeAuthenticating.set(true);
                            break;
                        case DISCONNECTED:
                        case DORMANT:
                            // A drop is still handled even while another BSSID's events are being
                            // ignored.
                            handleDisconnected(currentSupplicantState, currentNetworkSSID, currentNetworkBSSID, stateMachine);
                            break;
                        default:
                            break;
                    }
                    if(associatedConnecting.get() && fourwayhandshakeAuthenticating.get()) {
                        associatedConnecting.set(false);
                        fourwayhandshakeAuthenticating.set(false);
                        wifiEngine.log("[SUPPLICANT_STATE] '=0' Forcing timeout for timeoutDaemonRunning");
                        // Zeroing the start time makes the elapsed time look as long as possible,
                        // so whatever checks the connection timeout sees it as expired.
                        wifiEngine.startTimeForTimeoutConnectionListener.set(0);
                    }
                    // Returns early so the normal handling below never runs for events from a
                    // BSSID other than the target.
                    return;
                } else
                    if(!wifiEngine.getBssidUsedToTryToConnect().get().equals(""))
                    wifiEngine.log("[SUPPLICANT_STATE] '=)' wifiEngine.BSSID: " + wifiEngine.getBssidUsedToTryToConnect() + "" + " - currentNetworkBSSID: " + currentNetworkBSSID);

                // A pending delay is canceled only when the supplicant is now associating, in a
                // handshake, or completed, meaning the drop seems to have recovered;
                // cancelDelayAfterDisconnection returns false if the thread has already claimed
                // the action.
                if(delayAfterDisconnectionThread != null && (
                    currentSupplicantState.equals(SupplicantState.ASSOCIATED)
                            || currentSupplicantState.equals(SupplicantState.FOUR_WAY_HANDSHAKE)
                            || currentSupplicantState.equals(SupplicantState.GROUP_HANDSHAKE)
                            || currentSupplicantState.equals(SupplicantState.COMPLETED)
                ) && cancelDelayAfterDisconnection()) {
                    WifiState currentState = wifiEngine.getStateMachine().getCurrentState();
                    // Only forces the change if nothing moved the state since the delay was
                    // scheduled; the change is forced even though the state may not differ.
                    if(currentState == delayAfterDisconnectionState) {
                        /* force state change so that the pending connection will be considered again */
                        stateMachine.changeState(WifiState.TRYING_TO_CONNECT, true);
                    }
                }

                switch (broadcastSupplicantState) {
                    case COMPLETED:
                        handleCompleted(currentSupplicantState, currentNetworkSSID, currentNetworkBSSID, stateMachine, connectionInfo);
                        // Both tracking flags are reset after a normal COMPLETED or disconnect, so
                        // a half-finished handshake sequence does not carry over into the next
                        // attempt.
                        associatedConnecting.set(false);
                        fourwayhandshakeAuthenticating.set(false);
                        break;

                    case DISCONNECTED:
                    case DORMANT:
                        handleDisconnected(currentSupplicantState, currentNetworkSSID, currentNetworkBSSID, stateMachine);
                        associatedConnecting.set(false);
                        fourwayhandshakeAuthenticating.set(false);
                        break;

                    case ASSOCIATED:
                    case FOUR_WAY_HANDSHAKE:
                    case INVALID:
                    case INACTIVE:
                    case UNINITIALIZED:
                    case SCANNING:
                    case ASSOCIATING:
                    case GROUP_HANDSHAKE:
                        // These intermediate states need no action beyond the listener call and
                        // delay check above.
                        break;

                    default:
                        wifiEngine.log("[SUPPLICANT_STATE] WARNING Broadcast unrecognized (" + broadcastSupplicantState + ") - ignored");
                        return;

                }
            }
        }
    }

    /**
     * Returns true only if this call canceled a pending thread; the field is cleared here so the
     * thread's own identity check fails even if the interrupt arrives after its sleep.
     */
    private synchronized boolean cancelDelayAfterDisconnection() {
        if(delayAfterDisconnectionThread == null) {
            return false;
        }
        delayAfterDisconnectionThread.interrupt();
        delayAfterDisconnectionThread = null;
        return true;
    }

    private void handleDisconnected(SupplicantState supplicantState, String currentNetworkSSID, String currentNetworkBSSID, StateMachine<WifiState> stateMachine) {
        wifiEngine.log("[SUPPLICANT_STATE] Broadcast DISCONNECTED - current supplicant " + supplicantState + " (SSID " + currentNetworkSSID + " BSSID " + currentNetworkBSSID + " state " + stateMachine.getCurrentState() + ").");

        // An internal disconnect skips the four-second delay and queues the next scan-result test
        // at once.
        if(internalDisconnect.getAndSet(false)) {
            wifiEngine.log("[SUPPLICANT_STATE] Disconnected internally - clearing actions, putting TEST_NEXT on queue, and forcing state \"EXTERNAL_DISCONNECTED\"");
            actionsConsumerDaemon.clearPreviousActionsAndStartThisOne(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT, WifiState.EXTERNAL_DISCONNECTED);
        } else if(stateMachine.currentStateIs(WifiState.CONNECTED_ZG, WifiState.CONNECTED_NOT_ZG, WifiState.CONNECTED_UNKNOWN_YET)) {
            // Giving a delay of 4 seconds before calling disconnectAndTryNextWifi()
            wifiEngine.log("[SUPPLICANT_STATE] Disconnected while connected. Scheduling \"test next\"...");
            synchronized(this) {
                // Only one delay at a time; a second drop during the wait is ignored and the first
                // thread's timing stands.
                if(delayAfterDisconnectionThread == null) {
                    delayAfterDisconnectionThread = new Thread(delayAfterDisconnectionRunnable);
                    delayAfterDisconnectionState = wifiEngine.getStateMachine().getCurrentState();
                    delayAfterDisconnectionThread.start();
                }
            }
        } else {
            wifiEngine.log("[SUPPLICANT_STATE] Disconnected ignored - was not connected.");
        }
    }

    private void handleCompleted(SupplicantState currentSupplicantState, String currentNetworkSSID, String currentNetworkBSSID, StateMachine<WifiState> stateMachine, WifiInfo connectionInfo) {
        // Acts only if the live supplicant is still COMPLETED, so a stale COMPLETED broadcast
        // after a drop does nothing.
        if(!currentSupplicantState.equals(SupplicantState.COMPLETED)) {
            wifiEngine.log("[SUPPLICANT_STATE] Broadcast CONNECTED ignored - current supplicant is " + currentSupplicantState + " (SSID " + currentNetworkSSID + " BSSID " + currentNetworkBSSID + " state " + stateMachine.getCurrentState() + ").");
        } else {
            wifiEngine.log("[SUPPLICANT_STATE] Broadcast CONNECTED and current supplicant is still connected (SSID " + currentNetworkSSID + " BSSID " + currentNetworkBSSID + " state " + stateMachine.getCurrentState() + ").");

            if(currentNetworkBSSID == null) {
                wifiEngine.log("[SUPPLICANT_STATE] Ignored CONNECTED - BSSID is null.");
            } else if(stateMachine.currentStateIs(WifiState.CONNECTED_ZG, WifiState.CONNECTED_NOT_ZG, WifiState.CONNECTED_UNKNOWN_YET)) {
                wifiEngine.log("[SUPPLICANT_STATE] Ignored CONNECTED - already connected.");
            } else {
                //test if it was a connection trying to be made from inside zonagratis
                if(wifiEngine.getIsTryingConnectionFromInside()) {
                    wifiEngine.log("[SUPPLICANT_STATE] Connected FROM INSIDE. Validating...");
                    clearPreviousActionsAndValidateInternet(connectionInfo);
                } else {
                    wifiEngine.log("[SUPPLICANT_STATE] Connected FROM OUTSIDE. Validating...");
                    clearPreviousActionsAndValidateInternet(connectionInfo);
                }
            }
        }
    }

    private void clearPreviousActionsAndValidateInternet(WifiInfo connectionInfo) {

        if (connectionInfo == null) {
            wifiEngine.log("connectionInfo is null when must not be");
        } else {
            wifiEngine.log("will clear the previous action and call validate portal");
            // Moves the machine to CONNECTED_UNKNOWN_YET while validation runs, so later COMPLETED
            // broadcasts are ignored by handleCompleted and a drop follows the delayed path.
            actionsConsumerDaemon.clearPreviousActionsAndStartThisOne(new ActionsWithParameters(Action.VALIDATE_INTERNET, connectionInfo), WifiState.CONNECTED_UNKNOWN_YET);
        }
    }


}
