/*
 * Builds a settings screen in code and carries out what it offers: a public/private choice stored
 * under the shared preference key "public", a database refresh, deletion of stored trip rows, and
 * logout. The refresh starts only after the user confirms and a connected network is found. The
 * activity is itself the Runnable handed to a worker thread, whose run calls DBUpdate to fetch six
 * master tables from the server and rebuild them locally. Progress changes go back to the UI
 * thread through handler, and the outcome goes as a Message to mhandler, which shows a success or
 * failure dialog. The db field is shared by DBUpdate and run, so that a runtime failure partway
 * through can end the open transaction and close the connection.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the same instance can be given to a Thread for the refresh. Implements
 * the preference-change listener so the public setting's summary follows edits; that listener is
 * registered only between onResume and onPause.
 */
public class SettingActivity extends PreferenceActivity implements Runnable,SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Kept as a field because onSharedPreferenceChanged rewrites its summary after the user picks
	 * a value.
	 */
	ListPreference pubAcc;
	// Handler
    private Handler handler = new Handler();
    // ProgressDialog
    private ProgressDialog progressDialog;
    // 更新中のデータベース（失敗したときに閉じる）
    private SQLiteDatabase db;
	//DBチェック
	private boolean DB_CHECK;
	private String nickname="";
	private String email;
    private String birthday;
    private String sex;
    private String password;
    private String account;


	/**
	 * Reads the stored public flag and credentials from the default shared preferences before
	 * building the screen, so the first summary matches the stored value. The whole hierarchy is
	 * created in code, and each category is added to the screen before it gets its own items,
	 * because a category only has a preference manager once it is attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
	    String publicflg = prefs.getString("public", "0");
	    account=prefs.getString("account", "");
	    password=prefs.getString("password", "");

		PreferenceScreen pScreen = getPreferenceManager().createPreferenceScreen(SettingActivity.this);
		pScreen.setTitle("設定");
		this.setPreferenceScreen(pScreen);

		PreferenceCategory pCategory2 = new PreferenceCategory(SettingActivity.this);
		pCategory2.setTitle("コメント");
		pScreen.addPreference(pCategory2);

		//みんなに公開
		pubAcc = new ListPreference(SettingActivity.this);
		pubAcc.setKey("public");
		pubAcc.setTitle("みんなに公開");
		// Any stored value other than "0" is shown as public, so "1" and any unexpected value both
		// read 公開; onSharedPreferenceChanged repeats the same mapping.
		if(publicflg.equals("0")){
			publicflg = "非公開";
		}else{
			publicflg = "公開";
		}
		pubAcc.setSummary("現在の設定は『"+publicflg+"』になっています");
		// Entries and values pair by index: 公開 saves "1" and 非公開 saves "0". The default "0"
		// matches the fallback used above when the key is absent.
		pubAcc.setEntries(new String[] {"公開", "非公開"});
		pubAcc.setEntryValues(new String[] {"1", "0"});
		pubAcc.setDialogTitle("公開設定");
		pubAcc.setDefaultValue("0");
		pCategory2.addPreference(pubAcc);

		//トリップ
		PreferenceCategory pCategory4 = new PreferenceCategory(SettingActivity.this);
		pCategory4.setTitle("トリップ");
		pScreen.addPreference(pCategory4);

		Preference Dbupdate = new Preference(SettingActivity.this);
		Dbupdate.setTitle("データベースの更新");
		Dbupdate.setSummary("施設情報などのデータを更新します。");
		Dbupdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// Only opens a confirmation; the network check and the progress dialog follow only
			// when the user answers はい.
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
				alertDialogBuilder.setTitle("データ更新");
				alertDialogBuilder.setMessage("データ更新しますか？");
				alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// ProgressDialogの生成
				        progressDialog = new ProgressDialog(SettingActivity.this);
				        // The dialog lives in the field because DBUpdate and run update and
				        // dismiss it from the worker thread through handler. It is created even
				        // when no network is found, but in that case it is never shown.
				        progressDialog.setTitle("通信中");
				        progressDialog.setMessage("DBデータ更新中・・・");
				        progressDialog.setCancelable(false);
				        // A maximum of 100 matches the progress steps that DBUpdate posts, which
				        // end at 100.
				        progressDialog.setMax(100);
				        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        // With no active connected network, the update is not attempted and only
				        // an alert is shown.
				        if(!SettingActivity.isConnected(SettingActivity.this)){
				        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
							alertDialogBuilder.setTitle("接続が確認できません。");
							alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
							alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
				        }else{
							// The dialog is shown before the thread starts, so it is already
							// visible when DBUpdate's first progress post arrives; the thread runs
							// this activity's run method.
							progressDialog.show();
							Thread thread = new Thread(SettingActivity.this);
					        thread.start();
				        }
					}
				});
				alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				return false;
			}
		});
		pCategory4.addPreference(Dbupdate);

		Preference Dbdelete = new Preference(SettingActivity.this);
		Dbdelete.setTitle("未送信データの削除");
		Dbdelete.setSummary("トリップの再送がうまくいかない場合、以前のデータを削除して新規トリップを開始してください。");
		Dbdelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
				alertDialogBuilder.setTitle("確認");
				alertDialogBuilder.setMessage("端末内トリップデータを削除しますか？");
				alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// Runs TripDelete directly on the UI thread from the dialog callback.
						TripDelete();
					}
				});
				alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				return false;
			}
        });
		pCategory4.addPreference(Dbdelete);


		//ログアウト
		PreferenceCategory pCategory3 = new PreferenceCategory(SettingActivity.this);
		// The category title shows the stored account name, or just the label when the key is
		// absent.
		pCategory3.setTitle("ご利用中のユーザアカウント："+prefs.getString("account", ""));
		pScreen.addPreference(pCategory3);

		Preference logout= new Preference(SettingActivity.this);
		logout.setTitle("ログアウト");
		logout.setSummary("ご使用のアカウントからログアウトします。");
		logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
				alertDialogBuilder.setTitle("ログアウト");
				alertDialogBuilder.setMessage("ログアウトしますか？");
				alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// LogOutActivity is started before this activity finishes, so the settings
						// screen does not stay on the back stack.
						Intent intent = new Intent(SettingActivity.this, LogOutActivity.class);
						startActivity(intent);
						SettingActivity.this.finish();

					}
				});
				alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				return false;
			}
        });
		pCategory3.addPreference(logout);
	}

	/**
	 * Empties the trip, moving and gpsinfo tables by deleting every row (a null where clause) on
	 * the calling thread. Each table gets its own transaction on a freshly opened connection, so a
	 * failure on a later table leaves the earlier deletions committed. The local db hides the
	 * field of the same name, which only DBUpdate and run use.
	 */
	public void TripDelete(){
		//DB準備
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
			//tripテーブル削除
			db.beginTransaction();
			try {
					db.delete("trip", null, null);
					db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
				db.close();
			}
			//発着テーブル削除
			db = dbHelper.getWritableDatabase();
			// The previous finally closed the connection, so it is reopened before each following
			// table.
			db.beginTransaction();
			try {
					db.delete("moving", null, null);
					db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
				db.close();
			}
			//gpsinfoテーブル削除
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
					db.delete("gpsinfo", null, null);
					db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
				db.close();
			}
			// Shown only after all three deletes have returned without throwing.
			Toast.makeText(getApplicationContext(), " 端末内トリップデータを削除しました。", Toast.LENGTH_LONG).show();
	}

	/**
	 * Registers in onResume and unregisters in onPause, so the listener is paired with the
	 * foreground lifetime and the preferences do not keep calling this activity while it is
	 * paused.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

	 @Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	        // Reacts only to the "public" key. It rereads the value from the default shared
	        // preferences, maps "0" to 非公開 and anything else to 公開, and rewrites the summary.
	        if (key.equals("public")) {
	            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
	            String publicflg = sp.getString("public", "0");
	            if(publicflg.equals("0")){
	    			publicflg = "非公開";
	    		}else{
	    			publicflg = "公開";
	    		}
	            pubAcc.setSummary("現在の設定は『"+publicflg+"』になっています");
	        }
	    }

		 /**
		  * Runs on the worker thread and rebuilds six local tables from the server: mode_ver2,
		  * place, obj2, mode_place, place_ver2 and objection_ver2. For each table it sends a query
		  * through SQLBuilder and PostData, then, inside one transaction, drops the table,
		  * recreates it and inserts every row of the returned JSON array. A JSONException leaves
		  * the transaction unmarked, so endTransaction rolls back the drop, create and inserts
		  * together and the previous table remains. Returns true only when every array parsed and
		  * CheckTable passed.
		  */
		 public boolean DBUpdate()  {
			 // ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 // Every change to progressDialog is posted to handler, which was created with the
				 // activity on the UI thread, because this method runs off that thread.
				 progressDialog.setProgress(10);}});

			//DB準備
	    	DatabaseHelper dbHelper = new DatabaseHelper(this);
			// Stored in the field rather than a local so that run can end an open transaction and
			// close the connection if a RuntimeException escapes from here.
			db =dbHelper.getWritableDatabase();//DBの書き込み可能

			String sql;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
			// Credentials are read again here instead of using the fields set in onCreate; both
			// come from the same keys.
			String account=prefs.getString("account", "");
			String password=prefs.getString("password", "");

			ServerParams serverParams = new ServerParams();

			//現在日時
	    	Date date1 = new Date();
	    	// The quoted literals keep '-' and the space as plain text, giving year-month-day
	    	// hour:minute:second in the default time zone. One timestamp fills createtime and
	    	// updatetime for every row inserted in this run.
	    	SimpleDateFormat sdf1 = new  SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		    String dateString = sdf1.format(date1);
		    //取得したデータをすべて読み込めたか
		    boolean loaded = true;

			//mode_ver2(移動手段)
			String JSONObj = serverParams.SQLBuilder("select * from mt_mode_ver2",account,password);
			// loaded starts true and is cleared by any table whose response fails to parse. Later
			// tables are still processed, so one bad response does not stop the others.
			ServerConnection connection5 = new ServerConnection();
			// The request finishes before the transaction begins, so nothing is dropped until the
			// response is in hand.
			String response5 = connection5.PostData(JSONObj, "getreqdata");
		    //取得したデータを読み込めなかったときは元のテーブルに戻す
		    db.beginTransaction();
		    //mode_ver2テーブルDrop
		    sql="Drop table mode_ver2";
		    // Drop and create run inside the transaction just begun, so they are undone together
		    // with the inserts when it is not marked successful. Any SQL error here is a
		    // RuntimeException that leaves DBUpdate and is handled by the catch in run.
		    db.execSQL(sql);
		    //modetableの作成
			sql="";
			sql+="CREATE TABLE IF NOT EXISTS mode_ver2 (";
			sql+=" f_id integer primary key autoincrement";
			sql+=",f_page integer not null";
			sql+=",f_row integer not null";
			sql+=",f_col integer not null";
			sql+=",f_group integer not null";
			sql+=",f_gname text not null";
			sql+=",f_name text not null";
			sql+=",f_icon text not null";
			sql+=",createtime text";
			sql+=",updatetime text";
			sql+=",enable text";
			sql+=")";
			Log.d("SQL","mode_ver2:"+sql);
			db.execSQL(sql);

			// ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 // Progress rises by 7 twice per table, after the create and after the commit. It
				 // starts at 10, reaches 17 and 24 for mode_ver2 and 31 and 38 for place, and so
				 // on up to 94 after objection_ver2, which is 10 + 12 × 7.
				 progressDialog.setProgress(17);}});

			//データ取得とデータベース接続・更新
			try{
				JSONArray eventArray5 = new JSONArray(response5);
				for(int i = 0; i < eventArray5.length(); i++){
					JSONObject jsonObject = eventArray5.getJSONObject(i);
				    sql="insert into mode_ver2 (";
				    sql+="f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable)";
				    sql+="values";
				    sql+="(?,?,?,?,?,?,?,?,?,?,?);";
					// Every value is bound from getString, so numbers arrive as text and are
					// stored according to each column's declared affinity. A missing key throws
					// JSONException and rolls back the whole table. f_id comes from the server
					// instead of from autoincrement.
					db.execSQL(sql, new Object[]{jsonObject.getString("f_id"),
				    		jsonObject.getString("f_page"),
				    		jsonObject.getString("f_row"),
				    		jsonObject.getString("f_col"),
				    		jsonObject.getString("f_group"),
				    		jsonObject.getString("f_gname"),
				    		jsonObject.getString("f_name"),
				    		jsonObject.getString("f_icon"),
				    		dateString,
				    		dateString,
				    		jsonObject.getString("f_enable")});
					Log.d("sql","施設:"+i+"件目insert");
					Log.d("DB","乗り物:"+i+"件目insert");
				}
				// Reached only after every row is inserted; without this call, endTransaction
				// rolls the table back.
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace();
				loaded = false;
			} finally {
				// Ends this table's transaction whether or not parsing succeeded, so the next
				// table can begin its own.
				db.endTransaction();
			}
			// ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 progressDialog.setProgress(24);}});

			JSONObj = serverParams.SQLBuilder("select * from mt_place",account,password);
			// The same ServerConnection instance sends each of the remaining requests.
			String response = connection5.PostData(JSONObj, "getreqdata");
			//取得したデータを読み込めなかったときは元のテーブルに戻す
			db.beginTransaction();
			//placeテーブルDrop
		    sql="Drop table place";
		    db.execSQL(sql);
		    //placetableの作成
			sql="";
			sql+="CREATE TABLE IF NOT EXISTS place(";
			sql+=" f_id integer primary key autoincrement";
			sql+=",f_sort integer not null";
			sql+=",f_name text not null";
			sql+=",f_icon text";
			sql+=",f_parent integer";
			sql+=",createtime text";
			sql+=",updatetime text";
			sql+=",enable text";
			sql+=")";
			Log.d("SQL","place:"+sql);
			db.execSQL(sql);
			// ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 progressDialog.setProgress(31);}});

			//データ取得とデータベース接続・更新
			try{
				JSONArray eventArray = new JSONArray(response);
				for(int i = 0; i < eventArray.length(); i++){
					JSONObject jsonObject = eventArray.getJSONObject(i);
				    sql="insert into place (";
				    sql+="f_id,f_sort,f_name,f_icon,f_parent,createtime,updatetime,enable )";
				    sql+="values";
				    sql+="(?,?,?,?,?,?,?,?);";
					db.execSQL(sql, new Object[]{jsonObject.getString("f_id"),
				    		jsonObject.getString("f_sort"),
				    		jsonObject.getString("f_name"),
				    		jsonObject.getString("f_icon"),
				    		jsonObject.getString("f_parent"),
				    		dateString,
				    		dateString,
				    		jsonObject.getString("f_enable")});
					Log.d("sql","施設:"+i+"件目insert");
					Log.d("DB","施設:"+i+"件目insert");
				}
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace();
				loaded = false;
			} finally {
				db.endTransaction();
			}
			// ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 progressDialog.setProgress(38);}});

			//obj2枝分け
			JSONObj = serverParams.SQLBuilder("select * from mt_objection2",account,password);
			String response6 = connection5.PostData(JSONObj,"getreqdata");
			 //取得したデータを読み込めなかったときは元のテーブルに戻す
			 db.beginTransaction();
			 //obj2テーブルDrop
		    sql="Drop table obj2";
		    db.execSQL(sql);
		    //objtableの作成
			sql="";
			sql+="CREATE TABLE IF NOT EXISTS obj2(";
			sql+=" f_id integer primary key autoincrement";
			sql+=",f_sort integer not null";
			sql+=",f_obj_name text not null";
			sql+=",f_parent integer";
			sql+=",createtime text";
			sql+=",updatetime text";
			sql+=",enable text";
			sql+=")";
			Log.d("SQL","obj2:"+sql);
			db.execSQL(sql);
			// ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 progressDialog.setProgress(45);}});
				//各データを取得しデータベースに保存
				try{
					JSONArray eventArray6 = new JSONArray(response6);
					Log.d("DB","OBJsize:"+eventArray6.length());
					for(int i = 0; i < eventArray6.length(); i++){
						JSONObject jsonObject = eventArray6.getJSONObject(i);
						sql="insert into obj2 (";
						sql+="f_id,f_sort,f_obj_name,f_parent,createtime,updatetime,enable )";
						sql+="values";
						sql+="(?,?,?,?,?,?,?);";
						db.execSQL(sql, new Object[]{jsonObject.getString("f_id"),
								jsonObject.getString("f_sort"),
								jsonObject.getString("f_obj_name"),
								jsonObject.getString("f_parent"),
								dateString,
								dateString,
								jsonObject.getString("f_enable")});
						Log.d("sql",sql);
						Log.d("DB","目的:"+i+"件目insert");
					}
					db.setTransactionSuccessful();
				} catch (JSONException e) {
					e.printStackTrace();
					loaded = false;
				} finally {
					db.endTransaction();
				}
				// ProgressDialogの進捗状況を設定
				 handler.post(new Runnable(){public void run(){
					 progressDialog.setProgress(52);}});

			//mode_place
			String JSONObj7 = serverParams.SQLBuilder("select * from mt_mode_place",account,password);
			String response7 = connection5.PostData(JSONObj7, "getreqdata");
			//取得したデータを読み込めなかったときは元のテーブルに戻す
			db.beginTransaction();
			//mode_placeテーブルDrop
			sql="Drop table mode_place";
			db.execSQL(sql);
			//mode_placetableの作成
			sql="CREATE TABLE IF NOT EXISTS mode_place ( f_id integer primary key autoincrement,f_researchid text,f_modeid text,f_placeid text,createtime text,updatetime text,enable integer)";
			// Unlike the other tables, enable is an integer here and is not read from the server:
			// the insert below writes the literal 1 for every row.
			db.execSQL(sql);

			// ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 progressDialog.setProgress(59);}});

			//データ取得とデータベース接続・更新
			try{
				JSONArray eventArray7 = new JSONArray(response7);
				for(int i = 0; i < eventArray7.length(); i++){
					JSONObject jsonObject7 = eventArray7.getJSONObject(i);
				    sql="insert into mode_place (";
				    sql+="f_id,f_researchid,f_modeid,f_placeid,createtime,updatetime,enable )";
				    sql+="values";
				    // Only six placeholders are used; the seventh column gets the constant 1, so
				    // the bound array has six values.
				    sql+="(?,?,?,?,?,?,1);";
					db.execSQL(sql, new Object[]{jsonObject7.getString("f_id"),
				    		jsonObject7.getString("f_researchid"),
				    		jsonObject7.getString("f_modeid"),
				    		jsonObject7.getString("f_placeid"),
				    		dateString,
				    		dateString});
					Log.d("DB","施設-手段:"+i+"件目insert");
				}
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace();
				loaded = false;
			} finally {
				db.endTransaction();
			}
			// ProgressDialogの進捗状況を設定
			 handler.post(new Runnable(){public void run(){
				 progressDialog.setProgress(66);}});

			//施設データ取得(どこへ? ver2.0)
				String JSONObjPlace2 = serverParams.SQLBuilder("select * from mt_place_ver2",account,password);
				String response3 = connection5.PostData(JSONObjPlace2,"getreqdata");
			 //取得したデータを読み込めなかったときは元のテーブルに戻す
			 db.beginTransaction();
			 //施設更新(ver2)
			   sql="Drop table place_ver2";
			   db.execSQL(sql);
			   //施設テーブルの作成(どこへ?での施設)
				sql="";
				sql+="CREATE TABLE IF NOT EXISTS place_ver2(";
				sql+=" f_id integer primary key autoincrement";
				sql+=",f_page integer not null";
				sql+=",f_row integer not null";
				sql+=",f_col integer not null";
				sql+=",f_group integer not null";
				sql+=",f_gname text not null";
				sql+=",f_name text not null";
				sql+=",f_icon text";
				sql+=",createtime text";
				sql+=",updatetime text";
				sql+=",enable text";
				sql+=")";
				db.execSQL(sql);
				// ProgressDialogの進捗状況を設定
				 handler.post(new Runnable(){public void run(){
					 progressDialog.setProgress(73);}});
				//各データを取得しデータベースに保存
				try{
					JSONArray eventArray3 = new JSONArray(response3);
					for(int i = 0; i < eventArray3.length(); i++){
						JSONObject jsonObject = eventArray3.getJSONObject(i);
						sql="insert into place_ver2 (";
						sql+="f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
						sql+="values";
						sql+="(?,?,?,?,?,?,?,?,?,?,?);";
						db.execSQL(sql, new Object[]{jsonObject.getString("f_id"),
								jsonObject.getString("f_page"),
								jsonObject.getString("f_row"),
								jsonObject.getString("f_col"),
								jsonObject.getString("f_group"),
								jsonObject.getString("f_gname"),
								jsonObject.getString("f_name"),
								jsonObject.getString("f_icon"),
								dateString,
								dateString,
								jsonObject.getString("f_enable")});
						Log.d("DB","施設Ver2.0:"+i+"件目insert");
					}
					db.setTransactionSuccessful();
				} catch (JSONException e) {
					e.printStackTrace();
					loaded = false;
				} finally {
					db.endTransaction();
				}

				// ProgressDialogの進捗状況を設定
				 handler.post(new Runnable(){public void run(){
					 progressDialog.setProgress(80);}});
			//目的データ取得(どうして? ver2.0)
				String JSONObjObjection2 = serverParams.SQLBuilder("select * from mt_objection_ver2",account,password);
				String responseO2 = connection5.PostData(JSONObjObjection2,"getreqdata");
				//取得したデータを読み込めなかったときは元のテーブルに戻す
				db.beginTransaction();
				//目的更新(どうして?)
				sql="Drop table objection_ver2";
				db.execSQL(sql);
				//目的テーブルの作成
					sql="";
					sql+="CREATE TABLE IF NOT EXISTS objection_ver2(";
					sql+=" f_id integer primary key autoincrement";
					sql+=",f_page integer not null";
					sql+=",f_row integer not null";
					sql+=",f_col integer not null";
					sql+=",f_group integer not null";
					sql+=",f_gname text not null";
					sql+=",f_name text not null";
					sql+=",f_icon text";
					sql+=",createtime text";
					sql+=",updatetime text";
					sql+=",enable text";
					sql+=")";
					db.execSQL(sql);

					// ProgressDialogの進捗状況を設定
					 handler.post(new Runnable(){public void run(){
						 progressDialog.setProgress(87);}});

				//各データを取得しデータベースに保存
				try{
					JSONArray eventArrayO2 = new JSONArray(responseO2);
					for(int i = 0; i < eventArrayO2.length(); i++){
						JSONObject jsonObject = eventArrayO2.getJSONObject(i);
						sql="insert into objection_ver2 (";
						sql+="f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
						sql+="values";
						sql+="(?,?,?,?,?,?,?,?,?,?,?);";
						db.execSQL(sql, new Object[]{jsonObject.getString("f_id"),
								jsonObject.getString("f_page"),
								jsonObject.getString("f_row"),
								jsonObject.getString("f_col"),
								jsonObject.getString("f_group"),
								jsonObject.getString("f_gname"),
								jsonObject.getString("f_name"),
								jsonObject.getString("f_icon"),
								dateString,
								dateString,
								jsonObject.getString("f_enable")});
						Log.d("DB","目的Ver2.0:"+i+"件目insert");
					}
					db.setTransactionSuccessful();
				} catch (JSONException e) {
					e.printStackTrace();
					loaded = false;
				} finally {
					db.endTransaction();
				}

				// ProgressDialogの進捗状況を設定
				 handler.post(new Runnable(){public void run(){
					 progressDialog.setProgress(94);}});

				//DBチェック
				DatabaseHelper DBO = new DatabaseHelper(this,account,password);
				// A second helper, built with the credentials, makes the final check. Only a pass
				// writes DBCHECK=true to the shared preferences; a failure sets DB_CHECK to false
				// without changing the stored flag.
				if(DBO.CheckTable(this)){
					//チェックテーブルをSharedPreferenceに保存
					Log.d("FLG","FLG:OK");
					SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
					e.putBoolean("DBCHECK", true);
					e.commit();
					DB_CHECK=true;
				}else{
					Log.d("FLG","FLG:NG");
					DB_CHECK=false;
				}
				//接続を閉じる
				db.close();
				 // The connection is closed before this final post, whatever the check returned;
				 // the catch in run skips closing when isOpen is already false.
				 handler.post(new Runnable(){public void run(){
					 progressDialog.setProgress(100);
					 progressDialog.dismiss();}});
			// Example: if all six arrays parsed but CheckTable fails, the result is false && true
			// = false, and run sends what=1.
			return DB_CHECK && loaded;
		}


		/**
		 * Entry point of the worker thread. Maps DBUpdate's result to msg.what 0 for success or 1
		 * for failure, and sends the message to mhandler on both the normal path and after a
		 * RuntimeException.
		 */
		public void run() {
			Message msg = new Message();
			try{
				if(DBUpdate()){
				   msg.what = 0;
				}else{
				   msg.what = 1;
				}
			}catch(RuntimeException e){
				//サーバに届かないときなど：失敗を知らせ、進捗ダイアログを閉じる
				e.printStackTrace();
				msg.what = 1;
				//途中のトランザクションを戻し、データベースを閉じる
				if(db != null && db.isOpen()){
					// endTransaction without setTransactionSuccessful rolls back the table being
					// rebuilt, restoring its previous contents, before the connection closes.
					if(db.inTransaction()){
						db.endTransaction();
					}
					db.close();
				}
				// The exception skipped DBUpdate's own dismiss, so the dismiss is posted here
				// instead.
				handler.post(new Runnable(){public void run(){
					progressDialog.dismiss();}});
			}
			mhandler.sendMessage(msg);
		}
		/**
		 * Created during field initialisation together with the activity on the UI thread, so
		 * handleMessage runs there and may show dialogs. A what of 0 shows the success dialog; any
		 * other value shows the failure one.
		 */
		private Handler mhandler = new Handler(){
		    public void handleMessage(Message msg){
		        if (msg.what==0){
		        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
	    			alertDialogBuilder.setTitle("確認");
	    			alertDialogBuilder.setMessage("DBを更新しました。");
	    			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
	    			alertDialogBuilder.setCancelable(true);
	    			AlertDialog alertDialog = alertDialogBuilder.create();
	    			alertDialog.show();
		        }else{
		        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
	    			alertDialogBuilder.setTitle("確認");
	    			alertDialogBuilder.setMessage("DB更新に失敗しました。後ほどもう一度実行して下さい。");
	    			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
	    			alertDialogBuilder.setCancelable(true);
	    			AlertDialog alertDialog = alertDialogBuilder.create();
	    			alertDialog.show();
		        }
		    }
		};

		/**
		 * Static so the click listener can call it with the activity as context. Returns false
		 * when there is no active network; otherwise it fetches the active network again and
		 * returns whether it is connected.
		 */
		public static boolean isConnected(Context context) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null){
				return cm.getActiveNetworkInfo().isConnected();	// 接続を確認
			}else{
				return false;		// 接続なし
			}
		}

		/**
		 * Builds the same no-connection alert that the refresh listener shows inline, with a
		 * single OK button that only closes it.
		 */
		private void NetworkDialog(){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("接続が確認できません。");
			alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
}
