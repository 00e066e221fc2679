/*
 * Adapter that turns an array of scanned Wi-Fi entries into list rows, each showing a network
 * name, a status line, a signal-strength icon and an optional badge. The constructor passes the
 * array to ArrayAdapter, keeps a reference to it and groups its entries by SSID for later lookup.
 * getView reuses or inflates a row, fills it through the private helpers and then applies the
 * Roboto Condensed font. The signal icons come from a resource array that is loaded once and
 * cached in a static field shared by every instance of the adapter.
 */
package net.miridor.miridorCheckin.ui.wifiscan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.data.bean.common.WifiCharacteristics;
import net.miridor.miridorCheckin.data.bean.common.WifiConnectionState;
import net.miridor.miridorCheckin.data.bean.common.WifiSecurity;
import net.miridor.miridorCheckin.data.bean.common.WifiStateInCloud;
import net.miridor.miridorCheckin.data.bean.ui.WifiListItem;
import net.miridor.miridorCheckin.util.FontUtils;

public class WifiItemsAdapter extends ArrayAdapter<WifiListItem> {

	/**
	 * Static cache, so only the first adapter whose getWifiSignals runs loads the array from its
	 * activity's resources, and all later instances reuse that same TypedArray.
	 */
	private static TypedArray wifiSignals;
    /**
     * Top index into the signal array: getWifiImage scales the signal level by this value and
     * clamps the result to 0..4, so five drawables are read at most.
     */
    private static final float MAX_WIFI_STRICT_LEVEL = 4.0f;

    /**
     * Lists every entry under its SSID, in array order. Entries whose SSID is null are left out,
     * and the initial capacity is 50.
     */
    private final Map<String, List<WifiListItem>> itemsBySsid = new HashMap<String, List<WifiListItem>>(50);
	
	private final SherlockFragmentActivity activity;
	/**
	 * Kept by reference: getOriginalItems returns the same array that was given to super.
	 */
	private final WifiListItem[] originalItems;
	
	public WifiItemsAdapter(SherlockFragmentActivity activity, WifiListItem[] items) {
		super(activity, R.layout.item_list, items);
		
		this.activity = activity;
		this.originalItems = items;
		
		// map ssid
		for (WifiListItem item : items) {
			String ssid = item.getCharacteristics().getNetworkSsid();
			if (ssid != null) {
				// The first entry for an SSID creates a list with capacity 1, and later entries
				// with the same SSID join that list, so duplicate SSIDs are kept together.
				if (!this.itemsBySsid.containsKey(ssid)) {
					this.itemsBySsid.put(ssid, new ArrayList<WifiListItem>(1));
				}
				this.itemsBySsid.get(ssid).add(item);
			}
		}
	}
	
	private TypedArray getWifiSignals() {
		// Lazy load: the static field is read once into a local, and on the first call it is
		// filled from this adapter's activity.
		TypedArray typedArray = wifiSignals;
		if (typedArray == null) {
			typedArray = this.activity.getResources().obtainTypedArray(R.array.wifi_signals);
			wifiSignals = typedArray;
		}
		return typedArray;
	}
	
	public WifiListItem[] getOriginalItems() {
		return this.originalItems;
	}
	
	public List<WifiListItem> getItemsBySsid(String ssid) {
		// Returns null for an SSID that was never seen, and for null since null SSIDs are not
		// mapped.
		return this.itemsBySsid.get(ssid);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row stays enabled and clickable, whatever its connection state.
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    WifiListItem wifiInfoItem = getItem(position);
	    WifiCharacteristics wifiInfo = wifiInfoItem.getCharacteristics();
	    
	    LayoutInflater inflater = (LayoutInflater) activity
	                                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view;
	    // A recycled row still holds the previous entry's look, which is why each branch below
	    // sets typeface, color and visibility explicitly instead of relying on layout defaults.
	    if (convertView != null) {
	    	view = convertView;
	    } else {
	    	view = inflater.inflate(R.layout.item_list, parent, false);
	    }
	    
	    TextView networkName = ((TextView) view.findViewById(R.id.network_name));
	    String networkNameString = wifiInfo.getNetworkName();
	    if (networkNameString == null) networkNameString = activity.getString(R.string.no_name);
	    networkName.setText(networkNameString);
	    
	    TextView networkDescription = ((TextView) view.findViewById(R.id.network_description));
	    
		networkDescription.setText(makeNetworkTextDescription(wifiInfoItem));
		// Connected rows get a bold name and the connected description color. Both branches reset
		// the typefaces so that a recycled bold row does not stay bold.
		if (wifiInfo.getWifiConnectionState() == WifiConnectionState.CONNECTED) {
			networkName.setTypeface(null, Typeface.BOLD);
            networkDescription.setTypeface(null, Typeface.NORMAL);
			networkDescription.setTextColor(activity.getResources().getColor(R.color.network_description_connected));
		} else {
			networkName.setTypeface(null, Typeface.NORMAL);
            networkDescription.setTypeface(null, Typeface.NORMAL);
			networkDescription.setTextColor(activity.getResources().getColor(R.color.network_description));
		}
		
		ImageView networkImage = ((ImageView) view.findViewById(R.id.network_image));
		networkImage.setImageDrawable(getWifiImage(wifiInfoItem));
		
		ImageView modifier = ((ImageView) view.findViewById(R.id.modifier));
		Drawable drawable = getModifier(wifiInfoItem);
		// INVISIBLE, unlike GONE, keeps the badge's space in the layout, so row alignment does not
		// change between entries with and without a badge.
		if (drawable == null) {
			modifier.setVisibility(View.INVISIBLE);
		} else {
			modifier.setVisibility(View.VISIBLE);
			modifier.setImageDrawable(drawable);
		}

        // Runs after the texts are set and applies to the whole inflated row.
        FontUtils.setRobotoFont(activity, view, FontUtils.FontFamily.ROBOTO_CONDENSED);
	    
	    return view;
	}
	
