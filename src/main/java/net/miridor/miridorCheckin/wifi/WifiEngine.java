package net.miridor.miridorCheckin.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.apsalar.sdk.Apsalar;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.ConnectionInformationBean;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.statemachine.EventListener;
import net.miridor.miridorCheckin.statemachine.StateMachine;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogListener;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * This class is responsible for managing the internal state machine that scans, connects to and validates
 * Wifi networks. It also includes the interaction between the app and the Android Wifi system.
 */
@SuppressWarnings("JavaDoc")
public class WifiEngine {
	/**
	 * Set at construction, so the first idle is already shortened by the time elapsed since then.
	 */
	private long lastIdleTimestamp = System.currentTimeMillis();
	private ConcurrentHashMap<LogListener, Boolean> logListener = new ConcurrentHashMap<LogListener, Boolean>();
	@SuppressWarnings("FieldCanBeLocal")
	private WifiManagerThreaded wifiManager;

    private volatile List<ScanResult> lastScanResult = new ArrayList<ScanResult>();
    private ConnectivityManager connectivityManager;
    private ActionsConsumerDaemon actionsConsumerDaemon;
    private WifiManager.WifiLock wifiLock;
    private AtomicBoolean wifiEngineIsRunning = new AtomicBoolean(false);
    private List<ScanResult> alternativeScanResult = new ArrayList<ScanResult>(2);
    private final Object alternativeScanControl = new Object();
    private String alternativeNetworkBssid = null;
    private String alternativeNetworkEncryptedPassword = null;
    private int alternativeNetworkTries = 0;
    private boolean tryingAlternativeNetwork = false;
    private Thread tryingAlternativeNetworkThread = null;
    private boolean tryingAlternativeNetworkResult = false;
    private WifiConfiguration userSharedWifiConfigurationBackup = null;
    /**
     * Index of the next entry of lastScanResult to test; 0 means a fresh list is taken.
     */
    private AtomicInteger position = new AtomicInteger(0);
    /**
     * Back-off in seconds for empty scan lists; grows by 3 per round and is kept at 60.
     */
    private AtomicInteger secondsToWaitWhenResultIsZero = new AtomicInteger(1);
    private AtomicBoolean serviceMode = new AtomicBoolean();
    private AtomicBoolean internalWifiChange = new AtomicBoolean(true);
    // changeListeners:
    private StateMachine<WifiState> stateMachine;
    private EventListener<WifiState> waitDisconnectionListener;
    private EventListener<WifiState> timeoutConnectionListener;
    private EventListener<SupplicantState> supplicantStateChangeListener = null;
    private NetworkStateReceiver networkStateReceiver;
	private Semaphore networkStateReceiverSemaphore;
	private AtomicBoolean networkStateRegistered = new AtomicBoolean(false);
    private ScanResultReceiver scanResultReceiver;
	private Semaphore scanResultReceiverSemaphore;
	private AtomicBoolean scanResultReceiverRegistered = new AtomicBoolean(false);
	private Context context;


    // --------------------------------------------------------------------------------------------------------
	// connection variables
    // --------------------------------------------------------------------------------------------------------
	public static final int IDLE_TIME_IN_SECONDS = 20; // we will wait after test the list with 20 secs
	/**
	 * Connection limits, in ms: 20 s while trying the user's chosen network, 10 s during automatic
	 * testing. TIMEOUT_ALTERNATIVE_CONNECTION_IN_MILLIS, 3 min, bounds how long
	 * changeConnectedNetworkTo blocks.
	 */
	public static final long MANUAL_CONNECTION_TIMEOUT_IN_MILLIS = 20000;
    public static final long AUTOMATIC_CONNECTION_TIMEOUT_IN_MILLIS = 10000;
	public static final long TIMEOUT_ALTERNATIVE_CONNECTION_IN_MILLIS = 180000;
	private static final int MAX_ATTEMPTS = 3;
	public AtomicLong startTimeForTimeoutConnectionListener = new AtomicLong(0);
	private Thread waitDisconnectionThread = null;
	@SuppressWarnings("UnusedDeclaration")
	private AtomicReference<String> bssidUsedToTryToConnect = new AtomicReference<String>("");
	private LogListener defaultLogListener = new LogListener(){
		@Override
		public void log(final String msg) {
			WifiEngine.this.log(msg);
		}};

    // --------------------------------------------------------------------------------------------------------
	// network information
    // --------------------------------------------------------------------------------------------------------
	private ConnectionInformationBean connectingNetworkInfo = null;
	private ConnectionInformationBean connectedNetworkInfo = null;
    private AtomicReference<String> encryptedPasswordToShare = new AtomicReference<String>();

    // --------------------------------------------------------------------------------------------------------
	// status variables
    // --------------------------------------------------------------------------------------------------------
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	private boolean isTryingConnectionFromInside = false;
	// validation stuff
	private Thread validationThread = null;

    // --------------------------------------------------------------------------------------------------------
    // app functions
    // --------------------------------------------------------------------------------------------------------
	/**
	 * The general constructor of WifiEngine. Note that it includes every kind of EventListener that it
	 * can handle.
	 *
	 * @param context The android activity or application context which is calling it.
	 */
	public WifiEngine(Context context) {
        this.context = context;
        this.networkStateReceiverSemaphore = new Semaphore(1);
        this.actionsConsumerDaemon = new ActionsConsumerDaemon(this);
        this.networkStateReceiver = new NetworkStateReceiver(this, actionsConsumerDaemon);
        this.scanResultReceiver = new ScanResultReceiver(this);
        this.scanResultReceiverSemaphore = new Semaphore(1);

        final WifiManager androidWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiManager = new WifiManagerThreaded(androidWiFiManager);
        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock_ZG");
        // Without reference counting, repeated acquire() calls need only one release().
        wifiLock.setReferenceCounted(false);
        stateMachine = new StateMachine<WifiState>(WifiState.WIFI_UNKNOWN, new WifiValidStates());

        // -----------------------------------------------------------------------------------------
        // timeout
        // -----------------------------------------------------------------------------------------
        timeoutConnectionListener = new EventListener<WifiState>() {
            private AtomicBoolean timeoutDaemonRunning = new AtomicBoolean(false);
            private Thread timeoutDaemonThread = null;
            // One daemon per TRYING_TO_CONNECT period. It starts the clock when the thread runs
            // and checks the elapsed time about once a second.
            private Runnable timeoutDaemon = new Runnable() {
                @Override
                public void run() {
                    // variable to use is: startTimeForTimeoutConnectionListener
                    timeoutDaemonRunning.set(true);
                    startTimeForTimeoutConnectionListener.set(System.currentTimeMillis());
                    log("[TIMEOUT_CONNECTION] **** StartTime for Timeout was saved!");
					while(timeoutDaemonRunning.get()){
						final long connectionTimeout;
						// The limit is reread on every pass: 20000 ms (20 s) while an alternative
						// network is being tried, otherwise 10000 ms (10 s).
						if(tryingAlternativeNetwork) {
							connectionTimeout = MANUAL_CONNECTION_TIMEOUT_IN_MILLIS;
							log("[TIMEOUT_CONNECTION] connectionTimeout used: MANUAL_CONNECTION_TIMEOUT_IN_MILLIS(" + connectionTimeout + ")!");
						}else{
							connectionTimeout = AUTOMATIC_CONNECTION_TIMEOUT_IN_MILLIS;
							log("[TIMEOUT_CONNECTION] connectionTimeout used: AUTOMATIC_CONNECTION_TIMEOUT_IN_MILLIS(" + connectionTimeout + ")!");
						}
	                    // With a 10 s limit and 1 s sleeps, the timeout is noticed between 10 and
	                    // 11 s after the daemon started. The daemon then stops itself.
	                    if((System.currentTimeMillis() - startTimeForTimeoutConnectionListener.get()) > connectionTimeout){
	                        log("[TIMEOUT_CONNECTION] Timeout when trying to connect! Going to the next one...");
	                        handleConnectionFailed();
	                        disconnectAndTryNextWifi();
	                        timeoutDaemonRunning.set(false);
	                    }else{
		                    try {
							    long time = 1000L; // if the sleep is interrupted, the remaining millis are lost
							    while (time > 0L) {
								    time -= ZonaGratis.getSafeSleep().sleep(time);
							    }
						    } catch (InterruptedException e) {
							    LogZg.error(WifiEngine.class, "[TIMEOUT_CONNECTION] sleep(1000L) was interrupted..!!! CHECK THIS!");
						    }
					    }
                    }
                }
            };

            @Override
            public synchronized void changeState(boolean validTransaction, WifiState previousState, WifiState newState) {
                if(newState.equals(WifiState.TRYING_TO_CONNECT)){
                    if(null == timeoutDaemonThread){
                        timeoutDaemonThread = new Thread(timeoutDaemon);
                        log("[TIMEOUT_CONNECTION] timeoutDaemonThread is being STARTED...!!!");
                        timeoutDaemonThread.start();
                    }
                }else{
                    if(null != timeoutDaemonThread){
                        log("[TIMEOUT_CONNECTION] timeoutDaemonThread is being INTERRUPTED...!!!");
                        timeoutDaemonThread.interrupt();
                        timeoutDaemonRunning.set(false);
                        timeoutDaemonThread = null;
                        if(newState == WifiState.CONNECTED_NOT_ZG || newState == WifiState.CONNECTED_ZG){
                        }
                    }
                    // Any state other than TRYING_TO_CONNECT ends an attempt made by the engine
                    // itself.
                    isTryingConnectionFromInside = false;
                }
            }
        };
        
        // -----------------------------------------------------------------------------------------
        // waitDisconnections
        // -----------------------------------------------------------------------------------------
        waitDisconnectionListener = new EventListener<WifiState>() {
            @Override
            public void changeState(boolean validTransaction, WifiState previousState, WifiState newState) {
                // Only a pending disconnect wait is woken, and only by an external disconnection.
                if(null != waitDisconnectionThread){
                    if(newState.equals(WifiState.EXTERNAL_DISCONNECTED)){
                        waitDisconnectionThread.interrupt();
                    }
                }
            }
        };
    }

