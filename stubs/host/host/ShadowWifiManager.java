/*
 * Stand-in for the Wi-Fi radio of the device (a device, so it can't be had under Robolectric):
 * a shadow of android.net.wifi.WifiManager that plays the networks around from a data file
 * (stubs/host/host/wifi_networks.txt: SSID, BSSID, capabilities, level, key of a secured one,
 * whether it reaches the Internet). startScan answers with them and sends
 * SCAN_RESULTS_AVAILABLE_ACTION; enableNetwork/reconnect/reassociate join a configured network
 * only when its key matches, updating the connection info and sending
 * SUPPLICANT_STATE_CHANGED_ACTION and NETWORK_STATE_CHANGED_ACTION (with NetworkInfo, BSSID and
 * WifiInfo) as Android does; setWifiEnabled sends WIFI_STATE_CHANGED_ACTION and, as Android of the
 * app's time did, SUPPLICANT_CONNECTION_CHANGE_ACTION (EXTRA_SUPPLICANT_CONNECTED). The Connectivity
 * manager is kept in step: Wi-Fi is the active network while joined.
 *
 * The radio's state is one per process (every WifiManager instance sees it) and starts again from
 * the data file for each new Application (each test).
 */
package host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(WifiManager.class)
public class ShadowWifiManager extends org.robolectric.shadows.ShadowWifiManager {

    /** The data file read for each new Application; -Dwifi.networks=... reads another one. */
    public static final String DEFAULT_FILE = "stubs/host/host/wifi_networks.txt";

    /** One network around the device. */
    public static final class Around {
        public final String ssid;
        public final String bssid;
        public final String capabilities;
        public final int level;
        public final String key;
        public final boolean internet;

        public Around(String ssid, String bssid, String capabilities, int level, String key, boolean internet) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.capabilities = capabilities;
            this.level = level;
            this.key = key;
            this.internet = internet;
        }

