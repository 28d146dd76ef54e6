/*
 * Runs the screen that starts a trip: a map with a location overlay, a transport mode spinner
 * (selbox1), a departure place spinner (selbox2), a status text and one start button. On each
 * resume it checks the local trip, moving and gpsinfo tables, and if earlier data is left it
 * uploads it on a worker thread behind a progress dialog; the result comes back to mhandler as
 * message 1 or 2. When GPS is off, the button opens the location settings instead. Pressing start
 * asks the server for a trip id on a worker thread, stores the trip's start state in default
 * shared preferences, inserts a first gpsinfo row and then opens RecordingActivity through
 * handler.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.jalberel.adapter.PlaceAdpter;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.LocaleClass;
import jp.jalberel.data.ModeVer2Class;
import jp.jalberel.data.PlaceClass;
import jp.jalberel.data.SendGPSinfoClass;
import jp.jalberel.map.StartLocationOverlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordDetailActivity extends MapActivity  implements Runnable{
	private MapView mMapView;
	private MyLocationOverlay mMyLocationOverlay;
	private Spinner selbox1;
	private Spinner selbox2;
	private ModeVer2Class Mode;
	private Button start;
	private TextView AlertText;
	private LocaleClass lc;
	private ProgressDialog progressDialog;
	private String account;
	private String password;
	private String gpsmax;
	private boolean GPSCHK;
	private final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
	/**
	 * Screen size in pixels read from the "disp" and "disp2" preferences; a value of 0 in either
	 * makes setView fall back to the XML layout.
	 */
	private int width;
	private int height;

	/**
	 * Set by the place spinner listener. It is an int, so StartLocationOverlay gets only the value
	 * it had when setOverlays ran, and later changes here do not reach it.
	 */
	private int AlertFlg;

	/**
	 * Built on the UI thread when the activity is constructed, so Runnables posted from worker
	 * threads run on the main thread. It is also passed to the overlay.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		width = Integer.parseInt(prefs.getString("disp",  "0"));
		height = Integer.parseInt(prefs.getString("disp2",  "0"));
		setView();
		lc = new LocaleClass(this);
		initMapSet();
		initAdapter();
		AlertText.setText("交通手段を選択して下さい");

	}

	/**
	 * Builds the layout in code when both sizes are known, otherwise inflates recorddetail. In
	 * both cases it assigns the same five view fields the rest of the class uses.
	 */
	private void setView(){

		if(width>0 && height>0){
			LinearLayout LL = new LinearLayout(this);
			LL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
			LL.setOrientation(LinearLayout.VERTICAL);

			FrameLayout FL = new FrameLayout(this);
			// Example at density 2.0: dipTopixel(60) is 120 px, so with height 1280 the map below
			// gets 1280/2 - 120 = 520 px.
			FL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,dipTopixel(60)));

			ImageView iv2 = new ImageView(this);
			iv2.setImageResource(R.drawable.back);
			iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv2.setLayoutParams(new FrameLayout.LayoutParams(width,dipTopixel(60)));

			TextView infotv = new TextView(this);
			infotv.setText("トリップの開始");
			infotv.setTextSize(18);
			infotv.setTextColor(Color.WHITE);
			infotv.setGravity(Gravity.CENTER);
			infotv.setLayoutParams(new FrameLayout.LayoutParams(width,dipTopixel(60)));

			mMapView = new MapView(this, "YOUR_MAPS_API_KEY");
			mMapView.setLayoutParams(new LinearLayout.LayoutParams(width,height/2-dipTopixel(60)));
			mMapView.setBuiltInZoomControls(true);
			mMapView.setClickable(true);
			// lp is shared by both spinners: full width minus 15 dp on each side, 50 dp tall, 10
			// dp top margin.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width-dipTopixel(30), dipTopixel(50));
			lp.setMargins(dipTopixel(15), dipTopixel(10), 0, 0);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(dipTopixel(20), 0, 0, 0);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(width-dipTopixel(48), dipTopixel(50));
			lp3.setMargins(dipTopixel(24), 0, 0, 0);

			selbox2 = new Spinner(this);
			selbox2.setLayoutParams(lp);
			selbox2.setPadding(dipTopixel(5), 0, 0, dipTopixel(14));

			selbox1 = new Spinner(this);
			selbox1.setLayoutParams(lp);
			AlertText = new TextView(this);
			AlertText.setLayoutParams(lp2);
			start = new Button(this);
			start.setLayoutParams(lp3);

			FL.addView(iv2);
			FL.addView(infotv);
			LL.addView(FL);
			LL.addView(mMapView);
			LL.addView(selbox1);
			LL.addView(selbox2);
			LL.addView(AlertText);
			LL.addView(start);
			setContentView(LL);
		}else{
			setContentView(R.layout.recorddetail);
			mMapView = (MapView) findViewById(R.id.mapview);
			selbox2 = (Spinner)findViewById(R.id.spinner2);
			selbox1 = (Spinner)findViewById(R.id.spinner1);
			start = (Button)findViewById(R.id.trip_trace_mode);
			AlertText = (TextView)findViewById(R.id.AlertText);
		}


	}

	private void initMapSet(){
		mMapView.setBuiltInZoomControls(true);
	}

	@Override
	protected void onResume() {
		super.onResume();


		/***** 以前にログデータ(トリップデータ)があるかないかをチェック *****/

		if(!CheckLogData()){
			// ダイアログを表示
			progressDialog = new ProgressDialog(RecordDetailActivity.this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("以前のデータを送信中・・・");
			progressDialog.setCancelable(false);
			// スタイルをスピナーに設定
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// スレッドを開始
			Thread thread = new Thread(this);
			thread.start();
		}

		// With GPS on, a fresh overlay is added and the start button stays disabled until the
		// place spinner listener enables it.
		if(chkGpsService()){
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
			setOverlays();
			selbox1.setEnabled(true);
			// If the status text already shows the low GPS accuracy message, the button keeps its
			// matching "move to where GPS can be caught" label rather than the normal start label.
			if(AlertText.getText().toString().equals("GPSの補足精度が足りません")){
				start.setText("GPSを補足できる場所で、\nスタートしてください");
			}else{
				start.setText("トリップ開始");
			}
			start.setTextColor(Color.BLACK);
			start.setEnabled(false);
			start.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Recording(v);
				}
			});
			// Records that an overlay was added, so onPause only removes one when it exists.
			GPSCHK=true;
		}else{
			selbox1.setEnabled(false);
			selbox2.setEnabled(false);
			start.setText("GPS設定へ進む");
			start.setTextColor(Color.BLUE);
			// With GPS off, the button becomes a shortcut to the system location settings, and it
			// is left enabled so it can be pressed without a selection.
			start.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
					Intent intent        = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					}
				});

			AlertText.setText("下記のボタンから設定を行って下さい。");
			start.setEnabled(true);
		}
	}

	/**
	 * Worker-thread body started from onResume. SendData does network and database work off the
	 * main thread, and the result is handed to mhandler as what 1 (all sent) or 2 (something
	 * failed).
	 */
	public void run(){
		Message msg = new Message();
		if(SendData()){
			msg.what = 1;
		}else{
			msg.what = 2;
		}
		mhandler.sendMessage(msg);
	}

	/**
	 * Created at construction on the UI thread, so handleMessage runs on the main thread. It
	 * relies on progressDialog having been shown by onResume before the thread started.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
				progressDialog.dismiss();
				// On success it goes straight to the tab screen with tab "1".
				if(msg.what == 1){
					Intent intent = new Intent(RecordDetailActivity.this, TabLayoutActivity.class);
					start.setText("トリップの開始");
					intent.putExtra("tab","1");
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);

					Log.d("SendData","SendData:成功");
				}else{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecordDetailActivity.this);

					alertDialogBuilder.setTitle("確認");
					// ダイアログメッセージ
					alertDialogBuilder.setMessage("前回データの送信に失敗しました。\n後ほど再送してください。");

					alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog,int which) {
							// After a failed upload, the button is rewired to open the tab screen,
							// clearing activities above it and closing this one.
							start.setText("以前のデータ送信");
							start.setEnabled(true);
							start.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									// 記録表に移行
									Intent intent = new Intent(RecordDetailActivity.this, TabLayoutActivity.class);
									intent.putExtra("tab","1");
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}
							});

						}
					});

					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					Log.d("SendData","SendData:失敗");
				}
		}
	};


	@Override
	protected void onPause() {
		// Removing the overlay here pairs with onResume, which adds a new one each time; without
		// this, overlays and location listeners would pile up.
		super.onPause();
		if(GPSCHK) resetOverlays();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.d("etc", "Detail終了");
	}

	/**
	 * Called from the click listener; the gettripid request runs on a worker thread.
	 */
	public void Recording(View view){
		// This local start is a millisecond timestamp that hides the button field inside this
		// method; it only feeds the timing log below.
		long start = System.currentTimeMillis();
		if(!isConnected(this)){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle("接続が確認できません。");
			// ダイアログメッセージ
			alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
			alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog,int which) {
				}
			});
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}else{
			// An empty stored account or password stops here with a toast, and no request is made.
			if(account.length() < 1 || password.length() < 1){
				android.widget.Toast.makeText(this, "ユーザ認証に失敗しました。", Toast.LENGTH_SHORT).show();
			}else{
				// The gettripid request runs on a worker thread; the screens are changed through
				// handler on the UI thread.
				new Thread(new Runnable(){
				public void run(){
				String Tkey = null;

				ServerParams sp=new ServerParams();
				// The body built by AuthURI from the stored credentials is posted to the gettripid
				// endpoint.
				String  json=sp.AuthURI(account,password);
				ServerConnection connection = new ServerConnection ();  // トリップidの取得
				String  data = connection.PostData(json,"gettripid");

				try{
					JSONArray  eventArray=new JSONArray(data != null ? data : "[]");
					// If the reply holds several objects, the last id and gpssec win. An empty
					// array, no reply (null, read as an empty array) or an unparseable reply leaves
					// Tkey null and leads to the error dialog below.
					for(int i=0; i<eventArray.length(); i++){
						JSONObject jsonObject=eventArray.getJSONObject(i);
						Tkey=jsonObject.getString("id");
						gpsmax=jsonObject.getString("gpssec");
					}
				}catch(JSONException e){
					e.printStackTrace();
				}

				// A trip id was received: the start state is saved before the screen changes, so
				// RecordingActivity can read it from the same default preferences.
				if(Tkey != null){
					Intent intent = new Intent(RecordDetailActivity.this, RecordingActivity.class);
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
					//Shared Preferencesのインスタンスを取得
					SharedPreferences ref = PreferenceManager.getDefaultSharedPreferences(RecordDetailActivity.this);
					// Shared Preferencesはエディタを取得し、データを保存する。
					SharedPreferences.Editor e = ref.edit(); //editorのインスタンスを取得
					e.putString("Tripid", Tkey);
					e.putString("gpssec", gpsmax);
					// A null value removes the Researchid key, so no id from an earlier trip is
					// carried over.
					e.putString("Researchid",null);
					e.putString("StartDate", sdf.format(date));
					// StartCode is the f_id of the BOX2 entry keyed by the selected place label;
					// BOX2 is filled by the mode spinner listener.
					e.putString("StartCode", BOX2.get(selbox2.getSelectedItem().toString()).get("f_id"));
					// firstaccess and access both start as the code of the selected mode, and
					// ChangeTime starts equal to StartDate.
					e.putString("firstaccess",Mode.getModeCode((String)selbox1.getSelectedItem()));
					e.putString("access", Mode.getModeCode((String)selbox1.getSelectedItem()));
					e.putString("accessName", (String)selbox1.getSelectedItem());
					e.putString("ChangeTime", sdf.format(date));
					e.putString("StartLat",Double.toString(lc.getLat()));
					e.putString("StartLon",Double.toString(lc.getLon()));
					// commit writes synchronously, which is acceptable on this worker thread.
					e.commit();  //  データ保存

					long stop = System.currentTimeMillis();
					Log.d("time","time1111:"+(stop-start));
					//現在のGPSの座標をgpsinfoに登録
					StartInsert(lc,Tkey);

					intent.putExtra("Notification", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setAction(Intent.ACTION_VIEW);
					// startActivity and finish are posted to the UI thread through handler.
					handler.post(new Runnable(){
						public void run(){
							startActivity(intent);
							finish();
						}
					});
				}else{
					handler.post(new Runnable(){
			   			public void run(){
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecordDetailActivity.this);

							alertDialogBuilder.setTitle("接続が確認できません。");
							// ダイアログメッセージ
							alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");

							alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							@Override
								public void onClick(DialogInterface dialog,int which) {
								// Pressing OK on the failure dialog closes this screen.
								finish();
								}
							});

							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
			   			}
					});
				}
				}
				}).start();
			}
		}
	}

	/**
	 * Example at density 2.0: 100 px gives (100 - 0.5) / 2 = 49.75, which is cut to 49.
	 */
	public int pixelTodip(int pixel){
		float scale = getResources().getDisplayMetrics().density;
		return (int) ((pixel-0.5f)/scale);
	}

	/**
	 * Rounds to the nearest pixel. Example at density 1.5: 60 dp gives 60 * 1.5 + 0.5 = 90.5,
	 * which becomes 90.
	 */
	public int dipTopixel(int dip){
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * A new StartLocationOverlay gets the views, handler, lc and the current AlertFlg, so it can
	 * update the status text, button and spinners.
	 */
	private void setOverlays(){
		mMyLocationOverlay = new StartLocationOverlay(this,mMapView,AlertText,start,AlertFlg,selbox1,selbox2,handler,lc);
		mMyLocationOverlay.enableMyLocation();

		List<Overlay> overlays = mMapView.getOverlays();
		overlays.add(mMyLocationOverlay);
	}
	private void resetOverlays(){
		mMyLocationOverlay.disableMyLocation();
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.remove(mMyLocationOverlay);
	}
	/**
	 * MapActivity requires this; no route is shown on this map.
	 */
	protected boolean isRouteDisplayed(){
		return false;
	}

	/**
	 * Reads the system's list of allowed location providers and reports GPS as on when the text
	 * "gps" appears anywhere in it.
	 */
	private boolean chkGpsService() {
	String gs = android.provider.Settings.Secure.getString(getContentResolver(),
		android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	if (gs.indexOf("gps", 0) < 0) {
		return false;
	} else {
		return true;
	}
	}

	/**
	 * Returns false when there is no active network; otherwise it returns whether that network is
	 * connected.
	 */
	public static boolean isConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo ();
		return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}

	/**
	 * Writes one gpsinfo row for the trip. f_time, createtime and updatetime share one timestamp,
	 * altitude and speed are stored as empty strings, and enable is 1 so the upload queries select
	 * it. A failed insert (-1) is only logged.
	 */
	public void StartInsert(LocaleClass loc,String tripid){
		long ret;
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = sdf.format(date);

		ContentValues values =new ContentValues();
		values.put("f_tripid", tripid);
		values.put("f_time", dateString);
		values.put("f_lat", Double.toString(loc.getLat()));
		values.put("f_lon", Double.toString(loc.getLon()));
		values.put("f_accuracy", loc.getAccuracy());
		values.put("f_altitude", "");
		values.put("f_speed", "");
		values.put("createtime", dateString);
		values.put("updatetime", dateString);
		values.put("enable", 1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ret = db.insert("gpsinfo", null, values);//データの挿入
		}finally {
			db.close();
		}
		if (ret == -1) {
			Log.d("LOG", "insert:失敗");
		} else {
			Log.d("LOG", "insert:成功");
		}
	}

	public boolean CheckLogData(){
		boolean CountFlg1;
		boolean CountFlg2;
		boolean CountFlg3;
		boolean CountFlg;

		// Only rows whose enable is not 0 are counted.
		int TripCount = getRowCount("trip");
		int MovingCount = getRowCount("moving");
		int GpsinfoCount = getRowCount("gpsinfo");


		// Example: trip 0, moving 0, gpsinfo 3 makes the flags true, true, false, so not all are
		// empty but trip and moving match; the result is false, an upload runs, SendTripMove skips
		// and SendGpsinfo sends the 3 rows.
		if (TripCount > 0) {
			CountFlg1 = false;
		} else {
			CountFlg1 = true;
		}

		if (MovingCount > 0) {
			CountFlg2 = false;
		} else {
			CountFlg2 = true;
		}

		if (GpsinfoCount > 0) {
			CountFlg3 = false;
		} else {
			CountFlg3 = true;
		}

		// Decides whether earlier data is left to upload: true means nothing needs sending. With
		// trip and moving both empty or both holding rows (a trip kept after a failed upload) it
		// returns false so onResume uploads them; when only one of trip and moving holds rows,
		// which SendTripMove cannot send, all three tables are cleared locally instead and true
		// is returned.
		if(CountFlg1 && CountFlg2 && CountFlg3){
			CountFlg = true;
		}else if(CountFlg1 == CountFlg2){
			CountFlg = false;
		}else{
			deleteTripMovingData();
			SendGPSinfoClass SendGPS = new SendGPSinfoClass(this);
			SendGPS.deleteData();
			CountFlg = true;
		}

		return CountFlg;
	}

	/**
	 * Counts rows with enable not 0 in the named table. The name is concatenated into the SQL, so
	 * only the fixed table names used in this class are passed. It returns 0 when the query gives
	 * no row; the inner loop just stores the single count column.
	 */
	public int getRowCount(String TableName){
		int count = 0;
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT count(*) count FROM ");
		sql.append(TableName+" where enable != 0");

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		String[] KeyNames = cursor.getColumnNames();

		try {
			while (cursor.moveToNext()) {
				for (int i = 0; i < KeyNames.length; i++) {
					count = cursor.getInt(0);
				}
			}
		}finally {
			cursor.close();
			db.close();
		}
		return count;
	}

	/**
	 * Both uploads are tried even if the first one fails; the result is true only when both
	 * succeed.
	 */
	public boolean SendData(){
		boolean isSend = true;

		if(!SendTripMove()) isSend = false;

		if(!SendGpsinfo()) isSend = false;

		return isSend;
	}

	/**
	 * Starts each upload payload: an array whose first element is the account object. Callers
	 * append the data after it, e.g. [ {account,password}, trip object, moving array ].
	 */
	public JSONArray SendAccount(){
		JSONArray jsonArray = new JSONArray();
		JSONObject jaccount = new JSONObject();
		try{
			jaccount.put("account",  account);
			jaccount.put("password", password);
			jsonArray.put(jaccount);
		}catch(JSONException e){
			e.printStackTrace();
		}

		return jsonArray;
	}

	/**
	 * Uploads only when both trip and moving hold rows; otherwise nothing is sent and true is
	 * returned. The server reply "0" counts as success.
	 */
	public boolean SendTripMove(){
		boolean TripFlg = true;

		int TripCount = getRowCount("trip");
		int MovingCount = getRowCount("moving");

		if (TripCount > 0 && MovingCount > 0){
				JSONArray  jsonArray = new JSONArray();
				jsonArray = SendAccount();
				jsonArray.put(getTripdata());
				Log.d("Tripjson","Tripjson:"+getTripdata());
				jsonArray.put(getMovingdata());
				String Sendjson = jsonArray.toString();

				ServerConnection connection = new ServerConnection();
				String addRes  = connection.PostData(Sendjson,"tdupload");

				if("0".equals(addRes)) TripFlg = true;
				else TripFlg = false;

				// Kept for the next onResume when the upload failed.
				if(TripFlg) deleteTripMovingData();
		 }
		return TripFlg;

	}

	/**
	 * Posts the gpsinfo rows to tduploadgps even when there are none, which sends an empty array.
	 * On a "0" reply, SendGPSinfoClass.deleteData clears the sent data; otherwise the rows stay
	 * for a later resume.
	 */
	public boolean SendGpsinfo(){
		boolean InsertSetFlg;
		SendGPSinfoClass SendGPS = new SendGPSinfoClass(this);

		JSONArray jsonArray = new JSONArray();
		jsonArray = SendAccount();
		Log.d("gpsjson","gpsjson:"+getGpsdata());
		jsonArray.put(getGpsdata());

		String Sendjson = jsonArray.toString();

		ServerConnection connection = new ServerConnection ();
		String  data = connection.PostData(Sendjson,"tduploadgps");
		Log.d("data","GPSdata:"+data);
		if("0".equals(data)){
			InsertSetFlg = true;
			SendGPS.deleteData();
		}else {
			InsertSetFlg = false;
		}

		return InsertSetFlg;
	}

	/**
	 * Builds one object from the enabled trip rows. With several rows, each later row overwrites
	 * the same keys, so the last row read wins. No rows gives an empty object.
	 */
	public JSONObject getTripdata(){
		JSONObject nodeItem = new JSONObject();

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ");
		sql.append("trip");
		sql.append(" where enable = 1");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);

		try{
			while(cursor.moveToNext()){
				nodeItem.put("id",cursor.getString(cursor.getColumnIndex("f_id")));
				nodeItem.put("researchid",cursor.getString(cursor.getColumnIndex("f_researchid")));
				nodeItem.put("movegoal", cursor.getString(cursor.getColumnIndex("f_movegoal")));
				nodeItem.put("start_date", cursor.getString(cursor.getColumnIndex("f_start_date")));
				nodeItem.put("start_code", cursor.getString(cursor.getColumnIndex("f_start_code")));
				nodeItem.put("end_date", cursor.getString(cursor.getColumnIndex("f_end_date")));
				nodeItem.put("end_code", cursor.getString(cursor.getColumnIndex("f_end_code")));
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}finally{
			cursor.close();
			db.close();
		}
		return nodeItem;
	}

	/**
	 * One object per enabled moving row. A new object is made after each put, so the array entries
	 * are separate objects.
	 */
	public JSONArray getMovingdata(){

		JSONObject nodeItem = new JSONObject();
		JSONArray  mMovingData = new JSONArray();
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ");
		sql.append("moving");
		sql.append(" where enable = 1");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);

		try{
			while (cursor.moveToNext()) {
				nodeItem.put("tripid",cursor.getString(cursor.getColumnIndex("f_tripid")));
				nodeItem.put("move_access", cursor.getString(cursor.getColumnIndex("f_move_access")));
				nodeItem.put("move_change", cursor.getString(cursor.getColumnIndex("f_move_change")));
				nodeItem.put("nextshisetsu", cursor.getString(cursor.getColumnIndex("f_nextshisetsu")));
				mMovingData.put(nodeItem);
				// Without this new object, every array entry would be the same object holding only
				// the last row's values.
				nodeItem=new JSONObject();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}finally{
			cursor.close();
			db.close();
		}
	return mMovingData;
	}

	/**
	 * Same pattern as getMovingdata for gpsinfo rows with enable not 0. Latitude, longitude,
	 * accuracy, altitude and speed are read as doubles, with keys renamed from the f_ column
	 * names.
	 */
	public JSONArray getGpsdata(){
		JSONObject nodeItem = new JSONObject();
		JSONArray  mGPSinfoData = new JSONArray();

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ");
		sql.append("gpsinfo");
		sql.append(" where enable != 0");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		try{
			while(cursor.moveToNext()){
				nodeItem.put("tripid",cursor.getString(cursor.getColumnIndex("f_tripid")));
				nodeItem.put("time", cursor.getString(cursor.getColumnIndex("f_time")));
				nodeItem.put("lat", cursor.getDouble(cursor.getColumnIndex("f_lat")));
				nodeItem.put("lon", cursor.getDouble(cursor.getColumnIndex("f_lon")));
				nodeItem.put("accuracy", cursor.getDouble(cursor.getColumnIndex("f_accuracy")));
				nodeItem.put("altitude", cursor.getDouble(cursor.getColumnIndex("f_altitude")));
				nodeItem.put("speed", cursor.getDouble(cursor.getColumnIndex("f_speed")));
				mGPSinfoData.put(nodeItem);
				nodeItem=new JSONObject();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}finally{
			cursor.close();
			db.close();
		}
	return mGPSinfoData;
	}

	/**
	 * Deletes every row of trip and moving, whatever their enable value, opening and closing the
	 * database once for each table.
	 */
	public void deleteTripMovingData(){
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.delete("trip", null, null);
		}finally {
			db.close();
		}
		db = dbHelper.getWritableDatabase();
		try {
			db.delete("moving", null, null);
		}finally {
			db.close();
		}
	}

	/**
	 * Used by StartInsert; the other queries build their own helper from the application context.
	 */
	private DatabaseHelper dbHelper = new DatabaseHelper(this);

	/***********************spinnerの初期化*****************************/

	private HashMap<String, HashMap<String, String>> BOX2 = new HashMap<String, HashMap<String, String>>(); // 出発施設のマップ配列を生成

	/**
	 * Sets up both spinners. The mode spinner gets ModeVer2Class's entries. The place spinner
	 * starts with an empty BOX2 and is refilled for each mode chosen, so a departure place can
	 * only be picked after a mode.
	 */
	public void initAdapter() {
		// スピナーの各アイテムに対するアダプターの設定
		Mode = new ModeVer2Class(this);
		ArrayAdapter<String> AdapterMode = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// モード用アダプターにアイテムの追加をします
		AdapterMode = Mode.getAdapter(AdapterMode); // 初期化メソッドを呼び出し
		// アダプターの選択時の動きを決定
		AdapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<String> AdapterPlace = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		AdapterPlace.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// アダプターを生成して設置、マップを初期化
		PlaceAdpter initAdapterPlace = new PlaceAdpter(this, BOX2 ,"出発");

		selbox2.setAdapter(initAdapterPlace);
		selbox2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.d("last","position:"+position);
			// Position 0 is treated as no selection.
			if(position != 0){
				if(lc.getProvider() != null){
					// The overlay keeps lc at the last fix: 1 is a GPS fix within 5000 m, 2 a worse
					// one, 0 no GPS fix.
					AlertFlg = lc.getProvider().equals("gps") ? (lc.getAccuracy() > 5000 ? 2 : 1) : 0;
					// A network fix enables the start button whatever its accuracy. For a GPS fix,
					// accuracy 30 gives AlertFlg 1 and enables it, while 6000 gives 2 and leaves
					// it disabled with the low accuracy message.
					if(lc.getProvider().equals("network")){
						AlertText.setText("トリップの開始ボタンをタッチ");
						start.setEnabled(true);
					}else if(AlertFlg==0 || (AlertFlg==2 && lc.getProvider().equals("gps"))){
						AlertText.setText("GPSの補足精度が足りません");
						start.setEnabled(false);
						start.setText("GPSを補足できる場所で、\nスタートしてください");
					}else if(AlertFlg ==1){
						//GPSが補足できていて、出発場所選択時の表示
						start.setText("トリップ開始");
						AlertText.setText("トリップの開始ボタンをタッチ");
						start.setEnabled(true);
					}else{
						AlertText.setText("GPSの補足精度が足りません");
					}
				}else{
					AlertText.setText("GPSの補足精度が足りません");
					start.setText("GPSを補足できる場所で、\nスタートしてください");
					start.setEnabled(false);
				}
			}else{
				// With no place chosen, start is disabled. When GPS is off it is enabled again,
				// because onResume has then made it the location settings shortcut.
				start.setEnabled(false);
				//GPSの設定が無効の場合
				if(chkGpsService()){
					start.setEnabled(false);
				}else{
					start.setEnabled(true);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Toast.makeText(RecordDetailActivity.this,"onNothingSelected", Toast.LENGTH_SHORT).show();
		}

		});

		selbox1.setAdapter(AdapterMode);
		selbox1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		// アイテムを選択したときのリスナ
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a mode rebuilds BOX2 from PlaceClass for that mode's code and swaps in
				// a new place adapter, so the departure choices always match the selected mode.
				if(position !=0){
					// アダプタから選択されたアイテムを取得
					Spinner spinner = (Spinner) parent;
					final String item = (String) spinner.getSelectedItem();
					Log.d("item","item:"+item);
					// 出発場所のところをクリアして選択肢を変える
					PlaceClass pc = new PlaceClass(RecordDetailActivity.this);
					final HashMap<String,HashMap<String,String>> BOX = new HashMap<String, HashMap<String,String>>();
					BOX2 = new HashMap<String, HashMap<String,String>>();
					BOX2 = pc.getValueParent("", BOX, 0, Mode.getModeCode(item));
					BOX2 = pc.removeAdapterItem(BOX2);
					PlaceAdpter AdapterPlace = new PlaceAdpter(RecordDetailActivity.this, BOX2, "出発");
					selbox2.setAdapter(AdapterPlace);
					selbox2.setEnabled(true);

					AlertText.setText("出発施設を選択して下さい");
				}else{
					// Clearing the mode empties and disables the place list. Start is disabled
					// only when GPS is on, leaving the settings shortcut usable otherwise.
					selbox2.setEnabled(false);
					BOX2 = new HashMap<String, HashMap<String,String>>();

					PlaceAdpter initAdapterPlace = new PlaceAdpter(RecordDetailActivity.this, BOX2 ,"出発");
					selbox2.setAdapter(initAdapterPlace);
					if(chkGpsService()){
						start.setEnabled(false);
						AlertText.setText("交通手段を選択して下さい");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
