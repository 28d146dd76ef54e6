// Stand-in for Play services com.google.android.gms.location.LocationRequest (not served by any registry): keeps its interval, fastest interval and priority.
package com.google.android.gms.location;

/**
 * Settings of a LocationClient request. The setters return the request, so they can be chained.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval;
	private long fastestInterval;
	private int priority;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	long getFastestInterval() {
		return fastestInterval;
	}
}
