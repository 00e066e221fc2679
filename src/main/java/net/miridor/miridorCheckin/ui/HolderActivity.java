/*
 * Hosts the app's main screens as action-bar tabs, and onCreate picks one of two layouts. On a
 * tablet there are two tabs, dashboard and scanner list, and switching tabs does not swap
 * fragments. Instead the unselect callback stores the other tab's index in the static
 * currentSelectedTab and restarts this activity without animation, so the next onCreate picks the
 * layout from it. On a phone there are three tabs, and TabListener manages their fragments under
 * fixed tags. The statics currentSelectedTab and selectedDashboardItem outlive each restart:
 * onPause records the visible tab and onItemDashboardClick records the dashboard detail, so a
 * recreated activity comes back to the same view.
 */
package net.miridor.miridorCheckin.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.flurry.android.FlurryAgent;
import com.drabeza.admovilesdk.HermesAPI;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.WifiPass;
import net.miridor.miridorCheckin.ui.dashboard.DashboardFragment;
import net.miridor.miridorCheckin.ui.dashboard.NetworksExploredFragment;
import net.miridor.miridorCheckin.ui.dashboard.NetworksScannedFragment;
import net.miridor.miridorCheckin.ui.dashboard.TimeConnectedFragment;
import net.miridor.miridorCheckin.ui.mapv1.MapFragmentV1;
import net.miridor.miridorCheckin.ui.mapv2.MapFragmentV2;
import net.miridor.miridorCheckin.ui.settings.SettingsActivity;
import net.miridor.miridorCheckin.ui.wifiscan.WifiListFragment;
import net.miridor.miridorCheckin.util.FontUtils;

/**
 * Centralize all fragments to switch-on-click.
 */
public class HolderActivity extends CommonActivity implements MapFragmentV2.MapFragmentCreationListener, DashboardFragment.OnItemDashboardClick
{

    public static final int TAB_DASHBOARD_INDEX = 0;

    public static final int TAB_WIFI_LIST_INDEX = 1;

    public static final int TAB_MAP_INDEX = 2;

    private static final String DASHBOARD_TAG = "dashboard";

    private static final String WIFI_TAG = "wifi";

    private static final String MAP_TAG = "map";

    private static final String RECREATION = "recreation";

    /**
     * Static so it survives the finish-and-restart used for tablet tab switches. onPause and the
     * tablet tab callbacks set it, and onCreate reads it.
     */
    private static int currentSelectedTab = TAB_DASHBOARD_INDEX;

    /**
     * Dashboard detail shown in the tablet middle pane: 0 is time connected, 1 is networks
     * explored, and any other value is networks scanned.
     */
    private static int selectedDashboardItem = 0;

    /**
     * The three detail fragments are created only on tablets and stay null on phones.
     */
    private Fragment fragmentDashboardTimeConnectedDetails;

    private Fragment fragmentDashboardNetworksExploredDetails;

    private Fragment fragmentDashboardNetworksScannedDetails;

    /**
     * Kept from onCreateOptionsMenu so onCreateMapFragment can rebuild the map refresh item later;
     * it is null until the menu has been created.
     */
    private Menu menu;

    private MenuInflater menuInflater;

    private boolean isTablet;

    private final HermesAPI hermesAPI = new HermesAPI();

