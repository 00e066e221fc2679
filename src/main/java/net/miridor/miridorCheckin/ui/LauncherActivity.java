/*
 * Acts as a trampoline: onCreate starts HolderActivity and calls finish at once, then still runs
 * app start-up and initializes the ad and push SDK in the same call. When the launch intent
 * carries a push id, it reports the open on a new thread. The SDK lifecycle hooks are forwarded
 * from onResume, onPause and onDestroy.
 */
package net.miridor.miridorCheckin.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.drabeza.admovilesdk.HermesAPI;
import com.drabeza.admovilesdk.api.Hermes;
import com.drabeza.admovilesdk.main.AdDrabezaSDK;
import com.drabeza.admovilesdk.services.AdDrabezaGCMIntentService;

import java.util.Properties;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;

/**
 * Entry point of the application: opens the main screen and initializes the ad/push SDK.
 */
public class LauncherActivity extends Activity
{

    private final HermesAPI hermesAPI = new HermesAPI();

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /*
         * Opens the main screen and closes the launcher.
         */
        final Intent intent = new Intent(this, HolderActivity.class);
        startActivity(intent);
        // finish only schedules the end of this activity, so the code below still runs before it
        // is destroyed.
        finish();

        WifiPass.getInstance().onBootAndAppOpening();

        final AdDrabezaSDK admovile = new AdDrabezaSDK();
        final Properties props = new Properties();

        // The SDK receives the notification icon's resource id as a decimal string.
        props.setProperty("NOTIFICATION_ICON", String.valueOf(R.drawable.icon_notification_app));

        admovile.init(this, props, getString(R.string.HERMES_APPLICATION_ID), getString(R.string.SENDER_ID), WifiPass.getInstance().isDebugMode());

        /*
         * Opened from a push notification: tells the ad server.
         */
        final String pushId = getIntent().getStringExtra(AdDrabezaGCMIntentService.EXTRA_PUSH_ID);
        // The push id is present only when the launch came from a push; otherwise nothing is
        // reported.
        if (pushId != null)
        {
            final Hermes hermes = new Hermes(this);
            // Runs on its own thread so onCreate does not wait for pushOpen; hermes is final so
            // the runnable can capture it.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    hermes.pushOpen(pushId);
                }
            }).start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume()
    {
        super.onResume();

        this.hermesAPI.onResume(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onPause()
    {
        super.onPause();

        this.hermesAPI.onPause(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.hermesAPI.onDestroy((ActivityManager) LauncherActivity.this.getSystemService(ACTIVITY_SERVICE), this);
    }
}
