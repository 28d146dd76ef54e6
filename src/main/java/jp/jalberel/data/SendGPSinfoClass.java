/*
 * Reads gpsinfo rows for the trip id set through setmTripid and turns each into a JSON object with
 * tripid, time, lat, lon, accuracy, altitude, speed and provider. The getSendData variants without
 * arguments return such arrays locally. getSendData(account, password) posts the rows to the
 * server in pages of 3600 along with the account credentials. getGpsCount supplies the page count,
 * and deleteData clears the whole table. mTripid must be set before any read, since it is bound as
 * the only query argument.
 */
package jp.jalberel.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;

import jp.jalberel.common.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* @Description GPSデータクラス
*/
public class SendGPSinfoClass implements Serializable{
	
	private static final long serialVersionUID = -7188791311322742091L;
	private DatabaseHelper DBO;
	private String mTripid;
	private String mLat;
	private String mLon;
	private String mTime;
	private String mCreateTime;
	private String mUpdateTime;
	private String mEnable;
	

	public SendGPSinfoClass(Context con){
		 DBO = new DatabaseHelper(con);
	 }
	
	/**
	 * @Description ツアーID取得
	 * @return ツアーID
	 */
	public String getmTripid() {
		return mTripid;
	}
	
	/**
	 * @Description ツアーID設定
	 * @param mTripid ツアーID
	 */
	public void setmTripid(String mTripid) {
		this.mTripid = mTripid;
	}
	
	/**
	 * @Description 時間取得
	 * @return 時間
	 */
	public String getmTime() {
		return mTime;
	}
	
	/**
	 * @Description 時間設定
	 * @param mTime 時間
	 */
	public void setmTime(String mTime) {
		this.mTime = mTime;
	}
	
	/**
	 * @Description 緯度取得
	 * @return 緯度
	 */
	public String getmLat() {
		return mLat;
	}
	
	/**
	 * @Description 緯度設定
	 * @param mLat 緯度
	 */
	public void setmLat(String mLat) {
		this.mLat = mLat;
	}
	
	/**
	 * @Description 経度取得
	 * @return 経度
	 */
	public String getmLon() {
		return mLon;
	}
	
	/**
	 * @Description 経度設定
	 * @param mLon 経度
	 */
	public void setmLon(String mLon) {
		this.mLon = mLon;
	}
	
	/**
	 * @Description 作成時間取得
	 * @return 作成時間
	 */
	public String getmCreateTime() {
		return mCreateTime;
	}
	
	/**
	 * @Description 作成時間設定
	 * @param mCreateTime 作成時間
	 */
	public void setmCreateTime(String mCreateTime) {
		this.mCreateTime = mCreateTime;
	}
	
	/**
	 * @Description 更新時間取得
	 * @return 更新時間
	 */
	public String getmUpdateTime() {
		return mUpdateTime;
	}
	
	/**
	 * @Description 更新時間設定
	 * @param mUpdateTime 更新時間
	 */
	public void setmUpdateTime(String mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}
	
	/**
	 * @Description 削除フラグ取得
	 * @return 削除フラグ
	 */
	public String getmEnable() {
		return mEnable;
	}
	
	/**
	 * @Description 削除フラグ設定
	 * @param mEnable 削除フラグ
	 */
	public void setmEnable(String mEnable) {
		this.mEnable = mEnable;
	}
	
