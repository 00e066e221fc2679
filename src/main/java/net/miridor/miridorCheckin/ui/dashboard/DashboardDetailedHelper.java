/*
 * Sets fonts and text on views found by id under one root view, using the activity as context. The
 * total and average setters place the number into a string resource and skip the update when the
 * activity is null.
 */
package net.miridor.miridorCheckin.ui.dashboard;

import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.util.FontUtils;

public class DashboardDetailedHelper {
	private final SherlockFragmentActivity activity;
	private final View viewHolder;
	
	public DashboardDetailedHelper(SherlockFragmentActivity activity, View viewHolder) {
		this.viewHolder = viewHolder;
		this.activity = activity;
	}
	
	public View getView() {
		return viewHolder;
	}
	
	public void setGeneralFonts(FontUtils.FontFamily fontFamily) {
		FontUtils.setRobotoFont(activity, viewHolder, fontFamily);
	}

	public void setFonts(int id, FontUtils.FontFamily fontFamily) {
		// findViewById searches only under the root view, so the id must belong to that layout.
		FontUtils.setRobotoFont(activity, viewHolder.findViewById(id), fontFamily);
	}
	
	public void setTextView(int id, String number) {
		((TextView) viewHolder.findViewById(id)).setText(number);
	}
	
	public void setTextViewTotal(int id, String number) {
		if (activity != null) {
			((TextView) viewHolder.findViewById(id)).setText(activity.getString(R.string.dashboard_detail_total, number));
		}
	}
	
	public void setTextViewAverage(int id, String number) {
		if (activity != null) {
			((TextView) viewHolder.findViewById(id)).setText(activity.getString(R.string.dashboard_detail_scanned_average, number));
		}
	}
}
