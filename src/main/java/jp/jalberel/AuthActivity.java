/*
 * Launch screen that authenticates the stored account with the server and then opens the next
 * screen. onCreate sends users without saved credentials to EditActivity and shows a dialog when
 * offline. Otherwise it starts push-key registration on an AsyncTask and saves device details to
 * preferences. Each onResume runs run() on a new thread, which checks the database once, waits for
 * the push key, posts to "userauth" and, on success, fetches and saves settings. run() reports an
 * outcome code from 0 to 3 through a Handler, whose handleMessage switches screens or shows errors
 * on the UI thread.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import jp.co.fenralin.AbstractActivity;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthActivity extends AbstractActivity implements Runnable {

	private String data;
	private ProgressDialog progressDialog;
	/**
	 * Set to false by run() when the table check fails; the handler reads it and shows a warning
	 * before opening the tabs.
	 */
	private boolean DB_CHECK = true;
	private ServerParams SB = new ServerParams();
	private boolean DBCHECK;
	GoogleCloudMessaging gcm;
	// push通知用キーの発行（認証スレッドはこれを待つ）
	private AsyncTask<Void, Void, Void> register;
	// push通知用キー
    private String mPushKey;
	public String getmPushKey() {
		return mPushKey;
	}

    /**
     * push通知用キー格納
     */
	public void setmPushKey(String mPushKey) {
		// Called from the registration task's background thread; run() reads the field only after
		// register.get() returns.
		this.mPushKey = mPushKey;
	}

	/**
	 * Filled from the "setting" response and then copied to preferences.
	 */
	HashMap<String, String> Setting = new HashMap<String, String>();
	HashMap<String, Object> Pref = new HashMap<String, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the device values below are saved, so on this launch Pref holds what the
		// previous launch stored.
		Pref = getAD().getPreference();
		//アカウント情報格納確認
		if(Pref.get("account").toString().length() < 1 || Pref.get("password").toString().length() < 1){
			//異常
			Intent intent = new Intent(this, EditActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			// finish() does not return from onCreate, so the network check and setup below still
			// run for this instance.
			finish();
		}
		// ネットワーク接続が確認
		if (isConnected(this) == false) {
			// 接続が確認できなかった場合
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			// ダイアログを設定する
			alertDialogBuilder.setTitle("接続が確認できません。");
			// ダイアログメッセージを設定する
			alertDialogBuilder
					.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
			// ダイアログボタンを設定する
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Closing the offline dialog ends the activity.
							finish();
						}
					});
			// キャンセル可能を設定する
			alertDialogBuilder.setCancelable(true);
			// run() still starts from onResume while offline. register is null, so it does not
			// wait, and the failed request's code 3 is ignored by the handler because
			// progressDialog is null.
			AlertDialog alertDialog = alertDialogBuilder.create();
			// 設定したダイアログを表示
			alertDialog.show();
		} else {
			//通信中ダイアログボックス表示
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("アカウント認証中・・・");
			// Not cancelable, so it stays up until a handler branch dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			//push通知用GCM登録
			gcm = GoogleCloudMessaging.getInstance(this);
			//ASyncTask（非同期処理）
			register = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					try {
						//Senderを設定しここで発行されるKeyを利用し、通知先を特定する
						String registration_id = gcm.register("YOUR_GCM_SENDER_ID");
						// If register throws, the exception is only printed and mPushKey stays
						// null, so run() sends a null key.
						setmPushKey(registration_id);
						Log.v("AuthActivity", "mPushKey1:" + registration_id);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute(null, null, null);

			//clear
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			// Removes a notification shown under the app_name id.
			notificationManager.cancel(R.string.app_name);

			//Preferenceに電話会社を保存しておく
			TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
			String carrier;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this);
			SharedPreferences.Editor e = prefs.edit();
			// An empty operator name is stored as "unknown".
			if(tm.getNetworkOperatorName().equals("")){
				carrier = "unknown";
			}else{
				carrier = tm.getNetworkOperatorName();
			}
			e.putString("carrier", carrier);
			e.putString("disp", String.valueOf(getResources().getDisplayMetrics().widthPixels));
			e.putString("disp2", String.valueOf(getResources().getDisplayMetrics().heightPixels));
			try {
				e.putString("App_version", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			e.putString("DB_version", String.valueOf(DatabaseHelper.DB_VER));
			e.putString("OS", Build.VERSION.RELEASE);
			// commit writes synchronously, so these values can be read as soon as it returns.
			e.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread starts on each resume, so returning to this screen repeats the whole check
		// and authentication.
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		DatabaseHelper DBO = new DatabaseHelper(this, Pref);
		SQLiteDatabase db = DBO.getWritableDatabase();
		// The table check runs until it passes once. Success stores DBCHECK true so later launches
		// skip it, and failure leaves it false so the check repeats on the next launch.
		if(!((Boolean) Pref.get("DBCHECK"))){
			//データベースのチェック
			if(DBO.CheckTable(this)){
				//整合性正常
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("DBCHECK",true);
				e.commit();
			}else{
				//整合性異常
				DB_CHECK = false;
			}
		}
		db.close();
		//push通知用キーの発行を待つ
		if (register != null) {
			try {
				// Blocks this worker thread, not the UI, until registration finishes, so mPushKey
				// is set before AuthURI3 uses it.
				register.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//shared
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Message msg = new Message();
		//アカウント認証（RegisterKeyを送信）
		String json = SB.AuthURI3(Pref,mPushKey);
		Log.d("data", "json:" + json);
		ServerConnection connection = new ServerConnection();
		// Null means the request failed. Otherwise the reply selects the outcome: "0" is success,
		// "1" is an authentication error, "2" means the app must be updated, and anything else is
		// a communication error.
		data = connection.PostData(json, "userauth");
		if (data != null) {
			// サーバからの戻り値で分岐
			if (data.equals("0")) {
				//正常
				//設定値を取得
				json = SB.AuthURI(Pref);
				Log.d("data", "json:" + json);
				data = connection.PostData(json, "setting");
				try {
					// JSONをパースして配列に格納
					JSONObject jsonObject = new JSONArray(data).getJSONObject(0);
					Setting.put("electricpower",jsonObject.getString("electricpower"));
					Setting.put("accuracy",jsonObject.getString("accuracy"));
				}catch (Exception e1) {
					e1.printStackTrace();
				}
				//設定値を保存
				SharedPreferences.Editor e = prefs.edit();
				e.putString("electricpower",Setting.get("electricpower"));
				e.putString("accuracy",Setting.get("accuracy"));
				e.commit();
				// Sent after the commit, so the next screen reads the new settings.
				msg.what = 0;
				handler.sendMessage(msg);
			} else if (data.equals("1")) {
				//異常
				msg.what = 1;
				handler.sendMessage(msg);
			} else if(data.equals("2")) {
				//APPの更新異常
				msg.what = 2;
				handler.sendMessage(msg);
			} else {
				//通信異常
				msg.what = 3;
				handler.sendMessage(msg);
			}

		} else {
			//通信異常
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and can show dialogs
	 * and start activities.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// A recording service that is already running decides the screen. The GPS service
				// opens TripTraceActivity and the no-GPS one opens TripStayActivity. Otherwise the
				// tabs open, after a warning dialog when DB_CHECK is false.
				if(isService("GpsRecordingServiceLocationClient")) {
					//gps watchingモード
					Intent intent = new Intent(AuthActivity.this, TripTraceActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					progressDialog.dismiss();
					finish();
				}else if(isService("NoGpsRecordingService")){
					//stay or walk 記録モード
					Intent intent = new Intent(AuthActivity.this, TripStayActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
					progressDialog.dismiss();
					finish();
				}else{
					//通常処理
					if(!(DB_CHECK)){
						//データベースチェックに引っかかった場合
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								AuthActivity.this);
						// ダイアログを設定する
						alertDialogBuilder.setTitle("確認");
						// ダイアログメッセージを設定する
						alertDialogBuilder
								.setMessage("データの更新に失敗しました。\n"
										+ "アプリが正しく動作しない可能性があります。\n"
										+ "ログイン後、設定タブよりデータ更新を行ってください。");
						// ダイアログボタンを設定する
						alertDialogBuilder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										/*アクティビティ起動*/
										Intent i = new Intent(AuthActivity.this, TabLayoutActivity.class);
										i.setAction(Intent.ACTION_VIEW);
										startActivity(i);
										finish();
										progressDialog.dismiss();
									}
								});
						// キャンセル可能を設定する
						alertDialogBuilder.setCancelable(true);
						AlertDialog alertDialog = alertDialogBuilder.create();
						// 設定したダイアログを表示
						alertDialog.show();
					}else{
						/*アクティビティ起動*/
						Intent intent = new Intent(AuthActivity.this, TabLayoutActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						startActivity(intent);
						finish();
						progressDialog.dismiss();
					}
				}
			} else if(msg.what == 1){
				// 認証エラー処理
				Toast.makeText(AuthActivity.this, "認証に失敗しました。", Toast.LENGTH_LONG)
						.show();
				Intent intent = new Intent(AuthActivity.this, EditActivity.class);
				// The stored credentials go along as extras named account and password.
				intent.putExtra("account", Pref.get("account").toString());
				intent.putExtra("password", Pref.get("password").toString());
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				finish();
			}else if(msg.what == 2){
				// APP更新
				Toast.makeText(AuthActivity.this, "最新の毎ログアプリに更新してください。", Toast.LENGTH_LONG)
						.show();
				// Opens the store search for the app package, and this screen then closes.
				Uri uri = Uri.parse("http://market.android.com/search?q=pname:jp.jalberel");
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(intent);
				finish();
			}else if(msg.what == 3 && progressDialog != null){
				// 通信エラー（接続なしのときは接続確認のダイアログがすでに出ている）
				progressDialog.dismiss();
				// Code 3 is handled only when progressDialog exists; when offline it is null and
				// the connection dialog from onCreate is already on screen.
				Toast.makeText(AuthActivity.this, "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG)
						.show();
				finish();
			}
		}
	};

}
