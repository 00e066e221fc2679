/*
 * Wraps an array of CheckinBean and turns it into JSON with Gson; toString returns the same JSON
 * text.
 */
package net.miridor.miridorCheckin.bean.server.to;

import com.google.gson.Gson;

public class CheckinsBean {

	private CheckinBean[] checkins = null;
	
	public void setCheckins(CheckinBean[] checkins) {
		this.checkins = checkins;
	}
	
	public CheckinBean[] getCheckins() {
		return checkins;
	}
	
	public String toJson() {
		Gson gson = new Gson();
		// A new Gson serialises the array's elements; while no array has been set, Gson writes the
		// text null.
		return gson.toJson(checkins);
	}

	@Override
	public String toString() {
		return toJson();
	}

}
