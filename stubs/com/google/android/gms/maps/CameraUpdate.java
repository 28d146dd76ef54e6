// Stand-in for Maps v2 com.google.android.gms.maps.CameraUpdate (not served by any registry): a camera move made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Moves the camera to a target; a NaN zoom keeps the current zoom.
 */
public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
	}
}
