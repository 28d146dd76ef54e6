/*
 * Creates and fills the local SQLite database GPSLogger. On first creation, onCreate makes the
 * trip, GPS point, movement, photo comment and master tables. It fills each master table by
 * sending a SELECT, built by ServerParams with the stored account and password, to the server's
 * getreqdata endpoint and inserting every object of the returned JSON array. CheckTable later
 * recreates and refills mode_ver2, place_ver2 or objection_ver2 if one is missing, then compares
 * server and local row counts. Credentials, the last server reply and the import timestamp live in
 * fields shared by both paths, so the constructor chosen decides which credentials every server
 * query carries.
 */
package jp.jalberel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPSLogger データベースへアクセスするクラス。
 *
 */

public class DatabaseHelper extends SQLiteOpenHelper {
		SQLiteDatabase db;
		HashMap<String, String> nodeItem = new HashMap<String, String>();

		/**
		 * Created fresh at the start of onCreate; CheckTable builds its own local instance instead
		 * of using this one.
		 */
		ServerParams serverParams;
		/**
		 * Raw reply of the latest server query; onCreate and CheckTable both overwrite it on each
		 * request, so it only ever holds the newest reply.
		 */
		String data;

		/**
		 * Name and version are handed to SQLiteOpenHelper by every constructor, so all instances
		 * open the same file.
		 */
		private static final String DB_NAME = "GPSLogger";
		/**
		 * SQLiteOpenHelper compares this with the version stored in the file; because onUpgrade
		 * does nothing, raising it would not change the schema of an existing file.
		 */
		public static final int DB_VER = 1;

		/**
		 * Needed by onCreate to reach the default SharedPreferences.
		 */
		private Context mContext;
		/**
		 * Import timestamp written into createtime and updatetime of every downloaded row; only
		 * onCreate assigns it, on the instance whose onCreate ran.
		 */
		private String dateString;
		/**
		 * Sent with every server query; the single-argument constructor leaves both this and
		 * password null.
		 */
		private String account;
		private String password;