	/** GPSデータ取得 **/
	public JSONArray getSendDataaaaa(){
		JSONObject nodeItem = new JSONObject();
		JSONArray mGPSinfoData = new JSONArray();
		String sql;
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();

		sql = "SELECT * FROM gpsinfo where enable = 1 and f_tripid = ?";
		Log.d("SQL", "GPSSQL:"+sql);
	
		db = DBO.getReadableDatabase();
		
		Cursor cur = db.rawQuery(sql.toString(), new String[] { mTripid });
		try{
			for(int i = 0;i <15200 && cur.moveToNext();i++){
				
			
			nodeItem.put("tripid", cur.getString(cur.getColumnIndex("f_tripid")));
			nodeItem.put("time", cur.getString(cur.getColumnIndex("f_time")));
			nodeItem.put("lat", cur.getDouble(cur.getColumnIndex("f_lat")));
			nodeItem.put("lon", cur.getDouble(cur.getColumnIndex("f_lon")));
			nodeItem.put("accuracy", cur.getDouble(cur.getColumnIndex("f_accuracy")));
			nodeItem.put("altitude", cur.getDouble(cur.getColumnIndex("f_altitude")));
			nodeItem.put("speed", cur.getDouble(cur.getColumnIndex("f_speed")));
			// provider is read with getDouble like the numeric columns, so it reaches the JSON as
			// a number.
			nodeItem.put("provider", cur.getDouble(cur.getColumnIndex("f_provider")));
			
			mGPSinfoData.put(nodeItem);

			// A fresh object is needed for each row because the array keeps a reference to the one
			// just added.
			nodeItem = new JSONObject();
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	    finally {
			cur.close();
			db.close();
		}
		return mGPSinfoData;
	}

	/** GPSデータ取得 **/
	public JSONArray getSendDataBack(){
		JSONObject nodeItem = new JSONObject();
		JSONArray mGPSinfoData = new JSONArray();
		String sql;
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();

		sql = "SELECT * FROM gpsinfo where enable = 1 and f_tripid = ?";
		Log.d("SQL", "GPSSQL:"+sql);
	
		db = DBO.getReadableDatabase();
		
		Cursor cur = db.rawQuery(sql.toString(), new String[] { mTripid });
		try{
			for(int i = 0;i <17200 && cur.moveToNext();i++){
				Log.d("i", "i:"+i);
			
			nodeItem.put("tripid", cur.getString(cur.getColumnIndex("f_tripid")));
			nodeItem.put("time", cur.getString(cur.getColumnIndex("f_time")));
			nodeItem.put("lat", cur.getDouble(cur.getColumnIndex("f_lat")));
			nodeItem.put("lon", cur.getDouble(cur.getColumnIndex("f_lon")));
			nodeItem.put("accuracy", cur.getDouble(cur.getColumnIndex("f_accuracy")));
			nodeItem.put("altitude", cur.getDouble(cur.getColumnIndex("f_altitude")));
			nodeItem.put("speed", cur.getDouble(cur.getColumnIndex("f_speed")));
			nodeItem.put("provider", cur.getDouble(cur.getColumnIndex("f_provider")));
			
			mGPSinfoData.put(nodeItem);

			nodeItem = new JSONObject();
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	    finally {
			cur.close();
			db.close();
		}
		return mGPSinfoData;
	}

	
	/**
	 * Has no row cap, and matches rows with enable != 0 rather than enable = 1.
	 */
	public JSONArray getSendData2(){
		JSONObject nodeItem = new JSONObject();
		JSONArray mGPSinfoData = new JSONArray();
		String sql;
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();

		sql = "SELECT * FROM gpsinfo where enable != 0 and f_tripid = ?";
		Log.d("SQL", "GPSSQL:"+sql);
	
		db = DBO.getReadableDatabase();
		
		Cursor cur = db.rawQuery(sql.toString(), new String[] { mTripid });
				
		try {
			while (cur.moveToNext()) {
			
			nodeItem.put("tripid", cur.getString(cur.getColumnIndex("f_tripid")));
			nodeItem.put("time", cur.getString(cur.getColumnIndex("f_time")));
			nodeItem.put("lat", cur.getDouble(cur.getColumnIndex("f_lat")));
			nodeItem.put("lon", cur.getDouble(cur.getColumnIndex("f_lon")));
			nodeItem.put("accuracy", cur.getDouble(cur.getColumnIndex("f_accuracy")));
			nodeItem.put("altitude", cur.getDouble(cur.getColumnIndex("f_altitude")));
			nodeItem.put("speed", cur.getDouble(cur.getColumnIndex("f_speed")));
			nodeItem.put("provider", cur.getDouble(cur.getColumnIndex("f_provider")));
			
			mGPSinfoData.put(nodeItem);

			nodeItem = new JSONObject();
			
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cur.close();
			db.close();
		}
		return mGPSinfoData;
	}

	/**
	 * Each request sends a JSON array [ {account, password}, [rows] ]. Returns false on the first
	 * reply that is not "0", leaving later pages unsent, and true once every page has replied "0".
	 */
	public boolean getSendData(String account,String password){
		
		// Integer division plus the inclusive loop below gives counter+1 requests. For example,
		// 7300 rows give counter 2 and offsets 0, 3600 and 7200, with the last page carrying 100
		// rows. Exactly 7200 rows also give three requests, the last with an empty row array.
		int counter=getGpsCount()/3600;
		Log.d("Send", "getGpsCount:"+getGpsCount());
		Log.d("Send", "counter:"+counter);
		
		JSONObject nodeItem;
		JSONArray mGPSinfoData;
		JSONArray jsonArray;
		JSONObject jaccount;
		String sql;
		String gpsdata;
		String Sendjson;
		String ReturnString="";
		
		// 3600件ごとに分割して送信
		for(int i=0;i<=counter;i++){
			nodeItem = new JSONObject();
			mGPSinfoData = new JSONArray();
			jsonArray = new JSONArray();	
			jaccount = new JSONObject();
			try {
				jaccount.put("account", account);
				jaccount.put("password", password);
				jsonArray.put(jaccount);


			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			SQLiteDatabase db = DBO.getWritableDatabase();
			
			
			db.close();
			
			// Page i covers rows i*3600 through i*3600+3599, in the order the query returns them.
			sql = "SELECT * FROM gpsinfo where enable != 0 and f_tripid = ? limit 3600 offset "+(i*3600);
			Log.d("Send", "GPSSQL:"+sql);
		
			db = DBO.getReadableDatabase();
			
			Cursor cur = db.rawQuery(sql.toString(), new String[] { mTripid });
					
			try {
					while (cur.moveToNext()) {
				
					nodeItem.put("tripid", cur.getString(cur.getColumnIndex("f_tripid")));
					nodeItem.put("time", cur.getString(cur.getColumnIndex("f_time")));
					nodeItem.put("lat", cur.getDouble(cur.getColumnIndex("f_lat")));
					nodeItem.put("lon", cur.getDouble(cur.getColumnIndex("f_lon")));
					nodeItem.put("accuracy", cur.getDouble(cur.getColumnIndex("f_accuracy")));
					nodeItem.put("altitude", cur.getDouble(cur.getColumnIndex("f_altitude")));
					nodeItem.put("speed", cur.getDouble(cur.getColumnIndex("f_speed")));
					nodeItem.put("provider", cur.getDouble(cur.getColumnIndex("f_provider")));
				
					mGPSinfoData.put(nodeItem);
	
					nodeItem = new JSONObject();
					}
				} catch (JSONException e) {
				e.printStackTrace();
				} finally {
					cur.close();
					db.close();
				}
				jsonArray.put(mGPSinfoData);
			Sendjson = jsonArray.toString();
		
		
			ServerConnection connection = new ServerConnection();
			gpsdata = connection.PostData(Sendjson,"tduploadgps");
		
			// Per-request replies are gathered only for the final log line.
			ReturnString += i+"回目："+gpsdata;
			
			if(!"0".equals(gpsdata)){
				return false;
				}
			
			
		}
		Log.d("Send", "Send"+ReturnString);
		return true;

	}
	
	/**
	 * Counts rows with enable != 0 for mTripid, matching the filter of the paged upload. Returns 0
	 * when no row comes back.
	 */
	public int getGpsCount() {
		String sql = "";
		
		int Count=0;

		SQLiteDatabase db = DBO.getWritableDatabase();
		
		
		db.close();

		sql = "SELECT count(*) count FROM gpsinfo where enable != 0 and f_tripid = ?";
		Log.d("SQL", "GPSSQL:"+sql);
		db = DBO.getReadableDatabase();

		Cursor cur = db.rawQuery(sql.toString(), new String[] { mTripid });

		try {
			while (cur.moveToNext()) {
				
				Count = Integer.parseInt(cur.getString(cur.getColumnIndex("count")));
				
			}
		} finally {
			cur.close();
			db.close();
		}

		return Count;
	}
	
	/**
	 * Deletes every gpsinfo row, not only those of mTripid, inside one transaction. Returns true
	 * whenever execSQL does not throw; an exception still reaches the caller after the transaction
	 * is ended and the database closed.
	 */
	public boolean deleteData(){
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.beginTransaction();
		String sqlstr = "delete from gpsinfo";
		try {
		db.execSQL(sqlstr);
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		db.close();
		}
		return true;
	}

}
