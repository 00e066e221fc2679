/*
 * Dialog fragment that asks the user to connect to a chosen Wi-Fi network, runs the connection on
 * a background task and reports the outcome in follow-up dialogs. Before it is shown, the caller
 * hands in two Bundles through setData: one of network traits keyed by "wifiSecurity", "mac" and
 * "networkName", and one mapping MAC addresses to ScanResults. Both Bundles are saved and restored
 * when the fragment is recreated. Open networks get a plain connect prompt, while secured ones get
 * a password field, a show-password toggle and a sharing-level spinner. Connecting clears a stale
 * saved configuration, calls the wifi engine and logs Flurry events, and may offer to hand the
 * password to another app.
 */
package net.miridor.miridorCheckin.ui.wifiscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.drabeza.wifienginev49.InternetState;
import com.drabeza.wifienginev49.NetworkState;
import com.drabeza.wifienginev49.PasswordState;
import com.drabeza.wifienginev49.WifiUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.miridor.miridorCheckin.CommonCycleCallback;
import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.data.bean.local.networks.PrivacyLevel;
import net.miridor.miridorCheckin.util.PassEncoder;

import org.apache.commons.lang3.StringUtils;

public class ConnectionDialog extends SherlockDialogFragment
{
    /**
     * ScanResults keyed by MAC address. onConnectIntent looks up the target here using the "mac"
     * value from wifiCharacteristics, and does nothing at all if no entry is found.
     */
    private Bundle innerScanResultByMac;
    /**
     * Traits of the selected network, set by setData or restored from saved state. onCreateDialog
     * reads "wifiSecurity" from it straight away, so it has to be in place before the dialog is
     * created.
     */
    private Bundle wifiCharacteristics;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
		
