// Stand-in for Maps v1 com.google.android.maps.OverlayItem (not served by any registry): a point with a title and snippet.
package com.google.android.maps;

/**
 * One item of an ItemizedOverlay.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
