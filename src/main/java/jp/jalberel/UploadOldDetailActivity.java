/*
 * Shows one saved draft memo, looked up by the f_id passed in the launching Intent, with its date,
 * place, comment, optional photo and a map pin at its coordinates. onCreate builds the views,
 * either in code from stored screen sizes or from an XML layout, and sets up the map. Each
 * onResume shows a spinner and starts run on a worker thread, which reads the matching
 * photo_comment rows into mUpload and decodes any photo into img. run then posts message 0 to
 * handler, which fills the views on the UI thread and dismisses the spinner. The menu button opens
 * a dialog to re-edit the draft in UploadOldSendActivity or to delete it.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.UploadClass;
import jp.jalberel.map.PinItemizedOverlay;

/**
 * メモの詳細を表示するクラス
 */
public class UploadOldDetailActivity extends MapActivity implements
		Runnable {
	// Layoutのインスタンス
	private MapController mMapController;
	/**
	 * View references are assigned only in setView, so they stay null until onCreate has called
	 * it.
	 */
	private TextView dateText;
	private TextView geoText;
	private TextView commentText;
	private LinearLayout imgLL;
	private ImageView photo;
	private UploadClass mUpload;
	//地図
	private MapView mMapView;
	/**
	 * Photo decoded on the worker thread in run and shown later by handler; it stays null when no
	 * row has a usable photo string.
	 */
	private Drawable img;
	private ProgressDialog progressDialog;
	/**
	 * Screen size read from preferences and used directly as pixel sizes in setView; 0 means no
	 * stored value.
	 */
	private int width;
	private int height;
	private final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;
	private final int FILL_PARENT = LayoutParams.FILL_PARENT;
	/**
	 * Key of the memo to load, taken from the Intent extra "f_id" and bound as the query parameter
	 * in run.
	 */
	private String f_id;

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on the map, so this always reports false.
		return false;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Both values are parsed from preference strings that default to "0", which sends setView
		// to the XML layout branch; a stored non-numeric string would make parseInt throw here.
		width = Integer.parseInt(preferences.getString("disp", "0"));
		height = Integer.parseInt(preferences.getString("disp2", "0"));
		// Must run before the lines below, because mMapView, photo and imgLL are only assigned
		// inside setView.
		setView();
		f_id = this.getIntent().getStringExtra("f_id");
		mUpload = new UploadClass();
		mUpload.setId(f_id);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// Zoomレベルをセット
		mMapController.setZoom(15);
		// The photo area starts hidden and is shown by handler only when a photo was found.
		photo.setVisibility(View.GONE);
		imgLL.setVisibility(View.GONE);
	}
	
	private void setView() {
		// The layout is built in code only when both stored sizes are positive; otherwise the XML
		// layout supplies the same views.
		if (width > 0 && height > 0) {
			// レイアウトの作成設定など------------------------------------
			LinearLayout LL = new LinearLayout(this);
			// レイアウトの設定
			LL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,
					WRAP_CONTENT));
			// 縦に配置
			LL.setOrientation(LinearLayout.VERTICAL);
			// 背景
			LL.setBackgroundResource(R.drawable.gl02);
			// フレームワークの作成
			FrameLayout FL = new FrameLayout(this);
			// Header strip 60dp tall, holding the background image and the button row stacked in
			// the FrameLayout.
			FL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,
					dipTopixel(60)));

			// ヘッダー画像------------------------------------
			android.widget.FrameLayout.LayoutParams LLPlam = new FrameLayout.LayoutParams(
					width, dipTopixel(60));
			ImageView iv2 = new ImageView(this);
			iv2.setImageResource(R.drawable.back);
			iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv2.setLayoutParams(LLPlam);

			// ボタンレイアウト
			LinearLayout SBtnLL = new LinearLayout(this);
			SBtnLL.setLayoutParams(new LinearLayout.LayoutParams(FILL_PARENT,
					WRAP_CONTENT));
			SBtnLL.setOrientation(LinearLayout.HORIZONTAL);

			// 左
			// リストへ戻る ボタン----------------------------------
			LinearLayout BtnLL = new LinearLayout(this);
			BtnLL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT,
					WRAP_CONTENT));
			BtnLL.setOrientation(LinearLayout.VERTICAL);
			BtnLL.setPadding(dipTopixel(10), dipTopixel(12), 0, 0);
			FrameLayout.LayoutParams rightBtnLay = new FrameLayout.LayoutParams(
					dipTopixel(80), dipTopixel(40));
			Button calcel = new Button(this);
			calcel.setBackgroundResource(R.drawable.custombutton);
			calcel.setLayoutParams(rightBtnLay);
			calcel.setText("一覧");
			calcel.setTextColor(Color.WHITE);
			BtnLL.addView(calcel);
			calcel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back();
				}
			});
			// 右
			// メニュー ボタン----------------------------------
			android.widget.LinearLayout.LayoutParams LLPlam3 = new LinearLayout.LayoutParams(
					WRAP_CONTENT, WRAP_CONTENT);
			// Left margin pushes the menu button toward the right edge: with width 480 and density
			// 1.5, 190dp is 285 px, leaving a 195 px margin.
			LLPlam3.setMargins(width - dipTopixel(190), 0, 0, 0);

			rightBtnLay = new FrameLayout.LayoutParams(
					dipTopixel(80), dipTopixel(40));
			LinearLayout BtnLL2 = new LinearLayout(this);
			BtnLL2.setLayoutParams(LLPlam3);
			BtnLL2.setOrientation(LinearLayout.VERTICAL);
			BtnLL2.setPadding(dipTopixel(10), dipTopixel(12), 0, 0);

			Button edit = new Button(this);
			edit.setGravity(Gravity.RIGHT);
			edit.setBackgroundResource(R.drawable.custombutton);
			edit.setLayoutParams(rightBtnLay);
			edit.setText("メニュー");
			edit.setTextColor(Color.WHITE);
			BtnLL2.addView(edit);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit(v);
				}
			});
			
			SBtnLL.addView(BtnLL);
			SBtnLL.addView(BtnLL2);

			// メモ本文-----------------------------
			// 地図
			mMapView = new MapView(this,
					"YOUR_MAPS_API_KEY");
			// Map is width minus 20dp wide and width pixels tall, so for width 480 at density 1.5
			// it is 450 by 480 px.
			mMapView.setLayoutParams(new LinearLayout.LayoutParams(width
					- dipTopixel(20), width));
			mMapView.setBuiltInZoomControls(true);
			mMapView.setClickable(true);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					FILL_PARENT, WRAP_CONTENT);
			LinearLayout.LayoutParams textlp = new LinearLayout.LayoutParams(
					width - dipTopixel(20), WRAP_CONTENT);
			textlp.setMargins(dipTopixel(10), dipTopixel(10), dipTopixel(10),
					dipTopixel(10));
			LinearLayout textLL = new LinearLayout(this);
			textLL.setPadding(dipTopixel(10), 0, dipTopixel(10), 0);
			textLL.setOrientation(LinearLayout.VERTICAL);
			// 日付・時刻______________________________________
			dateText = new TextView(this);
			dateText.setLayoutParams(lp);
			dateText.setTextSize(15);
			dateText.setTextColor(Color.WHITE);
			// 場所テキスト______________________________________
			geoText = new TextView(this);
			geoText.setLayoutParams(lp);
			geoText.setTextSize(15);
			geoText.setTextColor(Color.WHITE);
			// コメントの枠______________________________________
			commentText = new TextView(this);
			commentText.setLayoutParams(lp);
			commentText.setTextSize(15);
			commentText.setPadding(dipTopixel(10), dipTopixel(10),
					dipTopixel(10), dipTopixel(5));
			commentText.setBackgroundResource(R.drawable.upload_border);

			// 内容を格納するScroll view ---------------
			ScrollView scrollView = new ScrollView(this);
			LinearLayout scrollLL = new LinearLayout(this);
			scrollLL.setLayoutParams(new LinearLayout.LayoutParams(width,
					WRAP_CONTENT));
			scrollLL.setOrientation(LinearLayout.VERTICAL);
			scrollLL.setPadding(dipTopixel(10), dipTopixel(12), 0, 0);
			// 画像のみ格納する ----------------
			imgLL = new LinearLayout(this);
			LinearLayout.LayoutParams imglp = new LinearLayout.LayoutParams(
					width - dipTopixel(20), WRAP_CONTENT);
			imglp.setMargins(0, 0, 0, dipTopixel(12));
			imgLL.setLayoutParams(imglp);
			imgLL.setBackgroundResource(R.drawable.upload_border);
			// 中央に表示する
			imgLL.setGravity(Gravity.CENTER_HORIZONTAL);
			// ぱっでぃんぐ
			imgLL.setPadding(0, dipTopixel(12), 0, dipTopixel(12));
			// CENTER scale type shows the decoded image at its own size, centred, without scaling
			// it to the view.
			photo = new ImageView(this);
			photo.setScaleType(ScaleType.CENTER);
			photo.setLayoutParams(lp);

			// View へ追加 -----------------------------
			FL.addView(iv2);
			FL.addView(SBtnLL);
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

			// Root order is header, then the date, place and comment block, then a scroll view
			// holding the photo box and the map.
			setContentView(LL);
		} else {
			setContentView(R.layout.uploadolddetail);
			// View　の設置
			Button edit = (Button) findViewById(R.id.edit);
			Button calcel = (Button) findViewById(R.id.cancel);
			edit.setBackgroundResource(R.drawable.custombutton);
			calcel.setBackgroundResource(R.drawable.custombutton);

			dateText = (TextView) findViewById(R.id.dateText);
			commentText = (TextView) findViewById(R.id.commentText);
			geoText = (TextView) findViewById(R.id.geoText);
			photo = (ImageView) findViewById(R.id.Img);
			// The photo's parent is taken as the container so handler can show or hide the whole
			// framed box, as in the code-built layout.
			imgLL = (LinearLayout) photo.getParent();
			mMapView = (com.google.android.maps.MapView) findViewById(R.id.mapview);
		}
	}

	public void back() {
		finish();
	}

	// pixelをdip値に変換する
	public int pixelTodip(int pixel) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dip = (float) pixel;
		float scale = metrics.density;
		// Subtracts 0.5 before dividing and truncates: 91 px at density 1.5 gives 90.5 / 1.5 =
		// 60.33, so 60.
		int dp = (int) ((dip - 0.5f) / scale);
		return dp;
	}

	// dip値をpixelに変換する
	public int dipTopixel(int dip) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dp = (float) dip;
		float scale = metrics.density;
		// Adds 0.5 before truncating to round to the nearest pixel: 60dp at density 1.5 gives
		// 90.5, so 90.
		int pixel = (int) ((dp * scale) + 0.5f);
		return pixel;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A new spinner is created and shown on every resume; handler dismisses it once loading
		// ends.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("コメント取得中・・・");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// スレッド処理
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * 前画面へ戻るメソッド
	 * @param view ボタンが選択された際のView
	 */
	public void cancel(View view) {
		finish();
	}

	/**
	 * 再編集。削除をするメニューを表示する
	 * @param view ボタンが選択された際のView
	 */
	public void edit(View view) {
		// Three choices: edit opens UploadOldSendActivity with the loaded mUpload, delete removes
		// the draft, cancel just closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// タイトルを設定
		alertDialogBuilder.setTitle("下書きメニュー");

		alertDialogBuilder.setPositiveButton("編集",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								UploadOldDetailActivity.this,
								UploadOldSendActivity.class);
						// The whole UploadClass loaded by run is passed on, so what the edit
						// screen sees depends on run having finished.
						intent.putExtra("mUpload", mUpload);
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
					}
				});

		alertDialogBuilder.setNeutralButton("削除",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletes by the id held in mUpload, which onCreate set from f_id and run
						// may overwrite with the row's f_id.
						boolean ret = mUpload.DeleteData(
								UploadOldDetailActivity.this, mUpload.getId());
						// Only a successful delete shows the confirmation; on failure the menu
						// closes with no message.
						if (ret) {

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									UploadOldDetailActivity.this);
							alertDialogBuilder.setTitle("確認");
							alertDialogBuilder.setMessage("下書きを削除しました。");
							alertDialogBuilder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										// OKボタンの処理
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 一覧画面へ戻る（タブ３を開かせる）
											Intent intent = new Intent(
													UploadOldDetailActivity.this,
													TabLayoutActivity.class);
											// Returns to TabLayoutActivity asking it for tab "3";
											// CLEAR_TOP removes activities stacked above it, and
											// finish closes this screen.
											intent.putExtra("tab", "3");
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// このフラグを加える
											startActivity(intent);
											finish();
										}
									});
							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder
									.create();
							alertDialog.show();
						}
					}
				});

		alertDialogBuilder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 何もしない
					}
				});

		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// 表示
		alertDialog.show();
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Message 0 tells handler that mUpload and img are filled and the views can be updated.
		Message msg = new Message();
		DatabaseHelper DBO = new DatabaseHelper(this);
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();

		// テーブル選択
		String query = "SELECT * FROM photo_comment where f_id = ?";
		// DBの読み書きをする為のオブジェクトを取得
		db = DBO.getReadableDatabase();
		// DBを読み込み
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(f_id) });
		try {
			// Each matching row overwrites the same mUpload fields, so with several rows the last
			// one wins; with none, mUpload keeps only the id set in onCreate.
			while (c.moveToNext()) {
				mUpload.setId(c.getString(c.getColumnIndex("f_id")));
				mUpload.setDateTime(c.getString(c.getColumnIndex("f_datetime")));
				mUpload.setLat(c.getString(c.getColumnIndex("f_lat")));
				mUpload.setLon(c.getString(c.getColumnIndex("f_lon")));
				mUpload.setPlace(c.getString(c.getColumnIndex("f_place")));
				mUpload.setComment(c.getString(c.getColumnIndex("f_comment")));
				// Only a photo string longer than 4 characters counts as a photo; shorter or null
				// values leave img unchanged.
				if (c.getString(c.getColumnIndex("f_photobase")) != null
						&& c.getString(c.getColumnIndex("f_photobase")).length() > 4) {
					//ログ
					Log.d("f_id","f_id:"+c.getString(c.getColumnIndex("f_id")));
					Log.d("f_comment","f_comment:"+c.getString(c.getColumnIndex("f_comment")));
					Log.d("f_photobase","f_photobase:"+c.getString(c.getColumnIndex("f_photobase")));
					Log.d("length","length:"+c.getString(c.getColumnIndex("f_photobase")).length());
					// Sets a non-empty marker value that handler checks before showing the photo
					// box.
					mUpload.setPhoto("photo");
					img = mUpload.setPhotoImage(c.getString(c.getColumnIndex("f_photobase")));
				}
			}
		} finally {//例外がおきてもかならず閉じる処理
			// Closing happens in finally so the cursor and database are released even when reading
			// a row throws.
			c.close();
			db.close();
		}
		msg.what = 0;
		handler.sendMessage(msg);

	}

	/**
	 * スレッド処理を受け取るHandler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Runs on the UI thread, since the Handler was created with the activity, which
				// makes touching views here allowed.
				dateText.setText(mUpload.getDateTime());
				commentText.setText(mUpload.getComment());
				// The place text gets a fixed suffix appended; a null place is shown as "null"
				// followed by it.
				geoText.setText(mUpload.getPlace() + "付近");

				// ピン立て
				// Drawable画像リソースを読み込む
				Drawable marker = getResources().getDrawable(R.drawable.comment);
				// 画像をOverlayに登録する
				PinItemizedOverlay overlay = new PinItemizedOverlay(marker);
				// 地図にピンを差す
				mMapView.getOverlays().add(overlay);

				// GeoPoint takes integer microdegrees. For example, 35.681236 becomes 35681236,
				// and intValue drops any further fraction. A memo without a location gets no pin.
				if (mUpload.getLat() != null && mUpload.getLat().length() > 1
						&& mUpload.getLon() != null && mUpload.getLon().length() > 1) {
					GeoPoint p = new GeoPoint(new Double(Double
							.parseDouble(mUpload.getLat()) * 1E6).intValue(),
							new Double(Double.parseDouble(mUpload.getLon()) * 1E6)
									.intValue());
					// ピン位置を代入
					overlay.addPoint(p);
				}

				// Shows the photo box only when run marked a photo; img is whatever setPhotoImage
				// returned.
				if (mUpload.getPhoto() != null && mUpload.getPhoto().length() > 0) {
					photo.setImageDrawable(img);

					photo.setVisibility(View.VISIBLE);
					imgLL.setVisibility(View.VISIBLE);
				}
				// その場所へ移動する
				if (mUpload.getLat() != null && mUpload.getLat().length() > 1
						&& mUpload.getLon() != null && mUpload.getLon().length() > 1) {
					// Centres the map on the same microdegree point the pin was placed at; without
					// coordinates the map stays at its default position.
					mMapController.animateTo(new GeoPoint((int) (Double
							.parseDouble(mUpload.getLat()) * 1E6),
							(int) (Double.parseDouble(mUpload.getLon()) * 1E6)));
				}

				// Dismissed last so the spinner covers the whole update of the views and the map.
				progressDialog.dismiss();// 処理終了の合図
			} else if (msg.what == 1) {
				// Message 1 shows a communication-failure toast and also dismisses the spinner.
				Toast.makeText(UploadOldDetailActivity.this,
						"サーバとの通信に失敗しました。", Toast.LENGTH_LONG).show();
				progressDialog.dismiss();// 処理終了の合図
			}
		}
	};
}
