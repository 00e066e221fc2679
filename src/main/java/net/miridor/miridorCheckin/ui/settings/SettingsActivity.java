package net.miridor.miridorCheckin.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.drabeza.admovilesdk.HermesAPI;

import net.miridor.miridorCheckin.LogWifiPass;
import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;

/**
 * Settings screen: edits the preferences the application reads (res/xml/settings). A change of
 * the background scan or of its interval re-arms the alarms at once.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private final HermesAPI hermesAPI = new HermesAPI();

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume()
    {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        this.hermesAPI.onResume(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause()
    {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();

        this.hermesAPI.onPause(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        if ("PREF_SERVICE_ON".equals(key) || "PREF_UPDATE_INTERVAL".equals(key))
        {
            LogWifiPass.info(this, "Setting " + key + " changed, setting the alarms up again");
            WifiPass.getInstance().setupAlarms(this);
        }
    }
}
