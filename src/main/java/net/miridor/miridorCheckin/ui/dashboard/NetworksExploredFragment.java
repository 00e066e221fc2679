/*
 * Shows the detail screen for networks explored, with the current count, a running total, the time
 * since the last reset and an about text. onCreateView inflates the layout into a
 * DashboardDetailedHelper, sets fonts and wires a reset button. onViewCreated fills the figures
 * once, and between onResume and onPause DashboardData calls back to refresh them. onStart and
 * onStop open and close an analytics session with the host activity.
 */
package net.miridor.miridorCheckin.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.util.Callback;
import net.miridor.miridorCheckin.util.FontUtils;

public class NetworksExploredFragment extends SherlockFragment {

	private DashboardDetailedHelper dashboardHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		dashboardHelper = new DashboardDetailedHelper(getSherlockActivity(),
				inflater.inflate(R.layout.dashboard_networks_explored, container, false));
		dashboardHelper.setGeneralFonts(FontUtils.FontFamily.ROBOTO_LIGHT);
		dashboardHelper.setFonts(R.id.dashboard_simple_number, FontUtils.FontFamily.ROBOTO_THIN);
		dashboardHelper.setFonts(R.id.dashboard_simple_total_text, FontUtils.FontFamily.ROBOTO_THIN);
		dashboardHelper.setFonts(R.id.dashboard_simple_time_ago_text, FontUtils.FontFamily.ROBOTO_CONDENSED);
		
		// The shared detail layout's button is given the blue background here; the same id carries
		// the green background on the time-connected screen.
		Button buttonReset = (Button) dashboardHelper.getView().findViewById(R.id.dashboard_button);
		buttonReset.setBackgroundResource(R.drawable.button_opaque_blue);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset records the current time as the start point and sets the
				// connected-networks count to zero in local data; the screen reflects it when the
				// next figures are read.
				WifiPass.getInstance().getLocalData().setTimeNetworksConnectedSinceLastReset(System.currentTimeMillis());
				WifiPass.getInstance().getLocalData().setNetworksConnected(0L);
				FlurryAgent.logEvent("DASHBOARD_NETWORKS_EXPLORED_RESET");
			}
		});
		dashboardHelper.setTextView(R.id.dashboard_about_text, getString(R.string.dashboard_detail_network_explored_about));
		return dashboardHelper.getView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the figures as soon as the view exists so the screen is not empty until the first
        // update callback.
        updateScreen();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The callback ignores its result and error and always redraws; updates run only while the
		// fragment is resumed, since onPause stops them.
		DashboardData.getInstance().startUpdates(DashboardData.Update.NETWORKS_CONNECTED, new Callback<Boolean>() {
        	@Override
        	public void callback(Boolean result, Throwable throwable) {
        		updateScreen();
        	}
        });
	}
	
	@Override
	public void onPause() {
		super.onPause();
		DashboardData.getInstance().stopUpdates();
	}

	@Override
	public void onStart() {
		super.onStart();
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			// The session is started only when the fragment is attached to an activity; onStop
			// ends it before calling super.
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
	
	private void updateScreen() {
		// The total line is formatted by setTextViewTotal, while the big number and the
		// time-since-reset line are set as plain text.
		dashboardHelper.setTextViewTotal(R.id.dashboard_simple_total_text, DashboardData.getInstance().getNetworksConnectedTotal());
		dashboardHelper.setTextView(R.id.dashboard_simple_number, DashboardData.getInstance().getFullNetworksConnected());
		dashboardHelper.setTextView(R.id.dashboard_simple_time_ago_text, DashboardData.getInstance().getNetworksConnectedTimeSinceLastReset());
	}

}