	private Drawable getWifiImage(WifiListItem wifiInfoItem) {
        // Scales the level to an index and clamps it. For example 0.6 gives 2.4, which rounds to
        // 2; 1.3 gives 5.2, which rounds to 5 and is capped at 4; -0.1 gives -0.4, which rounds to
        // 0.
        int signalLevel = Math.min((int) MAX_WIFI_STRICT_LEVEL, Math.max(0, Math.round(wifiInfoItem.getCharacteristics().getSignalLevel().floatValue() * MAX_WIFI_STRICT_LEVEL)));
		return getWifiSignals().getDrawable(signalLevel);
	}
	
	private Drawable getModifier(WifiListItem wifiInfoItem) {
		Drawable result;

		WifiCharacteristics wifiInfo = wifiInfoItem.getCharacteristics();
		// Open networks are judged only by the quality test: untested gives the unknown badge,
		// tested with direct internet gives the free badge, and tested without it gives the no
		// badge.
		if (wifiInfo.getWifiSecurity() == WifiSecurity.OPEN) {
			if (!wifiInfo.getWifiQuality().isTested()) {
				result = this.activity.getResources().getDrawable(R.drawable.signal_unknown);
			} else {
				if (wifiInfo.getWifiQuality().isDirectInternet()) {
					result = this.activity.getResources().getDrawable(R.drawable.signal_free);
				} else {
					result = this.activity.getResources().getDrawable(R.drawable.signal_no);
				}
			}
		} else {
			// Secured networks that are neither saved nor shared get the locked badge whatever
			// their test result. Otherwise the pass badge is shown unless a test found no direct
			// internet.
			if (wifiInfo.getWifiStateInCloud() == WifiStateInCloud.UNSAVED_UNSHARED) {
				result = this.activity.getResources().getDrawable(R.drawable.signal_locked);
			} else {
				if (!wifiInfo.getWifiQuality().isTested() || wifiInfo.getWifiQuality().isDirectInternet()) {
					result = this.activity.getResources().getDrawable(R.drawable.signal_pass);
				} else {
					result = this.activity.getResources().getDrawable(R.drawable.signal_no);
				}
			}
		}

		return result;
	}
	
	/**
	 * While a test runs the text is the testing string alone. Otherwise it is a connection-state
	 * phrase, then ", ", then a phrase for the cloud state.
	 */
	private String makeNetworkTextDescription(WifiListItem wifiInfoItem) {
		StringBuilder networkTextDescription = new StringBuilder(128);

		if (wifiInfoItem.isTesting()) {
			networkTextDescription.append(activity.getString(R.string.testing));
		} else {
			WifiCharacteristics wifiInfo = wifiInfoItem.getCharacteristics();
			if (wifiInfo.getWifiConnectionState() == WifiConnectionState.CONNECTED) {
				networkTextDescription.append(activity.getString(R.string.wifi_connected));
			} else if (wifiInfo.getWifiConnectionState() == WifiConnectionState.NOT_IN_RANGE) {
				networkTextDescription.append(activity.getString(R.string.wifi_not_in_range));
			} else if (wifiInfo.getWifiConnectionState() == WifiConnectionState.IN_RANGE) {
				// Only in-range networks say whether they are open or secured; connected and
				// out-of-range ones use their state phrase.
				if (wifiInfo.getWifiSecurity() == WifiSecurity.OPEN) {
					networkTextDescription.append(activity.getString(R.string.wifi_open));
				} else {
					networkTextDescription.append(activity.getString(R.string.wifi_secured));
				}
			}

			networkTextDescription.append(", ");

			switch (wifiInfo.getWifiStateInCloud()) {
			case SAVED_PASSWORD:
                // A saved open network reads as a free zone instead of showing which kind of
                // credential was saved.
                if (wifiInfo.getWifiSecurity() == WifiSecurity.OPEN) {
                    networkTextDescription.append(activity.getString(R.string.wifi_free_zone));
                } else {
                    networkTextDescription.append(activity.getString(R.string.wifi_saved_password));
                }
                break;
			case SAVED_PASSPORT:
                if (wifiInfo.getWifiSecurity() == WifiSecurity.OPEN) {
                    networkTextDescription.append(activity.getString(R.string.wifi_free_zone));
                } else {
                    networkTextDescription.append(activity.getString(R.string.wifi_saved_passport));
                }
				break;
			case UNSAVED_SHARED:
				networkTextDescription.append(activity.getString(R.string.wifi_shared));
				break;
			case UNSAVED_UNSHARED:
				// Mirrors getModifier's open branch, so the text agrees with the badge: unknown,
				// free zone or tested bad.
				if (wifiInfo.getWifiSecurity() == WifiSecurity.OPEN) {
					if (!wifiInfo.getWifiQuality().isTested()) {
						networkTextDescription.append(activity.getString(R.string.wifi_unknown));
					} else {
						if (wifiInfo.getWifiQuality().isDirectInternet()) {
							networkTextDescription.append(activity.getString(R.string.wifi_free_zone));
						} else {
							networkTextDescription.append(activity.getString(R.string.wifi_tested_bad));
						}
					}
				} else {
					networkTextDescription.append(activity.getString(R.string.wifi_unshared));
				}
				break;
			default:
				break;
			}
		}

		return networkTextDescription.toString();
	}
	
}
