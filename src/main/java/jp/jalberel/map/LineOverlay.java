package jp.jalberel.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import jp.jalberel.data.TripClass;

/**
 * トリップのルートを線で描くオーバーレイのクラス。
 * The line joins the trip's rows 0 to size() - 1 in order, using their "lat" and "lon" values
 * in degrees.
 */
public class LineOverlay extends Overlay {

	/**
	 * ルートのトリップ
	 */
	private TripClass trip;

	/**
	 * 線のペイント
	 */
	private Paint linePaint;

	/**
	 * コンストラクタ
	 * @param trip ルートのトリップ
	 */
	public LineOverlay(TripClass trip) {
		this.trip = trip;

		//線の設定
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(7);
		linePaint.setColor(Color.argb(128, 255, 0, 0));
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	//線を引く
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing, and a line needs at least two points.
		if (shadow || trip.size() < 2) {
			return;
		}

		Path path = new Path();
		Point point = new Point();
		for (int i = 0; i < trip.size(); i++) {
			double lat = Double.parseDouble(trip.getTrip(i, "lat"));
			double lon = Double.parseDouble(trip.getTrip(i, "lon"));
			// GeoPoint takes microdegrees, so 35.681236 becomes 35681236.
			mapView.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), point);
			if (i == 0) {
				path.moveTo(point.x, point.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		canvas.drawPath(path, linePaint);
	}
}
