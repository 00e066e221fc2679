/*
 * Shows the dashboard: a three-row list for connected time, networks explored and networks
 * scanned, plus a header toggle for the scanning service. On resume it starts the shared
 * DashboardData ticks with ALL and redraws the list after each tick; on pause it stops them, which
 * also saves the counters. Tapping a row hands the position to the host activity on tablets or
 * opens a detail activity on phones. The toggle is a CheckBox below API 14 and a Switch from 14
 * on; both store the choice in shared preferences and set up the alarms again.
 */
package net.miridor.miridorCheckin.ui.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.util.Callback;
import net.miridor.miridorCheckin.util.FontUtils;
import net.miridor.miridorCheckin.util.ViewUtility;

public class DashboardFragment extends SherlockFragment {
	// Constants
	public static final String DASHBOARD_ITEM_TIME_CONNECTED = "dashboard_item_time_connected";
	public static final String DASHBOARD_ITEM_NETWORKS_EXPLORED = "dashboard_item_networks_explored";
	public static final String DASHBOARD_ITEM_TOTAL_SCANNED = "dashboard_item_total_scanned";
	
	// Main information.
	private DashboardListAdapter listAdapter;
	private OnItemDashboardClick listenerOnItemDashboardClick;
	
	// Views.
	private DashboardFragmentViewHolder viewHolder;
	
	// OnItemDashboardClick.
	public interface OnItemDashboardClick {
		public void onItemDashboardClick(int position);
	}
	
