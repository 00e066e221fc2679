/*
 * Lifecycle hooks that an app calls from its activities to track the foreground activity through
 * VisibilityControl. When an activity resumes while none is visible, they send an "initialize"
 * open request to the ad server on a background thread.
 */
package com.drabeza.admovilesdk;

import android.app.Activity;
import android.app.ActivityManager;

import com.drabeza.admovilesdk.api.Hermes;
import com.drabeza.admovilesdk.api.VisibilityControl;

import java.util.List;

public class HermesAPI {

	public void onResume(Activity context) {
		final Activity activity = context;
		// The request is sent only when no activity was visible and the recorded current activity
		// is this one or none.
		if (!VisibilityControl.isActivityVisible()) {
			if (activity.getClass().getName() == VisibilityControl
					.getCurrentActivity()
					|| VisibilityControl.getCurrentActivity() == null) {

				final Hermes hermes = new Hermes(activity);

				Runnable r = new Runnable() {

					@Override
					public void run() {
						hermes.open("initialize");

					}
				};

				// Hermes.open does network work, so it runs off the calling thread, and its result
				// is dropped.
				Thread thread = new Thread(r);
				thread.start();
			}
		}
		// The resume is recorded after the check, so the check sees the state from before it.
		VisibilityControl.activityResumed(activity.getClass().getName());
	}

	public void onPause(Object context) {
		final Object activity = context;
		VisibilityControl.activityPaused(activity.getClass().getName());
	}

	// Clears the current activity when the last activity of the task is destroyed
	public void onDestroy(ActivityManager activityManager, Object context) {
		final Object activity = context;
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
				.getRunningTasks(10);
		// Only the first of up to 10 running tasks is checked, and the current activity is cleared
		// only when that task holds just this activity.
		if (taskInfo.get(0).numActivities == 1
				&& taskInfo.get(0).topActivity.getClassName().equals(
						activity.getClass().getName()))
			VisibilityControl.setCurrentActivity(null);
	}
}
