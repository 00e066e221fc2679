package net.miridor.miridorCheckin.ui.mapv1.maphack;

import android.app.LocalActivityManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A fragment owning a LocalActivityManager, the way an ActivityGroup owns one: it passes its own
 * lifecycle and saved state on to the activities started through the manager.
 */
public class LocalActivityManagerFragment extends SherlockFragment {

  private static final String KEY_STATE_BUNDLE = "localActivityManagerState";

  private LocalActivityManager mLocalActivityManager;

  public LocalActivityManager getLocalActivityManager() {
    return mLocalActivityManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(KEY_STATE_BUNDLE) : null;

    // single mode: one hosted activity is resumed at a time
    mLocalActivityManager = new LocalActivityManager(getActivity(), true);
    mLocalActivityManager.dispatchCreate(state);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBundle(KEY_STATE_BUNDLE, mLocalActivityManager.saveInstanceState());
  }

  @Override
  public void onResume() {
    super.onResume();
    mLocalActivityManager.dispatchResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    mLocalActivityManager.dispatchPause(getActivity().isFinishing());
  }

  @Override
  public void onStop() {
    super.onStop();
    mLocalActivityManager.dispatchStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
  }
}