	/**
	 * Kills the WifiEngine by stopping its actions consumer daemon.
	 */
	public void kill(){
		LogZg.debug(WifiEngine.class, "[WE] The WifiEngine.kill is being EXECUTED!");
		actionsConsumerDaemon.stop();
		LogZg.debug(WifiEngine.class, "[WE] The WifiEngine.kill was EXECUTED!");
	}

	/**
	 * Function to turn the WifiEngine start for doing its job of checking in into Zona Gratis Networks.
	 *
	 * @param serviceMode A boolean identifying if it is running in the background using the
	 * Zona Gratis Service or not. This is needed because several things needs to be done in a
	 * different way.
	 */
	public void start(boolean serviceMode){
		// compareAndSet makes repeated start() calls no-ops until stop() is called.
		if(isStarted.compareAndSet(false, true)){
			LogZg.debug(WifiEngine.class, "[WE] The WifiEngine.start is being EXECUTED in " + (serviceMode ? "service mode" : "app mode"));
            this.serviceMode.set(serviceMode);

            stateMachine.addEventListener(timeoutConnectionListener);
            stateMachine.addEventListener(waitDisconnectionListener);

			actionsConsumerDaemon.start();
			actionsConsumerDaemon.putOnTheQueueToDoNext(Action.START);
			ZonaGratis.getUserLocation().setGettingPosition(true);
			LogZg.debug(WifiEngine.class, "[WE] The WifiEngine.start was EXECUTED in " + (serviceMode ? "service mode" : "app mode"));
		}
	}

	/**
	 * Function to turn the WifiEngine stopped.
	 * <b>Note</b> that this function does not kill the WifiEngine. Only pauses its execution.
	 */
	public void stop(){
		// The listeners are removed right away, while the rest of the shutdown runs later as the
		// STOP action on the daemon.
		if(isStarted.compareAndSet(true, false)){
			LogZg.debug(WifiEngine.class, "[WE] The WifiEngine.stop is being EXECUTED in " + (serviceMode.get() ? "service mode" : "app mode"));
			actionsConsumerDaemon.putOnTheQueueToDoNext(Action.STOP);
            stateMachine.removeEventListener(timeoutConnectionListener);
            stateMachine.removeEventListener(waitDisconnectionListener);

			ZonaGratis.getUserLocation().setGettingPosition(false);
			
			LogZg.debug(WifiEngine.class, "[WE] The WifiEngine.stop was EXECUTED in " + (serviceMode.get() ? "service mode" : "app mode"));
		}
	}

    public void setEncryptedPasswordToShare(final String encryptedPasswordToShare) {
        this.encryptedPasswordToShare.set(encryptedPasswordToShare);
    }

	/**
	 * Function that will change the estate of the current connection with the network we are
	 * connected on to CONNECTED_ZG.
	 */
	public void turnThisConnectionZonaGratis(){
		stateMachine.changeState(WifiState.CONNECTED_ZG, false);
	}

	/**
	 * Get the friendly SSID of the network that we are connected into. If it is null, return
	 * "Internet" as default.
	 * @return String with the name of the font that is holding the internet.
	 */
	public String getFriendlySsidOfConnectedNetwork(){
		String ssid = getWifiInfo() == null ? null : getWifiInfo().getSSID();
		return ssid == null ? "Internet" : StringUtils.replace(ssid, "\"", "");
	}

    /**
	 * returns the status of this scan. If wifi is off, the scan request was not able to be issue so it returns false
     * @return True if the attempt to start scan was successful.
     */
    public boolean startScanRightNow(){
	    final boolean result = this.wifiManager.startScan();
	    if(!result){
		    log("ERROR: It was not possible to start scan! Why?");
	    }
		return result;
    }

	/**
	 * Function to add a LogListener to the WifiEngine.
	 *
	 * @param newLogListener An object for the class LogListener.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void addLogListener(final LogListener newLogListener) {
		if (newLogListener != null){
			try{
				LogZg.debug(this, "[WE] Adding an LogListener: " + newLogListener);
				logListener.put(newLogListener, Boolean.TRUE);
			}catch(Exception e){
				LogZg.debug(this, "[WE] Unable to add LogListener: '" + newLogListener + "' because an exception occur. Exception: " + e);
			}
		}
		stateMachine.addLogListener(newLogListener);
	}

	/**
	 * Function to remove a LogListener from the WifiEngine.
	 *
	 * @param oldLogListener An object for the class LogListener.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void removeLogListener(final LogListener oldLogListener){
		if(oldLogListener != null) {
			try{
				LogZg.debug(this, "[WE] Removing an LogListener: " + oldLogListener);
				logListener.remove(oldLogListener);
			}catch(Exception e){
				LogZg.debug(this, "[WE] Unable to remove LogListener: '" + oldLogListener + "' because an exception occur. Exception: " + e);
			}
		}
		stateMachine.removeLogListener(oldLogListener);
	}

	/**
	 * Get the current StateMachine used by WifiEngine.
	 *
	 * @return The StateMachine used by WifiEngine, created in the constructor.
	 */
	public StateMachine<WifiState> getStateMachine() {
        return stateMachine;
    }

	/**
	 * Function to get the WifiManager. To use in the application classes.
	 * Note: This is not published interface.
	 *
	 * @return Returns the WifiManagerThreaded (Android WifiManager wrapper).
	 */
	WifiManagerThreaded getWifiManager() {
    	return wifiManager;
    }

	/**
	 * Get the current Wifi network which we are connected on.
	 *
	 * @return If we are not connected at any network, it returns NULL. Else returns a WifiInfo regarding to the
	 * current Wifi network which we are using.
	 */
	public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

	/**
	 * This function allows you to set a list of ScanResult as the latest scan done. This give you power
	 * (and responsability because this list can be replaced at any time) of changing the scan list.
	 *
	 * @param newList List of ScanResult to be set as latest scan done.
	 * @param orderBySignalLevel A boolean for being true if you want that the latest scan results is
	 * ordered by signal level or not. True means to order it, false, not.
	 */
	void setLastScanResult(List<ScanResult> newList, boolean orderBySignalLevel) {
        // null is stored as an empty list, so readers never see null. Other lists are copied or
        // reordered into a new list rather than kept by reference.
        if (newList == null) {
            this.lastScanResult = new ArrayList<ScanResult>();
        } else if (orderBySignalLevel) {
            this.lastScanResult = WifiUtilities.orderScanResultBySignalPower(newList);
        } else {
            this.lastScanResult = new ArrayList<ScanResult>(newList);
        }
    }

	/**
	 * Function that returns the latest scan list kept by the WifiEngine.
	 *
	 * @return Returns a list with all networks that were able to be found in the neighbour of the user.
	 */
	public List<ScanResult> getLastScanResult() {
        // Returns the live list; the field is replaced as a whole, never changed in place, by
        // setLastScanResult.
        return lastScanResult;
    }

