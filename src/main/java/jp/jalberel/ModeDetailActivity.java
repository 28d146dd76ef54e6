/*
 * Records a change of transport during a trip: the user picks a transport mode, then a transfer
 * facility from a list filtered by that mode, and confirming writes a row to the "moving" table
 * and returns to RecordingActivity. onCreate reads saved settings and intent extras, builds the
 * screen with setView, and then wires the two spinners so that choosing a mode refills the
 * facility spinner and choosing a facility enables the change button. BOX2 is the shared state
 * between the mode spinner listener and Change: the listener fills it, and Change looks up the
 * selected facility's f_id in it. A location-tracking overlay is added to the map in onResume and
 * removed in onPause.
 */
package jp.jalberel;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.jalberel.adapter.PlaceAdpter;
import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.ModeVer2Class;
import jp.jalberel.data.PlaceClass;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.map.TrackingLocationOverlay;

public class ModeDetailActivity extends MapActivity {
	/** レイアウト用　幅で利用 */
	private int width;
	/** レイアウト用　高さで利用 */
	private int height;
	/** フレームレイアウト、リニアレイアウト用　内容に合わせたサイズ指定で利用 */
	private final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**********************************************************************************************
	 * 地図制御関連
	 **********************************************************************************************/
	/** 地図表示部 */
	private MapView mMapView;
	/** 現在地表示オーバーレイ */
	private MyLocationOverlay mMyLocationOverlay;
	/** 交通手段取得時の最初の日付を取得（前画面）を取得 */
	private String StartDate;
	/** 乗り換え時の乗り換え日付を取得 */
	private String StartDate2;

	/**********************************************************************************************
	 * 送信用トリップ情報
	 **********************************************************************************************/
	private SendTripClass SendTrip;

	/**********************************************************************************************
	 * View
	 **********************************************************************************************/
	/** 交通手段コード（前画面）を取得 */
	private String access;
	/** 交通手段名（前画面）を取得 */
	private String accessName;
	/** タイトル表示 */
	private TextView title;

	/** 案内メッセージ表示 */
	private TextView AlertText;
	/** 乗り換えるボタン */
	private Button ChangeBtn;
	/** 交通手段スピンボックス */
	private Spinner selbox1;
	/** 乗換施設スピンボックス */
	private Spinner selbox2;

	/**
	 * 実データ利用Map
	 */
	HashMap<String, HashMap<String, String>> BOX2 = new HashMap<String, HashMap<String, String>>();

	/**
	 * Opened only in Change, which takes a writable database for a single insert and closes it
	 * right after.
	 */
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	/**
	 * Mode turns the spinner's display labels into mode codes through getModeCode; Change reads it
	 * again, so it must be built in onCreate before any click.
	 */
	ModeVer2Class Mode;
	PlaceClass Place;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 保存済みの設定値を取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// access, accessName and StartDate are passed unchanged to the tracking overlay in
		// setOverlays.
		access = sp.getString("access", "");
		accessName = sp.getString("accessName", "");
		StartDate = sp.getString("StartDate", "");
		title = (TextView) findViewById(R.id.trip_trace_title);
		// The screen size is stored as strings under "disp" and "disp2"; the default "0" sends
		// setView to the XML layout branch, and a non-numeric value makes parseInt throw.
		width = Integer.parseInt(sp.getString("disp", "0"));
		height = Integer.parseInt(sp.getString("disp2", "0"));

		// 画面レイアウトセット
		// View制御
		setView();

		// setView has to run before this point, because it assigns selbox1, selbox2, AlertText and
		// ChangeBtn, which the code below uses.
		Mode = new ModeVer2Class(this);
		ArrayAdapter<String> AdapterMode = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// getAdapter fills the given adapter with mode labels, and its return value is the adapter
		// that selbox1 uses.
		AdapterMode = Mode.getAdapter(AdapterMode);
		AdapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Place = new PlaceClass(this);
		ArrayAdapter<String> AdapterPlace = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		AdapterPlace.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selbox2.setAdapter(AdapterPlace);

