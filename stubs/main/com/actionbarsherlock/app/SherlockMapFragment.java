/*
 * Stand-in for SherlockMapFragment, the ActionBarSherlock companion of Play services'
 * SupportMapFragment (not part of ActionBarSherlock 4.4.0; Play services maps is a renderer served
 * only as an AAR). A SherlockFragment whose view is a map view (com.google.android.gms.maps.MapView,
 * a stand-in) and whose getMap() answers that view's GoogleMap once the view exists, else null.
 */
package com.actionbarsherlock.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

public class SherlockMapFragment extends SherlockFragment {

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        return mapView;
    }

    @Override
    public void onDestroyView() {
        mapView = null;
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return mapView != null ? mapView.getMap() : null;
    }
}
