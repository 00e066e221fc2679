package net.miridor.miridorCheckin.android.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.util.DialogHelper;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * Common functions available on Java side, called from HTML/JavaScript code.
 *
 */
abstract class CommonJavascriptInterface {
    private Activity activity;

    CommonJavascriptInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * Show message with OK button!
     *
     * @param msg to be shown
     */
    @SuppressWarnings("unused")
    public void showDialog(String msg) {
        DialogHelper.showAlert(this.activity, msg);
    }

    /**
     * This method let us call functions on Android part and run it directly on the Java side!
     *
     * @param action a String with the action to be performed.
     * @param paramsInJson a String with the params in JSON format
     * @param showDialogIfNeedUpdate boolean flag indicating if we should show the 'Get new version'
     *                               dialog to go to Market.
     */
    @SuppressWarnings({"unused"})
    public void doActionOnAndroid(final String action, String paramsInJson, boolean showDialogIfNeedUpdate) {
        Map<String, String> params = new HashMap<String, String>();

        if (paramsInJson != null && !"".equals(paramsInJson)) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> parsed = gson.fromJson(paramsInJson, type);
                if (parsed != null) {
                    params = parsed;
                }
            } catch (JsonParseException e) {
                LogZg.error(CommonJavascriptInterface.class, "Error on action " + action + " invalid params: " + paramsInJson, e);
            }
        }

        if ("generalClickTrack".equals(action)) {
            ZonaGratis.getStats().generalClickTrack(params.get("objName"));
        } else if ("iconClickTrack".equals(action)) {
            ZonaGratis.getStats().iconClickTrack(params.get("name"));
        } else if (!doAction(action, params)) {
            if (!showDialogIfNeedUpdate) {
                LogZg.debug(CommonJavascriptInterface.class, "Ignoring unknown action " + action + " with parameters " + paramsInJson);
            } else {
                LogZg.debug(CommonJavascriptInterface.class, "Action not found! Showing a dialog to go to Android Market...");

                DialogHelper.showAlert(this.activity, this.activity.getString(R.string.outdatedVersion), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String url = activity.getString(R.string.androidMarket);

                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        Uri uri = Uri.parse(url);
                        intent.setData(uri);

                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            LogZg.error(CommonJavascriptInterface.class, "" + e, e);
                            DialogHelper.showAlert(activity, activity.getString(R.string.webNotFound, url));
                        }
                    }
                });
            }
        }
    }

    /**
     * Dummy JS interface method.
     *
     * Concrete classes should implement this method to respond accordingly to requested action.
     *
     * @param action a String with the action to be performed.
     * @param params a Map of params indexed by name.
     * @return boolean indicating if requested action was performed or not.
     */
    public abstract boolean doAction(String action, Map<String, String> params);
}
