// Stand-in for Maps v2 com.google.android.gms.maps.CameraUpdateFactory (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/**
	 * Centres the camera on the middle of the bounds. The map has no tiles to fit, so the zoom
	 * and the padding are left as they are.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraUpdate(center, Float.NaN);
	}
}
