/*
 * Ends a recorded trip: the screen centres a map on the stored start position and shows pages of
 * purpose icons built from the enabled rows of the objection_ver2 table. Tapping an icon stores
 * its id in vehiId and opens a confirmation dialog. On "yes", insert() stops the recording service
 * and builds a JSON array of credentials, trip record and moving record. If the trip has fewer
 * than two GPS rows, insert() first adds the start point. It then starts a worker thread (run)
 * that uploads the array and the GPS data and reports one result code to mhandler. On success,
 * mhandler clears the trip preferences and local tables; on failure it stores the trip for later
 * upload; both paths open the tab screen.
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
import jp.jalberel.service.NoGpsRecordingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both location listener types and as the Runnable passed to the upload Thread in
 * insert(), so run() is the upload body; every location callback body here is empty.
 */
public class TripFinishActivity2 extends FragmentActivity implements LocationListener,
		GoogleMap.OnMyLocationButtonClickListener, android.location.LocationListener,
		Runnable {

	/**
	 * Camera zoom level applied once in setUpMapIfNeeded.
	 */
	private static final int ZOOM = 17;
	private static final LatLng JAPAN = new LatLng(38.258595, 137.6850225);

	private GoogleMap mMap;
	private Location mLocation = null;
	private LocationManager mLocationManager;

	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	private String finishLat;
	private String finishLon;
	private Button mCancelButton;
	// ページ カウント（車）
	private int mPgaeCountVehi = 1;
	private int instId = 0;
	/**
	 * Purpose id picked by tapping an icon; 0 means none chosen, and the "no" button resets it to
	 * 0.
	 */
	private int vehiId = 0;
	private String vehiName = null;
	/**
	 * One map per enabled objection_ver2 row, with every value stored as a String; fragments read
	 * it through the activity and tripCheckMsg resolves names from it.
	 */
	private ArrayList<HashMap<String, Object>> vehiList = new ArrayList<HashMap<String, Object>>();
	private DatabaseHelper dbHelper = new DatabaseHelper(this);
	LinearLayout mPageLayout;

	private ProgressDialog progressDialog;
	/**
	 * Written on the UI thread in insert() before the worker thread starts, then read by run().
	 */
	private String Sendjson;
	private Handler handler = new Handler();
	private SendGPSinfoClass SendGPS;
	private SendTripClass SendTrip;
	private SendMovingClass SendMoving;
	private String account;
	private String password;
	private String StartDate;
	private String StartDate2;
	private String startlat;
	private String startlon;
	// 初めてトリップ アクセス判別
	private String firstaccess;
	/**
	 * Provider recorded for the start point when the GPS table is padded.
	 */
	private String startprovider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tripfinish);

		// 変数の取得
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// All values default to an empty string; startlat and startlon are later parsed with
		// Double.parseDouble in StartInsert, so they must hold numbers whenever the padding path
		// runs.
		account = pref.getString("account", "");
		password = pref.getString("password", "");
		StartDate = pref.getString("StartDate", "");
		startlat = pref.getString("StartLat", "");
		startlon = pref.getString("StartLon", "");
		firstaccess = pref.getString("firstaccess", "");
		startprovider = pref.getString("StartProvider", "");

		Intent myintent = getIntent();
		// A "ChangeTime" extra overrides the stored start date; otherwise StartDate2 mirrors
		// StartDate.
		if (myintent.getStringExtra("ChangeTime") != null) {
			StartDate2 = myintent.getStringExtra("ChangeTime");
		} else {
			StartDate2 = StartDate;
		}
		// insert, getStayInst, run and mhandler all dereference SendTrip, so the launching intent
		// must carry this extra.
		SendTrip = (SendTripClass) myintent.getSerializableExtra("SendTrip");

		// 現在位置情報の取得
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The start coordinates also serve as the map centre; the default strings apply only when
		// no start was saved.
		finishLat = pref.getString("StartLat", "38.258595");
		finishLon = pref.getString("StartLon", "137.6850225");

		// ボタン処理の設定
		buttonAction();

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mPageLayout = (LinearLayout) findViewById(R.id.pageLayout);

		// DBから画面リスト作成処理（All）
		makeSectionList();

		TextView title = (TextView) findViewById(R.id.fragment_title);
		title.setText("到着地での目的は？");

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// 通信中ダイアログ設定
		progressDialog = new ProgressDialog(TripFinishActivity2.this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("トリップデータ送信中・・・");
		// 最大値100でマックス値に設定
		progressDialog.setMax(100);
		// キャンセル出来ないようにする
		progressDialog.setCancelable(false);
		// プログレスバーのスタイルを設定
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

	}

	private void makeSectionList() {
		// Ordering by page, then row, then col means the last row read carries the highest page
		// number.
		String sql = "select * from objection_ver2 where enable = 1 order by f_page, f_row, f_col";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);

		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Numeric columns are still read as strings: fragments compare "page" with
				// String.valueOf(position), and callers parse "id" back with Integer.parseInt.
				map.put("id", cursor.getString(cursor.getColumnIndex("f_id")));
				map.put("page",
						cursor.getString(cursor.getColumnIndex("f_page")));
				map.put("row",
						cursor.getString(cursor.getColumnIndex("f_row")));
				map.put("col",
						cursor.getString(cursor.getColumnIndex("f_col")));
				map.put("group",
						cursor.getString(cursor.getColumnIndex("f_group")));
				map.put("gname",
						cursor.getString(cursor.getColumnIndex("f_gname")));
				map.put("name",
						cursor.getString(cursor.getColumnIndex("f_name")));
				map.put("icon",
						cursor.getString(cursor.getColumnIndex("f_icon")));
				// Overwritten per row, so after the loop it holds the last (largest) f_page, e.g.
				// pages 1,1,2 give 2 pages; with an empty table it stays 1.
				mPgaeCountVehi = cursor.getInt(cursor.getColumnIndex("f_page"));
				vehiList.add(map);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
	}

	/*
	 * buttonAction 取消ボタン処理
	 */
	private void buttonAction() {

		// 取消ボタン
		mCancelButton = (Button) findViewById(R.id.cancel);
		// Cancel returns to the stay screen without touching the trip's stored data.
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			// 滞在画面へ遷移
			@Override
			public void onClick(View v) {
				Log.d("cancel", "mCancelButton!");
				Intent intent = new Intent(TripFinishActivity2.this,
						TripStayActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * A fragment representing one page of purpose icons. Static so that the framework can
	 * re-create it; it reads the state of the activity it is attached to.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_POSITION = "section_position";
		public static final String ARG_SECTION_BLOCK_DATA = "section_block_data";

		/**
		 * The framework re-creates fragments through this public no-argument constructor, so page
		 * data comes from arguments and the activity, not constructor parameters.
		 */
		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_main_dummy,
					container, false);
			final TripFinishActivity2 a = (TripFinishActivity2) getActivity();
			String resName = "";
			String resIconName = "";
			String resIcon = "";
			String name = "";
			int id = 0;
			int resId = 0;
			int resiconid = 0;
			int resiconDrawable = 0;
			ArrayList<String> iconList = new ArrayList<String>();

			// Only rows whose page equals this fragment's 1-based position are drawn. For page 2
			// with row "1", col "3", the icon goes into view simg1_3, the label into name1_3, and
			// the image is the drawable named by f_icon.
			for (Map<String, Object> map : a.vehiList) {
				if (map.get("page").equals(
						String.valueOf(getArguments().getInt(
								ARG_SECTION_POSITION)))) {
					// R.id.simg1_1、simg1_2 ...
					resName = "simg" + map.get("row") + "_" + map.get("col");
					resIcon = (String) map.get("icon");
					resIconName = "name" + map.get("row") + "_" + map.get("col");
					// getIdentifier returns 0 when no resource has that name, so the layout must
					// define simgR_C and nameR_C views for every row/col pair in the table.
					resId = getResources().getIdentifier(resName, "id",
							a.getPackageName());
					resiconDrawable = getResources().getIdentifier(resIcon,
							"drawable", a.getPackageName());
					resiconid = getResources().getIdentifier(resIconName, "id",
							a.getPackageName());
					// f_id must be integer text or parseInt throws here.
					id = Integer.parseInt((String) map.get("id"));
					name = (String) map.get("name");

					// imageIconにresourceのIDをセット
					imageClick(rootView, resId, resiconDrawable, resiconid, id,
							name);

				}
			}
			return rootView;

		}

		/**
		 * imageIconにresourceのIDをセット
		 *
		 * @param rootView
		 *            背景
		 * @param imageId
		 *            arrayのID
		 * @param resource
		 *            arrayのdrawable
		 * @param id
		 *            arrayのID
		 * @param value
		 *            arrayのname
		 */
		private void imageClick(View rootView, Integer imageId,
				Integer resource, Integer resiconid, int id, String value) {
			final TripFinishActivity2 a = (TripFinishActivity2) getActivity();
			ImageView imageView = (ImageView) rootView.findViewById(imageId);
			imageView.setImageResource(resource);
			// The click writes the id straight into the activity's vehiId, then tripCheckMsg reads
			// it back to find the name.
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// アイコンのIDをセット
					a.vehiId = id;
					// 確認ダイアログ表示
					a.tripCheckMsg();
				}
			});
			TextView icon_name = (TextView) rootView.findViewById(resiconid);
			// Each slash in the label becomes a line break, e.g. "A/B" shows A above B.
			String s = value.replaceAll("/", "\n");
			icon_name.setGravity(Gravity.CENTER);
			// Fixed label height in pixels, giving every icon caption the same block size.
			icon_name.setHeight(80);
			icon_name.setText(s);
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a DummySectionFragment with the page number as its lone
			// argument.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// Positions are 0-based but f_page values start at 1, hence the +1.
			args.putInt(DummySectionFragment.ARG_SECTION_POSITION,
					position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return mPgaeCountVehi;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A single page gets a null title; otherwise page 0 is titled "Page 1".
			String str = null;
			if (mPgaeCountVehi != 1) {
				str = "Page " + (position + 1);
			}
			return str;
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false lets the map run its default my-location behaviour.
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	/**
	 * トリップ終了確認
	 */
	public void tripCheckMsg() {
		// IDから名前へ変換
		for (Map<String, Object> mmap : vehiList) {
			// Linear scan where a later match overwrites an earlier one; with no match vehiName
			// keeps its previous value (null at first).
			if (Integer.parseInt((String) mmap.get("id")) == vehiId) {
				vehiName = (String) mmap.get("name");
			}
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(R.drawable.icon);
		dlg.setTitle("トリップ終了確認メッセージ");
		dlg.setMessage("トリップを終了します。\nよろしいですか？" + "\n\n目的：" + vehiName);

		// はい
		dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("tripCheckMsg", "tripCheckMsg start!");
				Log.d("trip", "trip finish!");
				// トリップ終了処理
				insert();
			}
		});
		// いいえ
		dlg.setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// IDをクリア
				vehiId = 0;
				// 滞在画面に遷移
				Intent intent = new Intent(TripFinishActivity2.this,
						TripStayActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				finish();
			}
		});
		dlg.show();

	}

	/**
	 * 直前の滞在IDを取得する
	 */
	private int getStayInst() {
		SendMovingClass SendMoving = new SendMovingClass(this);
		// Builds a fresh SendMovingClass only for this lookup, so every call queries again.
		return SendMoving.getStayInstId(SendTrip.getTripid());
	}

	/**
	 * json生成（TripClass・MovingClass）+最後のポイントを更新する
	 */
	private void insert() {

		// 記録サービスを停止する。
		Intent intent = new Intent(TripFinishActivity2.this,
				NoGpsRecordingService.class);
		// Recording is stopped before the trip data is assembled and uploaded.
		stopService(intent);

		// 送信JSON変数作成
		JSONArray jsonArray = new JSONArray();
		Log.d("step", "step 1");

		// 認証情報のセット
		JSONObject jaccount = new JSONObject();
		try {
			jaccount.put("account", account);
			jaccount.put("password", password);
			jsonArray.put(jaccount);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// プログレスバー20
		handler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスバーを20%まで進める
				progressDialog.setProgress(20);
			}
		});
		Log.d("step", "step 2");

		// TripClass送信文字列作成
		Date date1 = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		// getStayInst is called once for the log and once more for the value, giving two separate
		// lookups.
		Log.d("getStayInst", "getStayInst:" + getStayInst());
		// End code holds the previous stay id, and the move goal holds the chosen purpose id.
		SendTrip.setmEndCode(String.valueOf(getStayInst()));// 滞在IDをセットする。
		SendTrip.setmMovegoal(String.valueOf(vehiId));// 移動目的IDをセットする。
		// The quoted literals yield the layout yyyy-MM-dd HH:mm:ss in local time.
		SendTrip.setmEndDate(sdf1.format(date1));
		JSONObject JSendTrip = new JSONObject(SendTrip.getSendData());
		jsonArray.put(JSendTrip);

		// プログレスバー40
		handler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスバーを40%まで進める
				progressDialog.setProgress(40);
			}
		});
		Log.d("step", "step 3");

		// MovingClass作成
		SendMoving = new SendMovingClass(this);
		// The moving row is inserted locally first; its send data is then added to the array
		// as-is.
		SendMoving.insertMovingData(this, SendTrip.getTripid(),
				firstaccess, SendTrip.getmStartDate());
		SendMoving.setmTripid(SendTrip.getTripid());
		jsonArray.put(SendMoving.getSendData());

		// プログレスバー60
		handler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスバーを60%まで進める
				progressDialog.setProgress(60);
			}
		});
		Log.d("step", "step 4");

		// GPS情報が2件未満の場合、GPSテーブルに開始地点を挿入
		if (GpsRowCheck(SendTrip.getTripid())) {
			StartInsert(startlat, startlon, SendTrip.getTripid(), startprovider);
		}
		Log.d("step", "step 5");

		// 送信文字列作成
		Sendjson = jsonArray.toString();

		// プログレスバー80
		handler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスバーを80%まで進める
				progressDialog.setProgress(80);
			}
		});
		Log.d("step", "step 6");
		// Threadクラスのスレッドを起動する
		Thread th = new Thread(TripFinishActivity2.this);
		th.start();

		// ダイアログ表示
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.show(); // プログレスダイアログの表示
			}
		});
		Log.d("step", "step 7");
	}

	/**
	 * GPS情報が2件未満かを判定するメソッド
	 * @param Tripid
	 *            トリップID
	 */
	private boolean GpsRowCheck(String Tripid) {
		boolean flg = true;
		String count = "0";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "SELECT count(*) count FROM gpsinfo where f_tripid = ?"
				+ " order by f_id";
		// count(*) always yields one row, so the loop assigns count exactly once.
		Cursor cursor = db.rawQuery(sql.toString(), new String[] { Tripid });

		try {
			while (cursor.moveToNext()) {
				count = cursor.getString(cursor.getColumnIndex("count"));
			}
		} finally {
			cursor.close();
			db.close();
		}

		// Threshold of two rows: 0 or 1 return true and trigger padding.
		if (Integer.parseInt(count) >= 2) {
			flg = false;
		}
		return flg;
	}

	public void StartInsert(String lat, String lon, String tripid,
			String provider) {
		// LocaleClassに変換
		LocaleClass loc = new LocaleClass(TripFinishActivity2.this);
		// Throws NumberFormatException if either string is empty or not numeric.
		loc.setLat(Double.parseDouble(lat));
		loc.setLon(Double.parseDouble(lon));
		loc.setProvider(provider);
		StartInsert(loc, tripid);
	}

	/**
	 * GPSテーブルに地点を挿入するメソッド
	 * @param loc
	 *            挿入する地点
	 */
	public void StartInsert(LocaleClass loc, String tripid) {
		// One timestamp fills f_time, createtime and updatetime; altitude and speed are stored as
		// empty strings.
		Date date1 = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = sdf1.format(date1);
		ContentValues values = new ContentValues();
		values.put("f_tripid", tripid);
		values.put("f_time", dateString);
		values.put("f_lat", Double.toString(loc.getLat()));
		values.put("f_lon", Double.toString(loc.getLon()));
		values.put("f_accuracy", loc.getAccuracy());
		values.put("f_altitude", "");
		values.put("f_speed", "");
		values.put("f_provider", loc.getProvider());
		values.put("createtime", dateString);
		values.put("updatetime", dateString);
		values.put("enable", 1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long ret = 0;
		// insertを実行する
		db.beginTransaction();

		try {
			// SQLiteDatabase.insert returns -1 on failure instead of throwing; the result is only
			// logged below.
			ret = db.insert("gpsinfo", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		if (ret == -1) {
			Log.d("LOG", "insert:失敗");
		} else {
			Log.d("LOG", "insert:成功");
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The same null-checked removal repeats in onPause, onStop and onDestroy, so every exit
		// path unregisters.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		// getMap can return null while the map is unavailable; mMap then stays null and the next
		// onResume tries again.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				mMap.setOnMyLocationButtonClickListener(this);
				// Parses the stored coordinate strings; the defaults set in onCreate keep this
				// from seeing an absent value.
				LatLng latlon = new LatLng(Double.parseDouble(finishLat),
						Double.parseDouble(finishLon));
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, ZOOM));
			}
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Created on the UI thread, so handleMessage runs there; it receives the single result code
	 * posted by run().
	 */
	private Handler mhandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			// 成功
			if (msg.what == 0) {
				// プログレスバー100
				handler.post(new Runnable() {
					@Override
					public void run() {
						// プログレスバーを100%まで進める
						progressDialog.setProgress(100);
					}
				});
				// 設定のクリア
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(TripFinishActivity2.this);
				// Removing these keys clears the current trip state so a new trip can start; each
				// removal is committed on its own.
				pref.edit().remove("Tripid").commit();
				pref.edit().remove("Researchid").commit();
				pref.edit().remove("StartDate").commit();
				pref.edit().remove("StartCode").commit();
				pref.edit().remove("ChangeTime").commit();
				pref.edit().remove("firstaccess").commit();

				// TripClass、GPSinfoClass、MovingClass　SQLite削除処理
				SendTrip.deleteData(TripFinishActivity2.this);
				SendGPS.deleteData();
				SendMoving.deleteData();

				// ダイアログを閉じる
				progressDialog.dismiss();

				// タブ画面へ遷移
				Intent intent = new Intent(TripFinishActivity2.this,
						TabLayoutActivity.class);

				intent.putExtra("tab", "2");
				// CLEAR_TOP with tab "2" brings back an existing TabLayoutActivity and clears the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(Intent.ACTION_VIEW);

				startActivity(intent);
				
				GPSStopFlg = true;
				// この画面を終了
				finish();
			} else {
				Log.d("Upload", "アップロード失敗コード:" + msg.what);

				// アラートダイアログの表示
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						TripFinishActivity2.this);
				alertDialogBuilder.setTitle("アップロード失敗");
				// The user must confirm with OK, which is the only way out because cancel is
				// disabled.
				alertDialogBuilder.setMessage("アップロードに失敗しました\nトリップは後ほどアップロードされます。");
				// OKが押された時の設定
				alertDialogBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// ダイアログを閉じる
								progressDialog.dismiss();

								// Saves the trip send data locally for a later retry; success and
								// failure both lead to the same navigation and differ only in the
								// log.
								if (SendTrip.insertData(
										SendTrip.getSendData(),
										TripFinishActivity2.this)) {
									Log.d("data", "結果:insert成功");
									// タブ画面へ遷移
									Intent intent = new Intent(
											TripFinishActivity2.this,
											TabLayoutActivity.class);

									intent.putExtra("tab", "2");
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setAction(Intent.ACTION_VIEW);

									startActivity(intent);
									
									GPSStopFlg = true;
									// この画面を終了
									finish();

								} else {
									Log.d("data", "結果:insert失敗");
									// タブ画面へ遷移
									Intent intent = new Intent(
											TripFinishActivity2.this,
											TabLayoutActivity.class);
									intent.putExtra("tab", "2");
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setAction(Intent.ACTION_VIEW);

									startActivity(intent);
									
									GPSStopFlg = true;
									// この画面を終了
									finish();

								}
							}
						});

				alertDialogBuilder.setCancelable(false);
				// Shows the dialog through a posted runnable on the UI-thread handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				});
			}
		};
	};

	/**
	 * Set to true on every exit path of mhandler just before finish().
	 */
	private Boolean GPSStopFlg = false;

	@Override
	public void run() {// アップロード処理
		// msg.what 0 means both uploads succeeded; any other value selects the failure branch.
		Message msg = new Message();
		// プログレスバー100
		handler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスバーを100%まで進める
				progressDialog.setProgress(100);
			}
		});
			
		ServerConnection sc = new ServerConnection();
		// A response of "0" counts as success for the trip upload.
		String data = sc.PostData(Sendjson, "tdupload");

		SendGPS = new SendGPSinfoClass(this);
		SendGPS.setmTripid(SendTrip.getTripid());
		// GPS data is uploaded separately with the same credentials; a null result is ignored
		// rather than treated as failure.
		Boolean Bool = SendGPS.getSendData(account, password);

		// E.g. data "0" with Bool true gives 0; data "0" with Bool false, any other reply, or null
		// data gives 1.
		if (data != null) {
			if (data.equals("0")) {
				msg.what = 0;
			} else {
				msg.what = 1;
			}
		} else {
			msg.what = 1;
		}
		if(Bool!= null){
			if(Bool == false){
				msg.what = 1;
			}
		}
		mhandler.sendMessage(msg);
	}

}
