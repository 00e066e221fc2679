/*
 * Embeds an activity whose class each subclass supplies into a fragment. onCreateView starts it
 * through the local activity manager under a fixed tag and returns its window's decor view as the
 * fragment's view. getHostedActivity then looks up the same activity by that tag.
 */
package net.miridor.miridorCheckin.ui.mapv1.maphack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/**
 * This fragment contains an embedded Activity and shows it in its view.
 */
public abstract class ActivityHostFragment extends LocalActivityManagerFragment {
  /**
   * The key shared by startActivity in onCreateView and the lookup in getHostedActivity.
   */
  private static final String ACTIVITY_TAG = "hosted";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent,
      Bundle savedInstanceState) {
    Intent intent = new Intent(getActivity(), getActivityClass());
    Window w = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
    View wd = w != null ? w.getDecorView() : null;

    if (wd != null) {
      ViewParent vp = wd.getParent();

      // A view can have only one parent, so the decor view is detached before being returned for
      // the fragment's container to add.
      if (vp != null) {
        ((ViewGroup)vp).removeView(wd);
      }

      wd.setVisibility(View.VISIBLE);
      wd.setFocusableInTouchMode(true);

      if (wd instanceof ViewGroup) {
        ((ViewGroup)wd).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
      }
    }
    // Null when startActivity gave no window.
    return wd;
  }

  public Activity getHostedActivity() {
    return getLocalActivityManager().getActivity(ACTIVITY_TAG);
  }

  /**
   * Returns the hosted activity type.
   */
  protected abstract Class<? extends Activity> getActivityClass();

}
