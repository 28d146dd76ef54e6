/*
 * Shows the detail of one trip, taken from a server, as a list. On each resume with a live network
 * it shows a progress dialog and runs itself on a new thread: the thread reads the trip id from
 * the launching intent, asks the server for the row count, then fetches the trip's moving rows,
 * turns their codes into labels through the lookup maps built in onCreate, and stores them in a
 * TripClass. The adapter is set on the UI thread through handler, and a message to mhandler then
 * closes the dialog.
 */
package jp.jalberel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TimingLogger;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import jp.jalberel.adapter.DetailAdpter;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.ModeVer2Class;
import jp.jalberel.data.OBJClass;
import jp.jalberel.data.ObjectionVer2Class;
import jp.jalberel.data.PlaceClass;
import jp.jalberel.data.PlaceVer2Class;
import jp.jalberel.data.TripClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSDetailActivity extends Activity  implements Runnable {

	private String data;
	private String account;
	private String password;
	/**
	 * Code-to-label maps, filled once in onCreate and only read by ColectItem; a code missing from
	 * a map yields a null label.
	 */
	private HashMap<String, String > mMode;
	private HashMap<String, String> mPlace;
	private HashMap<String, String> mOBJ;
	private HashMap<String, String> mINST;
	private HashMap<String, String> mVEH;
	ModeVer2Class Mode ;
	PlaceClass Place ;
	OBJClass OBJ;
	PlaceVer2Class INST ;
	ObjectionVer2Class VEH ;

	private int RowsCount;
	private String f_id;
	private ProgressDialog progressDialog;
	private DetailAdpter adapter;
	private Handler handler = new Handler();
	private ListView lv;
	/**
	 * Next slot in trip for ColectItem to fill; it is not reset between fetches.
	 */
	private int tripIndex =0;
	private TripClass trip = new TripClass() ;
	HashMap<String,String> nodeItem = new HashMap<String,String>();
	HashMap<String,String> nodeItem2 = new HashMap<String,String>();
	ServerConnection sc = new ServerConnection();
	private ServerParams SB = new ServerParams();

	TimingLogger logger = new TimingLogger("TAG_TEST", "testTimingLogger");
	Calendar cal1 = Calendar.getInstance();
	Calendar cal2 = Calendar.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tripdetail);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing preference gives an empty string, which is still sent to the server as is.
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		Mode = new ModeVer2Class(this);
		mMode = Mode.getMode();
		Place = new PlaceClass(this);
		mPlace = Place.getMode();

		OBJ = new OBJClass(this);
		mOBJ = OBJ.getMode();
		INST = new PlaceVer2Class(this);
		mINST = INST.getMode();
		VEH= new ObjectionVer2Class(this);
		mVEH= VEH.getMode();


		Button back = (Button) findViewById(R.id.leftbtn);
		back.setBackgroundResource(R.drawable.custombutton);
		Button map = (Button) findViewById(R.id.rightbtn);
		map.setBackgroundResource(R.drawable.custombutton);

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("トリップデータ受信中・・・");
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new fetch thread starts on every resume, not only the first, so returning from the map
		// screen fetches again.
		if(isConnected(this)==false){
			Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
		}else{
			progressDialog.show();
			Thread t = new Thread(this);
			t.start();
		}
	}
/**
 * Created during construction on the UI thread, so handleMessage runs there and may dismiss the
 * dialog.
 */