	/*
	 * Override Functions
	 */
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnItemDashboardClick; otherwise this cast throws
		// ClassCastException when the fragment attaches.
		listenerOnItemDashboardClick = (OnItemDashboardClick) activity;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard, container, false);
        
        // Create view holder
        viewHolder = new DashboardFragmentViewHolder();
        viewHolder.setHeaderLayout((RelativeLayout) view.findViewById(R.id.dashboard_header_layout));
        
        // Check the state of the toggle service
        boolean serviceOn = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("PREF_SERVICE_ON", true);
        
        // Check build version
        if (Build.VERSION.SDK_INT < 14) {
        	View viewCheckBox = inflater.inflate(R.layout.dashboard_checkbox, container, false);
        	viewHolder.setScannerCheckBox((CheckBox) viewCheckBox.findViewById(R.id.dashboard_scanner_checkbox));
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.rightMargin = ViewUtility.convertPxToDp(getSherlockActivity(), 25);
            viewHolder.getHeaderLayout().addView(viewHolder.getScannerCheckBox(), params);
            ViewUtility.increaseTouchArea(viewHolder.getScannerCheckBox(), 25);
            // The initial state is set before the listener is attached, so this call neither logs
            // an event nor stores the preference.
            viewHolder.getScannerCheckBox().setChecked(serviceOn);
            
            // Setup listener
        	viewHolder.getScannerCheckBox().setOnCheckedChangeListener(toggleServiceListener());
        } else {
        	View viewSwitch = inflater.inflate(R.layout.dashboard_switch, container, false);
        	viewHolder.setScannerSwitch((Switch) viewSwitch.findViewById(R.id.dashboard_scanner_switch));
        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.rightMargin = ViewUtility.convertPxToDp(getSherlockActivity(), 25);
            viewHolder.getHeaderLayout().addView(viewHolder.getScannerSwitch(), params);
            ViewUtility.increaseTouchArea(viewHolder.getScannerSwitch(), 25);
            viewHolder.getScannerSwitch().setChecked(serviceOn);
            
            // Setup listener
            viewHolder.getScannerSwitch().setOnCheckedChangeListener(toggleServiceListener());
        }
        
        // List View
        viewHolder.setList((ListView) view.findViewById(R.id.dashboard_list));
        
        // Setup adapter
        viewHolder.getList().setAdapter(listAdapter);
        
        // Set item click listener
        viewHolder.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			final SherlockFragmentActivity activity = getSherlockActivity();
    			if (activity != null) {
    				// On tablets the host activity shows the detail itself; on phones each
    				// position opens its own activity and logs an event, with any position past 1
    				// treated as networks scanned.
    				if (WifiPass.getInstance().isTablet()) {
    					// open data
        				listenerOnItemDashboardClick.onItemDashboardClick(position);
    				} else {
    					if (position == 0) {
        					startActivity(new Intent(activity, TimeConnectedActivity.class));
        					FlurryAgent.logEvent("DASHBOARD_TIME_CONNECTED_SELECTED");
        				} else if (position == 1) {
        					startActivity(new Intent(activity, NetworksExploredActivity.class));
        					FlurryAgent.logEvent("DASHBOARD_NETWORKS_EXPLORED_SELECTED");
        				} else {
        					startActivity(new Intent(activity, NetworksScannedActivity.class));
        					FlurryAgent.logEvent("DASHBOARD_NETWORKS_SCANNED_SELECTED");
        				}
    				}
    			}
    		}
        });
        
        // Set font
        DashboardDetailedHelper dashboardHelper = new DashboardDetailedHelper(getSherlockActivity(), view);
        // Applies the light Roboto font across the inflated layout, including the toggle already
        // added to its header.
        dashboardHelper.setGeneralFonts(FontUtils.FontFamily.ROBOTO_LIGHT);
        
        return view;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup main information
		ArrayList<String> infoList = new ArrayList<String>(3);
		infoList.add(DASHBOARD_ITEM_TIME_CONNECTED);
		infoList.add(DASHBOARD_ITEM_NETWORKS_EXPLORED);
		infoList.add(DASHBOARD_ITEM_TOTAL_SCANNED);
		
		// Setup list adapter
		listAdapter = new DashboardListAdapter(getSherlockActivity(), infoList);
	}
	
	@Override
	public void onResume() {
		// Starts ALL updates on the shared DashboardData; each 500 ms tick notifies the adapter so
		// the list re-binds its rows.
		super.onResume();
		
		// Setup updates
		DashboardData.getInstance().startUpdates(DashboardData.Update.ALL, new Callback<Boolean>() {
			@Override
			public void callback(Boolean result, Throwable t) {
				// Update UI
				((BaseAdapter) viewHolder.getList().getAdapter()).notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Stops the ticks and saves the counters before handing off to super.
	 */
	@Override
	public void onPause() {
		// Stop data update.
		DashboardData.getInstance().stopUpdates();
		
		// Go to super
		super.onPause();
	}
	
	/*
	 * Helper Methods
	 */
	
	private CompoundButton.OnCheckedChangeListener toggleServiceListener() {
		// Logs the new state, stores it under PREF_SERVICE_ON and calls setupAlarms; commit writes
		// synchronously, so the value is stored before setupAlarms runs. Nothing is stored when
		// the fragment has no activity.
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Flurry
				if (isChecked) {
					FlurryAgent.logEvent("SCANNER_NETWORKS_ON");
				} else {
					FlurryAgent.logEvent("SCANNER_NETWORKS_OFF");
				}
				 
				// Store the new service state.
				SherlockFragmentActivity activity = getSherlockActivity();
				if (activity != null) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);  
					sharedPref.edit().putBoolean("PREF_SERVICE_ON", isChecked).commit();
					
					// Setup the alarms.
					WifiPass.getInstance().setupAlarms(activity);
				}
			}
		};
		
	}
	
	/*
	 * Helper Classes
	 */
	
	 // View Holder
	private static class DashboardFragmentViewHolder {
		// Main view holder
		private RelativeLayout headerLayout;
		/**
		 * Only one of scannerCheckBox and scannerSwitch is set, depending on API level; the other
		 * stays null.
		 */
		private CheckBox scannerCheckBox;
		private Switch scannerSwitch;
		private ListView list;
		
		public RelativeLayout getHeaderLayout() {
			return headerLayout;
		}
		
		public void setHeaderLayout(RelativeLayout headerLayout) {
			this.headerLayout = headerLayout;
		}
		
		public CheckBox getScannerCheckBox() {
			return scannerCheckBox;
		}
		
		public void setScannerCheckBox(CheckBox scannerCheckBox) {
			this.scannerCheckBox = scannerCheckBox;
		}
		
		public Switch getScannerSwitch() {
			return scannerSwitch;
		}
		
		public void setScannerSwitch(Switch scannerSwitch) {
			this.scannerSwitch = scannerSwitch;
		}
		
		public ListView getList() {
			return list;
		}
		
		public void setList(ListView list) {
			this.list = list;
		}
	}
}
