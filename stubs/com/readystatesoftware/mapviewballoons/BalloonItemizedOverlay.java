// Stand-in for com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay (not served by any registry): a tap on an item calls onBalloonTap; no balloon is drawn.
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay whose tapped item goes straight to onBalloonTap(index, item).
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	/**
	 * The map is not needed: no balloon view is put on it.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
	}

	@Override
	protected final boolean onTap(int index) {
		return onBalloonTap(index, getItem(index));
	}

	/**
	 * Returns true when the tap was handled.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}
}
