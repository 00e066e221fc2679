package net.miridor.miridorCheckin.android.androidNotifications.downloadapk;

/**
 * Two states for the APK download notification; each may move only to the other.
 */
public enum DownloadApkState {
	COMPLETED, WAITING_TO_START //top be started
}
