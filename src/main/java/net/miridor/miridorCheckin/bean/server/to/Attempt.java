/*
 * Holds one attempt record made of an age in seconds and a success flag; values go in only through
 * the setters and come out only through toString.
 */
package net.miridor.miridorCheckin.bean.server.to;

public class Attempt {

	private Integer seconds_ago;
	private Boolean success;
	
	public void setSeconds_ago(Integer seconds_ago) {
		this.seconds_ago = seconds_ago;
	}
	
	public void setSuccess(Boolean success) {
		this.success = success;
	}

	@Override
	public String toString() {
		return "Attempt{" +
				"seconds_ago=" + seconds_ago +
				", success=" + success +
				'}';
	}
}
