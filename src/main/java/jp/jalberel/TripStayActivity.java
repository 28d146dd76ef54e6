/*
 * Runs the screen shown while a trip is paused at a stop. It shows a map that can follow the
 * device, the current accuracy and speed, and two running clocks: one counts from the trip's start
 * time and one from the last change time, both read from shared preferences. From here the user
 * either picks a transport mode to leave by, which records a row in the moving table and hands
 * over to TripTraceActivity, or finishes the trip through TripFinishActivity2. mStatus is the
 * shared switch: the start button sets it to 2, and the pager adapter and the icon fragments read
 * it to choose between the place list and the mode list loaded from the database. A timer that
 * ticks once per second drives the clocks and is cancelled on each way out.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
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
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.service.NoGpsRecordingService;

/*****************************************************
 * 自動記録停止中
 *
 ******************************************************/

public class TripStayActivity extends FragmentActivity implements LocationListener,

        GooglePlayServicesClient.ConnectionCallbacks,

        GooglePlayServicesClient.OnConnectionFailedListener,

        com.google.android.gms.location.LocationListener,

        GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener, Runnable {

    private GoogleMap mMap; // Might be null if Google Play services APK is not available.



    /**
     * Shared by every instance. It asks the fused provider for high-accuracy fixes about every
     * 5000 ms and accepts them as often as every 16 ms. It is registered in onConnected.
     */
    private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000)

            .setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);



    /**
     * Created once in setUpLocationClientIfNeeded, connected on each onResume, and disconnected in
     * onPause and onDestroy.
     */
    private LocationClient mLocationClient;

    /**
     * Taken in onCreate; the code here uses it to remove this activity as a listener in onPause,
     * onStop and onDestroy.
     */
    private LocationManager mLocationManager;

    /**
     * Last fix from onLocationChanged. It stays null until the first fix arrives, and
     * PresentLocation checks for that before moving the camera.
     */
    private Location mLocation = null;

    /**
     * Zoom carried across screens. It starts at 16, may be replaced by the "zoomlevel" extra,
     * follows the user's gestures through onCameraChange, and is passed on to TripTraceActivity in
     * Change.
     */
    private int zoomlevel = 16;

    /**
     * Height given back in TripTraceInfo after the start button has collapsed the info area to 0.
     */
    private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    /**
     * Ids of the icon picked in the pager, where 0 means nothing is picked. The dialog handlers
     * reset them to 0, and instName and modeName are looked up from the lists by these ids.
     */
    private int instId = 0;
    private int modeId = 0;
    private String instName = null;
    private String modeName = null;
    /**
     * Drawable resource id of the picked mode icon, set by imageClick and saved as "ModeIcon"
     * after a successful insert in Change.
     */
    private int modeIcon = 0;

    
    /**
     * Selection mode read by SectionsPagerAdapter and DummySectionFragment. 0 shows no pages, 1
     * lists places and sends clicks to arrivalCheckMsg, and 2 lists modes and sends clicks to
     * modeCheckMsg.
     */
    public int mStatus = 0;

    /**
     * Formatted clock texts that the timer recomputes on each tick.
     */
    private String time = "0";

    private String time2 = "0";

    /**
     * Epoch milliseconds the two clocks count from. BeforeTime comes from the StartDate preference
     * and BeforeTime2 from the ChangeTime preference, both parsed in onCreate.
     */
    private long BeforeTime;

    private long BeforeTime2;

    private long AfterTime;

	private String StartDate;

	private String StartDate2;

    private String account;

    private String password;

    private String access;

    /**
     * Daemon timer from TimeCounter; Change, Arrival and onDestroy cancel it.
     */
    private Timer timer;

	/**
	 * Trip details filled from preferences in onCreate and handed to TripFinishActivity2 by
	 * Arrival; Change reads its trip id for the moving row.
	 */
	private SendTripClass SendTrip;
	/**
	 * First camera target, taken from the StartLat and StartLon preferences or from fixed
	 * defaults.
	 */
	private LatLng startLatLon;

    private ImageView mProviderIcon;

    private ImageView mModeIcon;

	private TextView mAccuracy;

    private TextView mSpeed;

    private TextView mStartTime;

    private TextView mChangeTime;

    private ToggleButton mPresentLocationToggleButton;
    
    /**
     * When true, each new fix recentres the map. onCreate sets it to true and PresentLocation
     * toggles it.
     */
    private boolean mTraceFlg;

	private LinearLayout mTripTraceInfo;
    private LinearLayout mPageLayout;
	private Button mStart;
	private Button mFinish;
	private Button mCancelButton;
	

	/**
	 * The start button builds a new adapter each time it is pressed.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

    public Intent ServiceIntent;

    /**
     * Value of the "Notification" extra. When it is true, run() and mhandler start
     * NoGpsRecordingService.
     */
    private boolean Not;
	
	/**
	 * Opened and closed around each query in makeSectionList and around the insert in Change.
	 */
	private DatabaseHelper dbHelper = new DatabaseHelper(this);
    
    /**
     * Page counts for the pager. Each starts at 1, and makeSectionList sets it to the f_page of
     * the last enabled row, which the sort makes the highest page. With no rows it stays 1.
     */
    private int mPgaeCountInst = 1;
    private int mPgaeCountMode = 1;
    /**
     * Rows of place_ver2 and mode_ver2 in page, row, col order, each held as a map of string
     * columns (id, page, row, col, group, gname, name, icon).
     */
    private ArrayList<HashMap<String, Object>> instList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> modeList = new ArrayList<HashMap<String, Object>>();

    /**
     * Views are looked up before buttonAction wires them and before getModeIcon sets the icon.
     * Both lists load before any page can be shown. TimeCounter runs last so that both start times
     * are set before the first tick.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tripstay);

        
        mTraceFlg = true;
        
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Coordinates are stored as strings and parsed to doubles for the first camera position.
        String startLat = prefs.getString("StartLat", "38.258595");
        String startLon = prefs.getString("StartLon", "137.6850225");
        startLatLon = new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLon));
        
        /*****************************************
         * IntentからNotiifactionの有無を読み取る
         ******************************************/
        Intent i = getIntent();
        // Defaults to false, so without the extra no recording service is started.
        Not = i.getBooleanExtra("Notification", false);
        
        //ズームレベルを読み取る
        zoomlevel = i.getIntExtra("zoomlevel", zoomlevel);
        
        // run() executes on this new thread. It only prepares the service intent and passes the
        // start request to mhandler on the main thread.
        Thread thread = new Thread(this);        
        thread.start();
      //  when Notification=flase: It starts UI activity
      //  when Notification=true: Start UI Activity and the  recording service
        
        //Modeデバイス登録エリア
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPageLayout = (LinearLayout) findViewById(R.id.pageLayout);
        // The icon pager stays hidden until the start button is pressed.
        mPageLayout.setVisibility(View.INVISIBLE);
        
        //Trip情報エリア
        mTripTraceInfo = (LinearLayout) findViewById(R.id.trip_trace_info_layout);
        mProviderIcon = (ImageView) findViewById(R.id.provider_icon);
        mModeIcon = (ImageView) findViewById(R.id.mode_icon);
        // PlaceIcon holds a drawable resource id as decimal text, and getModeIcon draws that icon
        // over the base image.
        mModeIcon.setImageBitmap(getModeIcon(Integer.parseInt(prefs.getString("PlaceIcon", "0"))));
        mPresentLocationToggleButton = (ToggleButton) findViewById(R.id.trip_trace_present_location);
        mAccuracy = (TextView) findViewById(R.id.trip_trace_accuracy);
        mSpeed = (TextView) findViewById(R.id.trip_trace_speed);
        mStartTime = (TextView) findViewById(R.id.trip_trace_starttime);
        mChangeTime = (TextView) findViewById(R.id.trip_trace_changetime);
        
        buttonAction();
        makeSectionList();
		
        account=prefs.getString("account", "");
        password=prefs.getString("password", "");
        String Tripid=prefs.getString("Tripid","");
        String Researchid=prefs.getString("Researchid", "");
        
        // The quoted literals make this pattern produce "yyyy-MM-dd HH:mm:ss", the same text
        // ParseLongTime parses. The current time is used only when no StartDate is stored.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        Date date1 = new Date();
        StartDate=prefs.getString("StartDate",sdf1.format(date1));
        String StartCode=prefs.getString("StartCode", "");		
		// The platform flag "1" and the app version "21" are fixed values, and the OS field joins
		// the device model with the release string.
		SendTrip=new SendTripClass();
		SendTrip.setTripid(Tripid);
		SendTrip.setmAccount(account);
		SendTrip.setmResearchid(Researchid);		
		SendTrip.setmStartDate(StartDate);
		SendTrip.setmStartCode(StartCode);
		SendTrip.setmAndroid_iOS("1");
		SendTrip.setmOs("Model:"+Build.MODEL+" "+"VERSION RELEASE:"+Build.VERSION.RELEASE);
		SendTrip.setmAppVersion("21");
		SendTrip.setCarrier(prefs.getString("carrier", ""));

        //タイトルセット
        final TextView title = (TextView) findViewById(R.id.trip_stay_title);
        title.setText(prefs.getString("stayName", "") + "に立寄中");
        
        //カウント開始時間セット
        BeforeTime=ParseLongTime(prefs.getString("StartDate", ""));
        // BeforeTime, set just above from StartDate, feeds the 出発から clock. BeforeTime2 comes from
        // the ChangeTime that Change writes and feeds the 立寄から clock.
        BeforeTime2=ParseLongTime(prefs.getString("ChangeTime", ""));
        
        //Trip情報初期表示セット
        mProviderIcon.setImageResource(R.drawable.network);
        // Placeholder texts shown until the first fix arrives.
        mAccuracy.setText("精度:0.0 m");
        mSpeed.setText("速度:0.0 km/h");
        
        TimeCounter();
    }
    
    /**
     * Must run after setContentView because it looks up the buttons by id. The start button hides
     * the info area by setting its height to 0 rather than changing its visibility, and
     * TripTraceInfo undoes that with WRAP_CONTENT.
     */
    private void buttonAction() {
    	// Cancel Button
    	mCancelButton = (Button) findViewById(R.id.cancel);
    	// Cancel closes the pager and gives back the info area without changing mStatus.
    	mCancelButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Pageを非表示にしTripTraceInfoを再表示する
    			mPageLayout.setVisibility(View.INVISIBLE);
    			TripTraceInfo();
    		}
    	});
    	
		//移動手段ChangeButton
        mStart = (Button) findViewById(R.id.trip_stay_start);
        mStart.setBackgroundResource(R.drawable.custombutton);
        mStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				//mStatusを移動手段にセット
				mStatus = 2;
				// Trip情報を非表示にしグラフィックリスト表示させる
                ViewGroup.LayoutParams resize_param = 
                        mTripTraceInfo.getLayoutParams();           
                resize_param.height = 0;
                mTripTraceInfo.setLayoutParams(resize_param);
				// Pageを表示
				mPageLayout.setVisibility(View.VISIBLE);
				// The fresh adapter is built after mStatus is set, so getCount returns the mode
				// page count straight away.
				mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
				mViewPager.setAdapter(mSectionsPagerAdapter);
            }
        });
        
        //Finishボタン
        mFinish = (Button) findViewById(R.id.trip_stay_finish);
        mFinish.setBackgroundResource(R.drawable.custombutton);
        mFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// The finish button goes straight to Arrival, without the confirmation from
            	// arrivalCheckMsg.
            	Arrival();
                
            }
        });
 	}
    
	/**
	 * Both tables are read with the same pattern. An error while reading rows is printed, and any
	 * rows read before it are kept. The finally block closes the cursor and the database in every
	 * case. Values are stored as strings, so later code parses the id and compares the page as
	 * text.
	 */
	private void makeSectionList() {
		SQLiteDatabase db;
		String sql = "select * from place_ver2 where enable = 1 order by f_page, f_row, f_col";
		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getString(cursor.getColumnIndex("f_id")));
				map.put("page", cursor.getString(cursor.getColumnIndex("f_page")));
				map.put("row", cursor.getString(cursor.getColumnIndex("f_row")));
				map.put("col", cursor.getString(cursor.getColumnIndex("f_col")));
				map.put("group", cursor.getString(cursor.getColumnIndex("f_group")));
				map.put("gname", cursor.getString(cursor.getColumnIndex("f_gname")));
				map.put("name", cursor.getString(cursor.getColumnIndex("f_name")));
				map.put("icon", cursor.getString(cursor.getColumnIndex("f_icon")));
				// Rows arrive sorted by f_page, so after the loop this holds the last, highest
				// page.
				mPgaeCountInst = cursor.getInt(cursor.getColumnIndex("f_page"));
				instList.add(map);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			cursor.close();
			db.close();
		}

		sql = "select * from mode_ver2 where enable = 1 order by f_page, f_row, f_col";
		db = dbHelper.getWritableDatabase();
		cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getString(cursor.getColumnIndex("f_id")));
				map.put("page", cursor.getString(cursor.getColumnIndex("f_page")));
				map.put("row", cursor.getString(cursor.getColumnIndex("f_row")));
				map.put("col", cursor.getString(cursor.getColumnIndex("f_col")));
				map.put("group", cursor.getString(cursor.getColumnIndex("f_group")));
				map.put("gname", cursor.getString(cursor.getColumnIndex("f_gname")));
				map.put("name", cursor.getString(cursor.getColumnIndex("f_name")));
				map.put("icon", cursor.getString(cursor.getColumnIndex("f_icon")));
				mPgaeCountMode = cursor.getInt(cursor.getColumnIndex("f_page"));
				modeList.add(map);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			cursor.close();
			db.close();
		}
	}
	
    /**
     * Looks up the name for modeId in modeList. The loop does not stop early, so the last match
     * wins, and with no match modeName keeps its previous value. Yes leads to Change, which
     * finishes this screen. Both buttons reset mStatus and modeId to 0.
     */
    public void modeCheckMsg() {
		for (Map<String, Object> mmap : modeList){
			if(Integer.parseInt((String) mmap.get("id")) == modeId){
				modeName = (String)mmap.get("name");
			}
		}
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.drawable.icon);
        dlg.setTitle("移動手段確認メッセージ");
        dlg.setMessage("立寄施設から出発します。\nよろしいですか？\n\n移動手段：" + modeName);
        dlg.setPositiveButton("はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OKをクリックしたときの処理
                        Log.d("modeCheckMsg", "modeCheckMsg start!");
                        Change();
                        // モード変更後ステータスもとに戻す
        				mStatus = 0;
                        modeId = 0;
                    }
                }
        );
        // No hides the pager and gives back the info area, so the screen looks as it did before
        // the start button was pressed.
        dlg.setNeutralButton("いいえ",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Noをクリックしたときの処理
                        Log.d("tripCheckMsg", "tripCheckMsg stop!");
                        // 処理終了後ステータス、モードをデフォルトに
        				mStatus = 0;
                        modeId = 0;
                        // Pageを非表示にしTripInfoを再表示する
        				mPageLayout.setVisibility(View.INVISIBLE);
        				TripTraceInfo();
                    }
                }
        );
        dlg.show();
    }

    /**
     * Does the same lookup on instList by instId. Yes calls Arrival. No resets mStatus and instId
     * and hides the pager, but unlike No in modeCheckMsg it does not call TripTraceInfo.
     */
    public void arrivalCheckMsg() {
		for (Map<String, Object> imap : instList){
			if(Integer.parseInt((String) imap.get("id")) == instId){
				instName = (String)imap.get("name");
			}
		}
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.drawable.icon);
        dlg.setTitle("到着処理確認メッセージ");
        dlg.setMessage("移動を終了します。\nよろしいですか？\n\n目的：" + instName);
        dlg.setPositiveButton("はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OKをクリックしたときの処理
                        Log.d("tripCheckMsg", "tripCheckMsg start!");
                        Arrival();
                    }
                }
        );
        dlg.setNeutralButton("いいえ",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Noをクリックしたときの処理
                        Log.d("tripCheckMsg", "tripCheckMsg stop!");
                        // 処理終了後ステータス、施設IDをデフォルトに
        				mStatus = 0;
                        instId = 0;
        				mPageLayout.setVisibility(View.INVISIBLE);
                    }
                }
        );
        dlg.show();
    }

    /**
     * Records the departure by inserting a moving row with the trip id, the chosen mode id and the
     * current time as change, create and update time. Preferences are updated only when the insert
     * returns a row id. Stopping the service, switching to TripTraceActivity and finishing happen
     * whether or not the insert worked.
     */
    public void Change()

    {       
        Date date1 = new Date();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        String dateString=sdf1.format(date1);
        
        ContentValues values = new ContentValues();
        SQLiteDatabase db;
		
		values.put("f_tripid", SendTrip.getTripid());
		values.put("f_move_access", modeId);
		values.put("f_move_change", dateString);
		values.put("f_nextshisetsu", "0");
		values.put("createtime", dateString);
		values.put("updatetime", dateString);
		values.put("enable",1);
        
        db = dbHelper.getWritableDatabase();
		// The transaction wraps a single insert, and endTransaction commits it once
		// setTransactionSuccessful has run. The finally block closes the database even if insert
		// throws.
		db.beginTransaction();
		long ret;
		try {
		    ret = db.insert("moving",null,values);
		    db.setTransactionSuccessful();

		 } finally {
		    db.endTransaction();
			db.close();
		 }
		 if(ret == -1) {
		     Log.d("LOG", "insert:失敗");
		}else{
		     Log.d("LOG", "insert:成功");
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
           SharedPreferences.Editor e = prefs.edit();
           // ChangeTime is the key onCreate reads into BeforeTime2. access, accessName and
           // ModeIcon store the chosen mode's id, its name and its icon resource id.
           e.putString("access", String.valueOf(modeId));
           e.putString("accessName",modeName);
           e.putString("ChangeTime",dateString);
           e.putString("ModeIcon", String.valueOf(modeIcon));
           e.commit();
		}

        Intent intent = new Intent(this, NoGpsRecordingService.class);
        // Stops NoGpsRecordingService, the service that mhandler starts when Notification is true.
        stopService(intent);
        
        Intent intent1 = new Intent(this, TripTraceActivity.class
        );
        intent1.putExtra("Notification", true);
        intent1.putExtra("zoomlevel", zoomlevel);
        // With CLEAR_TOP, if TripTraceActivity is already in the task, the activities above it are
        // finished rather than a second copy being stacked.
        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent1.setAction(Intent.ACTION_VIEW);
        startActivity(intent1);

        // Cancelled before finish, because its ticks would otherwise keep posting updates to this
        // screen's views.
        timer.cancel();
        
        finish();
    }

    /**********************************

     * Finishボタン

     **********************************/

    public void Arrival()

    {
        // Hands SendTrip and the access field to TripFinishActivity2 with an empty ChangeTime,
        // then stops the timer and closes this screen.
        Intent intent = new Intent(this, TripFinishActivity2.class);
        intent.putExtra("SendTrip", SendTrip);
        intent.putExtra("access", access);
        intent.putExtra("ChangeTime","");
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        
        timer.cancel();
        finish();
    }

    /**
     * Map setup and client creation each happen only once, because their fields stay set. connect
     * runs on every resume to pair with the disconnect in onPause, and onConnected then starts the
     * updates.
     */
    @Override

    protected void onResume() {

        super.onResume();

        setUpMapIfNeeded();

        setUpLocationClientIfNeeded();

        mLocationClient.connect();

    }

    /**

     * Sets up the map if it is possible to do so and the map has not already been instantiated.

     */

    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the map.

        if (mMap == null) {

            // Try to obtain the map from the SupportMapFragment.

            mMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            // Check if we were successful in obtaining the map.

            if (mMap != null) {

                // The location layer is turned on, but its button is hidden below, so recentring
                // goes through the toggle button and PresentLocation.
                mMap.setMyLocationEnabled(true);

                mMap.setOnCameraChangeListener(this);

                mMap.setOnMyLocationButtonClickListener(this);
                // The first view is the stored start point at the carried zoom, until a fix moves
                // the camera.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLon, zoomlevel));
                mMap.getUiSettings().setMyLocationButtonEnabled(false);

            }

        }

    }

    /**
     * Built with the application context, while this activity receives the connection callbacks.
     */
    private void setUpLocationClientIfNeeded() {

        if (mLocationClient == null) {

            mLocationClient = new LocationClient(

                    getApplicationContext(),

                    this,  // ConnectionCallbacks

                    this); // OnConnectionFailedListener

        }

    }

     @Override

     protected void onPause() {

         super.onPause();

         // Updates stop while the screen is hidden; onResume connects again.
         mLocationClient.disconnect();

         if(mLocationManager != null){

             mLocationManager.removeUpdates(this);

         }

     }

     @Override

     protected void onStop() {

         super.onStop();

         if(mLocationManager != null){

             mLocationManager.removeUpdates(this);

         }

     }

    /**
     * Relies on onCreate having set timer and on onResume having created mLocationClient.
     */
    @Override

    protected void onDestroy() {

        super.onDestroy();

        mLocationClient.disconnect();

        // Leaving with back skips Change() and Arrival(), which cancel it otherwise.
        timer.cancel();

        if(mLocationManager != null){

            mLocationManager.removeUpdates(this);

        }
        
    }

	/**
	 * Accuracy is shown rounded half up to one decimal, so 12.34 m shows as 12.3 m. Speed is m/s
	 * times 3.6, so 2.5 m/s shows as 9.0 km/h. Any positive speed switches the icon to gps, while
	 * zero shows network and 0.0 km/h.
	 */
	@Override

	public void onLocationChanged(Location location) {
		// The camera follows only while mTraceFlg is on, and uses the zoom the user last set.
		if(mTraceFlg){
			final CameraUpdate cu = 
					CameraUpdateFactory.newLatLngZoom(
							new LatLng(location.getLatitude(), 
									location.getLongitude()), 
									zoomlevel);
			mMap.moveCamera(cu);
		}
		mLocation = location;
		
		BigDecimal bi = new BigDecimal(mLocation.getAccuracy());
		mAccuracy.setText("精度:" + (bi.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) + " m");
		if(mLocation.getSpeed() > 0){
			mProviderIcon.setImageResource(R.drawable.gps);
			bi = new BigDecimal(mLocation.getSpeed()*3.6);
			mSpeed.setText("速度:" + (bi.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) + " km/h");
		} else {
			mProviderIcon.setImageResource(R.drawable.network);
			mSpeed.setText("速度:0.0 km/h");
		}
	}

	@Override

	public void onProviderDisabled(String provider) {

	}

	@Override

	public void onProviderEnabled(String provider) {

	}

	@Override

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

    @Override

    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Starts fused updates with REQUEST. They arrive in onLocationChanged, which serves both
     * listener interfaces.
     */
    @Override

    public void onConnected(Bundle connectionHint) {

        mLocationClient.requestLocationUpdates(REQUEST, this);

    }

    @Override

    public void onDisconnected() {

    }

	/**
	 * Created along with the activity on the main thread, so handleMessage runs there. It starts
	 * the service only for what 0 and only while Not is true; what 1 changes nothing.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0 :
				if(Not){
					startService(ServiceIntent);

					Log.d("TripStayActivity", "TripStayActivity startService!");
				}
			break;
			}
		}
	};

	/**
	 * Runs on the thread started in onCreate. ServiceIntent is built before the message is sent,
	 * so the handler finds it set.
	 */
	@Override
	public void run() {
        Message msg = new Message();
        if(Not){
			ServiceIntent = new Intent(this, NoGpsRecordingService.class);
 			Log.d("TripStayActivity", "TripStayActivity run!");
			msg.what=0;
			mhandler.sendMessage(msg);
		}else{
			msg.what=1;
			mhandler.sendMessage(msg);
		} 
	}

	@Override
	public boolean onMyLocationButtonClick() {
		return false;
	}

	/**
	 * The zoom is truncated to an int, so 15.7 is kept as 15 for later camera moves.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		zoomlevel = (int)position.zoom;
	}

	/**
	 * When checked, it jumps to the last fix if there is one and follows later fixes. When
	 * unchecked, it stops following and leaves the camera where the user put it.
	 */
	public void PresentLocation(View view){
		if(mPresentLocationToggleButton.isChecked()){
			//アップデートする
			if(mLocation != null){
				final CameraUpdate cu = 
						CameraUpdateFactory.newLatLngZoom(
								new LatLng(mLocation.getLatitude(), 
										mLocation.getLongitude()), 
										zoomlevel);
				mMap.moveCamera(cu);
			}
			mTraceFlg = true;
		}else{
			//アップデートしない
			mTraceFlg = false;
		}
	}

    /**
     * The fragment is a static nested class, so the framework can re-create it; it reads mStatus
     * and the lists of the activity it is attached to.
     */

    /**********************************************************************

     * Fragment showing the icons of one page and handling their clicks.

    **********************************************************************/

    public static class DummySectionFragment extends Fragment {

        /**

         * The fragment argument representing the section number for a fragment.

         */

        public static final String ARG_SECTION_BLOCK_DATA = "section_block_data";
        /**
         * Key for the 1-based page number that SectionsPagerAdapter.getItem sets and that each
         * row's page is compared with.
         */
        public static final String ARG_SECTION_POSITION = "section_position";


        /**
         * Picks the list by the activity's mStatus (an empty list for 0) and sets up each row on
         * this page. For a row at row 2, col 3, it binds view ids simg2_3 and name2_3 and finds
         * the icon drawable by the f_icon name. The page test compares text, so "1" matches page
         * 1.
         */
        @Override

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
            final TripStayActivity a = (TripStayActivity) getActivity();
			
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

			Log.d("onCreateView", "onCreateView mStatus:" + a.mStatus);
			if (a.mStatus == 1) {
				list = a.instList;
			} else if (a.mStatus == 2) {
				list = a.modeList;
			}

			Log.d("onCreateView", "onCreateView list:" + list);
			for(final Map<String, Object> map : list){
				if(map.get("page").equals(String.valueOf(getArguments().getInt(ARG_SECTION_POSITION)))){
					String resName = "simg" + map.get("row") + "_" + map.get("col");
					String resIcon = (String)map.get("icon");
					String resIconName = "name" + map.get("row") + "_" + map.get("col");
					final int resId = getResources().getIdentifier(resName , "id", a.getPackageName());
					final int resIconDrawable = getResources().getIdentifier(resIcon, "drawable" , a.getPackageName());
					final int resIconId = getResources().getIdentifier(resIconName , "id", a.getPackageName());
				    imageClick(rootView, resId, resIconDrawable, resIconId, Integer.parseInt((String)map.get("id")), (String)map.get("name"));
			    }
		    }	
            return rootView;
        }
        

		/**
		 * mStatus is read at click time, not when the icon is bound. A click therefore records
		 * instId, or modeId and the drawable id as modeIcon, according to the current mode, and
		 * opens the matching dialog. The label turns each "/" into a line break, is centred, and
		 * is 80 px high.
		 */
		private void imageClick(View rootView, Integer imageId, final Integer resource,Integer resiconid, final int id, String value) {
			final TripStayActivity a = (TripStayActivity) getActivity();
			ImageView imageView = (ImageView) rootView.findViewById(imageId);
			imageView.setImageResource(resource);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				 public void onClick(View v) {
					//アイテムクリック後の各処理(画像連携あり)
					//目的地登録
					if (a.mStatus == 1){
						a.instId = id;
						a.arrivalCheckMsg();	//確認メッセージ開始
					//移動手段登録
					} else if (a.mStatus == 2){
						a.modeId = id;
						a.modeIcon = resource;
						a.modeCheckMsg();		//確認メッセージ開始
					}
				}
			 });
			
			final TextView icon_name = (TextView) rootView.findViewById(resiconid);
			String s = value.replaceAll("/", "\n"); 
			icon_name.setGravity(Gravity.CENTER);
			icon_name.setHeight(80);
			icon_name.setText(s);
		}
	}

    /**********************************************************************

     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to

     * one of the sections/tabs/pages.

     **********************************************************************/

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {

            super(fm);

        }

        /**
         * Pages are numbered from 1 in the table, so pager position 0 is page 1.
         */
        @Override
        public Fragment getItem(int position) {

            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = new DummySectionFragment();

            Bundle args = new Bundle();
            args.putInt(DummySectionFragment.ARG_SECTION_POSITION, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Returns 0 when mStatus is neither 1 nor 2, so the pager then shows nothing.
         */
        @Override
        public int getCount() {
			int pageCount = 0;
			Log.d("getCount", "getCount mStatus:" + mStatus);
			if (mStatus == 1) {
				pageCount = mPgaeCountInst;
			} else if (mStatus == 2) {
				pageCount = mPgaeCountMode;
			}
            return pageCount;
        }

        /**
         * Null means no title. Titles appear only when the current list has more than one page,
         * for example "Page 2" at position 1.
         */
        @Override
        public CharSequence getPageTitle(int position) {
			String pageName = null;
			if (mStatus == 1) {
				if(mPgaeCountInst != 1)
					pageName = "Page " + (position + 1);
			} else if (mStatus == 2) {
				if(mPgaeCountMode != 1)
					pageName = "Page " + (position + 1);
			}
			return pageName;
        }
    }

    /**

     * 時間計測メイン

     **********************************/

    public void TimeCounter(){

        // Called from onCreate. The daemon Timer ticks every 1000 ms starting now. Each tick posts
        // to a Handler made on the calling main thread, so the TextViews are changed only on the
        // UI thread.
        Log.d("tracking", "tracking開始");

        timer= new Timer(true);

        final Handler handler = new Handler();



        timer.schedule(new TimerTask() {

            @Override

            public void run() {

                handler.post( new Runnable() {

                    public void run() {

                        Calendar cal = Calendar.getInstance();

                        cal.setTime(new Date());

                        AfterTime=cal.getTimeInMillis();



                        time=TimeClac(BeforeTime,AfterTime);
                        time2=TimeClac(BeforeTime2,AfterTime);
                        Log.d("TimeCounter","TimeCounter time:"+time);
                        Log.d("TimeCounter","TimeCounter time2:"+time2);

                        mStartTime.setText("出発から"+" "+time);
                        mChangeTime.setText("立寄から"+" "+time2);

                    }

                });
            }
        },0,1000);
    }

    /*****************************************

     * 時間をミリ秒に分計算に直し、Stringとして返す

     ********************************************/



    public String TimeClac(long BeforeTime,long AfterTime){

        // Returns "MM分SS秒" for the gap between two epoch-millisecond times. Under a minute it pads
        // the seconds itself, so 7 s gives "00分07秒" and 45 s gives "00分45秒". From 60 s on,
        // MinuteCalc formats the result.
        long date1 = BeforeTime;

        long date2 = AfterTime;



        // The millisecond difference is divided down to whole seconds before the cast. For example, 125000 ms gives 125 s, which goes through MinuteCalc and becomes
        // "02分05秒".
        int date3=(int)((date2-date1) / 1000);



        String calDate="";



        if(date3/60>=1){

            calDate=MinuteCalc(Integer.toString(date3));

        }else{

            if(date3<10) {

                calDate = "00分0"+date3 + "秒";

            }else{

                calDate = "00分"+date3+ "秒";
            }
        }

        return calDate;

    }

    /*******************************************************************

     * 分計算

     *******************************************************************/

    public String MinuteCalc(String calDate){

        // Takes whole seconds as decimal text. Minutes are not capped at 59 and no hours are split
        // off, so 3725 s gives 62 minutes and 5 seconds, padded to "62分05秒".
        int Minute = Integer.parseInt(calDate) / 60;

        String Sec = Integer.toString(Integer.parseInt(calDate) - Minute*60);
        if(Sec.length()<2){
            Sec="0"+Sec;
        }
        String Mtime="";
        if(Minute<10){

            Mtime = "0"+Minute + "分"+Sec+"秒";

        }else {
            Mtime = Minute + "分" + Sec +"秒";
        }

        return Mtime;

    }

    /******************************************************************

     * 移動モードアイコン

     ******************************************************************/
    private Bitmap getModeIcon(int modeIconResource){
        // Draws the mode icon, scaled to 48 by 48 without filtering, centred on a copy of the
        // siro_48 base image. The result has the base image's size. With a 64-pixel-wide base, the
        // horizontal offset would be (64-48)/2 = 8.
        Bitmap bmpOrg = BitmapFactory.decodeResource(getResources(), R.drawable.siro_48);
        Bitmap bmpModeResize = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), modeIconResource), 48, 48, false);
        Bitmap bmpConv = null;
        int width;
        int height;

        width = bmpOrg.getWidth();
        height = bmpOrg.getHeight();

        bmpConv = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpConv);
        canvas.drawBitmap(bmpOrg, 0, 0, null);

        int disWidth = (width - bmpModeResize.getWidth())/2;
        int disHeight = (height - bmpModeResize.getHeight())/2;
        canvas.drawBitmap(bmpModeResize, disWidth, disHeight, null);

        return bmpConv;
    }

	/**
	 * Counterpart to the start button. It refreshes the pager adapter and gives the info area back
	 * its wrap-content height, so mViewPager must already have an adapter.
	 */
	public void TripTraceInfo(){
		mViewPager.getAdapter().notifyDataSetChanged();

		//Trip情報を表示させる
		ViewGroup.LayoutParams resize_param = 
				mTripTraceInfo.getLayoutParams();           
		resize_param.height = wrapContent;
		mTripTraceInfo.setLayoutParams(resize_param);
	}


    /******************************************************

     * 文字列を19秒前とかそういうミリ秒に解析する

     ********************************************************/

    public long ParseLongTime(String date) {

        // Turns "yyyy-MM-dd HH:mm:ss" text, read in the default time zone, into epoch
        // milliseconds. The Calendar round trip yields the same value as the parsed Date's own
        // time.
        long dateTime = 0;

        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A missing or unreadable time counts from now, as StartDate falls back in onCreate.
        Date DATE1 = new Date();

        try {

            DATE1 = simpleDateFormat.parse(date);

        } catch (ParseException e) {

            e.printStackTrace();

        }



        Calendar cal1 = Calendar.getInstance();

        cal1.setTime(DATE1);



        dateTime = cal1.getTimeInMillis(); // これでミリ秒が代入される



        return dateTime;



    }



}
