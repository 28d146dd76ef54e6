/*
 * Location overlay for the trip start screen. Each fix is copied into the shared LocaleClass and
 * centres the map. Through the Handler, the fix then sets the start button's text and enabled
 * state and the alert label, depending on the provider, the accuracy and whether both spinners are
 * past their first item. draw paints a black bar across the top with a GPS or network icon, the
 * last accuracy in metres and the speed in km/h. Before the first fix it shows 0 m and 0.0 km/h.
 */
package jp.jalberel.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.math.BigDecimal;

import jp.jalberel.R;
import jp.jalberel.data.LocaleClass;

public class StartLocationOverlay extends MyLocationOverlay{

	/**
	 * 位置情報のプロバイダ
	 */
	private String provider;

	/**
	 * GPSの精度
	 */
	private float Accuracy;

	private float accuracy;

	/**
	 * 速度
	 */

	private String speed;

	/**
	 * 緯度
	 */
	private double lat;

	/**
	 * 経度
	 */
	private double lon;

	/**
	 * コンテキスト
	 */
	private Context context;

	/**
	 * マップビュー
	 */
	MapView mapView;
	String access;

	/**
	 * スタートボタン
	 */
	private Button start;

	/**
	 * 選択リスト1
	 */
	private Spinner selbox1;

	/**
	 * 選択リスト2
	 */
	private Spinner selbox2;

	private Handler handler;

	/**
	 * Receives accuracy, latitude, longitude and provider on every fix, for use outside this
	 * overlay.
	 */
	private LocaleClass lc;

	/**
	 * Screen width in pixels, re-read from the "disp" preference on every draw.
	 */
	private String dispWidth;

	private TextView AlertText;

	/**
	 * The Handler is what runs the button and label updates posted from location callbacks.
	 */
	public StartLocationOverlay(Context context, MapView mapView, TextView AlertText, Button start, int alertFlg, Spinner selbox1, Spinner selbox2, Handler handler, LocaleClass lc) {

		super(context, mapView);
		this.context = context;
		this.mapView = mapView;
		this.AlertText = AlertText;
		this.start = start;
		this.selbox1 = selbox1;
		this.selbox2 = selbox2;
		this.handler = handler;
		this.lc = lc;

	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		Log.d("provider", "provider:"+location.getProvider());

		accuracy = location.getAccuracy();
		lat = location.getLatitude();
		lon = location.getLongitude();
		provider = location.getProvider();
		// Kept as text in metres per second; draw converts it to km/h.
		speed = Float.toString(location.getSpeed());

		lc.setAccuracy(accuracy);
		lc.setLat(lat);
		lc.setLon(lon);
		lc.setProvider(provider);

		// GeoPoint takes microdegrees, e.g. latitude 35.681236 becomes 35681236.
		mapView.getController().animateTo(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
		if (location.getProvider().equals("gps")) {

			// A GPS fix worse than 5000 m is treated as unusable for starting a trip.
			if (location.getAccuracy() > 5000) {

				// Position 0 of either spinner counts as nothing chosen.
				if ((selbox1.getSelectedItemPosition() == 0) || selbox2.getSelectedItemPosition() == 0) {
					// gpsプロバイダーが誤差多すぎてLOCATION を取得できない

				} else {
					// gpsプロバイダーが誤差多すぎてLOCATIONを取得できて、リスト選択されている
					handler.post(new Runnable(){
						public void run(){
							start.setText("GPSを補足できる場所で、\nスタートしてください");
							AlertText.setText("GPSの補足精度が足りません");
							start.setEnabled(false);
						}
					});
				}

				// Posted after the warning above, so when both run the button ends up reading
				// "トリップ開始" but disabled, while the label keeps the accuracy warning.
				handler.post(new Runnable(){
					public void run(){
						start.setText("トリップ開始");	
						start.setEnabled(false);
					}
				});

			} else {

				if ((selbox1.getSelectedItemPosition() == 0) || selbox2.getSelectedItemPosition() == 0) {
					// gpsプロバイダーが補足できONだけど、LOCATIONを取得できていない。
					handler.post(new Runnable(){
						public void run(){
							// With no spinner choice, the button is enabled only while the label
							// still shows the setup prompt.
							if (AlertText.getText().toString().equals("下記のボタンから設定を行って下さい。")) {
								start.setEnabled(true);
							} else {
								start.setEnabled(false);
							}
						}
					});

				} else {
                    // gpsプロバイダーが補足できてるので、ADDボタンを有効にする
					handler.post(new Runnable(){
						public void run(){		
							Log.d("tag", "GPS通ってる");
							Log.d("tag", "selbox1:"+selbox1.getSelectedItemPosition());
							Log.d("tag", "selbox2:"+selbox2.getSelectedItemPosition());
							start.setText("トリップ開始");
							AlertText.setText("トリップの開始ボタンをタッチ");
							start.setEnabled(true);
						}
					});
				}
			}

		}  else {

			if ((selbox1.getSelectedItemPosition() == 0) || selbox2.getSelectedItemPosition() == 0) {
				// 現在GPSネットワークのみだけど、現在地を取得してない状況
			} else {
				// 現在GPSネットワークのみ、現在地を取得できている。
				handler.post(new Runnable(){
					public void run(){
						start.setText("トリップ開始");
						AlertText.setText("トリップの開始ボタンをタッチ");
						start.setEnabled(true);
					}
				});
			}

		}
		
		// Runs at once; if the Handler's thread is the calling thread, the posted runnables run
		// after this method returns and their setEnabled calls win.
		if(AlertText.getText().toString().equals("下記のボタンから設定を行って下さい。")) {
			start.setEnabled(true);
		} else {
			start.setEnabled(false);
		}
		
			// Forces a redraw so the bar shows the values just stored.
			mapView.invalidate();
	}


	@Override
	public synchronized boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		
		// The base overlay draws first, so the black bar is painted over anything it draws at the
		// top.
		boolean ret = super.draw(canvas, mapView, shadow, when);

		// 画面サイズ取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Needs an integer string here; with the "" default, parseInt below throws
		// NumberFormatException.
		dispWidth = pref.getString("disp", "");
		
		Paint paint = new Paint();

		paint.setColor(Color.argb(255, 0, 0, 0));
		// Full-width bar 50 dp tall.
		Rect rect = new Rect(0, 0, Integer.parseInt(dispWidth), dipTopixel(50));
		canvas.drawRect(rect, paint);

		paint.setColor(Color.WHITE);
		paint.setTextSize(dipTopixel(13));

		Bitmap bitmap;
		if (provider!=null && provider.equals("gps")) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gps);
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.network);
		}

		BitmapDrawable gps = new BitmapDrawable(bitmap);
		// Icon drawn as a 35 dp square with its top-left corner at (5, 7) dp.
		gps.setBounds(dipTopixel(5), dipTopixel(7), dipTopixel(40), dipTopixel(42));
		gps.draw(canvas);

		// Accuracy is truncated, not rounded, e.g. 12.9 shows as 12 m.
		canvas.drawText("精度:" + (int) accuracy + " m" , dipTopixel(47), dipTopixel(19), paint);
		