    public boolean isTablet()
    {
        return this.isTablet;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar.Tab dashboardTab;
        ActionBar.Tab wifiScanTab;
        ActionBar.Tab mapTab;

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        final WifiPass wifiPass = WifiPass.getInstance();

        if (wifiPass.isTablet())
        {

            this.isTablet = true;

            this.fragmentDashboardTimeConnectedDetails = Fragment.instantiate(this, TimeConnectedFragment.class.getName());
            this.fragmentDashboardNetworksExploredDetails = Fragment.instantiate(this, NetworksExploredFragment.class.getName());
            this.fragmentDashboardNetworksScannedDetails = Fragment.instantiate(this, NetworksScannedFragment.class.getName());

            // Tablets follow the device orientation, while phones are locked to portrait in the
            // other branch.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            actionBar.removeAllTabs();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            dashboardTab = actionBar.newTab().setText(R.string.dashboard).setTabListener(new ActionBar.TabListener()
            {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
                {
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
                {

                	// Leaving the dashboard means the scanner tab was chosen, so its index is
                	// stored before the restart and onCreate will build the scanner layout.
                	currentSelectedTab = TAB_WIFI_LIST_INDEX;
                    /* Close the current since we want to open other activity */
                    final Intent intent = new Intent(HolderActivity.this, HolderActivity.class);
                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    // Calling overridePendingTransition(0, 0) right after finish keeps the swap of
                    // activities from showing a transition.
                    finish();
                    overridePendingTransition(0, 0);

                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
                {

                }
            });

            wifiScanTab = actionBar.newTab().setText(R.string.scanner_list).setTabListener(new ActionBar.TabListener()
            {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
                {
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
                {
                	// Mirrors the dashboard tab: leaving the scanner list stores the dashboard
                	// index before the restart.
                	currentSelectedTab = TAB_DASHBOARD_INDEX;
                    /* Close the current since we want to open other activity */
                    final Intent intent = new Intent(HolderActivity.this, HolderActivity.class);
                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
                {
                }
            });

            // Any value other than the dashboard index selects the scanner layout here, including
            // the map index left over from phone mode.
            if(currentSelectedTab == TAB_DASHBOARD_INDEX){
            	setContentView(R.layout.tab_dashboard);
            	
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // Example: selectedDashboardItem 1 puts the networks-explored fragment in the
                // middle pane, restoring the detail last picked in onItemDashboardClick.
                fragmentTransaction.replace(R.id.fragmentMiddleContainer, (selectedDashboardItem == 0) ? this.fragmentDashboardTimeConnectedDetails
                        : ((selectedDashboardItem == 1) ? this.fragmentDashboardNetworksExploredDetails : this.fragmentDashboardNetworksScannedDetails));
                fragmentTransaction.commit();
                
            }else{
            	setContentView(R.layout.tab_scanner);
            }

            /*
             * True causes the tab to be made selected and the selection callback.
             */
            actionBar.addTab(dashboardTab, TAB_DASHBOARD_INDEX, currentSelectedTab == TAB_DASHBOARD_INDEX);
            // One condition is the negation of the other, so exactly one of the two tabs is added
            // as selected, matching the layout set above.
            actionBar.addTab(wifiScanTab, TAB_WIFI_LIST_INDEX, currentSelectedTab != TAB_DASHBOARD_INDEX);

        }
        else
        {

            this.isTablet = false;
            actionBar.removeAllTabs();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            dashboardTab = actionBar.newTab().setIcon(R.drawable.dashboard).setTabListener(new TabListener<DashboardFragment>(HolderActivity.this, DASHBOARD_TAG, DashboardFragment.class));

            wifiScanTab = actionBar.newTab().setIcon(R.drawable.collections_view_as_list)
                    .setTabListener(new TabListener<WifiListFragment>(HolderActivity.this, WIFI_TAG, WifiListFragment.class));

            // API levels up to ECLAIR_MR1 get MapFragmentV1 and later ones get MapFragmentV2. Both
            // live under MAP_TAG, the tag that onOptionsItemSelected looks up.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
            {
                mapTab = actionBar.newTab().setIcon(R.drawable.location_place)
                        .setTabListener(new TabListener<MapFragmentV1>(HolderActivity.this, MAP_TAG, MapFragmentV1.class));
            }
            else
            {
            	mapTab = actionBar.newTab().setIcon(R.drawable.location_place)
                        .setTabListener(new TabListener<MapFragmentV2>(HolderActivity.this, MAP_TAG, MapFragmentV2.class));
            }

            /*
             * True causes the tab to be made selected and the selection callback.
             */
            actionBar.addTab(dashboardTab, TAB_DASHBOARD_INDEX, currentSelectedTab == TAB_DASHBOARD_INDEX);
            actionBar.addTab(wifiScanTab,  TAB_WIFI_LIST_INDEX, currentSelectedTab == TAB_WIFI_LIST_INDEX);
            // currentSelectedTab decides which of the three tabs starts selected; a position
            // stored by onPause matches one of them.
            actionBar.addTab(mapTab,  TAB_MAP_INDEX, currentSelectedTab == TAB_MAP_INDEX);
        }

        /*
         * Sets the Roboto font on all views
         */
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // Runs after the layout and tabs are set up, so their views get the font.
        FontUtils.setRobotoFont(this, decorView, FontUtils.FontFamily.ROBOTO_CONDENSED);

        // onCreate and onNewIntent both pass their intent here, so a first launch and a
        // re-delivered intent are handled the same way.
        handleNewIntent(getIntent());
    }

    @Override
    protected void onResume()
    {
    	super.onResume();

        /*
         * Get the user setting
         */
        final boolean keepScreenOnConfig = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_SCREEN_ON", false);
        // Read on every resume, so a change made in the settings screen takes effect when the user
        // returns here.
        if (keepScreenOnConfig)
        {
        	
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /*
         * Refresh the options menu.
         */
        getSherlock().dispatchInvalidateOptionsMenu();

        this.hermesAPI.onResume(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Starts an analytics session that onStop ends, so the two calls pair up for each visible
        // period.
        FlurryAgent.onStartSession(this, "");
    }

    @Override
    public void onStop()
    {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause()
    {
        super.onPause();

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
        	// the selected tab may be null
        	if (actionBar.getSelectedTab() != null) {
        		// Stores the visible tab's position so the next onCreate selects the same tab;
        		// when no tab is selected, the dashboard is the fallback.
        		currentSelectedTab = actionBar.getSelectedTab().getPosition();
        	} else {
        		currentSelectedTab = TAB_DASHBOARD_INDEX;
        	}
            
        }

        this.hermesAPI.onPause(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null)
        {
            // Marks the saved state as coming from a recreation under the RECREATION key.
            outState.putBoolean(RECREATION, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getSupportMenuInflater();
        this.menu = menu;
        this.menuInflater = inflater;

        inflater.inflate(R.menu.options, menu);

        final MenuItem shareItem = menu.findItem(R.id.share);

        final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        // The share intent is a plain ACTION_SEND with no type or extras set.
        shareActionProvider.setShareIntent(getDefaultShareIntent());
        return true;
    }

    private void handleNewIntent(final Intent pIntent)
    {
        if (pIntent != null)
        {
            if (pIntent.getBooleanExtra("from_notification", false))
            {
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onNewIntent(final Intent pIntent)
    {
        super.onNewIntent(pIntent);
        handleNewIntent(pIntent);
    }

    private static Intent getDefaultShareIntent()
    {
        return new Intent(Intent.ACTION_SEND);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Stays null unless an item is fully handled here; a null result is then passed on to the
        // superclass below.
        Boolean result = null;

        if (item != null)
        {
            final int i = item.getItemId();

            if (i == R.id.menu_settings)
            {
                FlurryAgent.logEvent("ACCESS_SETTINGS");
                final Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                result = true;
            }
            /* using Map V.2 */
            else if ((i == R.id.refreshMap2 && !this.isTablet) || (i == R.id.refresh && this.isTablet))
            {

                // Looks the fragment up by the literal "map", the same value as MAP_TAG, and the
                // cast expects the MapFragmentV2 used above ECLAIR_MR1. A null result means no map
                // fragment is attached.
                final MapFragmentV2 mapf = (MapFragmentV2) getSupportFragmentManager().findFragmentByTag("map");

                if (mapf != null)
                {
                    mapf.populateNetworksInThread();
                }

            }

        }
        if (result == null)
        {
            // This event is logged for every item except settings, including a null item and the
            // map refresh.
            FlurryAgent.logEvent("ACCESS_CONNECT_SSID_HIDDEN_POPUP");
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public MenuItem onCreateMapFragment()
    {
        MenuItem result;

        // Returns null while the options menu has not been created yet, so the caller must handle
        // a missing refresh item.
        if (this.menu == null)
        {
            result = null;
        }
        else
        {
            MenuItem refresh = this.menu.findItem(R.id.refreshMap2);
            if (refresh != null)
            {
                // Removing any existing refresh item first keeps the inflate call from adding a
                // second copy when the map fragment is created more than once.
                this.menu.removeItem(refresh.getItemId());
            }

            this.menuInflater.inflate(R.menu.mapv2, this.menu);

            result = this.menu.findItem(R.id.refreshMap2);
        }

        return result;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.hermesAPI.onDestroy((ActivityManager) HolderActivity.this.getSystemService(ACTIVITY_SERVICE), this);
    }

    @Override
    public void onItemDashboardClick(int position)
    {
        // The fragments come from fields set only in tablet mode, so this method relies on being
        // called there.
        Fragment fragmentItemDashboard;
        
        if(position == 0){
        	fragmentItemDashboard = this.fragmentDashboardTimeConnectedDetails;
        }else if(position == 1){
        	fragmentItemDashboard = this.fragmentDashboardNetworksExploredDetails;
        }else{
        	fragmentItemDashboard = this.fragmentDashboardNetworksScannedDetails;
        }

        // Stored in the static so that a tablet restart in onCreate shows the same detail again.
        selectedDashboardItem = position;

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentMiddleContainer, fragmentItemDashboard);
        transaction.commit();
    }

}
