// Stand-in for Maps v1 com.google.android.maps.MapActivity (not served by any registry): a plain Activity.
package com.google.android.maps;

import android.app.Activity;

/**
 * The Activity that holds a MapView. Subclasses say whether they show a route.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
