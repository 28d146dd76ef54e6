// Stand-in for Maps v2 com.google.android.gms.maps.model.CameraPosition (not served by any registry): where the camera looks and its zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
