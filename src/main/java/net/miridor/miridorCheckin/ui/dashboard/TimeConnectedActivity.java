package net.miridor.miridorCheckin.ui.dashboard;

import android.os.Bundle;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ui.CommonActivity;

/**
 * Phone screen of the dashboard's row: holds TimeConnectedFragment.
 */
public class TimeConnectedActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.time_connected);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TimeConnectedFragment()).commit();
		}
	}
}
