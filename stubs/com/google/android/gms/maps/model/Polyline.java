// Stand-in for Maps v2 com.google.android.gms.maps.model.Polyline (not served by any registry): a line added to a GoogleMap.
package com.google.android.gms.maps.model;

public final class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}
}