	/**
	 * Function to get an online scan list for Android. This is different from getLastScanResult.
	 *
	 * @return Returns a list with all networks that were able to be found in the neighbour of the user.
	 * Be carefully because if you call it two times, it might return two different values.
	 */
	public List<ScanResult> getOnlineLastScanResult(){
		// Queries Android on every call, unlike getLastScanResult.
		return wifiManager.getScanResults();
	}

	// --------------------------------------------------------------------------------------------------------
	// Utility Code
	// --------------------------------------------------------------------------------------------------------
	/**
	 * Function to use in all LogZg "debug" (and others if you want) to call the log adding a tag = [WE]
	 *
	 * @param message
	 *            Text that will have [WE] before.
	 */
	void log(final String message) {
		boolean logged = false;
		// When any listener is present, messages go only to the listeners and not to LogZg.
		for(final LogListener l : logListener.keySet()){
			logged = true;
			l.log("[WE] " + message);
		}
		if(!logged){
			LogZg.debug(this, "[WE] " + message);
		}
	}

	// --------------------------------------------------------------------------------------------------------
    // SystemHandler (Wrapper of the Wifi State on Android, its notifications and others important events)
    // --------------------------------------------------------------------------------------------------------
	private void registerNetworkState(){
		boolean acquired = false;
		try {
			networkStateReceiverSemaphore.acquire();
			acquired = true;
			// The semaphore and the flag keep registration single. A receiver is never registered
			// twice or unregistered while not registered; Android throws on unregistering an
			// unknown receiver.
			if(!networkStateRegistered.get()){
				log("Registering networkStateReceiver...!!!");
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
				intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				context.registerReceiver(networkStateReceiver, intentFilter);
				networkStateRegistered.set(true);
			}
		} catch (InterruptedException e) {
			log(e + "");
		}finally{
			if(acquired){
				networkStateReceiverSemaphore.release();
			}
		}
	}

	private void unregisterNetworkState(){
		try {
			networkStateReceiverSemaphore.acquire();
			if(networkStateRegistered.get()){
				log("Unregistering networkStateReceiver...!!!");
				// The current supplicant listener is dropped together with the receiver that
				// delivers its events.
				networkStateReceiver.removeSupplicantStateChangeListener(supplicantStateChangeListener);
				context.unregisterReceiver(networkStateReceiver);
				networkStateRegistered.set(false);
			}
		} catch (InterruptedException e) {
			log(e + "");
		}finally{
			networkStateReceiverSemaphore.release();
		}
	}

	private void registerScanResultReceiver(){
		try {
			scanResultReceiverSemaphore.acquire();
			if(!scanResultReceiverRegistered.get()){
				log("Registering scan result receiver...");
				IntentFilter intentFilterScanResultReceiver = new IntentFilter();
				intentFilterScanResultReceiver.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				context.registerReceiver(scanResultReceiver, intentFilterScanResultReceiver);
				scanResultReceiverRegistered.set(true);
			}
		} catch (InterruptedException e) {
			log(e + "");
		}finally{
			scanResultReceiverSemaphore.release();
		}	}

	private void unregisterScanResultReceiver(){
		try {
			scanResultReceiverSemaphore.acquire();
			if(scanResultReceiverRegistered.get()){
				log("Unregistering scan result receiver...");
				context.unregisterReceiver(scanResultReceiver);
				scanResultReceiverRegistered.set(false);
			}
		} catch (InterruptedException e) {
			log(e + "");
		}finally{
			scanResultReceiverSemaphore.release();
		}
	}

	/**
	 * Clears all pending actions and forces WIFI_ON. A failure coming from TEST_NEXT restarts with
	 * the connection check instead of queuing TEST_NEXT again.
	 */
	synchronized void onWrongState(boolean firstTest){
		log("[WRONG STATE] going to state " + Action.TEST_NEXT_WIFI_OF_SCAN_RESULT + " forced!");
		actionsConsumerDaemon.clearActions();
		stateMachine.changeState(WifiState.WIFI_ON);
		if(!firstTest){
			actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
		}else{
			actionsConsumerDaemon.putOnTheQueueToDoNext(Action.CHECK_FOR_CONNECTION_AND_START_TESTING_FROM_BEGIN_IF_NECESSARY);
		}
	}

    // =================================================================================================
    // ================= A C T I O N S =================================================================
    // =================================================================================================

	@ActionImplementation(Action.STOP)
	void stopInFact(){
		LogZg.debug(WifiEngine.class, "[WE][STOP_IN_FACT] stopInFact() is being EXECUTED!");
		// Runs on the actions daemon as the STOP action. Releasing a lock that is not held has no
		// effect because the lock is not reference counted.
		this.wifiLock.release();
		unregisterNetworkState();
		unregisterScanResultReceiver();
		stateMachine.changeState(WifiState.WIFI_UNKNOWN);
		LogZg.debug(WifiEngine.class, "[WE][STOP_IN_FACT] stopInFact() was EXECUTED!");
	}

	@ActionImplementation(Action.START)
	void startInFact() {
		LogZg.debug(WifiEngine.class, "[WE][START_IN_FACT] startInFact() is being EXECUTED!");
        stateMachine.changeState(WifiState.WIFI_UNKNOWN);
		registerNetworkState();
		registerScanResultReceiver();

        try {
            // Wifi state changes made from here on are internal ones
            internalWifiChange.set(true);

            // internalWifiChange stays true only while the engine itself turns the Wi-Fi on. The
            // finally block resets it even when turnWifiOn throws.
            if (!WifiUtilities.turnWifiOn(wifiManager, defaultLogListener, !serviceMode.get())) {
                log("[START_IN_FACT] It was not possible to turn the Wifi ON!");
                this.stateMachine.changeState(WifiState.WIFI_OFF);
            } else { // OK, wifi is on
                stateMachine.changeState(WifiState.WIFI_ON);
                // Acquired only once Wi-Fi is on. The lock is not reference counted, so the single
                // release in stopInFact undoes any number of acquires.
                this.wifiLock.acquire();
    			actionsConsumerDaemon.putOnTheQueueToDoNext(Action.CHECK_FOR_CONNECTION_AND_START_TESTING_FROM_BEGIN_IF_NECESSARY);
            }
        } finally {
            // Wifi state changes are no longer internal ones
            internalWifiChange.set(false);
        }
		LogZg.debug(WifiEngine.class, "[WE][START_IN_FACT] startInFact() was EXECUTED!");
	}

	private boolean currentConnectionFromUser() {
        final WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
        return WifiUtilities.isUserConfiguredNetwork(currentWifiInfo);
	}

	@ActionImplementation(Action.CHECK_FOR_CONNECTION_AND_START_TESTING_FROM_BEGIN_IF_NECESSARY)
    void checkForConnectionAndStartTestingFromBeginIfNecessary() {
        if(!stateMachine.startAChangeStateBlockOnlyIf(
                new WifiState[]{WifiState.WIFI_ON, WifiState.EXTERNAL_DISCONNECTED})){
            onWrongState(false);
        }else{
            // let's check if we are already connected to other network:
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            // A non-null BSSID is taken as an existing connection. That connection is validated
            // instead of scanning from the start.
            if ((connectionInfo != null) && (connectionInfo.getBSSID() != null)) {
                log("[CHECK_CONNECTION] Already connected in " + connectionInfo.getSSID());
                stateMachine.changeState(WifiState.CONNECTED_UNKNOWN_YET);
                actionsConsumerDaemon.putOnTheQueueToDoNext(new ActionsWithParameters(
                        Action.VALIDATE_INTERNET, connectionInfo));
            } else {
    			log("[CHECK_CONNECTION] Not connected yet! Starting to test from begin...");
    			// A new round starts from the top of a fresh scan list.
    			position.set(0);
    			actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
            }
        }
    }

