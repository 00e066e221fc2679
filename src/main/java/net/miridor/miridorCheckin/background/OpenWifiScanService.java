package net.miridor.miridorCheckin.background;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.drabeza.wifienginev49.CycleResultCallback;
import com.drabeza.wifienginev49.NetworkState;
import com.drabeza.wifienginev49.WifiEngine;
import com.drabeza.wifienginev49.WifiTestCycleResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.miridor.miridorCheckin.CommonCycleCallback;
import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.WifiPass;

/**
 * Started service that runs one wifi test cycle per start request and stops itself when that cycle
 * finishes.
 */
public class OpenWifiScanService extends Service  implements WifiTestCycleResultCallback {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started through an Intent.
        return null;
    }


    @Override
    public void onDestroy() {
        LogWifiPass.debug(this,"WifiService onDestroy()...");
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogWifiPass.trace(this, "WifiService onCreate()...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogWifiPass.info(this, "Starting WifiService...");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference counts as on when it was never set.
        boolean foregroundProcess = sharedPref.getBoolean("PREF_SERVICE_ON", true);
        if (!foregroundProcess) {
            LogWifiPass.info(this, "Background: service is OFF");
        } else {
            // The analytics session opened here is closed in finishedCycle.
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
            WifiEngine wifiEngine = WifiPass.getInstance().getWifiEngine();
            wifiEngine.makeWifiTestCycle(WifiPass.getInstance().getLocalData(), false, false, false, false, true, false,
                    new CommonCycleCallback(this, null));
        }
        LogWifiPass.trace(this, "WifiService before return on onStartCommand(...)");
        // If the process is killed the system does not restart the service; the next start request
        // begins a new cycle.
        return START_NOT_STICKY;
    }

    @Override
    public void finishedCycle(CycleResultCallback cycleResultCallback, List<NetworkState> networksState) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("CycleResultCallback", cycleResultCallback.name());
        FlurryAgent.logEvent("SERVICE_CYCLE_RESULT", eventParams);
        FlurryAgent.onEndSession(this);
        stopSelf();
    }

    /**
     * Per-network progress is not used here; only the end of the cycle matters.
     */
    @Override
    public void startingSingleTest(ScanResult scanResult) {

    }

    @Override
    public void finishedSingleTest(NetworkState networkState) {

    }

    @Override
    public void finishedScan(List<ScanResult> scanResult) {

    }
}
