/*
 * Shows one stored trip as a route on a Google map. onCreate reads the saved account and password
 * and the f_id extra, then starts a worker thread whose run() posts them to the "gpsinfo" request
 * and fills trip with one row per returned point. run() reports back through handler with what 0
 * for success or 1 for failure. On success, handler computes the bounding box, positions the
 * camera and draws markers and the polyline on the map that onResume set up. comment_list gets one
 * entry per marker, so onInfoWindowClick can turn a marker id back into a comment id.
 */
package jp.jalberel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.TripClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs itself on a worker thread through Runnable and handles info window taps on the map.
 */
public class TripMapDetailActivity extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener,Runnable {
	private GoogleMap mMap;

	// 初期表示位置［1］（マップの中心）緯度と経度
	private static final LatLng JAPAN = new LatLng(38.258595, 137.6850225);

	private PolylineOptions mPolylineOptions;
	private Polyline mPolyline;
	private ProgressDialog progressDialog;
	private TripClass trip = new TripClass();
	/**
	 * f_id comes from the intent and is sent as the trip id; account and password come from
	 * default shared preferences.
	 */
	private String f_id = "", account="",password;
	/**
	 * Set to true only when setMapCenter takes the saved-position branch.
	 */
	private boolean UpDetail = false;
	/**
	 * Read from preferences as text; ZoomLevel keeps "15" when no saved zoom exists and is later
	 * passed to Integer.parseInt.
	 */
	private String pLat, pLon, ZoomLevel="15";	// 前回移動時の座標

	// 画面表示用の（自動）拡大と地図中心位置を求めるためのワーク
	private Double minLat = 999.0, maxLat = 0.0, minLng = 999.0, maxLng = 0.0;

	/**
	 * Next row number passed to trip.setTrip; it grows by one per JSON element received.
	 */
	int tripIndex = 0;
	/**
	 * Replaced with a new map after each setTrip, so every stored row keeps its own map.
	 */
	HashMap<String, String> nodeItem = new HashMap<String, String>();
	/**
	 * One entry per marker in the order markers are added; non-comment markers hold "0", so a
	 * marker's add order is its index here.
	 */
	private ArrayList<String> comment_list = new ArrayList<String>();	// コメントIDの一覧

	// ----------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.tripmapdetail);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TripMapDetailActivity.this);
		account = pref.getString("account", "");
		password = pref.getString("password", "");

		Intent intent = getIntent();
		f_id = intent.getStringExtra("f_id");
		Log.d("TripMapDetailActivity", "TripMapDetailActivity onCreate f_id:" + f_id);

		// プログレスダイアログの設定
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("トリップデータ受信中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// When offline the method returns before the thread starts, so the dialog is not shown and
		// the map keeps the initial Japan view from onResume.
		if (!isConnected(this)) {
			Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
			return;
		}

		// 終了処理中でなければプログレスダイアログを表示
		if (!isFinishing()) {
			progressDialog.show();
		}
		// The network call runs off the main thread; its result returns only through handler.
		Thread thread = new Thread(this);
		thread.start();

	}