		selbox2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is treated as "nothing chosen", so the button is enabled only for a
				// real facility.
				if (position != 0) {
					Log.d("flg", "aaaaa:3");
					AlertText.setText("乗り換えるボタンをタッチ");
					ChangeBtn.setEnabled(true);
				} else {
					Log.d("flg", "aaaaa:4");
					ChangeBtn.setEnabled(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Until a mode is chosen, the facility spinner shows an adapter over an empty map and
		// stays disabled.
		PlaceAdpter initAdapterPlace = new PlaceAdpter(this, BOX2, "乗換");
		selbox2.setAdapter(initAdapterPlace);
		selbox2.setEnabled(false);


		// 交通手段が選択された場合の処理
		selbox1.setAdapter(AdapterMode);
		selbox1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A nonzero position loads the facilities for the chosen mode; position 0 resets
				// the screen to its starting state.
				if (position != 0) {
					Log.d("flg", "aaaaa:1");
					Spinner spinner = (Spinner) parent;
					String item = (String) spinner.getSelectedItem();

					PlaceClass pc = new PlaceClass(ModeDetailActivity.this);
					HashMap<String, HashMap<String, String>> BOX = new HashMap<String, HashMap<String, String>>();
					BOX2 = new HashMap<String, HashMap<String, String>>();
					// The chosen label is converted to a mode code, and the facility map is built
					// for that code and then passed through removeAdapterItem; the result replaces
					// BOX2, so later lookups in Change use this map.
					BOX2 = pc.getValueParent("", BOX, 0, Mode.getModeCode(item));
					BOX2 = pc.removeAdapterItem(BOX2);
					Log.d("BOX2", "BOX2:" + BOX2);

					PlaceAdpter AdapterPlace = new PlaceAdpter(ModeDetailActivity.this, BOX2, "乗換");
					selbox2.setAdapter(AdapterPlace);
					selbox2.setEnabled(true);
					AlertText.setText("乗換施設を選択して下さい");
				} else {
					Log.d("flg", "aaaaa:2");
					selbox2.setEnabled(false);
					// 施設一覧を初期化
					BOX2 = new HashMap<String, HashMap<String, String>>();
					// Clearing BOX2 together with the adapter keeps the spinner and the lookup map
					// in step.
					PlaceAdpter initAdapterPlace = new PlaceAdpter(ModeDetailActivity.this, BOX2, "乗換");
					selbox2.setAdapter(initAdapterPlace);
					AlertText.setText("交通手段を選択して下さい");

					// Returning to the mode placeholder also disables the button again, even if a
					// facility was chosen earlier.
					ChangeBtn.setEnabled(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// 選択されなかった場合は処理を行わない
			}
		});

		// 前画面から時間を取得（交通手段取得時）
		Intent intent = getIntent();
		// A ChangeTime extra from an earlier transfer takes priority; otherwise the saved
		// StartDate is used, so StartDate2 is never null after this block.
		if (intent.getStringExtra("ChangeTime") != null) {
			StartDate2 = intent.getStringExtra("ChangeTime");
		} else {
			StartDate2 = StartDate;
		}

		// オブジェクト受け取り（送信用）
		SendTrip = (SendTripClass) intent.getSerializableExtra("SendTrip");

		initMapSet();

		// The button starts disabled and is enabled only by the facility listener.
		ChangeBtn.setEnabled(false);
	}

	private void setView() {
		// Both dimensions must be positive to build the layout in code with sizes based on the
		// stored screen size.
		if (width > 0 && height > 0) {
			// リニアレイアウトを定義
			LinearLayout LL = new LinearLayout(this);
			LL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
			LL.setOrientation(LinearLayout.VERTICAL);

			// ヘッダーフレームレイアウトを定義
			FrameLayout FL = new FrameLayout(this);
			// Header height is 60 dip converted to pixels; for example, at density 1.5,
			// dipTopixel(60) gives (int)(90 + 0.5) = 90.
			FL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, dipTopixel(60)));

