/*
 * Shows a map with the current position and an accuracy/speed panel, and lets the user pick a
 * start place and then a travel mode from paged icon grids before a trip begins. Fixes from the
 * LocationClient reach onLocationChanged, which stores mLocation, moves the camera and refreshes
 * the panel. The start button needs both providers on, a fix and the maintenance flag set in
 * onResume; then mStatus steps 0→1→2 while the ViewPager adapter is rebuilt and
 * DummySectionFragment reads instList/modeList and instId/modeId from this activity. Confirming
 * the dialog runs Recording, which fetches a trip id from the server, saves the start data to
 * preferences and the gpsinfo table, and opens TripTraceActivity.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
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
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripStartActivity extends FragmentActivity implements LocationListener,
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener,
	GoogleMap.OnMyLocationButtonClickListener,
	android.location.LocationListener {
	final private int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * True when the last check in onResume did not get "3" from the server; the start button shows
	 * the maintenance dialog instead of the place grid while it is false.
	 */
	private boolean mMaintenanceFlg=false;				//SetMaintenanceFlg
	/**
	 * Latest fix; the start button answers "measuring" while it is null, and Recording and
	 * StartInsert read the start position from it.
	 */
	private Location mLocation = null;
	private LocationManager mLocationManager = null;
	private LocationClient mLocationClient = null;
	private GoogleMap mMap;
	private boolean zoomlevelflg = true;				//デバック用 zoomレベル変更用
	private int zoomlevel = 16;							//zoomレベル(範囲)
	static private final int iInstitutionActivity = 1;	//RequestCode用
	static private final int iModeActivity = 2;			//RequestCode用
	private String account;				//ユーザーアカウント
	private String password;			//ユーザーパスワード
	private String gpsmax;				//GPS取得間隔
	/**
	 * 0 means no place chosen yet; together with modeId it decides which list DummySectionFragment
	 * shows and what the cancel button does.
	 */
	private int instId = 0;				//施設ID
	private int modeId = 0;				//移動手段ID
	private String instName = null;		//施設名
	private String modeName = null;		//移動手段名
	private int modeIcon = 0;			//アイコン
	/**
	 * 0 = map only, 1 = place grid shown, 2 = mode grid shown; the pager adapter's page count and
	 * titles and the icon click handler all branch on it.
	 */
	public int mStatus = 0;				//流れ
	// ↓動作上必要
	private boolean startStatus = false;		//GPSの有効化確認
	private int recordStatus = 0;		//記録判定用
	private Button mButton;             //出発
	private Button mCancelButton;		//取り消し
	private static final String GPS_MSG = "GPSが有効になっていません";	//GPS用メッセージ
	// ↓ViewPager用
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	LinearLayout mTripTraceInfo;
	LinearLayout mPageLayout;
	// ↓GPS情報表示欄用
	private ImageView mProviderIcon;	//PROVIDER
	private TextView mAccuracy;		//精度
	private TextView mSpeed;		//速度
	/**
	 * Used by onConnected for each connection; asks for high-accuracy fixes about every second,
	 * accepting them as often as every 16 ms.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
		.setInterval(1000) 		// 1 秒毎に
		.setFastestInterval(16)
		.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // 高精度
	/**
	 * Camera centre used before any fix arrives, shown at zoom 4 so the whole country is in view.
	 */
	private static final LatLng JAPAN  = new LatLng(38.2585950, 137.6850225);
	/**
	 * Ends as the f_page of the last row of a query ordered by f_page, so it is the highest page
	 * number; e.g. rows on pages 1, 1, 2 give 2. It stays 1 when the table has no enabled rows.
	 */
	private int mPgaeCountInst = 1;		// ページ数の取得ID受取 
	private int mPgaeCountMode = 1; 	// ページ数の取得ID受取 
	/**
	 * One map per enabled place row, with every value stored as a String, so callers parse "id"
	 * and compare "page" as text.
	 */
	private ArrayList<HashMap<String, Object>> instList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> modeList = new ArrayList<HashMap<String, Object>>();
	private DatabaseHelper dbHelper = new DatabaseHelper(this);
	// GPS有効化確認
	private boolean setStartStatus(){
		// Both the GPS and network providers must be on; if either is off the start button becomes
		// a link to the location settings, black "出発" text otherwise and blue "GPS設定へ" text then.
		boolean status;
		// GPS,Network有効化確認
	    if(mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) &&
	    		mLocationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER))
	    {
	    	status = true;
	    	mButton.setText("出発");
	    	mButton.setTextColor(0xFF000000);
	    }
	    else {
	    	status = false;
	    	mButton.setText("GPS設定へ");
	    	mButton.setTextColor(0xFF0000FF);
	    }
	    return status;
	}
    @Override
    // 【起動時】
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tripstart);
	    // Account and password default to "", which Recording treats as a failed login.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    account = prefs.getString("account", "");		//アカウント取得
	    password = prefs.getString("password", "");	//パスワード取得
	    Log.d("user","user account:" + account );
	    // GPS・Network有効化確認
	    mLocationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );
	    // ボタンアクション
	    buttonAction();
	    // 接続状態(GPS・NETWORK)取得
		setStartStatus();
		// ViewPager用
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// 移動手段画面のレイアウト
		mPageLayout = (LinearLayout) findViewById(R.id.pageLayout);
		// The grid area stays hidden until the start button passes all its checks.
		mPageLayout.setVisibility(View.INVISIBLE);
		// 場所、手段セクション
		makeSectionList();
		// 精度、速度欄
		mProviderIcon = (ImageView) findViewById(R.id.provider_icon);
    	mAccuracy = (TextView) findViewById(R.id.trip_trace_accuracy);
    	mSpeed = (TextView) findViewById(R.id.trip_trace_speed);
    	mTripTraceInfo = (LinearLayout) findViewById(R.id.trip_trace_info_layout);
    	mProviderIcon.setImageResource(R.drawable.network);
    	String defaultAccuracy = "精度:0.0 m";
    	String defaultSpeed = "速度:0.0 km/h";
    	mAccuracy.setText(defaultAccuracy);
    	mSpeed.setText(defaultSpeed);
	    String carrier = prefs.getString("carrier", "");
	    Log.d("TripStartActivity","carrier:" + carrier);
    }

    // 場所・移動手段の一覧をDBから読み込む
    private void makeSectionList(){
		// Rows come sorted by page, then row, then column, which the page-count tracking below
		// relies on.
		String sql = "select * from place_ver2 where enable = 1 order by f_page, f_row, f_col";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteクエリの実行
		Cursor cursor = db.rawQuery(sql , null);
		try{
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
			    // Overwritten on each row; with the ordering, the final value is the highest page.
			    mPgaeCountInst = cursor.getInt(cursor.getColumnIndex("f_page"));
			    instList.add(map);
			}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				cursor.close();
				db.close();
			}
			// Same column layout as the place table, so both lists share the keys the fragment
			// reads.
			sql = "select * from mode_ver2 where enable = 1 order by f_page, f_row, f_col";
			db = dbHelper.getWritableDatabase();
			// SQLiteクエリの実行
			cursor = db.rawQuery(sql , null);
			try{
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
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					cursor.close();
					db.close();
				}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client may be null if onResume never ran.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        if (mLocationManager != null) {
	        mLocationManager.removeUpdates(this);
		}
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    // 【復帰時】
    @Override
    protected void onResume() {
        super.onResume();
    	// マップ作成
        setUpMapIfNeeded();
        setUpLocationClientIfNeeded();
        // Reconnects each time the screen returns; onPause disconnects, so location updates only
        // flow while visible, restarting in onConnected.
        mLocationClient.connect();
        //サーバーメンテナンス確認
		if(checkServerMaintenance()==false)
			mMaintenanceFlg = false;
		else
			mMaintenanceFlg = true;
    }
    // 【中断時】
    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while the screen is hidden; onResume connects again.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }
    // 【再起動時】
    @Override
    public void onRestart() {
        super.onRestart();
    	Log.d("TripStart", "TripStart onRestart!");
        // GPS・Network有効化確認
	    setStartStatus();
    }
    // 【onResult】
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // After a place is returned with RESULT_OK, ModeActivity is started for the mode; its
        // result marks recordStatus as 1.
        if(requestCode == iInstitutionActivity) {
        	if(resultCode == RESULT_OK) {
        		Bundle extras = intent.getExtras();
        		int result = extras.getInt("id");
        		Log.d("TripStart", "TripStart onActivityResult inst id:" + result);
	   			Intent mIntent = new Intent(this, ModeActivity.class);
	   			startActivityForResult(mIntent, iModeActivity);
        	}
        }
   		if(requestCode == iModeActivity) {
   			Bundle extras = intent.getExtras();
   			int result = extras.getInt("id");
   			Log.d("TripStart", "TripStart onActivityResult mode id:" + result);
               recordStatus = 1;		//記録判定
        }
    }
    // マップを表示
    private void setUpMapIfNeeded() {
        // すでにインスタンス化されているかチェック
        if (mMap == null) {
            // マップのインスタンス生成
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            // マップ表示可能の時の各種設定
            if (mMap != null) {
                // 現在地ボタン有効化
		    	   mMap.setMyLocationEnabled(true);
		    	// 現在地ボタンのイベント取得
 		    	   mMap.setOnMyLocationButtonClickListener(this);
               // 初期値設定
		    	   mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( JAPAN, 4f ) );
            }
        }
    }
    private void setUpLocationClientIfNeeded() {
        // Created once and reused; this activity receives both the connection and the failure
        // callbacks.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(
                    getApplicationContext(),
                    this,  // ConnectionCallbacks
                    this); // OnConnectionFailedListener
        }
    }
    public void showMyLocation(View view) {
    }
    // ボタンに対してアクションを追加
    private void buttonAction(){
        // ボタンを認識
        mButton = (Button)findViewById(R.id.TripStartButton);
        // setStartStatus also sets the button's label and colour, so it must run after mButton is
        // assigned.
        if(!setStartStatus()){
            mButton.setEnabled(true);		//ボタンを表示可能に
        }
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    // Checks run in order: providers off opens settings, no fix yet shows a toast,
        	    // maintenance shows a dialog, and only then does the place grid open.
        	    if(!setStartStatus()){
        			// GPSが無効の場合は位置情報設定画面へ
            		Intent intentGPS = new Intent(
            				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
            		startActivity( intentGPS );
        	    } else if( mLocation == null ) {
        			// まだ測位していなければ測位中メッセージ
    				toastMsg("測位中です");
            	} else if(mMaintenanceFlg==false) {
            	    alertDialogDisplay("サーバメンテナンス", "サーバメンテナンスの為、トリップ開始出来ませんでした。\nメンテナンスが終わるまでお待ち下さい。");
            	} else {
                    // GPS情報欄を畳む
                    ViewGroup.LayoutParams resize_param = mTripTraceInfo.getLayoutParams();
                    // Height 0 hides the accuracy/speed panel to make room for the grid;
                    // TripTraceInfo restores it to WRAP_CONTENT.
                    resize_param.height = 0;
                    mTripTraceInfo.setLayoutParams(resize_param);
                    mPageLayout.setVisibility(View.VISIBLE); //VISIBLE 移動手段画面表示
                    
                    // ステータス変更 場所選択画面へ
                    if(mStatus  == 0){
                    	mStatus  = 1;
                    }
                    TextView fragemnt_title = (TextView)findViewById(R.id.fragment_title);
                    fragemnt_title.setText("どこから出発しますか？");
            		Log.d("mStatus", "mStatus SectionsPagerAdapter mButton!");
            		// A fresh adapter is set so getCount rereads mStatus and the pager rebuilds
            		// its pages for the place list.
            		mSectionsPagerAdapter = new SectionsPagerAdapter(
            		getSupportFragmentManager());
                    // ViewPager設定
            		mViewPager.setAdapter(mSectionsPagerAdapter);
            	}
            }
        });
        // 取り消しボタン　動作
        mCancelButton = (Button)findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Nothing chosen yet: the grid is hidden and the panel restored, while mStatus
            	// keeps its value.
            	if(instId == 0 && modeId == 0){
            		// 場所選択画面で取り消しの場合
                    mPageLayout.setVisibility(View.INVISIBLE);
                    /* TripTrace情報欄を表示 */
                    TripTraceInfo();
            	}else if(instId != 0 && modeId == 0){
            		// 移動手段選択画面で取り消しの場合
            		instId = 0;
                    // ステータス変更　場所選択画面へ
                    if(mStatus  == 2){
                    	mStatus  = 1;
                    }
                    TextView fragemnt_title = (TextView)findViewById(R.id.fragment_title);
                    fragemnt_title.setText("どこから出発しますか？");
            		Log.d("mStatus", "mStatus SectionsPagerAdapter mCancelButton!");
            		mSectionsPagerAdapter = new SectionsPagerAdapter(
            		getSupportFragmentManager());
            		mViewPager.setAdapter(mSectionsPagerAdapter);
            	}
            }
        });
  
    }
    private void alertDialogDisplay(String title, String mgs){
   	 // A simple informational dialog; its OK button and back/outside taps only close it.
   	 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
   	 alertDialogBuilder.setTitle(title);
   	 alertDialogBuilder.setMessage(mgs);
   	 alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
   	        public void onClick(DialogInterface dialog,int which) {
   	        	//　OK⇒何もしない
   	        }
   	    });
   	 alertDialogBuilder.setCancelable(true);
   	 AlertDialog alertDialog = alertDialogBuilder.create();
   	 alertDialog .show();// 表示
   }
	/* --- コールバック --- */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs after each connect from onResume and requests updates with REQUEST, delivered to
        // onLocationChanged.
        mLocationClient.requestLocationUpdates(REQUEST, this);  // LocationListener
    }
    @Override
    public void onDisconnected() {
    	// Intentionally left blank
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	// Intentionally left blank
    }
    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map perform its default my-location behaviour as well.
        return false;
    }
    // 【メッセージ表示】
    private void toastMsg(String msg){
		Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
    }
    /* --- /コールバック --- */

    @Override
	public void onLocationChanged(Location location) {
		// The fix is stored and the camera moved only while both providers are enabled; the panel
		// below is updated for every fix.
		if(setStartStatus()){
			if( location == null ) {
				mButton.setEnabled(false);
			} else {
				mButton.setEnabled(true);
			}
	        // Saving the fix lets the start button move past the "measuring" message.
	        mLocation = location;						//現在地を保存

			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()),zoomlevel);
			mMap.animateCamera(cu);
		}
		// Icon choice: a "gps" provider shows the GPS icon and "network" the network icon; any
		// other provider shows GPS only when speed is above 0.
		if (location.getProvider().equals("gps")) {
			mProviderIcon.setImageResource(R.drawable.gps);	//アイコン変更
		}else if (location.getProvider().equals("network")) {
			mProviderIcon.setImageResource(R.drawable.network); //アイコン変更
		}else if (location.getSpeed()>0) {
			mProviderIcon.setImageResource(R.drawable.gps);	//アイコン変更
		}else{
			mProviderIcon.setImageResource(R.drawable.network);	//アイコン変更
		}
		// 精度
		BigDecimal bi = new BigDecimal(location.getAccuracy());
		mAccuracy.setText("精度:" + bi.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()+" m");
		// 時速
		BigDecimal bs = new BigDecimal(location.getSpeed()*3.6);
		mSpeed.setText("速度:" + bs.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()+" km/h");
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

    // ★移動開始メッセージ
	public void tripCheckMsg(){
		// Looks up names by id in both lists; if several rows share an id, the last match wins,
		// and an unmatched id keeps the previous name.
		for (Map<String, Object> imap : instList) {
		if(Integer.parseInt((String) imap.get("id")) == instId){
			instName = (String) imap.get("name");
		}
		}
		for (Map<String, Object> mmap : modeList) {
		if(Integer.parseInt((String) mmap.get("id")) == modeId){
			modeName = (String) mmap.get("name");
		}
		}
  	    final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.drawable.icon);			// アイコン設定
        dlg.setTitle("移動の開始確認メッセージ");
        dlg.setMessage("移動を開始します。\nよろしいですか？\n\n" + "施設　　：" + instName + "\n" + "移動手段：" + modeName);
        // "Yes" starts the trip through Recording; "No" clears both choices and mStatus and
        // returns to the map view.
        dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	Log.d("tripCheckMsg","tripCheckMsg start!");
            	Recording();
            }
        }).setNeutralButton("いいえ", new DialogInterface.OnClickListener() {             
            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	Log.d("tripCheckMsg","tripCheckMsg stop!");
	            	mStatus = 0;
	            	instId = 0;
	            	modeId = 0;
	                mPageLayout.setVisibility(View.INVISIBLE); //移動手段画面を隠す
	                // TripTrace情報欄を表示
	                TripTraceInfo();
	            }
        });
        dlg.show();
    }

    public void resultIconNo(int ImageNo){
    }

    // サーバメンテナンス確認処理
    private boolean checkServerMaintenance(){
    	// True means starting is allowed; false only when the server replied "3".
    	boolean result = true;
	    String sumJson="";        		  //JSON作成用
	    ServerParams sp = new ServerParams();
	    sumJson = sp.AuthURI(account,password);
	    ServerConnection connection = new ServerConnection();
	    String data = null;
	    data = connection.PostData(sumJson, "getmaintenance");
	    // strCodeが3の場合サーバーメンテナンス中（応答が無い null は該当しない）
	    if("3".equals(data) == true)
	    	result = false;
		return result;
    }

    public void Recording() {
        // ベンチ計測
        long start = System.currentTimeMillis();
		String Tkey = null;
	     String sumJson="";        		  //JSON作成用
	     // An empty account or password skips the server call entirely, so Tkey stays null and no
	     // trip starts.
	     if (account.length() < 1          //空白を許さない
			|| password.length() < 1 ) {
	    		 Toast.makeText(this,"ユーザ認証に失敗しました。",Toast.LENGTH_SHORT).show();
	    } else {
		     ServerParams sp = new ServerParams();
		     sumJson = sp.AuthURI(account,password);
		     ServerConnection connection = new ServerConnection();
		     String data = null;
		     // The reply is expected to be a JSON array of objects with "id" and "gpssec"; the
		     // last element's values are kept.
		     data = connection.PostData(sumJson, "gettripidv2");
		     try {
		    	 // No reply (null) is read as an empty array.
		    	 JSONArray eventArray = new JSONArray(data != null ? data : "[]");
		    	 for (int i=0; i<eventArray.length(); i++) {
		    		 JSONObject jsonObject = eventArray.getJSONObject(i);
		    		 Tkey = jsonObject.getString("id");
		    		 gpsmax = jsonObject.getString("gpssec");
		    	 }
		     } catch (JSONException e) {
		    	 e.printStackTrace();
		     }
	    }
  	    // Everything below runs only when a trip id was received.
  	    if(Tkey != null){
  	    	Intent intent = new Intent(this, TripTraceActivity.class);
  	    	Date date1 = new Date();
  	    	// Quoted separators give timestamps such as 2000-01-31 08:05:09 in the default locale
  	    	// and time zone.
  	    	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
  	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	    	SharedPreferences.Editor e = prefs.edit();
  	    	// Keys written here form the starting state read later for the trip: trip id, GPS
  	    	// interval, start time, place id, first and current mode, mode icon and name, and the
  	    	// start coordinates.
  	    	e.putString("Tripid", Tkey);					//トリップID保存
  	    	e.putString("gpssec", gpsmax);				// GPS取得間隔保存
  	    	e.putString("Researchid", null);
  	    	e.putString("StartDate", sdf1.format(date1));	//日時をセット
  	    	e.putString("StartCode", String.valueOf(instId));		//施設IDを保存
  	    	// At the start, the first mode and the current mode are the same id.
  	    	e.putString("firstaccess", String.valueOf(modeId));	//開始時の移動手段
  	    	e.putString("access", String.valueOf(modeId));		//移動手段IDを保存
	    	e.putString("ModeIcon", String.valueOf(modeIcon));//移動手段アイコン
	    	e.putString("accessName", modeName);//移動手段名前保存
	    	e.putString("ChangeTime", sdf1.format(date1));	//移動手段変更時間保存
  	    	// 開始原点
    		Log.d("onLocationChanged", "onLocationChanged :mLocation:" + mLocation );
	    	e.putString("StartLat", Double.toString(mLocation.getLatitude()));	//緯度
	    	e.putString("StartLon", Double.toString(mLocation.getLongitude()));	//経度
	    	// The start provider is coded "1" for gps and "2" for anything else, unlike
	    	// StartInsert, which uses 0 for unknown providers.
	    	if (mLocation.getProvider().equals("gps")) {
		    	e.putString("StartProvider", "1");	//プロバイダー判定
	    		Log.d("StartProvider", "StartProvider is 1");
	    	}else{
		    	e.putString("StartProvider", "2");	//プロバイダー判定
	    		Log.d("StartProvider", "StartProvider is 2");
	    	}
	    	e.commit();
	    	// ベンチ計測
	        long stop = System.currentTimeMillis();
	        Log.d("time","time1111:"+(stop-start));
	        // The start point is written to the local gpsinfo table under the new trip id before
	        // the trace screen opens.
	        StartInsert(Tkey);
	    	intent.putExtra("Notification", true);
	    	// 現在のアクティビティーより上部にあるものを終了
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.setAction(Intent.ACTION_VIEW);
	    	startActivity(intent);
	    	finish();
	    }
    }
    // 開始地点をgpsinfoへ記録
    public void StartInsert(String tripid){
    	// 日付情報
		Date date1 = new Date();
	  	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
	  	String strDate1 = sdf1.format(date1);
	  	// プロパイダー情報
    	int strPro = 0;
    	if (mLocation.getProvider().equals("gps")) {
    		strPro = 1;
    	}else if (mLocation.getProvider().equals("network")) {
    		strPro = 2;
    	}
          ContentValues values = new ContentValues();
          values.put("f_tripid", tripid);
          values.put("f_time", strDate1);
          values.put("f_lat", Double.toString(mLocation.getLatitude()));
          values.put("f_lon", Double.toString(mLocation.getLongitude()));
          values.put("f_accuracy", mLocation.getAccuracy());
          values.put("f_altitude", mLocation.getAltitude());
          values.put("f_speed", mLocation.getSpeed());
          values.put("f_provider", strPro);	//ID型
          values.put("createtime", strDate1);		// 作成日付
          values.put("updatetime", strDate1);		// 更新日付
          values.put("enable", 1);		// 有効フラグ
          /**トランザクション開始**/
          SQLiteDatabase db = dbHelper.getWritableDatabase();
          // The single insert runs in a transaction; endTransaction commits only because
          // setTransactionSuccessful ran, and the database is closed either way.
          db.beginTransaction();
          long ret;
          try{
			  ret = db.insert("gpsinfo", null, values);
              db.setTransactionSuccessful();
          }finally{
        	  db.endTransaction();
        	  db.close();
          }
          // insert returns -1 on failure; the result is only logged, and Recording goes on to open
          // the trace screen regardless.
          if ( ret == -1 ){
        	  Log.d("LOG", "insert:失敗");
          } else {
        	  Log.d("LOG", "insert:成功");
          }
    }

	/**
	 * Refreshes the pager and restores the panel height that the start button set to 0; it assumes
	 * an adapter has already been set on mViewPager.
	 */
	public void TripTraceInfo() {
		mViewPager.getAdapter().notifyDataSetChanged();
        // GPS情報欄を元の高さに戻す
        ViewGroup.LayoutParams resize_param = mTripTraceInfo.getLayoutParams();
        resize_param.height = WC;
        mTripTraceInfo.setLayoutParams(resize_param);

	}

    /* ViewPager */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		// フラグメント位置を取得
		@Override
		public Fragment getItem(int position) {
			// Pages are numbered from 1 to match f_page, so position 0 becomes page 1.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// 表示するページ位置
			args.putInt(DummySectionFragment.ARG_SECTION_POSITION, position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		@Override //フラグメント数
		public int getCount() {
			// With mStatus 0 the pager has no pages; 1 uses the place page count, 2 the mode page
			// count.
			int pageCount = 0;
			if( mStatus  == 1){
				pageCount = mPgaeCountInst;
			}else if( mStatus  == 2){
				pageCount = mPgaeCountMode;
			}

			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence title = null;
			// Titles appear only when the current list spans more than one page, e.g. "Page 2" at
			// position 1; a single page has no title.
			if( mStatus  == 1){
				if(mPgaeCountInst != 1){
					title = "Page " + (position+1);
				}
			}else if( mStatus  == 2){
				if(mPgaeCountMode != 1){
					title = "Page " + (position+1);
				}
			}
			return title;
		}
	}

	/**
	 * Static so that the framework can re-create it (after a rotation, for example). It reads the
	 * lists and selection state of the activity it is attached to.
	 */
	public static class DummySectionFragment extends Fragment {
		public static final String ARG_SECTION_BLOCK_DATA = "section_block_data";
		public static final String ARG_SECTION_POSITION = "section_position";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
			// Reads the host activity's fields directly, so the lists must already be loaded by
			// onCreate before any page is created.
			final TripStartActivity a = (TripStartActivity) getActivity();
			Log.d("mStatus", "mStatus:" + a.mStatus);
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			// Nothing chosen shows places; a place chosen shows modes; if both are set the list
			// stays empty and no icons are bound.
			if(a.instId == 0 && a.modeId == 0){
				list = a.instList;
			}else if(a.instId != 0 && a.modeId == 0){
				list = a.modeList;
			}
			for(Map<String, Object> map:list){
				// The stored page is a String, so it is compared with the page number as text,
				// e.g. "2".
				if (map.get("page").equals(String.valueOf(getArguments().getInt(DummySectionFragment.ARG_SECTION_POSITION)))) {                      
					// Layout ids are built from the row and column, e.g. row 2 column 3 gives
					// "simg2_3" for the image and "name2_3" for its label; the icon column names a
					// drawable.
					String resName = "simg" + map.get("row") + "_" + map.get("col");
					String resIcon = (String)(map.get("icon"));
					String resIconName = "name" + map.get("row") + "_" + map.get("col");
					final int resId = getResources().getIdentifier(resName, "id", a.getPackageName());
					// StringType to IntType
					final int resIconDrawable = getResources().getIdentifier(resIcon, "drawable", a.getPackageName());
					final int resIconId = getResources().getIdentifier(resIconName, "id", a.getPackageName());
					imageClick(rootView, resId, resIconDrawable, resIconId, Integer.parseInt((String)map.get("id")), (String)map.get("name"));
				}
			}
			return rootView;
		}

        /**
         * Puts the icon in the image view and its name in the label, and wires the click that
         * advances selection based on mStatus.
         */
        private void imageClick(View rootView, Integer resimageId, Integer resource, Integer resiconid, int id, String value){
			final TripStartActivity a = (TripStartActivity) getActivity();
			ImageView imageView = (ImageView) rootView.findViewById(resimageId);
			imageView.setImageResource(resource);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In the place grid, a click stores the place, switches to the mode grid and
					// rebuilds the adapter; in the mode grid it stores the mode and its drawable
					// id and opens the confirmation dialog.
					if( a.mStatus  == 1){
						a.instId = id;
			            // ステータス移動手段画面へ
						a.mStatus  = 2;
		                TextView fragemnt_title = (TextView)a.findViewById(R.id.fragment_title);
		                fragemnt_title.setText("何で移動しますか？");
                		Log.d("mStatus", "mStatus SectionsPagerAdapter imageClick!");
                		a.mSectionsPagerAdapter = a.new SectionsPagerAdapter(
                		a.getSupportFragmentManager());
                        // ViewPagerのAdapterを移動手段画面へ
                		a.mViewPager.setAdapter(a.mSectionsPagerAdapter);
					}else if( a.mStatus  == 2){
						a.modeId = id;
						a.modeIcon = resource;
						a.tripCheckMsg();
					}

				}
			});
				TextView icon_name = (TextView)rootView.findViewById(resiconid);

				// Each "/" in the name starts a new line, e.g. "A/B" is shown on two lines.
				String s = value.replaceAll("/", "\n");

				icon_name.setGravity(Gravity.CENTER);					//センタリング
				icon_name.setHeight(80);
				icon_name.setText(s);
        }
	}
}