	@ActionImplementation(Action.VALIDATE_INTERNET)
    void validateInternet(WifiInfo connectionInfo) {
	    final String SSID = connectionInfo.getSSID();
	    final String BSSID = connectionInfo.getBSSID();
	    if(!stateMachine.startAChangeStateBlockOnlyIf(
			    new WifiState[]{WifiState.CONNECTED_UNKNOWN_YET})){
		    onWrongState(false);
	    }else{
		    stateMachine.changeState(WifiState.VALIDATING);
			log("[VALIDATE] Validating Internet for " + SSID + "...");
			// The validation runs in another thread; this one waits for its result and can be interrupted.
			final AtomicBoolean wasInterrupted = new AtomicBoolean(false);
			// Starts with 0 permits, so acquire() blocks until the callback releases one: on any
			// non-interrupted success, or on error.
			final Semaphore validation = new Semaphore(0);
			// Only one validation runs at a time; an earlier one still running is interrupted
			// first.
			if(validationThread != null){
				validationThread.interrupt();
			}
			validationThread = ZonaGratis.getApiHelper().checkIfTheConnectionIsValidInThread(BSSID, wifiManager, connectivityManager, new DefaultCallback<Boolean>(){
				@Override
				public void success(Boolean apiResponse) {
					// An interrupted caller has stopped waiting. A late result is ignored so it
					// cannot change state behind a newer action.
					if(wasInterrupted.get()){
						log("[VALIDATE] Ignoring validate result, caller had already been interrupted");
					}else{
                        final boolean isInternetValid = apiResponse;
                        if(!isInternetValid){ 	 // No Internet, we will try next Wifi
                            registerSuccessOrFailure(connectionInfo, false);
                            log("[VALIDATE] The Internet is not valid... Trying another network...");
                            // Clears the attempt bookkeeping before leaving the connection.
                            // Calling it with no attempt pending only clears already-empty fields.
                            handleConnectionFailed(); // if the listener was already disconnected, nothing will be done...
                            stateMachine.changeState(WifiState.CONNECTED_BUT_WITHOUT_INTERNET);
                            disconnectAndTryNextWifi();
                        }else{ // The Internet is valid
                            registerSuccessOrFailure(connectionInfo, true);
                            final boolean isPasswordSharingMode = handleConnectionSucceeded();
                            final boolean isOpen = isConnectedInOpenNetwork();
                            final boolean isZonaGratis;
                            LogZg.debug(this, "[Network List] - validateInternet() - isZonaGratis is being executed from WifiEngine");
                            // The ZG lookup uses OPEN security for open networks and INVALID for
                            // all others.
                            if(isOpen){
                                isZonaGratis = ZonaGratis.isZonaGratis(BSSID, WifiSecurity.OPEN);
                            }else{
                                isZonaGratis = ZonaGratis.isZonaGratis(BSSID, WifiSecurity.INVALID);
                            }
                            LogZg.debug(this, "[Network List] - BSSID: " + BSSID + " - SSID: " + SSID);
                            // A network known as ZG by BSSID, or one whose shared password was
                            // just used successfully, counts as ZG.
                            if(isZonaGratis || isPasswordSharingMode){
                                log("[VALIDATE] >>> The Internet is valid and is " + (isOpen ? "ZG Open" : "ZG Password") + "! :)");
                                stateMachine.changeState(WifiState.CONNECTED_ZG);
                                // Analytics:
                                try {
                                    if(ZonaGratis.getInstance().getRunningMode().equals(RunningMode.APP)){
                                        if(isOpen){
                                            Apsalar.event("WifiEngine CONNECTED_ZG Open");
                                        }else{
                                            Apsalar.event("WifiEngine CONNECTED_ZG Closed");
                                        }
                                    }
                                } catch (Exception ignored) { }
                            }else { // internet works but is not a check in! Signal to the user...
                                log("[VALIDATE] >>> The Internet is valid and is NOT Zona Gratis yet! :/");
                                stateMachine.changeState(WifiState.CONNECTED_NOT_ZG);
                                // Analytics:
                                try {
                                    if(ZonaGratis.getInstance().getRunningMode().equals(RunningMode.APP)){
                                        Apsalar.event("WifiEngine CONNECTED_NOT_ZG");
                                    }
                                } catch (Exception ignored) { }
                            }
                        }
						// The caller is released only after the state change above is done.
						validation.release(); // we release ONLY IF we received back enough information
					}
				}
				@Override
				public void error(Exception e) {
					log("[VALIDATE] Error: " + e);
					validation.release();
				}
			});
			try {
				validation.acquire();
				validationThread = null;
				log("[VALIDATE] Validation finished");
			} catch (InterruptedException e) {
				wasInterrupted.set(true);
				log("[VALIDATE] Validation wait was interrupted: " + e);
				validationThread.interrupt();
				validationThread = null;
			}
	    }
    }

    /**
     * Returns true when the current connection is on an open network.
     *
     * @return True if the security of the current connection is OPEN. False if not.
     */
    public boolean isConnectedInOpenNetwork() {
        return WifiSecurity.OPEN.equals(getCurrentNetworkSecurity());
    }

    /**
     * Checks if the current connection is on Zona Gratis.
     *
     * @return True if connected to a network known as Zona Gratis, false if not.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isConnectedInZonaGratis() {
        // False when not connected or when no BSSID is known.
        boolean result = false;
        final WifiInfo connectedWifiInfo = getWifiInfo();
        if(null != connectedWifiInfo){
            if(null != connectedWifiInfo.getBSSID()){
                LogZg.debug(this, "[Network List] - isConnectedInZonaGratis() - isZonaGratis is being executed from WifiEngine");
                result = ZonaGratis.isZonaGratis(connectedWifiInfo.getBSSID(), getCurrentNetworkSecurity());
            }
        }
        return result;
    }

    /**
     * Security is taken from the stored configuration for the connected BSSID. Failing that, it
     * comes from connectedNetworkInfo when that BSSID matches; otherwise it is INVALID.
     */
    public WifiSecurity getCurrentNetworkSecurity() {
        WifiSecurity result;
        final WifiInfo connectedWifiInfo = getWifiInfo();
        if(null == connectedWifiInfo || null == connectedWifiInfo.getBSSID()){
            result = WifiSecurity.INVALID;
        }else {
            final String BSSID = connectedWifiInfo.getBSSID();
            final WifiConfiguration connectedWifiConfiguration = WifiUtilities.findOnConfiguration(wifiManager, BSSID);
            if (connectedWifiConfiguration != null){
	            result = WifiUtilities.getNetworkSecurity(connectedWifiConfiguration);
            }else if (connectedNetworkInfo != null && connectedNetworkInfo.getBssid() != null &&
		                connectedNetworkInfo.getBssid().equals(BSSID)){
	            result = connectedNetworkInfo.getWifiSecurity();
            }else{
                result = WifiSecurity.INVALID;
            }
        }
        return result;
    }

    @ActionImplementation(Action.IDLE)
    void idle(int seconds) {
	    // Time already spent since the previous idle ended is subtracted. Asking for 20 s after 8
	    // s have passed gives a 12 s sleep; the value never drops below 0.
	    final long millis = System.currentTimeMillis() - lastIdleTimestamp;
        long secondsInFact = Math.max(0, seconds - (millis / 1000));
	    // The scan is started before sleeping so its results can arrive during the wait.
	    if(startScanRightNow()){
				log("[IDLE] Starting scan forced and IDLE for " + secondsInFact + " sec");
	    }
	    try {
		    long time = secondsInFact * 1000L; // if the sleep is interrupted, the remaining millis are lost
		    while (time > 0L) {
			    time -= ZonaGratis.getSafeSleep().sleep(time);
		    }
	    } catch (InterruptedException e) {
		    /* not important, we just want to not wait more */
	    }
	    log("[IDLE] After IDLE for " + secondsInFact + " sec... Starting to test from begin...");
	    position.set(0);
	    actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
	    // Taken after the next action is queued, so it marks the end of this idle.
	    lastIdleTimestamp = System.currentTimeMillis();
    }