        // After a configuration change the fragment is rebuilt without a call to setData, so both
        // Bundles are read back from the keys written in onSaveInstanceState. A missing key leaves
        // the current field as it is.
        if (savedInstanceState != null && savedInstanceState.getParcelable("scanResultByMac") != null) {
            innerScanResultByMac = savedInstanceState.getParcelable("scanResultByMac");
        }
        if (savedInstanceState != null && savedInstanceState.getParcelable("wifiCharacteristics") != null) {
            wifiCharacteristics = savedInstanceState.getParcelable("wifiCharacteristics");
        }
		final AlertDialog result;

		
		// The stored security value is compared with the app's own WifiSecurity enum. Any value
		// other than OPEN goes to the password branch.
		if(wifiCharacteristics.getSerializable("wifiSecurity").equals(net.miridor.miridorCheckin.data.bean.common.WifiSecurity.OPEN)){
            FlurryAgent.logEvent("CLICK_OPEN_NETWORK_INSIDE_LIST");
			final View opennetwork = inflater.inflate(R.layout.dialog_open_network, null);
			this.setNetworkName(opennetwork);
            result = builder.setView(opennetwork)
                    .setTitle(R.string.dialog_connection_title)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_connect, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            FlurryAgent.logEvent("TRY_TO_CONNECT_OPEN_NETWORK");
                            // Open networks send no password and always use the community sharing
                            // level. The AlertDialog closes itself after this click.
                            ConnectionDialog.this.onConnectIntent(null, PrivacyLevel.COMMUNITY);
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            // Dismissing through the fragment removes the DialogFragment as well,
                            // not just its window.
                            ConnectionDialog.this.dismiss();
                        }
                    }).create();
        }
		else {
            FlurryAgent.logEvent("CLICK_SECURITY_NETWORK_INSIDE_LIST");
			final View passPacket = inflater.inflate(R.layout.dialog_input_password, null);
			setNetworkName(passPacket);
            final CheckBox showPassword = (CheckBox) passPacket.findViewById(R.id.show_password);
            final EditText password = (EditText) passPacket.findViewById(R.id.dialog_input_password);
            // Prefills a password already stored locally for this MAC and selects all of it, so
            // typing replaces the text instead of appending to it.
            String thePassword = WifiPass.getInstance().getLocalData().getWifiPassword(wifiCharacteristics.getString("mac"));
            if(thePassword != null){
                password.setText(thePassword);
                password.setSelection(0, thePassword.length());
            }
            showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        // Switches between visible and hidden password input. After each change
                        // the cursor is put back at the end of the text.
                        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else{
                        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    password.setSelection(password.getText().length());
                }
            });
            result = builder.setView(passPacket)
                    .setTitle(R.string.dialog_connection_title)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_connect, new DialogInterface.OnClickListener()
                    {
                        // Left empty because the button gets its real handler in onShow, which
                        // replaces the default handling that would close the dialog on every
                        // click.
                        public void onClick(DialogInterface dialog, int id)
                        {

                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            ConnectionDialog.this.dismiss();
                        }
                    }).create();

            result.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // getButton is only usable once the dialog is shown, which is why the handler
                    // is attached here. Setting it directly on the Button overrides AlertDialog's
                    // own click handling, so the dialog stays open until result.dismiss() below.
                    Button b = result.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            EditText pass = (EditText) passPacket.findViewById(R.id.dialog_input_password);
                            Spinner privacySpinner = (Spinner) passPacket.findViewById(R.id.dialog_privacy_spinner);
                            // The spinner's displayed text is mapped back by comparing it with the
                            // localized labels. This relies on the spinner entries matching these
                            // string resources exactly.
                            String privacyLevel = privacySpinner.getSelectedItem().toString();
                            Map<String,String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("ShareType", privacyLevel);
                            FlurryAgent.logEvent("TRY_TO_CONNECT_SECURITY_NETWORK", flurryParams);
                            PrivacyLevel innerPrivacyLevel;
                            if(getString(R.string.only_me).equals(privacyLevel)){
                                innerPrivacyLevel = PrivacyLevel.ONLY_ME;
                            }
                            else if(getString(R.string.community).equals(privacyLevel)){
                                innerPrivacyLevel = PrivacyLevel.COMMUNITY;
                            }
                            else{
                                // Any label that matches neither only_me nor community falls back
                                // to FRIENDS.
                                innerPrivacyLevel = PrivacyLevel.FRIENDS;
                            }
                            String passString = pass.getText().toString();
                            // An empty field becomes null, which onConnectIntent takes to mean no
                            // new password. In that case an existing saved configuration for the
                            // network is kept, not removed.
                            ConnectionDialog.this.onConnectIntent(passString.length() == 0 ? null : passString, innerPrivacyLevel);
                            // The dialog closes right after the task starts. The task uses the
                            // activity and its own progress dialog, not this fragment's window.
                            result.dismiss();
                        }
                    });
                }
            });
		}
		
		return result;
	}
    
	@Override
	public void onStop() {
		// Tells the list screen that the dialog is no longer visible. This runs on every stop,
		// including when the activity only goes to the background.
		WifiListFragment.connectionDialogIsHidden();
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreateDialog.
		outState.putParcelable("scanResultByMac", innerScanResultByMac);
		outState.putParcelable("wifiCharacteristics", wifiCharacteristics);
	}

	/**
	 * Must be called before the fragment is shown. The Bundles are kept by reference.
	 */
	public void setData(Bundle innerScanResultByMac, Bundle networkCharacteristics){
		this.innerScanResultByMac = innerScanResultByMac;
		this.wifiCharacteristics = networkCharacteristics;
	}
	
	private void setNetworkName(View passPacket){
        TextView networkName = (TextView) passPacket.findViewById(R.id.dialog_network_name);
        networkName.setText(wifiCharacteristics.getString("networkName"));
	} 
	
	/**
     * Connect to the specified network, and remove it on AndroidConfiguration if
     * the password is to be updated
     *
     * @param password 	password for target network
     * @param privacyLevel  share network passwod with
     */
    private void onConnectIntent(final String password, final PrivacyLevel privacyLevel) {
        // The activity is null when the fragment is not attached, and then no connection is
        // attempted.
        final SherlockFragmentActivity activity = getSherlockActivity();
        if(activity != null){
        	// The password is masked in the log, and wifiCharacteristics is logged through the
        	// Bundle's toString.
        	LogWifiPass.info(this, String.format("Saving and connect to network %s; pass: ****; privacyLevel: %s", wifiCharacteristics, privacyLevel));
            final ScanResult scanResult = (ScanResult) innerScanResultByMac.getParcelable(wifiCharacteristics.getString("mac"));
            
            // Created before the task starts so that onPreExecute and both result callbacks refer
            // to the same progress dialog.
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            if (scanResult != null) {
                new AsyncTask<Void, Void, NetworkState>() {

                    protected void onPreExecute() {
                        progressDialog.setIndeterminate(true);
                        // Not cancelable, so the user cannot dismiss the spinner while the
                        // connection runs. It is closed only in onPostExecute or onCancelled, and
                        // only if the activity is still alive.
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.please_wait);
                        progressDialog.setMessage(getString(R.string.connecting,
                                wifiCharacteristics.getString("networkName")));
                        progressDialog.show();
                    }

                    @Override
                    protected NetworkState doInBackground(Void... params) {
                    	WifiManager myWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                        List<WifiConfiguration> listSavedNetworks = myWifiManager.getConfiguredNetworks();
                        if (listSavedNetworks != null) {
                            Integer idToDelete = null;
                            // Walks every saved configuration whose filtered SSID equals the
                            // target name. If several match, the last one's id wins, and only that
                            // one is handled below.
                            for (WifiConfiguration conf : listSavedNetworks) {
                                String networkSSID = WifiUtilities.filterSsid(conf);
                                boolean isTargetNetwork = networkSSID.equals(wifiCharacteristics.getString("networkName"));
                                if (isTargetNetwork) {
                                    idToDelete = conf.networkId;
                                }
                            }
                            if (idToDelete != null) {
                            	// remove the previous saved network in case of new password
                                if (password != null) {
                                    myWifiManager.removeNetwork(idToDelete);
                                }
                                myWifiManager.saveConfiguration();
                            }
                        }
                        final WifiListFragment listInstance = WifiListFragment.getInstance();
                        // Without the list fragment there is no target for the callback, so the
                        // task cancels itself and returns null. AsyncTask then calls onCancelled
                        // with that null instead of onPostExecute.
                        if(listInstance == null){
                            this.cancel(false);
                        	return null;
                        }
                        // Runs synchronously on the background thread. The callback carries the
                        // list fragment and the chosen privacy level, and the returned state
                        // drives all the later dialogs.
                        NetworkState connectionResult = WifiPass.getInstance().getWifiEngine().connect(new CommonCycleCallback(listInstance, privacyLevel), password, WifiPass.getInstance().getLocalData(), scanResult);
                        if (connectionResult.getInternetState() == InternetState.VALID_INTERNET) {
                        	LogWifiPass.info(this, String.format("Forced to connect to %s, %s, valid Internet!", connectionResult.getScanResult().SSID, connectionResult.getScanResult().BSSID));
                        } else {
                        	LogWifiPass.warn(this, String.format("Forced to connect to %s, %s, but the Internet is not valid or not tested: %s", connectionResult.getScanResult().SSID, connectionResult.getScanResult().BSSID, String.valueOf(connectionResult)));
                        }
                        return connectionResult;
                    }
                    
                    protected void onCancelled(NetworkState result) {
                        // result is null when the task cancelled itself in doInBackground, so the
                        // original ScanResult decides which event name is used.
                        // flurryConnectionResult logs nothing for a null result.
                        if(WifiUtilities.getNetworkSecurity(result != null ? result.getScanResult() : scanResult) == com.drabeza.wifienginev49.WifiSecurity.OPEN){
                            flurryConnectionResult(result, "FREEZONE_NETWORK_CONNECTION_CANCELLED");
                        }
                        else{
                            flurryConnectionResult(result, "PRIVATE_NETWORK_CONNECTION_CANCELLED");
                        }
                        // Showing a dialog on a finishing or destroyed activity would fail, so
                        // nothing visible is done in that case. isDestroyed is only called on API
                        // 17 and up.
                        if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                            return;
                        }
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        final AlertDialog alert = builder
                                .setTitle(R.string.dialog_connection_canceled_title)
                                .setMessage(R.string.dialog_connection_canceled_message)
                                .setCancelable(true)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alert.show();                    	
                    };

                    @Override
                    protected void onPostExecute(final NetworkState result) {
                        // The analytics event below is still logged when the window is gone; only
                        // the dialogs are skipped.
                        final boolean windowGone = activity.isFinishing()
                                || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
                        if (!windowGone) {
                            progressDialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(true)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                        // Unlike in onCancelled, result is non-null here, because doInBackground
                        // only returns null after cancelling itself.
                        if(WifiUtilities.getNetworkSecurity(result.getScanResult()) == com.drabeza.wifienginev49.WifiSecurity.OPEN){
                        	flurryConnectionResult(result, "FREEZONE_NETWORK_CONNECTION_RESULT");
                        }
                        else{
                        	flurryConnectionResult(result, "PRIVATE_NETWORK_CONNECTION_RESULT");
                        }
                        if (windowGone) {
                            return;
                        }
                        // Three outcomes are possible. A valid password with BAD_INTERNET shows a
                        // warning naming the SSID. A valid password with any other Internet state
                        // offers to hand the password to another app. Any password state other
                        // than VALID_PASSWORD shows a failure dialog.
                        if (result.getPasswordState() == PasswordState.VALID_PASSWORD) {
                        	if(result.getInternetState() == InternetState.BAD_INTERNET){
                				builder.setTitle(R.string.dialog_right_password_invalid_internet_title);
                				builder.setMessage(activity
                						.getString(R.string.dialog_right_password_invalid_internet_message, result.getScanResult().SSID));
                				AlertDialog alert = builder.create();
                                alert.show();
                			}else{
                                // When neither the handler app nor the store page can be resolved,
                                // the intent is null and no save offer appears.
                                final Intent intentToOpenWifiPass = makeIntentToWifiPass(activity, result.getPassword());
                                if (intentToOpenWifiPass != null) {
                                    AlertDialog.Builder createPassBuilder = new AlertDialog.Builder(activity);
                                    createPassBuilder.setTitle(activity.getString(R.string.save_pass_title))
                                            .setMessage(activity.getString(R.string.save_pass_body))
                                            .setCancelable(true)
                                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    activity.startActivity(intentToOpenWifiPass);
                                                }
                                            });
                                    AlertDialog createPassDialog = createPassBuilder.create();
                                    createPassDialog.show();
                                }
                			}
                        } else {
                        	builder.setTitle(R.string.dialog_wrong_password_title);
                        	// This branch checks the original scanResult. For an open network the
                        	// failure cannot be a wrong password, so a general connection-failure
                        	// message is shown under the same title.
                        	if(WifiUtilities.getNetworkSecurity(scanResult) == com.drabeza.wifienginev49.WifiSecurity.OPEN){
                        		builder.setMessage(activity
                                                .getString(R.string.dialog_failed_connection_message_open));
                        	}else{
                        		builder.setMessage(activity
                                    .getString(R.string.dialog_wrong_password_message));
                        	}
                			AlertDialog alert = builder.create();
                            alert.show();
                        }
                    };
                }.execute();

            }
        }
        
    }

    /**
     * Builds a view intent on a custom URI scheme that carries the password, which is trimmed
     * (null becomes empty), passed through PassEncoder, then URL-encoded as UTF-8 for the query
     * value. If some app resolves that intent, it is returned. Otherwise the method falls back to
     * an app-store details intent, and returns null if that cannot be resolved either.
     */
    private Intent makeIntentToWifiPass(final SherlockFragmentActivity activity, String pass) {
        Intent wifiPassIntentResult = null;
        if (activity != null) {
            final PackageManager packageManager = activity.getPackageManager();
            final String passForIntent = StringUtils.trimToEmpty(pass);
            try {
                final Intent createIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("wifipass:create?encoded_pass=%s", URLEncoder.encode(PassEncoder.encode(passForIntent), "UTF-8"))));
                wifiPassIntentResult = createIntent;
            } catch (UnsupportedEncodingException e) {
            }
            if (wifiPassIntentResult != null) {
                //check if there is an app that can do the job
                if (packageManager.resolveActivity(wifiPassIntentResult, 0) != null) {
                    return wifiPassIntentResult;
                }
            }
            // Reached when the custom intent could not be built or no app handles it.
            wifiPassIntentResult = null;
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drabeza.wp"));
            if (packageManager.resolveActivity(marketIntent, 0) != null) {
                wifiPassIntentResult = marketIntent;
            }
        }
        return wifiPassIntentResult;
    }

    /**
     * Sends the event with up to three parameters: the names of the installation, Internet and
     * password states, leaving out any that are null. A null result sends no event at all.
     */
    private void flurryConnectionResult(final NetworkState result, String eventName) {
        if (result != null) {
            Map<String, String> parametersMapAfterConnectionAttempt = new HashMap<String, String>();
            if (result.getInstallationState() != null) {
                parametersMapAfterConnectionAttempt.put("InstallationState", result.getInstallationState().name());
            }
            if (result.getInternetState() != null) {
                parametersMapAfterConnectionAttempt.put("InternetState", result.getInternetState().name());
            }
            if (result.getPasswordState() != null) {
                parametersMapAfterConnectionAttempt.put("PasswordState", result.getPasswordState().name());
            }
            FlurryAgent.logEvent(eventName, parametersMapAfterConnectionAttempt);
        }
    }

}
