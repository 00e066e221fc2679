package com.drabeza.admovilesdk.api;

/**
 * Keeps which activity of the app is in front, so that the SDK tells the
 * server of an opening only when the app comes to the front.
 */
public class VisibilityControl {

	private static boolean activityVisible;
	private static String currentActivity;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static String getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(String activity) {
		currentActivity = activity;
	}

	/**
	 * The resumed activity becomes the current one
	 * 
	 * @param activity
	 *            class name of the activity
	 */
	public static void activityResumed(String activity) {
		activityVisible = true;
		currentActivity = activity;
	}

	/**
	 * The paused activity stays the current one until another is resumed
	 * 
	 * @param activity
	 *            class name of the activity
	 */
	public static void activityPaused(String activity) {
		activityVisible = false;
	}
}
