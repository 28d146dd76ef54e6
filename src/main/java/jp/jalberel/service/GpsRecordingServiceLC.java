/*
 * Records location fixes into the local gpsinfo table while the service runs, and periodically
 * posts the stored rows to a server. Starting the service reads the account and interval settings,
 * holds a partial wake lock, shows an ongoing notification and connects the location client, whose
 * connect callback requests updates about once a second. Each accepted fix goes to a single worker
 * thread that inserts it with enable 1. Once more than the configured milliseconds have passed
 * since the last upload attempt, the worker also sends all enable-1 rows and re-flags them: 0 when
 * the server answers "0", and 2 on any other reply or when offline. The first fix wipes the table,
 * and onDestroy undoes the start steps.
 */
package jp.jalberel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.jalberel.R;
import jp.jalberel.TripTraceActivity;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsRecordingServiceLC extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,LocationListener{
	
	private LocationClient mLocationClient = null;
	private String account;
	private String password;
	private String gpssec;
	private String Sendjson;
	Timer timer;
	
    HashMap<String, String> nodeItem = new HashMap<String, String>();
    
	//ログとして残す GPS情報の保持
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	//送信時に使用する
	private JSONArray PacetGps = new JSONArray();
	
	/**
	 * Asks for high-accuracy updates about once per second, with no lower bound on how fast they
	 * may arrive; it is static, so every instance shares the same request.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(1000)         // 1 seconds
			.setFastestInterval(0)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	/**
	 * Time and position of the last accepted fix, used by checkGpsinfoUpload; they start at zero,
	 * so the first real fix passes the check.
	 */
	private long lastTime;
	private double lastLat;
	private double lastLon;
	/**
	 * Cleared by the first location callback, so the table wipe runs once per service instance.
	 */
	private boolean first = true;
	
    // データの変換をフォーマットを指定する為に使用
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
	private long last_gps_time=System.currentTimeMillis();
	private long start;
	private long stop;
	String tripid;
	
	private int gps_interval = 10000;
    
    /**
     * Static, so it outlives one start call; onStart releases a held lock before acquiring a new
     * one.
     */
    private static PowerManager.WakeLock wakeLock;
    // One thread stores the fixes and uploads them in turn, so the upload stays off the main thread.
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation calls onStart, so the settings, wake lock, notification and
		// start time are in place before the client connects below.
		super.onStartCommand(intent, flags, startId);
		
    	// The client is created once per instance and receives the service itself as all three
    	// callback handlers; a repeated start command only calls connect again.
    	if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, this);
			Log.d("LocationClient","LocationClient new LocationClient!");
		}
		mLocationClient.connect();
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again.
		return START_STICKY;
	}
	
    @Override
    public void onStart(Intent intent, int startId) {
		PowerManager pm =  (PowerManager)this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BarReceiver");
		wakeLock.acquire();
		
		Log.d("LocationClient","LocationClient connect!");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
		account = sharedPref.getString("account", "");		
		password =sharedPref.getString("password", "");	
		// Upload interval in milliseconds, kept as text; the default 30000 means 30 seconds, and
		// the worker parses it on every fix.
		gpssec =sharedPref.getString("gpssec", "30000");	
		// This trip id is written into every stored row.
		tripid =sharedPref.getString("Tripid", "");	
		
		//タスクバーに通知
        NotificationManager mManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.flags += Notification.FLAG_ONGOING_EVENT;  // FLAG_AUTO_CANCEL: ユーザの操作（タップなど）でステータスバーから消える知らせ
                                                                // FLAG_ONGOING_EVENT: 実行中のイベントを表す知らせ
        notification.icon = R.drawable.icon;                                // 知らせが届いた時にステータスバーに表示される画像
        notification.tickerText = "計測を開始します";                                 // 知らせが届いた時にステータスバーに一時的に表示される文字
        notification.when = System.currentTimeMillis();                     // 知らせが届いた時刻を設定

        // 通知がタップされた時に起動するアクティビティを設定
        Intent intent2= new Intent(getApplicationContext(),TripTraceActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent futureIntent = PendingIntent.getActivity(this, 0, intent2, 0);
        notification.setLatestEventInfo(getApplicationContext(), "毎ログ", "計測中です", futureIntent);

        // 通知発行（既に発行されている通知があれば更新）
        mManager.notify(1, notification);
        
        // The upload timer starts here; the worker measures elapsed time from it and moves it
        // forward after each upload attempt.
        start = System.currentTimeMillis();
        
    }
    
	@Override
	public void onDestroy() {
		
    	if (mLocationClient != null) {
    		mLocationClient.disconnect();
			Log.d("LocationClient","LocationClient disconnect!");
		}
		// A store or upload already handed over still finishes.
		executorService.shutdown();
		
		if (wakeLock != null) {
			wakeLock.release();
		}
        // Id 1 matches the notification posted in onStart, so this removes that entry.
        NotificationManager mManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager != null) {
            // 通知をキャンセル
            mManager.cancel(1);
        }
	}

	/*
	 * (非 Javadoc)
	 * @see com.google.android.gms.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location loc) {
		// Runs only on the first callback: it empties the table and resets the last-fix values
		// before the duplicate check.
		if(first){
			//前回のデータがのこっているかもしれないから削除
			FirstDelete();
			this.lastTime = 0;
			this.lastLat = 0.0d;
			this.lastLon = 0.0d;
			this.first = false;
		}
		
        //速さが０でもアップロードログを作成する
			
			if( !checkGpsinfoUpload(loc) ){
				// A fix is not stored when it has the same timestamp or the same coordinates as
				// the last accepted one; only a short toast is shown.
				ToastMsg("checkGpsinfoUpload is false!");
			}else{
				// Storing and uploading run on the single worker thread in submission order, so a
				// slow upload delays later inserts but does not reorder them.
				executorService.submit(new Runnable(){
				@Override
				public void run() {
				nodeItem = new HashMap<String, String>();
				
				
				Date time = new Date();
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
				
				//スピードによってプロバイダを分ける 1 有り or 2　無し
				int provider = 2;
		        // Example: a fix with speed 0.0 gets provider 2, which is also the case when the
		        // fix carries no speed, since getSpeed then reports 0; any positive speed gets
		        // provider 1.
		        float f_speed = loc.getSpeed();	    
		        if(f_speed > 0){
		        	provider = 1;
		        }
				
				Log.d("LocationClient","LocationClient onLocationChanged!");
				
				ContentValues insertValues = new ContentValues();
				// The row time is the fix time, formatted in the device's default time zone, not
				// the insert time; the same text also fills createtime and updatetime.
				String dateString = sdf1.format(loc.getTime());
				
				Log.d("dateString","dateString:"+dateString);
				
				insertValues.put("f_tripid", tripid);
				insertValues.put("f_time", dateString);
				insertValues.put("f_lat", loc.getLatitude());
				insertValues.put("f_lon", loc.getLongitude());
				insertValues.put("f_accuracy", loc.getAccuracy());
				insertValues.put("f_altitude", loc.getAltitude());
				insertValues.put("f_speed", loc.getSpeed());
				insertValues.put("f_provider", provider);
				insertValues.put("createtime",dateString);
				insertValues.put("updatetime", dateString);
				// enable 1 marks a row as not yet sent; getdata selects only these rows.
				insertValues.put("enable", 1);
	
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
	
				long ret = 0L;
				try {
					// On failure insert returns -1 instead of throwing, and the check below logs
					// that result.
					ret = db.insert("gpsinfo", null, insertValues);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				} 
				if (ret == -1) {
					Log.d("GPSinsert","insert:失敗");
				} else {
					Log.d("GPSinsert","insert:成功");
				} 
		
		//リクエストインターバルよりも経過時間が長かったらポスト
		long interval = Long.parseLong(gpssec);
		//現在時間を保持
		stop = System.currentTimeMillis();
		// Example: with the default 30000 and a fix stored 31000 ms after start, nowinterval is
		// 31000, so the rows are handled and start becomes this stop. A non-numeric gpssec makes
		// parseLong throw inside the task, after the row is already stored.
		long nowinterval = stop - start;
		
		//インターバルよりも取得間隔が短いものはポストしない
		if(nowinterval > interval){
			
			// When offline, the rows are re-flagged to 2 without a post, and the timer still
			// restarts, so the next attempt waits a full interval.
			if(isConnected(GpsRecordingServiceLC.this)){
				insert();
			}else{
				//ネットワークに繋がっていなかったらアップロードフラグを2(DBから削除しない)
				updateAllData();
			}
			start = stop;
		}

				}
				});
		}
	}
	
	 /**
	  * Returns false when the fix time equals the last accepted time, or when the time differs but
	  * latitude and longitude both match; in that second case the new time is still recorded.
	  * Example: after (T1, 35.0, 139.0), the fix (T2, 35.0, 139.0) is rejected but lastTime
	  * becomes T2, while (T3, 35.1, 139.0) is accepted.
	  */
	 private boolean checkGpsinfoUpload(Location loc){
		boolean loadflg = true;
		
		if(lastTime == loc.getTime()){
			loadflg = false;
		}else{
			lastTime = loc.getTime();
			if(lastLat == loc.getLatitude()&&lastLon == loc.getLongitude()){
				loadflg = false;
			}else{
				lastLat = loc.getLatitude();
				lastLon = loc.getLongitude();
			}
		}
		return loadflg;
	}
	 
	/**
	 * Removes every row, whatever its trip or enable value, through deleteAllData2.
	 */
	private void FirstDelete(){
		 deleteAllData2();
		
	}
    
    /**
     * Builds one JSON object per enable-1 row, with keys tripid, time, lat, lon, accuracy,
     * altitude, speed and provider; provider is read as a double. A JSONException ends the loop,
     * and the rows collected so far are returned.
     */
    public JSONArray getdata(){
		JSONObject nodeItem = new JSONObject();
		JSONArray mGPSinfoData = new JSONArray();
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		String sql = "SELECT * FROM " + "gpsinfo" + " where enable = 1";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		 
		Cursor cursor = db.rawQuery(sql.toString(), null);
		 
		try {
			while (cursor.moveToNext()) {
				nodeItem.put("tripid", cursor.getString(cursor.getColumnIndex("f_tripid")));
				nodeItem.put("time",cursor.getString(cursor.getColumnIndex("f_time")));
				nodeItem.put("lat",cursor.getDouble(cursor.getColumnIndex("f_lat")));
				nodeItem.put("lon",cursor.getDouble(cursor.getColumnIndex("f_lon")));
				nodeItem.put("accuracy",cursor.getDouble(cursor.getColumnIndex("f_accuracy")));
				nodeItem.put("altitude",cursor.getDouble(cursor.getColumnIndex("f_altitude")));
				nodeItem.put("speed",cursor.getDouble(cursor.getColumnIndex("f_speed")));
				nodeItem.put("provider",cursor.getDouble(cursor.getColumnIndex("f_provider")));
				 
				 mGPSinfoData.put(nodeItem);
				 // Each row needs a fresh object, because the array keeps a reference to the one
				 // just added.
				 nodeItem = new JSONObject();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
		return mGPSinfoData;
	}
   
    /**
     * Deletes all gpsinfo rows in one transaction, and reports false only when the delete result
     * is -1.
     */
    public boolean deleteAllData2(){
		// トランザクション
    	DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		int ret;
		try {
			
			ret = db.delete("gpsinfo",null,null);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		
		if (ret == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Moves every enable-1 row to enable 2; getdata no longer selects those rows, but getGpsCount
	 * still counts them. The result is always true.
	 */
	public boolean updateAllData(){
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// トランザクション
		db.beginTransaction();

		String sql = "";
		sql += "update gpsinfo set enable = 2 where enable = 1;";
		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		return true;
	}
	
	/**
	 * Marks unsent rows as sent by setting enable to 0 rather than removing them, so getGpsCount
	 * leaves them out afterwards.
	 */
	public boolean deleteAllData(){
		// トランザクション
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		String sql = "";
		sql += "update gpsinfo set enable = 0 where enable = 1;";
		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		return true;
	}
	
	/**
	 * Posts [ {account, password}, [rows...] ] to tduploadgps through ServerConnection.PostData.
	 * The reply then decides the flag: "0" sets the sent rows to 0, while any other reply or null
	 * sets them to 2. The result is always true.
	 */
	public boolean insert(){
		// JsonArray作成
		JSONArray jsonArray = new JSONArray();
		//Json配列を作成
		PacetGps= getdata();
		//Jsonオブジェクト作成
		JSONObject jaccount = new JSONObject();
		try {
			jaccount.put("account", account); 
			jaccount.put("password",password);
			jsonArray.put(jaccount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The row array is nested as the second element of the outer array, not spread into it.
		jsonArray.put(PacetGps);
		//生成したjsonによるtextをString型に変換し代入する。
		Sendjson = jsonArray.toString();
		
		ServerConnection connection = new ServerConnection();
		String data = connection.PostData(Sendjson,"tduploadgps");
		
		//送信に成功した場合、送信済みのデータを無効にする
			if(data != null ){
				if(data.equals("0")){
					deleteAllData();
				}else{
					updateAllData();
				}
			}else{
				//サーバーからNULLが戻ってきた場合もアップロードフラグを2にして再度上げれるようにする
				updateAllData();
			}
			return true;
	}
    
	/**
	 * Returns false when there is no active network; otherwise it returns that network's connected
	 * state, fetching the info a second time to do so.
	 */
	public static boolean isConnected(Context context) {

	    ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni != null) {
	        // メソッド呼び出し（接続状態を確認）
	        return cm.getActiveNetworkInfo().isConnected();
	    }
		return false;
	}
	
	/**
	 * Counts the rows of the given trip whose enable value is not 0, meaning rows flagged 1 or 2;
	 * the loop keeps the last count read.
	 */
	public int getGpsCount(String Tripid) {
		int ret = 0;

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase(); 
	    db.close();
	    
		String sql = "";
		sql = "SELECT count(*) count FROM " + "gpsinfo";
		sql += " where enable != 0 and f_tripid = ?";
		
		db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), new String[] { String.valueOf(Tripid) });
		try {
			while (cursor.moveToNext()) {
				ret = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("count")));
			}
		} finally {
			cursor.close();
			db.close();
		}

		return ret;
	}
	
	/**
	 * Starts a daemon timer that fires at once and then every 1000 ms, each time posting a
	 * runnable to the Handler of the calling thread; that thread must have a Looper for the
	 * Handler to be created.
	 */
	public void TimeCounter() {
	        // handlerインスタンス
	        final Handler handler = new Handler();
	        // タイマーインスタンス
	        timer = new Timer(true);
	        // スケジュール設定
	        timer.schedule(new TimerTask() {
	          // 他スレッドからＵＩ操作をするためのメソッド
	          @Override
	          public void run() {
	          handler.post(new Runnable() {                 
	            @Override
	            public void run() {
	            			
	            }
	          });
	          }
	        }, 0, 1000);
	    }
	
    private void ToastMsg(String value){
    	Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }
    
    private void ToastMsgLong(String value){
    	Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

	/**
	 * A failed connection only shows a toast; nothing here retries the connect.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		ToastMsg("LocationClient is onConnectionFailed!");
		
	}

	@Override
	public void onConnected(Bundle arg0) {
	    // 位置情報の更新をリクエスト
		mLocationClient.requestLocationUpdates(REQUEST, this);
		ToastMsg("LocationClient onConnected!");
		Log.d("LocationClient","LocationClient requestLocationUpdates!");
	}

	@Override
	public void onDisconnected() {
		ToastMsg("LocationClient is onDisconnected!");
	}
}
