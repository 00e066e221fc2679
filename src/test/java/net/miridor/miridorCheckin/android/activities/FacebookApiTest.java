package net.miridor.miridorCheckin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.MarketBillingStore;

/**
 * Facebook sharing of the older version on the old Facebook SDK's stand-in, which has no
 * sign-in service: sign-in fails, and the wall post ends in its error path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZgApplication.class)
public class FacebookApiTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        SettingsActivityTest.freshOlderVersion();
        MarketBillingStore.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // The screen's start-up task done (it makes the billing the screen tears down).
        assertTrue(runUntil(() -> activity.onCreateAlreadyExecuted.get()));
    }

    @After
    public void tearDown() {
        activity.flagIt();
        controller.pause().stop().destroy();
        // The engines of this test's older version stop: the next test makes a new one.
        if (ZonaGratis.getInstance().isReady()) {
            ZonaGratis.getInstance().terminate();
        }
        runUntil(() -> false, 300);
    }

    @Test
    public void postingToTheWallWithoutSignInEndsInTheErrorToast() {
        ZonaGratis.getFacebookApi().postIntoUserWall(activity);

        assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.fbUserPostToWallPostingToastError), ShadowToast.getTextOfLatestToast());
        assertFalse(ZonaGratis.getActivityStarted().get());
    }

    private boolean runUntil(BooleanSupplier done) {
        return runUntil(done, 20000);
    }

    private boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }
}
