/*
 * Carries app data reported by the server: a URL version value and four counts, all held as
 * strings. The class has getters only and never assigns its fields, so they stay null until filled
 * from outside. toString appends them directly after CommonBean's text.
 */
package net.miridor.miridorCheckin.bean.server.from;

@SuppressWarnings("unused")
public class AppInfoBean extends CommonBean {
	private String current_url_version;
	private String num_open_wifi;
	private String num_total_wifi;
	private String num_users;
	private String num_wifi_with_keys;

	public String getCurrent_url_version() {
		return current_url_version;
	}

	public String getNum_users() {
		return num_users;
	}

	public String getNum_wifi_with_keys() {
		return num_wifi_with_keys;
	}

	public String getNum_open_wifi() {
		return num_open_wifi;
	}

	public String getNum_total_wifi() {
		return num_total_wifi;
	}

	@Override
	public String toString() {
		return "AppInfoBean{" + super.toString() +
				"current_url_version='" + current_url_version + '\'' +
				", num_open_wifi='" + num_open_wifi + '\'' +
				", num_total_wifi='" + num_total_wifi + '\'' +
				", num_users='" + num_users + '\'' +
				", num_wifi_with_keys='" + num_wifi_with_keys + '\'' +
				'}';
	}

}
