/*
 * Stand-in for Google Maps v1 (com.google.android.maps, a renderer not served by any registry): the
 * activity a MapView lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
