// Stand-in for Maps v1 com.google.android.maps.GeoPoint (not served by any registry): a point in microdegrees.
package com.google.android.maps;

/**
 * A latitude and longitude in microdegrees, so 35.681236 is 35681236.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