private Handler mhandler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		if(msg.what==0){
			progressDialog.setProgress(100);
			progressDialog.dismiss();
		}
	}
};
	@Override
	public void run() {
		// The message is sent only after initDetail returns, so the dialog closes after the
		// adapter post has been queued.
		Message msg = new Message();
		initDetail();
		msg.what =0 ;
		mhandler.sendMessage(msg);
	}
	// サーバとの通信でデータをfetchする
	public void initDetail() {
		progressDialog.setProgress(20);
		//Intentのデータ取得
		Intent intent = getIntent();
		f_id= intent.getStringExtra("f_id");


		 RowsCount = TripRows();
		// The adapter receives twice the server count; for example, 3 joined rows give 6.
		RowsCount *=2;
		progressDialog.setProgress(40);
		ColectItem(this);

		progressDialog.setProgress(60);
		adapter = new DetailAdpter(this,RowsCount,trip);
		lv = (ListView) findViewById(R.id.listview);
		// ListView must be changed on the UI thread, so the adapter is set through handler rather
		// than from this worker thread.
		handler.post(new Runnable() {
			public void run() {
				lv.setAdapter(adapter);
			}
		});
		progressDialog.setProgress(80);
	}


	// データの総数
	public int TripRows() {
		int Count = 0;
		// A null id means no request is sent and the count stays 0.
		String tripId = tripIdLiteral();
		if (tripId == null) {
			return Count;
		}
		String Sql = "SELECT count(*) count FROM mt_trip tp LEFT JOIN mt_moving mv ON tp.f_id = mv.f_tripid "
				+"WHERE tp.f_enable = 1 and tp.f_id =  "+tripId+";";
		String json = SB.SQLBuilder(Sql, account, password);
		ServerConnection sc = new ServerConnection();
		data = sc.PostData(json, "getreqdata");
		if(data==null){
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				}
			});
			Count =0;
		}else{
			try {

				JSONArray eventArray = new JSONArray(data);
				// The count query returns one row, so the loop keeps that row's value; an empty
				// array leaves 0, and a parse error leaves whatever was read before it.
				for (int i = 0; i < eventArray.length(); i++) {
					Count = eventArray.getJSONObject(i).getInt("count");
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return Count;
	}

	/**
	 * Re-renders f_id as a parsed long, so only plain integer text goes into the SQL strings: " 42
	 * " becomes "42", while "4a" or a null extra gives null.
	 */
	private String tripIdLiteral() {
		try {
			return String.valueOf(Long.parseLong(f_id.trim()));
		} catch (NumberFormatException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	public void ColectItem(Context context) {
		String tripId = tripIdLiteral();
		if (tripId == null) {
			return;
		}
		String field = "tp.f_id tripid, tp.f_movegoal goal,tp.f_start_code start,tp.f_end_code end,";
		field+= "mv.f_move_access access,mv.f_move_change chan,mv.f_nextshisetsu next";
		String Sql = "SELECT " + field + " FROM mt_trip tp LEFT JOIN mt_moving mv ON tp.f_id = mv.f_tripid ";
		// Ordering by f_move_change sets which row is treated as first (departure) and last
		// (arrival) below.
		Sql +="WHERE tp.f_enable = 1 and tp.f_id = "+tripId+" order by mv.f_move_change";
		String json = SB.SQLBuilder(Sql, account, password);
		// the request body carries the credentials, so only the query is logged
		Log.d("json","json2202:"+Sql);
		ServerConnection sc = new ServerConnection();
		data = sc.PostData(json, "getreqdata");
		if(data==null){
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				}
			});
		}else{
			try {

				JSONArray eventArray = new JSONArray(data);
				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject jsonObject = eventArray.getJSONObject(i);
					nodeItem.put("chan", jsonObject.getString("chan"));
					nodeItem.put("goal", mVEH.get(jsonObject.getString("goal")));
					// A single-row result matches only this branch, so it is labelled as departure
					// and never as arrival.
					if(i==0){
						nodeItem.put("sub", "出発");
						nodeItem.put("next",mINST.get(jsonObject.getString("start")));
					}else if (i == eventArray.length() - 1 ) {
						nodeItem.put("sub", "到着");
						nodeItem
									.put("next", mINST.get(jsonObject.getString("end")));

					}else if(jsonObject.getString("next").equals("0")||jsonObject.getString("next").equals("-1")){
						nodeItem.put("sub",null);
						nodeItem.put("next","乗換");
					}else{
						nodeItem.put("sub",null);
						nodeItem.put("next",mINST.get(jsonObject.getString("next")));
					}
					// Access code "0" gets the stop-over label; any other code is looked up in the
					// mode map.
					if(jsonObject.getString("access").equals("0")){
						nodeItem.put("access", "立寄中");
					}else{
							nodeItem.put("access", mMode.get(jsonObject.getString("access")));
					}
					nodeItem.put("start", jsonObject.getString("start"));

					trip.setTrip(tripIndex, nodeItem);
					tripIndex++;
					// A fresh map follows each setTrip call so the next row does not write into
					// the map just stored.
					nodeItem = new HashMap<String,String>();

				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}


	// 戻るを押下する場合のイベント
	public void back(View view) {
		this.finish();
	}

	//　地図を押下する場合のイベント
	public void Map(View view) {

		Intent intent = new Intent(this,TripMapDetailActivity.class);
		// The same raw f_id extra is passed on, not the parsed form.
		intent.putExtra("f_id", f_id);
		startActivity(intent);
	}
	public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection, so it returns false instead of dereferencing
        // it.
        return networkInfo != null ? connectivityManager.getActiveNetworkInfo().isConnected() : false;
    }

}