    @ActionImplementation(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT)
    void testNextWifiOfScanResult() {
        if (!stateMachine.startAChangeStateBlockOnlyIf(
            new WifiState[]{WifiState.WIFI_ON, WifiState.TRYING_TO_CONNECT, WifiState.EXTERNAL_DISCONNECTED,
                    WifiState.CONNECTED_BUT_WITHOUT_INTERNET, WifiState.TESTING_EACH_WIFI})) {
		    log("[TEST_NEXT] testNextWifiOfScanResult received a WRONG STATE...!!!");
            onWrongState(true);
        }else{
			// Removes all Zona Gratis Networks
			WifiUtilities.removeAllWifiConfigurationsFromZG(wifiManager);

			boolean forceMaxSleep = false;
			log("[TEST_NEXT] testNextWifiOfScanResult received a GOOD STATE...!!!");
			if (tryingAlternativeNetwork) {
				alternativeNetworkTries--;
				log("[TEST_NEXT] Alternative network tries left: " + alternativeNetworkTries);
				// Tries reaching 0 ends the alternative attempt with a false result. That resets
				// position to 0, so a fresh scan list is taken below.
				if(alternativeNetworkTries <= 0){ // no tries left for the alternative network
					log("[TEST_NEXT] Alternative network connection failed, trying next");
					tryingAlternativeNetwork = false;
					resultCallbackOfChangeConnectedNetworkTo(false);
				}
			}
			synchronized (alternativeScanControl) {
				// A pending alternative list has priority over the scan list and restarts testing
				// at position 0.
				if (alternativeScanResult.size() > 0) {
					// The user asked to change the connection: the alternative list replaces the scan list
					log("[TEST_NEXT] Found an alternative scan list.");
					tryingAlternativeNetwork = true;
					position.set(0);
					// Passed as a copy, which is why clearing alternativeScanResult right after
					// leaves lastScanResult intact.
					setLastScanResult(alternativeScanResult, false);
					alternativeScanResult.clear();
				} else if (position.get() == 0) { // starting from begin: take a new scan list
					log("[TEST_NEXT] Setting a new scanList from wifiManager.getScanResults()...!!!");

                    List<ScanResult> androidScanResults = wifiManager.getScanResults();
                    setLastScanResult(androidScanResults, true);
                    if(WifiUtilities.isUserConfiguredNetworkOnScanList(androidScanResults)){
	                    forceMaxSleep = true; // skip next steps to sleep 60 secs
	                    log("[TEST_NEXT] ****** Found an user-configured network on the new scan list. Do not use it and go to sleep.");
                    }
				} else { // keep the scanList that we have right now
					log("[TEST_NEXT] Using the the scanList that we have right now...!!!");
				}
			}
			// Reads the volatile field once, so the size check and get() use the same list.
			final List<ScanResult> scanResultList = lastScanResult;
        	if (!forceMaxSleep && position.get() < scanResultList.size()) {
            	int p = position.getAndIncrement();
            	final ScanResult scanResult = scanResultList.get(p);
            	log("[TEST_NEXT] " + p + ") Testing " + scanResult.SSID + "...");
            	stateMachine.changeState(WifiState.TESTING_EACH_WIFI);
            	actionsConsumerDaemon.putOnTheQueueToDoNext(new ActionsWithParameters(Action.TRY_TO_CONNECT_ON, scanResult));
        	} else {
            	log("[TEST_NEXT] Finished to test all networks!");
	            stateMachine.changeState(WifiState.TESTING_EACH_WIFI);
	            ZonaGratis.getInternalNotification().setScanListFinished(true);
            	if (scanResultList.size() == 0 || forceMaxSleep) {
	            	log("[TEST_NEXT] scanResultList size is ZERO!");
		            // When the list is empty the wait grows by 3 s each round: 1, 4, 7, ... After
		            // it passes 60 it is reset to 60 each time, so it stays at 60 s. forceMaxSleep
		            // also leads to this branch and waits 60 s.
		            if(secondsToWaitWhenResultIsZero.get() > 60 || forceMaxSleep){
			            log("[TEST_NEXT] Waiting 60 secs! forceMaxSleep: " + forceMaxSleep);
			            secondsToWaitWhenResultIsZero.set(60);
		            }
		            actionsConsumerDaemon.putOnTheQueueToDoNext(new ActionsWithParameters(Action.IDLE, secondsToWaitWhenResultIsZero.getAndAdd(3)));
            	} else {
	            	log("[TEST_NEXT] scanResultList size is NOT 0.");
		            // A non-empty list resets the back-off and waits IDLE_TIME_IN_SECONDS (20 s).
		            secondsToWaitWhenResultIsZero.set(1);
		            actionsConsumerDaemon.putOnTheQueueToDoNext(new ActionsWithParameters(Action.IDLE, IDLE_TIME_IN_SECONDS));
	            }
            }
        }
    }