			// ヘッダー背景画像を定義
			ImageView iv2 = new ImageView(this);
			iv2.setImageResource(R.drawable.back);
			iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv2.setLayoutParams(new FrameLayout.LayoutParams(width, dipTopixel(60)));

			// タイトル文字を定義
			TextView infotv = new TextView(this);
			infotv.setText("乗換");
			infotv.setTextSize(18);
			infotv.setTextColor(Color.WHITE);
			infotv.setGravity(Gravity.CENTER);
			infotv.setLayoutParams(new FrameLayout.LayoutParams(width, dipTopixel(60)));

			// ボタン
			// リニアレイアウト
			LinearLayout BtnLL = new LinearLayout(this);
			BtnLL.setLayoutParams(new LinearLayout.LayoutParams(dipTopixel(100), WRAP_CONTENT));
			BtnLL.setOrientation(LinearLayout.VERTICAL);
			BtnLL.setPadding(dipTopixel(10), dipTopixel(12), 0, 0);
			// ボタン
			FrameLayout.LayoutParams leftBtnLay = new FrameLayout.LayoutParams(dipTopixel(90), dipTopixel(40));
			final Button BackBtn = new Button(this);
			BackBtn.setBackgroundResource(R.drawable.custombutton);
			BackBtn.setLayoutParams(leftBtnLay);
			BackBtn.setText("キャンセル");
			BackBtn.setTextSize(13);
			BackBtn.setTextColor(Color.WHITE);
			BtnLL.addView(BackBtn);
			BackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back();
				}
			});

			// Mapビュー
			String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
			mMapView = new MapView(this, MAPS_API_KEY);
			// The map takes the full stored width and half the stored height.
			mMapView.setLayoutParams(new LinearLayout.LayoutParams(width, height / 2));
			mMapView.setBuiltInZoomControls(true);
			mMapView.setClickable(true);

			// スピンボックス座標を指定
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width - dipTopixel(30), dipTopixel(50));
			// Both spinners share lp: the width is reduced by 30 dip and the left margin is 15
			// dip, which keeps them centred.
			lp.setMargins(dipTopixel(15), dipTopixel(10), 0, 0);

			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			lp2.setMargins(dipTopixel(20), 0, 0, 0);

			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(width - dipTopixel(48), dipTopixel(50));
			// The change button is narrowed by 48 dip and offset by 24 dip, so it sits centred
			// slightly inside the spinners.
			lp3.setMargins(dipTopixel(24), 0, 0, 0);

			selbox2 = new Spinner(this);
			selbox2.setLayoutParams(lp);
			selbox2.setPadding(dipTopixel(5), 0, 0, dipTopixel(14)); // 下に余白を設定

			selbox1 = new Spinner(this);
			selbox1.setLayoutParams(lp);

			AlertText = new TextView(this);
			AlertText.setLayoutParams(lp2);

			ChangeBtn = new Button(this);
			ChangeBtn.setText("乗り換える");
			ChangeBtn.setLayoutParams(lp3);
			ChangeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Change(v);
				}
			});

			// Order of addView sets the stacking: background image first, then the title text and
			// the button column drawn over it.
			FL.addView(iv2);
			FL.addView(infotv);
			FL.addView(BtnLL);
			LL.addView(FL);
			LL.addView(mMapView);
			LL.addView(selbox1);
			LL.addView(selbox2);
			LL.addView(AlertText);
			LL.addView(ChangeBtn);
			setContentView(LL);
		} else {
			// In this branch the views come from the modedetail resource, so those IDs must exist
			// in that layout.
			setContentView(R.layout.modedetail);
			mMapView = (MapView) findViewById(R.id.mapview);
			Button BackBtn = (Button) findViewById(R.id.leftbtn);
			BackBtn.setBackgroundResource(R.drawable.custombutton);

			title = (TextView) findViewById(R.id.trip_trace_title);
			AlertText = (TextView) findViewById(R.id.AlertText);
			ChangeBtn = (Button) findViewById(R.id.trip_trace_mode);
			selbox2 = (Spinner) findViewById(R.id.spinner2);
			selbox1 = (Spinner) findViewById(R.id.spinner1);
		}
	}

	public void back() {
		Intent intent = new Intent(ModeDetailActivity.this, RecordingActivity.class);
		// Unlike back(View), this variant sets the clear-when-task-reset flag and the VIEW action
		// before returning to the recording screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		finish();
	}

	public int pixelTodip(int pixel) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) ((pixel - 0.5f) / scale);
	}

	public int dipTopixel(int dip) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel.
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * MapActivity requires this method; returning false reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new overlay is created on each resume, and onPause removes it, so overlays do not
		// build up across pause and resume cycles.
		setOverlays();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resetOverlays();
	}

	// 記録画面へ戻る
	public void back(View view) {
		Intent intent = new Intent(ModeDetailActivity.this, RecordingActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("tracking", "tracking終了");

	}

	// 乗り換えボタンイベント
	public void Change(View view) {
		// 時間指定を行う
		Date date = new Date();
		// The pattern yields "yyyy-MM-dd HH:mm:ss" in local time; the same string is used as the
		// change time, createtime, updatetime, the saved ChangeTime and the intent extra.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = dateFormat.format(date);

		// INSERTの実装
		ContentValues values = new ContentValues();
		values.put("f_tripid", SendTrip.getTripid());
		values.put("f_move_access", Mode.getModeCode((String) selbox1.getSelectedItem()));
		values.put("f_move_change", dateString);
		// The selected facility's label is the key into BOX2, and f_id from that row identifies
		// the next facility.
		values.put("f_nextshisetsu", BOX2.get(selbox2.getSelectedItem().toString()).get("f_id"));
		values.put("createtime", dateString);
		values.put("updatetime", dateString);
		values.put("enable", 1);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long ret;
		try {
			// insert returns -1 on failure; the finally block closes the database even if insert
			// throws.
			ret = db.insert("moving", null, values);
		} finally {
			db.close();
		}

		// Preferences are updated only after a successful insert, but the screen returns to
		// RecordingActivity either way.
		if (ret == -1) {
			Log.d("LOG", "insert:失敗");
		} else {
			Log.d("LOG", "insert:成功");

			// 値の保存処理
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// エディタを取得
			SharedPreferences.Editor editor = prefs.edit();
			// 値を保存
			editor.putString("access", Mode.getModeCode((String) selbox1.getSelectedItem()));
			// The new mode code, mode name and change time replace the earlier values under the
			// keys onCreate reads.
			editor.putString("accessName", (String) selbox1.getSelectedItem());
			editor.putString("ChangeTime", dateString);
			// 値を確定
			editor.commit();
		}

		Intent intent = new Intent(ModeDetailActivity.this, RecordingActivity.class);
		// The ChangeTime extra carries the same timestamp that was written to the database and to
		// preferences.
		intent.putExtra("ChangeTime", dateString);
		startActivity(intent);
		finish();
	}

	/**********************************************************************************************
	 * 地図制御関連
	 **********************************************************************************************/
	/**
	 * 初期時マップセット制御
	 */
	private void initMapSet() {
		// This repeats the zoom controls setting for the XML layout branch, where setView does not
		// set them.
		mMapView.setBuiltInZoomControls(true); // 拡大縮小ボタン
	}

	private void setOverlays() {
		// The overlay receives the mode name and code, both start times and the title view.
		mMyLocationOverlay = new TrackingLocationOverlay(this, mMapView, accessName, access, StartDate, StartDate2, title);
		mMyLocationOverlay.onProviderEnabled(LocationManager.GPS_PROVIDER);
		mMyLocationOverlay.enableMyLocation();
		// オーバーレイに追加
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.add(mMyLocationOverlay);
	}

	private void resetOverlays() {
		// Android always calls onResume before onPause, so the overlay created in setOverlays
		// exists here.
		mMyLocationOverlay.disableMyLocation();
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.remove(mMyLocationOverlay);
	}
}
