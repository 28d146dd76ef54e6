// Stand-in for Maps v1 com.google.android.maps.MapController (not served by any registry): moves its MapView's centre and zoom.
package com.google.android.maps;

/**
 * Moves the centre and zoom of one MapView. There is no animation: animateTo moves at once.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Returns the new zoom level.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
