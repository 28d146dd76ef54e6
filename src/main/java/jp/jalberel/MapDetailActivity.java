/*
 * Downloads one trip's recorded points and draws them on a map as a route with pins, balloons and
 * comment flags. onCreate reads the account and password from default preferences and the trip id
 * from the intent. It restores the saved zoom and center when the intent carries "Updetail", then
 * starts run on a background thread if a network is active. run posts the credentials and trip id
 * to the "gpsinfo" endpoint and stores each returned point in the TripClass field, then signals
 * the handler with message 0 or 1. The handler draws everything on the UI thread. onPause saves
 * the zoom and center that a later "Updetail" open reads back.
 */
package jp.jalberel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.TripClass;
import jp.jalberel.map.LineOverlay;
import jp.jalberel.map.MyBalloonOverlay;
import jp.jalberel.map.PinItemizedOverlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDetailActivity extends MapActivity implements Runnable {
	private MapView mMapView;
	private MapController mMapController;
	private String account;
	private String password;
	private String f_id;
	private TripClass trip = new TripClass();
	ServerConnection serverConnection = new ServerConnection();
	private ProgressDialog progressDialog;
	/**
	 * Starts as "15" but is replaced by the saved preference on the "Updetail" path, where it may
	 * be an empty string.
	 */
	private String ZoomLevel = "15";
	HashMap<String, String> nodeItem = new HashMap<String, String>();
	/**
	 * Next index passed to setTrip; it starts at 0, so the first returned point becomes row 0,
	 * which the handler labels as the departure.
	 */
	int nodeIndex = 0;
	/**
	 * Set when the intent carries "Updetail"; it stops the handler from animating to the first
	 * point, so the restored center is kept.
	 */
	private boolean UpDetail = false;
	private LineOverlay lineOverlay;
	/**
	 * pLat and pLon hold the saved center as microdegree integer strings written by onPause.
	 */
	private String pLat;
	private String pLon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapdetail);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		Button back = (Button) findViewById(R.id.leftbtn);
		back.setBackgroundResource(R.drawable.custombutton);
		Button list = (Button) findViewById(R.id.rightbtn);
		list.setBackgroundResource(R.drawable.custombutton);
		// インテント取得
		Intent intent = getIntent();
		f_id = intent.getStringExtra("f_id");
		mMapView = (MapView) findViewById(R.id.mapview);
		// ズームコントローラーの表示
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		// An empty saved zoom (never saved) falls back to 15. The saved center is used only when
		// both strings are non-empty and neither value is zero, so "35681236" centers at 35.681236
		// degrees while a zero coordinate counts as unset.
		if (intent.getStringExtra("Updetail") != null) {
			UpDetail = true;
			ZoomLevel = prefs.getString("ZoomLevel", "");
			pLat = prefs.getString("pLat", "");
			pLon = prefs.getString("pLon", "");
			if (ZoomLevel.length() > 0) {
				mMapController.setZoom(Integer.parseInt(ZoomLevel));
			} else {
				mMapController.setZoom(15);
			}
			if (pLat.length() > 0 && pLon.length() > 0) {
				int lat = Integer.parseInt(pLat);
				int lng = Integer.parseInt(pLon);
				if (lat != 0 && lng != 0) {
					mMapController.setCenter(new GeoPoint(lat, lng));
				}
			}
		} else {
			mMapController.setZoom(15);
		}
		// プログレスの構築
		progressDialog = new ProgressDialog(this); // 進行状態ダイアログにタイトルをつける
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("トリップデータ受信中・・・"); // 進行状態のタイプの選択
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// With no active network only a toast is shown: no thread starts, the dialog is never
		// shown and the map stays empty.
		if (!isConnected(this)) {
			Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。",
					Toast.LENGTH_LONG).show();
		} else {
			if (!isFinishing()) {
				progressDialog.show();
			}
			// run executes off the UI thread and reports back only through handler messages, never
			// by touching views directly.
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The center is saved in microdegrees and the zoom as a decimal string, the same forms
		// onCreate parses on the "Updetail" path; commit writes synchronously before the pause
		// completes.
		GeoPoint point = mMapView.getMapCenter();
		// SharedPreferencesの取得
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = prefs.edit();
		// ズームレベルを保存
		Log.d("tracking", "10ZoomLevel:" + mMapView.getZoomLevel());
		e.putString("ZoomLevel", Integer.toString(mMapView.getZoomLevel()));
		e.putString("pLat", Integer.toString(point.getLatitudeE6()));
		e.putString("pLon", Integer.toString(point.getLongitudeE6()));
		e.commit();
	}

	@Override
	public void run() {
		Message msg = new Message();
		// The request body is a two-element array,
		// [{"account":...,"password":...},{"tripid":...}]. A failure while building it is only
		// printed, and whatever was added is still sent.
		JSONArray jsonArray = new JSONArray();
		JSONObject jaccount = new JSONObject();
		JSONObject jtripid = new JSONObject();
		// onDestroy nulls the fields while this thread may still be loading, so it fills its own
		// references to the same objects.
		TripClass trip = this.trip;
		HashMap<String, String> nodeItem = this.nodeItem;

		try {
			jaccount.put("account", account);
			jaccount.put("password", password);
			jsonArray.put(jaccount);
			jtripid.put("tripid", f_id);
			jsonArray.put(jtripid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String json = jsonArray.toString();

		try {
			ServerConnection connection = new ServerConnection();
			// A null body is turned into a JSONException, so a failed connection goes through the
			// same catch as a malformed reply and yields message 1.
			String responseBody = connection.PostData(json, "gpsinfo");
			// 通信できなければ null：受信エラーとする
			if (responseBody == null) {
				throw new JSONException("no response");
			}

			// Each response element becomes one trip row at the next nodeIndex. nodeItem is
			// replaced after each setTrip, so this loop never touches a stored map again. A body
			// that is not such an array sends the error message (what 1) instead.
			JSONArray eventArray = new JSONArray(responseBody);
			for (int i = 0; i < eventArray.length(); i++) {
				JSONObject jsonObject = eventArray.getJSONObject(i);
				// getString throws when a field is missing, so one incomplete element ends the
				// load with message 1, keeping the rows already stored in trip.
				nodeItem.put("lat", jsonObject.getString("f_lat"));
				nodeItem.put("lon", jsonObject.getString("f_lon"));
				// f_time is reduced to a time of day by TimeFormat before it is stored.
				nodeItem.put("time", TimeFormat(jsonObject.getString("f_time")));
				nodeItem.put("commentid", jsonObject.getString("f_commentid"));
				nodeItem.put("place_name",
						jsonObject.getString("f_place_name"));
				nodeItem.put("move_access",
						jsonObject.getString("f_move_access"));
				nodeItem.put("move_name",
						jsonObject.getString("f_move_name"));
				nodeItem.put("icon",
						jsonObject.getString("f_move_icon"));
				trip.setTrip(nodeIndex, nodeItem);
				nodeIndex++;
				nodeItem = new HashMap<String, String>();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// 受信エラー
			msg.what = 1;
			// The handler field is created with the activity on the main thread, so handleMessage
			// runs there even though this message comes from the worker thread.
			handler.sendMessage(msg);
			return;
		}

		// ハンドラに取得完了のメッセージを送る
		msg.what = 0;
		handler.sendMessage(msg);
	}

	// 取得完了
	// コメントがあった場合はそれも設定
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 画面が閉じられた後（onDestroy で trip は null）は何もしない
			if (trip == null) {
				return;
			}
			if (msg.what == 0) {
				Log.d("etc", "lat" + trip.getTrip(0, "lat") + ",lon:" + trip.getTrip(0, "lon"));

				double lat;
				double lon;
				// Only a fresh open of a trip with points moves the map to the first point. Degrees
				// are scaled to microdegrees, so 35.681236 becomes 35681236.
				if (UpDetail == false && trip.size() > 0) {
					mMapController.animateTo(new GeoPoint(
									(int) (Double.parseDouble(trip.getTrip(0,
											"lat")) * 1E6), (int) (Double
											.parseDouble(trip.getTrip(0, "lon")) * 1E6)));
				}
				mMapView.getOverlays().remove(lineOverlay);
				// ルート表示のオーバーレイを作成
				LineOverlay routeOverlay = new LineOverlay(trip);
				// マップ上にオーバーレイを追加
				mMapView.getOverlays().add(routeOverlay);

				// 取得したデータ分ループ
				for (int i = 0; i < trip.size(); i++) {
					Log.d("commentid",
							"test.54commentid:" + trip.getTrip(i, "commentid"));
					// Points whose move_access is "99" get no pin or balloon, but they can still
					// get a comment flag further down.
					if (!trip.getTrip(i, "move_access").equals("99")) {
						// ピンのドロー
						Drawable pin;
						// Icon "0" means the goal drawable. Any other value is used as a drawable
						// resource name. getIdentifier returns 0 for an unknown name, which gets the
						// goal drawable as "0" does.
						if(trip.getTrip(i, "icon").equals("0")){
							pin =
									getResources().getDrawable(R.drawable.goal);
						}else{
							int iconId = getResources().getIdentifier(trip.getTrip(i, "icon"), "drawable", getPackageName());
							pin = getResources().getDrawable(iconId != 0 ? iconId : R.drawable.goal);
						}

						// Each pin gets its own PinItemizedOverlay plus a MyBalloonOverlay holding
						// its text, so the overlay list grows by two for every pinned point.
						PinItemizedOverlay pinOverlay = new PinItemizedOverlay(
								pin);
						// マップにオーバーレイを貼り付け
						mMapView.getOverlays().add(pinOverlay);
						// ピンのGeoPointを作成
						lat = Double.parseDouble(trip.getTrip(i, "lat"));
						lon = Double.parseDouble(trip.getTrip(i, "lon"));
						GeoPoint point = new GeoPoint(new Double(lat * 1e6)
								.intValue(), new Double(lon * 1e6).intValue());

						// Route balloons pass an empty last argument, whereas comment balloons
						// pass the trip id.
						MyBalloonOverlay over = new MyBalloonOverlay(pin,
								mMapView, trip.getTrip(i, "commentid"), "");

						OverlayItem oi;
						// The title depends on position. For three points, index 0 is the
						// departure, 1 a transfer and 2 the arrival, which omits the travel mode.
						// A one-point trip matches i == 0 first and shows as a departure.
						if (i == 0) {
							oi = new OverlayItem(point, "出発ポイント",
									"出発施設:" + trip.getTrip(i, "place_name")
											+ "\n行動手段:"
											+ trip.getTrip(i, "move_name")
											+ "\n時刻:"
											+ trip.getTrip(i, "time"));

						} else if (i == trip.size() - 1) {
							oi = new OverlayItem(point, "到着ポイント", "到着施設:"
									+ trip.getTrip(i, "place_name") + "\n時刻:"
									+ trip.getTrip(i, "time"));
						} else {
							oi = new OverlayItem(point, "乗換ポイント",
									"乗換施設:" + trip.getTrip(i, "place_name")
											+ "\n行動手段:"
											+ trip.getTrip(i, "move_name")
											+ "\n時刻:"
											+ trip.getTrip(i, "time"));

						}
						over.addItem(oi);
						// ピンをオーバーレイに追加
						List<Overlay> listOfOverlays = mMapView.getOverlays();
						listOfOverlays.add(over);
						pinOverlay.addPoint(point);

					}
					// A commentid of "0" means no comment. Any other value adds a flag at the same
					// coordinates, whose balloon carries the comment id and the trip id.
					if (trip.getTrip(i, "commentid").equals("0")) {
						// コメントなし
					} else {
						// 旗表示
						Drawable pin = getResources().getDrawable(
								R.drawable.comment);
						PinItemizedOverlay pinOverlay = new PinItemizedOverlay(
								pin);
						mMapView.getOverlays().add(pinOverlay);
						lat = Double.parseDouble(trip.getTrip(i, "lat"));
						lon = Double.parseDouble(trip.getTrip(i, "lon"));
						GeoPoint point = new GeoPoint(new Double(lat * 1e6)
								.intValue(), new Double(lon * 1e6).intValue());
						MyBalloonOverlay over = new MyBalloonOverlay(pin,
								mMapView, trip.getTrip(i, "commentid"), f_id);
						OverlayItem oi;
						oi = new OverlayItem(point, "コメント",
								"タップでコメントを参照できます。" + "\n時刻:"
										+ trip.getTrip(i, "time"));
						over.addItem(oi);
						// ピンをオーバーレイに追加
						List<Overlay> listOfOverlays = mMapView.getOverlays();
						listOfOverlays.add(over);
						pinOverlay.addPoint(point);
					}

				}
				// プログレスバーを終了
				progressDialog.dismiss();
				mMapView.invalidate();

			}else if (msg.what == 1) {
				// The error path shows the same toast as the offline case and leaves the map
				// without overlays.
				Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。",
						Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Returns to TabLayoutActivity with tab "2", reusing an existing instance through
	 * REORDER_TO_FRONT, and closes this screen.
	 */
	public void back(View v) {
		Intent intent = new Intent(this, TabLayoutActivity.class);
		intent.putExtra("tab", "2");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}


	/**
	 * Opens the list view of the same trip by passing the current f_id on, then closes the map.
	 */
	public void list(View v) {
		Intent intent = new Intent(this, GPSDetailActivity.class);
		intent.putExtra("f_id", f_id);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}



	/**
	 * MapActivity requires this; false reports that no route information is being displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Clearing trip makes handleMessage return at once if the download finishes after the
		// screen is gone.
		trip = null;
		nodeItem = null;
	}


	/**
	 * Converts "2013-04-05 09:07:30" into "09時07分30秒". An unparseable time is returned as it
	 * came.
	 */
	public String TimeFormat(String time) {
		// 入力フォーマット作成
		DateFormat inputDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date DATE1 = null;
		// 入力された文字列からDate型の日付を取得
		try {
			DATE1 = inputDF.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}

		// Only the time of day survives, so "2013-04-05 09:07:30" becomes "09時07分30秒" and the date
		// is dropped.
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH時mm分ss秒");

		sdf1.format(DATE1);
		return sdf1.format(DATE1);
	}

	// アクティビティ終了メソッド
	public void colse() {
		finish();
	}

	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the result is false.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}

}
