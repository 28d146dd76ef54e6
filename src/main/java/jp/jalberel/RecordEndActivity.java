/*
 * Ends a recorded trip: it shows a map with a tracking overlay, makes the user pick an arrival
 * facility and a purpose, then uploads the trip. The send button calls Insert, which stops the
 * recording service and builds a JSON array of account, trip and moving data. If the trip has
 * fewer than two GPS rows, Insert also stores the saved start point as one. A worker thread (run)
 * posts the JSON and the GPS data, then messages mhandler on the UI thread. mhandler either clears
 * the local trip data or stores the trip through SendTrip, then opens TabLayoutActivity. The map
 * overlay is added in onResume and removed in onPause.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

import jp.jalberel.adapter.ObjAdpter;
import jp.jalberel.adapter.PlaceAdpter;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.LocaleClass;
import jp.jalberel.data.OBJClass;
import jp.jalberel.data.PlaceClass;
import jp.jalberel.data.SendGPSinfoClass;
import jp.jalberel.data.SendMovingClass;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.map.TrackingLocationOverlay;
import jp.jalberel.service.GpsRecordingServiceLocationClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that Insert can start the upload on a worker thread with this activity as
 * its body.
 */
public class RecordEndActivity extends MapActivity implements Runnable {
	private MapView mMapView;
	private MyLocationOverlay mMyLocationOverlay;
	private TextView AlertText;
	private TextView title;
	private Button SendBtn;
	/**
	 * Comes from the "SendTrip" intent extra; Insert, delete and mhandler all dereference it, so
	 * the extra must be present.
	 */
	private SendTripClass SendTrip;
	/**
	 * Assigned in run on the worker thread and used again by mhandler on the success path.
	 */
	private SendGPSinfoClass SendGPS;
	/**
	 * Assigned in Insert before the worker starts; mhandler deletes its data after a successful
	 * upload.
	 */
	private SendMovingClass SendMoving;

	OBJClass OBJ;
	PlaceClass Place;
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	/**
	 * Maps each arrival spinner item's text to its row; Insert reads that row's "f_id" as the trip
	 * end code.
	 */
	HashMap<String, HashMap<String, String>> BOX2 = new HashMap<String, HashMap<String, String>>();
	/**
	 * Same lookup for the purpose spinner; the selected row's "f_id" becomes the trip's move goal.
	 */
	HashMap<String, HashMap<String, String>> BOX3 = new HashMap<String, HashMap<String, String>>();

	/**
	 * Screen size read from the "disp" and "disp2" preferences; zero in either one selects the XML
	 * layout in setView.
	 */
	private int width;
	private int height;
	private ProgressDialog progressDialog;
	private HashMap<String, HashMap> mSendData = new HashMap<String, HashMap>();
	/**
	 * Written on the UI thread in Insert before the worker thread starts, and read by run;
	 * Thread.start orders the write before the read.
	 */
	private String Sendjson;

	/**
	 * Created on the UI thread with the activity, so the Runnables posted to it touch the progress
	 * dialog on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set just before finish once an upload result is handled; onDestroy removes the overlay only
	 * when it is true.
	 */
	private Boolean GPSStopFlg = false;
	private Spinner selbox1;
	private Spinner selbox2;
	private String access;
	private String accessName;
	private String StartDate;
	private String StartDate2;
	private String startlat;
	private String startlon;
	private String account;
	private String password;
	private String firstaccess;

	private final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * One-shot guard for Insert: the first press clears it, and Insert does nothing while it is
	 * false.
	 */
	private boolean btnpress = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// オプション値の読み取り
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		accessName = prefs.getString("accessName", "");
		StartDate = prefs.getString("StartDate", "");
		startlat = prefs.getString("StartLat", "");
		startlon = prefs.getString("StartLon", "");
		firstaccess = prefs.getString("firstaccess", "");

		// Integer.parseInt throws NumberFormatException if the stored value is not a number; a
		// missing key gives "0" and the XML layout.
		width = Integer.parseInt(prefs.getString("disp", "0"));
		height = Integer.parseInt(prefs.getString("disp2", "0"));
		// Must run before the spinner setup below, because it assigns selbox1, selbox2, AlertText
		// and SendBtn.
		setView();

