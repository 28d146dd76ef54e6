/*
 * Map overlay that follows the device location and paints a black status bar over the map, showing
 * the fix provider icon, accuracy, speed in km/h, a transport icon and two elapsed-time counters.
 * The constructor parses two start timestamps and starts a one-second timer that rewrites the time
 * and time2 strings and invalidates the map, and draw reads those strings on each repaint.
 * onLocationChanged stores accuracy, speed and provider for draw to show, and recenters the map on
 * fixes more precise than 400 m. disableMyLocation cancels the timer. Track points and the
 * transport icon name are read from SQLite through DatabaseHelper, with a connection opened and
 * closed on each call.
 */
package jp.jalberel.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalberel.R;
import jp.jalberel.data.DatabaseHelper;

public class TrackingLocationOverlay extends MyLocationOverlay {
	private Context context;
	MapView mapView;
	private float accuracy;
	private String speed;
	private Paint linePaint;
	/**
	 * provider stays null until the first fix, so draw shows the network icon until then; time and
	 * time2 start as "0" so the bar has text before the first tick.
	 */
	private String provider, time = "0", time2 = "0";
	private long AfterTime;
	private long BeforeTime;
	private Timer timer;
	private long BeforeTime2;
	String access;
	TextView title;

	/**
	 * StartDate and StartDate2 must be "yyyy-MM-dd HH:mm:ss" strings; the counter starts right
	 * away, so disableMyLocation must be called later to stop it.
	 */
	public TrackingLocationOverlay(Context context, MapView mapView,String accessName,String access,
			String StartDate,String StartDate2,TextView title) {
		//親クラスのコンストラクタを呼び出す
		super(context, mapView);
		this.context = context;
		this.mapView = mapView;
		this.access = access;

		//開始時間を変換
		BeforeTime = ParseLongTime(StartDate);
		BeforeTime2 = ParseLongTime(StartDate2);

		linePaint = new Paint();
		this.title = title;
		//線の設定
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(7);
		linePaint.setColor(Color.argb(128, 255, 0, 0));
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setAntiAlias(true);

		//カウンター開始
		TimeCounter();
	}

	//Locationの変更があった場合
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		//精度取得
		accuracy = location.getAccuracy();
		//スピード取得
		speed = Float.toString(location.getSpeed());
		//プロバイダー取得
		provider = location.getProvider();

