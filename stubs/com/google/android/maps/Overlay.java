// Stand-in for Maps v1 com.google.android.maps.Overlay (not served by any registry): draws nothing itself.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on a MapView. MapView calls draw(canvas, mapView, false, when) when it draws
 * and onTap(point, mapView) when it is tapped. The base class draws nothing and takes no tap.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Calls the three-argument draw. Returns false: no redraw is asked for.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * Returns true when the tap was handled, which stops it reaching the overlays below.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
