/*
 * Runs a Wi-Fi network switch off the UI thread while a cancelable progress dialog names the
 * target SSID, then reports how it went. onPreExecute shows the dialog, doInBackground asks the
 * shared WifiEngine to connect to the given BSSID using the scan list and encrypted password, and
 * onPostExecute closes the dialog, records an Apsalar event and a stats page, and shows a success
 * or failure alert. Only the success alert's button goes on to NetworkActivity.openPortal().
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;

import com.apsalar.sdk.Apsalar;

import java.util.List;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.util.DialogHelper;
import net.miridor.miridorCheckin.wifi.WifiEngine;

/**
 * Asynchronous task that confirms network connection before openning the captive portal.
 *
 */
public class ConfirmConnectionDialog extends AsyncTask<Void, Void, Boolean> {
    private NetworkActivity networkActivity;
    private ProgressDialog progressDialog;
    private String bssid;
    private String ssid;
    private List<ScanResult> networkScanList;
    private String encryptedPassword;

    public ConfirmConnectionDialog(NetworkActivity networkActivity, String bssid, String ssid, List<ScanResult> networkScanList, String encryptedPassword) {
        this.networkActivity = networkActivity;
        this.bssid = bssid;
        this.ssid = ssid;
        this.networkScanList = networkScanList;
        this.encryptedPassword = encryptedPassword;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The two true flags make the dialog indeterminate and cancelable; cancelling it runs the
        // listener below, which is the only place this task is cancelled.
        this.progressDialog = ProgressDialog.show(this.networkActivity, "", this.networkActivity.getString(R.string.networkList_ChooseNetworkConnecting, this.ssid), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // With cancel(true) the worker thread may be interrupted, and AsyncTask then calls
                // onCancelled instead of onPostExecute, so no result alert appears; the engine is
                // also told to drop its pending network change.
                ConfirmConnectionDialog.this.cancel(true);
                WifiEngine wifiEngine = ZonaGratis.getWifiEngine();
                wifiEngine.cancelChangeConnectedNetworkTo();
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on a worker thread; the Boolean returned here is what onPostExecute receives.
        return ZonaGratis.getWifiEngine().changeConnectedNetworkTo(this.bssid, this.networkScanList, this.encryptedPassword);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Closes the progress dialog before either alert is shown, so the two never overlap.
        this.progressDialog.cancel();

        // The null check avoids unboxing a null Boolean; null and false both take the failure
        // branch.
        if (result != null && result) {
            // Any exception from the analytics call is swallowed so tracking cannot stop the alert
            // below from appearing.
            try {
                Apsalar.event("View Network ConnectionSuccess");
            } catch (Exception e) {
            }
            ZonaGratis.getStats().trackPage(Pages.CONNECTED_SUCCESSFUL_DIALOG);
            DialogHelper.showAlert(this.networkActivity, this.networkActivity.getString(R.string.networkList_ChooseNetworkSuccess, this.ssid), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The portal opens only once the user presses the success alert's button.
                    networkActivity.openPortal();
                }
            });
        } else {
            try {
                Apsalar.event("View Network ConnectionFailure");
            } catch (Exception e) {
            }
            ZonaGratis.getStats().trackPage(Pages.UNABLE_TO_CONNECT_DIALOG);
            DialogHelper.showAlert(this.networkActivity, this.networkActivity.getString(R.string.networkList_ChooseNetworkFailed, this.ssid));
        }
    }

    /**
     * Only defers to AsyncTask; the connection attempt is stopped in the progress dialog's cancel
     * listener.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
