/*
 * Drives the arrival screen of a trip: the user picks a facility, then a purpose, from icon grids
 * paged by a ViewPager, with a map centred on the departure point. makeSectionList loads both
 * grids from SQLite, and mStatus, instId and vehiId hold the current step that the pager adapter
 * and fragments read from the activity. Once both are chosen and the dialog is confirmed, insert
 * stops the recording service, completes the trip DTO and builds a JSON array. run then uploads
 * that array on a worker thread, and mhandler finishes on the main thread by clearing the saved
 * trip state or keeping the trip for a later upload.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.LocaleClass;
import jp.jalberel.data.SendGPSinfoClass;
import jp.jalberel.data.SendMovingClass;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.service.GpsRecordingServiceLocationClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 到着地選択画面の処理を行うクラス
 */
public class TripFinishActivity extends FragmentActivity
	implements
		LocationListener, GoogleMap.OnMyLocationButtonClickListener,android.location.LocationListener,Runnable
{
	LinearLayout mPageLayout;
	ViewPager mViewPager;		//viewpager
	SectionsPagerAdapter mSectionsPagerAdapter;	//SectionsPagerAdapter

	private ProgressDialog	progressDialog;		// プログレスダイアログ
	private GoogleMap mMap;					//googlemap
	private Location mLocation = null;		//現在位置
	/**
	 * Set by makeSectionList to the highest f_page among enabled rows; getCount uses it as the
	 * page total while mStatus is 1.
	 */
	private int mPgaeCountInst = 1;			//施設ページ数
	private int mPgaeCountVehi = 1;			//用途ページ数
	/**
	 * 1 while the facility grid is shown and 2 while the purpose grid is shown; getCount and
	 * getPageTitle return 0 and null for any other value.
	 */
	public int mStatus = 0;					//ステータス
	/**
	 * 0 means no facility chosen yet; the pair instId/vehiId decides which list the fragments show
	 * and what cancel does.
	 */
	private int instId = 0;					//施設ID
	private int vehiId = 0;					//用途ID
	private String finishLat;				//地図中心lat
	private String finishLon;				//地図中心lon
	private String startlat;				//出発位置lat
	private String startlon;				//出発位置lon
	private String startprovider;				//出発位置provider
	private String instName = null;				//施設名
	private String vehiName = null;				//用途名

	private String StartDate;				//開始日時
	private String StartDate2;				//開始日時2
	/**
	 * Each entry maps id, page, row, col, group, gname, name and icon to the column values read as
	 * strings, so page and id are compared and parsed as text later.
	 */
	private ArrayList<HashMap<String, Object>> instList = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> vehiList = new ArrayList<HashMap<String,Object>>();
	private SendTripClass SendTrip;				// トリップデータ送信用DTO
	private SendGPSinfoClass SendGPS;			// GPS送信用DTO
	private SendMovingClass SendMoving;			// 移動処理送信用DTO

	private Button mCancelButton;				//cancelボタン
	private LocationManager mLocationManager;				//LocationManager
	private DatabaseHelper dbHelper = new DatabaseHelper(this);
	/**
	 * Created on the main thread, so runnables posted from the worker thread in run update the
	 * progress dialog on the UI thread.
	 */
	private Handler handler = new Handler();

	private String account;					//account
	private String password;				//password
	private String firstaccess;				//firstaccess
	/**
	 * Written by insert before the upload thread starts and read by run on that thread.
	 */
	private String Sendjson;				// 送信データ
	private Boolean GPSStopFlg = false;			// GPS停止フラグ

	private static final int ZOOM = 17;			// マップズーム値
	private static final LatLng JAPAN = new LatLng(38.258595, 137.6850225);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tripfinish);

		//SharedPreferencesインスタンス生成
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Missing keys give empty strings, which are still sent as account and password.
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		StartDate = prefs.getString("StartDate", "");
		startlat = prefs.getString("StartLat", "");	//lat
		startlon = prefs.getString("StartLon", "");	//lon
		startprovider = prefs.getString("StartProvider", "");	//provider
		firstaccess = prefs.getString("firstaccess", "");//firstaccess

		Intent intent = getIntent();
		// A ChangeTime extra, when present, replaces the saved start date as StartDate2.
		if(intent.getStringExtra("ChangeTime") != null){ //時間変更後
			StartDate2 = intent.getStringExtra("ChangeTime");
		}else{
			StartDate2 = StartDate;
		}

		// insert and run both dereference this DTO, so the launching intent has to carry it.
		SendTrip = (SendTripClass) intent.getSerializableExtra("SendTrip");

		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		//地図の中心位置をプリファレンスから取得する。
		finishLat = prefs.getString("StartLat", "38.258595");	//lat
		finishLon = prefs.getString("StartLon", "137.6850225");	//lon

		buttonAction();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mPageLayout = (LinearLayout) findViewById(R.id.pageLayout);
		//施設リスト・用途リストをセットする。
		makeSectionList();

		// デフォルトのステータスをセット
		if ( mStatus == 0 ) {
			// mStatus is 0 here on a fresh instance, so the first page set is the facility grid.
			mStatus = 1;
		}

		// Titleをセット
		TextView title = (TextView)findViewById(R.id.fragment_title);
		title.setText("\u5230\u7740\u5730\u306f\u3069\u3053\u3067\u3059\u304b\uff1f");

		Log.d("mStatus", "mStatus SectionsPagerAdapter mButton!");
		// Built after makeSectionList so getCount already sees the loaded page counts.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// プログレスダイアログ生成
		progressDialog = new ProgressDialog( this );
		progressDialog.setTitle( "\u901a\u4fe1\u4e2d" );
		progressDialog.setMessage( "\u30c8\u30ea\u30c3\u30d7\u30c7\u30fc\u30bf\u9001\u4fe1\u4e2d\u30fb\u30fb\u30fb" );
		progressDialog.setMax( 100 );
		// Not cancellable, so the user cannot dismiss it while the upload thread is still running.
		progressDialog.setCancelable( false );
		progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
	}

	/**
	 * Runs two ordered queries, one for facilities (place_ver2) and one for purposes
	 * (objection_ver2), keeping only rows with enable = 1. Exceptions while reading rows are
	 * printed and the rows read so far are kept; the cursor and database are closed in finally
	 * either way.
	 */
	private void makeSectionList(){
		HashMap<String, Object> map;
		String sql = "select * from place_ver2 where enable = 1 order by f_page, f_row, f_col";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery(sql, null);
		try{
			while (c.moveToNext()) {
				map = new HashMap<String,Object>();
				map.put("id",c.getString(c.getColumnIndex("f_id")));
				map.put("page",c.getString(c.getColumnIndex("f_page")));
				map.put("row",c.getString(c.getColumnIndex("f_row")));
				map.put("col",c.getString(c.getColumnIndex("f_col")));
				map.put("group",c.getString(c.getColumnIndex("f_group")));
				map.put("gname",c.getString(c.getColumnIndex("f_gname")));
				map.put("name",c.getString(c.getColumnIndex("f_name")));
				map.put("icon",c.getString(c.getColumnIndex("f_icon")));
				// Rows arrive ordered by f_page, so the last row holds the highest page: pages 1,
				// 1, 2 give a count of 2. An empty table leaves the initial value of 1.
				mPgaeCountInst = c.getInt(c.getColumnIndex("f_page"));
				instList.add(map);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			c.close();
			db.close();
		}


		// Same steps for the purpose list, filling vehiList and mPgaeCountVehi.
		sql = "select * from objection_ver2 where enable = 1 order by f_page, f_row, f_col";
		db = dbHelper.getWritableDatabase();
		c = db.rawQuery(sql, null);
		try{
			while (c.moveToNext()) {
				map = new HashMap<String,Object>();
				map.put("id",c.getString(c.getColumnIndex("f_id")));
				map.put("page",c.getString(c.getColumnIndex("f_page")));
				map.put("row",c.getString(c.getColumnIndex("f_row")));
				map.put("col",c.getString(c.getColumnIndex("f_col")));
				map.put("group",c.getString(c.getColumnIndex("f_group")));
				map.put("gname",c.getString(c.getColumnIndex("f_gname")));
				map.put("name",c.getString(c.getColumnIndex("f_name")));
				map.put("icon",c.getString(c.getColumnIndex("f_icon")));
				mPgaeCountVehi = c.getInt(c.getColumnIndex("f_page"));
				vehiList.add(map);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			c.close();
			db.close();
		}

	} //end function

	private void buttonAction() {
		// キャンセルボタン押下時処理
		mCancelButton = (Button) findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("cancel", "mCancelButton!");
				// With nothing chosen, cancel leaves for the trace screen; with only a facility
				// chosen, it steps back to the facility grid. With both chosen, the confirmation
				// dialog is the next step, and this listener does nothing.
				if (instId == 0 && vehiId == 0){
					// トレース画面に戻る
					Intent intent = new Intent(TripFinishActivity.this,	TripTraceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					finish();
				} else if (instId != 0 && vehiId ==0){
					instId = 0;
					mStatus = 1;
					// Titleをセット
					TextView title = (TextView)findViewById(R.id.fragment_title);
					title.setText("\u5230\u7740\u5730\u306f\u3069\u3053\u3067\u3059\u304b\uff1f");

					// A new adapter makes the pager build its pages again; with instId back at 0,
					// the fragments read instList.
					mSectionsPagerAdapter = new SectionsPagerAdapter(
							getSupportFragmentManager());

					// Set up the ViewPager with the sections adapter.
					mViewPager.setAdapter(mSectionsPagerAdapter);
				}
			}
		});
	}
	/**
	 * マップを配置する。
	 */
	private void setUpMapIfNeeded(){
		// Runs only until a map is obtained; getMap can return null, and then the next onResume
		// tries again.
		if ( mMap == null) {
			// MapFragmentを取得でき、nullではない場合、mapを取得する。
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			if (mMap != null) {
				// mapが取得できた場合に行う処理を記載する。
				// MyLocationを表示する
				mMap.setMyLocationEnabled(true);

				// GoogleMapの現在地ボタン押下のリスナーを設定する。
				mMap.setOnMyLocationButtonClickListener(this);
				LatLng finishLatLon = null;
				// Double.parseDouble throws on a non-numeric saved value.
				finishLatLon =  new LatLng(Double.parseDouble(finishLat), Double.parseDouble(finishLon));


				// ズームを設定する。
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(finishLatLon, ZOOM));
				}
			}
		}


	/**
	 * マップのMyLocationのクリックリスナー
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false lets the map perform its default move to the current location.
		return false;
	}
	/**
	 * tripCheckMsg()
	 *
	 * 到着地確認メッセージ表示
	 */
	public void tripCheckMsg(){
		// Looks up the display names by parsing each string id; the last matching entry wins, and
		// with no match the name keeps its previous value, null at first.
		for(Map<String,Object> imap:instList){
			if(Integer.parseInt((String)imap.get("id")) == instId){
				instName = (String) imap.get("name");
			}
		}
		for(Map<String,Object> mmap:vehiList){
			if(Integer.parseInt((String)mmap.get("id")) == vehiId){
				vehiName = (String) mmap.get("name");
			}
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(R.drawable.icon); // アイコン設定
		dlg.setTitle("\u5230\u7740\u51e6\u7406\u78ba\u8a8d\u30e1\u30c3\u30bb\u30fc\u30b8"); // タイトル
		dlg.setMessage("\u79fb\u52d5\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f\n\n\u65bd\u8a2d\uff1a"+instName+"\n\u76ee\u7684\uff1a"+vehiName); // メッセージ
		dlg.setPositiveButton("\u306f\u3044", new DialogInterface.OnClickListener() { // はいを選択
			public void onClick(DialogInterface dialog, int which) {
				Log.d("tripCheckMsg", "tripCheckMsg start!");
				Log.d("trip", "trip finish!");
				// Confirming starts the finish sequence: stop recording, build the JSON and
				// upload.
				insert();

			}
		}).setNeutralButton("\u3044\u3044\u3048", new DialogInterface.OnClickListener() { // いいえを選択
			public void onClick(DialogInterface dialog, int which) {
				// Declining clears both choices and returns to the trace screen instead of staying
				// on this one.
				mStatus = 1;
				instId = 0;
				vehiId = 0;
				Intent intent = new Intent(TripFinishActivity.this,
						TripTraceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				finish();
			}
		});
		// Only the two buttons close it; back would leave a purpose chosen that no tap can change.
		dlg.setCancelable(false);
		dlg.show();
	}

	// 関数:insert
	// 引　数:無し
	// 内　容:データ追加処理
	private void insert(){
		// サービスを終了させる
		Intent intent = new Intent(this, GpsRecordingServiceLocationClient.class);
		// Recording stops first so no further points are added for this trip while its data is
		// collected and sent.
		this.stopService(intent);

		// The array order is account and password first, then the trip object, then the moving
		// data.
		JSONArray jsonArray = new JSONArray();
		Log.d("step", "step 1");
		JSONObject jaccount = new JSONObject();
		try
		{
		    jaccount.put("account",account);
		    jaccount.put("password",password);

		    jsonArray.put(jaccount);
		}
		catch (JSONException e)
		{
		    e.printStackTrace();
		}
		// Progress updates are queued on the main-thread handler, so they run after insert
		// returns, in the order posted.
		handler.post(new Runnable(){
			public void run(){
				progressDialog.setProgress(20);
			}
		});
		Log.d("step", "step 2");
		Date date1 = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		// The facility id becomes the end code and the purpose id the goal, with the end time set
		// to the current local time.
		SendTrip.setmEndCode(String.valueOf(instId));
		SendTrip.setmMovegoal(String.valueOf(vehiId));
		SendTrip.setmEndDate(sdf1.format(date1));

		JSONObject JSendTrip = new JSONObject(SendTrip.getSendData());
		jsonArray.put(JSendTrip);
		handler.post(new Runnable(){
			public void run(){
				progressDialog.setProgress(40);
			}
		});
		Log.d("step", "step 3");
		SendMoving = new SendMovingClass(this);
		// The moving record is inserted locally for this trip before its send data is added to the
		// array.
		SendMoving.insertMovingData(this, SendTrip.getTripid(), firstaccess, SendTrip.getmStartDate());
		SendMoving.setmTripid(SendTrip.getTripid());
		jsonArray.put(SendMoving.getSendData());
		handler.post(new Runnable(){
			public void run(){
				progressDialog.setProgress(60);
			}
		});
		Log.d("step", "step 4");
		// When fewer than two GPS rows exist for the trip, the departure point is stored as a row
		// in gpsinfo.
		if (GpsRowCheck(SendTrip.getTripid())){
			StartInsert(startlat, startlon, SendTrip.getTripid(), startprovider);
		}
		Log.d("step", "step 5");
		// Must be set before the thread starts, since run reads it.
		Sendjson = jsonArray.toString();
		handler.post(new Runnable(){
			public void run(){
				progressDialog.setProgress(80);
			}
		});
		Log.d("step", "step 6");
		// 送信処理は別スレッドで実行する
		Thread thread = new Thread(this);
		// run executes on this new thread and reports its result through mhandler.
		thread.start();
		handler.post(new Runnable(){
			public void run(){
				progressDialog.show();
			}
		});
		Log.d("step", "step 7");
	}

	/**
	 * Counts gpsinfo rows for the trip id and returns true when there are fewer than two. Example:
	 * 0 or 1 rows give true, 2 or more give false. If the cursor yields no row, count stays "0"
	 * and the result is true.
	 */
	private boolean GpsRowCheck(String Tripid){
		boolean check = false;
		String count = "0";

		//トリップＩＤに対するinfoテーブルのレコード数　取得
		// DBに接続
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQL
		String sql = "SELECT count(*) count FROM gpsinfo where f_tripid = ? order by f_id";


		// SQL実行
		Cursor cursor = db.rawQuery(sql.toString(), new String[] { String.valueOf(Tripid) });

		try {
			while (cursor.moveToNext()) {
			 count = cursor.getString(cursor.getColumnIndex("count"));
			}
		} finally {
			cursor.close();
			db.close();
		}
		if (Integer.parseInt(count) < 2){
			check = true;
		}

		return check;  // true:まだデータを受信してない false:データ受信済み

	}
	/**
	 * Parses the saved string coordinates into a LocaleClass and delegates to the overload below;
	 * a non-numeric string throws NumberFormatException.
	 */
	public void StartInsert(String lat , String lon , String tripid, String provider){
	 	LocaleClass loc = new LocaleClass(this);
		loc.setLat(Double.parseDouble(lat));
		loc.setLon(Double.parseDouble(lon));
		loc.setProvider(provider);
		StartInsert(loc, tripid);
	}
	// 関数:StartInsert
	// 引　数:loc	位置情報(緯度・経度・精度・取得方法)
	//		 tripid	トリップID
	// 内　容:開始点情報をgpsinfoテーブルに追加
	public void StartInsert (LocaleClass loc , String tripid){

		// Recording time, createtime and updatetime all use the same current timestamp.
		Date date1 = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = sdf1.format(date1);

		// インサート値設定
		ContentValues values = new ContentValues();
		values.put("f_tripid", tripid);
		values.put("f_time", dateString);
		values.put("f_lat", Double.toString(loc.getLat()));
		values.put("f_lon", Double.toString(loc.getLon()));
		values.put("f_accuracy", loc.getAccuracy());
		// Altitude and speed are stored as empty strings for this start row.
		values.put("f_altitude", "");
		values.put("f_speed", "");
		values.put("f_provider", loc.getProvider());
		values.put("createtime", dateString);
		values.put("updatetime", dateString);
		values.put("enable", 1);

		// DBに接続
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long ret;

		// インサート
		db.beginTransaction();
		try{
			// SQLiteDatabase.insert returns -1 on failure instead of throwing; the transaction is
			// still marked successful and ended.
			ret = db.insert("gpsinfo", null, values);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			db.close();
		}
		//返り値が-1だったら失敗
		if(ret == -1){
				// Failure is only logged; the caller is not told.
				Log.d("LOG", "insert:\u5931\u6557");
			return;
		}
		Log.d("LOG", "insert:\u6210\u529f");
		return;
	}
	/**
	 * 位置情報の更新を停止する
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// onPause, onStop and onDestroy each remove this listener from LocationManager.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * 位置情報の更新を停止する
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * 位置情報の更新を停止する
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * マップを配置する
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The map is set up on every resume, so a map that was not ready at first is picked up
		// later.
		setUpMapIfNeeded();
	}

	/**
	 * The location callbacks here have empty bodies.
	 */
	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}
	/**
	 * FragmentPagerAdapter
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Page count and titles depend on the activity's current mStatus, so a new adapter is set
		 * whenever the step changes.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a DummySectionFragment (defined as a static nested class
			// below) with the page number as its lone argument.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// Pages are numbered from 1 to match f_page: position 0 becomes section 1.
			args.putInt(DummySectionFragment.ARG_SECTION_POSITION, position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * リスト数を参照し、使用ページ分のレイアウトを作成する。
		 */
		@Override
		public int getCount() {
			// Example: with mStatus 2 and purposes on pages 1 to 3, three pages are shown.
			int pageCount = 0;

			if ( mStatus == 1 ) {
				pageCount = mPgaeCountInst;

			} else if ( mStatus == 2 ) {
				pageCount = mPgaeCountVehi;

			}
			return pageCount;
		}

		/**
		 * ページのタイトルを固定にする。
		 */
		@Override
		public CharSequence getPageTitle(int position) {

			// With a single page, the title is null; otherwise it is "Page n" with n counted from
			// 1.
			String ret = null;

			if ( mStatus == 1 ) {
				if( mPgaeCountInst != 1 ){
					ret = "Page " + (position + 1);
				}

			} else if ( mStatus == 2 ) {
				if( mPgaeCountVehi != 1 ){
					ret = "Page " + (position + 1);
				}

			}

			return ret;
		}
	}

	/**
	 * A fragment representing a section of the app that displays
	 * the selectable icons of one page. Static so that the framework can re-create it; it reads
	 * the state of the activity it is attached to.
	 */
	public static class DummySectionFragment extends Fragment {

		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_POSITION = "section_position";

		/**
		 * The fragment argument representing the block data for a fragment
		 */
		public static final String ARG_SECTION_BLOCK_DATA = "section_block_data";

		/**
		 * Reads the step and both lists straight from the attached TripFinishActivity, so it
		 * assumes it is hosted there.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_main_dummy,
					container, false);
			final TripFinishActivity a = (TripFinishActivity) getActivity();

			// ステータスチェックログ出力
			Log.d("mStatus", "mStatus:" + a.mStatus);

			// 表示するリストを選択
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			// With both ids set, list stays empty and no icons are bound.
			if (a.instId == 0 && a.vehiId == 0){//1回目
				list = a.instList;
			}else if(a.instId != 0 && a.vehiId == 0){//2回目
				list = a.vehiList;
			}

			for(Map<String,Object> map : list){
				// The stored page is text, so it is compared with the section number as a string:
				// section 2 matches "2".
				if (map.get("page").equals(String.valueOf(getArguments().getInt(ARG_SECTION_POSITION)))){
					String resName;
					String resIcon;
					String resIconName;
					int resId;
					int resIconDrawable;
					int resIconId;
					//imageId
					resName = "simg" + map.get("row") +"_"+ map.get("col");
					resIcon = (String) map.get("icon");
					resIconName = "name" + map.get("row") +"_"+ map.get("col");

					//imageId
					resId = getResources().getIdentifier(resName, "id", a.getPackageName());	//imageId
					resIconDrawable = getResources().getIdentifier(resIcon, "drawable", a.getPackageName());
					resIconId = getResources().getIdentifier(resIconName, "id", a.getPackageName());	//名前

					imageClick(rootView
							,resId
							,resIconDrawable
							,resIconId
							,Integer.parseInt((String)map.get("id"))
							,(String) map.get("name"));
				}
			}

			return rootView;
		}

		/*
		 * 画像押下時リスナー登録
		 */
		private void imageClick(View rootView ,Integer imageId ,Integer resource ,Integer resiconid ,int id ,String value){
			// Sets the icon image and label, and registers a click that records the id for the
			// current step.
			final TripFinishActivity a = (TripFinishActivity) getActivity();

			ImageView image = (ImageView)rootView.findViewById(imageId);
			image.setImageResource(resource);
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The first tap saves the facility and moves to the purpose grid; the second
					// saves the purpose and opens the confirmation dialog.
					if (a.instId == 0 && a.vehiId == 0) {
						a.instId = id;

						a.mStatus = 2;

						TextView title = (TextView) a.findViewById(R.id.fragment_title);
						title.setText("\u5230\u7740\u5730\u3067\u306e\u76ee\u7684\u306f\uff1f");

						Log.d("mStatus", "mStatus SectionsPagerAdapter imageClick!");
						// a.new is needed because SectionsPagerAdapter is an inner class bound to
						// the activity.
						a.mSectionsPagerAdapter = a.new SectionsPagerAdapter(a.getSupportFragmentManager());
						// Set up the ViewPager with the sections adapter.
						a.mViewPager.setAdapter(a.mSectionsPagerAdapter);
					} else if (a.instId != 0 && a.vehiId == 0) {
						a.vehiId = id;
						a.tripCheckMsg();
					}
				}
			});
			TextView icon_name = (TextView) rootView.findViewById(resiconid);
			// A slash in the name starts a new line: "A/B" is shown as two lines.
			String s = value.replaceAll("/","\n");
			// The text is centred both ways. The height of 80 is in pixels.
			icon_name.setGravity(Gravity.CENTER);
			icon_name.setHeight(80);
			icon_name.setText(s);
		}

	}

	/* -----------------------------------------------------------------------
	 * 内　容 ： アップロード結果を受け取るハンドラ
	 *
	 * 引き数 ： Message(what 0：正常 それ以外：異常)
	 * 戻り値 ： なし
	 * ----------------------------------------------------------------------- */
	private Handler mhandler = new Handler()
	{
		// mhandler is created with the activity, so handleMessage runs on the main thread even
		// though run sends from the worker thread.
		public void handleMessage(Message msg)
		{
			// アップロード成功
			if( msg.what == 0 ) {

				// プログレスを 100% に設定
				handler.post(new Runnable(){
					public void run(){
						progressDialog.setProgress(100);
					}
				});

				// プレファレンスのパラメータを削除
				// SharedPreferencesインスタンス生成
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TripFinishActivity.this);
				// The trip keys are removed from preferences so the next trip starts from nothing.
				prefs.edit().remove("Tripid").commit();
				prefs.edit().remove("Researchid").commit();
				prefs.edit().remove("StartDate").commit();
				prefs.edit().remove("StartCode").commit();
				prefs.edit().remove("ChangeTime").commit();
				prefs.edit().remove("firstaccess").commit();

				// The sent trip, GPS and moving data are deleted after a successful upload.
				SendTrip.deleteData(TripFinishActivity.this);
				SendGPS.deleteData();
				SendMoving.deleteData();
				progressDialog.dismiss();

				// 実行タブのクリアのため、メイン画面を表示
				Intent intent = new Intent(TripFinishActivity.this,	TabLayoutActivity.class);
				intent.putExtra("tab", "2");
				// CLEAR_TOP, plus the tab extra, brings back the main tab screen on its second
				// tab.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);

				GPSStopFlg = true;					// GPS停止フラグセット
				finish();
			// アップロード失敗
			} else {

				// 通信失敗メッセージ表示
				Log.d("Upload", "\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5931\u6557\u30b3\u30fc\u30c9:"+msg.what );
				// Any non-zero code shows this dialog; it cannot be cancelled, so OK is the only
				// way on.
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TripFinishActivity.this);
				// ダイアログの設定
				alertDialogBuilder.setTitle( "\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5931\u6557" );
				alertDialogBuilder.setMessage("\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\n\u30c8\u30ea\u30c3\u30d7\u306f\u5f8c\u307b\u3069\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u3055\u308c\u307e\u3059\u3002");
				alertDialogBuilder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.dismiss();
						// 送信できなかったトリップを保存する
						if (SendTrip.insertData(SendTrip.getSendData(), TripFinishActivity.this)) {
							Log.d("data", "\u7d50\u679c:insert\u6210\u529f");
							Intent intent = new Intent(TripFinishActivity.this, TabLayoutActivity.class);
							intent.putExtra("tab", "2");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setAction(Intent.ACTION_VIEW);
							startActivity(intent);
							GPSStopFlg = true;					// GPS停止フラグセット
							finish();
						} else {
							Log.d("data", "\u7d50\u679c:insert\u5931\u6557");
							Intent intent = new Intent(TripFinishActivity.this, TabLayoutActivity.class);
							intent.putExtra("tab", "2");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setAction(Intent.ACTION_VIEW);
							startActivity(intent);
							GPSStopFlg = true;					// GPS停止フラグセット
							finish();
						}
					}
				} );
				alertDialogBuilder.setCancelable( false );
				// Creating and showing the dialog is posted to the main-thread handler.
				handler.post(new Runnable(){
					public void run(){
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				});
			}
		}
	};

	@Override
	public void run() {
		// Runs on the worker thread started by insert, so network calls stay off the UI thread.
		Message msg = new Message();
		// 進捗率 100%
		handler.post(new Runnable(){
			public void run(){
				progressDialog.setProgress(100);
			}
		});
		// サーバ通信
		ServerConnection connection =  new ServerConnection();
		// The server reply counts as success only when it is the string "0"; null or anything else
		// is code 1.
		String data = connection.PostData(Sendjson, "tdupload");
		Boolean Bool = null;
		SendGPS = new SendGPSinfoClass(this);
		SendGPS.setmTripid(SendTrip.getTripid());
		// SendGPS is created here, before the message is sent, so mhandler can use it when it
		// deletes data.
		Bool = SendGPS.getSendData(account,password);


		// dataがnull以外かつ返り値が0なら正常
		if(data != null && data.equals("0")){
			msg.what = 0;
		}else{
			msg.what = 1;
		}
		// GPS送信失敗時は異常
		if(Bool != null && !Bool){
			// A GPS send that returns false overrides a successful upload with code 1; a null
			// result leaves the code as it was.
			msg.what = 1;
		}

		// 結果をハンドラへ通知する　０：正常　１：異常
		mhandler.sendMessage(msg);

	}
}
