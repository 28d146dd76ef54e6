// Stand-in for Maps v1 com.google.android.maps.Projection (not served by any registry): GeoPoint <-> screen pixels.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the map and pixels of the MapView, for its current centre and zoom.
 */
public interface Projection {

	/**
	 * Puts the pixel of the point into out and returns it. A null out gives a new Point.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
