// Stand-in for Maps v2 com.google.android.gms.maps.UiSettings (not served by any registry): keeps the my-location button flag.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
