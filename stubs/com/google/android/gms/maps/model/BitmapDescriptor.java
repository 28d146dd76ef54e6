// Stand-in for Maps v2 com.google.android.gms.maps.model.BitmapDescriptor (not served by any registry): keeps the bitmap or resource id of a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon, made by BitmapDescriptorFactory from a bitmap or from a drawable resource id.
 */
public final class BitmapDescriptor {
	final Bitmap bitmap;
	final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
