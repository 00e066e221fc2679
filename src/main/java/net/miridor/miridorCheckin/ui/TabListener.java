package net.miridor.miridorCheckin.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Shows the fragment of a tab while the tab is selected. The fragment is created the first time
 * and kept in the fragment manager under its tag, detached while another tab is selected.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener
{

    private final FragmentActivity activity;

    private final String tag;

    private final Class<T> clazz;

    private Fragment fragment;

    public TabListener(final FragmentActivity activity, final String tag, final Class<T> clazz)
    {
        this.activity = activity;
        this.tag = tag;
        this.clazz = clazz;

        /*
         * A fragment restored with the activity is found by its tag; it starts detached so that
         * only the selected tab's fragment shows.
         */
        this.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (this.fragment != null && !this.fragment.isDetached())
        {
            final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(this.fragment);
            ft.commit();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft)
    {
        if (this.fragment == null)
        {
            this.fragment = Fragment.instantiate(this.activity, this.clazz.getName());
            ft.add(android.R.id.content, this.fragment, this.tag);
        }
        else
        {
            ft.attach(this.fragment);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft)
    {
        if (this.fragment != null)
        {
            ft.detach(this.fragment);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft)
    {
    }
}
