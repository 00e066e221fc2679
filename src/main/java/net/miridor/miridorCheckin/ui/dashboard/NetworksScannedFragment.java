/*
 * Shows the detail screen for networks scanned worldwide: the full scanned count, an average line
 * and an about text, with no reset button. onCreateView inflates the layout into a
 * DashboardDetailedHelper and sets fonts, onViewCreated fills the figures once, and DashboardData
 * refreshes them through a callback between onResume and onPause. onStart and onStop open and
 * close an analytics session with the host activity.
 */
package net.miridor.miridorCheckin.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.util.Callback;
import net.miridor.miridorCheckin.util.FontUtils;

public class NetworksScannedFragment extends SherlockFragment {

	private DashboardDetailedHelper dashboardHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		dashboardHelper = new DashboardDetailedHelper(getSherlockActivity(),
				inflater.inflate(R.layout.dashboard_networks_scanned, container, false));
		dashboardHelper.setGeneralFonts(FontUtils.FontFamily.ROBOTO_LIGHT);
		dashboardHelper.setFonts(R.id.dashboard_simple_number, FontUtils.FontFamily.ROBOTO_THIN);
		dashboardHelper.setFonts(R.id.dashboard_simple_total_text, FontUtils.FontFamily.ROBOTO_THIN);
		dashboardHelper.setFonts(R.id.dashboard_simple_time_ago_text, FontUtils.FontFamily.ROBOTO_CONDENSED);
		
		// The about text is static, so it is set once when the view is built rather than on each
		// update.
		dashboardHelper.setTextView(R.id.dashboard_about_text, getString(R.string.dashboard_detail_network_scanned_about));
		return dashboardHelper.getView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the figures as soon as the view exists, before any update callback arrives.
        updateScreenWithNewData();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Subscribes to the scanned-total updates; the callback redraws whatever the result or
		// error passed to it.
		DashboardData.getInstance().startUpdates(DashboardData.Update.TOTAL_SCANNED, new Callback<Boolean>() {
        	@Override
        	public void callback(Boolean result, Throwable throwable) {
        		updateScreenWithNewData();
        	}
        });
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the updates started in onResume so no redraw is requested while the fragment is
		// paused.
		DashboardData.getInstance().stopUpdates();
	}

	@Override
	public void onStart() {
		super.onStart();
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			// The analytics session needs the activity, so it is skipped when the fragment is
			// detached.
			FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	public void onStop() {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			FlurryAgent.onEndSession(activity);
		}   
		super.onStop();
	}

	private void updateScreenWithNewData() {
		// The average is formatted by setTextViewAverage into the total line, and the full scanned
		// count goes into the big number.
		dashboardHelper.setTextViewAverage(R.id.dashboard_simple_total_text, DashboardData.getInstance().getAverageNetworksScanned());
		dashboardHelper.setTextView(R.id.dashboard_simple_number, DashboardData.getInstance().getFullNetworksScanned());
	}
	
}
