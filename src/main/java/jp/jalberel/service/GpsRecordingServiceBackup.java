/*
 * Records location fixes into the gpsinfo SQLite table and periodically posts the stored rows to
 * the server. onStart takes a partial wake lock, reads account, password, upload period and trip
 * id from the default preferences, registers this service with the network and GPS providers and
 * shows an ongoing notification; onDestroy undoes each of these. Each fix is filtered by
 * checkGpsinfoUpload on the delivering thread, then the single-thread executor stores it and, once
 * gpssec ms have passed since start, either uploads through insert or marks rows as held back. A
 * row's enable column is 1 when stored, 2 after an offline period or a rejected upload, and 0
 * after the server answered "0".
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
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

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

/**
 * Both the platform and the Google Play services LocationListener declare
 * onLocationChanged(Location), so the one method below serves both interfaces.
 */
public class GpsRecordingServiceBackup extends Service implements LocationListener,com.google.android.gms.location.LocationListener {
	/**
	 * Static, so the lock taken by one start or instance is still reachable by a later onStart or
	 * onDestroy.
	 */
	private static WakeLock wl ;
	private long start;
	private long stop;

	/**
	 * Time and coordinates of the last accepted GPS fix; checkGpsinfoUpload compares each new GPS
	 * fix against these, and the first fix resets them to zero.
	 */
	private long lastTime;
	private double lastLat;
	private double lastLon;
	/**
	 * Set on every GPS fix; until one arrives it holds the construction time, so network fixes in
	 * the first 10 s after construction are also dropped.
	 */
	private long last_gps_time = System.currentTimeMillis();
	/**
	 * Window in ms during which network fixes are ignored after a GPS fix.
	 */
	private int gps_interval = 1000 * 10;
	
	private String account;
	private String password;
	/**
	 * Kept as text and parsed as milliseconds each time a fix is stored.
	 */
	private String gpssec;
	public LocationManager lm;
	
	HashMap<String, String> nodeItem = new HashMap<String, String>();
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	 
	private JSONArray PacetGps = new JSONArray();
	
	private  String Sendjson;
	String tripid;
	
	//タイマー
	Timer timer;
	/**
	 * True until the first fix, which clears the table before anything is stored.
	 */
	private boolean first = true;
	// One thread stores the fixes and uploads them in turn, so the upload stays off the main thread.
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onStart(Intent intent, int startId) {

		PowerManager pmManager = (PowerManager)getApplicationContext().getSystemService(Service.POWER_SERVICE);
        
 		// A partial wake lock keeps the CPU running with the screen off, so fixes keep arriving
 		// until onDestroy releases it. A second start releases the lock of the first.
 		if(wl!=null && wl.isHeld()) wl.release();
 		wl = pmManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"BarReceiver");
 		
 		wl.acquire();
	
