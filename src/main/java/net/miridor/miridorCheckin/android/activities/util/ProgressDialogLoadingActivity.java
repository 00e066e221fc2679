/*
 * Progress dialog bound to an activity: a back press first gets the dialog's default handling,
 * then is passed on to the owning activity, so the activity also reacts to it.
 */
package net.miridor.miridorCheckin.android.activities.util;

import android.app.ProgressDialog;

import net.miridor.miridorCheckin.android.activities.CommonActivity;
import net.miridor.miridorCheckin.util.LogZg;

public class ProgressDialogLoadingActivity extends ProgressDialog {

	private CommonActivity commonActivity = null;
	
	public ProgressDialogLoadingActivity(CommonActivity commonActivity) {
		super(commonActivity);
		this.commonActivity = commonActivity;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		LogZg.debug(ProgressDialogLoadingActivity.class, "[ProgressDialogLoadingActivity] onBackPressed() called");
		
		commonActivity.onBackPressed();
	}
}