		// スピナーのインスタンス化
		OBJ = new OBJClass(this);
		// スピナー表記用 ArrayAdapter例

		// Declare the adapter for the first dropdown box:
		ArrayAdapter<String> AdapterOBJ = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// obj_idとobjnameのリスト取得
		OBJ.getAdapter(AdapterOBJ).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Place = new PlaceClass(this);
		// 到着施設取得
		PlaceClass pc = new PlaceClass(this);
		HashMap<String, HashMap<String, String>> BOX = new HashMap<String, HashMap<String, String>>();
		BOX2 = new HashMap<String, HashMap<String, String>>();
		String categoryname = "";// Spinner用の変数

		// The keys of the returned map must equal the toString of the spinner items, since Insert
		// looks up the selection in BOX2 by that text.
		BOX2 = pc.getValueParent(categoryname, BOX, 0, "No");
		BOX2 = pc.removeAdapterItem(BOX2);
		Log.d("BOX2", "BOX2:" + BOX2);
		PlaceAdpter AdapterPlace = new PlaceAdpter(this, BOX2, "到着");

		selbox1.setAdapter(AdapterPlace);

		selbox1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder row. For example, choosing arrival row 3 while
				// purpose is still 0 enables the purpose spinner and asks for a purpose, and send
				// stays disabled. Going back to 0 disables both the purpose spinner and send.
				if (position == 0) {
					selbox2.setEnabled(false);
					AlertText.setText("到着施設を選択して下さい");
					SendBtn.setEnabled(false);

				} else {
					if (selbox2.getSelectedItemPosition() == 0) {
						selbox2.setEnabled(true);
						AlertText.setText("行動目的を選択して下さい");

					} else {
						AlertText.setText("トリップの終了ボタンをタッチ");
						SendBtn.setEnabled(true);

					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		AlertText.setText("到着施設を選択して下さい");

		// 移動目的取得
		HashMap<String, HashMap<String, String>> BOX4 = new HashMap<String, HashMap<String, String>>();
		BOX3 = new HashMap<String, HashMap<String, String>>();
		String objcategoryname = "";
		BOX3 = OBJ.getValueParent(objcategoryname, BOX4, 0);
		Log.d("BOX2", "BOX2:" + BOX3);
		ObjAdpter AdapterObj = new ObjAdpter(this, BOX3);

		selbox2.setAdapter(AdapterObj);
		selbox2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Enables send for any real purpose. This spinner can only be changed while an
				// arrival is chosen, because the arrival listener disables it on the placeholder.
				if (position == 0) {
					Log.d("flg", "aaaaa:4");
					SendBtn.setEnabled(false);
				} else {
					Log.d("flg", "aaaaa:3");
					AlertText.setText("トリップの終了ボタンをタッチ");
					SendBtn.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Send stays off until both spinners leave their placeholders, so Insert never looks up a
		// placeholder row.
		SendBtn.setEnabled(false);

		// Intentインスタンスを取得
		Intent intent = this.getIntent();
		// getStringExtraで文字列を取得
		if (intent.getStringExtra("ChangeTime") != null) {
			StartDate2 = intent.getStringExtra("ChangeTime");
		} else {
			StartDate2 = StartDate;
		}
		SendTrip = (SendTripClass) intent.getSerializableExtra("SendTrip");
		access = intent.getStringExtra("access");
		// Configured here but shown only after the upload thread starts; with cancellation off,
		// the user cannot dismiss it while sending.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("トリップデータ送信中・・・");
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Purpose selection is locked until an arrival is picked.
		selbox2.setEnabled(false);

	}

	/**
	 * Builds the screen in code when both stored sizes are positive, otherwise inflates
	 * recordenddetail. In code, a 60dp header holds the background, the title and the cancel
	 * button. The map takes half the height and the lower panel the other half minus the header:
	 * height 1280 at density 2 gives a 640 px map and a 520 px panel. title is assigned only on
	 * the XML path, so the code path passes null to the overlay.
	 */
	private void setView() {
		if (width > 0 && height > 0) {
			LinearLayout LL = new LinearLayout(this);
			LL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
			LL.setOrientation(LinearLayout.VERTICAL);

			FrameLayout FL = new FrameLayout(this);
			FL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, dipTopixel(60)));

			ImageView iv2 = new ImageView(this);
			iv2.setImageResource(R.drawable.back);
			iv2.setScaleType(ScaleType.CENTER_CROP);
			iv2.setLayoutParams(new FrameLayout.LayoutParams(width, dipTopixel(60)));

			// タイトル
			TextView infotv = new TextView(this);
			infotv.setText("到着");
			infotv.setTextSize(18);
			infotv.setTextColor(Color.WHITE);
			infotv.setGravity(Gravity.CENTER);
			infotv.setLayoutParams(new FrameLayout.LayoutParams(width, dipTopixel(60)));

			// キャンセルボタン開始
			LinearLayout BtnLL = new LinearLayout(this);
			BtnLL.setLayoutParams(new LinearLayout.LayoutParams(dipTopixel(100), WRAP_CONTENT));
			BtnLL.setOrientation(LinearLayout.VERTICAL);
			BtnLL.setPadding(dipTopixel(10), dipTopixel(12), 0, 0);

			FrameLayout.LayoutParams leftBtnLay = new FrameLayout.LayoutParams(dipTopixel(90), dipTopixel(40));

			Button DeleteBtn = new Button(this);
			DeleteBtn.setBackgroundResource(R.drawable.custombutton);
			DeleteBtn.setLayoutParams(leftBtnLay);
			DeleteBtn.setText("キャンセル");
			DeleteBtn.setTextSize(13);
			DeleteBtn.setTextColor(Color.WHITE);
			BtnLL.addView(DeleteBtn);
			DeleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel in the code-built layout returns to RecordingActivity without passing
					// the trip back.
					back();
				}
			});
			// キャンセルボタン終了

			// Googleマップ
			mMapView = new MapView(this, "YOUR_MAPS_API_KEY");
			mMapView.setLayoutParams(new LinearLayout.LayoutParams(width, height / 2));

			mMapView.setBuiltInZoomControls(true);

			mMapView.setClickable(true);
			
			// 送信ボタンレイアウト
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width - dipTopixel(30), dipTopixel(50));
			lp.setMargins(dipTopixel(15), dipTopixel(10), 0, 0);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			lp2.setMargins(dipTopixel(20), 0, 0, 0);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(width - dipTopixel(48), dipTopixel(50));
			lp3.setMargins(dipTopixel(24), 0, 0, 0);

			LinearLayout OtherLL = new LinearLayout(this);
			OtherLL.setLayoutParams(new LinearLayout.LayoutParams(width, height / 2 - dipTopixel(60)));
			OtherLL.setOrientation(LinearLayout.VERTICAL);

			// Both spinners share lp; selbox1, the arrival spinner, is added to the panel first.
			selbox2 = new Spinner(this);
			selbox2.setLayoutParams(lp);
			selbox2.setPadding(dipTopixel(5), 0, 0, dipTopixel(14));

			selbox1 = new Spinner(this);
			selbox1.setLayoutParams(lp);
			selbox1.setPadding(dipTopixel(5), 0, 0, dipTopixel(14));

			AlertText = new TextView(this);
			AlertText.setLayoutParams(lp2);
			AlertText.setText("施設を選択して下さい");

			SendBtn = new Button(this);
			SendBtn.setText("トリップの終了");
			SendBtn.setLayoutParams(lp3);
			SendBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Insert(v);
				}
			});
			
			FL.addView(iv2);
			FL.addView(infotv);
			FL.addView(BtnLL);

			LL.addView(FL);
			LL.addView(mMapView);
			
			OtherLL.addView(selbox1);
			OtherLL.addView(selbox2);
			OtherLL.addView(AlertText);
			OtherLL.addView(SendBtn);

			LL.addView(OtherLL);
			this.setContentView(LL);
		} else {
			// ラベルの設定済みViewにする
			setContentView(R.layout.recordenddetail);
			mMapView = (MapView) findViewById(R.id.mapview);

			// On the XML path no click listener is set here for this button or for SendBtn.
			Button DeleteBtn = (Button) findViewById(R.id.leftbtn);
			DeleteBtn.setBackgroundResource(R.drawable.custombutton);

			title = (TextView) findViewById(R.id.trip_trace_title);

			AlertText = (TextView) findViewById(R.id.AlertText);
			SendBtn = (Button) findViewById(R.id.trip_trace_mode);
			
			selbox2 = (Spinner) findViewById(R.id.spinner2);
			selbox1 = (Spinner) findViewById(R.id.spinner1);
		}

	}

	public int pixelTodip(int pixel) {
		float scale = getResources().getDisplayMetrics().density;
		// Inverse of dipTopixel with truncation: 121 px at density 2.0 gives (121 - 0.5) / 2 =
		// 60.25, then 60.
		return (int) ((pixel - 0.5f) / scale);
	}

	public int dipTopixel(int dip) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 60dp at density 1.5 gives
		// 90.5, then 90.
		return (int) (dip * scale + 0.5f);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, and each call to setOverlays adds a fresh overlay, so it depends
		// on onPause removing the previous one.
		initMapSet();
		setOverlays();
	}

	/**
	 * Leaves without extras, unlike cancel, which hands access and SendTrip back and reorders the
	 * existing RecordingActivity to the front.
	 */
	public void back() {
		Intent intent = new Intent(this, RecordingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.setAction(Intent.ACTION_VIEW);

		startActivity(intent);
		finish();
	}

	/**
	 * A new overlay is created and added on every resume; onPause removes it again.
	 */
	private void setOverlays() {
		// title is null when setView built the screen in code.
		mMyLocationOverlay = new TrackingLocationOverlay(this, mMapView, accessName, access, StartDate, StartDate2,
				title);
		mMyLocationOverlay.enableMyLocation();
		mMyLocationOverlay.onProviderEnabled("gps");
		List<Overlay> overlays = mMapView.getOverlays();
		overlays.add(mMyLocationOverlay);
	}

	/**
	 * Its View parameter matches the signature an android:onClick handler needs.
	 */
	public void cancel(View view) {
		Intent intent = new Intent(this, RecordingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("access", access);
		intent.putExtra("SendTrip", SendTrip);
		startActivity(intent);
		finish();
	}

	/**
	 * Asks for confirmation. "Yes" deletes the trip, GPS and moving data, then finishes without
	 * opening another screen; "No" does nothing.
	 */
	public void delete(View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("トリップの削除");
		alertDialogBuilder.setMessage("計測したトリップを削除しますか？この操作は元に戻せません。");

		alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 送信データ削除追加
				SendGPSinfoClass SendGPS = new SendGPSinfoClass(RecordEndActivity.this);
				SendMovingClass SendMoving = new SendMovingClass(RecordEndActivity.this);
				SendTrip.deleteData(RecordEndActivity.this);
				SendGPS.deleteData();
				SendMoving.deleteData();
				Log.d("date", "dataを削除しました。");
				// 終了
				finish();
			}
		});

		alertDialogBuilder.setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// ダイアログの表示
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	public void Insert(View view) {
		// Once cleared, this is not set back in this class, so later presses are ignored,
		// including after the offline dialog.
		if (btnpress) {
			btnpress = false;
			boolean fewGpsRows = true;
			boolean connected = isConnected(RecordEndActivity.this);
			if (connected == false) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("接続が確認できません。");
				alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// ダイアログの表示
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			} else {
				// The recording service is stopped before the GPS row count below is taken.
				Intent intent = new Intent(RecordEndActivity.this, GpsRecordingServiceLocationClient.class);
				stopService(intent);

				JSONArray jsonArray = new JSONArray();

				JSONObject jaccount = new JSONObject();
				try {
					jaccount.put("account", account);
					jaccount.put("password", password);

					jsonArray.put(jaccount);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Insert runs on the UI thread, so these posted updates run only after it returns,
				// in the order they were posted.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgress(20);
					}
				});

				Date date1 = new Date();
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

				// The selected text must be a key in BOX2, or get returns null and the chained get
				// throws NullPointerException.
				SendTrip.setmEndCode(BOX2.get(selbox1.getSelectedItem().toString()).get("f_id"));
				SendTrip.setmMovegoal(BOX3.get(selbox2.getSelectedItem().toString()).get("f_id"));
				// The pattern gives year-month-day and a 24-hour time joined by a space, the same
				// format StartInsert uses.
				SendTrip.setmEndDate(sdf1.format(date1));

				JSONObject JSendTrip = new JSONObject(SendTrip.getSendData());
				jsonArray.put(JSendTrip);

				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgress(40);
					}
				});
				SendMoving = new SendMovingClass(this);
				SendMoving.insertMovingData(this, SendTrip.getTripid(), firstaccess, SendTrip.getmStartDate());
				SendMoving.setmTripid(SendTrip.getTripid());
				// Array order is account object, trip object, moving data, and run posts it in
				// that order.
				jsonArray.put(SendMoving.getSendData());

				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgress(60);
					}
				});

				// True when the trip has zero or one GPS row; the start point saved in preferences
				// is then inserted as a row. An empty StartLat or StartLon makes
				// Double.parseDouble throw NumberFormatException.
				fewGpsRows = GpsRowCheck(SendTrip.getTripid());
				if (fewGpsRows) {
					StartInsert(startlat, startlon, SendTrip.getTripid());
				}

				Sendjson = jsonArray.toString();

				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgress(80);
					}
				});

				// Post実行して結果をmHandlerのhandleMessageに送る。
				Thread thread = new Thread(this);
				thread.start();
				// Posted after the thread starts, so the dialog appears once Insert returns,
				// possibly after the worker has already posted its own update.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.show();
					}
				});
			}
		}

	}

	/**
	 * Runs on the worker thread. It posts the JSON to "tdupload", then sends the GPS rows for the
	 * trip. The code is 0 only when the server answers "0" and the GPS send is not false. For
	 * example, "0" with null gives 0, "0" with false gives 1, and a null reply gives 1.
	 */
	public void run() {
		Message msg = new Message();
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgress(100);
			}
		});
		ServerConnection connection = new ServerConnection();
		String data = connection.PostData(Sendjson,"tdupload");
		Boolean Bool;

		SendGPS = new SendGPSinfoClass(this);
		SendGPS.setmTripid(SendTrip.getTripid());
		// gpsを送信処理
		Bool = SendGPS.getSendData(account, password);

		if (data != null && data.equals("0")) {
			msg.what = 0;
		} else {
			msg.what = 1;
		}
		// A null result from the GPS send does not count as a failure.
		if (Bool != null && Bool == false) {
			msg.what = 1;
		}
		// mHandlerのhandleMessageに送る。
		mhandler.sendMessage(msg);
	}

	/**
	 * Created on the UI thread, so handleMessage runs there even though run sends from the worker.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// On success it removes the trip keys from preferences, deletes the local send data,
			// and opens tab "2" with CLEAR_TOP.
			if (msg.what == 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgress(100);
					}
				});

				// 送信データ削除追加
				// preferenceクラスを取得
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecordEndActivity.this);
				// 各種削除処理
				prefs.edit().remove("Tripid").commit();
				prefs.edit().remove("Researchid").commit();
				prefs.edit().remove("StartDate").commit();
				prefs.edit().remove("StartCode").commit();
				prefs.edit().remove("ChangeTime").commit();
				prefs.edit().remove("firstaccess").commit();
				SendTrip.deleteData(RecordEndActivity.this);
				// SendGPS and SendMoving were assigned in run and Insert before the message was
				// sent.
				SendGPS.deleteData();
				SendMoving.deleteData();
				// 通信中ダイアログ終了
				progressDialog.dismiss();
				Intent intent = new Intent(RecordEndActivity.this, TabLayoutActivity.class);
				intent.putExtra("tab", "2");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				GPSStopFlg = true;
				finish();
			} else {
				Log.d("Upload", "アップロード失敗コード:" + msg.what);
				// エラー時のメッセージを設定
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecordEndActivity.this);
				alertDialogBuilder.setTitle("アップロード失敗");
				alertDialogBuilder.setMessage("アップロードに失敗しました\nトリップは後ほどアップロードされます。");

				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 通信中ダイアログ終了
						progressDialog.dismiss();
						boolean result = SendTrip.insertData(SendTrip.getSendData(), RecordEndActivity.this);
						if (result) {
							Log.d("data", "結果:insert成功");
							Intent intent = new Intent(RecordEndActivity.this, TabLayoutActivity.class);
							intent.putExtra("tab", "2");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setAction(Intent.ACTION_VIEW);
							startActivity(intent);
							GPSStopFlg = true;

							finish();
						} else {
							Log.d("data", "結果:insert失敗");
							Intent intent = new Intent(RecordEndActivity.this, TabLayoutActivity.class);
							intent.putExtra("tab", "2");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setAction(Intent.ACTION_VIEW);
							startActivity(intent);

							GPSStopFlg = true;
							finish();
						}
					}
				});

				// ダイアログの表示
				alertDialogBuilder.setCancelable(false);
				// handleMessage already runs on the UI thread; posting defers the dialog until
				// after this message is handled.
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
					}
				});
			}

		}

	};

	/**
	 * Pairs with onResume: each resume adds a new overlay, and each pause disables and removes it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// onResume adds a new overlay each time, so this one stops here.
		resetOverlays();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 終了時にOverlay削除
		if (GPSStopFlg) {
			resetOverlays();

		}

	}

	private void initMapSet() {
		mMapView.setBuiltInZoomControls(true);
	}

	/**
	 * MapActivity requires this; false reports that no route is shown on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void resetOverlays() {
		// Assumes setOverlays has run; otherwise mMyLocationOverlay is null here.
		mMyLocationOverlay.disableMyLocation();

		List<Overlay> overlays = mMapView.getOverlays();
		overlays.remove(mMyLocationOverlay);
	}

	public static boolean isConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean con = false;
		// No active network yields false instead of a NullPointerException.
		if (ni != null) {
			con = cm.getActiveNetworkInfo().isConnected();
		} else {
			con = false;
		}
		return con;
    }
	
	/**
	 * Parses the stored start coordinates into a LocaleClass and delegates to the row-writing
	 * overload.
	 */
	public void StartInsert(String lat,String lon,String tripid){
		LocaleClass loc = new LocaleClass(this);
		loc.setLat(Double.parseDouble(lat));
		loc.setLon(Double.parseDouble(lon));
		
		StartInsert(loc,tripid);
		
	}

	public void StartInsert(LocaleClass loc,String tripid) {
		Date date1 = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = sdf1.format(date1);

		int provider=0; // 0...不明 1...GPS 2...基地局
		// Any provider other than "gps" or "network" keeps code 0.
		if(loc.getProvider().equals("gps")){
			provider = 1;
		}else if(loc.getProvider().equals("network")){
			provider = 2;
		}
		
		// Altitude and speed are stored as empty strings, and the row is written with enable set
		// to 1 and the current time as its create and update times.
		ContentValues values = new ContentValues();
		values.put("f_tripid", tripid);
		values.put("f_time", dateString);
		values.put("f_lat", Double.toString(loc.getLat()));
		values.put("f_lon", Double.toString(loc.getLon()));
		values.put("f_accuracy", loc.getAccuracy());
		values.put("f_altitude", "");
		values.put("f_speed", "");
		values.put("f_provider", provider);
		values.put("createtime", dateString);
		values.put("updatetime", dateString);
		values.put("enable", 1);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long ret;
		// The finally block closes the database even if the insert throws; insert returns -1 on
		// failure, and that is only logged.
		try {
			ret = db.insert("gpsinfo", null, values);
		} finally {
			db.close();
		}
		if (ret == -1) {
			Log.d("LOG", "insert:失敗");
		} else {
			Log.d("LOG", "insert:成功");
		}
	}
	
	/**
	 * Returns true when the trip has fewer than two rows in gpsinfo. For example, a count of 1
	 * returns true and a count of 2 returns false.
	 */
	private boolean GpsRowCheck(String Tripid){
		String count="0";
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// GPSレコード数取得
		String condition = "SELECT count(*) count FROM gpsinfo where f_tripid = ?";
		// The count query returns a single row, so the ordering has no effect on the result.
		String selectSQL = condition + " order by f_id";
		// Cursor の取得
		Cursor cursor = db.rawQuery(selectSQL.toString(), new String[] { Tripid });
		try {

			// SQLの実行
			while (cursor.moveToNext()) {
				// The loop leaves the value of the last row; with no rows the "0" default stands.
				count = cursor.getString(cursor.getColumnIndex("count"));

			}
		} finally {
			cursor.close();
			db.close();
		}
		if(Integer.parseInt(count) < 2){
			return true;
		}else{
			
			return false;
		}
	}
	
}
