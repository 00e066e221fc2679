/*
 * Read-only holder for a server reply about an APK download: a has_message flag, notification
 * title and content, an internal message, and the APK name and URL. Nothing here assigns the
 * fields, so until they are filled elsewhere the flag reads false and the strings null. toString
 * prefixes CommonBean's text before the fields.
 */
package net.miridor.miridorCheckin.bean.server.from;

@SuppressWarnings("unused")
public class DownloadApkBean extends CommonBean {

	private boolean has_message;
	private String internal_message;
	private String notification_title;
	private String notification_content;
	private String apk_name;
	private String apk_url;

	public boolean isHas_message() {
		return has_message;
	}

	public String getNotification_title() {
		return notification_title;
	}

	public String getNotification_content() {
		return notification_content;
	}

	public String getInternal_message() {
		return internal_message;
	}

	public String getApk_name() {
		return apk_name;
	}

	public String getApk_url() {
		return apk_url;
	}

	@Override
	public String toString() {
		return "InfoMessageBean{" + super.toString() +
				"has_message=" + has_message +
				", notification_title='" + notification_title + '\'' +
				", notification_content='" + notification_content + '\'' +
				", internal_message='" + internal_message + '\'' +
				", apk_name='" + apk_name + '\'' +
				", apk_url='" + apk_url + '\'' +
				'}';
	}

}