		//自分の位置が取れたらマップセンターに移動
		if (mapView != null && mapView.getController() != null) {

			//精度が400より小さい時
			if (accuracy < 400) {

				//移動
				mapView.getController().setCenter(
						new GeoPoint(
								(int) (location.getLatitude() * 1E6),
								(int) (location.getLongitude() * 1E6)));
			}
			mapView.invalidate();
		}
	}

	//再描画
	@Override
	public synchronized boolean draw(Canvas canvas, final MapView mapView,
			boolean shadow, long when) {

		//マップ描画
		if (mapView != null) {
			// The parent draws first, so the status bar is painted on top of the map and the
			// location marker.
			super.draw(canvas, mapView, shadow, when);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String accessCode = pref.getString("access", "");
			// "disp" must hold an integer width string, because the empty default would make
			// parseInt below throw.
			String dispWidth = pref.getString("disp", "");
			
			//画面上部の情報表示部分の色を設定
			Paint paint = new Paint();
			paint.setColor(Color.argb(255, 0, 0, 0));
			//画面上部の情報表示部分のサイズを指定
			Rect rect = new Rect(0, 0, Integer.parseInt(dispWidth), dipTopixel(50));
			canvas.drawRect(rect, paint);

			//テキストカラーを白に指定
			paint.setColor(Color.WHITE);
			paint.setTextSize(dipTopixel(13));

			Bitmap bitmap = null;
			
			//providerに応じてGPSマークかネットワークマークを表示
			if(provider != null && provider.equals("gps")){
				bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.gps);
			} else {
				bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.network);
			}
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			// The icon is a 35 dip square from x 5 to 40, so the text starts at 47 to clear it.
			bd.setBounds(dipTopixel(5), dipTopixel(7), dipTopixel(40), dipTopixel(42));
			bd.draw(canvas);
			
			//精度を描画
			canvas.drawText("精度:" + (int) accuracy + " m", dipTopixel(47), dipTopixel(19),paint);
			
			//スピードが入っていなかった場合
			if (speed == null || speed.equals("") || speed.equals("null")) {
				canvas.drawText("速度: " + "0.0 km/h",  dipTopixel(47), dipTopixel(41), paint);

				//スピードが入っていた場合
			} else {
				// getSpeed is in m/s, and times 3.6 gives km/h rounded to one decimal; for example
				// 3.0 m/s gives 10.8 km/h.
				canvas.drawText("速度: " + getFormatDouble(Double.parseDouble(speed) * 3.6, 1) + " km/h",
						dipTopixel(47), dipTopixel(39), paint);
			}

			// This bitmap is drawn first and the transport icon is drawn over the same bounds.
			Bitmap bitmap2 = BitmapFactory.decodeResource(context.getResources(),R.drawable.siro_48);
			BitmapDrawable bd2 = new BitmapDrawable(bitmap2);
			bd2.setBounds(dipTopixel(155), dipTopixel(7), dipTopixel(190), dipTopixel(42));
			bd2.draw(canvas);
			
			//交通手段のアイコン取得
			BitmapDrawable bd3 = getAccessDrawable(accessCode);
			bd3.setBounds(dipTopixel(155), dipTopixel(7), dipTopixel(190), dipTopixel(42));
			bd3.draw(canvas);
			
			//経過時間を表示
			canvas.drawText("出発から" + time, dipTopixel(197),dipTopixel(19), paint);
			canvas.drawText("乗換から" + time2, dipTopixel(197),dipTopixel(39), paint);
			// The bitmaps are decoded on every frame and are recycled once they have been drawn.
			bitmap.recycle();
			bitmap2.recycle();
		}
		return true;

	}

	//経過時間を文字列に変換
	public String TimeClac(long BeforeTime, long AfterTime) {
		String calDate;
		long date1 = BeforeTime;
		long date2 = AfterTime;

		//経過時間を計算
		int date3 = (int) (date2 - date1) / 1000;

		//１分以上の場合
		if (date3 / 60 >= 1) {
			calDate = MinuteCalc(Integer.toString(date3));

			//１０秒未満の場合
		} else if (date3 < 10) {
			calDate = "00分0" + date3 + "秒";

			//１０秒以上１分未満の場合
		} else {
			calDate = "00分" + date3 + "秒";
		}
		return calDate;
	}

	//時間求める場合
	public String HourCalc(String calDate) {
		//時間を求める
		int Hour = Integer.parseInt(calDate) / 3600;
		//分を求めるときの計算
		String Minute = Integer.toString(Integer.parseInt(calDate) - Hour * 60 * 60);
		//時間と分を合体
		String time = Hour + "時間" + MinuteCalc(Minute);
		return time;
	}

	//分を求める場合
	public String MinuteCalc(String calDate) {
		//分を求める
		int Minute = Integer.parseInt(calDate) / 60;
		String Sec = Integer.toString(Integer.parseInt(calDate) - Minute * 60);
		String Mtime;
		//桁数調節
		if (Sec.length() < 2) {
			Sec = "0" + Sec;
		}
		if(Minute < 10){
			Mtime = "0" + Minute + "分" + Sec + "秒";
		} else {
			Mtime = Minute + "分" + Sec + "秒";
		}

		return Mtime;
	}

	public long ParseLongTime(String date) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date DATE1 = null;
		try {
			// The string is parsed in the default time zone. If it cannot be parsed, DATE1 stays
			// null and setTime below throws.
			DATE1 = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(DATE1);
		return cal1.getTimeInMillis();
	}

	@Override
	public void disableMyLocation() {
		super.disableMyLocation();
		// This stops further ticks, though a runnable that was already posted to the handler may
		// still run once.
		timer.cancel();
		Log.d("tracking", "tracking終了");
	}

	public void TimeCounter() {
		Log.d("tracking", "tracking開始");
		// The daemon timer ticks every 1000 ms with no initial delay. The Handler is bound to the
		// Looper of the thread that built the overlay, so the time strings and invalidate are
		// updated on that thread, and it must be a thread with a Looper.
		timer = new Timer(true);
		final Handler handler = new Handler();

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// ハンドラを使って処理をキューイングする
				handler.post(new Runnable() {
					@Override
					public void run() {

						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date());
						AfterTime = cal.getTimeInMillis();
						time = TimeClac(BeforeTime, AfterTime);
						time2 = TimeClac(BeforeTime2, AfterTime);

						mapView.invalidate();
						Log.d("tracking", "tracking中");
					}
				});

			}

		}, 0, 1000);
	}

	//線を引く
	public void Line(Canvas canvas, MapView mapView, boolean shadow) {
		// All stored points are read again on every call, and fewer than two points draw nothing.
		List<GeoPoint> points = getGPS(context);

		if (points.size() < 2) {
			return;
		}

		Point pa = new Point();
		Point pb = new Point();
		GeoPoint ga;
		GeoPoint gb;

		//表示されている画面範囲を計算
		GeoPoint center = mapView.getMapCenter();
		// The visible bounds in microdegrees are the map center plus or minus half of each span.
		int top = center.getLatitudeE6() - mapView.getLatitudeSpan()  / 2;
		int bottom = center.getLatitudeE6() + mapView.getLatitudeSpan() / 2;
		int left = center.getLongitudeE6() - mapView.getLongitudeSpan() / 2;
		int right = center.getLongitudeE6() + mapView.getLongitudeSpan() / 2;

		Path path = new Path();

		for (int i = 0; i < points.size() - 1; i++) {
			ga = points.get(i);
			gb = points.get(i + 1);

			//表示範囲内の緯度経度のみの線を描画
			if ((ga.getLatitudeE6() < top && gb.getLatitudeE6() < top)
					|| (ga.getLatitudeE6() > bottom && gb.getLatitudeE6() > bottom)
					|| (ga.getLongitudeE6() < left && gb.getLongitudeE6() < left)
					|| (ga.getLongitudeE6() > right && gb.getLongitudeE6() > right)) {
				continue;
			}
			// pa and pb are reused on each pass; toPixels fills them in, and each segment gets its
			// own moveTo so the gaps left by skipped segments are not joined.
			Point pxStart = mapView.getProjection().toPixels(points.get(i), pa);
			Point pxEnd = mapView.getProjection().toPixels(points.get(i + 1),
					pb);
			path.moveTo(pxStart.x, pxStart.y);
			path.lineTo(pxEnd.x, pxEnd.y);
		}
		canvas.drawPath(path, linePaint);
	}

	//GPSをDBから取得
	public List<GeoPoint> getGPS(Context context) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		String sql = "SELECT * FROM gpsinfo order by f_id";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		try {
			while (cursor.moveToNext()) {
				double lat = Double.parseDouble(cursor.getString(cursor.getColumnIndex("f_lat")));
				double lon = Double.parseDouble(cursor.getString(cursor.getColumnIndex("f_lon")));
				// Coordinates are stored as text and scaled to microdegrees; for example 35.681236
				// becomes 35681236.
				points.add(new GeoPoint(new Double(lat * 1E6).intValue(), new Double(lon * 1E6).intValue()));
			}
		} finally {
			cursor.close();
			db.close();
		}
		return points;
	}

	//GPSをDBから取得(最後の位置を取得）
	public List<GeoPoint> getLastGPS(Context context) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// With descending f_id the first row has the highest id, so the list holds at most one
		// point and is empty when the table is empty.
		String sql = "SELECT * FROM gpsinfo order by f_id desc";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		try {
			if(cursor.moveToNext()) {
				double lat = Double.parseDouble(cursor.getString(cursor.getColumnIndex("f_lat")));
				double lon = Double.parseDouble(cursor.getString(cursor.getColumnIndex("f_lon")));
				points.add(new GeoPoint(new Double(lat * 1E6).intValue(), new Double(lon * 1E6).intValue()));
			}
		} finally {
			cursor.close();
			db.close();
		}
		return points;
	}

	//ピクセルからDIPに変換
	public int pixelTodip(int pixel) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int dip = (int) ((pixel - 0.5f) / scale);
		return dip;
	}

	//文字サイズや画像サイズをDIPからピクセルに変換
	public int dipTopixel(int dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; at density 1.5, 13 dip gives
		// 19.5 + 0.5, which is 20.
		int pixel = (int) (dip * scale + 0.5f);
		return pixel;
	}

	//DBから取得した交通手段のアイコン情報から描画用のアイコンを取得
	public BitmapDrawable getAccessDrawable(String access) {
		// This is the fallback drawable name when no row matches; if several rows match, the loop
		// keeps the last one.
		String f_icon = "13";

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		String sql = "SELECT f_icon FROM mode_ver2 where f_id = ?";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), new String[] { access });
		try {
			while (cursor.moveToNext()) {
				f_icon = cursor.getString(cursor.getColumnIndex("f_icon"));
			}
		} finally {
			cursor.close();
			db.close();
		}
		// f_icon is looked up as a drawable resource name in this package.
		int iconId = context.getResources().getIdentifier(f_icon, "drawable", context.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources() ,iconId);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		return bd;
	}

	//数値の小数点以下の桁数を変更
	public double getFormatDouble(double num, int num2) {
		// new BigDecimal(double) keeps the exact binary value, so 10.8000000000000007 rounds half
		// up at one place to 10.8.
		BigDecimal bd = new BigDecimal(num);
		bd = bd.setScale(num2, BigDecimal.ROUND_HALF_UP);
		double dValue = bd.doubleValue();
		return dValue;
	}
}