////////////////////////////////////速度表示////////////////////////////////////////////////////////
		
		if ((speed == null) || speed.equals("") || speed.equals("null")) {
            canvas.drawText("速度: 0.0 km/h", dipTopixel(47), dipTopixel(41), paint);
		} else {	
			// m/s × 3.6 gives km/h, e.g. 2.5 m/s gives 9.0; the result is rounded to one decimal.
			canvas.drawText("速度: " + getFormatDouble(Double.parseDouble(speed) * 3.6, 1) + " km/h", dipTopixel(47), dipTopixel(39), paint);
		}

		// The icon is decoded again on every draw, so it is released here.
		bitmap.recycle();
		return ret;

	}

	public int pixelTodip(int pixel) {

		float scale = context.getResources().getDisplayMetrics().density;
		// At density 2.0, 101 px gives (101 − 0.5) / 2 = 50.25, truncated to 50 dip.
		int dip = (int) ((pixel - 0.5f) / scale);
		return dip;
	}

	public int dipTopixel(int dip) {

		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds, e.g. 13 dp at density 1.5 is 19.5 + 0.5 = 20 px.
		int pixel = (int) (dip * scale + 0.5f);
		return pixel;
	}

	public float getAccuracy() {
		return Accuracy;
	}

	public double getFormatDouble(double d, int n){
		
		BigDecimal bd = new BigDecimal(d);
		// new BigDecimal(double) uses the exact binary value, so 9.25 rounds half-up to 9.3.
		BigDecimal roundBd = bd.setScale(n, BigDecimal.ROUND_HALF_UP);// 小数点以下n桁に四捨五入
		double rounded = roundBd.doubleValue();
		
		return rounded;
	}
	

}
