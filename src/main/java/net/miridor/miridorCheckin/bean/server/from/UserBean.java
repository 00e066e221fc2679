/*
 * Read-only server reply with a session id and a new-user flag; until filled, the id reads null
 * and the flag false.
 */
package net.miridor.miridorCheckin.bean.server.from;

@SuppressWarnings("unused")
public class UserBean extends CommonBean {
	private String session_id;
	private boolean is_new_user;

	public String getSession_id() {
		return session_id;
	}

	public boolean isIs_new_user() {
		return is_new_user;
	}

	@Override
	public String toString() {
		return "UserBean{" + super.toString() +
				", session_id='" + session_id + '\'' +
				", is_new_user=" + is_new_user +
				'}';
	}

}
