/*
 * Immutable triple of a long i, a MAC string and a token string, all set once by the constructor
 * with no checks. Unlike the other server beans, it does not extend CommonBean.
 */
package net.miridor.miridorCheckin.bean.server.from;

@SuppressWarnings("unused")
public class TokenBean {

	private long i;
	private String mac;
	private String token;

	public TokenBean(long i, String mac, String token) {
		this.i = i;
		this.mac = mac;
		this.token = token;
	}

	public long getI() {
		return i;
	}

	public String getMac() {
		return mac;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "TokenBean{" +
				"i=" + i +
				", mac='" + mac + '\'' +
				", token='" + token + '\'' +
				'}';
	}
}
