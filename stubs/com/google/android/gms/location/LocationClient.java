// Stand-in for Play services com.google.android.gms.location.LocationClient (not served by any registry): hands on to the platform LocationManager's "fused" provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * connect() calls onConnected(null) on the main thread once the main looper runs, unless
 * disconnect() comes first. requestLocationUpdates passes the fixes of the platform's "fused"
 * provider to the listener on the main thread, no closer together than the request's fastest
 * interval. disconnect() stops every listener's updates.
 */
public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private final Runnable connected;

	public LocationClient(Context context, final ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		connected = new Runnable() {
			public void run() {
				connectionCallbacks.onConnected(null);
			}
		};
	}

	public void connect() {
		handler.removeCallbacks(connected);
		handler.post(connected);
	}

	public void disconnect() {
		handler.removeCallbacks(connected);
		for (android.location.LocationListener platformListener : listeners.values()) {
			locationManager.removeUpdates(platformListener);
		}
		listeners.clear();
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.getFastestInterval(), 0,
				platformListener, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}

	/**
	 * The platform's last known "fused" fix, or null.
	 */
	public Location getLastLocation() {
		return locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
	}
}