	/**
	 * Returns true only when an active network exists and reports itself connected; a null active
	 * network gives false.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		NetworkInfo ni = cm.getActiveNetworkInfo();      //現在接続しているネットワークを取得
		if (ni != null) {
			//接続しているかしていないかの状態
		  return cm.getActiveNetworkInfo().isConnected();
		} else {
			//ネットワークに接続していない
		  return false;
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" and keeps only the time, so a time part of 09:05:30 becomes
	 * "09時05分30秒"; text that fails to parse is returned unchanged.
	 */
	public String TimeFormat(String Time){

		DateFormat dfCompact = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date DATE1 = null;
		try {
			DATE1 = dfCompact.parse(Time);
		} catch (ParseException e) {
			e.printStackTrace();
			// 読めない時刻はそのまま返す
			return Time;
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH時mm分ss秒");
		sdf1.format(DATE1);

		return sdf1.format(DATE1);

	}

	@Override
	protected void onResume() {

		super.onResume();
		// The map and its listeners are set up once; later resumes keep the existing map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// 初期表示位置（日本全体）を表示する
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(JAPAN, 4));

			// マーカーをクリックしたときについてくるウィンドウの中のレイアウトをカスタマイズ
			mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				// Returning null here keeps the default bubble frame and fills it from
				// getInfoContents.
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}
				@Override
				public View getInfoContents(Marker marker) {
					// Snippets built in setTripPolyline contain "\n", so the info text shows
					// several lines.
					View v = getLayoutInflater().inflate(R.drawable.marker, null);
					TextView title = (TextView)v.findViewById(R.id.title);
					TextView info = (TextView)v.findViewById(R.id.info);
					title.setText(marker.getTitle().toString());
					info.setText(marker.getSnippet().toString());
					return v;
				}
			});
			mMap.setOnInfoWindowClickListener(this);
		}
	}

	/**
	 * Chooses between restoring a saved camera and fitting the whole trip on screen.
	 */
	private void setMapCenter() {
		Intent intent = getIntent();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TripMapDetailActivity.this);
		pLat = pref.getString("pLat", "");
		pLon = pref.getString("pLon", "");

		// pLat and pLon default to empty strings, which Double.parseDouble rejects, so this branch
		// needs both saved in preferences.
		if(intent.getStringExtra("Updetail") != null) {
			UpDetail = true;
			//zoomレベルを取得
			ZoomLevel = pref.getString("ZoomLevel", ZoomLevel);
			LatLng	center = new LatLng(Double.parseDouble(pLat), Double.parseDouble(pLon));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, Integer.parseInt(ZoomLevel)));
		} else {
			// 画面表示用の（自動）拡大と地図中心位置を求めるためのワーク
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			LatLng p1 = new LatLng(maxLat, maxLng);	// 最北、最東（右上）
			builder.include(p1);
			LatLng p2 = new LatLng(minLat, minLng);	// 最南、最西（左下）
			builder.include(p2);

			// 2地点間を地図の端からこの指定サイズピクセルのところまで広げて表示する
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 70);
			mMap.moveCamera(cu);
		}
	}

	/**
	 * Every row adds a polyline vertex. A marker is chosen in this order: first row as start, last
	 * row as arrival, an icon other than "0" or "-1" as transfer, and a commentid other than "0"
	 * as comment. Other rows get no marker, and a one-row trip gets only the start marker.
	 */
	private void setTripPolyline() {
		PolylineOptions rectOptions = new PolylineOptions();
		for (int i=0; i<trip.size(); i++) {
			rectOptions.add(new LatLng(
					Double.parseDouble(trip.getTrip(i, "lat")),	Double.parseDouble(trip.getTrip(i, "lon"))
				));

			if (i == 0) {
				Log.d("icon", "icon start:" + trip.getTrip(i, "icon"));
				String iconName = trip.getTrip(i, "icon");
			    // The icon value is used as a drawable resource name, and the bitmap is scaled to
			    // 72 by 72 pixels. A name with no drawable (getIdentifier gives 0, as for "0") gets
			    // the goal drawable.
			    int resoce = getResources().getIdentifier(iconName, "drawable", getPackageName());
			    // The icon value is used as a drawable name; the bitmap is scaled to 72 by 72
			    // pixels, and names with no drawable use the goal image.
			    Bitmap bmp2 =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), resoce != 0 ? resoce : R.drawable.goal),72, 72, false);

				mMap.addMarker(new MarkerOptions()
					.position(new LatLng(Double.parseDouble(trip.getTrip(i, "lat")), Double.parseDouble(trip.getTrip(i, "lon"))))
					.title("出発ポイント")
					.snippet("出発施設：" + trip.getTrip(i, "place_name") + "\n移動手段：" + trip.getTrip(i, "move_name") + "\n時刻：" + trip.getTrip(i, "time"))
			    		.icon(BitmapDescriptorFactory.fromBitmap(bmp2))
				);
			    // Keeps comment_list in step with marker order even though this marker has no
			    // comment.
			    comment_list.add("0");
			} else if (i == trip.size()-1) {
				//ゴール用のデータ
				mMap.addMarker(new MarkerOptions()
					.position(new LatLng(Double.parseDouble(trip.getTrip(i, "lat")), Double.parseDouble(trip.getTrip(i, "lon"))))
					.title("到着ポイント")
					.snippet("到着施設：" + trip.getTrip(i, "place_name") + "\n時刻：" + trip.getTrip(i, "time"))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.goal))
				  );

			   comment_list.add("0");
			} else if (!trip.getTrip(i, "icon").equals("0") && !trip.getTrip(i, "icon").equals("-1")) {
				Log.d("icon", "icon mode change:" + trip.getTrip(i, "icon"));
				String iconName = trip.getTrip(i, "icon");
			    int resoce = getResources().getIdentifier(iconName, "drawable", getPackageName());
			    Bitmap bmp2 =Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), resoce != 0 ? resoce : R.drawable.goal),72, 72, false);
				mMap.addMarker(new MarkerOptions()
					.position(new LatLng(Double.parseDouble(trip.getTrip(i, "lat")), Double.parseDouble(trip.getTrip(i, "lon"))))
					.title("乗換ポイント")
					.snippet("移動手段：" + trip.getTrip(i, "move_name") + "\n時刻：" + trip.getTrip(i, "time"))
		    		.icon(BitmapDescriptorFactory.fromBitmap(bmp2))
					);
				comment_list.add("0");
			} else if (!trip.getTrip(i, "commentid").equals("0")) {
				Log.d("icon", "icon commentid:" + trip.getTrip(i, "commentid"));
				// photoflg "1" shows the camera icon; any other value shows the comment icon.
				if (!trip.getTrip(i, "photoflg").equals("1")) {
					mMap.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble(trip.getTrip(i, "lat")), Double.parseDouble(trip.getTrip(i, "lon"))))
						.title("コメント")
						.snippet(trip.getTrip(i, "comment") + "\n時刻：" + trip.getTrip(i, "time"))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.comment))
					  );
				} else {
					mMap.addMarker(new MarkerOptions()
						.position(new LatLng(Double.parseDouble(trip.getTrip(i, "lat")), Double.parseDouble(trip.getTrip(i, "lon"))))
						.title("コメント")
						.snippet(trip.getTrip(i, "comment") + "\n時刻：" + trip.getTrip(i, "time"))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.camera))
					  );
				}
				// The real comment id is stored at this marker's index for onInfoWindowClick.
				comment_list.add(trip.getTrip(i, "commentid"));
			}
		}
		// The route is drawn in blue, 5 pixels wide, after all markers are placed.
		mMap.addPolyline(rectOptions
				.color(Color.BLUE).width(5));
	}

	/**
	 * Runs on the worker thread and builds a request array of two objects: account with password,
	 * then tripid.
	 */
	@Override
	public void run() {
		String jsontext = "";
		int respStatus = 0;

		Message msg = new Message();
		JSONArray jsonArray = new JSONArray();
		JSONObject jaccount = new JSONObject();
		JSONObject jtripid = new JSONObject();

		try {
			jaccount.put("account", account);
			jaccount.put("password", password);
			jsonArray.put(jaccount);

			jtripid.put("tripid", f_id);
			jsonArray.put(jtripid);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		jsontext = jsonArray.toString();

		try {
			ServerConnection connection = new ServerConnection();
			// A null body is turned into a JSONException so it takes the same error path as bad
			// JSON.
			String body = connection.PostData(jsontext, "gpsinfo");
			// 通信できなければ null：受信エラーとする
			if (body == null) {
				throw new JSONException("no response");
			}
			JSONArray eventArray = new JSONArray(body);

			// Each element must hold every f_ key; a missing one throws, ends the loop and sends
			// status 1, leaving earlier rows in trip but undrawn.
			for (int i=0; i<eventArray.length(); i++) {
				JSONObject jsonObject = eventArray.getJSONObject(i);
				nodeItem.put("lat", jsonObject.getString("f_lat"));
				nodeItem.put("lon", jsonObject.getString("f_lon"));
				// Times are stored already converted to hours, minutes and seconds for the
				// snippets.
				nodeItem.put("time", TimeFormat(jsonObject.getString("f_time")));
				nodeItem.put("commentid", jsonObject.getString("f_commentid"));
				nodeItem.put("photoflg", jsonObject.getString("f_photoflg"));

				nodeItem.put("comment", jsonObject.getString("f_comment"));
				nodeItem.put("place_name", jsonObject.getString("f_place_name"));
				nodeItem.put("move_access", jsonObject.getString("f_move_access"));
				nodeItem.put("move_name", jsonObject.getString("f_move_name"));
				nodeItem.put("icon", jsonObject.getString("f_move_icon"));

				trip.setTrip(tripIndex, nodeItem);
				tripIndex++;
				nodeItem = new HashMap<String, String>();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// 受信エラー
			respStatus = 1;
		}

		// what 0 tells the handler the trip is ready to draw; 1 shows the error toast instead.
		msg.what = respStatus;
		// Rows written to trip on this thread are read by handler only after this message is sent.
		handler.sendMessage(msg);
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * the map and dialog.
	 */
	private Handler handler = new Handler() {

		private double lat, lng;

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {

				// Widens the min and max work values over every point before setMapCenter uses
				// them.
				for (int i=0; i<trip.size(); i++) {
					lat = Double.parseDouble(trip.getTrip(i, "lat"));	lng = Double.parseDouble(trip.getTrip(i, "lon"));
					if (minLat > lat) { minLat = lat; }
					if (maxLat < lat) { maxLat = lat; }
					if (minLng > lng) { minLng = lng; }
					if (maxLng < lng) { maxLng = lng; }
				}
				// 画面の中心位置を決める
				setMapCenter();
				// ポリライン（トリップのルート表示）を描く
				setTripPolyline();
				progressDialog.dismiss();

			} else if (msg.what == 1) {
				// 受信エラーの時はトーストで表示する
				Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Returns to TabLayoutActivity with tab "2", reordering an existing instance to the front, and
	 * closes this screen.
	 */
	public void back(View view){

		Intent intent = new Intent(this,TabLayoutActivity.class);
		intent.putExtra("tab", "2");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();

	}

	/**
	 * Opens GPSDetailActivity for the same trip id and closes this screen.
	 */
	public void list(View view){

		Intent intent = new Intent(this,GPSDetailActivity.class);
		intent.putExtra("f_id", f_id);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();

	}

	/**
	 * 吹き出しをタッチした時の処理
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only comment markers open a detail screen; taps on start, transfer and arrival bubbles
		// are ignored.
		if (marker.getTitle().equals("コメント")) {
			// コメント詳細表示画面に遷移する
			Intent intent = new Intent(this, UploadDetailActivity.class);

			//マーカーのマーカーID（Marker ID）を取得する
			String markerId = marker.getId();
			// The code assumes ids of the form "m0", "m1", and so on, where the number is the add
			// order; this holds only while setTripPolyline adds every marker on this map.
			markerId = markerId.replace("m", "");		// 「m0」の「m」を除く
			intent.putExtra("f_id", comment_list.get(Integer.parseInt(markerId)));
			intent.putExtra("back", "true");
			intent.putExtra("Tripid", f_id);
			startActivity(intent);
			finish();
		}
	}

}
