// Stand-in for Maps v1 com.google.android.maps.MyLocationOverlay (not served by any registry): passes the platform LocationManager's fixes to onLocationChanged while enabled; draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * While enabled, fixes of the "gps" and "network" providers of the platform LocationManager
 * arrive at onLocationChanged on the main thread. getMyLocation gives the last one.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Starts the updates. Returns true.
	 */
	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/**
	 * The last fix in microdegrees, or null before the first one.
	 */
	public GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	public void onLocationChanged(Location location) {
		lastFix = location;
	}
}
