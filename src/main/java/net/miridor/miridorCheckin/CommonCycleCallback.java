package net.miridor.miridorCheckin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drabeza.wifienginev49.CycleResultCallback;
import com.drabeza.wifienginev49.InternetState;
import com.drabeza.wifienginev49.NetworkState;
import com.drabeza.wifienginev49.WifiSecurity;
import com.drabeza.wifienginev49.WifiTestCycleResultCallback;
import com.drabeza.wifienginev49.WifiUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.miridor.miridorCheckin.background.Notification;
import net.miridor.miridorCheckin.background.NotificationType;
import net.miridor.miridorCheckin.data.bean.local.networks.PrivacyLevel;

/**
 * Common callback after the test cycle.
 * Every event is also forwarded to an optional wrapped callback.
 */
public class CommonCycleCallback implements WifiTestCycleResultCallback {

    /**
     * Level used when saving networks after a test with valid Internet. When it is null only open
     * networks are saved, because they are forced to COMMUNITY.
     */
    private final PrivacyLevel privacyLevel;
    private final WifiTestCycleResultCallback wifiTestCycleResultCallback;

    /**
     * The wrapped callback may be null, and every forward checks for it.
     */
    public CommonCycleCallback(WifiTestCycleResultCallback wifiTestCycleResultCallback, PrivacyLevel privacyLevel) {
        this.wifiTestCycleResultCallback = wifiTestCycleResultCallback;
        this.privacyLevel = privacyLevel;
    }

    @Override
    public void finishedScan(List<ScanResult> scanResult) {
        // The list must not be null, because its size is read before forwarding.
        LogWifiPass.debug(this, String.format("Scan found %d wifis", scanResult.size()));
        if (wifiTestCycleResultCallback != null) {
            wifiTestCycleResultCallback.finishedScan(scanResult);
        }
    }

    @Override
    public void startingSingleTest(ScanResult scanResult) {
        LogWifiPass.debug(this, String.format("Starting test on: %s - %s", scanResult.SSID, scanResult.BSSID));
        if (wifiTestCycleResultCallback != null) {
            wifiTestCycleResultCallback.startingSingleTest(scanResult);
        }
    }

    @Override
    public void finishedSingleTest(NetworkState networkState) {
        LogWifiPass.debug(this, String.format("Tested network: %s", networkState));
        // Only tests that reach valid Internet lead to saving, counting and the server ping.
        if (networkState.getInternetState() == InternetState.VALID_INTERNET) {
            PrivacyLevel customPrivacyLevel = privacyLevel;

            //Open networks are always saved as community networks
            if (WifiUtilities.getNetworkSecurity(networkState.getScanResult()) == WifiSecurity.OPEN) {
                customPrivacyLevel = PrivacyLevel.COMMUNITY;

                // Count the connection to an open network
                Long connectedNetworksTotal   = getTotalNetworksFreezoneConnected();
                Long connectedNetworksLastReset   = getLastResetNetworksFreezoneConnected();

                // Both counters rise by one per valid open-network test, so 4 and 1 become 5 and
                // 2.
                connectedNetworksTotal++;
                connectedNetworksLastReset++;

                WifiPass.getInstance().getLocalData().setNetworksConnectedTotal(connectedNetworksTotal);
                WifiPass.getInstance().getLocalData().setNetworksConnected(connectedNetworksLastReset);

                LogWifiPass.debug(this, String.format("Increment Networks Connected %s", networkState.getScanResult().SSID));
            }

            if (customPrivacyLevel != null) {
                List<ScanResult> lastScan = WifiPass.getInstance().getWifiEngine().getLastScanDone();
                // A missing or empty last scan falls back to saving the tested network alone.
                if (lastScan != null && lastScan.size() != 0) {
                    //Find every access point of the tested network in the last scan
                    Collection<ScanResult> networksToBeAdded = new ArrayList<ScanResult>(10);
                    for (ScanResult result : lastScan) {
                        // Matching is by SSID, so every access point of the network in the last
                        // scan is saved, not only the tested BSSID. Entries with a null SSID are
                        // skipped.
                        if (result.SSID != null && result.SSID.equals(networkState.getScanResult().SSID)) {
                            networksToBeAdded.add(result);
                        }
                    }

                    //Save each access point and update its position
                    for (ScanResult result : networksToBeAdded) {
                        // Each access point gets its own copy, so the shared networkState is not
                        // changed.
                        NetworkState newNetworkState = networkState.createCopy();
                        newNetworkState.setScanResult(result);
                        WifiPass.getInstance().createOrUpdateNetwork(newNetworkState, customPrivacyLevel);
                        WifiPass.getInstance().updateNetworkPosition(newNetworkState);
                    }
                } else {
                    //No scan available, save only the tested network
                    WifiPass.getInstance().createOrUpdateNetwork(networkState,  customPrivacyLevel);
                }

            }

            //TODO: Refactory into a functor
            WifiPass.getInstance().getServer().pingServerInThread();
        }
        // Forwarding happens after the local handling, whether or not the Internet was valid.
        if (wifiTestCycleResultCallback != null) {
            wifiTestCycleResultCallback.finishedSingleTest(networkState);
        }
    }

