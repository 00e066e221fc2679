package net.miridor.miridorCheckin.ui.dashboard;

import android.os.Bundle;

import com.drabeza.admovilesdk.HermesAPI;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ui.CommonActivity;

/**
 * Phone screen of the dashboard's row: holds NetworksScannedFragment.
 */
public class NetworksScannedActivity extends CommonActivity {

	private final HermesAPI hermesAPI = new HermesAPI();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.total_networks_scanned_worldwide);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NetworksScannedFragment()).commit();
		}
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
}
