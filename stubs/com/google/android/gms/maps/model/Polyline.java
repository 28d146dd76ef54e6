// Stand-in for Maps v2 com.google.android.gms.maps.model.Polyline (not served by any registry): a line added to a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}
}
