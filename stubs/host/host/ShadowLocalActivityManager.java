/*
 * Host part for embedded activities: Robolectric cannot launch an activity inside another through
 * android.app.LocalActivityManager (ActivityThread.startActivityNow needs the system's package
 * manager), so this shadow launches each embedded activity with Robolectric's ActivityController
 * and moves it through the lifecycle the manager is given (dispatchCreate, dispatchResume,
 * dispatchPause, dispatchStop, dispatchDestroy), keeping its saved state as the manager does.
 * Used by the map of old Android versions (ui.mapv1.maphack.LocalActivityManagerFragment); tests
 * name it in @Config(shadows = ...).
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Walks one ActivityController per id, step by step, to the state last dispatched. The finishing
 * flags of dispatchPause and dispatchDestroy go unused here, unlike the platform manager.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

    private static final int INITIALIZING = 0;
    private static final int CREATED = 1;
    private static final int STARTED = 2;
    private static final int RESUMED = 3;
    private static final int DESTROYED = 4;

    /** One embedded activity and the state it has reached. */
    private static final class Embedded {
        final ActivityController<? extends Activity> controller;
        int state = INITIALIZING;
        boolean stopped;

        Embedded(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    private final Map<String, Embedded> embedded = new LinkedHashMap<String, Embedded>();

    private Bundle savedStates;

    private int state = INITIALIZING;

    /**
     * The parent and singleMode are dropped. Starting another id therefore never pauses the
     * activity resumed before, as Android's single mode does.
     */
    @Implementation
    protected void __constructor__(Activity parent, boolean singleMode) {
    }

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // An id already started keeps its activity whatever intent is passed now, while Android's
        // manager relaunches it when the intent differs.
        Embedded e = embedded.get(id);
        if (e == null) {
            Class<? extends Activity> clazz;
            try {
                clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException("no activity " + intent.getComponent(), ex);
            }
            e = new Embedded(Robolectric.buildActivity(clazz, intent));
            embedded.put(id, e);
        }
        moveTo(id, e, state);
        return e.controller.get().getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        Embedded e = embedded.get(id);
        return e != null ? e.controller.get() : null;
    }

    @Implementation
    protected void dispatchCreate(Bundle state) {
        savedStates = state;
        moveAll(CREATED);
    }

    @Implementation
    protected Bundle saveInstanceState() {
        Bundle states = new Bundle();
        for (Map.Entry<String, Embedded> entry : embedded.entrySet()) {
            Bundle one = new Bundle();
            entry.getValue().controller.saveInstanceState(one);
            states.putBundle(entry.getKey(), one);
        }
        return states;
    }

    @Implementation
    protected void dispatchResume() {
        moveAll(RESUMED);
    }

    @Implementation
    protected void dispatchPause(boolean finishing) {
        moveAll(STARTED);
    }

    @Implementation
    protected void dispatchStop() {
        moveAll(CREATED);
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        moveAll(DESTROYED);
        embedded.clear();
    }

    private void moveAll(int target) {
        state = target;
        for (Map.Entry<String, Embedded> entry : embedded.entrySet()) {
            moveTo(entry.getKey(), entry.getValue(), target);
        }
    }

    private void moveTo(String id, Embedded e, int target) {
        ActivityController<? extends Activity> c = e.controller;
        if (e.state == INITIALIZING && target >= CREATED) {
            c.create(savedStates != null ? savedStates.getBundle(id) : null);
            e.state = CREATED;
        }
        if (target == DESTROYED) {
            if (e.state == RESUMED) {
                c.pause();
                e.state = STARTED;
            }
            if (e.state == STARTED) {
                c.stop();
            }
            if (e.state != INITIALIZING) {
                c.destroy();
            }
            e.state = DESTROYED;
            return;
        }
        if (e.state == RESUMED && target < RESUMED) {
            c.pause();
            e.state = STARTED;
        }
        if (e.state == STARTED && target < STARTED) {
            c.stop();
            e.state = CREATED;
            e.stopped = true;
        }
        if (e.state == CREATED && target >= STARTED) {
            if (c.get().isFinishing()) {
                return;
            }
            if (e.stopped) {
                c.restart();
            } else {
                c.start().postCreate(null);
            }
            e.state = STARTED;
        }
        if (e.state == STARTED && target == RESUMED) {
            c.resume();
            e.state = RESUMED;
        }
    }
}
