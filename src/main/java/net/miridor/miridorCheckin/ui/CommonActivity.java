package net.miridor.miridorCheckin.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the screens of the application that hold fragments under an action bar (tabs, menu).
 */
public abstract class CommonActivity extends SherlockFragmentActivity
{
}
