package net.miridor.miridorCheckin.bean.server.from;

/**
 * The envelope of every reply of the older API: success and error.
 */
@SuppressWarnings("unused")
public class CommonBean {

	private boolean success;
	private String error;

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		return "CommonBean{" +
				"success=" + success +
				", error='" + error + '\'' +
				'}';
	}

}
