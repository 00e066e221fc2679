package com.drabeza.admovilesdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.drabeza.admovilesdk.main.AdDrabezaSDK;

import host.AdServer;
import host.StubServer;

import java.util.Properties;

import net.miridor.miridorCheckin.background.GCMReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** GCM intents reach the app's GCMReceiver, which hands them to the SDK's service; the service tells the ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdDrabezaGCMIntentServiceTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** GCM delivers an intent to the app's GCMReceiver, which starts the service it names; that service runs it. */
    private AdServer.Device deliver(String applicationId, Intent gcmIntent) throws InterruptedException {
        // as LauncherActivity gives it: the icon of the push notifications
        Properties properties = new Properties();
        properties.setProperty("NOTIFICATION_ICON", String.valueOf(net.miridor.miridorCheckin.R.drawable.icon_notification_app));
        new AdDrabezaSDK().init(app, properties, applicationId, "sender-1", true);
        // the SDK's first start tells the ad server of the install (on its own thread)
        long end = System.nanoTime() + 20000L * 1000000L;
        while (device(applicationId) == null || !device(applicationId).installed) {
            assertTrue("no install reached the ad server", System.nanoTime() < end);
            Thread.sleep(20);
        }
        // GCM's ordered broadcast, handed to the app's GCMReceiver (the older version's receiver of the
        // same actions, which blocks the main thread under the test runner, is not the one tested here)
        GCMReceiver receiver = new GCMReceiver();
        receiver.setPendingResult(ReflectionHelpers.<BroadcastReceiver.PendingResult>callStaticMethod(ShadowBroadcastPendingResult.class, "create",
            ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, true)));
        receiver.onReceive(app, gcmIntent);
        shadowOf(Looper.getMainLooper()).idle();
        // (the SDK's init asked the GCM service to register first)
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && started.getComponent() == null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the receiver started no service", started);
        assertEquals(AdDrabezaGCMIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildIntentService(AdDrabezaGCMIntentService.class, started).create().handleIntent();
        return device(applicationId);
    }

    private static AdServer.Device device(String applicationId) {
        for (AdServer.Device device : AdServer.devices().values()) {
            if (applicationId.equals(device.applicationId)) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void pushMessageReachesTheServiceAndItsReceiptTheAdServer() throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("message", "A free zone near you");
        AdServer.Device device = deliver("app-gcm-message", message);
        assertTrue(device.events.toString(), device.events.contains("push_received"));
    }

    @Test
    public void registrationSendsThePushTokenToTheAdServer() throws Exception {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        registration.putExtra("registration_id", "token-42");
        AdServer.Device device = deliver("app-gcm-registration", registration);
        assertEquals("token-42", device.pushToken);
    }
}