		/**
		 * Leaves account and password null, so any server query this instance builds passes null
		 * credentials to SQLBuilder.
		 */
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VER);
			mContext = context;
		}

		public DatabaseHelper(Context context, String acc, String pass) {
			super(context, DB_NAME, null, DB_VER);
			mContext = context;
			account = acc;
			password = pass;
		}

		/**
		 * Both keys must be present: a missing key makes get return null and toString throw
		 * NullPointerException. Values of any type are accepted because only toString is used.
		 */
		public DatabaseHelper(Context context,  HashMap<String, Object> pref) {
			super(context, DB_NAME, null, DB_VER);
			mContext = context;
			account = pref.get("account").toString();
			password = pref.get("password").toString();
		}





		/**
		 * SQLiteOpenHelper calls this only when the database file does not exist yet, inside the
		 * first getWritableDatabase or getReadableDatabase call, so that call blocks until every
		 * download below finishes. An exception that escapes rolls back the whole creation and it
		 * runs again on the next open; a caught JSONException instead keeps whatever rows were
		 * already inserted.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			serverParams = new ServerParams();

			// The build ID and device model are stored under the keys ID and Hard each time the
			// database is created; commit writes them synchronously before table creation starts.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			pref.edit().putString("ID", Build.ID).commit();
			pref.edit().putString("Hard", Build.MODEL).commit();

			String sql = "";
			sql += "CREATE TABLE IF NOT EXISTS trip (";
			sql += "f_id integer primary key autoincrement";				////トリップID
			sql += ",f_researchid text";			////調査ID
			sql += ",f_movegoal text";			//// 移動目的
			sql += ",f_start_date text";						//// ログ収集初回日時
			sql += ",f_start_code text";						//// 初回日時の通し番号
			sql += ",f_end_date text";						//// ログ収集終了日時
			sql += ",f_end_code text";						//// 終了日時の通し番号
			sql += ",f_android_ios integer";						//// Android:0/iOS:1
			sql += ",f_os text";					//// Android OSバージョン
			sql += ",f_appversion integer";					//// アプリバージョン
			sql += ",f_carrier text";					//// "casual","carrier"
			sql += ",createtime text";
			sql += ",updatetime text";
			sql += ",enable integer";

			sql += ")";
			Log.d("SQL", "trip:" + sql);
			db.execSQL(sql);

			// One timestamp is taken before any import, so all rows downloaded in this run share
			// the same createtime and updatetime.
			Date date = new Date();
			// The quoted dash and space are literals, giving fixed-width yyyy-MM-dd HH:mm:ss text
			// in the default time zone, which also sorts correctly as text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
			dateString = sdf.format(date);

			sql = "";
			sql += "CREATE TABLE IF NOT EXISTS gpsinfo (";
			sql += " f_id integer primary key autoincrement";				////主キー
			// GPS points refer to a trip only through this text id; no foreign key is declared, so
			// the link is kept solely by the code that writes the rows.
			sql += ",f_tripid text not null";			//// トリップID
			sql += ",f_time text";		////　GPSのUnix時間
			sql += ",f_lat REAL";				////　GPSのLatitude
			sql += ",f_lon REAL";				////　GPSのLongitude
			sql += ",f_accuracy text";						////　精度
			sql += ",f_altitude text";						////　標高
			sql += ",f_speed text";						////　速度
			sql += ",f_provider integer";						////　0:software or 1:hardware
			sql += ",createtime text";
			sql += ",updatetime text";
			sql += ",enable integer";
			sql += ")";
			Log.d("SQL", "gpsinfo:" + sql);
			db.execSQL(sql);


			sql = "";
			sql += "CREATE TABLE IF NOT EXISTS moving (";
			sql += " f_id integer primary key autoincrement";				////主キー
			sql += ",f_tripid text not null";
			sql += ",f_move_access integer";
			sql += ",f_move_change text"; ////　推定移動目的ID
			sql += ",f_nextshisetsu text";
			sql += ",createtime text";
			sql += ",updatetime text";
			sql += ",enable integer";
			sql += ")";
			Log.d("SQL", "moving:" + sql);
			db.execSQL(sql);

			sql = "";
			// mode_ver2, place_ver2 and objection_ver2 share one page, row, column and group
			// layout; of the three, only mode_ver2 requires f_icon to be non-null.
			sql += "CREATE TABLE IF NOT EXISTS mode_ver2 (";
			sql += " f_id integer primary key autoincrement";				//// ID
			sql += ",f_page integer not null";					// ページ（タブ）
			sql += ",f_row integer not null";						// 段
			sql += ",f_col integer not null";						// 列
			sql += ",f_group integer not null";					// グループ
			sql += ",f_gname text not null";			//// グループ名称
			sql += ",f_name text not null";             //// ボタン表示名称
			sql += ",f_icon text not null";			//// ボタン画像名称
			sql += ",createtime text";						////　データ作成・収信日時
			sql += ",updatetime text";
			sql += ",enable text";
			sql += ")";
			Log.d("SQL", "mode_ver2:" + sql);
			db.execSQL(sql);

			// The request is built from the SELECT text and the credentials; the ServerConnection
			// created next is reused for every later download in this method.
			String json = serverParams.SQLBuilder("select * from mt_mode_ver2", account, password);
			ServerConnection sc = new ServerConnection();
			data = sc.PostData(json, "getreqdata");
			Log.d("DataBese", "DataBese:" + data);
			JSONArray eventArray;
			try {
				// No reply (server unreachable) leaves the table empty instead of aborting the creation.
				eventArray = new JSONArray(data != null ? data : "[]");
				// Each array element must be an object whose keys match the column names, with
				// f_enable feeding the enable column.
				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject cur = eventArray.getJSONObject(i); // 1件分取出し
					// Values go to the ? placeholders rather than into the SQL text, so quotes
					// inside names do not break the statement.
					sql = "insert into mode_ver2 (";
					sql += "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
					sql += "values";
					sql += "(?,?,?,?,?,?,?,?,?,?,?);";

					// Every value is bound as a string; SQLite's integer affinity stores numeric
					// strings in the integer columns as numbers. The server's f_id is kept as the
					// primary key, so a repeated id raises a constraint error, an SQLException
					// that the JSONException catch below does not handle.
					db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_page"), cur.getString("f_row"),
							cur.getString("f_col"), cur.getString("f_group"), cur.getString("f_gname"),
							cur.getString("f_name"), cur.getString("f_icon"), dateString, dateString, cur.getString("f_enable") });
					Log.d("DB", "乗り物:" + i + "件目insert");
				}

			} catch (JSONException e) {
				// A missing key or a reply that is not a JSON array ends up here: rows inserted
				// before the failure stay, the rest of this table is skipped, and creation
				// continues with the next table.
				e.printStackTrace();
			}

			sql = "";
			sql += "CREATE TABLE IF NOT EXISTS place_ver2 (";
			sql += " f_id integer primary key autoincrement";				//// ID
			sql += ",f_page integer not null";					// ページ（タブ）
			sql += ",f_row integer not null";						// 段
			sql += ",f_col integer not null";						// 列
			sql += ",f_group integer not null";					// グループ
			sql += ",f_gname text not null";			//// グループ名称
			sql += ",f_name text not null";             //// ボタン表示名称
			sql += ",f_icon text";			//// ボタン画像名称
			sql += ",createtime text";						////　データ作成・収信日時
			sql += ",updatetime text";
			sql += ",enable text";
			sql += ")";
			Log.d("SQL", "place_ver2:" + sql);
			db.execSQL(sql);
			// The institution view is a live alias of place_ver2, so the rows imported just below
			// are visible through it as well.
			db.execSQL("CREATE VIEW IF NOT EXISTS institution AS SELECT * FROM place_ver2");	//// InstitutionActivityの施設

			json = serverParams.SQLBuilder("select * from mt_place_ver2", account, password);
			data = sc.PostData(json, "getreqdata");
			Log.d("DataBese", "DataBese:" + data);

			JSONArray array_post;
			try {
				array_post = new JSONArray(data != null ? data : "[]");
				for (int i = 0; i < array_post.length(); i++) {
					JSONObject cur = array_post.getJSONObject(i); // 1件分取出し
					sql = "insert into place_ver2 (";
					sql += "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
					sql += "values";
					sql += "(?,?,?,?,?,?,?,?,?,?,?);";

					db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_page"), cur.getString("f_row"),
							cur.getString("f_col"), cur.getString("f_group"), cur.getString("f_gname"),
							cur.getString("f_name"), cur.getString("f_icon"), dateString, dateString, cur.getString("f_enable") });
					Log.d("DB", "施設:" + i + "件目insert");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sql = "";
			// place and obj2 are flat lists with an f_sort number and an f_parent link instead of
			// the page, row and column layout.
			sql += "CREATE TABLE IF NOT EXISTS place(";
			sql += " f_id integer primary key autoincrement";
			sql += ",f_sort integer not null";
			sql += ",f_name text not null";
			sql += ",f_icon text";
			sql += ",f_parent integer";			// 親
			sql += ",createtime text";
			sql += ",updatetime text";
			sql += ",enable text";
			sql += ")";
			Log.d("SQL", "place:" + sql);
			db.execSQL(sql);

			//施設マスタ作成処理
			json = serverParams.SQLBuilder("select * from mt_place", account, password);
			data = sc.PostData(json, "getreqdata");
			JSONArray array_place;
			try {
				array_place = new JSONArray(data != null ? data : "[]");
				for (int i = 0; i < array_place.length(); i++) {
					JSONObject cur = array_place.getJSONObject(i); // 1件分取出し
					sql = "insert into place (";
					sql += "f_id,f_sort,f_name,f_icon,f_parent,createtime,updatetime,enable )";
					sql += "values";
					sql += "(?,?,?,?,?,?,?,?);";

					// f_icon and f_parent must both be present in each server object; a row
					// lacking either key ends this table's import through the catch below.
					db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_sort"), cur.getString("f_name"),
							cur.getString("f_icon"), cur.getString("f_parent"), dateString, dateString, cur.getString("f_enable") });
					Log.d("DB", "施設:" + i + "件目insert");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sql = "";
			sql += "CREATE TABLE IF NOT EXISTS obj2(";
			sql += " f_id integer primary key autoincrement";
			sql += ",f_sort integer not null";
			sql += ",f_obj_name text not null";
			sql += ",f_parent integer";			// 親
			sql += ",createtime text";
			sql += ",updatetime text";
			sql += ",enable text";
			sql += ")";
			Log.d("SQL", "obj2:" + sql);
			db.execSQL(sql);

			//目的マスタ作成文
			json = serverParams.SQLBuilder("select * from mt_objection2", account, password);
			// The server's mt_objection2 feeds the local obj2 table, and its f_obj_name key fills
			// the column of the same name.
			data = sc.PostData(json, "getreqdata");

			JSONArray array_obj2;
			try {
				array_obj2 = new JSONArray(data != null ? data : "[]");
				for (int i = 0; i < array_obj2.length(); i++) {
					JSONObject cur = array_obj2.getJSONObject(i); // 1件分取出し
					sql = "insert into obj2 (";
					sql += "f_id,f_sort,f_obj_name,f_parent,createtime,updatetime,enable )";
					sql += "values";
					sql += "(?,?,?,?,?,?,?);";

					db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_sort"), cur.getString("f_obj_name"),
							cur.getString("f_parent"), dateString, dateString, cur.getString("f_enable") });
					Log.d("DB", "目的:" + i + "件目insert");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sql = "";
			sql += "CREATE TABLE IF NOT EXISTS objection_ver2(";
			sql += " f_id integer primary key autoincrement";				//// ID
			sql += ",f_page integer not null";					// ページ（タブ）
			sql += ",f_row integer not null";						// 段
			sql += ",f_col integer not null";						// 列
			sql += ",f_group integer not null";					// グループ
			sql += ",f_gname text not null";			//// グループ名称
			sql += ",f_name text not null";             //// ボタン表示名称
			sql += ",f_icon text";			//// ボタン画像名称
			sql += ",createtime text";						////　データ作成・収信日時
			sql += ",updatetime text";
			sql += ",enable text";
			sql += ")";
			Log.d("SQL", "objection_ver2:" + sql);
			db.execSQL(sql);

			json = serverParams.SQLBuilder("select * from mt_objection_ver2", account, password);
			data = sc.PostData(json, "getreqdata");
			Log.d("DataBese", "DataBese:" + data);

			JSONArray array_post2;
			try {
				array_post2 = new JSONArray(data != null ? data : "[]");
				for (int i = 0; i < array_post2.length(); i++) {
					JSONObject cur = array_post2.getJSONObject(i); // 1件分取出し
					sql = "insert into objection_ver2 (";
					sql += "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
					sql += "values";
					sql += "(?,?,?,?,?,?,?,?,?,?,?);";

					db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_page"), cur.getString("f_row"),
							cur.getString("f_col"), cur.getString("f_group"), cur.getString("f_gname"),
							cur.getString("f_name"), cur.getString("f_icon"), dateString, dateString, cur.getString("f_enable") });
					Log.d("DB", "目的:" + i + "件目insert");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}




			sql = "";
			// photo_comment gets no download here, so it always starts empty.
			sql += "CREATE TABLE IF NOT EXISTS photo_comment (";
			sql += " f_id integer primary key autoincrement";				////primary key
			sql += ",f_tripid text";    //// トリップID
			sql += ",f_account text";        //// アカウント
			sql += ",f_datetime text";            //// 日時
			sql += ",f_lat REAL";                //// 緯度
			sql += ",f_lon REAL";                //// 経度
			sql += ",f_comment text";               //// コメント
			sql += ",f_photo text";                 //// 写真パス
			sql += ",f_place text";
			sql += ",f_photobase text";
			sql += ",createtime text";
			sql += ",updatetime text";
			sql += ",enable integer";
			sql += ")";
			Log.d("SQL", "photo_comment:" + sql);
			db.execSQL(sql);

			// Written as one statement, unlike the tables above; each imported row holds an
			// f_researchid, f_modeid and f_placeid taken from mt_mode_place.
			sql = "CREATE TABLE IF NOT EXISTS mode_place ( f_id integer primary key autoincrement,f_researchid text,f_modeid text,f_placeid text,createtime text,updatetime text,enable integer)";
			db.execSQL(sql);

			json = serverParams.SQLBuilder("select * from mt_mode_place", account, password);
			data = sc.PostData(json, "getreqdata");
			JSONArray array_mode_place;
			try {
				array_mode_place = new JSONArray(data != null ? data : "[]");
				for (int i = 0; i < array_mode_place.length(); i++) {
					JSONObject cur = array_mode_place.getJSONObject(i); // 1件分取出し
					sql = "insert into mode_place (";
					sql += "f_id,f_researchid,f_modeid,f_placeid,createtime,updatetime,enable )";
					sql += "values";
					// enable is fixed at 1 for every imported row, so only six values are bound
					// and the server's f_enable is never read for this table.
					sql += "(?,?,?,?,?,?,1);";

					db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_researchid"), cur.getString("f_modeid"),
							cur.getString("f_placeid"), dateString, dateString });
					Log.d("DB", "施設-手段:" + i + "件目insert");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Runs only when DB_VER exceeds the version stored in the file; it changes nothing, so
		 * existing installs get missing master tables only through CheckTable.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}


	/**
	 * テーブルの存在確認（無いテーブルは作成してサーバから取り込む）
	 *
	 * @param mCon コンテキスト
	 * @return サーバとローカルの件数がすべて一致すればtrue
	 */
	public boolean CheckTable ( Context mCon ) {

		int Mcount_server = 0;
		int Pcount_server = 0;
		int Ocount_server = 0;
		int MPcount_server = 0;
		int Icount_server = 0;
		int Vcount_server = 0;

		int Mcount_local = 0;
		int Pcount_local = 0;
		int Ocount_local = 0;
		int MPcount_local = 0;
		int Icount_local = 0;
		int Vcount_local = 0;

		// A second helper opens the file with this object's credentials; if the file does not
		// exist yet, that first getWritableDatabase runs onCreate on the helper, downloading every
		// master table before the checks below.
		DatabaseHelper dbhelper = new DatabaseHelper(mCon, account, password);
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		ServerParams serverParams = new ServerParams();
		// count(*) is aliased to count, so the reply object carries the number under the key
		// count.
		String json = serverParams.SQLBuilder("select count(*) count from mt_mode_ver2", account, password);
		Log.d("json", "json:" + json);
		ServerConnection sc = new ServerConnection();
		data = sc.PostData(json, "getreqdata");
		Log.d("DataBase", "dataCheck:" + json);
		JSONArray array_post;

		try {
			// A null reply skips parsing and leaves the server count at 0.
			if(data!=null) {
				array_post = new JSONArray(data);
				for (int i = 0; i < array_post.length(); i++) {
					JSONObject cur = array_post.getJSONObject(i); // 1件分取出し
					// For a reply of [{"count":"12"}], Mcount_server becomes 12; if several
					// objects came back, the last one wins. A non-numeric count throws
					// NumberFormatException, which is not caught and leaves the method.
					Mcount_server = Integer.parseInt(cur.getString("count"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json = serverParams.SQLBuilder("select count(*) count from mt_place_ver2", account, password);
		data = sc.PostData(json, "getreqdata");

		try {
			if(data!=null) {
				array_post = new JSONArray(data);
				for (int i = 0; i < array_post.length(); i++) {
					JSONObject cur = array_post.getJSONObject(i); // 1件分取出し
					Icount_server = Integer.parseInt(cur.getString("count"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		json = serverParams.SQLBuilder("select count(*) count from mt_objection_ver2", account, password);
		data = sc.PostData(json, "getreqdata");

		try {
			if(data!=null) {
				array_post = new JSONArray(data);
				for (int i = 0; i < array_post.length(); i++) {
					JSONObject cur = array_post.getJSONObject(i); // 1件分取出し
					Vcount_server = Integer.parseInt(cur.getString("count"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String sql;

		// sqlite_master lists every table in the file; this aggregate always returns exactly one
		// row, 0 or 1, so the loop body runs once.
		Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='mode_ver2';", null);
		try {
			while (c.moveToNext()) {
				Log.d("DatabaseHelper", "exists Table:" + c.getInt(0));
				// Only a missing table is rebuilt and refilled; an existing table with too few
				// rows is left as it is and shows up only as a count mismatch later.
				if (c.getInt(0) == 0) {
					sql = "";
					sql += "CREATE TABLE IF NOT EXISTS mode_ver2 (";
					sql += " f_id integer primary key autoincrement";				//// ID
					sql += ",f_page integer not null";					// ページ（タブ）
					sql += ",f_row integer not null";						// 段
					sql += ",f_col integer not null";						// 列
					sql += ",f_group integer not null";					// グループ
					sql += ",f_gname text not null";			//// グループ名称
					sql += ",f_name text not null";             //// ボタン表示名称
					sql += ",f_icon text not null";			//// ボタン画像名称
					sql += ",createtime text";						////　データ作成・収信日時
					sql += ",updatetime text";
					sql += ",enable text";
					sql += ")";
					Log.d("SQL", "mode_ver2:" + sql);
					db.execSQL(sql);

					// Repeats onCreate's mode_ver2 import. createtime and updatetime take this
					// object's dateString, which is assigned only when onCreate ran on this same
					// object.
					json = serverParams.SQLBuilder("select * from mt_mode_ver2", account, password);
					sc = new ServerConnection();
					data = sc.PostData(json, "getreqdata");
					Log.d("DataBese", "DataBese:" + data);
					JSONArray eventArray;
					try {
						eventArray = new JSONArray(data != null ? data : "[]");
						for (int i = 0; i < eventArray.length(); i++) {
							JSONObject cur = eventArray.getJSONObject(i); // 1件分取出し
							sql = "insert into mode_ver2 (";
							sql += "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
							sql += "values";
							sql += "(?,?,?,?,?,?,?,?,?,?,?);";

							db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_page"), cur.getString("f_row"),
									cur.getString("f_col"), cur.getString("f_group"), cur.getString("f_gname"),
									cur.getString("f_name"), cur.getString("f_icon"), dateString, dateString, cur.getString("f_enable") });
							Log.d("DB", "乗り物:" + i + "件目insert");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			// Closing in finally releases the cursor and the connection even if an insert throws;
			// the next block reopens the database through getWritableDatabase.
			c.close();
			db.close();
		}


		db = dbhelper.getWritableDatabase();

		c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='place_ver2';", null);
		try {
			while (c.moveToNext()) {
				Log.d("DatabaseHelper", "exists Table:" + c.getInt(0));
				if (c.getInt(0) == 0) {
					sql = "";
					sql += "CREATE TABLE IF NOT EXISTS place_ver2 (";
					sql += " f_id integer primary key autoincrement";				//// ID
					sql += ",f_page integer not null";					// ページ（タブ）
					sql += ",f_row integer not null";						// 段
					sql += ",f_col integer not null";						// 列
					sql += ",f_group integer not null";					// グループ
					sql += ",f_gname text not null";			//// グループ名称
					sql += ",f_name text not null";             //// ボタン表示名称
					sql += ",f_icon text";			//// ボタン画像名称
					sql += ",createtime text";						////　データ作成・収信日時
					sql += ",updatetime text";
					sql += ",enable text";
					sql += ")";
					Log.d("SQL", "place_ver2:" + sql);
					db.execSQL(sql);

					json = serverParams.SQLBuilder("select * from mt_place_ver2", account, password);

					// Reuses the ServerConnection in sc, which the mode_ver2 branch replaces only
					// when that table had to be rebuilt.
					data = sc.PostData(json, "getreqdata");
					Log.d("DataBese", "DataBese:" + data);

					try {
						array_post = new JSONArray(data != null ? data : "[]");
						for (int i = 0; i < array_post.length(); i++) {
							JSONObject cur = array_post.getJSONObject(i); // 1件分取出し
							sql = "insert into place_ver2 (";
							sql += "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
							sql += "values";
							sql += "(?,?,?,?,?,?,?,?,?,?,?);";

							db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_page"), cur.getString("f_row"),
									cur.getString("f_col"), cur.getString("f_group"), cur.getString("f_gname"),
									cur.getString("f_name"), cur.getString("f_icon"), dateString, dateString, cur.getString("f_enable") });
							Log.d("DB", "施設:" + i + "件目insert");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		} finally {
			c.close();
			db.close();
		}



		db = dbhelper.getWritableDatabase();

		c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='objection_ver2';", null);
		try {
			while (c.moveToNext()) {
				Log.d("DatabaseHelper", "exists Table:" + c.getInt(0));
				if (c.getInt(0) == 0) {
					sql = "";
					sql += "CREATE TABLE IF NOT EXISTS objection_ver2(";
					sql += " f_id integer primary key autoincrement";				//// ID
					sql += ",f_page integer not null";					// ページ（タブ）
					sql += ",f_row integer not null";						// 段
					sql += ",f_col integer not null";						// 列
					sql += ",f_group integer not null";					// グループ
					sql += ",f_gname text not null";			//// グループ名称
					sql += ",f_name text not null";             //// ボタン表示名称
					sql += ",f_icon text";			//// ボタン画像名称
					sql += ",createtime text";						////　データ作成・収信日時
					sql += ",updatetime text";
					sql += ",enable text";
					sql += ")";
					Log.d("SQL", "objection_ver2:" + sql);
					db.execSQL(sql);


					json = serverParams.SQLBuilder("select * from mt_objection_ver2", account, password);
					data = sc.PostData(json, "getreqdata");
					Log.d("DataBese", "DataBese:" + data);


					try {
						array_post = new JSONArray(data != null ? data : "[]");
						for (int i = 0; i < array_post.length(); i++) {
							JSONObject cur = array_post.getJSONObject(i); // 1件分取出し
							sql = "insert into objection_ver2 (";
							sql += "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
							sql += "values";
							sql += "(?,?,?,?,?,?,?,?,?,?,?);";

							db.execSQL(sql, new Object[] { cur.getString("f_id"), cur.getString("f_page"), cur.getString("f_row"),
									cur.getString("f_col"), cur.getString("f_group"), cur.getString("f_gname"),
									cur.getString("f_name"), cur.getString("f_icon"), dateString, dateString, cur.getString("f_enable") });
							Log.d("DB", "目的:" + i + "件目insert");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			c.close();
			db.close();
		}


		// Local counts are read after any rebuild above, so a freshly refilled table is counted
		// with its new rows.
		db = dbhelper.getWritableDatabase();
		// The table exists at this point, either from before or from a block above, so the query
		// does not fail on a missing table.
		c = db.rawQuery("SELECT count(*) count FROM mode_ver2", null);
		try {
			while (c.moveToNext()) {
				Mcount_local = c.getInt(0);
			}
		} finally {
			c.close();
			db.close();
		}

		db = dbhelper.getWritableDatabase();
		c = db.rawQuery("SELECT count(*) count FROM place_ver2", null);
		try {
			while (c.moveToNext()) {
				Icount_local = c.getInt(0);
			}
		} finally {
			c.close();
			db.close();
		}

		db = dbhelper.getWritableDatabase();
		c = db.rawQuery("SELECT count(*) count FROM objection_ver2", null);
		try {
			while (c.moveToNext()) {
				Vcount_local = c.getInt(0);
			}
		} finally {
			c.close();
			db.close();
		}




		// Starts true and turns false on any mismatch; all six comparisons run and log, whatever
		// the earlier ones found.
		boolean isTableOK = true;

		// Server 10 against local 9 for mode_ver2 logs server:10,local:9, and the method then
		// returns false.
		if (Mcount_server == Mcount_local) {
			Log.d("Table", "Mode_ver2Table:True");
		} else {
			isTableOK=false;
			Log.d("Table", "Mode_ver2Table:False");
			Log.d("Table", "server:"+Mcount_server+",local:"+Mcount_local);
		}

		if (Pcount_server == Pcount_local) {
			Log.d("Table", "PlaceTable:True");
		} else {
			isTableOK=false;
			Log.d("Table", "PlaceTable:False");
			Log.d("Table", "server:"+Pcount_server+",local:"+Pcount_local);
		}

		if (Ocount_server == Ocount_local) {
			Log.d("Table", "Obj2Table:True");
		} else {
			isTableOK=false;
			Log.d("Table", "Obj2Table:False");
			Log.d("Table", "server:"+Ocount_server+",local:"+Ocount_local);
		}

		if (MPcount_server == MPcount_local) {
			Log.d("Table", "ModePlaceTable:True");
		} else {
			isTableOK=false;
			Log.d("Table", "ModePlaceTable:False");
			Log.d("Table", "server:"+MPcount_server+",local:"+MPcount_local);
		}

		if (Icount_server == Icount_local) {
			Log.d("Table", "Place_ver2Table:True");
		} else {
			isTableOK=false;
			Log.d("Table", "Place_ver2Table:False");
			Log.d("Table", "server:"+Icount_server+",local:"+Icount_local);
		}

		if (Vcount_server == Vcount_local) {
			Log.d("Table", "Objection_ver2Table:True");
		} else {
			isTableOK=false;
			Log.d("Table", "Objection_ver2Table:False");
			Log.d("Table", "server:"+Vcount_server+",local:"+Vcount_local);
		}

		// An unreachable server leaves its counts at 0, so the method returns true when the
		// matching local tables are empty as well.
		return isTableOK;
	}



}