    @ActionImplementation(Action.TRY_TO_CONNECT_ON)
    void tryToConnectOn(ScanResult scanResult) {
	    if(!stateMachine.startAChangeStateBlockOnlyIf(new WifiState[]{WifiState.TESTING_EACH_WIFI})){
		    onWrongState(false);
	    }else{
	        // --------------------------------------------------------------------------------------------------
			// Save the bssid that we are trying to connect to:
		    log("[TRY_CONNECT] bssidUsedToTryToConnect was set to: " + scanResult.BSSID);
	        bssidUsedToTryToConnect.set(scanResult.BSSID);
			// --------------------------------------------------------------------------------------------------
			WifiConfiguration wifiConfiguration = WifiUtilities.findOnConfiguration(wifiManager, scanResult.BSSID);
			// Get if the user is sharing the network:
	        final boolean isUserSharingNetworkPassword =
				alternativeNetworkEncryptedPassword != null
				&& alternativeNetworkBssid != null
				&& alternativeNetworkBssid.equals(scanResult.BSSID);

			// A configuration already exists for this BSSID. In password-sharing mode, it is kept
			// as a backup and removed so a new one with the shared password can be created.
			// Otherwise only a ZG-made configuration is removed; a configuration from the user is
			// kept and used as is.
			if(null != wifiConfiguration){
				if(isUserSharingNetworkPassword){
					// Keep the user's configuration as backup and remove it, a new one is created below
					userSharedWifiConfigurationBackup = wifiConfiguration;
					final boolean result = wifiManager.removeNetwork(wifiConfiguration.networkId);
					LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG] - [WE] " + (result ? "Succeeded" : "Failed") +
							" to remove config for " + wifiConfiguration.SSID + " (" + wifiConfiguration.BSSID + ")");
					wifiConfiguration = null;
				}else{
					final boolean removed = WifiUtilities.removeSingleWifiConfigurationsFromZG(wifiManager, wifiConfiguration);
					if(removed) { // a Zona Gratis configuration was removed, a new one is created below
						wifiConfiguration = null;
					}
				}
			}
	        final boolean isOpen = (WifiUtilities.getNetworkSecurity(scanResult) == WifiSecurity.OPEN);
	        // Only open networks are checked against the bad-network list of connection attempts.
	        final MainStorage attemptsStorage = ZonaGratis.getMainStorage();
	        if(isOpen && attemptsStorage != null && attemptsStorage.getConnectionAttempts().isBadNetwork(scanResult.BSSID)){
	        	log("[TRY_CONNECT] " + scanResult.SSID + " is OPEN but it is on blacklist! Trying the next one...");
		        actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
	        }else if(null != wifiConfiguration){
		        log("[TRY_CONNECT] " + scanResult.SSID + " is configured!");
				// Removes all Zona Gratis Networks
				WifiUtilities.removeAllWifiConfigurationsFromZG(wifiManager);
		        // ----------------------------------------------------------------------
		        // Note: startConnectionOn puts the next test on the queue if it fails.
		        // ----------------------------------------------------------------------
		        stateMachine.changeState(WifiState.TRYING_TO_CONNECT);
		        startConnectionOn(scanResult, wifiConfiguration.networkId, true);
	        }else{
	            boolean isZonaGratis = false;
			    try {
				    MainStorage mStorage = ZonaGratis.getMainStorage();
				    if(mStorage == null){
					    LogZg.debug(WifiEngine.class, "[MainStorage] It is not Ready yet! Inside WifiEngine.tryToConnectOn(). Skipping " +
							    "isThisNetworkZonaGratis(" + scanResult.BSSID + ").");
				    }else{
			            isZonaGratis = mStorage.getWifi().isThisNetworkZonaGratis(scanResult.BSSID);
				    }
			    } catch (net.miridor.miridorCheckin.io.storage.SQLException ignored) {
			    }
		        // Without a configuration, only open networks, networks known as ZG, and the
		        // network whose password the user is sharing are tried.
		        if(!isOpen && !isZonaGratis && !isUserSharingNetworkPassword){
	    	    	log("[TRY_CONNECT] " + scanResult.SSID + " is NOT Zona Gratis nor open! Trying the next one...");
					actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
		        }else{ // TRYING SOME OF THEM!
			        log("[TRY_CONNECT] You are LUCKY! " + scanResult.SSID + " is " +
					        (isUserSharingNetworkPassword ? "Password" : (isOpen ? "Open" : "Zona Gratis!")));
			        String encryptedPassword = null;
			        if(isUserSharingNetworkPassword){
				        encryptedPassword = alternativeNetworkEncryptedPassword;
			        }
					// GENERATING A NEW CONFIGURATION:
					int netOsId = -1; // -1 means not added
					try {
						final WifiConfiguration wc = WifiUtilities.getANewConfiguration(scanResult, defaultLogListener, encryptedPassword);
						if (wc != null){
							netOsId = wifiManager.addNetwork(wc);
						}
					} catch (net.miridor.miridorCheckin.io.storage.SQLException ignored) {
					}
					// Saving the configuration is skipped on API level <= 7
			        boolean saveConfigurationResult = false;
			        // On API level 7 or lower, saveConfiguration() is not called and the save is
			        // counted as successful.
			        if(Build.VERSION.SDK_INT <= 7){
			            saveConfigurationResult = true;
			            log("[TRY_CONNECT] Since your API Level is <= 7, we will not call wifiManager.saveConfiguration()");
			        }else{
			            saveConfigurationResult = wifiManager.saveConfiguration();
			            log("[TRY_CONNECT] Since your API Level is > 7, wifiManager.saveConfiguration() was called");
			        }
					if (netOsId >= 0 && saveConfigurationResult){
	                    // The networkId is looked up again by BSSID after the save, instead of
	                    // reusing netOsId.
	                    final WifiConfiguration configuration = WifiUtilities.findOnConfiguration(wifiManager, scanResult.BSSID);
				        stateMachine.changeState(WifiState.TRYING_TO_CONNECT);
				        startConnectionOn(scanResult, configuration.networkId, true);
	                }else{
	                    log("[TRY_CONNECT] Sorry! It was not possible to save the network configuration for '" + scanResult.SSID + "'!" +
				                " networkId: " + netOsId + " / saveConfigurationResult " + saveConfigurationResult);
	                    WifiUtilities.removeAllWifiConfigurationsFromZG(wifiManager);
	                    actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
	                }
		        }
	        }
	    }
    }

	/**
	 * Function that makes an action of trying to connect to a network. This action also takes in count
	 * if it fails, the next network will be tested. You should not use this function yourself, in fact,
	 * all the correct way to do is calling the action TRY_TO_CONNECT_ON.
	 *
	 * @param scanResult A representation of the network for the ScanResult object of Android system.
	 * @param networkId The ID to Android to try to connect to the network (this is NOT the BSSID).
	 * @param removeConfigOnFail  Indicates if the network should be removed in case of any failure or not.
	 */
	private void startConnectionOn(final ScanResult scanResult, final int networkId, final boolean removeConfigOnFail){
	    // A previous attempt that never finished is closed as failed, so its supplicant listener
	    // is removed before a new one is added.
	    if(connectingNetworkInfo != null){
	        log("[START_CONNECTION] WARNING - previous connecting bean was not null, calling handleConnectionFailed()");
	        handleConnectionFailed();
	    }
	    connectingNetworkInfo = WifiUtilities.createConnectingInformationBean(scanResult, networkId);
	    isTryingConnectionFromInside = true;
	    // -----------------------------------------------------------------------------------------------
	    // When the supplicant goes back to SCANNING, enable the network again.
	    // -----------------------------------------------------------------------------------------------
	    supplicantStateChangeListener  = new EventListener<SupplicantState>() {
	        @Override
	        public void changeState(boolean validTransaction, SupplicantState previousState, SupplicantState newState) {
	            if(newState.equals(SupplicantState.SCANNING)){
	                log("[START_CONNECTION] Calling enableNetwork() **** 02 ****. networkId: " + networkId);
	                wifiManager.enableNetwork(networkId, false);
	            }
	        }
	    };
	    log("[START_CONNECTION] Calling enableNetwork() **** 01 ****. networkId: " + networkId);
		// disableOthers must be TRUE here
	    final boolean result;
		// disableOthers set to true makes the supplicant consider only this network.
		final boolean enableNetworkResult = wifiManager.enableNetwork(networkId, true);
	    log("[START_CONNECTION] Adding SupplicantState changeListener");
	    networkStateReceiver.addSupplicantStateChangeListener(supplicantStateChangeListener);
	    // reassociate() is called only when enableNetwork() succeeded.
	    result = (enableNetworkResult && wifiManager.reassociate());
	    if(result){
	        log("[START_CONNECTION] Trying to connect on " + scanResult.SSID + ". NetworkID: " + networkId);
	    }else{
	        log("[START_CONNECTION] It was not possible to enable " + scanResult.SSID + "! Trying the next...");
	        handleConnectionFailed();
	        if(removeConfigOnFail){
		        WifiUtilities.removeAllWifiConfigurationsFromZG(wifiManager);
	        }
	        actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
	    }
	}

	/**
	 * Function to handle when the connection of the attempt failed. This means, if it is possible,
	 * to be connected in a network at this time, but its connection was wrong. Exemples: wrong
	 * password for the wifi, we couldn't connect on the access point because its list was full,
	 * etc.
	 */
	private void handleConnectionFailed() {
	    // Drops everything tied to the current attempt: the BSSID marker, the supplicant listener
	    // and the connecting bean.
	    log("[CONNECTION] Call handleConnectionFailed...!!!");
	    // catch timeouts on successively tryToConnectOn calls:
	    log("[FAILED_TO_CONNECT] bssidUsedToTryToConnect was set to ''");
	    bssidUsedToTryToConnect.set("");
	    if(null != supplicantStateChangeListener){
	        log("[FAILED_TO_CONNECT] Removing SupplicantState changeListener. This is the OLD one!");
	        networkStateReceiver.removeSupplicantStateChangeListener(supplicantStateChangeListener);
	        supplicantStateChangeListener = null;
	    }
	    isTryingConnectionFromInside = false;
	    // The connection attempt failed, its information is no longer needed
	    connectingNetworkInfo = null;
	}

	/**
	 * Stores the success or failure of a certain connection to an open network, with the user's last known location.
	 *
	 * @param connectionInfo Object that represent the connection reference (by getBSSID).
	 * @param success Boolean indicating if it was a success or a failure in the attempt.
	 */
	public void registerSuccessOrFailure(final WifiInfo connectionInfo, final boolean success) {
		LogZg.debug(this, "[ATT] registerSuccessOrFailure " + connectionInfo + " - " + success);
		// Openness is read from the connection current when this method is called.
		final boolean isOpen = isConnectedInOpenNetwork();
        // Runs off the calling thread. Only open networks with a known user location are recorded.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
        		MainStorage mStorage = ZonaGratis.getMainStorage();
                long timestamp = System.currentTimeMillis();
                String bssid = connectionInfo.getBSSID();
                String ssid = StringUtils.replace(StringUtils.trimToEmpty(connectionInfo.getSSID()), "\"", "");
                if(mStorage == null){
                	LogZg.debug(WifiEngine.class, "[MainStorage] It is not Ready yet! Inside WifiEngine.handleConnectionFailed()." +
                			" Skipping updateWifiFailedConnectionAttemptIfPossible(" + bssid + ", " + timestamp + ").");
                }else {
		            if(!isOpen){ // only open networks are registered
			            LogZg.debug(this, "[ATT] Not open to register...");
		            }else{
			            final Location location = ZonaGratis.getUserLocation().getLastKnownLocation();
						if(null == location){ // it is only registered with a location
							LogZg.debug(this, "[ATT] No location to register...");
						}else{
							LogZg.debug(this, "[ATT] Registering " + bssid + " - " + ssid + " as " + success);
							ZonaGratis.getMainStorage().getConnectionAttempts().insertOrUpdateAttempt(bssid, ssid, success,
									location.getLatitude(), location.getLongitude(), location.getAccuracy());
						}
		            }
                }
                return null;
            }
        }.execute();
	}

	/**
	 * When an connection is successfully done, this function is executed.
     *
     * @return True if the event have succeeded a share password change, and false if the event is not related
     * to it.
	 */
	private boolean handleConnectionSucceeded() {
		log("[CONNECTION] Call handleConnectionSucceeded...!!!");
		boolean returnValue = false;
		// catch possible timeouts on successively tryToConnectOn calls:
		log("[SUCCESS_ON_CONNECT] bssidUsedToTryToConnect was set to ''");
		bssidUsedToTryToConnect.set("");
		// remove connection timeout resources...
		if(null != supplicantStateChangeListener){
			log("[SUCCESS_ON_CONNECT] Removing SupplicantState changeListener. This is the OLD one!");
			networkStateReceiver.removeSupplicantStateChangeListener(supplicantStateChangeListener);
			supplicantStateChangeListener = null;
		}
		final WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
		final WifiConfiguration currentWifiConfiguration;
        if(currentWifiInfo == null){
            currentWifiConfiguration = null;
        }else{
			currentWifiConfiguration = WifiUtilities.findOnConfiguration(wifiManager, currentWifiInfo.getBSSID());
        }
		// The connected bean comes from the attempt bean only when the attempt's BSSID matches the
		// current connection. Otherwise it is built from the stored configuration of whatever
		// network is connected.
		if(null != connectingNetworkInfo && currentWifiInfo != null &&
                connectingNetworkInfo.getBssid().equals(currentWifiInfo.getBSSID())){
            connectedNetworkInfo = WifiUtilities.createConnectedInformationBean(connectingNetworkInfo, wifiManager.getConnectionInfo());
        }else{
            // Connected to a network other than the one being tried: build the info from its configuration
            connectedNetworkInfo = WifiUtilities.createConnectedInformationBean(currentWifiConfiguration, wifiManager.getConnectionInfo(), defaultLogListener);
        }
		connectingNetworkInfo = null; // the connection attempt is over
		// Any success ends an alternative attempt. The callback reports true only when the
		// connected BSSID is the alternative one.
		if(tryingAlternativeNetwork){
			tryingAlternativeNetwork = false;
            if(null != currentWifiInfo && null != currentWifiInfo.getBSSID() && null != alternativeNetworkBssid &&
                    currentWifiInfo.getBSSID().equals(alternativeNetworkBssid)){
                log("[LISTENER_CONNECTED] Alternative network successfully connected!");
                final boolean shared = alternativeNetworkEncryptedPassword != null;
				resultCallbackOfChangeConnectedNetworkTo(true);
                // Returns true only when the alternative network was reached with a shared
                // password. The password is then sent and stored off this thread.
                if(null != connectedNetworkInfo && shared){
	                returnValue = true;
                    ZonaGratis.getNetworkStuff().sharePasswordInThread(connectedNetworkInfo, encryptedPasswordToShare.get(), new DefaultCallback<Boolean>(){
                        @Override
                        public void success(Boolean apiResponse) {
                            final boolean result = apiResponse;
                            if(!result){
                                log("[LISTENER_CONNECTED] Password was not shared.");
                            }else{
								log("[LISTENER_CONNECTED] Password was shared!!!");
								ZonaGratis.getInternalNotification().setZgCreated(true);
                            }
                        }
                        @Override
                        public void error(Exception e) {
                            log("[LISTENER_CONNECTED] Error: " + e);
                        }
                    });
					// Captured once so the log and the stored record carry the same time.
					final long timestamp = System.currentTimeMillis();
					new Thread(new Runnable() {
                        @Override
                        public void run() {
		                    LogZg.debug(WifiEngine.this, "[DATABASE] Updating database with password setting to BSSID " + currentWifiInfo.getBSSID() + " at " + ZonaGratis.dateFormat(new Date(timestamp)));
	                        MainStorage mStorage = ZonaGratis.getMainStorage();
	                        if (mStorage == null) {
                                LogZg.debug(WifiEngine.class, "[MainStorage] It is not Ready yet! Inside WifiEngine.handleConnectionSucceeded() 02. Skipping " +
                                        "updateWifiSharedPasswordWhenPossible(" + currentWifiInfo.getBSSID() + ", " + timestamp + ", ***).");
	                        } else {
			                        mStorage.getWifi().updateWifiSharedPasswordWhenPossible(currentWifiInfo.getBSSID(), timestamp, encryptedPasswordToShare.get());
		                        }

                        }
                    }, "UpdateDatabaseSharedPassword").start();
                }
            }else{
                log("[LISTENER_CONNECTED] Alternative network failed, but connected somewhere else");
				resultCallbackOfChangeConnectedNetworkTo(false);
			}
		}
		return returnValue;
	}

	/**
	 * THIS FUNCTION IS THE FUNCTION TO BE USED BY THE APP TO CHANGE CONNECTION!!!
	 * It does NOT have any limitation about network security, it will work with open and close networks.
	 * The call to it from outside waits the return of the effective value of the connection change,
	 * so BE CAREFUL WHEN USING!
	 *
	 * @param newNetworkBssid The bssid of the network that we want to connect.
	 * @param networkScanList The list of wifi connections with their scan_results that we are going to use to do any check.
	 * @param encryptedPassword The encrypted password of the network that we want to connect to.
	 * @return Returns true if it was success in connect to the network, otherwise false.
	 */
	public boolean changeConnectedNetworkTo(final String newNetworkBssid, final List<ScanResult> networkScanList, final String encryptedPassword) {
		// Only a non-null, non-empty password replaces the one to share. The alternative password
		// below is stored as given.
		if(null != encryptedPassword && !"".equals(encryptedPassword)) {
			setEncryptedPasswordToShare(encryptedPassword);
		}
        log("[CHANGE_NET] Change connected network to bssid " + newNetworkBssid + ".");

		// Any attempt in progress is dropped before the user's change takes over.
		if(connectingNetworkInfo != null){
	        handleConnectionFailed();
		}
		final WifiState currentState = stateMachine.getCurrentState();
		if(currentState == WifiState.WIFI_UNKNOWN || currentState == WifiState.WIFI_OFF){
			log("[CHANGE_NET] Invalid state when trying to change network (" + currentState + "). Aborting.");
			return false;
		}else if(newNetworkBssid == null){ // Programmer mistake...
			log("[CHANGE_NET] newNetworkBssid == null");
			return false;
		}
		// ---------------------------------------------------------------------------------------------------------
		// If it is already connected, the connection attempt might be cancelled, unless we want to share the password of the current network.
		// ---------------------------------------------------------------------------------------------------------
		final ScanResult currentNetwork;{
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if ((connectionInfo != null) && (connectionInfo.getBSSID() != null)) {
				// When a password is given, a connection to the desired BSSID is not enough. The
				// reconnect goes ahead so the password can be shared after connecting.
				if(connectionInfo.getBSSID().equals(newNetworkBssid) && encryptedPassword == null){
					log("[CHANGE_NET] Already connected on desired network.");
					return true;
				}else{
					currentNetwork = WifiUtilities.findScanResultByBssid(connectionInfo.getBSSID(), networkScanList);	
				}
			}else{
				currentNetwork = null;
			}
		}
		final ScanResult desiredNetwork = WifiUtilities.findScanResultByBssid(newNetworkBssid, networkScanList);
		if(desiredNetwork == null){
			log("[CHANGE_NET] Could not find the desired network on scan list. Aborting change of network.");
			return false;
		}
		// --------------------------------------------------------------------------------------------------
		// attempt to change the network
		tryingAlternativeNetworkThread = Thread.currentThread();
		tryingAlternativeNetworkResult = false;
		// Each TEST_NEXT after the alternative list is loaded uses one try. With 3 tries, D is
		// attempted three times and the following TEST_NEXT reports failure to the waiting caller.
		alternativeNetworkTries = MAX_ATTEMPTS;
        this.alternativeNetworkBssid = newNetworkBssid;
        this.alternativeNetworkEncryptedPassword = encryptedPassword;
		// Fill the alternative scan result with the desired network once per try (MAX_ATTEMPTS),
		// followed by the current network
		synchronized (alternativeScanControl){
			alternativeScanResult.clear();
			// The desired network is listed MAX_ATTEMPTS times, then the current one. With desired
			// D and current C the list is [D, D, D, C]. testNextWifiOfScanResult takes it as the
			// whole scan list and tests it in order.
			for(int i = 0; i < MAX_ATTEMPTS; i++){
				alternativeScanResult.add(desiredNetwork);
			}
			if(currentNetwork != null){
				alternativeScanResult.add(currentNetwork);
			}
			// Called while holding alternativeScanControl. This only starts the disconnect thread,
			// so the lock is held briefly.
			disconnectAndTryNextWifi(WifiState.TESTING_EACH_WIFI);
		}
		boolean interrupted = false;
		try {
			log("[CHANGE_NET] Alternative network waiting for connection result...");
			// the wait is interrupted by resultCallbackOfChangeConnectedNetworkTo
			long time = TIMEOUT_ALTERNATIVE_CONNECTION_IN_MILLIS; // if the sleep is interrupted, the remaining millis are lost
			while (time > 0L) {
				time -= ZonaGratis.getSafeSleep().sleep(time);
			}
		} catch (InterruptedException e) {
			interrupted = true;
			// tryingAlternativeNetworkResult is already set
		}
		if(interrupted){
			log("[CHANGE_NET] Alternative network waiting interrupted");
		} else {
			log("[CHANGE_NET] Alternative network waiting timed out");
			// No callback arrived within the limit. Reporting failure here clears the alternative
			// list and restores any backed-up user configuration.
			resultCallbackOfChangeConnectedNetworkTo(false);
			// The callback interrupted this same thread; its interrupt flag is cleared.
			Thread.interrupted();
		}
		// Cleared after the wait so that later callbacks find no waiting thread and do nothing.
		tryingAlternativeNetworkThread = null;
        this.alternativeNetworkBssid = null;
        this.alternativeNetworkEncryptedPassword = null;
		return tryingAlternativeNetworkResult;
	}

	/**
	 * Acts only while a changeConnectedNetworkTo caller is waiting; otherwise the call is a no-op.
	 * It is synchronized on the engine, the same monitor as onWrongState.
	 */
	private synchronized void resultCallbackOfChangeConnectedNetworkTo(boolean value) {
		log("[CHANGE_NET] Result callback for Change connection! Is tryingAlternativeNetworkThread != NULL?");
		if(null != tryingAlternativeNetworkThread){
			log("[CHANGE_NET] YES! ChangeConnectedNetworkTo callback result " + value + ", " + alternativeNetworkTries + " tries left");
			tryingAlternativeNetworkResult = value;
			try {
				log("[CHANGE_NET] Interrupt tryingAlternativeNetworkThread!");
				tryingAlternativeNetworkThread.interrupt();
			}catch(NullPointerException e){
				log("[CHANGE_NET] ERROR...!!! ERROR...!!! ERROR...!!! tryingAlternativeNetworkThread is NULL!");
			}
			tryingAlternativeNetworkThread = null;
			// Clear the alternative networks list and restart the scan list from the beginning
			synchronized (alternativeScanControl){
				log("[CHANGE_NET] Clearing variables...");
				alternativeScanResult.clear();
				alternativeNetworkTries = 0;
				// position 0 makes the next TEST_NEXT fetch a fresh scan list, because the
				// alternative list is now empty.
				position.set(0);
			}
			tryingAlternativeNetwork = false;
			log("[CHANGE_NET] Was success???");
			if(value == false){
				log("[CHANGE_NET] NO! Was user's network saved???");
				// On failure, the user's own configuration, removed in tryToConnectOn to make room
				// for the shared-password one, is added back once and then forgotten.
				if(userSharedWifiConfigurationBackup != null){
					log("[CHANGE_NET] YES! SO... Add it back to the list!");
					// restore the user's configuration
					wifiManager.addNetwork(userSharedWifiConfigurationBackup);
					userSharedWifiConfigurationBackup = null;
				}else{
					log("[CHANGE_NET] NO! User's network was NOT saved!");
				}
			}else{
				log("[CHANGE_NET] YES! It was success!");
			}
		}
	}
	/**
	 * Ends a waiting changeConnectedNetworkTo with false; does nothing if none is waiting.
	 */
	public void cancelChangeConnectedNetworkTo(){
		log("[CHANGE_NET] Change connection was CANCELED!");
		resultCallbackOfChangeConnectedNetworkTo(false);
	}

	/**
	 * Callback function used for disconnect from the current wifi and try the next one.
	 */
	public void disconnectAndTryNextWifi()
	{
		// With forceFinishingState false, the IDLE argument is never used; only TEST_NEXT is
		// appended to the queue.
		disconnectAndTryNextWifi(false, WifiState.IDLE);
	}

	/**
	 * Disconnects from the current wifi and tries the next one, clearing the pending actions and forcing
	 * the given state.
	 *
	 * @param state The state to force when the test of the next network is started.
	 */
	public void disconnectAndTryNextWifi(final WifiState state) {
			disconnectAndTryNextWifi(true, state);
	}

	/**
	 * Runs the disconnect and its wait on a separate thread, so the caller, possibly an action or
	 * the timeout daemon, returns at once. If there is no active connection, or disconnect()
	 * returns false, nothing waits and TEST_NEXT is queued straight away.
	 */
	private void disconnectAndTryNextWifi(final boolean forceFinishingState, final WifiState finishingState) {
		// Android disconnect() is only called when there is an active (or in progress) connection
		final WifiInfo connectionInfo = getWifiManager().getConnectionInfo();
		final boolean isActiveConnection;
		if(connectionInfo != null){
            SupplicantState state = connectionInfo.getSupplicantState();
            if(state == SupplicantState.ASSOCIATING || state == SupplicantState.ASSOCIATED ||
                    state == SupplicantState.FOUR_WAY_HANDSHAKE || state == SupplicantState.GROUP_HANDSHAKE ||
                    state == SupplicantState.COMPLETED){
                isActiveConnection = true;
            }else{
                isActiveConnection = false;
            }
		}else{
			isActiveConnection = false;
		}
		log("[DISCONNECT] isActiveConnection is " + isActiveConnection);

		final boolean isCallAndroidDisconnect = isActiveConnection;
		waitDisconnectionThread = new Thread(new Runnable(){
		    @Override
		    public void run() {
				boolean doForceAction = true;
				try {
					if (isCallAndroidDisconnect) {
						// Raised before disconnect() so a disconnection event arriving during the
						// call finds the flag already set.
						networkStateReceiver.internalDisconnect.set(true);
						boolean result = wifiManager.disconnect();
						log("[DISCONNECT] android disconnect() result is " + result);
						if(result){
							// Waits up to 8000 ms (8 s) for the disconnection.
							// waitDisconnectionListener interrupts this sleep on
							// EXTERNAL_DISCONNECTED, and the catch below then skips the forced
							// TEST_NEXT.
							long time = 8000L;
							while (time > 0L) {
								time -= ZonaGratis.getSafeSleep().sleep(time);
							}
							// getAndSet(false) both reads and lowers the flag. A true value means
							// nothing cleared it during the 8 s, so the next test is forced. A
							// false value means it was cleared elsewhere and the forced action is
							// skipped.
							if (networkStateReceiver.internalDisconnect.getAndSet(false)) {
								log("[DISCONNECT] Disconnection not received. Forcing \"test next\"");
							} else {
								log("[DISCONNECT] Disconnection received after timeout. Ignoring timeout.");
								doForceAction = false;
							}
						}
					}
				} catch (InterruptedException e) {
					// interrupted by the disconnection listener, so stop.
					log("[DISCONNECT] Disconnection received. Stopping timeout.");
					doForceAction = false;
				}

			    if (doForceAction) {
					// The forced variant drops every pending action and imposes finishingState.
					// The plain variant only appends TEST_NEXT behind whatever is already queued.
					if(forceFinishingState) {
						log("[DISCONNECT] Clearing actions, putting TEST_NEXT on queue, and forcing state " + finishingState);
						actionsConsumerDaemon.clearPreviousActionsAndStartThisOne(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT,
								finishingState);
					} else {
						log("[DISCONNECT] Putting action TEST_NEXT on queue");
						actionsConsumerDaemon.putOnTheQueueToDoNext(Action.TEST_NEXT_WIFI_OF_SCAN_RESULT);
					}
				}
			    if (waitDisconnectionThread == Thread.currentThread()) {
				    waitDisconnectionThread = null;
			    }
		    }
		},"disconnectAndTryNextWifi Auxiliary");
		waitDisconnectionThread.start();
	}

	/**
	 * Method to check if the device is, at this moment, trying to connect to a network by itself.
	 *
	 * @return Boolean indicating with a True if at this time the system is trying to connect to a
	 * network, and false if not.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public boolean getIsTryingConnectionFromInside(){
		return isTryingConnectionFromInside;
	}

	/**
	 * Method that will check with an AtomicBoolean at this time if the WifiEngine is running. This
	 * is useful to check and then decide if the engine should be started or not.
	 *
	 * @return True if the WifiEngine is marked as running, false if not.
	 */
	public boolean isWifiEngineRunning() {
		return wifiEngineIsRunning.get();
	}

	/**
	 * The value to mark that the WifiEngine is running already.
	 *
	 * @param b Boolean to set to true if it is running or false if not.
	 */
	public void setWifiEngineIsRunning(boolean b) {
		wifiEngineIsRunning.set(b);
	}

	public AtomicReference<String> getBssidUsedToTryToConnect() {
		return bssidUsedToTryToConnect;
	}
}
