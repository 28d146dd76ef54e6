/*
 * Shows the map screen while a trip is recorded and, when opened from the notification with GPS
 * on, starts the background GPS recording service. onCreate reads the trip settings from the
 * default SharedPreferences into fields and into a SendTripClass, then starts a worker thread
 * whose run() builds the service intent and posts a message to mhandler, which starts the service
 * on the main thread. onResume installs the tracking overlay when GPS is on, or else shows a
 * dialog leading to the location settings, and onPause removes the overlay again. The buttons pass
 * the trip id, start time and position on to other screens, taking the position from the last
 * enabled row of the gpsinfo table or from the overlay's current fix.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.LocaleClass;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.data.TripClass;
import jp.jalberel.map.TrackingLocationOverlay;
import jp.jalberel.service.GpsRecordingServiceLocationClient;

/**
 * <p>ジオトレースマップ表示クラス</p>
 *
 */
public class RecordingActivity extends MapActivity implements Runnable{
    public TripClass trip = new TripClass();
    private SendTripClass SendTrip;
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    public int j = 0;
    HashMap<String, String> nodeItem = new HashMap<String, String>();
    private String lat = "";
    private String lon = "";
    private DatabaseHelper DBO;
    private MapView mMapView;
    private MyLocationOverlay mMyLocationOverlay;
    private MapController mMapController;
    /**
     * Set from the "Notification" intent extra; only when true do run() and the handler build and
     * start the recording service.
     */
    private boolean Not;
    private String account;
    private String password;
    private String StartDate;//計測開始日付
    private String gpssec;
    /**
     * Set only after setOverlays succeeds, so onPause calls resetOverlays only once mMapView and
     * mMyLocationOverlay exist.
     */
    private boolean OverrayFlg = false;
    /**
     * Start of the current leg, chosen in onCreate and passed on as "ChangeTime" by TripEnd and
     * ModeChange.
     */
    private String StartDate2;//区間開始日時
    private String access;
    private String accessName;
    public Intent ServiceIntent;
    TextView title;
    LocaleClass lc;

    SoundPool soundPool;
    
    /**
     * Created during construction on the UI thread, so handleMessage runs there even though run()
     * posts from a worker thread. A message with what 0 means ServiceIntent has been built; what 1
     * is sent when the service must not start and is ignored.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if ( msg.what  == 0) {
                if (Not){
                    startService(ServiceIntent);
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording);
        
        ((Button)findViewById(R.id.BaseCamera)).setBackgroundResource(R.drawable.custombutton);
        ((Button)findViewById(R.id.BaseComment)).setBackgroundResource(R.drawable.custombutton);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SendTrip = new SendTripClass();

        String Tripid = prefs.getString("Tripid","");
        account = prefs.getString("account","");
        password = prefs.getString("password", "");
        String Researchid = prefs.getString("Researchid","");
        Date date1 = new Date();
        // Without a stored start date, the current time is used in "yyyy-MM-dd HH:mm:ss" form.
        StartDate = prefs.getString("StartDate",new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss").format(date1));
        String StartCode = prefs.getString("StartCode","");
        // The interval stays a string with a default of "30000" and is handed to the service
        // unparsed.
        gpssec = prefs.getString("gpssec","30000");

        SendTrip.setTripid(Tripid);
        SendTrip.setmAccount(account);
        SendTrip.setmResearchid(Researchid);
        SendTrip.setmStartDate(StartDate);
        SendTrip.setmStartCode(StartCode);

        access = prefs.getString("access","");
        accessName = prefs.getString("accessName","");

        Intent i = getIntent();
        Not = i.getBooleanExtra("Notification", false);
        // The leg start comes from the "ChangeTime" extra first, then from a non-empty stored
        // "ChangeTime", and otherwise from the trip start date.
        if (i.getStringExtra("ChangeTime") != null) {
            StartDate2 = i.getStringExtra("ChangeTime");
        }else if(prefs.getString("ChangeTime","").length()>0){
            StartDate2 = prefs.getString("ChangeTime","");
        }else{
            StartDate2 = StartDate;
        }

        Log.d("tag","not:" + Not);

        ((Button)findViewById(R.id.ModeChange)).setBackgroundResource(R.drawable.custombutton);
        ((Button)findViewById(R.id.TripEnd)).setBackgroundResource(R.drawable.custombutton);

        title = (TextView)findViewById(R.id.trip_trace_title);
        
        //GPSロガーの要求
        Thread t1 = new Thread(this);
        // The thread must start after the fields above are set, because run() copies account,
        // password, gpssec and access into the service intent.
        t1.start();
     
        lc = new LocaleClass(getApplicationContext());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back finishes the screen and moves the task to the background, and it returns false
        // without going to super; other keys take the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            moveTaskToBack(true);
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    public void run() {
        Message gettingmsg = new Message();
        // The GPS setting is checked on the worker thread; whichever branch runs, exactly one
        // message reaches the handler.
        if (Not && chkGpsService()){
            ServiceIntent = new Intent(this, GpsRecordingServiceLocationClient.class);

            ServiceIntent.putExtra("account", account);
            ServiceIntent.putExtra("password", password);
            ServiceIntent.putExtra("tripid", SendTrip.getTripid());
            ServiceIntent.putExtra("gpssec", gpssec);
            ServiceIntent.putExtra("access", access);

            gettingmsg.what = 0;
            mhandler.sendMessage(gettingmsg);
        }else{
            gettingmsg.what = 1;
            mhandler.sendMessage(gettingmsg);
        }
    }
    
    /**
     * Must run before setOverlays and centerMap, which use mMapView and mMapController.
     */
    private void initMapSet() {
        mMapView = (MapView)findViewById(R.id.mapview);
        mMapView.setBuiltInZoomControls(true);
        mMapController = mMapView.getController();

    }

