/*
 * Read-only server message made of a has_message flag, a title, an integer message_type, content
 * and an internal message. Until filled, the flag reads false, message_type reads 0 and the
 * strings read null. Nothing in the class interprets message_type's values, and toString builds on
 * CommonBean's text.
 */
package net.miridor.miridorCheckin.bean.server.from;

@SuppressWarnings("unused")
public class InfoMessageBean extends CommonBean {

	private boolean has_message;
	private String notification_title;
	private int message_type;
	private String notification_content;
	private String internal_message;

	public boolean isHas_message() {
		return has_message;
	}

	public String getNotification_title() {
		return notification_title;
	}

	public int getMessage_type() {
		return message_type;
	}

	public String getNotification_content() {
		return notification_content;
	}

	public String getInternal_message() {
		return internal_message;
	}

	@Override
	public String toString() {
		return "InfoMessageBean{" + super.toString() +
				"has_message=" + has_message +
				", notification_title='" + notification_title + '\'' +
				", message_type=" + message_type +
				", notification_content='" + notification_content + '\'' +
				", internal_message='" + internal_message + '\'' +
				'}';
	}

}
