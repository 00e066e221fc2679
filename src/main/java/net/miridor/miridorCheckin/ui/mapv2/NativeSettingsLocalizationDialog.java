/*
 * Checks whether the device's network or GPS location provider is switched off and, if so, shows a
 * dialog offering to open the system location settings. The public method gets the LocationManager
 * from the given activity and asks the private check. Only when that check reports a disabled
 * provider does it log an analytics event and build the dialog. A null activity makes the call do
 * nothing.
 */
package net.miridor.miridorCheckin.ui.mapv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import java.util.List;

import net.miridor.miridorCheckin.R;

public class NativeSettingsLocalizationDialog {

    public void checkIfWeCanRunLocalization(final SherlockFragmentActivity activity) {
        if (activity != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (localizationIsDisabled(locationManager)) {
                FlurryAgent.logEvent("ACCESS_ENABLE_LOCATION_SOURCE_POPUP");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.native_localization_dialog_title)
                        .setMessage(R.string.native_localization_dialog_body)
                        .setCancelable(true)
                        .setPositiveButton(R.string.native_localization_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FlurryAgent.logEvent("OPEN_ANDROID_LOCATION_SOURCE_SETTINGS");
                                // The settings screen is started from the passed activity, so Back
                                // returns the user to it. Whether location was turned on is not
                                // checked again here.
                                activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }



    /**
     * Reports disabled when at least one of the network or GPS providers exists on the device but
     * is switched off. getProviders(false) lists enabled and disabled providers alike, so a
     * provider missing from that list is ignored. Example: a device with no GPS and network
     * location on gives false, while one with GPS on and network location off gives true.
     */
    private boolean localizationIsDisabled(LocationManager service) {
        boolean disabled = false;
        List<String> providers = service.getProviders(false);
        boolean networkProviderDisabled =   providers.contains(LocationManager.NETWORK_PROVIDER) &&
                                            !service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProviderDisabled =       providers.contains(LocationManager.GPS_PROVIDER) &&
                                            !service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkProviderDisabled || gpsProviderDisabled) {
            disabled = true;
        }
        return disabled;
    }

}
