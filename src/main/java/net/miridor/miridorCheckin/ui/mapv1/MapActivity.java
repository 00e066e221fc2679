/*
 * Activity whose map layout is hosted inside the fragment, with no routes shown; it forwards
 * resume, pause and destroy to the hermesAPI object after the base class handles each.
 */
package net.miridor.miridorCheckin.ui.mapv1;

import android.app.ActivityManager;
import android.os.Bundle;

import com.drabeza.admovilesdk.HermesAPI;

import net.miridor.miridorCheckin.R;

public class MapActivity extends com.google.android.maps.MapActivity {

	private HermesAPI hermesAPI = new HermesAPI();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.map);
	}

	/**
	 * Required by the map activity base class; it returns false because this screen draws no
	 * route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		hermesAPI.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		hermesAPI.onPause(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hermesAPI.onDestroy((ActivityManager) getSystemService(ACTIVITY_SERVICE), this);
	}
}
