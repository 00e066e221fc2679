package net.miridor.miridorCheckin.bean.server.from;

/**
 * The user's information ("me") as the Facebook Graph API answers it.
 */
@SuppressWarnings("unused")
public class fbUserInformationBean {

	private String id;
	private String first_name;

	public String getId() {
		return id;
	}

	public String getFirst_name() {
		return first_name;
	}

	@Override
	public String toString() {
		return "fbUserInformationBean{" +
				"id='" + id + '\'' +
				", first_name='" + first_name + '\'' +
				'}';
	}

}
