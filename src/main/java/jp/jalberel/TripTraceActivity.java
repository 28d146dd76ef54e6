/*
 * Shows a trip in progress: a map that follows the device's location, live accuracy and speed, and
 * two elapsed-time counters, one since departure and one since the last mode change. onCreate
 * loads trip settings from the default SharedPreferences and the enabled rows of place_ver2 and
 * mode_ver2. When launched with the Notification extra, it also starts the GPS recording service
 * through a background thread and the main-thread handler. onResume connects the location client
 * and starts a one-second timer; onPause cancels both. Choosing a new mode or a stay place goes
 * through a pager of icon pages, a confirmation dialog and an insert into the moving table, and a
 * stay then hands over to the stay screen.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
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
import android.view.KeyEvent;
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
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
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
import jp.jalberel.data.ModeVer2Class;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.service.GpsRecordingServiceLocationClient;

/**
 * Implements Runnable only for the start-up thread created in onCreate; the location and camera
 * callbacks come from the location client and the map.
 */
public class TripTraceActivity extends FragmentActivity implements 
GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, 
LocationListener, GoogleMap.OnCameraChangeListener, Runnable {
    private static final String TAG = TripTraceActivity.class.getSimpleName();
    
	/** 日本の緯度経度 */
    private static final LatLng JAPAN = new LatLng(38.258595, 137.6850225);
    
    /**
     * Shared by every instance and handed to requestLocationUpdates in onConnected; each resulting
     * fix arrives in onLocationChanged.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(1000)         // 1秒
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private GoogleMap mMap;
	private TextView mAccuracy;
    private TextView mStartTime; // 出発からの経過時間
    private TextView mChangeTime; // 乗換からの経過時間
	private TextView mSpeed;
    private ImageView mProviderIcon, mModeIcon;
	private ToggleButton mPresentLocationToggleButton;
	private Button mButton;
	private TextView mFragmentTitle;
	private LocationClient mLocationClient = null;
	/**
	 * Latest fix from onLocationChanged. It stays null until the first one arrives, which is why
	 * the camera, comment and present-location actions check it.
	 */
	private Location mLocation = null;
	private Button mCancelButton;
	LinearLayout mPageLayout;
	LinearLayout mTripTraceInfo;
	TextView title;
	/**
	 * Position attached to camera and comment uploads, kept as text. getLastPoint fills it from
	 * the gpsinfo table, or the upload methods fill it from mLocation; an empty string means no
	 * position is known.
	 */
	private String lat = "";
	private String lon = "";
	/**
	 * Zoom used whenever the camera is re-centred. onCameraChange keeps it equal to the user's
	 * last zoom, truncated to an integer, and it is passed on to the stay screen.
	 */
	private int zoomlevel = 16;
	private SendTripClass SendTrip;
	/**
	 * Id of the place or mode tapped in the pager and awaiting confirmation; 0 means nothing is
	 * pending. Cancel and both dialog answers reset it, except a confirmed stay, which leaves the
	 * screen.
	 */
	private int instId = 0;
	private int modeId = 0;
	private String instName = null;
	private String modeName = null;
	/**
	 * Drawable resource ids of the tapped icons, set by the fragment's click handler. modeIcon
	 * feeds the title icon after a mode change, and placeIcon is saved for the stay screen.
	 */
	private int modeIcon = 0;
	private int placeIcon = 0;
	/**
	 * Selects what the pager shows: 1 for stay places, 2 for modes, 0 for neither. It is public so
	 * the static fragment can read it through its activity, and with 0 getCount returns no pages.
	 */
	public int mStatus = 0;
	/**
	 * Mode currently travelled in, parsed from the access preference. On the mode pages its icon
	 * is greyed out and not clickable.
	 */
	private int nowModeId = 0;
	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
	private String account, password;
	private String StartDate, StartDate2;
	private String access;
	private String accessName;
	private String gpssec;
	/**
	 * True when the launching intent carried the Notification extra. Only then does run() build
	 * ServiceIntent and the handler start the recording service.
	 */
	private boolean Not = false;
	/**
	 * Highest f_page among enabled places and among enabled modes, taken from the last row of
	 * queries ordered by f_page. Each stays 1 when its table has no enabled rows; for rows on
	 * pages 1, 1, 2 the count becomes 2.
	 */
	private int mPgaeCountInst = 1;
	private int mPgaeCountMode = 1;
	/**
	 * One map per enabled table row, with every column kept as a String under the keys id, page,
	 * row, col, group, gname, name and icon. The fragment compares page and parses id from these
	 * strings.
	 */
	private ArrayList<HashMap<String, Object>> instList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> modeList = new ArrayList<HashMap<String, Object>>();
    /**
     * Follow mode: while true, each new fix re-centres the map; the present-location toggle
     * switches it.
     */
    private boolean mTraceFlg = true;
	private DatabaseHelper dbHelper;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	private Handler mhandler;
	private LatLng startLatLon;
	private DatabaseHelper DBO;
	/**
	 * Epoch milliseconds: BeforeTime is the trip start, BeforeTime2 the last mode change, and
	 * AfterTime the moment of the latest timer tick.
	 */
	private long AfterTime;
	private long BeforeTime;
	private long BeforeTime2;
	/**
	 * Created anew by each TimeCounter call and cancelled in onPause and before every finish. A
	 * cancelled Timer cannot be scheduled again, hence the new instance on each resume.
	 */
	private Timer timer;
	private String time = "0";
	private String time2 = "0";
	
	/**
	 * Built on the background thread in run() and read on the main thread by the handler; sending
	 * the message orders the write before the read.
	 */
	public Intent ServiceIntent;
    ModeVer2Class Mode;

	/**
	 * Sets up the database helper and a handler bound to the looper of the constructing thread,
	 * which for an activity is the main thread. Message 0 starts the recording service when Not is
	 * set; message 1 has no case and is dropped.
	 */
	public TripTraceActivity() {
		dbHelper = new DatabaseHelper(this);

        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case 0:
                            if(Not){
                                // ServiceIntent is non-null here because run() assigns it before
                                // sending message 0.
                                startService(ServiceIntent);        // GPSの位置情報取得サービス
                            }
                        break;
                        
                }
            }
        };
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.triptrace);
        Button cameraimg = (Button) findViewById(R.id.trip_trace_camera);
        Button comment = (Button) findViewById(R.id.trip_trace_comment);
        mPageLayout = (LinearLayout) findViewById(R.id.pageLayout);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The selection pager stays hidden until ModeChange or stayChange shows it.
        mPageLayout.setVisibility(View.INVISIBLE);
        mTripTraceInfo = (LinearLayout) findViewById(R.id.trip_trace_info_layout);
        buttonAction();
        
        mFragmentTitle = (TextView) findViewById(R.id.fragment_title);
        
        // Fills instList, modeList and both page counts before any pager adapter exists, since the
        // adapter and its fragments read them.
        makeSectionList();
        
        mPresentLocationToggleButton = (ToggleButton) findViewById(R.id.trip_trace_present_location);

        // Trip state comes from the default preferences, written by earlier screens and by Change
        // and Stay here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SendTrip = new SendTripClass();

        String Tripid = prefs.getString("Tripid", "");
        account = prefs.getString("account", "");
        password = prefs.getString("password", "");
        String Researchid = prefs.getString("Researchid", "");
        Date date1 = new Date();
        // Without a stored start, the current time is used, in the same text form that
        // ParseLongTime reads.
        StartDate = prefs.getString("StartDate", new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss").format(date1));
        String StartCode = prefs.getString("StartCode", "");
        // Kept as text and forwarded to the recording service unchanged; the default is 30000.
        gpssec = prefs.getString("gpssec", "30000");

        SendTrip.setTripid(Tripid);
        SendTrip.setmAccount(account);
        SendTrip.setmResearchid(Researchid);
        SendTrip.setmStartDate(StartDate);
        SendTrip.setmStartCode(StartCode);
        SendTrip.setmAndroid_iOS("1");
        SendTrip.setmOs("Model:" + Build.MODEL + " VERSION RELEASE:" + Build.VERSION.RELEASE);
        SendTrip.setmAppVersion("21");

        SendTrip.setCarrier(prefs.getString("carrier", ""));

        access = prefs.getString("access", "");
        // access must hold an integer string; an empty or non-numeric value makes parseInt throw
        // and onCreate fails.
        nowModeId = Integer.parseInt(access);
        accessName = prefs.getString("accessName", "");

        Intent i = getIntent();
        Not = i.getBooleanExtra("Notification", false);
        zoomlevel = i.getIntExtra("zoomlevel", zoomlevel);

        // The change time is taken in priority order: the intent extra, then the saved preference
        // when non-empty, else the trip start. On a trip with no change yet, both counters
        // therefore start equal.
        if (i.getStringExtra("ChangeTime") != null) {
            StartDate2 = i.getStringExtra("ChangeTime");
        } else if (prefs.getString("ChangeTime", "").length() > 0) {
            StartDate2 = prefs.getString("ChangeTime", "");
        } else {
        	StartDate2 = StartDate;
        }

        Log.d("tag", "not:" + Not);

        Button MC = (Button) findViewById(R.id.trip_trace_mode);
        MC.setBackgroundResource(R.drawable.custombutton);
        Button TE = (Button) findViewById(R.id.trip_trace_finish);
        TE.setBackgroundResource(R.drawable.custombutton);
        Button ST = (Button) findViewById(R.id.trip_trace_stay);
        ST.setBackgroundResource(R.drawable.custombutton);

        title = (TextView) findViewById(R.id.trip_trace_title);
        title.setText(prefs.getString("accessName", "") + "で移動中");

        // Started only after account, password, SendTrip, gpssec, access and Not are set, because
        // run() reads them on the new thread; Thread.start makes those writes visible to it.
        new Thread(this).start();
        
        // The defaults equal the JAPAN constant's coordinates. The pair centres the first map view
        // in setUpMapIfNeeded, which onResume calls after this.
        String startLat = prefs.getString("StartLat", "38.258595");
        String startLon = prefs.getString("StartLon", "137.6850225");
        startLatLon = new LatLng(Double.parseDouble(startLat),Double.parseDouble(startLon));

        
        mProviderIcon = (ImageView) findViewById(R.id.provider_icon);
        mModeIcon = (ImageView) findViewById(R.id.mode_icon);
        // ModeIcon holds a drawable resource id as text, with 0 as the default when none is saved.
        mModeIcon.setImageBitmap(getModeIcon(Integer.parseInt(prefs.getString("ModeIcon", "0"))));
        mAccuracy = (TextView) findViewById(R.id.trip_trace_accuracy);
        mSpeed = (TextView) findViewById(R.id.trip_trace_speed);
        mStartTime = (TextView) findViewById(R.id.trip_trace_starttime);
        mChangeTime = (TextView) findViewById(R.id.trip_trace_changetime);
        
        // The start and change times read above, with their fallbacks, are written with the
        // pattern used by ParseLongTime; the quoted literals in the writers' pattern produce the
        // same text, e.g. "2000-01-02 03:04:05".
        BeforeTime = ParseLongTime(StartDate);
        BeforeTime2 = ParseLongTime(StartDate2);
        
        // Initial indicator state until the first fix; onLocationChanged replaces all three.
        mProviderIcon.setImageResource(R.drawable.network);
        mAccuracy.setText("精度:0.0 m");
        mSpeed.setText("速度:0.0 km/h");
	}
	
    /**
     * Turns a yyyy-MM-dd HH:mm:ss string into epoch milliseconds in the default time zone via
     * Calendar. The start and change strings become BeforeTime and BeforeTime2, whose differences
     * to the current time drive the counters.
     */
    public long ParseLongTime(String date){
    	DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date DATE1 = null;
		try {
			DATE1 = simpleDateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(DATE1);
        return cal1.getTimeInMillis();
    }

	/**
	 * Runs two queries of the same shape, each opening and closing the database on its own.
	 * Ordering by page, row and column lets the page count be taken from the last row read. An
	 * exception stops filling that list, but the finally blocks still close the cursor and the
	 * database.
	 */
	private void makeSectionList() {
    	
        String sql = "select * from place_ver2 where enable = 1 order by f_page, f_row, f_col";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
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
            	mPgaeCountInst = cursor.getInt(cursor.getColumnIndex("f_page"));
            	instList.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        
        sql = "select * from mode_ver2 where enable = 1 order by f_page, f_row, f_col";//= 1すべて取得
        db = dbHelper.getWritableDatabase();
        cursor = db.rawQuery(sql, null); // SQLを実行し、カーソルを作成
        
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
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
	}

	/**
	 * Cancel drops any pending selection and hides the pager, and TripTraceInfo then restores the
	 * info area that ModeChange or stayChange collapsed. mStatus is left unchanged.
	 */
	private void buttonAction() {
		mCancelButton = (Button)findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	instId = 0;
            	modeId = 0;
                mPageLayout.setVisibility(View.INVISIBLE);
                TripTraceInfo();//隠したレイアウトを出す
			}
		});
	}
	
	// 戻るボタンを押したときに発生するイベントのコールバック

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Back cancels the timer, finishes this screen and sends the task to the background.
	    // Returning false reports the key as not consumed.
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
        	timer.cancel();
	    	finish();
			moveTaskToBack(true);
	        return false;
	    default:
	        return super.onKeyDown(keyCode, event);
	    }

	}
	
	@Override    
	protected void onResume() {
	    super.onResume();
	       // Map setup and client creation happen once, but connect runs on every resume, and
	       // onConnected then requests updates. A new timer starts each time because onPause
	       // cancelled the old one.
	       setUpMapIfNeeded();
	       setUpLocationClientIfNeeded();
	       mLocationClient.connect();
       
        TimeCounter();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();

        // Stops the once-a-second counter so ticks do not keep posting while the screen is hidden.
        timer.cancel();
        // Updates stop while the screen is hidden; onResume connects again.
        mLocationClient.disconnect();
    }
	
	@Override
	protected void onStop() {
	    super.onStop();
	}
 
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The null check covers a destroy that happens before onResume ever created the client.
	    if (mLocationClient != null) {
	        mLocationClient.disconnect();
	    }
	}
	
	    /**
	     * Called on every resume but acts only while mMap is null. getMap returns null when the
	     * map is not ready, in which case the next resume tries again. The first camera position
	     * uses startLatLon and zoomlevel.
	     */
	    private void setUpMapIfNeeded() {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mMap == null) {
	            // Try to obtain the map from the SupportMapFragment.
	            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.trace_map))
	                    .getMap();
	            // Check if we were successful in obtaining the map.
	            if (mMap != null) {
			     	 mMap.getUiSettings().setMyLocationButtonEnabled(false);	// 現在位置を表示するボタンを消す
			    	 mMap.setMyLocationEnabled(true);									// 現在位置をマーキングする
			        // Lets onCameraChange track the user's zoom.
			        mMap.setOnCameraChangeListener(this);
			        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLon, zoomlevel));
	            }
	        }
	    }
	 
	    /**
	     * One client per activity, built on the application context; this activity receives both
	     * the connection callbacks and the failure callbacks.
	     */
	    private void setUpLocationClientIfNeeded() {
	        if (mLocationClient == null) {
	            mLocationClient = new LocationClient(getApplicationContext(), this, this);
	        }
	    }

		/**
		 * Runs for each fix from the request made in onConnected, and the camera follows only in
		 * follow mode. Accuracy is shown to one decimal with half-up rounding, so 8.27 m shows as
		 * 8.3. Speed in metres per second times 3.6 gives km/h, so 2.5 becomes 9.0. A zero speed
		 * shows 0.0 with the network icon, and any positive speed shows the GPS icon.
		 */
		@Override
		public void onLocationChanged(Location location) {
		       mLocation = location;
		       
		           if(mTraceFlg){
	                LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
			        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, zoomlevel));
		           }
		           
		       BigDecimal bi = new BigDecimal(mLocation.getAccuracy());
		       mAccuracy.setText("精度:" + bi.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue() + " m");
		       
		           if(mLocation.getSpeed() > 0){
		               mProviderIcon.setImageResource(R.drawable.gps);
		               BigDecimal bi2 = new BigDecimal(mLocation.getSpeed() * 3.6);
		               mSpeed.setText("速度:" + bi2.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue() + " km/h");
		           }else{
		               mProviderIcon.setImageResource(R.drawable.network);
		               mSpeed.setText("速度:0.0 km/h");
		           }
		}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
        // Do nothing for now
	}
	
	/**
	 * Updates can be requested only once the client is connected, so this callback is where
	 * tracking starts after each resume.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	    mLocationClient.requestLocationUpdates(REQUEST, this);
	}
	
	@Override
	public void onDisconnected() {
		// Do nothing for now
	}
	
	/**
	 * Hands the trip data, the current mode and the change time to the finish screen, then stops
	 * the counter and closes this screen.
	 */
	public void TripEnd(View view){
		Intent intent= new Intent(this, TripFinishActivity.class);
		intent.putExtra("SendTrip", SendTrip);
		intent.putExtra("access", access);
		intent.putExtra("ChangeTime", StartDate2);
		intent.setAction(Intent.ACTION_VIEW); 
		startActivity(intent);
    	timer.cancel();
		finish();
	}
	/**
	 * Collapses the info area to zero height and shows the pager with mode pages. mStatus must be
	 * set before the adapter is attached, because setAdapter makes the pager ask getCount, which
	 * reads it.
	 */
	public void ModeChange(View view){
		
        ViewGroup.LayoutParams resize_param =
		           mTripTraceInfo.getLayoutParams();
		   	        resize_param.height = 0;
		   	        mTripTraceInfo.setLayoutParams(resize_param);

        mPageLayout.setVisibility(View.VISIBLE);
        mStatus = 2;
        mFragmentTitle.setText("何に乗り換えますか？");
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);

	}
	
	/**
	 * Works like ModeChange but sets mStatus to 1, so the pages show stay places from instList.
	 */
	public void stayChange(View view){
	       	        
        ViewGroup.LayoutParams resize_param =
		           mTripTraceInfo.getLayoutParams();
		   	        resize_param.height = 0;
		   	        mTripTraceInfo.setLayoutParams(resize_param);
		   	        
        mFragmentTitle.setText("どこに立ち寄りますか？");
        
        mPageLayout.setVisibility(View.VISIBLE);
        mStatus = 1;
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);

	}

    /**
     * Restores the info area to wrap-content height and tells the pager adapter to refresh. It
     * expects mViewPager to already have an adapter, which ModeChange and stayChange set.
     */
    public void TripTraceInfo() {
    	mViewPager.getAdapter().notifyDataSetChanged();
        ViewGroup.LayoutParams resize_param =
           mTripTraceInfo.getLayoutParams();
            resize_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mTripTraceInfo.setLayoutParams(resize_param);
        
        
    }
	
	/**
	 * Finds the tapped mode's name by comparing each parsed id with modeId; if several match, the
	 * last one wins, and with no match modeName keeps its earlier value. Yes records the change
	 * and makes the tapped mode current, so its icon is greyed out next time. Both answers clear
	 * modeId and return to the info view.
	 */
	public void modeCheckMsg(){
		for (Map<String, Object> mmap : modeList) {
			if(Integer.parseInt((String) mmap.get("id"))==modeId){
				modeName = (String)mmap.get("name");
			}
		}
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(TripTraceActivity.this);
		dlg.setIcon(R.drawable.icon);
		dlg.setTitle("移動手段確認メッセージ");
		dlg.setMessage("移動手段を変更します。\nよろしいですか？\n\n移動手段：" + modeName);
		dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("modeCheckMsg", "modeCheckMsg start!");
				Change();
				mStatus = 0;
				nowModeId = modeId;
				modeId = 0;
		        mPageLayout.setVisibility(View.INVISIBLE);
		        TripTraceInfo();//隠したレイアウトを出す
			}
		}).setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("tripCheckMsg", "tripCheckMsg stop!");
				mStatus = 0;
				modeId = 0;
				mPageLayout.setVisibility(View.INVISIBLE);
				TripTraceInfo();//隠したレイアウトを出す
			}
		});
		dlg.show();
	}
	
	/**
	 * Looks up the tapped place's name the same way modeCheckMsg looks up a mode. Yes records the
	 * stay through Stay, which leaves this screen; no clears the pending place and returns to the
	 * info view.
	 */
	public void stayCheckMsg(){
		for (Map<String, Object> imap : instList) {
			if(Integer.parseInt((String) imap.get("id"))==instId){
				instName = (String)imap.get("name");
			}
		}
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(TripTraceActivity.this);
		dlg.setIcon(R.drawable.icon);
		dlg.setTitle("立寄確認メッセージ");
		dlg.setMessage("立寄施設は下記でよろしいですか？\n\n立寄施設：" + instName);
		dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("tripCheckMsg", "tripCheckMsg start!");
				Stay();
			}
		}).setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("tripCheckMsg", "tripCheckMsg stop!");
				mStatus = 0;
				instId = 0;
		        mPageLayout.setVisibility(View.INVISIBLE);
		        TripTraceInfo();//隠したレイアウトを出す
			}
		});
		dlg.show();
	}

	/**
	 * Records a mode change as a row in moving holding the new mode and a place of 0, stamped with
	 * the current time. Only a successful insert (any id other than -1) updates the access,
	 * accessName and ChangeTime preferences that onCreate reads later. The title, icon and change
	 * counter update either way, and resetting BeforeTime2 restarts the change counter from zero.
	 */
	public void Change(){
		Date date1 = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = sdf1.format(date1);

		ContentValues values = new ContentValues();
        values.put("f_tripid", SendTrip.getTripid());
        values.put("f_move_access", modeId);
        values.put("f_move_change", dateString);
        values.put("f_nextshisetsu", "0");
        
        values.put("createtime", dateString);
        values.put("updatetime", dateString);
        values.put("enable", 1);
        
		long ret;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The transaction is always ended and the database closed, even if insert throws.
        db.beginTransaction();
        try {
            ret = db.insert("moving", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        
		if(ret == -1){
			Log.d("LOG","insert:失敗");
    	}else{
            Log.d("LOG","insert:成功");
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = prefs.edit();
            e.putString("access", String.valueOf(modeId));
            e.putString("accessName", modeName);
            e.putString("ChangeTime", dateString);
            e.commit();
            
    	}
        title.setText(modeName + "で移動中");
        mModeIcon.setImageBitmap(getModeIcon(modeIcon));
    	
        BeforeTime2 = ParseLongTime(dateString);
	}
	
	/**
	 * Draws the mode icon, scaled to 48 by 48 pixels, centred over the base bitmap, and returns a
	 * composite the size of the base. For a 72-pixel base the offset is (72 - 48) / 2 = 12 on each
	 * axis; a base smaller than 48 gives a negative offset, and the icon is clipped.
	 */
	private Bitmap getModeIcon(int modeIconResource){
		   //原点のアイコン
		   Bitmap bmpOrg = BitmapFactory.decodeResource(getResources(),R.drawable.siro_48);
		   Bitmap bmpModeResize = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), modeIconResource), 48, 48, false);
		   
		   int width = bmpOrg.getWidth();
		   int height = bmpOrg.getHeight();
		   
		   Bitmap bmpConv = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		   //そのbmpConvにcanvasを指定
		   Canvas canvas = new Canvas(bmpConv);
		   //キャンバスに原点の画像を配置
		   canvas.drawBitmap(bmpOrg, 0, 0, null);
		   
		   //横位置中央寄せ用パラメータ
		   int disWidth = (width - bmpModeResize.getWidth()) / 2;
		   //縦位置中央寄せ用パラメータ
		   int disHeight = (height - bmpModeResize.getHeight()) / 2;
		   
		   //キャンバスに交通手段メーカーを配置
		   canvas.drawBitmap(bmpModeResize, disWidth, disHeight, null);
		   
		   return bmpConv;
	}
	
    /**
     * Records a stay as a row in moving with mode 0 and the chosen place id. On success it also
     * saves the stay name and place icon, along with mode and change time, for the stay screen. It
     * then stops the recording service and opens the stay screen with the Notification extra and
     * the current zoom, clearing any activities above an existing instance of it, before closing
     * this screen.
     */
    public void Stay(){
		Date date1 = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = sdf1.format(date1);

		ContentValues values = new ContentValues();
        values.put("f_tripid", SendTrip.getTripid());
        values.put("f_move_access", "0");
        values.put("f_move_change", dateString);
        values.put("f_nextshisetsu", instId);
        
        values.put("createtime", dateString);
        values.put("updatetime", dateString);
        values.put("enable", 1);
		
        long ret;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ret = db.insert("moving", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        
        
		if(ret == -1){
			Log.d("LOG","insert:失敗");
    	}else{
            Log.d("LOG","insert:成功");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = prefs.edit();
            e.putString("access", String.valueOf(modeId));
            e.putString("accessName", modeName);
            e.putString("ChangeTime", dateString);
            e.putString("stayName", instName);
            e.putString("PlaceIcon", String.valueOf(placeIcon));
            e.commit();
    	}
		
		
		Intent intent = new Intent(this,GpsRecordingServiceLocationClient.class);
		stopService(intent);
			
		Intent intent1 = new Intent(this,TripStayActivity.class);
		intent1.putExtra("Notification", true);
		intent1.putExtra("zoomlevel", zoomlevel);
		intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent1.setAction(Intent.ACTION_VIEW); 
		startActivity(intent1);
    	timer.cancel();
		finish();
    }

    /**
     * CameraFlg "1" opens the upload screen for a photo. The position sent is the last recorded
     * GPS point, or the current fix when none is stored; with neither the tap is ignored.
     */
    public void TripCamera(View view){
    	if(getLastPoint()){
            Intent intent = new Intent(this, UploadSendActivity.class);

            intent.putExtra("Tripid", SendTrip.getTripid());
            intent.putExtra("CameraFlg", "1");
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);

            intent.setAction(Intent.ACTION_VIEW); 
            startActivity(intent);
        	timer.cancel();
            finish();
    	}else if(mLocation != null){
    		lat = Double.toString(mLocation.getLatitude());
    		lon = Double.toString(mLocation.getLongitude());
    		
            Intent intent = new Intent(this, UploadSendActivity.class);
            intent.putExtra("Tripid", SendTrip.getTripid());
            intent.putExtra("CameraFlg", "1");
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            intent.setAction(Intent.ACTION_VIEW); 
            
            startActivity(intent);
        	timer.cancel();
            finish();
    	}
    }
    
    /**
     * Performs the same handover as TripCamera but with CameraFlg 2; the live fix is used only
     * when getLastPoint finds no stored point.
     */
    public void TripComment(View view){
    	if(!getLastPoint()){
    		// With no stored point and no fix yet there is no place to attach; the tap is ignored.
    		if(mLocation == null) return;
    		lat = Double.toString(mLocation.getLatitude());
    		Log.d("lat","lat:" + lat);
    		lon = Double.toString(mLocation.getLongitude());
    		Log.d("lat","lat:" + lon);
    	}
            Intent intent = new Intent(this, UploadSendActivity.class);

            intent.putExtra("Tripid", SendTrip.getTripid());
            intent.putExtra("CameraFlg", "2");
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);

            intent.setAction(Intent.ACTION_VIEW); 
            startActivity(intent);
        	timer.cancel();
            finish();
    }

	/**
	 * Scans every enabled gpsinfo row in f_id order and keeps the last row's latitude and
	 * longitude as text in lat and lon. With no rows, the fields keep their previous values. It
	 * returns true only when both are non-empty.
	 */
	private boolean getLastPoint() {
	
	    DBO = new DatabaseHelper(this);
	    SQLiteDatabase db = DBO.getWritableDatabase();
	    db.close();
	
	
	    String sql = "SELECT * FROM gpsinfo where enable = 1 order by f_id";
	    db = DBO.getReadableDatabase();
	    Cursor cursor = db.rawQuery(sql.toString(), null);
	    
	    
	    try {
	        while (cursor.moveToNext()) {
	            lat = cursor.getString(cursor.getColumnIndex("f_lat"));
	            lon = cursor.getString(cursor.getColumnIndex("f_lon"));
	        }
	    }finally {
	    	cursor.close();
	        db.close();
	    }
	    
		return (lat.length() > 0 && lon.length() > 0);
	}
	
	/**
	 * Runs on the thread started in onCreate and only prepares ServiceIntent; mhandler starts the
	 * service itself on the main thread.
	 */
	@Override
    public void run() {
        Message msg = new Message();
        if(Not){
            ServiceIntent = new Intent(this, GpsRecordingServiceLocationClient.class);
            ServiceIntent.putExtra("account", account);
            ServiceIntent.putExtra("password", password);
            ServiceIntent.putExtra("tripid", SendTrip.getTripid());
            ServiceIntent.putExtra("gpssec", gpssec);
            ServiceIntent.putExtra("access", access);
            msg.what = 0;
            mhandler.sendMessage(msg);
        }else{
            msg.what = 1;
            mhandler.sendMessage(msg);
        }
            

        }
    /**
     * Timer(true) runs on a daemon thread that ticks immediately and then every second. Each tick
     * is posted to a handler created here on the main thread, since onResume calls this, so the
     * TextViews are updated on the UI thread.
     */
    public void TimeCounter(){
    	Log.d("tracking", "tracking開始");
		timer = new Timer(true);
	 	
		final Handler handler = new Handler();
		timer.schedule(new TimerTask() {
			  @Override
			  public void run() {
			    handler.post(new Runnable() {
				  @Override
			      public void run() {
						    
					Calendar cal = Calendar.getInstance();
					cal.setTime( new Date() );
					AfterTime = cal.getTimeInMillis();
					time = TimeClac(BeforeTime, AfterTime);
					time2 = TimeClac(BeforeTime2, AfterTime);
					Log.d("TimeCounter", "TimeCounter time:" + time);
					Log.d("TimeCounter", "TimeCounter time2:" + time2);

					mStartTime.setText("出発から " + time);
					mChangeTime.setText("乗換から " + time2);
				  }
			    });
			     }
		}, 0, 1000);
	}
	
	/**
	 * Formats the whole seconds between two millisecond times as minutes and seconds: 7 s gives
	 * 00分07秒 and 45 s gives 00分45秒. From 60 s on, MinuteCalc builds the text.
	 */
	public String TimeClac(long BeforeTime, long AfterTime){

		     long date1 = BeforeTime;
		     long date2 = AfterTime;
		     String calDate = "";
		     int date3 = (int) ((date2-date1) / 1000);
		     if((date3/60)>=1){
		    	 calDate = MinuteCalc(Integer.toString(date3));
		     }else if(date3<10){
		    	calDate = "00分0"+date3+"秒";
		    } else {
				calDate = "00分"+date3+"秒";
			}
		return calDate;
	}
	
	/**
	 * Splits a count of seconds given as text into minutes and seconds, padding each to two digits
	 * where needed. 125 gives 2 minutes and 5 seconds, shown as 02分05秒, and 754 gives 12分34秒;
	 * minutes past 99 are shown in full, so 6000 gives 100分00秒.
	 */
	public String MinuteCalc(String calDate){
		int Minute = Integer.parseInt(calDate) / 60;
		String Mtime;
		String Sec = Integer.toString(Integer.parseInt(calDate) - (Minute*60));
		if(Sec.length() < 2){
			Sec = "0"+Sec;
		}
		if(Minute<10){
			Mtime = "0"+Minute+"分"+Sec+"秒";
		}else{
			Mtime = Minute+"分"+Sec+"秒";
		}
		return Mtime;
	}
	
	   /**
	    * Turning the toggle on re-centres at once when a fix exists and resumes following; turning
	    * it off leaves the camera wherever the user moves it.
	    */
	   public void PresentLocation(View view){
		   if (mPresentLocationToggleButton.isChecked()){
            if (mLocation != null) {
                LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, zoomlevel));
            }
            mTraceFlg = true;
		   }else{
	        mTraceFlg = false;
		   }
	    }
	   
	   /**
	    * Builds one fragment per page, numbered from 1 to match the page column; the page count
	    * and titles follow mStatus. ModeChange and stayChange create a new adapter each time, so
	    * the current mStatus takes effect.
	    */
	   public class SectionsPagerAdapter extends FragmentPagerAdapter {
	       	public SectionsPagerAdapter(FragmentManager fm) {
	            super(fm);
	        }
	
	        @Override
	        public Fragment getItem(int position) {
	            // getItem is called to instantiate the fragment for the given page.
	        DummySectionFragment fragment = new DummySectionFragment();
	            Bundle args = new Bundle();
	            args.putInt(DummySectionFragment.ARG_SECTION_POSITION, position + 1);
	            fragment.setArguments(args);
	            return fragment;
	        }
	        
	        @Override
	        public int getCount() {
	        	int pageCount = 0;
	        	Log.d("getCount", "getCount mStatus:" + mStatus);
	        	if(mStatus==1){
	        		pageCount = mPgaeCountInst;
	        	}else if(mStatus==2){
	        		pageCount = mPgaeCountMode;
	        	}
	            return pageCount;
	        }
	
	        @Override
	        public CharSequence getPageTitle(int position) {
	        	
	        	// A single page gets a null title; otherwise the pages are named Page 1, Page 2
	        	// and so on.
	        	String pagetitle = null;
		    	if(mStatus==1){
		    		if(mPgaeCountInst != 1){
		    			pagetitle = "Page " + (position + 1);
		    		}
		    	}else if(mStatus==2){
		    		if(mPgaeCountMode != 1){
		    			pagetitle = "Page " + (position + 1);
		    		}
		    	}
	            
	            return pagetitle;
	        }
	    }
	    
	    /**
	     * One page of selectable place or mode icons. Static so that the framework can re-create
	     * it; it reads the state of the activity it is attached to.
	     */
	    
	    public static class DummySectionFragment extends Fragment{
	
	        public static final String ARG_SECTION_POSITION = "section_position";
	        public static final String ARG_SECTION_BLOCK_DATA = "section_block_data";
	        /**
	         * Picks the list by the activity's mStatus and wires every entry whose page equals
	         * this fragment's number. Each entry's row and column name the image view
	         * simg{row}_{col} and the label name{row}_{col}, both looked up by name at run time.
	         * Its icon column names the drawable to show.
	         */
	        @Override
	        public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                Bundle savedInstanceState) {
	            View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
	            final TripTraceActivity a = (TripTraceActivity) getActivity();
	            String resName;
	            String resIcon;
	            String resIconName;
	            
	            Log.d("onCreateView", "onCreateView mStatus:" + a.mStatus);
	           ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	          if(a.mStatus==1){
	        	  list = a.instList;
	           }else if(a.mStatus==2){
	        	  list = a.modeList;
	           }
	           Log.d("onCreateView", "onCreateView list:" + list);
	           
	           for (Map<String, Object> map : list) {
	        	   if(map.get("page").equals(String.valueOf(getArguments().getInt(ARG_SECTION_POSITION)))){
	                    resName = "simg" + map.get("row") + "_" + map.get("col");
	                    resIcon = (String) map.get("icon");
	                    resIconName = "name" + map.get("row") + "_" + map.get("col");
	                    int resId = getResources().getIdentifier(resName, "id", a.getPackageName());
	                    int resIconDrawable = getResources().getIdentifier(resIcon, "drawable", a.getPackageName());
	                    int resIconId = getResources().getIdentifier(resIconName, "id", a.getPackageName());

	                    imageClick(rootView, resId, resIconDrawable, resIconId,Integer.parseInt((String) map.get("id")), (String)map.get("name"));
	        	   }
	           }
	            return rootView;
	        }
	        /**
	         * Shows the icon and the label, with each slash in the name turned into a line break.
	         * On the mode pages, the current mode is drawn faded (alpha 50 of 255) with a grey
	         * label and gets no click handler. Any other icon, when tapped, stores its id and
	         * drawable on the activity and opens the matching confirmation dialog.
	         */
	        private void imageClick(View rootView, Integer imageId, final Integer resource, Integer resiconid,final int id, final String value){
	            final TripTraceActivity a = (TripTraceActivity) getActivity();
	            final ImageView imageView = (ImageView) rootView.findViewById(imageId);
	            imageView.setImageResource(resource);
	            
	            final TextView icon_name = (TextView) rootView.findViewById(resiconid);
	            String s = value.replaceAll("/", "\n");
                icon_name.setGravity(Gravity.CENTER);
                icon_name.setHeight(80);
                icon_name.setText(s);
	            if(a.mStatus==2 && id==a.nowModeId){
		            imageView.setAlpha(50);
		            icon_name.setTextColor(Color.GRAY);
		            Log.d(TAG, "imageClick no Click!");
	            }else{
		            imageView.setOnClickListener(new  View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(a.mStatus==1){
							a.instId = id;
							a.placeIcon = resource;
							a.stayCheckMsg();
						}else if(a.mStatus==2){
							a.modeId = id;
							a.modeIcon = resource;
							a.modeCheckMsg();
						}
					}
				});
	            }
	        }
	    }
	    
	    @Override
	    public void onCameraChange(CameraPosition position) {
	        // Truncates the float zoom, so 15.8 becomes 15, and the next re-centre keeps close to
	        // the user's zoom.
	        zoomlevel = (int) position.zoom;
	    }
}
