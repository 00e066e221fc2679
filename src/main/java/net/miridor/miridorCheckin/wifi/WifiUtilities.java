package net.miridor.miridorCheckin.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.ConnectionInformationBean;
import net.miridor.miridorCheckin.io.storage.MainStorage;
import net.miridor.miridorCheckin.io.storage.SQLException;
import net.miridor.miridorCheckin.util.LogListener;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.util.xaui.InvalidWifiCodeException;
import net.miridor.miridorCheckin.util.xaui.WifiInternationalCode;
import net.miridor.miridorCheckin.util.xaui.WifiMainController;

/**
 * Collection of useful utilities methods.
 * 
 */
public final class WifiUtilities {

    /**
     * Priority written into every configuration built by getANewConfiguration. The removal code
     * and getUserConfiguredBssidList test for it to tell those entries apart from the user's own
     * networks.
     */
    private static final int ZG_CONFIGURATION_PRIORITY = -966247284;

    /**
     * Holds configurations built by getANewConfiguration, as a second marker next to the priority.
     * It is emptied after every removal call. Matching is by BSSID and SSID, so each stored entry
     * needs both set.
     */
    private static final List<WifiConfiguration> internal_configurations = new ArrayList<WifiConfiguration>();

    /**
     * Utility class: cannot create instances.
     */
    private WifiUtilities() {
        super();
    }

    /**
     * Compare two lists of <code>ScanResult</code> in order to observe how much they are similar.
     * 
     * @param lastScanResults
     *            the last scanned results
     * @param scanResults
     *            the current scanned results
     * @return score value [0:1] 0 means no similarity, 1 means the same elements on the given lists.
     */
    public static double compare(List<ScanResult> lastScanResults, List<ScanResult> scanResults) {
        // The score only walks lastScanResults, so extra networks in scanResults do not lower it.
        // Example: 4 old BSSIDs, 3 of them seen again plus 5 new ones gives 3 / 4 = 0.75. A null
        // or empty old list gives 0, not 1.
        int equal = 0;
        int total = 0;

        // For each wifi scanned
        if (lastScanResults != null) {
            for (ScanResult sr1 : lastScanResults) {
                boolean found = false;

                // Try to find that wifi inside the current wifi scanned list
                if (scanResults != null) {
                    for (ScanResult sr2 : scanResults) {
                        // If found
                        if (sr1.BSSID.equals(sr2.BSSID)) {
                            // Stop the search
                            found = true;
                            break;
                        }
                    }
                }

                // Wifi found?
                if (found) {
                    equal++;
                }
                // Duplicate BSSIDs in the old list each count toward both totals.
                total++;
            }
        }

        return (total == 0) ? 0 : ((double) equal) / total;
    }

