package com.drabeza.wifienginev49;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for reading and configuring Wi-Fi state through the Android framework classes.
 * The class cannot be instantiated.
 */
public final class WifiUtilities {

    public static final String DEBUG_TAG = "WIFI_ENGINE_V49";
    private static final float MAX_LEVEL = 40.0f;
    /**
     * Timeout in milliseconds (6 * 1000 = 6000) for the rescan used when the connected access
     * point is missing from the last scan.
     */
    private static final int DEFAULT_SCAN_TIMEOUT = 6 * 1000;

    private WifiUtilities() {
    }

    /**
     * Classifies a scan result by substrings of its capabilities string. A null result gives
     * UNKNOWN and null capabilities give OPEN.
     */
    public static WifiSecurity getNetworkSecurity(ScanResult scanResult) {
        WifiSecurity security;
        if (scanResult == null) {
            security = WifiSecurity.UNKNOWN;
        } else if (scanResult.capabilities == null) {
            security = WifiSecurity.OPEN;
        } else if (scanResult.capabilities.contains("WPA")) {
            security = WifiSecurity.WPA;
        } else if (scanResult.capabilities.contains("WEP")) {
            security = WifiSecurity.WEP;
        } else {
            security = WifiSecurity.OPEN;
        }
        return security;
    }

    /**
     * Every supplicant state from authentication through COMPLETED counts as connecting, and all
     * other states give false. The state must not be null, because switching on null throws.
     */
    private static boolean isConnecting(SupplicantState supplicantState) {
        boolean isConnecting;
        switch (supplicantState) {
            case AUTHENTICATING:
            case ASSOCIATING:
            case ASSOCIATED:
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
            case COMPLETED:
                isConnecting = true;
                break;
            default:
                isConnecting = false;
        }
        return isConnecting;
    }

    public static boolean isConnected(WifiInfo wifiInfo) {
        // A null or all-zero BSSID, or a null supplicant state, counts as not connected.
        return (wifiInfo != null && wifiInfo.getBSSID() != null && !"00:00:00:00:00:00".equals(wifiInfo.getBSSID()))
                && wifiInfo.getSupplicantState() != null && isConnecting(wifiInfo.getSupplicantState());
    }

