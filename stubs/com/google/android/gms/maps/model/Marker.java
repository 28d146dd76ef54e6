// Stand-in for Maps v2 com.google.android.gms.maps.model.Marker (not served by any registry): a marker added to a GoogleMap.
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap. GoogleMap.addMarker gives the ids "m0", "m1", ... in the order the
 * markers are added.
 */
public final class Marker {
	private final String id;
	private final MarkerOptions options;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}
}
