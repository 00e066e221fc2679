/*
 * The host's start of the app (the README's second command): starts the stand-in servers,
 * launches the manifest's LAUNCHER activity as Android would, writes a PNG of each screen shown
 * into target/screens/ and follows it (the main looper runs) until it starts the next activity,
 * which is followed the same way; activities that finished are destroyed, and the app's task is
 * reported to ActivityManager.getRunningTasks as Android reports it. At the end it leaves the app
 * with back on the last screen. -Dscreen=<activity class> (".ui.HolderActivity" or the full name)
 * opens that manifest activity instead. It asserts nothing; its name keeps it out of the test run:
 *
 *     mvn -B test -Dtest=host.StartApp [-Dscreen=...]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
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
import java.util.ArrayList;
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

    /** Time the main looper is run for after each start before its screen is written, for the app's worker threads. */
    private static final long RUN_MS = 3000;

    /** Time a screen is followed at most until it starts the next activity. */
    private static final long FOLLOW_MS = 15000;

    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));

    private int shown;

    /** The app's task: the activities started and not yet destroyed, the top one last. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();

    @Test
    public void start() throws Exception {
        StubServer.start();
        screens.mkdirs();

        Application app = RuntimeEnvironment.getApplication();
        MarketBillingStore.install(app);
        Intent intent = firstIntent(app, System.getProperty("screen", ""));
        ActivityController<? extends Activity> previous = null;

        for (int i = 0; intent != null && i < MAX_SCREENS; i++) {
            if (previous != null) {
                previous.pause().stop();
                destroyIfFinished(previous);
            }
            Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            log("starting " + clazz.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(clazz, intent);
            task.add(controller);
            reportTask(app);
            controller.setup();
            runLooper(app, RUN_MS);
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                log(clazz.getSimpleName() + " finished at once");
            } else {
                writeScreen(activity);
                runLooper(app, FOLLOW_MS);
            }
            previous = controller;
            intent = shadowOf(app).getNextStartedActivity();
        }
        log(shown + " screen(s) written to " + screens.getAbsolutePath());
        if (previous != null && !previous.get().isFinishing()) {
            log("back on " + previous.get().getClass().getSimpleName());
            previous.get().onBackPressed();
            runLooper(app, RUN_MS);
            if (shadowOf(app).peekNextStartedActivity() != null) {
                log("back started " + shadowOf(app).getNextStartedActivity().getComponent().getClassName() + " (not followed)");
            }
        }
        if (previous != null && previous.get().isFinishing()) {
            previous.pause().stop();
            destroyIfFinished(previous);
        }
        log(task.isEmpty() ? "left the app" : task.size() + " activity(ies) still open");
    }

    /** Destroys a stopped activity that finished, as Android does; the task still holds it meanwhile. */
    private void destroyIfFinished(ActivityController<? extends Activity> controller) {
        if (controller.get().isFinishing()) {
            controller.destroy();
            task.remove(controller);
            reportTask(RuntimeEnvironment.getApplication());
        }
    }

    /** Reports the app's task to ActivityManager.getRunningTasks as Android does (none once it is empty). */
    private void reportTask(Application app) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (!task.isEmpty()) {
            ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
            info.baseActivity = new ComponentName(app, task.get(0).get().getClass());
            info.topActivity = new ComponentName(app, task.get(task.size() - 1).get().getClass());
            info.numActivities = task.size();
            info.numRunning = task.size();
            tasks.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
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

    /**
     * Runs the main looper's due tasks for the given time of its clock while the app's threads
     * (server calls) answer, and stops early once an activity is started.
     */
    private static void runLooper(Application app, long millis) throws InterruptedException {
        for (long run = 0; run < millis && shadowOf(app).peekNextStartedActivity() == null; run += 100) {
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
