/*
 * Pairs each of the two download states with an array holding only the other state, filled in an
 * instance initializer.
 */
package net.miridor.miridorCheckin.android.androidNotifications.downloadapk;

import net.miridor.miridorCheckin.statemachine.StateMap;

public final class DownloadApkValidStates extends StateMap<DownloadApkState> {
	{
		put(
				DownloadApkState.WAITING_TO_START,
				new DownloadApkState[] { DownloadApkState.COMPLETED });

		put(
				DownloadApkState.COMPLETED,
				new DownloadApkState[] { DownloadApkState.WAITING_TO_START });
	}
}
