/*
 * The host's start of the app (the README's second command): starts the stand-in servers,
 * launches the manifest's LAUNCHER activity as Android would, follows each activity it starts,
 * lets the main looper run and writes a PNG of each screen shown into target/screens/.
 * -Dscreen=<activity class> (".ui.HolderActivity" or the full name) opens that manifest activity
 * instead. It asserts nothing; its name keeps it out of the test run:
 *
 *     mvn -B test -Dtest=host.StartApp [-Dscreen=...]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Activities followed at most, in case each starts another. */
    private static final int MAX_SCREENS = 10;

    /** Real time the main looper is run for after each start, for the app's worker threads. */
    private static final long RUN_MS = 3000;

    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));

    private int shown;

    @Test
    public void start() throws Exception {
        StubServer.start();
        screens.mkdirs();

        Application app = RuntimeEnvironment.getApplication();
        MarketBillingStore.install(app);
        Intent intent = firstIntent(app, System.getProperty("screen", ""));
        ActivityController<? extends Activity> previous = null;

        for (int i = 0; intent != null && i < MAX_SCREENS; i++) {
            if (previous != null && !previous.get().isFinishing()) {
                previous.pause().stop();
            }
            Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            log("starting " + clazz.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(clazz, intent).setup();
            runLooper();
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                log(clazz.getSimpleName() + " finished at once");
            } else {
                writeScreen(activity);
            }
            previous = controller;
            intent = shadowOf(app).getNextStartedActivity();
        }
        log(shown + " screen(s) written to " + screens.getAbsolutePath());
    }

    /** The LAUNCHER activity of the manifest, or the one named by -Dscreen. */
    private static Intent firstIntent(Application app, String screen) {
        if (screen.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("the manifest declares no LAUNCHER activity");
            }
            return launcher.setClassName(app, found.get(0).activityInfo.name);
        }
        String name = screen.startsWith(".") ? app.getPackageName() + screen : screen;
        return new Intent().setClassName(app, name);
    }

    /** Runs the main looper's due tasks while the app's threads (server calls) answer. */
    private static void runLooper() throws InterruptedException {
        long end = System.currentTimeMillis() + RUN_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private void writeScreen(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shown++;
        File file = new File(screens, String.format("%02d-%s.png", shown, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log("screen " + file.getPath());
    }

    private static void log(String message) {
        Log.i("StartApp", message);
        System.out.println("StartApp: " + message);
    }
}