        String security() {
            if (capabilities.contains("WPA")) {
                return "WPA";
            }
            return capabilities.contains("WEP") ? "WEP" : "OPEN";
        }
    }

    private static final Object LOCK = new Object();
    private static Application owner;
    private static final List<Around> around = new ArrayList<Around>();
    private static final Map<Integer, WifiConfiguration> configs = new LinkedHashMap<Integer, WifiConfiguration>();
    private static final Set<Integer> enabled = new LinkedHashSet<Integer>();
    private static int nextId;
    private static boolean wifiOn;
    private static List<ScanResult> lastScan = new ArrayList<ScanResult>();
    private static Around joined;
    private static int joinedId = -1;
    private static int scans;
    private static boolean scanThrottled;

    // ----- public API for tests and other stand-ins -----

    /** Puts the radio back to its start: the default data file, Wi-Fi on, nothing joined. */
    public static void reset() {
        synchronized (LOCK) {
            owner = RuntimeEnvironment.getApplication();
            configs.clear();
            enabled.clear();
            nextId = 1;
            wifiOn = true;
            lastScan = new ArrayList<ScanResult>();
            joined = null;
            joinedId = -1;
            scans = 0;
            scanThrottled = false;
            around.clear();
            around.addAll(read(Paths.get(System.getProperty("wifi.networks", DEFAULT_FILE))));
        }
    }

    /** Replaces the networks around with those of another data file. */
    public static void loadNetworks(Path file) {
        List<Around> networks = read(file);
        synchronized (LOCK) {
            state();
            around.clear();
            around.addAll(networks);
        }
    }

    /** Replaces the networks around with the given lines, in the data file's format. */
    public static void setNetworks(String... lines) {
        List<Around> networks = parse(Arrays.asList(lines));
        synchronized (LOCK) {
            state();
            around.clear();
            around.addAll(networks);
        }
    }

    public static List<Around> getNetworks() {
        synchronized (LOCK) {
            state();
            return new ArrayList<Around>(around);
        }
    }

    /** Turns the radio on or off, as the user would in the settings. */
    public static void setWifiOn(boolean on) {
        changeWifi(on);
    }

    public static boolean isWifiOn() {
        synchronized (LOCK) {
            state();
            return wifiOn;
        }
    }

    /** Joins a network around by SSID, as if the user had joined it before (its key is taken as right). */
    public static void joinNow(String ssid) {
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            Around network = strongest(ssid);
            if (network == null || !wifiOn) {
                throw new IllegalArgumentException("not in range or Wi-Fi off: " + ssid);
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = '"' + ssid + '"';
            if ("WPA".equals(network.security())) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = '"' + network.key + '"';
            } else if ("WEP".equals(network.security())) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.wepKeys[0] = '"' + network.key + '"';
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            int id = add(config);
            enabled.add(id);
            attempt(id, intents);
        }
        send(intents);
    }

    /** SSID of the joined network, or null. */
    public static String joinedSsid() {
        synchronized (LOCK) {
            return joined == null || owner != RuntimeEnvironment.getApplication() ? null : joined.ssid;
        }
    }

    /** BSSID of the joined network, or null. */
    public static String joinedBssid() {
        synchronized (LOCK) {
            return joined == null || owner != RuntimeEnvironment.getApplication() ? null : joined.bssid;
        }
    }

    /** Whether the device is joined to a network that reaches the Internet (read by the stand-in server). */
    public static boolean joinedReachesInternet() {
        synchronized (LOCK) {
            return joined != null && owner == RuntimeEnvironment.getApplication() && joined.internet;
        }
    }

    /** The SSIDs (unquoted) of the configurations the device holds. */
    public static List<String> configuredSsids() {
        synchronized (LOCK) {
            state();
            List<String> ssids = new ArrayList<String>();
            for (WifiConfiguration config : configs.values()) {
                ssids.add(unquote(config.SSID));
            }
            return ssids;
        }
    }

    /** While throttled, startScan refuses (answers false and sends nothing), as Android does when apps scan too often. */
    public static void setScanThrottled(boolean throttled) {
        synchronized (LOCK) {
            state();
            scanThrottled = throttled;
        }
    }

    /** How many scans were started since the start. */
    public static int scanCount() {
        synchronized (LOCK) {
            state();
            return scans;
        }
    }

    // ----- WifiManager -----

    @RealObject
    private WifiManager realManager;

    /**
     * A WifiManager of an earlier test's Application (a worker thread that outlived its test) finds
     * the radio gone, as if off, so it cannot act on the radio of the test now running.
     */
    private boolean stale() {
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        Context application = (context == null) ? null : context.getApplicationContext();
        return application != null && application != RuntimeEnvironment.getApplication();
    }

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enable) {
        if (stale()) {
            return false;
        }
        changeWifi(enable);
        return true;
    }

    @Implementation
    @Override
    protected boolean isWifiEnabled() {
        if (stale()) {
            return false;
        }
        return isWifiOn();
    }

    @Implementation
    @Override
    protected int getWifiState() {
        if (stale()) {
            return WifiManager.WIFI_STATE_DISABLED;
        }
        return isWifiOn() ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
    }

    /** Android's own bucketing of a signal (Robolectric's answers the same level for every rssi). */
    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= -100) {
            return 0;
        } else if (rssi >= -55) {
            return numLevels - 1;
        }
        return (int) ((float) (rssi + 100) * (numLevels - 1) / 45f);
    }

    @Implementation
    @Override
    protected boolean startScan() {
        if (stale()) {
            return false;
        }
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            if (!wifiOn || scanThrottled) {
                return false;
            }
            scans++;
            List<ScanResult> results = new ArrayList<ScanResult>();
            for (Around network : around) {
                ScanResult result = new ScanResult();
                result.SSID = network.ssid;
                result.BSSID = network.bssid;
                result.capabilities = network.capabilities;
                result.level = network.level;
                result.frequency = 2437;
                result.timestamp = System.nanoTime() / 1000;
                results.add(result);
            }
            lastScan = results;
            Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intent.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
            intents.add(intent);
        }
        send(intents);
        return true;
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        if (stale()) {
            return new ArrayList<ScanResult>();
        }
        synchronized (LOCK) {
            state();
            List<ScanResult> copy = new ArrayList<ScanResult>();
            if (wifiOn) {
                for (ScanResult result : lastScan) {
                    copy.add(new ScanResult(result));
                }
            }
            return copy;
        }
    }

    @Implementation
    @Override
    protected WifiInfo getConnectionInfo() {
        if (stale()) {
            WifiInfo off = ShadowWifiInfo.newInstance();
            ((ShadowWifiInfo) Shadow.extract(off)).setSupplicantState(SupplicantState.INTERFACE_DISABLED);
            return off;
        }
        synchronized (LOCK) {
            state();
            return wifiInfo();
        }
    }

    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
        if (stale()) {
            return new ArrayList<WifiConfiguration>();
        }
        synchronized (LOCK) {
            state();
            List<WifiConfiguration> copy = new ArrayList<WifiConfiguration>();
            for (Map.Entry<Integer, WifiConfiguration> entry : configs.entrySet()) {
                WifiConfiguration config = new WifiConfiguration(entry.getValue());
                config.networkId = entry.getKey();
                if (entry.getKey() == joinedId) {
                    config.status = WifiConfiguration.Status.CURRENT;
                } else {
                    config.status = enabled.contains(entry.getKey()) ? WifiConfiguration.Status.ENABLED : WifiConfiguration.Status.DISABLED;
                }
                copy.add(config);
            }
            return copy;
        }
    }

    @Implementation
    @Override
    protected int addNetwork(WifiConfiguration config) {
        if (stale()) {
            return -1;
        }
        synchronized (LOCK) {
            state();
            if (config == null || config.SSID == null) {
                return -1;
            }
            int id = add(new WifiConfiguration(config));
            if (config.status != WifiConfiguration.Status.DISABLED) {
                enabled.add(id);
            }
            return id;
        }
    }

    @Implementation
    @Override
    protected int updateNetwork(WifiConfiguration config) {
        if (stale()) {
            return -1;
        }
        synchronized (LOCK) {
            state();
            if (config == null || !configs.containsKey(config.networkId)) {
                return -1;
            }
            configs.put(config.networkId, new WifiConfiguration(config));
            return config.networkId;
        }
    }

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
        if (stale()) {
            return false;
        }
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            if (configs.remove(netId) == null) {
                return false;
            }
            enabled.remove(netId);
            if (netId == joinedId) {
                leave(intents);
            }
        }
        send(intents);
        return true;
    }

    @Implementation
    @Override
    protected boolean saveConfiguration() {
        return true;
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        if (stale()) {
            return false;
        }
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            if (!configs.containsKey(netId)) {
                return false;
            }
            enabled.add(netId);
            if (attemptConnect) {
                // disableOthers: the others stay configured but this one is joined now
                enabled.retainAll(Arrays.asList(netId));
                attempt(netId, intents);
            }
        }
        send(intents);
        return true;
    }

    @Implementation
    @Override
    protected boolean disableNetwork(int netId) {
        if (stale()) {
            return false;
        }
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            if (!configs.containsKey(netId)) {
                return false;
            }
            enabled.remove(netId);
            if (netId == joinedId) {
                leave(intents);
            }
        }
        send(intents);
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        if (stale()) {
            return false;
        }
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            if (joined != null) {
                leave(intents);
            }
        }
        send(intents);
        return true;
    }

    @Implementation
    @Override
    protected boolean reconnect() {
        if (stale()) {
            return false;
        }
        return join(false);
    }

    @Implementation
    protected boolean reassociate() {
        if (stale()) {
            return false;
        }
        return join(true);
    }

    // ----- the radio -----

    /** Joins the enabled configuration with the highest priority that is in range, as the supplicant does. */
    private static boolean join(boolean evenIfJoined) {
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            if (!wifiOn) {
                return false;
            }
            if (joined == null || evenIfJoined) {
                Integer best = null;
                for (Integer id : enabled) {
                    WifiConfiguration config = configs.get(id);
                    if (strongest(unquote(config.SSID)) != null && (best == null || config.priority > configs.get(best).priority)) {
                        best = id;
                    }
                }
                if (best != null) {
                    attempt(best, intents);
                }
            }
        }
        send(intents);
        return true;
    }

    /** One attempt to join configuration id: only a network in range whose security and key match. */
    private static void attempt(int id, List<Intent> intents) {
        WifiConfiguration config = configs.get(id);
        Around network = strongest(unquote(config.SSID));
        if (!wifiOn || network == null) {
            return;
        }
        if (joined != null && joinedId == id && joined == network) {
            // a reassociation with the network joined: the supplicant completes again, the
            // connection stays
            intents.add(supplicant(SupplicantState.COMPLETED, false));
            return;
        }
        if (joined != null) {
            leave(intents);
        }
        if (network.security().equals(security(config)) && keyMatches(network, config)) {
            joined = network;
            joinedId = id;
            intents.add(supplicant(SupplicantState.COMPLETED, false));
            intents.add(networkState(true));
        } else {
            intents.add(supplicant(SupplicantState.ASSOCIATING, false));
            intents.add(supplicant(SupplicantState.DISCONNECTED, true));
        }
    }

    private static void leave(List<Intent> intents) {
        String bssid = joined.bssid;
        joined = null;
        joinedId = -1;
        intents.add(supplicant(SupplicantState.DISCONNECTED, false));
        Intent intent = networkState(false);
        intent.putExtra(WifiManager.EXTRA_BSSID, bssid);
        intents.add(intent);
    }

    private static void changeWifi(boolean on) {
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (LOCK) {
            state();
            if (on == wifiOn) {
                return;
            }
            int previous = wifiOn ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
            if (!on && joined != null) {
                leave(intents);
            }
            wifiOn = on;
            if (!on) {
                lastScan = new ArrayList<ScanResult>();
            }
            Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intent.putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
            intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous);
            intents.add(intent);
            intents.add(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, on));
        }
        send(intents);
    }

    private static Intent supplicant(SupplicantState state, boolean authError) {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        if (authError) {
            intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        }
        return intent;
    }

    private static Intent networkState(boolean connected) {
        NetworkInfo info = wifiNetworkInfo(connected);
        syncConnectivity(info, connected);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        if (connected) {
            intent.putExtra(WifiManager.EXTRA_BSSID, joined.bssid);
            intent.putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo());
        }
        return intent;
    }

    private static NetworkInfo wifiNetworkInfo(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Wi-Fi is the active network while joined; otherwise the mobile network (if any) is. */
    private static void syncConnectivity(NetworkInfo wifi, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) owner.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = Shadow.extract(manager);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        if (connected) {
            shadow.setActiveNetworkInfo(wifi);
        } else {
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            shadow.setActiveNetworkInfo(mobile != null && mobile.isConnected() ? mobile : null);
        }
    }

    private static WifiInfo wifiInfo() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = Shadow.extract(info);
        if (joined == null) {
            shadow.setSupplicantState(wifiOn ? SupplicantState.DISCONNECTED : SupplicantState.INTERFACE_DISABLED);
            shadow.setNetworkId(-1);
            shadow.setBSSID(null);
        } else {
            shadow.setSSID(joined.ssid);
            shadow.setBSSID(joined.bssid);
            shadow.setRssi(joined.level);
            shadow.setNetworkId(joinedId);
            shadow.setLinkSpeed(54);
            shadow.setFrequency(2437);
            shadow.setSupplicantState(SupplicantState.COMPLETED);
        }
        return info;
    }

    private static void send(List<Intent> intents) {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent : intents) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                application.sendStickyBroadcast(intent);
            } else {
                application.sendBroadcast(intent);
            }
        }
    }

    private static int add(WifiConfiguration config) {
        int id = nextId++;
        config.networkId = id;
        configs.put(id, config);
        return id;
    }

    private static Around strongest(String ssid) {
        Around best = null;
        for (Around network : around) {
            if (network.ssid.equals(ssid) && (best == null || network.level > best.level)) {
                best = network;
            }
        }
        return best;
    }

    private static String security(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return "WPA";
        }
        if (!config.allowedAuthAlgorithms.isEmpty() || config.wepKeys[0] != null) {
            return "WEP";
        }
        return "OPEN";
    }

    private static boolean keyMatches(Around network, WifiConfiguration config) {
        String security = network.security();
        if ("WPA".equals(security)) {
            return network.key.equals(unquote(config.preSharedKey));
        } else if ("WEP".equals(security)) {
            int index = config.wepTxKeyIndex;
            return network.key.equals(unquote(config.wepKeys[index]));
        }
        return true;
    }

    private static String unquote(String text) {
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** Starts again from the data file when a new Application (a new test) uses the radio. */
    private static void state() {
        if (owner != RuntimeEnvironment.getApplication()) {
            reset();
        }
    }

    private static List<Around> read(Path file) {
        Path path = file.isAbsolute() ? file : Paths.get(System.getProperty("user.dir")).resolve(file);
        try {
            return parse(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the networks around from " + path, e);
        }
    }

    private static List<Around> parse(List<String> lines) {
        List<Around> networks = new ArrayList<Around>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] fields = trimmed.split("\\|", -1);
            if (fields.length != 6) {
                throw new IllegalArgumentException("a network line needs 6 fields: " + line);
            }
            networks.add(new Around(fields[0].trim(), fields[1].trim().toLowerCase(), fields[2].trim(), Integer.parseInt(fields[3].trim()),
                fields[4].trim(), "yes".equalsIgnoreCase(fields[5].trim())));
        }
        return networks;
    }
}
