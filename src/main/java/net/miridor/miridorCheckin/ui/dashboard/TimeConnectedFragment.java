/*
 * Shows the detail screen for time connected: the current time in two lines, the time of the last
 * reset, a total line and an about text. onCreateView inflates the layout into a
 * DashboardDetailedHelper, sets fonts and wires a reset button that clears the connected time in
 * local data. The screen is filled in onViewCreated and again whenever DashboardData reports a
 * true result between onResume and onPause. onStart and onStop open and close an analytics session
 * with the host activity.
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

public class TimeConnectedFragment extends SherlockFragment {
    
	private DashboardDetailedHelper dashboardHelper;
	/**
	 * The singleton is captured once when the fragment is constructed, and onPause and
	 * updateScreen use this reference.
	 */
	private final DashboardData dashboardData = DashboardData.getInstance();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	dashboardHelper = new DashboardDetailedHelper(getSherlockActivity(),
    			inflater.inflate(R.layout.dashboard_time_connected, container, false));
    	dashboardHelper.setGeneralFonts(FontUtils.FontFamily.ROBOTO_LIGHT);
    	dashboardHelper.setFonts(R.id.dashboard_time1, FontUtils.FontFamily.ROBOTO_THIN);
    	dashboardHelper.setFonts(R.id.dashboard_time2, FontUtils.FontFamily.ROBOTO_THIN);
    	dashboardHelper.setFonts(R.id.dashboard_simple_total_text, FontUtils.FontFamily.ROBOTO_THIN);
    	dashboardHelper.setFonts(R.id.dashboard_simple_time_ago_text, FontUtils.FontFamily.ROBOTO_CONDENSED);

    	Button buttonReset = (Button) dashboardHelper.getView().findViewById(R.id.dashboard_button);
    	buttonReset.setBackgroundResource(R.drawable.button_opaque_green);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the connected time in local data and logs the reset event; the figures
				// change on the next redraw.
				WifiPass.getInstance().getLocalData().resetConnectedTime();
				FlurryAgent.logEvent("DASHBOARD_TIME_CONNECTED_RESET");
			}
		});
		
		dashboardHelper.setTextView(R.id.dashboard_about_text, getString(R.string.dashboard_detail_time_connected_about));
		return dashboardHelper.getView();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		updateScreen();
    }

	@Override
	public void onStart() {
		super.onStart();
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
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
	
	@Override
	public void onPause() {
		super.onPause();
		
		dashboardData.stopUpdates();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		DashboardData.getInstance().startUpdates(DashboardData.Update.TIME_CONNECTED, new Callback<Boolean>() {
        	@Override
        	public void callback(Boolean result, Throwable throwable) {
        		// Only a result of Boolean.TRUE redraws; a false or null result, including one
        		// that comes with an error, leaves the screen as it was.
        		if (Boolean.TRUE.equals(result)) {
        			updateScreen();
        		}
        	}
        });
	}
	
	private void updateScreen() {
		// The activity is needed for the localized total label, so nothing is updated while the
		// fragment is detached.
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			dashboardHelper.setTextView(R.id.dashboard_simple_time_ago_text, dashboardData.getLastResetConnectedTime());
			// The first line joins the first and second parts with no separator, and the second
			// line shows the third part.
			dashboardHelper.setTextView(R.id.dashboard_time1, String.format("%s%s", dashboardData.getTimeConnectedFirstPart(), dashboardData.getTimeConnectedSecondPart()));
			dashboardHelper.setTextView(R.id.dashboard_time2, dashboardData.getTimeConnectedThirdPart());
			// For example, a label of "Total" and full parts "3", "h " and "20m" give "Total: 3h
			// 20m".
			dashboardHelper.setTextView(R.id.dashboard_simple_total_text, String.format("%s: %s%s%s",
					activity.getString(R.string.total),
					dashboardData.getFullTimeConnectedFirstPart(),
					dashboardData.getFullTimeConnectedSecondPart(),
					dashboardData.getFullTimeConnectedThirdPart()));
		}
	}
}
