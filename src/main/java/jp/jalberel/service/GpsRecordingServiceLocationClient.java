/*
 * Records location fixes from the Google Play services location client into the gpsinfo SQLite
 * table and uploads them to a server in batches while the service runs. onCreate builds the
 * request and connects, onConnected subscribes, and onLocationChanged filters each fix with
 * checkGpsinfoUpload and hands the write to a single worker thread. Each row's enable flag moves
 * from 1 (new) to 0 once the server answers "0", or to 2 when the upload fails or there is no
 * network. The worker starts an upload when more than 150000 ms have passed since start, which
 * onStartCommand sets. An upload runs insert, then getdata, then makeZipFile, then a multipart
 * POST.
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
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.jalberel.R;
import jp.jalberel.TripTraceActivity;
import jp.jalberel.common.HttpMultipartRequest;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onLocationChanged(Location) has the same signature in both listener interfaces, so this one
 * method serves both. The android.location status callbacks below are left empty.
 */
public class GpsRecordingServiceLocationClient extends Service implements LocationListener,
																		GooglePlayServicesClient.ConnectionCallbacks,
																		GooglePlayServicesClient.OnConnectionFailedListener,
																		com.google.android.gms.location.LocationListener
{


	public LocationClient locationclient;
	public LocationRequest locationrequest;

	HashMap<String, String> nodeItem = new HashMap<String, String>();

	DatabaseHelper dbHelper = new DatabaseHelper(this);
	/**
	 * Holds the JSON array of rows read by the most recent insert call.
	 */
	private JSONArray PacetGps = new JSONArray();
	/**
	 * Marks the start of the current upload window. It is reset on each start command and moved to
	 * stop after each upload attempt.
	 */
	private long start;
	private long stop;
	/**
	 * lastTime, lastLat and lastLon hold the last fused fix that checkGpsinfoUpload saw. They are
	 * zeroed on the first callback.
	 */
	private long lastTime;
	private double lastLat;
	private double lastLon;
	public File externalStoragePath;
	private boolean first = true;
	/**
	 * The lock is static, so it is released and replaced across start commands even if the service
	 * instance changes.
	 */
	private static PowerManager.WakeLock wl;
	// One thread stores the fixes and uploads them in turn, so the upload stays off the main thread.
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
    private long last_gps_time = System.currentTimeMillis();
    private int gps_interval = 10000;

    Timer timer;

    private String Sendjson;
    private String account;
    private String password;
    private String gpssec;
    /**
     * This trip id is stamped on every row stored. It is read again on each start command.
     */
    String tripid;
	private static final String TAG =
		GpsRecordingServiceLocationClient.class.getSimpleName();

    @Override
	public IBinder onBind(Intent intent) {

		// Returns null, so the service cannot be bound and is only started.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		locationrequest = LocationRequest.create();
		// Asks for a fix about every 1100 ms. A fastest interval of 0 accepts fixes as quickly as
		// any source delivers them.
		locationrequest.setInterval(1100);
		locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationrequest.setFastestInterval(0);

		// The service is both the connection callback and the failure listener. Updates are only
		// requested once onConnected fires.
		locationclient = new LocationClient(getApplicationContext(),this,this);
		locationclient.connect();

	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// This partial wake lock keeps the CPU running between fixes while recording. It is
		// released in onDestroy, or here when a second start command replaces it.
		if( wl != null && wl.isHeld()) wl.release();
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BarReceiver");
		wl.acquire();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		gpssec = prefs.getString("gpssec", "150000");
		tripid = prefs.getString("Tripid", "");

		NotificationManager  mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification();
		// The ongoing flag keeps the notification from being swiped away. Id 1 is the one
		// onDestroy cancels, and NoGpsRecordingService posts under the same id, so each replaces
		// the other.
		n.flags += Notification.FLAG_ONGOING_EVENT;

		n.icon = R.drawable.icon;
		n.tickerText = "計測を開始します";
		n.when = System.currentTimeMillis();
		Intent i = new Intent(getApplicationContext(), TripTraceActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pend = PendingIntent.getActivity(this, 0, i, 0);
		n.setLatestEventInfo(getApplicationContext(), "毎ログ", "計測中です", pend);
		mManager.notify(1, n);

		start = System.currentTimeMillis();

		// If the process is killed, the system restarts the service and redelivers the intent.
		// This method then runs again, which rereads the preferences and resets start.
		return START_REDELIVER_INTENT;
	}

	public void onDestroy()
	{
		if( locationclient != null )
		{
			// Updates are removed before the disconnect, while the client is still connected.
			locationclient.removeLocationUpdates(this);			
			locationclient.disconnect();
		}
		// A store or upload already handed over still finishes.
		executorService.shutdown();
		if( wl != null)
		{
			wl.release();
		}
		NotificationManager  mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if( mManager != null) mManager.cancel(1);
	}

	@Override
	public void onLocationChanged(Location loc)
	{

		// Runs on the very first callback, before the filter, so the whole table is cleared even
		// if that fix is rejected.
		if(first==true)
		{
			FirstDelete();
			lastTime = 0;
			lastLat = 0;
			lastLon = 0;
			first = false;
		}

		// Filtering happens on the callback thread, so only this thread reads or writes lastTime,
		// lastLat and lastLon.
		if(	!checkGpsinfoUpload(loc) ) return;

		executorService.submit(new Runnable(){
		@Override
		public void run() {
		nodeItem = new HashMap<String, String>();
		Date date = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat( "yyyy'-'MM'-'dd' 'HH:mm:ss" );

		// checkGpsinfoUpload lets through only the "fused" provider, so rows stored here get
		// provider code 0.
		int provider = 0;
		if( loc.getProvider().equals("gps") )
		{
			provider = 1;
		}
		else if(  loc.getProvider().equals("network") )
		{
			provider = 2;
		}


		ContentValues values = new ContentValues();
		// f_time is when the row is written, not the fix time from loc.getTime().
		String dateString = sdf1.format(System.currentTimeMillis());
        values.put("f_tripid",tripid);
        values.put("f_time",dateString);
        values.put("f_lat",loc.getLatitude());
        values.put("f_lon",loc.getLongitude());
        values.put("f_accuracy",loc.getAccuracy());
        values.put("f_altitude",loc.getAltitude());
        values.put("f_speed",loc.getSpeed());
		values.put("f_provider",provider);
        values.put("createtime", dateString);
        values.put("updatetime", dateString);
        values.put("enable", 1);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		long ret;
	  	try {
	  		ret = db.insert("gpsinfo", null, values);

	  		db.setTransactionSuccessful();
	  	}
	  	finally
	  	{
	  	    db.endTransaction();
	  		db.close();
	  	}

	  	// A failed insert is only logged. The upload check below still runs.
	  	if (ret == -1) {
        	Log.d("GPSinsert", "insert:失敗");
        } else {
        	Log.d("GPSinsert", "insert:成功");
        }

		long time =  150000;

        stop = System.currentTimeMillis();

        // Example: start at 1000 and this row written at 152001 gives an interval of 151001, which
        // is over 150000, so an upload or flag pass runs.
        long interval = stop - start;
        Log.d("GPSinsert", "interval" + interval);
        Log.d("GPSinsert", "time" + time);
        if( interval > time)
  	    	{
  	    		// With no active connected network, the pending rows are flagged 2 and no request
  	    		// is made.
  	    		if(isConnected(GpsRecordingServiceLocationClient.this) ==  true)
  	    		{
  	    			insert(); //サーバーにデータ送信
  	    			Log.d(TAG, "Server Upload!");
  	    		}
  	    		else
  	    		{
  	  		     updateAllData();
  	    		}
  	  	        // The window restarts whether or not the upload succeeded.
  	  	        start = stop;
  	    	}

		}
		});
	}

	/**
	 * Accepts only fused fixes that differ from the previous fused fix in both timestamp and
	 * position. lastTime is updated before the position test. A fix at a new time but at the same
	 * latitude and longitude is therefore rejected, yet its time is still recorded.
	 */
	private boolean checkGpsinfoUpload(Location loc)
	{
		//フュージョンプロバイダのみ
		if( loc.getProvider().equals("fused"))
		{
			//同時刻の配信は除く
			if(lastTime == loc.getTime())
			{
				return false;
			}
			else
			{
				lastTime = loc.getTime();
			}

			//動いていなければ除く
			if(lastLat == loc.getLatitude() && lastLon == loc.getLongitude())
			{
				return false;
			}
			else
			{
				lastLat = loc.getLatitude();
				lastLon = loc.getLongitude();
			}
		}
		else
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Called once per service instance, from the first location callback.
	 */
	private void FirstDelete() {
	   	// 最初のデータ削除
	  	deleteAllData2();
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {	}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onProviderDisabled(String provider) {}
	/**
	 * Reads every enable = 1 row into a fresh JSONObject per row, with provider written as a
	 * double. If a JSONException occurs, the loop stops and the rows gathered so far are returned.
	 * The cursor and database are closed in every case.
	 */
	public JSONArray getdata() {

		JSONObject nodeItem = new JSONObject();
		JSONArray mGPSinfoData = new JSONArray();

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		String whereClause = "SELECT * FROM gpsinfo where enable = 1";
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.rawQuery(whereClause.toString(), null);

		try {
    		while(cursor.moveToNext()){
    			nodeItem.put("tripid",cursor.getString(cursor.getColumnIndex("f_tripid")));
    			nodeItem.put("time",cursor.getString(cursor.getColumnIndex("f_time")));
				nodeItem.put("lat",cursor.getDouble(cursor.getColumnIndex("f_lat")));
				nodeItem.put("lon",cursor.getDouble(cursor.getColumnIndex("f_lon")));
				nodeItem.put("accuracy",cursor.getDouble(cursor.getColumnIndex("f_accuracy")));
				nodeItem.put("altitude",cursor.getDouble(cursor.getColumnIndex("f_altitude")));
				nodeItem.put("speed",cursor.getDouble(cursor.getColumnIndex("f_speed")));
				nodeItem.put("provider",cursor.getDouble(cursor.getColumnIndex("f_provider")));
				mGPSinfoData.put(nodeItem);
    			nodeItem = new JSONObject();
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally
		{
    	    cursor.close();
    	    db.close();
			}

			return mGPSinfoData;
	}

	/**
	 * Deletes every row whatever its enable flag, including rows flagged 2. It returns false only
	 * if delete reports -1.
	 */
	public boolean deleteAllData2() //全てのデータを削除
	{
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

  		db.beginTransaction();
		int ret;
	  	try {
	  		ret = db.delete("gpsinfo", null, null);

	  		db.setTransactionSuccessful();
	  	}
	  	finally
	  	{
	  	    db.endTransaction();
	  	    db.close();
	  	}

		if (ret == -1) {
	        	return false;
        }

		return true;
	}

	/**
	 * Flags unsent rows (1 to 2) inside a transaction. It always returns true.
	 */
	public boolean updateAllData() //未送信データに復活フラグ(enable = 2)を設定
	{
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();

		String sql = "";

		sql = sql + "update gpsinfo set enable = 2 where enable = 1;";

		try {

			db.execSQL(sql);

			db.setTransactionSuccessful();
		}
		finally
		{
     		db.endTransaction();
     		db.close();
		}

		return true;
	}

	/**
	 * Flags sent rows 0 rather than deleting them. getdata and getGpsCount then skip them. It
	 * always returns true.
	 */
	public boolean deleteAllData() //送信済みデータを無効(enable = 0)にする
	{
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();


		String sql = "";

		sql = sql + "update gpsinfo set enable = 0 where enable = 1;";

		try {

			db.execSQL(sql);

		  	db.setTransactionSuccessful();
		}
		finally
		{
	     	db.endTransaction();
	 		db.close();
		}

		return true;
	}
	/**
	 * Builds the payload as a two-element array: the credentials object, then the rows array. For
	 * two stored rows this gives [{"account":…,"password":…},[{…},{…}]]. A response of "0" flags
	 * the rows 0. null or any other response flags them 2. The method always returns true.
	 */
	public boolean insert() {

		JSONArray jsonArray = new JSONArray();
		// insert runs on the same single worker thread that stores rows, so no row is added
		// between this read and the flag update after the response. Only the rows sent change
		// flag.
		PacetGps = getdata(); //GPSデータ取得
		JSONObject jaccount = new JSONObject();

		try {
			jaccount.put("account", account);
			jaccount.put("password", password);
			jsonArray.put(jaccount);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		jsonArray.put(PacetGps);

		Sendjson = jsonArray.toString();

		// Must run before the request below, because it sets externalStoragePath, which is used to
		// build the upload path. If the zip cannot be written, nothing is sent and the rows are
		// flagged 2 as for a failed upload.
		if( !makeZipFile(Sendjson)) //zipfileの作成
		{
			updateAllData();
			return true;
		}

		Map<String, String> postMap = new HashMap<String, String>();

		postMap.put("account", account);
		postMap.put("password", password);
		HttpMultipartRequest req = new HttpMultipartRequest(
				postMap,
				"zip-upload-file",
				externalStoragePath + "/myloggpsinfo.zip");
		String response = req.send();

		//無線が切れうたら位置情報の復活フラグを書き込む
		if( response == null)
		{
		     updateAllData(); //アップロードできなかった場合は復活フラグを返す
		}
		else
		{
			if( response.equals("0"))
			{
					 Log.d(TAG,"response is 0! delete proc start!");
		     		 deleteAllData(); //アップロード完了したものを一旦削除
			}
			else
			{
					 Log.d(TAG,"response is not 0! update proc start!");
				     updateAllData(); //アップロードできなかった場合は復活フラグを返す
			}
		}

		return true;
	}
	/**
	 * Overwrites myloggpsinfo.txt and myloggpsinfo.zip in the app's files directory. The zip holds
	 * a single entry, myloggpsinfo.txt. Returns false when either file cannot be written.
	 */
	public boolean makeZipFile(String Sendjson) {

		// Uses the app's internal files directory. insert builds the upload path from this field.
		externalStoragePath = getFilesDir();	// アプリ専用の内部フォルダ
		Log.d("externalStoragePath","externalStoragePath:" + externalStoragePath);
		try {
			FileOutputStream fOut = new FileOutputStream(externalStoragePath + "/myloggpsinfo.txt");
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(Sendjson);
			osw.flush();
			osw.close();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		ZipOutputStream zos = null;

		String[] inputFiles;

		inputFiles = new String[1];

		inputFiles[0] = externalStoragePath + "/myloggpsinfo.txt";

		String zipfile = externalStoragePath + "/myloggpsinfo.zip";

		int len;

		byte[] buf = new byte[1024];

		try {
			// zip書き出し用OutputStream作成
			zos = new ZipOutputStream(new FileOutputStream(zipfile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			// inputFilesに設定されたファイルを順にzipに書き込み
			for (int i = 0; i < inputFiles.length; i++) {
				InputStream is = new FileInputStream(inputFiles[i]);
				// The archive entry name is fixed, whatever the input path is.
				ZipEntry ze = new ZipEntry("myloggpsinfo.txt");  // アーカイブ中のファイル名を指定
				zos.putNextEntry(ze);
				while (true){
					// Copies in 1024-byte chunks until read returns -1 at end of file.
					len = is.read(buf);
					if(len == -1) break;
					zos.write(buf, 0, len);
					zos.flush();
				}
				is.close();
				zos.closeEntry();
			}
			zos.close();

		}
		catch(Exception e) {
			return false;
		}
		return true;
	}

	public static boolean isConnected(Context context){
	    ConnectivityManager cm
	        = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // Returns false when there is no active network, and otherwise whether that network is
	    // connected.
	    return (ni != null ? cm.getActiveNetworkInfo().isConnected() : false);
	}

/**
 * Counts rows for the given trip whose flag is 1 or 2, meaning rows not yet accepted by the
 * server.
 */
public int getGpsCount(String Tripid) {
	int count = 0;

	DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
	SQLiteDatabase db = dbHelper.getWritableDatabase();

	db.close();

	String whereClause = "SELECT count(*) count FROM gpsinfo where enable != 0 " +
						 "and f_tripid = ?";
	db = dbHelper.getReadableDatabase();

	Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { String.valueOf(Tripid) });

	try {
		// count(*) yields a single row, so the loop body runs once.
		while(cursor.moveToNext()){
			count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));
		}

	} finally
	{
	    cursor.close();
	    db.close();
	}

	return count;
}

public void TimeCounter()
{
	// The Timer is a daemon timer that fires every 1000 ms from now. Each tick posts an empty
	// runnable to the Handler of the thread that called this method.
	timer = new Timer(true);

	final Handler handler = new Handler();
	timer.schedule ( new TimerTask() {
		public void run() {
			handler.post( new Runnable() {
				public void run() {
				}
			});
		}
	}, 0, 1000);
}
private void ToastMsg(String value) {
   Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
}

private void ToastMsgLong(String value) {
	   Toast.makeText(this, value, Toast.LENGTH_LONG).show();
}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates are requested only after the client connects, using the request built in
		// onCreate.
		locationclient.requestLocationUpdates(locationrequest, this);
	}
	@Override
	public void onDisconnected() {}
}
