/*
 * Shows one uploaded photo comment with its date, place, text, photo and map pin. onCreate builds
 * the screen and installs a UI-thread handler, and each onResume shows a progress dialog and
 * starts a worker thread that runs run(). The worker sends a query for the record's f_id to the
 * server, copies the JSON reply into mUpload and then sends message 0 (show data) or 1 (failure)
 * to that handler. mUpload and progressDialog are shared between the worker thread and the UI
 * thread. The on-screen back button, back(View) and the back key all navigate the same way.
 */
package jp.jalberel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.UploadClass;
import jp.jalberel.map.PinItemizedOverlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Runnable, and run() is the body of the worker thread started in
 * onResume.
 */
public class UploadDetailActivity extends MapActivity implements Runnable {
	private MapView mMapView;
	private UploadClass mUpload;
	private ImageView photo;
	private TextView dateText;
	private TextView commentText;
	private TextView geoText;
	private String data;
	private LinearLayout imgLL;

	private final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final int FILL_PARENT = LinearLayout.LayoutParams.FILL_PARENT;
	
	private Handler handler;
	/**
	 * Created during field initialisation on the thread that builds the activity, so runnables
	 * posted to it from the worker run on the UI thread.
	 */
	private Handler handler2 = new Handler();
	private ProgressDialog progressDialog;
	private String account;
	private String password;
	private ServerParams SB = new ServerParams();
	/**
	 * Read from the "disp" and "disp2" preferences, and a value of zero in either picks the XML
	 * layout in setView.
	 */
	private int width, height; //画面の幅高さ指定用

	private String f_id;
	private String Tripid;
	private Button back;
	/**
	 * Set only when the starting intent carries a "back" extra, and it decides whether leaving
	 * reopens MapDetailActivity.
	 */
	private boolean backflg = false;
	private MapController mMapController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		account = pref.getString("account", "");
		password = pref.getString("password", "");
		// A stored value that is not an integer makes parseInt throw here, while the default "0"
		// selects the XML layout.
		width = Integer.parseInt(pref.getString("disp", "0"));
		height = Integer.parseInt(pref.getString("disp2", "0"));
		// This must run before the intent handling below, because it assigns back, mMapView, photo
		// and imgLL, which the next lines use.
		setView();

		Intent i = getIntent();
		f_id = i.getStringExtra("f_id");
		if (i.getStringExtra("back") != null) {
			back.setText("戻る");
			backflg = true;
		}
		if (i.getStringExtra("Tripid") != null){
			Log.d("etc", "Tripid:"+i.getStringExtra("Tripid"));
			Tripid = i.getStringExtra("Tripid");
		}
		mUpload = new UploadClass();
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(15);
		// The photo box stays hidden unless a loaded record names a photo.
		photo.setVisibility(View.GONE);
		imgLL.setVisibility(View.GONE);
		