        //データ取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        account = sp.getString("account", "");
        password = sp.getString("password", "");
        // Without a saved preference the upload period is 30000 ms.
        gpssec = sp.getString("gpssec", "30000");
        // Stamped into f_tripid on every stored row.
        tripid =sp.getString("Tripid", "");

        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// Network updates have no minimum time or distance; GPS updates come at most every 1000
		// ms, also with no distance limit.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, this);
	    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, this);
		
	    
	    NotificationManager mManager =
	            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new  Notification();
	    // Ongoing, so it stays until onDestroy cancels id 1, the same id used in notify below.
	    notification.flags += Notification.FLAG_ONGOING_EVENT;
	  
	     // アイコンを設定
	    notification.icon = R.drawable.icon;
	    
	    // ビュー・クリック時の設定
	    notification.tickerText = "計測を開始します";
	    notification.when = System.currentTimeMillis();
	    
	    Intent intent2 = new Intent(getApplicationContext(), TripTraceActivity.class);
	    intent2.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    // Tapping the notification opens TripTraceActivity.
	    PendingIntent pend = PendingIntent.getActivity(this, 0, intent2, 0);
	    
	    notification.setLatestEventInfo(getApplicationContext(), "毎ログ", "計測中です", pend);
	    
	    mManager.notify(1, notification);
	    
		// Start of the first upload period; the executor task compares the current time against
		// it.
		start =System.currentTimeMillis();
    }

	@Override
	public void onDestroy() {
		if (lm != null) {
			// One call removes this listener from both providers registered in onStart.
			lm.removeUpdates(this);
        }
		// A store or upload already handed over still finishes.
		executorService.shutdown();
		if(wl!=null){
			wl.release();
		}

        NotificationManager mManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (mManager != null) {
            mManager.cancel(1);
        }
	}

	public void onLocationChanged(Location loc) {
		
		// Runs on the thread delivering the fix, before any task is queued, so the table wipe
		// cannot race with a store of this run.
		if(first){
			FirstDelete();
			lastTime = 0;
			lastLat = 0.0;
			lastLon = 0.0;
			first = false;
		}
		
		// Rejected fixes never reach the executor, so they are neither stored nor trigger an
		// upload.
		if(checkGpsinfoUpload(loc)){
			executorService.submit(new Runnable(){
			@Override
			public void run() {
	
			nodeItem =new HashMap<String, String>();
			
			 
			Date dt = new Date();
			 
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
			// Provider code stored with the row: 1 for gps, 2 for network, 0 for anything else.
			int provider = 0;
			
			if(loc.getProvider().equals("gps")){
				provider = 1;
			}else if(loc.getProvider().equals("network")){
				provider = 2;
			}
			
			
			ContentValues values = new ContentValues();

			//最後のlocation情報を取得
			Location lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
			// The fix's own time, not the current time, fills f_time, createtime and updatetime
			// alike.
			String dateString = sdf1.format(loc.getTime());
			
			Log.d("dateString","dateString:" + dateString);
			
			values.put("f_tripid", tripid);
			values.put("f_time", dateString);
			values.put("f_lat", loc.getLatitude());
			values.put("f_lon", loc.getLongitude());
			values.put("f_accuracy", loc.getAccuracy());
			values.put("f_altitude", loc.getAltitude());
			values.put("f_speed", loc.getSpeed());
			values.put("f_provider", provider);
			values.put("createtime", dateString);
			values.put("updatetime", dateString);
			values.put("enable",1);

			Log.d("onLocationChanged","onLocationChanged step:3");
			
			long ret;
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        db.beginTransaction();
	        try {
	            // insert returns -1 on failure; the result is only logged below, and the period
	            // check still runs.
	            ret = db.insert("gpsinfo", null, values);
	            db.setTransactionSuccessful();
	            
	            Log.d("onLocationChanged","onLocationChanged step:4");
	        } finally {
	            db.endTransaction();
	            db.close();
	        }
	     
			if(ret==-1){
				Log.d("GPSinsert","insert:失敗");
			}else{
				Log.d("GPSinsert","insert:成功");
			}
			//データをサーバにアップロードします

			long time = Long.parseLong(gpssec);
			
			stop =System.currentTimeMillis();
	
			long interval;
	
			interval=stop-start;
			
			// Example with gpssec 30000: start at 0 and a fix stored at 31000 gives 31000 > 30000,
			// so it uploads and start becomes 31000; a fix at 29000 only stores.
			if(interval> time){
				//インターネットに接続できればデータ送信
				if(isConnected(GpsRecordingServiceBackup.this)){
					insert();
				}else{
					//Data保存用のフラグを立てる
					updateAllData();
				}
				// start moves only when a period ends, so the next upload waits a full gpssec from
				// this one.
				start =stop;
			}

			}
			});
		}
	}
	
    /**
     * Returns whether a fix should be stored. A GPS fix is dropped when its time equals the last
     * accepted time, or when its latitude and longitude both equal the last accepted ones;
     * lastTime is updated even in that second case. Any other provider is kept only when no GPS
     * fix came in the last gps_interval ms.
     */
    private boolean checkGpsinfoUpload( Location loc ) {
    	boolean returnValue = true;
    	
    	if( loc.getProvider().equals( LocationManager.GPS_PROVIDER ) ) {
    		last_gps_time = System.currentTimeMillis();
    		
    		if(lastTime==loc.getTime()){
    			returnValue = false;
    		}else{
    			lastTime = loc.getTime();
    			if(lastLat ==loc.getLatitude() && lastLon == loc.getLongitude()){
    				returnValue= false;
    			}else{
    				lastLat = loc.getLatitude();
    				lastLon = loc.getLongitude();
    			}
    		}
    		
    	} else if( System.currentTimeMillis() - last_gps_time <= gps_interval ) {
    		returnValue = false;
    	}
    	return returnValue;
    }
	
	/**
	 * Called once, on the first fix, and removes every row regardless of trip.
	 */
	private void FirstDelete(){
        deleteAllData2();  
    }
	
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Builds one JSON object per row with enable 1, renaming the f_ columns to plain keys. An
	 * empty table gives an empty array; on a JSONException the rows read so far are returned. Both
	 * cursor and database are closed in every case.
	 */
	public JSONArray getdata(){
		
		JSONObject nodeItem = new JSONObject();
		JSONArray mGPSinfoData = new JSONArray();

		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());   
        
        String sql = "SELECT * FROM gpsinfo where enable = " + 1;
         
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(),null);
         
        try{
	        while(cursor.moveToNext()){
			
	        	nodeItem.put("tripid", cursor.getString(cursor.getColumnIndex("f_tripid")));
	        	nodeItem.put("time", cursor.getString(cursor.getColumnIndex("f_time")));
	        	nodeItem.put("lat", cursor.getDouble(cursor.getColumnIndex("f_lat")));
	        	nodeItem.put("lon", cursor.getDouble(cursor.getColumnIndex("f_lon")));
	        	nodeItem.put("accuracy", cursor.getDouble(cursor.getColumnIndex("f_accuracy")));
	        	nodeItem.put("altitude", cursor.getDouble(cursor.getColumnIndex("f_altitude")));
	        	nodeItem.put("speed", cursor.getDouble(cursor.getColumnIndex("f_speed")));
	        	// The provider code is read as a double, not an int.
	        	nodeItem.put("provider", cursor.getDouble(cursor.getColumnIndex("f_provider")));
	        	
                mGPSinfoData.put(nodeItem);
            	// A fresh object per row, so each array element holds its own values.
            	nodeItem = new JSONObject();
	        }
	     return mGPSinfoData;
	     
		} catch (JSONException e) {
		        e.printStackTrace();
		} finally {
		         cursor.close();
		         db.close();
		}
	     
	     return mGPSinfoData;

	}
	
	   /**
	    * Deletes all rows of gpsinfo inside a transaction and returns true unless delete reports
	    * -1.
	    */
	   public boolean deleteAllData2(){
	        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
	        
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        db.beginTransaction();
	        int ret;
	        try {
	        	ret = db.delete("gpsinfo", null, null);
	            db.setTransactionSuccessful();
	        } finally {
	            db.endTransaction();
	            db.close();
	        }
	         
	        return (ret != -1) ? true : false;
	    }

	   /**
	    * Marks every enable-1 row as 2. getdata selects only enable 1, so these rows are left out
	    * of later uploads, while getGpsCount still counts them.
	    */
	   public boolean updateAllData(){
		   
	        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
	        
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        db.beginTransaction();
	        
	        String sql="";
	        
	        sql +=  "update gpsinfo set enable = 2 where enable = 1;";
	        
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
	     * Does not delete: marks uploaded enable-1 rows as 0, which takes them out of both getdata
	     * and getGpsCount.
	     */
	    public boolean deleteAllData(){
	        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
	        
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        db.beginTransaction();
	        
	        String sql="";
	        
	        sql +=  "update gpsinfo set enable = 0 where enable = 1;";
	        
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
		 * Body is [{"account":…,"password":…},[row,…]]. If building the account object throws,
		 * only the row array is sent. Runs on the executor thread and uses the reply directly.
		 */
		public boolean insert() {

			JSONArray jsonArray = new JSONArray();
			
			PacetGps =getdata();
			
			JSONObject jaccount = new JSONObject();
			
			try {
				jaccount.put("account", account);
				jaccount.put("password", password);
				
				jsonArray.put(jaccount);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(PacetGps);
			
			Sendjson = jsonArray.toString();
			
			ServerConnection connection = new ServerConnection();
			
			String data = connection.PostData(Sendjson,"tduploadgps");
			
			// Only the exact reply "0" marks rows as sent; a null or any other reply marks them 2.
			if(data != null && data.equals("0")){
				deleteAllData();
			}else{
				updateAllData();
			}
			
			return true;
		     
		}

	    public static boolean isConnected(Context context) {
	        ConnectivityManager cm =
	            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        // アクティブなネットワーク情報
	        NetworkInfo ni = cm.getActiveNetworkInfo();

	        // No active network counts as not connected.
	        return (ni == null) ? false : cm.getActiveNetworkInfo().isConnected();
	    }
	    
	    /**
	     * Number of rows for the trip whose enable is 1 or 2; the trip id is passed as a bound
	     * argument, not spliced into the SQL.
	     */
	    public  int getGpsCount(String Tripid){
	    	int count = 0;
	    	
	        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
	         
	       
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	         
	        db.close();
	 
	        String sql = "SELECT count(*) count FROM gpsinfo where enable != 0" +
	        			" and f_tripid = ?";
	         
	        db = dbHelper.getReadableDatabase();
	        Cursor cursor = db.rawQuery(sql.toString(), new String[]{ String.valueOf(Tripid) });
	         
        try{
        	while (cursor.moveToNext()){
	 
				count= Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));
        	}
	    } finally {
	         cursor.close();
	         db.close();
	    }

		
	    	return count;
	    }
	
	    /**
	     * Starts a daemon timer that every 1000 ms posts a check to the looper of the calling
	     * thread, which therefore needs one; it toasts when there is no last known GPS location.
	     */
	    public void TimeCounter(){
		     timer = new Timer(true);
		     final Handler handler = new Handler();
		     timer.schedule(new TimerTask() {
		         @Override
		         public void run() {
		           handler.post(new Runnable() {
		            @Override
		            public void run() {
		            	Location lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		            	
		            	Log.d("lastLoc","lastLoc:" + lastLocation);
		            	
		            	if(lastLocation==null){
		            		ToastMsg("lastLoc is null!");
		            		
		            	}
		            }
		           });
		         }
		     }, 0, 1000);
	    }

	    /**
	     * Shows a short toast; the timer above calls it through the handler so it runs on a looper
	     * thread.
	     */
	    private void ToastMsg(String values){
			Toast toast = Toast.makeText(this, values, Toast.LENGTH_SHORT);
			toast.show();
	    }
	    
	    private void ToastMsgLong(String values){
			Toast toast = Toast.makeText(this, values, Toast.LENGTH_LONG);
			toast.show();
	    }
	    
	    
	}