    private void setOverlays() {
        //現在地取得オーバーレイ追加
        mMyLocationOverlay = new TrackingLocationOverlay(this, mMapView, accessName, access, StartDate, StartDate2, title);
        // 現在地の追跡を開始
        mMyLocationOverlay.enableMyLocation();
        // GPSプロバイダを有効として通知
        mMyLocationOverlay.onProviderEnabled(LocationManager.GPS_PROVIDER);
        // オーバーレイ追加
        List<Overlay> overlays = mMapView.getOverlays();
        overlays.add(mMyLocationOverlay);
    }


    



    @Override
    protected void onResume() {
        super.onResume();

        // The waiting-time mode shows its name alone; every other mode gets a "moving by" suffix.
        if (accessName.equals("交通手段の待ち時間")) {
            title.setText(accessName);
        }else{
            title.setText(accessName + "で移動中");
        }
        
        // GPS is checked on each resume, so coming back from the settings screen after turning GPS
        // on installs the overlay then.
        if (chkGpsService()){
            //表示されるMapの設定を行う。
            initMapSet();
            //オーバーレイの設定
            setOverlays();
            OverrayFlg = true;
        }else{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("確認");
            alertDialogBuilder.setCancelable(false);
            // The key listener consumes search and back, so the dialog can only be left through
            // OK. The later setCancelable(true) replaces the earlier false in the builder.
            alertDialogBuilder.setOnKeyListener(new AlertDialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                    if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
                        return true;
                    }
                    return false;
                }
            });
            //dialogのmessageを設定します
            alertDialogBuilder.setMessage("GPSがOFFになっています。\n設定画面よりONにしてください。");

            //PositiveButtonを追加し、クリック時の動作を設定します
            alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					// Opens the system location settings; when the user returns, onResume runs
					// again and repeats the GPS check.
					public void onClick(DialogInterface dialog,int which){
						/* GPS設定画面起動 */
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						startActivity(intent);
					}
            });

            //Cancelを選択可能にします
            alertDialogBuilder.setCancelable(true);

            //dialogBoxを生成・表示します
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * 非アクティブ時のイベントをハンドルするメソッドです。
     * 現在表示されているオーバーレイを削除します。
     */
    @Override
    protected void onPause() {
        super.onPause();
        // オーバーレイが設定されていたら解除
        if (OverrayFlg) {
            resetOverlays();
        }
    }

    /**
     * 終了時のイベントをハンドルするメソッドです。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Hands the trip, mode code and leg start to the end screen, then finishes so this screen
     * leaves the back stack.
     */
    public void TripEnd(View view){
        Intent intent = new Intent(this, RecordEndActivity.class); 
        intent.putExtra("SendTrip", SendTrip);
        intent.putExtra("access", access);
        intent.putExtra("ChangeTime", StartDate2);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        this.finish();
    }
    
    /**
     * Same hand-off as TripEnd but to the mode-change screen and without the mode code.
     */
    public void ModeChange(View view){
        Intent intent = new Intent(this, ModeDetailActivity.class); 
        intent.putExtra("SendTrip", SendTrip);
        intent.putExtra("ChangeTime", StartDate2);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        this.finish();
    }
    
    /**
     * Opens the upload screen in photo mode ("1"); TripComment uses the same path with "2".
     */
    public void TripCamera(View view){
        if (getLastPoint()) {
            Intent intent2 = new Intent(this, UploadSendActivity.class);
            intent2.putExtra("Tripid",SendTrip.getTripid());
            intent2.putExtra("CameraFlg", "1");
            intent2.putExtra("lat", lat);
            intent2.putExtra("lon", lon);
            intent2.setAction(Intent.ACTION_VIEW);
            startActivity(intent2);
        }else if (mMyLocationOverlay != null && mMyLocationOverlay.getMyLocation() != null){
            // Falls back to the overlay's current fix when the database has no enabled point, e.g.
            // latitudeE6 35681236 / 1E6 gives "35.681236". Without a fix (or an overlay, when GPS
            // is off) the tap is ignored.
            lat = Double.toString(mMyLocationOverlay.getMyLocation().getLatitudeE6()/1E6);
            lon = Double.toString(mMyLocationOverlay.getMyLocation().getLongitudeE6()/1E6);
            
            Intent intent2 = new Intent(this, UploadSendActivity.class);
            intent2.putExtra("Tripid",SendTrip.getTripid());
            intent2.putExtra("CameraFlg", "1");
            intent2.putExtra("lat", lat);
            intent2.putExtra("lon", lon);
            intent2.setAction(Intent.ACTION_VIEW);
            startActivity(intent2);
        }
    }
    
    /**
     * Same logic as TripCamera but sends CameraFlg "2" for a comment.
     */
    public void TripComment(View view){
        if (getLastPoint()) {
            Intent intent2 = new Intent(this, UploadSendActivity.class);
            intent2.putExtra("Tripid",SendTrip.getTripid());
            intent2.putExtra("CameraFlg", "2");
            intent2.putExtra("lat", lat);
            intent2.putExtra("lon", lon);
            intent2.setAction(Intent.ACTION_VIEW);
            startActivity(intent2);
        }else if (mMyLocationOverlay != null && mMyLocationOverlay.getMyLocation() != null){
            lat = Double.toString(mMyLocationOverlay.getMyLocation().getLatitudeE6()/1E6);
            Log.d("lat","lat:" + lat);
            lon = Double.toString(mMyLocationOverlay.getMyLocation().getLongitudeE6()/1E6);
            Log.d("lat","lat:" + lon);
            Intent intent2 = new Intent(this, UploadSendActivity.class);
            intent2.putExtra("Tripid",SendTrip.getTripid());
            intent2.putExtra("CameraFlg", "2");
            intent2.putExtra("lat", lat);
            intent2.putExtra("lon", lon);
            intent2.setAction(Intent.ACTION_VIEW);
            startActivity(intent2);
        }
        
    }
    
    public void Comment(){
    }

    // 現在表示されているオーバーレイを削除するメソッド
    private void resetOverlays() {
        //現在地追跡設定の解除
        mMyLocationOverlay.disableMyLocation();
        List<Overlay> overlays = mMapView.getOverlays();
        overlays.remove(mMyLocationOverlay);
    }
    
    /**
     * LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of providers, so a substring search
     * is enough: "network,gps" returns true and "network" returns false.
     */
    private boolean chkGpsService() {

        String gs = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // GPSプロバイダーが有効になっているかどうかチェック
        if (gs.indexOf("gps", 0) < 0) {
            return false;
        }
        return true;
        
    }
    
    private boolean getLastPoint() {
        // Opening the database writable and closing it again lets the helper create or upgrade the
        // schema before the read.
        DBO = new DatabaseHelper(this);
        SQLiteDatabase db = DBO.getWritableDatabase();
        db.close();
        
          //場所を取得
          
        String sql = "SELECT * FROM gpsinfo where enable = 1 order by f_id";
        db = DBO.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), null);

        try {
              while (cursor.moveToNext()) {
                  lat =  cursor.getString(cursor.getColumnIndex("f_lat"));
                  lon =  cursor.getString(cursor.getColumnIndex("f_lon"));
              }   
        } finally {
          cursor.close();
          db.close();
          
        }
        
        // lat and lon are fields, so when the query finds no rows this still returns true if an
        // earlier call or the overlay fallback filled them.
        if (lat.length() >0 && lon.length() >0) {
            return true;
        }else
        {
            return false;
        }
        
    }
    
    public void centerMap() {

        getLastPoint();
        
        // Degrees become microdegrees, e.g. "35.681236" gives 35681236. If lat is still empty,
        // parseDouble throws NumberFormatException.
        int geoLat = (int)( Double.parseDouble(lat)*1E6);
        int geoLon = (int)( Double.parseDouble(lon)*1E6);

        GeoPoint newpoint = new GeoPoint(geoLat, geoLon);

        mMapController.setZoom(19);
        mMapController.setCenter(newpoint);
        

    }

    public void setPosition(double lat, double lon, int zoom) {
        mMapController = mMapView.getController();
        // Truncating to int keeps six decimal places; the map pans with animation first and is
        // zoomed after.
        GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
        mMapController.animateTo(p);
        mMapController.setZoom(zoom);


        mMyLocationOverlay.getMyLocation();
        
    }
}
