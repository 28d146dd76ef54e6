// Stand-in for Maps v2 com.google.android.gms.maps.GoogleMap (not served by any registry): keeps its camera, markers, polylines, listeners and my-location flag; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment. Camera moves take effect at once (animateCamera does not
 * animate) and are reported to the camera change listener. Markers get the ids "m0", "m1", ...
 * in the order they are added.
 */
public final class GoogleMap {

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private boolean myLocationEnabled;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public final void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markers.size(), options);
		markers.add(marker);
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/**
	 * The markers added so far, in order (what the real map would show).
	 */
	public final List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * The lines added so far, in order.
	 */
	public final List<Polyline> getPolylines() {
		return polylines;
	}

	/**
	 * A user opens the marker's info window and taps it: the window's view comes from the info
	 * window adapter (getInfoWindow, else getInfoContents) and the tap goes to the click listener.
	 * Returns the window's view (null without an adapter).
	 */
	public final View tapInfoWindow(Marker marker) {
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
		return view;
	}
}