    /**
     * Only Wi-Fi and WiMAX networks count, and CONNECTING is accepted as well as CONNECTED.
     */
    public static boolean isConnected(NetworkInfo networkInfo) {
        return (networkInfo != null && networkInfo.getState() != null) &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) &&
                networkInfo.getState() != null &&
                (networkInfo.getState() == NetworkInfo.State.CONNECTED
                        || networkInfo.getState() == NetworkInfo.State.CONNECTING);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and the overload below turns that into false.
        android.net.NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        return isConnected(networkInfo);
    }

    /**
     * Trims whitespace and removes every double quote, so "\"Home\"" becomes Home. Null gives an
     * empty string.
     */
    private static String filterSsid(String ssid) {
        String filtered;
        if (ssid == null) {
            filtered = "";
        } else {
            filtered = StringUtils.trimToEmpty(ssid);
            filtered = StringUtils.replace(filtered, "\"", "");
        }

        return filtered;
    }

    public static String filterSsid(WifiInfo wifiInfo) {
        String filtered;
        if (wifiInfo == null) {
            filtered = "";
        } else {
            filtered = filterSsid(wifiInfo.getSSID());
        }
        return filtered;
    }

    public static String filterSsid(ScanResult scanResult) {
        String filtered;
        if (scanResult == null) {
            filtered = "";
        } else if (scanResult.SSID == null) {
            // Returns the raw BSSID with no trimming or quote removal, so the result may itself be
            // null.
            return scanResult.BSSID;
        } else {
            filtered = filterSsid(scanResult.SSID);
        }
        return filtered;
    }

    public static String filterSsid(WifiConfiguration wifiConfiguration) {
        String filtered = "";
        if (wifiConfiguration == null) {
            filtered = "";
        } else if (wifiConfiguration.SSID == null) {
            // Falls back to the trimmed BSSID, and a null BSSID gives an empty string.
            filtered = StringUtils.trimToEmpty(wifiConfiguration.BSSID);
        } else {
            filtered = filterSsid(wifiConfiguration.SSID);
        }
        return filtered;
    }

    /**
     * The configuration must not be null. WPA_PSK takes precedence. An empty auth-algorithm set
     * means OPEN even when key management is NONE, and NONE with some auth algorithm means WEP.
     */
    public static WifiSecurity getNetworkSecurity(WifiConfiguration wifiConfig) {
        WifiSecurity security;
        if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            security = WifiSecurity.WPA;
        } else if (wifiConfig.allowedAuthAlgorithms.isEmpty()) {
            security = WifiSecurity.OPEN;
        } else if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            security = WifiSecurity.WEP;
        } else {
            security = WifiSecurity.OPEN;
        }

        return security;
    }

    /**
     * Builds a disabled configuration with priority 100. Returns null when the security is UNKNOWN
     * (a null scan result) or when a secured network gets a null password.
     */
    public static WifiConfiguration getANewConfiguration(ScanResult scanResult, String password) {
        WifiConfiguration wifiConfig = null;
        WifiSecurity security = WifiUtilities.getNetworkSecurity(scanResult);
        if (security != WifiSecurity.UNKNOWN) {
            if (security == WifiSecurity.OPEN || password != null) {
                wifiConfig = new WifiConfiguration();
                // The framework expects the SSID, and ASCII keys, wrapped in double quotes.
                wifiConfig.SSID = String.format("\"%s\"", scanResult.SSID);

                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); //TODO: IS IT RIGHT?
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);//TODO: IS IT RIGHT?

                wifiConfig.status = WifiConfiguration.Status.DISABLED;
                wifiConfig.priority = 100;


                switch (security) {
                    case OPEN:
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        // Clearing the auth algorithms makes getNetworkSecurity(WifiConfiguration)
                        // read this configuration back as OPEN.
                        wifiConfig.allowedAuthAlgorithms.clear();

                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                        break;
                    case WPA:
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                        wifiConfig.preSharedKey = String.format("\"%s\"", password);
                        break;
                    case WEP:
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        wifiConfig.wepTxKeyIndex = 0;
                        // The quoted password goes into key slot 0, which matches wepTxKeyIndex.
                        wifiConfig.wepKeys[wifiConfig.wepTxKeyIndex] = String.format("\"%s\"", password);
                        break;
                }
            }
        }
        return wifiConfig;
    }

    /**
     * Polls every 2 seconds until the state is neither ENABLING nor DISABLING, and blocks the
     * calling thread meanwhile.
     */
    private static void waitForWifi(final WifiManager wifi) {
        boolean isChangingWifiState;
        do {
            int wifiState = wifi.getWifiState();
            isChangingWifiState = wifiState == WifiManager.WIFI_STATE_ENABLING
                    || wifiState == WifiManager.WIFI_STATE_DISABLING;

            //If it is changing the wifi state, let's wait a little
            if (isChangingWifiState) {
                Log.d(DEBUG_TAG, "Waiting the wifi change the state...");
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (isChangingWifiState);
    }

    public static boolean turnWifiOn(final WifiManager wifi) {
        boolean wifiEnabled;
        // Waiting first keeps a transient state from being read, and Wi-Fi from being toggled in
        // the middle of a change.
        waitForWifi(wifi);

        int state = wifi.getWifiState();
        // Only DISABLED or UNKNOWN triggers enabling. The result comes from isWifiEnabled after
        // the second wait, so a failed enable returns false.
        if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_UNKNOWN) {
            wifi.setWifiEnabled(true);

            waitForWifi(wifi);
        }

        wifiEnabled = wifi.isWifiEnabled();

        if (wifiEnabled) {
            Log.d(DEBUG_TAG, "Wifi is ON!");
        } else {
            Log.d(DEBUG_TAG, "Wifi is OFF or in an ERROR STATE");
        }
        return wifiEnabled;
    }

    /**
     * Searches the cached scan results without starting a new scan. Returns null when there is no
     * connection info or the BSSID is absent.
     */
    public static ScanResult retrieveScanResultFromConnection(final Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        ScanResult scanResult = null;

        if (wifiInfo != null) {
            List<ScanResult> listFromLastScan = wifi.getScanResults();
            scanResult = findScanResult(listFromLastScan, wifiInfo.getBSSID());
        }

        return scanResult;
    }

    /**
     * With no BSSID the callback gets null at once. A match in the cached scan is also passed at
     * once. Otherwise the answer comes after a fresh scan.
     */
    public static void retrieveScanResultFromConnectionAsync(final Context context, final WifiInfo connectionInfo, final ScanResultFromConnectionCallback callback) {
        if (connectionInfo == null || connectionInfo.getBSSID() == null) {
            callback.callback(null);
        } else {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> listFromLastScan = wifi.getScanResults();
            final ScanResult scanResultFound = findScanResult(listFromLastScan, connectionInfo.getBSSID());

            //The connected network is not in the last scan, so scan again
            if (scanResultFound == null) {
                Scanner scanner = new Scanner(context);
                scanner.startScan(DEFAULT_SCAN_TIMEOUT, new ScanResultCallback() {
                    @Override
                    public void lastScanDone(List<ScanResult> scanResultList) {
                        ScanResult scanResult = findScanResult(scanResultList, connectionInfo.getBSSID());
                        callback.callback(scanResult);
                    }

                    @Override
                    public void scanTimeout(List<ScanResult> lastScanResultIfAny) {
                        // On timeout, whatever results exist are still searched.
                        ScanResult scanResult = findScanResult(lastScanResultIfAny, connectionInfo.getBSSID());
                        callback.callback(scanResult);
                    }

                    @Override
                    public void error(String errorMessage) {
                        Log.e(DEBUG_TAG, String.format("Error on scan: %s", errorMessage));
                        callback.callback(null);
                    }
                });
            } else {
                callback.callback(scanResultFound);
            }
        }
    }

    /**
     * When several entries share the BSSID the last one wins, and a null list gives null.
     */
    private static ScanResult findScanResult(final List<ScanResult> scanResultList, final String bssid) {
        ScanResult scanResultFound = null;
        if (scanResultList != null) {
            for (ScanResult sr : scanResultList) {
                if (sr.BSSID.equals(bssid)) {
                    scanResultFound = sr;
                }
            }
        }
        return scanResultFound;
    }
}
