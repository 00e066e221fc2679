/*
 * An example of the two ad SDKs' public calls that the app itself does not make, against their
 * stand-in servers (FreeZoneServer for com.drabeza.freezone.FreeZoneSDK, AdServer for
 * com.drabeza.admovilesdk.api.Hermes): it makes each call once and prints what came back. It
 * asserts nothing; its name keeps it out of the test run:
 *
 *     mvn -B test -Dtest=host.SdkExample
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.drabeza.admovilesdk.api.Hermes;
import com.drabeza.admovilesdk.main.AdDrabezaSDK;
import com.drabeza.freezone.FreeZoneInitCallback;
import com.drabeza.freezone.FreeZoneRequestAdCallback;
import com.drabeza.freezone.FreeZoneSDK;
import com.drabeza.freezone.FreeZoneSimpleCallback;
import com.drabeza.freezone.InitResult;
import com.drabeza.freezone.bean.RequestAdResultBean;
import com.google.gson.Gson;

import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {

    private static final String APP_UUID = "example-app";
    private static final String SECRET_KEY = "example-secret";

    /** What the FreeZone SDK's callbacks answered, in turn (they come from its AsyncTasks). */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
    private RequestAdResultBean ad;

    @Test
    public void calls() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // every Android device has an ANDROID_ID (the FreeZone SDK's device id), Robolectric's none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));

        FreeZoneSDK.init(app, APP_UUID, SECRET_KEY, new FreeZoneInitCallback() {
            public void onInitResult(InitResult result) {
                answers.add(result);
            }
        });
        print("FreeZoneSDK.init", await());
        FreeZoneSDK.requestAnAd(app, APP_UUID, SECRET_KEY, "example-campaign", adCallback(), false);
        print("FreeZoneSDK.requestAnAd (no view)", await());
        FreeZoneSDK.requestAnAd(app, APP_UUID, SECRET_KEY, "example-campaign", adCallback(), true);
        print("FreeZoneSDK.requestAnAd (view)", await());
        FreeZoneSDK.registerShownAd(ad, simpleCallback());
        print("FreeZoneSDK.registerShownAd", await() + " (the server counts " + FreeZoneServer.shown(ad.getRequest_id()) + " showing)");
        FreeZoneSDK.registerClickAd(ad, simpleCallback());
        print("FreeZoneSDK.registerClickAd", await() + " (the server counts " + FreeZoneServer.clicks(ad.getRequest_id()) + " click)");

        // Hermes calls answer at once; AdDrabezaSDK.init (as LauncherActivity calls it) points it at the server
        new AdDrabezaSDK().init(app, new Properties(), "example-app", "example-sender", true);
        Hermes hermes = new Hermes(app);
        print("Hermes.feedback", hermes.feedback(9, 10, "user@example.com", "Works well", null));
        print("Hermes.billingGet", hermes.billingGet("7"));
        print("Hermes.billingPost", hermes.billingPost("7", "inapp", "EUR", 0.99, "receipt", "purchase", "none"));
        print("Hermes.profile", hermes.profile(7));
        print("Hermes.banner", hermes.banner("en_US", "json"));
        print("Hermes.click", hermes.click("en_US", "json", "example-campaign"));
    }

    private FreeZoneRequestAdCallback adCallback() {
        return new FreeZoneRequestAdCallback() {
            public void onRequestAdResultSuccess(View appsView, RequestAdResultBean result) {
                ad = result;
                Drawable banner = appsView == null ? null : appsView.getBackground();
                answers.add(result + (banner == null ? "" : ", a view with a banner of " + banner.getIntrinsicWidth() + "x" + banner.getIntrinsicHeight()));
            }

            public void onRequestAdResultError(Error error) {
                answers.add(error);
            }
        };
    }

    private FreeZoneSimpleCallback simpleCallback() {
        return new FreeZoneSimpleCallback() {
            public void callback(boolean success) {
                answers.add(success);
            }
        };
    }

    /** The next answer, while the main looper runs (requestAnAd answers on it); none after 15 s. */
    private Object await() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Object answer = answers.poll(100, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        return "no answer";
    }

    private static void print(String call, Object answer) {
        System.out.println("SdkExample: " + call + " -> " + (answer == null || answer instanceof String || answer instanceof Boolean || answer instanceof Enum
                ? answer : new Gson().toJson(answer)));
    }
}
