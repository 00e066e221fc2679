package net.miridor.miridorCheckin.android.androidNotifications.downloadapk;

import net.miridor.miridorCheckin.statemachine.StateMachine;
import net.miridor.miridorCheckin.util.LogZg;

/**
 * The APK download offered by the server: its texts are static, so every instance shares them.
 * The state goes to COMPLETED when an offer has been shown, and back to WAITING_TO_START.
 */
public class DownloadApk {

	private static String downloadApkText = "";
	private static String downloadApkName = "";

	public static String getDownloadApkText() {
		return downloadApkText;
	}

	public static void setDownloadApkText(final String downloadApkText) {
		DownloadApk.downloadApkText = downloadApkText;
	}

	public static String getDownloadApkName() {
		return downloadApkName;
	}

	public static void setDownloadApkName(final String downloadApkName) {
		DownloadApk.downloadApkName = downloadApkName;
	}

	private StateMachine<DownloadApkState> stateMachine = new StateMachine<DownloadApkState>(
			DownloadApkState.WAITING_TO_START,
			new DownloadApkValidStates());

	public StateMachine<DownloadApkState> getStateMachine() {
		return this.stateMachine;
	}

	public void log(final String msg) {
		LogZg.debug(DownloadApk.class, "[DOWNLOAD_APK] " + msg);
	}

}
