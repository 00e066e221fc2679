/*
 * Builds and runs the settings screen: a list of toggles and actions whose current values come
 * from the shared settings store and are written back when touched. Startup runs in background
 * tasks: the create task waits until the app core is ready, prepares in-app billing, builds the
 * list on the UI thread and records stats. The resume task then waits for the create task's flag,
 * registers the log listener and may offer the pro upgrade once. Every toggle first checks the
 * BUY_PRO setting, so option changes are saved only when it is ON. When it is OFF, a purchase
 * dialog appears instead.
 */
package net.miridor.miridorCheckin.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.zg.ZgInAppBilling;
import com.apsalar.sdk.Apsalar;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.android.util.Settings;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.stats.Pages;

public class SettingsActivity extends CommonActivity {

	/**
	 * Guards the startup upgrade popup so it is offered at most once per activity instance;
	 * compareAndSet flips it atomically because the resume task runs off the UI thread.
	 */
	private AtomicBoolean		buyProVersionPopupDuringStartShown	= new AtomicBoolean( false );

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Assigned before super.onCreate so the layout id is already set when the parent's
		// onCreate runs.
		this.layoutId = R.layout.settings_menu;
		super.onCreate( savedInstanceState );
		// The billing object made here is started in onStart, stopped in onStop and released in
		// onDestroy, so it must exist before any of those run.
		zgInAppBilling = new ZgInAppBilling( this, handler );
	}

	@Override
	protected void onStart() {
		super.onStart();
		zgInAppBilling.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		zgInAppBilling.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The log listener is added only after the core reports ready, so removal is guarded by
		// the same check.
		if ( ZonaGratis.getInstance().isReady() ) {
			ZonaGratis.getWifiEngine().removeLogListener( logListener );
		}
	}

	@Override
	public String getMainUrl() {
		// This screen has no main URL; an empty string is returned.
		return "";
	}

	@Override
	public void onBackPressed() {
		debug( "[SettingsActivity] onBackPressed - executeAsyncTaskChangeActivity()" );
		// Back does not finish directly but goes through the change-activity task, whose
		// onPostExecute finishes this activity.
		executeAsyncTaskChangeActivity();
	}

	@Override
	protected void onDestroy() {
		// Billing is released before the parent's teardown runs.
		zgInAppBilling.destroy();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		debug( "[SettingsActivity] onUserLeaveHint - dismissProcessWaitingDialogForced()" );
		dismissProcessWaitingDialogForced();
		super.onUserLeaveHint();
	}

	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		return new AsyncTask<Void, Void, Intent>() {

			@Override
			protected Intent doInBackground( Void... params ) {
				debug( "[SettingsActivity] Will show the MainActivity..." );
				// No next activity is built; the null result is ignored by onPostExecute.
				return null;
			}

			@Override
			protected void onPostExecute( Intent intent ) {
				debug( "[SettingsActivity] Finishing SettingsActivity and Creating the new Activity" );
				// Runs on the UI thread after the background step; a cancelled task skips this and
				// only logs.
				finishActivityAndFlagIt();
			}

			@Override
			protected void onCancelled() {
				debug( "[SettingsActivity] ONLY Finishing SettingsActivity..." );
			}
		};
	}

	@Override
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground( Void... params ) {

				// Polls every 100 ms until the core is ready; an interrupt is swallowed and the
				// loop simply checks again, so only cancellation or readiness ends it.
				while ( !isCancelled() && !ZonaGratis.getInstance().isReady() ) {
					try {
						ZonaGratis.getSafeSleep().sleep( 100, handler );
					}
					catch ( InterruptedException e ) {}
				}
				// Each later step re-checks isCancelled, so a cancel stops the sequence at the
				// next step boundary rather than mid-step.
				if ( !isCancelled() ) {
					debug( "[SettingsActivity] onCreateAsyncTask STARTED...!!!" );
					dismissWaitingDialog();
				}
				if ( !isCancelled() ) {
					// The billing service and catalog are created before purchased items are read
					// from the database.
					zgInAppBilling.createServiceAndCatalog();
					zgInAppBilling.readPurchasedItemsFromDB();
				}
				if ( !isCancelled() ) {
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread because views may only be touched there; if
							// the container is missing, the content view is set again and the
							// lookup repeated before the list is filled.
							layout = (RelativeLayout) findViewById( R.id.settings_container );
							if ( layout == null ) {
								setContentView( R.layout.settings_menu );
								layout = (RelativeLayout) findViewById( R.id.settings_container );
							}
							initializeSettingsList();
						}
					} );

					// Wait up to 4 seconds for the layout to be set on the UI thread
					long limitMillis = 4000;
					try {
						// Subtracts whatever each sleep call returns from the 4000 ms budget. If
						// each call returns 100, the loop runs at most 40 times. It stops early
						// once the UI thread has assigned the layout.
						while ( layout == null && limitMillis > 0 ) {
							limitMillis = limitMillis - ZonaGratis.getSafeSleep().sleep( 100, handler );
						}
					}
					catch ( InterruptedException e ) {}
				}
				if ( !isCancelled() ) {
					// Switches the app to APP running mode before tracking the app start and the
					// settings page view.
					ZonaGratis.getInstance().setRunningMode( RunningMode.APP );
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage( Pages.SETTINGS );
				}
				if ( !isCancelled() ) {
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				}
				if ( !isCancelled() ) {
					createLogListener();
				}
				return null;
			}

			@Override
			protected void onPostExecute( Void voids ) {
				debug( "[SettingsActivity] onCreateAsyncTask was EXECUTED...!!!" );
				// The resume task polls this flag, so its work never starts before this task has
				// finished.
				onCreateAlreadyExecuted.set( true );
			}

			@Override
			protected void onCancelled() {
				debug( "[SettingsActivity] onCreateAsyncTask was CANCELED...!!!" );
			}
		};
	}

	@Override
	protected AsyncTask<Void, Void, Void> createOnResumeAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground( Void... voids ) {
				// Waits first for the create task's completion flag, then for core readiness; both
				// loops poll every 100 ms and end early on cancellation.
				while ( !isCancelled() && !onCreateAlreadyExecuted.get() ) {
					try {
						ZonaGratis.getSafeSleep().sleep( 100, handler );
					}
					catch ( InterruptedException e ) {}
				}
				while ( !isCancelled() && !ZonaGratis.getInstance().isReady() ) {
					try {
						ZonaGratis.getSafeSleep().sleep( 100, handler );
					}
					catch ( InterruptedException e ) {}
				}
				if ( !isCancelled() ) {
					debug( "[SettingsActivity] onResumeAsyncTask STARTED...!!!" );
					// Paired with the removal in onPause.
					ZonaGratis.getWifiEngine().addLogListener( logListener );
				}

				if ( !isCancelled() ) {
					Apsalar.event( "View Settings" );
				}

				if ( !isCancelled() ) {
					// IN APP CODE
					boolean proVersionOff = ZonaGratis.getSettings().getOptionValue( net.miridor.miridorCheckin.android.util.Settings.TYPE.BUY_PRO ).equals(
						net.miridor.miridorCheckin.android.util.Settings.VALUE.OFF );
					// The flag is tested first, so it is set even when the pro version is already
					// ON. A later resume therefore never shows the popup, even if BUY_PRO has
					// since become OFF.
					if ( buyProVersionPopupDuringStartShown.compareAndSet( false, true ) && proVersionOff ) {
						// A nested task waits 500 ms off the UI thread; its onPostExecute then
						// shows the dialog on the UI thread.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground( Void... params ) {
								try {
									ZonaGratis.getSafeSleep().sleep( 500, handler );
								}
								catch ( InterruptedException e ) {}
								return null;
							}

							@Override
							protected void onPostExecute( Void params ) {
								showInternalDialog( CommonActivity.GlobalDialog.IN_APP_BUY_PRO_VERSION_DURING_START.ordinal() );
							}
						}.execute();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute( Void voids ) {
				debug( "[SettingsActivity] onResumeAsyncTask was EXECUTED...!!!" );
				onResumeAlreadyExecuted.set( true );
			}

			@Override
			protected void onCancelled() {
				debug( "[SettingsActivity] onResumeAsyncTask was CANCELED...!!!" );
			}
		};
	}

	/**
	 * Entries are added in display order, and each position in the list is its index. With BUY_PRO
	 * OFF there are 12 entries, 4 separators and 8 items. Otherwise the Buy Pro row is left out
	 * and there are 11.
	 */
	private void initializeSettingsList() {
		ListView settingsList = (ListView) findViewById( R.id.settings_list );
		SettingsAdapter settingsAdapter = new SettingsAdapter();
		settingsAdapter.addSeparator( R.string.settingsMyAccountSeparator );
		if ( ZonaGratis.getSettings().getOptionValue( net.miridor.miridorCheckin.android.util.Settings.TYPE.BUY_PRO ).equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.OFF ) ) {
			settingsAdapter.addItem( R.string.settingsBuyProTitle, R.string.settingsBuyProDescription );
		}
		settingsAdapter.addItem( R.string.settingsRestoreTransactionsTitle, R.string.settingsRestoreTransactionsDescription );
		settingsAdapter.addSeparator( R.string.settingsSystemSeparator );
		settingsAdapter.addItem( R.string.settingsServiceTitle, R.string.settingsServiceDescription );
		settingsAdapter.addItem( R.string.settingsSynchronizationTitle, R.string.settingsSynchronizationDescription );
		settingsAdapter.addSeparator( R.string.settingsWarningSeparator );
		settingsAdapter.addItem( R.string.settingsNotificationTitle, R.string.settingsNotificationDescription );
		settingsAdapter.addItem( R.string.settingsVibrationTitle, R.string.settingsVibrationDescription );
		settingsAdapter.addItem( R.string.settingsSoundTitle, R.string.settingsSoundDescription );
		settingsAdapter.addSeparator( R.string.settingsAdvertiseSeparator );
		settingsAdapter.addItem( R.string.settingsShowAdsTitle, R.string.settingsShowAdsDescription );
		settingsList.setAdapter( settingsAdapter );
	}

	/**
	 * The id is the title string resource used when the row was added. Re-setting the adapter
	 * makes the list rebuild its rows, since the adapter's removeItem does not notify observers
	 * itself.
	 */
	public void removeItemFromSettingList( int id ) {
		debug( "[SettingsActivity] onResume - BEFORE removeItem(" + getString( id ) + ")" );
		ListView settingsList = (ListView) findViewById( R.id.settings_list );
		SettingsAdapter settingsAdapter = (SettingsAdapter) settingsList.getAdapter();
		settingsAdapter.removeItem( id );
		settingsList.setAdapter( settingsList.getAdapter() );
		debug( "[SettingsActivity] onResume - AFTER removeItem(" + getString( id ) + ")" );
	}

	/**
	 * Holds a mixed list of items and separators and rebuilds each row's view and touch handling
	 * from the current settings whenever the list asks for it.
	 */
	private class SettingsAdapter extends BaseAdapter {

		/**
		 * Contains only MenuItemData and MenuSeparatorData instances, both of which are ItemData.
		 */
		private ArrayList<Object>	menuList	= new ArrayList<Object>();
		private LayoutInflater		inflater	= (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		public SettingsAdapter(){}

		public void addItem( int id, int description ) {
			menuList.add( new MenuItemData( id, getString( id ), getString( description ) ) );
			// Notifies after each add so an attached list refreshes.
			notifyDataSetChanged();
		}

		public void addSeparator( int id ) {
			menuList.add( new MenuSeparatorData( id, getString( id ) ) );
			notifyDataSetChanged();
		}

		/**
		 * Stops after the first entry whose id matches, so with duplicate ids only the earliest is
		 * removed. Separators carry ids too and can match. An id that nothing matches leaves the
		 * list unchanged.
		 */
		public void removeItem( int id ) {
			boolean toDelete = false;
			for ( int i = 0; i < menuList.size() && !toDelete; i++ ) {
				Object menuItemData = menuList.get( i );
				try {
					if ( ( (ItemData) menuItemData ).id == id ) {
						menuList.remove( i );
						toDelete = true;
					}
				}
				catch ( Exception e ) {
					warn( "[SettingsActivity] removeItem() - Exception e: " + e );
				}
			}
		}

		@Override
		public int getCount() {
			return menuList.size();
		}

		@Override
		public Object getItem( int position ) {
			return menuList.get( position );
		}

		@Override
		public long getItemId( int position ) {
			// The position doubles as the row id; ids shift when an entry is removed.
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			// A new row is inflated on every call instead of reusing convertView. Each row's
			// checkbox state and listener are therefore read fresh from the settings at that
			// moment.
			if ( menuList.get( position ) instanceof MenuItemData ) {
				convertView = inflater.inflate( R.layout.settings_menu_item, null );
				MenuItem menuItem = new MenuItem();
				/* TITLE */
				menuItem.title = (TextView) convertView.findViewById( R.id.settings_menu_item_title );
				menuItem.title.setText( ( (ItemData) menuList.get( position ) ).title );
				/* DESCRIPTION */
				menuItem.description = (TextView) convertView.findViewById( R.id.settings_menu_item_description );
				menuItem.description.setText( ( (ItemData) menuList.get( position ) ).description );
				// The row's action is chosen by its title resource id.
				settingMenuItemAction( convertView, ( (ItemData) menuList.get( position ) ).id );
			}
			else if ( menuList.get( position ) instanceof MenuSeparatorData ) {
				convertView = inflater.inflate( R.layout.settings_menu_separator, null );
				MenuSeparator menuSeparator = new MenuSeparator();
				/* TEXT */
				menuSeparator.text = (TextView) convertView.findViewById( R.id.settings_menu_separator_text );
				// Separators use the text field, which only the two-argument ItemData constructor
				// sets.
				menuSeparator.text.setText( ( (MenuSeparatorData) menuList.get( position ) ).text );
			}
			return convertView;
		}

		private void settingMenuItemAction( View convertView, int itemId ) {
			// Being clickable lets the row's own touch handling take the down event. This makes
			// the row receive the rest of the gesture, so ACTION_UP reaches the listener that
			// returns false.
			convertView.setClickable( true );
			/* Checkbox, arrow or action */
			if ( itemId == R.string.settingsServiceTitle ) {
				addingCheckBox( convertView, net.miridor.miridorCheckin.android.util.Settings.TYPE.SERVICE );
			}
			else if ( itemId == R.string.settingsVibrationTitle ) {
				addingCheckBox( convertView, net.miridor.miridorCheckin.android.util.Settings.TYPE.VIBRATE_NOTIFICATION );
			}
			else if ( itemId == R.string.settingsSoundTitle ) {
				addingCheckBox( convertView, net.miridor.miridorCheckin.android.util.Settings.TYPE.SOUND_NOTIFICATION );
			}
			else if ( itemId == R.string.settingsNotificationTitle ) {
				net.miridor.miridorCheckin.android.util.Settings.TYPE[] typeList = new net.miridor.miridorCheckin.android.util.Settings.TYPE[] {
					net.miridor.miridorCheckin.android.util.Settings.TYPE.SERVICE_NOTIFICATION_NEW_CONNECTION,
					net.miridor.miridorCheckin.android.util.Settings.TYPE.SERVICE_NOTIFICATION_ACCOUNT_SYNC };
				CharSequence[] itemList = new CharSequence[] { getString( R.string.settingsNotificationPopupNewConnectionTitle ),
					getString( R.string.settingsNotificationPopupAccountSyncTitle ) };
				// Each box starts checked only when its setting equals ON; any other value shows
				// it unchecked.
				boolean[] checkList = new boolean[typeList.length];
				for ( int i = 0; i < typeList.length; i++ ) {
					checkList[i] = ZonaGratis.getSettings().getOptionValue( typeList[i] ).equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON );
				}
				addingArrow( convertView, getString( R.string.settingsNotificationTitle ), typeList, itemList, checkList );
			}
			else if ( itemId == R.string.settingsSynchronizationTitle ) {
				addingCheckBox( convertView, net.miridor.miridorCheckin.android.util.Settings.TYPE.ACCOUNTS_SYNCHRONIZATION );
			}
			else if ( itemId == R.string.settingsShowAdsTitle ) {
				addingCheckBox( convertView, net.miridor.miridorCheckin.android.util.Settings.TYPE.SHOW_ADS );
			}
			// IN APP methods
			else if ( itemId == R.string.settingsBuyProTitle ) {
				addingBuyProAction( convertView );
			}
			else if ( itemId == R.string.settingsRestoreTransactionsTitle ) {
				addingRestoreTransactionsAction( convertView );
			}
		}

		private void addingCheckBox( View convertView, final net.miridor.miridorCheckin.android.util.Settings.TYPE type ) {
			convertView.findViewById( R.id.settings_menu_item_checkbox_container ).setVisibility( View.VISIBLE );
			// Shows the stored value: selected for ON, unselected for anything else.
			if ( ZonaGratis.getSettings().getOptionValue( type ).equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
				convertView.findViewById( R.id.settings_menu_item_checkbox ).setSelected( true );
			}
			else {
				convertView.findViewById( R.id.settings_menu_item_checkbox ).setSelected( false );
			}
			convertView.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					// Acts once per gesture, on finger lift.
					if ( event.getAction() == MotionEvent.ACTION_UP ) {
						/** IN APP CODE **/
						if ( ZonaGratis.getSettings().getOptionValue( net.miridor.miridorCheckin.android.util.Settings.TYPE.BUY_PRO ).equals(
							net.miridor.miridorCheckin.android.util.Settings.VALUE.OFF ) ) {
							// Without the pro version the option is not changed; the purchase
							// dialog is shown instead.
							showInternalDialog( CommonActivity.GlobalDialog.IN_APP_BUY_PRO_VERSION_DURING_SELECT_OPTION.ordinal() );
						}
						else if ( ZonaGratis.getSettings().getOptionValue( net.miridor.miridorCheckin.android.util.Settings.TYPE.BUY_PRO ).equals(
							net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
							View view = v.findViewById( R.id.settings_menu_item_checkbox );
							// The selected state is flipped first, and the new state decides the
							// saved value. Example: a selected SOUND_NOTIFICATION box becomes
							// unselected, so OFF is saved and tracked as "settings-screen >
							// SOUND_NOTIFICATION > OFF".
							view.setSelected( !view.isSelected() );
							net.miridor.miridorCheckin.android.util.Settings.VALUE value = view.isSelected() ? net.miridor.miridorCheckin.android.util.Settings.VALUE.ON : net.miridor.miridorCheckin.android.util.Settings.VALUE.OFF;
							ZonaGratis.getSettings().saveOptionIntoDB( type, value );
							ZonaGratis.getStats().generalClickTrack(
								"settings-screen > " + String.valueOf( type ) + " > " + value );
							// An empty string means no analytics event. Only the five listed types
							// map to an event name.
							String apsalarEvent = "";
							if ( type.equals( net.miridor.miridorCheckin.android.util.Settings.TYPE.SERVICE ) ) {
								if ( value.equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
									apsalarEvent = "View Settings Service On";
								}
								else {
									apsalarEvent = "View Settings Service Off";
								}
							}
							else if ( type.equals( net.miridor.miridorCheckin.android.util.Settings.TYPE.ACCOUNTS_SYNCHRONIZATION ) ) {
								if ( value.equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
									apsalarEvent = "View Settings AccountSyc On";
								}
								else {
									apsalarEvent = "View Settings AccountSyc Off";
								}
							}
							else if ( type.equals( net.miridor.miridorCheckin.android.util.Settings.TYPE.VIBRATE_NOTIFICATION ) ) {
								if ( value.equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
									apsalarEvent = "View Settings Vibration On";
								}
								else {
									apsalarEvent = "View Settings Vibration Off";
								}
							}
							else if ( type.equals( net.miridor.miridorCheckin.android.util.Settings.TYPE.SOUND_NOTIFICATION ) ) {
								if ( value.equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
									apsalarEvent = "View Settings Sound On";
								}
								else {
									apsalarEvent = "View Settings Sound Off";
								}
							}
							else if ( type.equals( net.miridor.miridorCheckin.android.util.Settings.TYPE.SHOW_ADS ) ) {
								if ( value.equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
									apsalarEvent = "View Settings ShowAds On";
								}
								else {
									apsalarEvent = "View Settings ShowAds Off";
								}
							}
							if ( !apsalarEvent.equals( "" ) ) {
								Apsalar.event( apsalarEvent );
							}
						}
					}
					// Returning false leaves the event unconsumed, so the view's own touch
					// handling still runs.
					return false;
				}
			} );
		}

		private void addingArrow( View convertView, final String title, final net.miridor.miridorCheckin.android.util.Settings.TYPE[] typeList, final CharSequence[] itemList,
				final boolean[] checkList ) {

			// Shows the arrow instead of a checkbox; this row opens a multi-choice dialog.
			convertView.findViewById( R.id.settings_menu_item_arrow_container ).setVisibility( View.VISIBLE );
			convertView.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					if ( event.getAction() == MotionEvent.ACTION_UP ) {
						/** IN APP CODE **/
						if ( ZonaGratis.getSettings().getOptionValue( net.miridor.miridorCheckin.android.util.Settings.TYPE.BUY_PRO ).equals(
							net.miridor.miridorCheckin.android.util.Settings.VALUE.OFF ) ) {
							showInternalDialog( CommonActivity.GlobalDialog.IN_APP_BUY_PRO_VERSION_DURING_SELECT_OPTION.ordinal() );
						}
						else if ( ZonaGratis.getSettings().getOptionValue( net.miridor.miridorCheckin.android.util.Settings.TYPE.BUY_PRO ).equals(
							net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
							AlertDialog.Builder builder = new AlertDialog.Builder( SettingsActivity.this );
							builder.setTitle( title );
							// The dialog's initial checks come from checkList, which was read from
							// the settings when the row was built.
							builder.setMultiChoiceItems( itemList, checkList, new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
									net.miridor.miridorCheckin.android.util.Settings.VALUE value = isChecked ? net.miridor.miridorCheckin.android.util.Settings.VALUE.ON : net.miridor.miridorCheckin.android.util.Settings.VALUE.OFF;
									// Each tap saves only the option at index which. typeList and
									// itemList are built in the same order, so index 0 is the
									// new-connection notice and index 1 the account-sync notice.
									ZonaGratis.getSettings().saveOptionIntoDB( typeList[which], value );
									ZonaGratis.getStats().generalClickTrack(
										"settings-screen > " + String.valueOf( typeList[which] ) + " > " + value );
									String apsalarEvent = "";
									if ( typeList[which].equals( net.miridor.miridorCheckin.android.util.Settings.TYPE.SERVICE_NOTIFICATION_NEW_CONNECTION ) ) {
										if ( value.equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
											apsalarEvent = "View Settings NoteNewConn On";
										}
										else {
											apsalarEvent = "View Settings NoteNewConn Off";
										}
									}
									else if ( typeList[which].equals( net.miridor.miridorCheckin.android.util.Settings.TYPE.SERVICE_NOTIFICATION_ACCOUNT_SYNC ) ) {
										if ( value.equals( net.miridor.miridorCheckin.android.util.Settings.VALUE.ON ) ) {
											apsalarEvent = "View Settings NoteAccountSyc On";
										}
										else {
											apsalarEvent = "View Settings NoteAccountSyc Off";
										}
									}
									if ( !apsalarEvent.equals( "" ) ) {
										Apsalar.event( apsalarEvent );
									}
								}
							} );
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
					return false;
				}
			} );
		}

		/**
		 * Unlike the option rows, buying is offered whatever the current BUY_PRO value is.
		 */
		private void addingBuyProAction( View convertView ) {
			convertView.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					if ( event.getAction() == MotionEvent.ACTION_UP ) {
						// Tracks the click and the analytics event before the purchase request is
						// sent to billing.
						ZonaGratis.getStats().generalClickTrack( "settings-screen > IN_APP_BUY_PRO_VERSION" );
						Apsalar.event( "View Settings BuyPro" );

						/** IN APP CODE **/
						zgInAppBilling.requestPurchase( R.string.in_app_item_pro_version, "" );
					}
					return false;
				}
			} );
		}

		private void addingRestoreTransactionsAction( View convertView ) {
			convertView.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					if ( event.getAction() == MotionEvent.ACTION_UP ) {
						Apsalar.event( "View Settings Restore" );

						/** IN APP CODE **/
						showInternalDialog( CommonActivity.GlobalDialog.IN_APP_RESTORE_TRANSACTIONS.ordinal() );
					}
					return false;
				}
			} );
		}

		/**
		 * Holds the separator row's text view; only the text field is used.
		 */
		private class MenuSeparator extends Item {
			private MenuSeparator(){
				super();
			}
		}

		/**
		 * Holds the item row's title and description views.
		 */
		private class MenuItem extends Item {
			private MenuItem(){
				super();
			}
		}

		private class Item {
			protected TextView	text;
			protected TextView	description;
			protected TextView	title;
		}

		private class MenuSeparatorData extends ItemData {
			private MenuSeparatorData( int id, String title ) {
				super( id, title );
			}
		}

		private class MenuItemData extends ItemData {
			private MenuItemData( int id, String title, String description ) {
				super( id, title, description );
			}
		}

		/**
		 * The two constructors decide which fields are set. Items get title and description and
		 * leave text null. Separators get only text, leaving title and description null. The id is
		 * the title or separator string resource, which removeItem matches on.
		 */
		private class ItemData {
			protected String	title;
			protected String	text;
			protected String	description;
			protected int		id;

			private ItemData( int id, String title, String description ){
				this.id = id;
				this.title = title;
				this.description = description;
			}
			private ItemData( int id, String text ){
				this.id = id;
				this.text = text;
			}
		}

	}

}
