/*
 * Server reply holding WifiBean's six string fields without coordinates. Unlike WifiBean, the
 * getters return the fields unchanged, so a null passes through and the MAC is not lowercased.
 * toString lists the fields in alphabetical order after CommonBean's text.
 */
package net.miridor.miridorCheckin.bean.server.from;

@SuppressWarnings("unused")
public class ShareWifiResultBean extends CommonBean {

	private String ssid;
	private String mac;
	private String status;
	private String password;
	private String crypt_type;
	private String owner_list;

	public String getSsid() {
		return ssid;
	}

	public String getMac() {
		return mac;
	}

	public String getStatus() {
		return status;
	}

	public String getPassword() {
		return password;
	}

	public String getCrypt_type() {
		return crypt_type;
	}

	public String getOwner_list() {
		return owner_list;
	}

	@Override
	public String toString() {
		return "ShareWifiResultBean{" + super.toString() +
				", crypt_type='" + crypt_type + '\'' +
				", mac='" + mac + '\'' +
				", owner_list='" + owner_list + '\'' +
				", password='" + password + '\'' +
				", ssid='" + ssid + '\'' +
				", status='" + status + '\'' +
				'}';
	}

}