		/*
		 *  ハンドラーの指定
		 */
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {

					dateText.setText(mUpload.getDateTime());
					if (mUpload.getComment() != null && mUpload.getComment().length() > 0) {
						commentText.setText(mUpload.getComment());
					} else {
						commentText.setText("コメントなし");
					}
					// The place counts as unknown when it is empty or the literal text "null",
					// which is what getString returns for a JSON null.
					if (mUpload.getPlace().equals("null") || mUpload.getPlace().length() <= 0) {
						geoText.setText("計測地不明");
					} else {
						geoText.setText(mUpload.getPlace() + "付近");
					}
					// マーカーを設定
					Drawable marker = getResources().getDrawable(R.drawable.pin);
					// Each successful load adds one more overlay to the map's list, including
					// loads started by later resumes.
					PinItemizedOverlay itemizedOverlay = new PinItemizedOverlay(marker);
					mMapView.getOverlays().add(itemizedOverlay);

					// 緯度経度が空ならピンは立てない（下の移動と同じ条件）
					if (mUpload.getLat().length() > 1 && mUpload.getLon().length() > 1) {
						GeoPoint point = new GeoPoint((new Double(Double.parseDouble(mUpload.getLat()) * 1E6)).intValue(),
								(new Double(Double.parseDouble(mUpload.getLon()) * 1E6)).intValue());
						itemizedOverlay.addPoint(point);
					}
					if (mUpload.getPhoto().length() > 0) {
						photo.setImageDrawable(mUpload.getPhotoImage(account));
						photo.setVisibility(View.VISIBLE);
						imgLL.setVisibility(View.VISIBLE);
					}
					// Same condition as the pin above, so the map only moves when a pin was
					// placed.
					if (mUpload.getLat().length() > 1 && mUpload.getLon().length() > 1) {
						mMapController.animateTo(new GeoPoint(
								(int) (Double.parseDouble(mUpload.getLat()) * 1E6), (int) (Double.parseDouble(mUpload
										.getLon()) * 1E6)));
					}
					// Dismissed only after every view has been filled, so the spinner covers the
					// whole update.
					progressDialog.dismiss();
					mMapView.invalidate();
				} else if (msg.what == 1) {
					Toast.makeText(UploadDetailActivity.this, "サーバとの通信に失敗しました。", Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
				}
			}
		};

	}

	private void setView() {
		// 画面サイズが設定されていればレイアウトをコードで組み立てる
		if (width > 0 && height > 0) {
			// LinearLayout を指定
			LinearLayout LL = new LinearLayout(this);
			// The code-built tree is a vertical root holding a header frame (background image plus
			// back button), the text block, and a scroll view with the photo box above the map.
			LinearLayout.LayoutParams LLparams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			LL.setLayoutParams(LLparams);
			LL.setOrientation(LinearLayout.VERTICAL);
			LL.setBackgroundResource(R.drawable.gl02);

			FrameLayout FL = new FrameLayout(this);
			LinearLayout.LayoutParams FLparams = new LinearLayout.LayoutParams(WRAP_CONTENT, dipTopixel(60));
			FL.setLayoutParams(FLparams);

			ImageView iv2 = new ImageView(this);
			iv2.setImageResource(R.drawable.back);
			iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv2.setLayoutParams(new FrameLayout.LayoutParams(width, dipTopixel(60)));

			LinearLayout BtnLL = new LinearLayout(this);
			BtnLL.setLayoutParams(new LinearLayout.LayoutParams(dipTopixel(90), WRAP_CONTENT));
			BtnLL.setOrientation(LinearLayout.VERTICAL);
			BtnLL.setPadding(dipTopixel(10), dipTopixel(12), 0, 0);

			FrameLayout.LayoutParams leftBtnLay = new FrameLayout.LayoutParams(dipTopixel(80), dipTopixel(40));
			back = new Button(this);
			back.setBackgroundResource(R.drawable.custombutton);
			back.setLayoutParams(leftBtnLay);
			back.setText("戻る");
			back.setTextColor(Color.WHITE);
			BtnLL.addView(back);
			back.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back();
				}
			});

			mMapView = new MapView(this, "YOUR_MAPS_API_KEY");
			// The map is the screen width minus 20dp wide and as tall as the full screen width.
			mMapView.setLayoutParams(new LinearLayout.LayoutParams((width - dipTopixel(20)), width));
			mMapView.setBuiltInZoomControls(true);
			mMapView.setClickable(true);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);

			// These text layout params are set up but never attached to any view.
			LinearLayout.LayoutParams textlp = new LinearLayout.LayoutParams((width - dipTopixel(20)), WRAP_CONTENT);
			textlp.setMargins(dipTopixel(10), dipTopixel(10), dipTopixel(10), dipTopixel(10));
			LinearLayout textLL = new LinearLayout(this);

			textLL.setPadding(dipTopixel(10), 0, dipTopixel(10), 0);
			textLL.setOrientation(LinearLayout.VERTICAL);
			

			dateText = new TextView(this);
			dateText.setLayoutParams(lp);
			dateText.setTextSize(15);
			dateText.setTextColor(Color.WHITE);

			geoText = new TextView(this);
			geoText.setLayoutParams(lp);
			geoText.setTextSize(15);
			geoText.setTextColor(Color.WHITE);

			commentText = new TextView(this);
			commentText.setLayoutParams(lp);
			commentText.setTextSize(15);
			commentText.setPadding(dipTopixel(10), dipTopixel(10), dipTopixel(10), dipTopixel(5));
			commentText.setBackgroundResource(R.drawable.upload_border);
			
			ScrollView scrollView = new ScrollView(this);
			LinearLayout scrollLL = new LinearLayout(this);
			scrollLL.setLayoutParams(new LinearLayout.LayoutParams(width, WRAP_CONTENT));
			scrollLL.setOrientation(LinearLayout.VERTICAL);
			scrollLL.setPadding(dipTopixel(10), dipTopixel(12), 0, 0);

			imgLL = new LinearLayout(this);
			LinearLayout.LayoutParams imglp = new LinearLayout.LayoutParams((width - dipTopixel(20)), WRAP_CONTENT);
			imglp.setMargins(0, 0, 0, dipTopixel(12));
			imgLL.setLayoutParams(imglp);
			imgLL.setBackgroundResource(R.drawable.upload_border);
			imgLL.setGravity(Gravity.CENTER_HORIZONTAL);
			imgLL.setPadding(0, dipTopixel(12), 0, dipTopixel(12));
			
			photo = new ImageView(this);
			photo.setScaleType(ImageView.ScaleType.CENTER);
			photo.setLayoutParams(lp);

			FL.addView(iv2);
			FL.addView(BtnLL);
			LL.addView(FL);
			textLL.addView(dateText);
			textLL.addView(geoText);
			textLL.addView(commentText);
			LL.addView(textLL);
			imgLL.addView(photo);
			scrollLL.addView(imgLL);
			scrollLL.addView(mMapView);
			scrollView.addView(scrollLL);
			LL.addView(scrollView);
			setContentView(LL);

		} else {
			setContentView(R.layout.uploaddetail);
			back = (Button) findViewById(R.id.leftbtn);
			back.setBackgroundResource(R.drawable.custombutton);
			dateText = (TextView) findViewById(R.id.dateText);
			commentText = (TextView) findViewById(R.id.commentText);
			geoText = (TextView) findViewById(R.id.geoText);
			photo = (ImageView) findViewById(R.id.Img);
			// Takes the photo's parent as imgLL, so both layout paths hide and show the same
			// container.
			imgLL = (LinearLayout) photo.getParent();
			mMapView = (MapView) findViewById(R.id.mapview);

		}
	}

	/**
	 * If backflg is set, reopens MapDetailActivity for the trip with FLAG_ACTIVITY_CLEAR_TOP and
	 * an "Updetail" marker, then always finishes this screen.
	 */
	public void back() {
		if (backflg) {
			Intent intent = new Intent(this, MapDetailActivity.class);
			intent.putExtra("f_id", Tripid);
			intent.putExtra("Updetail", "Updetail");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Subtracts 0.5 before dividing by the density. For example, at density 2, 100px gives 99.5 /
	 * 2 = 49.75, which truncates to 49.
	 */
	public int pixelTodip(int pixel){
    	final float scale = getResources().getDisplayMetrics().density;
    	return (int) ((pixel - 0.5f) / scale);
    	}
    public int dipTopixel(int dip){
    	final float scale = getResources().getDisplayMetrics().density;
    	// Adding 0.5 rounds to the nearest pixel. For example, 60dp at density 1.5 gives 90.5,
    	// which truncates to 90.
    	return (int) (dip * scale + 0.5f);
    	}

    @Override
	protected void onResume() {
		super.onResume();
		// A new dialog is made on every resume, and both the handler and onDestroy act on
		// whichever one is current.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("コメント取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// When there is no connection, only a toast appears, and no dialog or thread is started.
		if (!isConnected(this)) {
			Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
		} else {
			progressDialog.show();

			// A new thread runs on every resume, so coming back to this screen loads the record
			// again.
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Same navigation as back(), with logging added; its View parameter fits a click-handler
	 * signature.
	 */
	public void back(View view) {
		Log.d("etc", "ボタンの表示:" + back.getText().toString());
		Log.d("etc", "backflg:" + backflg);
		if (backflg) {
			Intent intent = new Intent(this, MapDetailActivity.class);
			intent.putExtra("f_id", Tripid);
			intent.putExtra("Updetail", "Updetail");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void run() {
		// One message object serves both the failure path and the success path.
		Message msg = new Message();
		// SQL文を生成

		String id;
		try {
			// Round-tripping through Long keeps the query to plain digits. For example, "0012"
			// becomes "12", while a null or non-numeric f_id sends message 1 instead.
			id = String.valueOf(Long.parseLong(f_id));
		} catch (NumberFormatException e) {
			msg.what = 1;
			handler.sendMessage(msg);
			return;
		}
		// The query text and the stored account and password are combined by ServerParams into the
		// request body.
		String sql = SB.SQLBuilder("SELECT * FROM mt_photo_comment where f_id = " + id + ";", account, password);

		// 処理を開始
		ServerConnection connection = new ServerConnection();
		data = connection.PostData(sql, "getreqdata");

		Log.d("data", "data:" + data);
		// A null reply from PostData is reported through handler2 rather than through message 1,
		// and that posted runnable closes the dialog.
		if (data == null) {
			// 通信不可（UIスレッドで通知する）
			handler2.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
				}
			});

		} else {
			try {
				JSONArray eventArray = new JSONArray(data);
				// Every row writes the same mUpload fields, so the last row wins, and an empty
				// array still ends in message 0.
				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject jsonObject = eventArray.getJSONObject(i);

					// idを取得
					mUpload.setId(jsonObject.getString("f_id"));
					// トリップidを取得
					mUpload.setTripid(jsonObject.getString("f_tripid"));

					// 日付を取得
					mUpload.setDateTime(jsonObject.getString("f_datetime"));
					// 緯度を取得
					mUpload.setLat(jsonObject.getString("f_lat"));
					// 経度を取得
					mUpload.setLon(jsonObject.getString("f_lon"));
					// コメントを取得
					mUpload.setComment(jsonObject.getString("f_comment"));
					// 写真を取得
					mUpload.setPhoto(jsonObject.getString("f_photo"));
					// 地名を取得
					mUpload.setPlace(jsonObject.getString("f_place"));
					// 作成日を取得
					mUpload.setCreatetime(jsonObject.getString("f_createtime"));
					// 更新日時を取得
					mUpload.setUpdatetime(jsonObject.getString("f_updatetime"));
					// 有効無効を取得
					mUpload.setEnable(jsonObject.getString("f_enable"));
				}
			} catch (JSONException e) {
				// Bad JSON or any missing key (getString throws) ends the load with message 1 and
				// stops here, so message 0 is never sent.
				msg.what = 1;
				handler.sendMessage(msg);
				e.printStackTrace();
				return;
			}

			msg.what = 0;
			handler.sendMessage(msg);

		}
	}

	/**
	 * 地図の利用に必要なメソッド
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}

	/**
	 * 戻るキーの処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean chkKey = false;
		switch (keyCode) {
		// Performs the same navigation as back(). chkKey stays false on this path, so only other
		// keys are passed to the superclass.
		case KeyEvent.KEYCODE_BACK:
			if (backflg) {
				Intent intent = new Intent(this, MapDetailActivity.class);
				intent.putExtra("f_id", Tripid);
				intent.putExtra("Updetail", "Updetail");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			break;
		default:
			chkKey = super.onKeyDown(keyCode, event);
			break;
		}
		return chkKey;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 進捗ダイアログ閉じる
		progressDialog.cancel();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// アクティブ接続取得
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, and the method answers false.
		if (activeNetInfo != null) {
			NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
			return netinfo.isConnected();
		} else {
			return false;
		}
	}
}