    /**
     * Sorts a copy of a list of ScanResult by its level, strongest signal first.
     * 
     * @param scanResults
     *            unordered list of ScanResult
     * @return ordered list of ScanResult (returns an empty list if and only if the input is null or empty).
     */
    public static List<ScanResult> orderScanResultBySignalPower(List<ScanResult> scanResults) {
    	List<ScanResult> resultList;
    	if (scanResults == null) {
    		resultList = new ArrayList<ScanResult>();
    	} else {
    		resultList = new ArrayList<ScanResult>(scanResults);
    	}
    	
    	// Sorting a copy leaves the caller's list in its original order.
    	Collections.sort(resultList, WIFI_SIGNAL_LEVEL_COMPARATOR);
    	
        return resultList;
    }
    public static final Comparator<ScanResult> WIFI_SIGNAL_LEVEL_COMPARATOR = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult lhs, ScanResult rhs) {
            // rhs and lhs are passed swapped, which reverses the order so the strongest signal
            // comes first.
            return WifiManagerThreaded.compareSignalLevel(rhs.level, lhs.level);
        }
    };

    /**
     * Finds in the Scan list the one with the given bssid if exists or null otherwise.
     * 
     * @param bssid
     *            the bssid that we are looking for
     * @param networkScanList
     *            the scan list with networks.
     * @return the found network scanned or null otherwise.
     */
    public static ScanResult findScanResultByBssid(String bssid, List<ScanResult> networkScanList) {
        ScanResult scanResultFound = null;
        // networkScanList must not be null. A null bssid never matches because equals(null) is
        // false. The first match wins.
        for (ScanResult scanResult : networkScanList) {
            if ((scanResult != null) && (scanResult.BSSID != null) && scanResult.BSSID.equals(bssid)) {
                scanResultFound = scanResult;
                break;
            }
        }

        return scanResultFound;
    }

    /**
     * Gets the network security based on the {@link ScanResult#capabilities}.
     * 
     * @param scanResult
     *            the one on the result list
     * @return the network security as WPA2, WPA or WEP if the capabilities contain that string (checked in this order) or as OPEN otherwise.
     */
    public static WifiSecurity getNetworkSecurity(ScanResult scanResult) {
        // TODO: Verify possible WEP, WPA, WPA2 combination.
    	return scanResult.capabilities.contains("WPA2") ?
    				WifiSecurity.WPA2 :
    					(scanResult.capabilities.contains("WPA") ?
    							WifiSecurity.WPA :
    								(scanResult.capabilities.contains("WEP") ?
    										WifiSecurity.WEP : WifiSecurity.OPEN));
    }

    /**
     * Gets the network security based on the Wifi configuration.
     * 
     * @param wifiConfiguration
     *            the one that we are trying to connect.
     * @return WPA if WPA_PSK key management is allowed, OPEN if no auth algorithm is allowed, WEP if NONE key management is
     *         allowed or OPEN otherwise.
     */
    public static WifiSecurity getNetworkSecurity(WifiConfiguration wifiConfiguration) {
        // Bit 1 is KeyMgmt.WPA_PSK and bit 0 is KeyMgmt.NONE. OPEN and WEP both use NONE, so the
        // empty auth-algorithm set is what separates them. getANewConfiguration clears it for OPEN
        // and sets it for WEP. This overload never returns WPA2.
        return (wifiConfiguration.allowedKeyManagement.get(1) ?
        		WifiSecurity.WPA :
            		(wifiConfiguration.allowedAuthAlgorithms.isEmpty() ?
                		WifiSecurity.OPEN :
        				(wifiConfiguration.allowedKeyManagement.get(0) ?
        						WifiSecurity.WEP : WifiSecurity.OPEN)));
    }

    /**
     * Finds the Wi-Fi configuration with the given bssid among the configured networks or null otherwise.
     * 
     * @param bssid
     *            the bssid that we are looking for
     * @return the found Wi-Fi configuration or null otherwise
     */
    public static WifiConfiguration findOnConfiguration(WifiManagerThreaded wifiManager, String bssid) {
        WifiConfiguration foundConfiguration = null;
        // Getting the networks - safest way
        List<WifiConfiguration> configurations = new ArrayList<WifiConfiguration>(wifiManager.getConfiguredNetworks());
        // A null bssid returns null without scanning the list.
        if (bssid != null) {
            for (WifiConfiguration wifiConfiguration : configurations) {
                if ((wifiConfiguration != null) && (wifiConfiguration.BSSID != null) &&
                        wifiConfiguration.BSSID.equals(bssid)) {
                    // Found it!!!
                    foundConfiguration = wifiConfiguration;
                    break;
                }
            }
        }

        return foundConfiguration;
    }

    /**
     * Add Wi-Fi configuration to the auxiliary configurations for later usage.
     * 
     * @param configuration
     *            to be added.
     */
    public static void addConfigurationToInternalList(WifiConfiguration configuration) {
        internal_configurations.add(configuration);
    }

    /**
     * Clears the auxiliary configurations list.
     */
    public static void clearConfigurationInternalList() {
        internal_configurations.clear();
    }

    /**
     * Returns true if the given configuration is on the auxiliary internal list.
     * 
     * @param configuration
     *            to be searched
     * @return true if the given configuration is on the auxiliary internal list or false otherwise.
     */
    public static boolean isConfigurationInInternalList(WifiConfiguration configuration) {
        boolean result = false;
        for (WifiConfiguration internal_conf : internal_configurations) {
            // Both fields are compared as stored. SSIDs in configurations carry the surrounding
            // quotes.
            if (internal_conf.BSSID.equals(configuration.BSSID) && internal_conf.SSID.equals(configuration.SSID)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Finds and Removes all the Wi-Fi configurations from Z|G.
     */
    public static boolean removeAllWifiConfigurationsFromZG(WifiManagerThreaded wifiManager) {
        LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG][ALL] is being EXECUTED!");
        
        // Getting the networks - safest way
        List<WifiConfiguration> configurationsList = new ArrayList<WifiConfiguration>(wifiManager.getConfiguredNetworks());

        boolean removedConfiguration = false;
        for (WifiConfiguration configuration : configurationsList) {
            // removeWifiConfigurationsFromZG is called for every configuration in the list.
            removedConfiguration = removeWifiConfigurationsFromZG(wifiManager, configuration)
                                        || removedConfiguration;
        }
        
        // Saving...
        if (removedConfiguration) {
            // Configuration changed!
            wifiManager.saveConfiguration();
        }
        
        // The internal list is emptied even when nothing was removed, so entries built earlier
        // lose that marker.
        clearConfigurationInternalList();
        LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG][ALL] was EXECUTED!");
        return removedConfiguration;
    }
    
    /**
     * Removes a Wi-Fi configuration from Z|G if is a Zone Gratis configuration.
     */
    public static boolean removeSingleWifiConfigurationsFromZG(WifiManagerThreaded wifiManager, WifiConfiguration configuration) {
        LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG][SINGLE] is being EXECUTED!");
        boolean removedConfiguration = removeWifiConfigurationsFromZG(wifiManager, configuration);
        
        // Saving...
        if (removedConfiguration) {
            // Configuration changed!
            wifiManager.saveConfiguration();
        }
        
        // As with removeAll, the internal list is emptied whatever the outcome.
        clearConfigurationInternalList();
        LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG][SINGLE] was EXECUTED!");
        return removedConfiguration;
    }
    
    /**
     * Removes a Wi-Fi Configuration from Z|G.
     */
    private static boolean removeWifiConfigurationsFromZG(WifiManagerThreaded wifiManager, WifiConfiguration configuration) {
        LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG] is being EXECUTED!");
        boolean removedConfiguration = false;
            // Removing configuration if it is a ZoneGratis configuration.
            if ((configuration != null) &&
                    ((configuration.priority == ZG_CONFIGURATION_PRIORITY) ||
                     isConfigurationInInternalList(configuration))) {
                // It was a Zone Gratis configuration.
                removedConfiguration = wifiManager.removeNetwork(configuration.networkId);
                
                LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG] " + (removedConfiguration ? "Succeeded" : "Failed") +
                        " to remove config for "  + configuration.SSID + " (" + configuration.BSSID + ")");
            }
        LogZg.debug(WifiUtilities.class, "[REMOVE_NETCONFIG] was EXECUTED!");
        return removedConfiguration;
    }

    /**
     * Gets a new {@link WifiConfiguration} for the given {@link ScanResult}.
     * 
     * @param scanResult
     *            the one that we want to connect.
     * @param log
     *            a listener for writing logs.
     * @param encodedPassword
     *            the encoded password previous retrieved
     * @return the Wi-Fi configuration for the given {@link ScanResult} if the network is open or the password was found, or null otherwise.
     * @throws SQLException 
     */
    public static WifiConfiguration getANewConfiguration(ScanResult scanResult, LogListener log, String encodedPassword) throws SQLException {
        WifiConfiguration wifiConfiguration;

        WifiSecurity wifiSecurity = getNetworkSecurity(scanResult);
        String password = null;
        // The stored password is looked up only when the caller passed none. If storage is not
        // ready, it stays null, and any secured network then yields a null configuration.
        if (encodedPassword == null) {
            MainStorage mStorage = ZonaGratis.getMainStorage(); 
            if (mStorage == null) {
                //FIXME throw an exception or something better to inform that.
                LogZg.debug(WifiUtilities.class, "[MainStorage] It is not Ready yet! Inside WifiUtilities.getANewConfiguration()."
                        + " Skipping getPassword(" + scanResult.BSSID + ").");
            } else {
                encodedPassword = mStorage.getWifi().getPassword(scanResult.BSSID);
            }
        }
        password = getPassword(encodedPassword, scanResult.SSID, wifiSecurity, log);

        // Secured networks need a decoded password. OPEN networks go ahead without one, since
        // getPassword always returns null for them.
        if (wifiSecurity != WifiSecurity.OPEN && password == null) {
            wifiConfiguration = null;
        } else {
            // Setting WifiConfiguration to connect
            wifiConfiguration = new WifiConfiguration();
            // WifiConfiguration expects an ASCII SSID wrapped in double quotes.
            wifiConfiguration.SSID = '"' + scanResult.SSID + '"';
            wifiConfiguration.BSSID = scanResult.BSSID;
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            // The entry is stored disabled, so it is not joined until it is enabled.
            wifiConfiguration.status = WifiConfiguration.Status.DISABLED;
            // This marker is what lets removal and the user-network lists recognise this entry
            // later.
            wifiConfiguration.priority = ZG_CONFIGURATION_PRIORITY;

            switch (wifiSecurity) {
                case OPEN:
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    // Clearing the auth algorithms is what lets
                    // getNetworkSecurity(WifiConfiguration) report OPEN rather than WEP, since
                    // both use KeyMgmt.NONE.
                    wifiConfiguration.allowedAuthAlgorithms.clear();
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    break;

                case WPA2:
                case WPA:
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    // Quotes mark the key as an ASCII passphrase rather than a hex key.
                    wifiConfiguration.preSharedKey = '"' + password + '"';
                    break;

                case WEP:
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    wifiConfiguration.wepTxKeyIndex = 0;
                    // Quoted as an ASCII WEP key in slot 0, which wepTxKeyIndex selects.
                    wifiConfiguration.wepKeys[0] = '"' + password + '"';
                    break;

                default:
                    // Reached only if getNetworkSecurity returns a value other than the four
                    // above. The configuration is still returned and listed.
                    log.log("[WIFI_SECURITY] ERROR ERROR ERROR Impossible case detected. Type: " + wifiSecurity);
            }
            // Registering here is the second way removal identifies this configuration.
            WifiUtilities.addConfigurationToInternalList(wifiConfiguration);
        }

        return wifiConfiguration;
    }

    /**
     * Gets clean password from the database.
     * 
     * @param encryptedPassword
     * @param ssid
     * @param wifiSecurity
     * @param log
     * @return the unencrypted password or null if the network is open or the password could not be decoded.
     */
    public static String getPassword(String encryptedPassword, String ssid, WifiSecurity wifiSecurity, LogListener log) {
        String password = null;
        // OPEN networks always return null without decoding.
        if (wifiSecurity != WifiSecurity.OPEN) {
            try {
                password = WifiMainController.cleanWifiCode(WifiInternationalCode.getWifiCode(), encryptedPassword);
            } catch (InvalidWifiCodeException e) {
                log.log("Could not get password for '" + ssid + "'\n" + e);
            } catch (InvalidKeyException e) {
                log.log("Could not get password for '" + ssid + "'\n" + e);
            }
        }
        return password;
    }

    /**
     * Waits for Wifi to change state.
     * 
     * @param wifiManager
     * @param log
     */
    public static void waitForWifi(WifiManagerThreaded wifiManager, LogListener log) {
        // There is no timeout. This returns only once the state is neither ENABLING nor DISABLING.
        while (true) {
            boolean inBetween;
            int wifiState = wifiManager.getWifiState();
            if (wifiState != WifiManager.WIFI_STATE_ENABLING && wifiState != WifiManager.WIFI_STATE_DISABLING) {
                inBetween = false;
            } else {
                inBetween = true;
            }
            
            if (inBetween) {
                try {
                    log.log("Waiting the wifi change the state...");
                    long waitAmount = 1000;
                    // Sleeps until the returned amounts add up to 1000, for example 600 then 400,
                    // then polls the state again.
                    while (waitAmount > 0) {
                        // Wait for it. We are changing its state!
                        waitAmount = waitAmount - ZonaGratis.getSafeSleep().sleep(waitAmount);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the state is polled again rather than ending the
                    // wait.
                    log.log("" + e);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Turn Wi-Fi on if it is off.
     * 
     * @param wifiManager
     *            the Wi-Fi manager.
     * @param log
     *            the log listener.
     * @param turnItOnIfOff
     * @return true if it is ON or false if it is OFF.
     */
    public static boolean turnWifiOn(WifiManagerThreaded wifiManager, LogListener log, boolean turnItOnIfOff) {
        // Waiting first means the state read below is not a transition state.
        waitForWifi(wifiManager, log);
        int wifiState = wifiManager.getWifiState();

        // Only DISABLED or UNKNOWN triggers enabling. The result is read from isWifiEnabled
        // whatever turnItOnIfOff is.
        if (turnItOnIfOff && (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_UNKNOWN)) {
            // Turn it on.
            wifiManager.setWifiEnabled(true);

            // wait for the change.
            waitForWifi(wifiManager, log);
        }

        boolean isOn = wifiManager.isWifiEnabled();
        if (isOn) {
            log.log("Wifi is ON!");
        } else {
            log.log("Wifi is OFF or in an ERROR STATE");
        }

        return isOn;
    }

    /**
     * Creates a Connection Information Bean to be used on the state machine.
     * 
     * @param scanResult
     *            network of the network to be connected.
     * @param wifiNetworkId
     *            to be used on Wi-Fi Manager.
     * @return the Connection Information Bean.
     */
    public static ConnectionInformationBean createConnectingInformationBean(ScanResult scanResult, int wifiNetworkId) {
        final WifiSecurity wifiSecurity = WifiUtilities.getNetworkSecurity(scanResult);
        return new ConnectionInformationBean(scanResult.BSSID, scanResult.SSID, wifiSecurity, WifiSharing.ALL, wifiNetworkId);
    }

    /**
     * Creates a Connection Information Bean to be used on the state machine.
     * 
     * @param connectingInformationBean
     *            previous bean before the connection loop.
     * @param connectedInfo
     *            the current {@link WifiInfo} from the Wi-Fi Manager.
     * @return the Connecting Information Bean or null if there were problems on the bean creation.
     */
    public static ConnectionInformationBean createConnectedInformationBean(ConnectionInformationBean connectingInformationBean,
            WifiInfo connectedInfo) {
        ConnectionInformationBean connectedInformationBean;

        // The connecting bean's BSSID must not be null. A null BSSID from connectedInfo gives null
        // here. Only the BSSID is compared, and the SSID is taken from connectedInfo.
        if (!connectingInformationBean.getBssid().equals(connectedInfo.getBSSID())) {
            // Wrong bean creation checkpoint
            connectedInformationBean = null;
        } else {
            // Security and sharing come from the bean built before connecting. Link speed, RSSI,
            // id and MAC come from the live info.
            connectedInformationBean = new ConnectionInformationBean(connectedInfo.getBSSID(), StringUtils.replace(StringUtils.trimToEmpty(connectedInfo.getSSID()), "\"", ""),
                    connectingInformationBean.getWifiSecurity(), connectingInformationBean.getWifiSharing(), connectedInfo.getLinkSpeed(),
                    connectedInfo.getRssi(), connectedInfo.getNetworkId(), connectedInfo.getMacAddress());
        }

        return connectedInformationBean;
    }

    /**
     * Creates a Connection Information Bean to be used on the state machine.
     * 
     * @param clonedWifiConfiguration
     *            the previous network configuration used as the base info for the bean creation.
     * @param connectedInfo
     *            the current Wi-Fi Info from the Wi-Fi Manager.
     * @param log
     *            a listener for writing logs.
     * @return the Connecting Information Bean or null if there were problems on the bean creation.
     */
    public static ConnectionInformationBean createConnectedInformationBean(WifiConfiguration clonedWifiConfiguration,
            WifiInfo connectedInfo, LogListener log) {
        ConnectionInformationBean connectedInformationBean;

        if ((clonedWifiConfiguration == null) || (connectedInfo == null)) {
            log.log("Aborting connection bean creation - WifiConfiguration is " +
                    ((clonedWifiConfiguration == null) ? "null" : "not null") +
                    ", WifiInfo is " + ((connectedInfo == null) ? "null" : "not null"));
            connectedInformationBean = null;
        } else {
            // A configuration without a BSSID can never match and always yields null.
            if ((clonedWifiConfiguration.BSSID == null) || !clonedWifiConfiguration.BSSID.equals(connectedInfo.getBSSID())) {
                // Wrong bean creation checkpoint
                log.log("Aborting connection bean creation - WifiConfiguration BSSID " + clonedWifiConfiguration.BSSID +
                        ", WifiInfo BSSID " + connectedInfo.getBSSID());
                connectedInformationBean = null;
            } else {
                // Derived from the configuration, so a WPA2 network is reported as WPA. Sharing is
                // always ALL here.
                final WifiSecurity wifiSecurity = WifiUtilities.getNetworkSecurity(clonedWifiConfiguration);
                connectedInformationBean = new ConnectionInformationBean(connectedInfo.getBSSID(), StringUtils.replace(StringUtils.trimToEmpty(connectedInfo.getSSID()), "\"", ""), wifiSecurity,
                        WifiSharing.ALL, connectedInfo.getLinkSpeed(), connectedInfo.getRssi(), 
                        connectedInfo.getNetworkId(), connectedInfo.getMacAddress());
            }
        }

        return connectedInformationBean;
    }

    /**
     * Checks whether the current network was configured by the user.
     * 
     * @param wifiInfo
     *            the current Wi-Fi Info from the Wi-Fi Manager.
     * @return true if the current Wi-Fi Info from the Wi-Fi Manager was manually configured by the user or false otherwise.
     */
    public static boolean isUserConfiguredNetwork(WifiInfo wifiInfo) {
    	boolean isUserConfiguredNetwork = false;
    	// Matching is by BSSID only, so a null BSSID in wifiInfo means false without querying the
    	// manager.
    	if (wifiInfo != null && wifiInfo.getBSSID() != null) {
            final WifiManagerThreaded wifiManager = ZonaGratis.getWifiEngine().getWifiManager();
            final List<NetworkBasicInfo> userConfiguredNetworkList = getUserConfiguredBssidList(wifiManager);
            
            for(NetworkBasicInfo n : userConfiguredNetworkList) {
            	if (wifiInfo.getBSSID().equals(n.BSSID)) {
            		isUserConfiguredNetwork = true;
            		break;
            	}
            }
    	}
    	return isUserConfiguredNetwork;
    }

    /**
     * Let's support configured networks!
     * 
     * @param scanResultList
     *            the scanned list to be tested.
     * @return true if one of the {@link ScanResult}s from the given scanned list existis on configured file as user-configured Or false otherwise.
     */
    public static boolean isUserConfiguredNetworkOnScanList(List<ScanResult> scanResultList) {
        boolean foundConfiguredNetwork = false;
        if (scanResultList != null && (!scanResultList.isEmpty())) {
            final WifiManagerThreaded wifiManager = ZonaGratis.getWifiEngine().getWifiManager();
            final List<NetworkBasicInfo> userConfiguredNetworkList = getUserConfiguredBssidList(wifiManager);
            if (userConfiguredNetworkList != null && (!userConfiguredNetworkList.isEmpty())) {
                for (ScanResult scanResult : scanResultList) {
                    for (NetworkBasicInfo networkInfo : userConfiguredNetworkList) {
                        // Config SSIDs were dequoted, so they compare directly with scan SSIDs. A
                        // configuration without a BSSID matches any access point with the same
                        // SSID and security. scanResult.BSSID must not be null.
                        if (scanResult.SSID != null && scanResult.SSID.equals(networkInfo.SSID) &&
                                (networkInfo.BSSID == null || scanResult.BSSID.equals(networkInfo.BSSID)) &&
                                (getNetworkSecurity(scanResult) == WifiSecurity.WPA2 ? WifiSecurity.WPA : getNetworkSecurity(scanResult)).equals(networkInfo.security)) {
                            foundConfiguredNetwork = true;
                            LogZg.debug(WifiUtilities.class, "[IS_USER_CONFIGURED] ScanList's \"" + scanResult.SSID + "\" is user-configured!");
                            break;
                        }
                    }

                    // Ends the outer loop once the inner loop finds a match.
                    if (foundConfiguredNetwork) {
                        break;
                    }
                }
            }
        }

        return foundConfiguredNetwork;
    }
    
    /**
     * Gets the list of BSSIDs that were configured by the user.
     * 
     * @param wifiManager
     * @return a list with {@link NetworkBasicInfo} - never null.
     */
    private static List<NetworkBasicInfo> getUserConfiguredBssidList(WifiManagerThreaded wifiManager) {
    	// get the configured network list.
        final List<WifiConfiguration> configurationsList = new ArrayList<WifiConfiguration>(wifiManager.getConfiguredNetworks());
        final List<NetworkBasicInfo> userConfiguredBssidList = new ArrayList<NetworkBasicInfo>(configurationsList.size());
        
        NetworkBasicInfo basicInfo;
        for (WifiConfiguration configuration : configurationsList) {
        	// Keep named networks not marked with the Zone Gratis priority and not on the internal list
            if (!(configuration.priority == ZG_CONFIGURATION_PRIORITY || configuration.SSID == null
            		|| isConfigurationInInternalList(configuration))) {
            	basicInfo = new NetworkBasicInfo(configuration.BSSID, dequote(configuration.SSID),
            			getNetworkSecurity(configuration));
            	userConfiguredBssidList.add(basicInfo);
            }
        }
        
        return userConfiguredBssidList;
    }
    
    /**
     * nothing special about this. Dequote a very quoted String.
     * 
     * @param string that can be quoted with a single quote or duble quotes.
     * @return the unquoted String.
     */
    private static String dequote(String string) {
    	// Needs at least one character. Only one matching outer pair is stripped: "\"Cafe\"" gives
    	// "Cafe", while a mixed pair such as "\"Cafe'" is returned unchanged.
    	if ((string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') ||
    			string.charAt(0) == '\'' && string.charAt(string.length() - 1)== '\'') {
    		return string.substring(1, string.length() - 1);
    	} else {
    		return string;
    	}
    }
}
