package net.miridor.miridorCheckin.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.drabeza.wifienginev49.Connector;
import com.drabeza.wifienginev49.WifiSecurity;
import com.drabeza.wifienginev49.WifiUtilities;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.WifiPass;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent receivedIntent) {

        String bSsid = receivedIntent.getStringExtra(WifiManager.EXTRA_BSSID);
        WifiInfo wifiInfoParcelable = (WifiInfo) receivedIntent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        final NetworkInfo networkInfo = (NetworkInfo) receivedIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        LogWifiPass.debug(this, String.format("Connection change: %s, mac: %s", networkInfo, bSsid));

        // During a connection attempt the disconnect events it causes are ignored, so they don't
        // clear stored state or remove networks.
        if (Connector.isConnecting()) {
            LogWifiPass.debug(this, "It is in the middle of a connection attempt, so I won't do what need to be done when it is disconnected");
        } else if (networkInfo != null && networkInfo.getState() != null && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            WifiPass.getInstance().getLocalData().cleanLastBssidToNotify();
            WifiPass.getInstance().getLocalData().resetLastConnected(true);

            Notification notification = new Notification(context);
            LogWifiPass.debug(this, String.format("Will hide notification and do what should be done when disconnected: %s; bssid: %s; networkInfo: %s", wifiInfoParcelable,
                    bSsid, networkInfo));
            // The id must match the one used when showing: type id XOR bssid hash. A null bssid
            // maps to 0, which leaves the type id alone.
            notification.hideNotification(bSsid == null ? 0 : bSsid.hashCode(), NotificationType.CONNECTION);
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            Set<String> ssidsToDelete = WifiPass.getInstance().getLocalData().getSsidsToDelete();
            // The LinkedHashSet drops duplicate (ssid, id) pairs and keeps them in configuration
            // order.
            Collection<Pair<String, Integer>> idsToRemove = new LinkedHashSet<Pair<String, Integer>>(ssidsToDelete.size());
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    String ssid = WifiUtilities.filterSsid(wifiConfiguration);
                    // The network currently in use is never removed. Only SSIDs listed for
                    // deletion qualify.
                    if (wifiConfiguration.status != WifiConfiguration.Status.CURRENT && ssidsToDelete.contains(ssid)) {
                        idsToRemove.add(new Pair<String, Integer>(ssid, wifiConfiguration.networkId));
                        LogWifiPass.debug(this, String.format("Removing %s network after disconnection, id: %d", wifiConfiguration.SSID, wifiConfiguration.networkId));
                    }
                }

                // An SSID leaves the to-delete set only after its removal succeeds, so a failed
                // removal stays listed.
                for (Pair<String, Integer> ssidAndId : idsToRemove) {
                    if (wifiManager.removeNetwork(ssidAndId.second)) {
                        LogWifiPass.debug(this, String.format("Removed id=%d with success, ssid=%s", ssidAndId.second, ssidAndId.first));
                        ssidsToDelete.remove(ssidAndId.first);
                    } else {
                        LogWifiPass.debug(this, String.format("It was not possible to remove: %d, ssid: %s", ssidAndId.second, ssidAndId.first));
                    }
                }

                // The stored to-delete set is updated only after the configuration is saved. If
                // saving fails, it keeps every SSID, including those just removed.
                if (wifiManager.saveConfiguration()) {
                    WifiPass.getInstance().getLocalData().updateSsidsToDelete(ssidsToDelete);
                } else {
                    LogWifiPass.error(context, "It was not possible to save the configuration after removing");
                }
            }
        } else if (networkInfo != null && networkInfo.getState() != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            //Connected to a network
            ScanResult scanResult = WifiUtilities.retrieveScanResultFromConnection(context);
            // Reset, then set: the flag ends true only when the scan result shows an open network.
            // With no scan result the security stays UNKNOWN, which counts as not open.
            WifiPass.getInstance().getLocalData().resetLastConnected(true);
            WifiSecurity wifiSecurity = WifiSecurity.UNKNOWN;
            if (scanResult != null) {
                wifiSecurity = WifiUtilities.getNetworkSecurity(scanResult);
            }
            WifiPass.getInstance().getLocalData().setLastConnected(wifiSecurity == WifiSecurity.OPEN);
        } else if (receivedIntent != null && receivedIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
            WifiPass.getInstance().getLocalData().resetLastConnected(true);
        }


    }
}
