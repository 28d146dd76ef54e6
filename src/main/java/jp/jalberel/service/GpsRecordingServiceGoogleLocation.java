/*
 * Runs the same store-and-upload cycle as the GPS service, but the fix source is created in
 * onCreate with the looper of the creating thread, and locationListener is registered in onStart.
 * All filtering, the first-fix table wipe, storing and the upload check run inside executor tasks,
 * so first, lastTime, lastLat, lastLon and start advance in order on that one thread. onDestroy
 * unregisters the listener, closes the fix source and sets its field to null, which makes later
 * deliveries return at the listener's guard. Rows use the same enable states: 1 when stored, 2
 * when held back, 0 once the server answered "0".
 */
package jp.jalberel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContentValues;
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
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.SimpleDateFormat;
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
 * Receives fused fixes through MyGPSLoggerLocationManager, stores them in gpsinfo and uploads
 * them every gpssec ms, as the GPS service does.
 */
public class GpsRecordingServiceGoogleLocation extends Service implements com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks,
			 GooglePlayServicesClient.OnConnectionFailedListener{
	/**
	 * Static, so a later onStart or onDestroy can release a lock taken by an earlier start.
	 */
	private static WakeLock wl ;
	/**
	 * High-accuracy request with a 1000 ms interval and a fastest interval of 0.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(1000).setFastestInterval(0)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private long start;
	private long stop;

	/**
	 * Time and coordinates of the last accepted fused fix; reset to zero by the first executor
	 * task.
	 */
	private long lastTime;
	private double lastLat;
	private double lastLon;
	private long last_gps_time = System.currentTimeMillis();
	private int gps_interval = 1000 * 10;
	
	private String account;
	private String password;
	private String gpssec;
 
	HashMap<String, String> nodeItem = new HashMap<String, String>();
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	 
	private JSONArray PacetGps = new JSONArray();
	
	private  String Sendjson;
	String tripid;
	
	//タイマー
	Timer timer;
	
	private boolean first = true;
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
	
	private Handler handler;
	private MyGPSLoggerLocationManager myGPSLoggerLocationManager;
	private ExecutorService executorService;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so the executor exists before onStart registers the listener that submits
		// to it.
		executorService = Executors.newSingleThreadExecutor();
		// Bound to the thread running onCreate; its looper is handed to the fix source below.
		handler = new Handler();
		myGPSLoggerLocationManager = new MyGPSLoggerLocationManager(this, handler.getLooper(), true);
	
	}
	
	@Override
    public void onStart(Intent intent, int startId) {

		PowerManager pmManager = (PowerManager)getApplicationContext().getSystemService(Service.POWER_SERVICE);
        
 		if(wl!=null && wl.isHeld()) wl.release();
 		wl = pmManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"BarReceiver");
 		
 		wl.acquire();
	
        //データ取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every start, so changed preferences take effect on the next start.
        account = sp.getString("account", "");
        password = sp.getString("password", "");
        // Without a saved preference the upload period is 30000 ms.
        gpssec = sp.getString("gpssec", "30000");
        tripid =sp.getString("Tripid", "");

		// Registers locationListener with the fix source.
		myGPSLoggerLocationManager.requestLocationUpdates(0, 0, locationListener);
	    
		
	    NotificationManager mManager =
	            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new  Notification();
	    // Ongoing, so it stays until onDestroy cancels id 1, the id used in notify below.
	    notification.flags += Notification.FLAG_ONGOING_EVENT;
	  
	     // アイコンを設定
	    notification.icon = R.drawable.icon;
	    
        // ビュー・クリック時の設定
        notification.tickerText = "計測を開始します";
        notification.when = System.currentTimeMillis();
        
        Intent intent2 = new Intent(getApplicationContext(), TripTraceActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pend = PendingIntent.getActivity(this, 0, intent2, 0);
        
        notification.setLatestEventInfo(getApplicationContext(), "毎ログ", "計測中です", pend);
        
        mManager.notify(1, notification);
        
		// Start of the first upload period, compared against the time of each store.
		start =System.currentTimeMillis();
    }

	@Override
	public void onDestroy() {
		
		// Unregister, close, then null the field; the null is what makes the guard in
		// onLocationChanged drop later deliveries.
		myGPSLoggerLocationManager.removeLocationUpdates(locationListener);
		myGPSLoggerLocationManager.close();
		myGPSLoggerLocationManager = null;
		
		if(wl!=null){
			wl.release();
		}

        NotificationManager mManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (mManager != null) {
            mManager.cancel(1);
        }
	}

	private  LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onLocationChanged(final Location location) {
	
			// Drops the fix when the fix source is gone or not allowed, or when the executor is
			// missing or shut down, so no task is submitted in those states.
			if (myGPSLoggerLocationManager == null || executorService == null || !myGPSLoggerLocationManager.isAllowed() || executorService.isShutdown() || executorService.isTerminated()) {
				return;
			}
			executorService.submit(new Runnable(){
				@Override
				public void run() {
					// Runs on the executor thread, not on the thread that delivered the fix: stores it in
					// gpsinfo and, once gpssec has passed, uploads the pending rows.
					Log.d("myGPSLoggerLocationManager", "myGPSLoggerLocationManager location:" + String.valueOf(location));
					// Runs in the first task, so the wipe happens before this fix or any later one
					// is stored.
					if (first) {
						FirstDelete();
						lastTime = 0;
						lastLat = 0;
						lastLon = 0;
						first = false;
					}
					// Rejected fixes end the task here, with no store and no upload check.
					if (!checkGpsinfoUpload(location)) return;

					// createtime and updatetime get the current time, while f_time gets the fix's
					// own time.
					String dateString = sdf1.format(System.currentTimeMillis());
					ContentValues values = new ContentValues();
					values.put("f_tripid", tripid);
					values.put("f_time", sdf1.format(location.getTime()));
					values.put("f_lat", location.getLatitude());
					values.put("f_lon", location.getLongitude());
					values.put("f_accuracy", location.getAccuracy());
					values.put("f_altitude", location.getAltitude());
					values.put("f_speed", location.getSpeed());
					// only fused fixes pass checkGpsinfoUpload: provider code 0
					values.put("f_provider", 0);
					values.put("createtime", dateString);
					values.put("updatetime", dateString);
					values.put("enable", 1);
					// One plain insert; the database is closed in finally even if insert throws.
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					try {
						db.insert("gpsinfo", null, values);
					} finally {
						db.close();
					}

					stop = System.currentTimeMillis();
					// Example with gpssec 30000: start at 0 and a store at 31000 triggers an
					// upload and sets start to 31000; a store at 29000 does not.
					if (stop - start > Long.parseLong(gpssec)) {
						if (isConnected(GpsRecordingServiceGoogleLocation.this)) {
							insert();
						} else {
							updateAllData();
						}
						start = stop;
					}
				}
			});
		}

	};	
	
    /**
     * Returns whether a fix should be stored. Example: fix A at time 1000 is kept; fix B at 2000
     * with A's coordinates is dropped but sets lastTime to 2000; fix C at 2000 with new
     * coordinates is then dropped because its time matches.
     */
    private boolean checkGpsinfoUpload( Location loc ) {
    	boolean returnValue = true;
    	
    	if( loc.getProvider().equals( "fused" ) ) {
    		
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
    	}else{
    		// Any provider other than fused is rejected.
    		returnValue = false;
    	}
    	return returnValue;
    }
	
	/**
	 * Called once, from the first task, and removes every row regardless of trip.
	 */
	private void FirstDelete(){
        deleteAllData2();
        
    }

	
	/**
	 * Builds one JSON object per enable-1 row, renaming the f_ columns to plain keys; an empty
	 * table gives an empty array, and on a JSONException the rows read so far are returned.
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
	    * Marks enable-1 rows as 2; getdata reads only enable 1, so these rows are left out of
	    * later uploads, while getGpsCount still counts them.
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
	     * Does not delete: marks uploaded enable-1 rows as 0, taking them out of getdata and
	     * getGpsCount.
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
		 * Posts [{"account":…,"password":…},[row,…]] to tduploadgps on the executor thread; if
		 * building the account object throws, only the row array is sent.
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
	     * Number of rows for the trip whose enable is 1 or 2, with the trip id passed as a bound
	     * argument.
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
	     * Starts a daemon timer that every 1000 ms posts an empty task to the calling thread's
	     * looper, which therefore needs one.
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
		            }
		           });
		         }
		     }, 0, 1000);
	    }

	    /**
	     * Toasts must be shown from a thread with a looper.
	     */
	    private void ToastMsg(String values){
			Toast toast = Toast.makeText(this, values, Toast.LENGTH_SHORT);
			toast.show();
	    }
	    
	    private void ToastMsgLong(String values){
			Toast toast = Toast.makeText(this, values, Toast.LENGTH_LONG);
			toast.show();
	    }

		/**
		 * The Play services connection callbacks below take no action.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
		}

		@Override
		public void onConnected(Bundle bundle) {
		}

		@Override
		public void onDisconnected() {
		}
}
