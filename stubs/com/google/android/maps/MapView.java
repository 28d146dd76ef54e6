// Stand-in for Maps v1 com.google.android.maps.MapView (not served by any registry): a View that keeps centre, zoom and overlays and draws only its overlays (no map tiles).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view. It keeps a centre and zoom level, moved by its MapController, and a list of
 * overlays. Drawing draws each overlay in list order; a tap goes to the overlays from the last
 * one added down, until one handles it. The projection is Web Mercator with 256-pixel tiles,
 * with the centre point in the middle of the view.
 */
public class MapView extends View {
	private static final double TILE_SIZE = 256;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private boolean builtInZoomControls;

	/**
	 * Used when a layout holds the view.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The key is not needed here.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Microdegrees of latitude between the top and bottom edges.
	 */
	public int getLatitudeSpan() {
		Projection projection = getProjection();
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/**
	 * Microdegrees of longitude between the left and right edges.
	 */
	public int getLongitudeSpan() {
		return (int) (getWidth() * 360E6 / worldSize());
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double world = worldSize();
				out.x = (int) Math.round(x(in.getLongitudeE6() / 1E6, world) - x(center.getLongitudeE6() / 1E6, world) + getWidth() / 2.0);
				out.y = (int) Math.round(y(in.getLatitudeE6() / 1E6, world) - y(center.getLatitudeE6() / 1E6, world) + getHeight() / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int px, int py) {
				double world = worldSize();
				double x = x(center.getLongitudeE6() / 1E6, world) + px - getWidth() / 2.0;
				double y = y(center.getLatitudeE6() / 1E6, world) + py - getHeight() / 2.0;
				double lon = x / world * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}
		};
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		invalidate();
		return zoomLevel;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long when = getDrawingTime();
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, zoomLevel);
	}

	private static double x(double longitude, double world) {
		return (longitude + 180) / 360 * world;
	}

	private static double y(double latitude, double world) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}
}