    @Override
    public void finishedCycle(CycleResultCallback cycleResultCallback, List<NetworkState> networksState) {
        switch (cycleResultCallback) {
            case CYCLE_COMPLETED_SUCCESSFULLY:
                LogWifiPass.info(this, "Test cycle finished successfully");
                break;
            case CYCLE_ALREADY_RUNNING:
                LogWifiPass.info(this, "Test cycle is already running");
                break;
            case MANUALLY_STOPPED:
                LogWifiPass.info(this, "Cycle was manually stopped");
                break;
            case SCAN_TIMEOUT:
                LogWifiPass.info(this, "Scan timeout");
                break;
            case WIFI_OFF:
                LogWifiPass.info(this, "Wifi is OFF");
                break;
            case INTERNET_VALID_BEFORE_START:
                LogWifiPass.info(this, "The Internet is already valid");
                break;
            case WIFI_CONNECTION_BEFORE_START:
                LogWifiPass.info(this, "It is already connected in a wifi");
                break;
            default:
                break;
        }

        // The notification and the upload follow only outcomes that leave the device connected: a
        // completed cycle, or a connection or valid Internet that existed before the start.
        if (cycleResultCallback == CycleResultCallback.CYCLE_COMPLETED_SUCCESSFULLY || cycleResultCallback == CycleResultCallback.WIFI_CONNECTION_BEFORE_START ||
                cycleResultCallback == CycleResultCallback.INTERNET_VALID_BEFORE_START) {
            if (!WifiPass.getInstance().isConnectedOnFreeZoneOpen()) {
                LogWifiPass.debug(this, "Will NOT show the notification because it is not connected in a ZG");
            } else {
                //Show the notification
                //TODO: Refactory to a service
                WifiManager wifiManager = (WifiManager) WifiPass.getInstance().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                Notification notification = new Notification(WifiPass.getInstance());
                LogWifiPass.debug(this, String.format("Will show the notification ZG to %s, %s", connectionInfo.getSSID(), connectionInfo.getBSSID()));
                // The notification id comes from the BSSID hash, so repeat connections to one
                // access point reuse an id. A null BSSID uses 0.
                notification.showNotification(connectionInfo.getBSSID() == null ? 0 : connectionInfo.getBSSID().hashCode(), NotificationType.CONNECTION, connectionInfo.getBSSID(), WifiUtilities.filterSsid(connectionInfo));
            }
            //TODO: REFACTORY THOSE HTTP REQUESTS TO A SERVICE
            if (WifiUtilities.isConnected(WifiPass.getInstance())) {
                WifiPass.getInstance().uploadNetworksInThread();
            }
        }

        // The wrapped callback is forwarded last, after the notification and upload.
        if (wifiTestCycleResultCallback != null) {
            wifiTestCycleResultCallback.finishedCycle(cycleResultCallback, networksState);
        }
    }

    /**
     * Get the networks connected since the last reset.
     * @return the networks connected since the last reset
     */
    private Long getLastResetNetworksFreezoneConnected() {
        return WifiPass.getInstance().getLocalData().getNetworksConnected();
    }

    /**
     * Get the total networks connected.
     * @return the total networks connected
     */
    private Long getTotalNetworksFreezoneConnected() {
        return WifiPass.getInstance().getLocalData().getNetworksConnectedTotal();
    }
}
