/*
 * Reads and writes trip movement records in the moving table, using the trip id held on the
 * instance or passed in. getStayInstId and getSendData query rows ordered by f_move_change.
 * insertMovingData adds one movement row, insertData writes a row to mode_ver2 from a map, and
 * deleteData clears the moving table for all trips.
 */
package jp.jalberel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMovingClass implements Serializable {
	
	private static final long serialVersionUID = 2085495183164269974L;
	private DatabaseHelper DBO;
	private String mTripid;
	private String mMoveAccess;
	private String mMoveChange;
	private String mNextShisetsu;
	
	public SendMovingClass(Context con){
		 DBO = new DatabaseHelper(con);
	}

	public String getmTripid() {
		return mTripid;
	}

	
	public void setmTripid(String mTripid) {
		this.mTripid = mTripid;
	}
	
	public String getmMoveAccess() {
		return mMoveAccess;
	}

	
	public void setmMoveAccess(String mMoveAccess) {
		this.mMoveAccess = mMoveAccess;
	}

	
	public String getmMoveChange() {
		return mMoveChange;
	}

	
	public void setmMoveChange(String mMoveChange) {
		this.mMoveChange = mMoveChange;
	}

	
	public String getmNextShisetsu() {
		return mNextShisetsu;
	}

	
	public void setmNextShisetsu(String mNextShisetsu) {
		this.mNextShisetsu = mNextShisetsu;
	}
	
	/**
	 * @Description  次の場所IDを取得
	 * @param tripid トリップID
	 * @return 場所ID
	 */
	public int getStayInstId(String tripid) {
		String sql= "";
		SQLiteDatabase db = DBO.getWritableDatabase();
		int id=0;

		db.close();
		sql = "SELECT * FROM moving where f_nextshisetsu > 0 and enable = 1 and f_tripid = ? order by f_move_change";
		Log.d("SQL", "GPSSQL:"+sql);
		db = DBO.getReadableDatabase();
		Cursor cur = db.rawQuery(sql.toString(), new String[] { tripid });
		try{
			while(cur.moveToNext()){

				id = Integer.parseInt(cur.getString(cur.getColumnIndex("f_nextshisetsu")));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			cur.close();
			db.close();
		}
		return id;	
	}
	
	
	/** 移動データ取得 **/
	public JSONArray getSendData(){
		JSONObject nodeItem = new JSONObject();
		JSONArray mSendMoving = new JSONArray();
		String sql;
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();

		sql = "SELECT * FROM moving where enable = 1 and f_tripid = ? order by f_move_change";
		Log.d("SQL", "GPSSQL:"+sql);
	
		db = DBO.getReadableDatabase();
		
		Cursor cur = db.rawQuery(sql.toString(), new String[] { mTripid });
				
		try {
			while (cur.moveToNext()) {
			
			nodeItem.put("tripid", cur.getString(cur.getColumnIndex("f_tripid")));
			nodeItem.put("move_access", cur.getString(cur.getColumnIndex("f_move_access")));
			nodeItem.put("move_change", cur.getString(cur.getColumnIndex("f_move_change")));
			nodeItem.put("nextshisetsu", cur.getString(cur.getColumnIndex("f_nextshisetsu")));
			
			mSendMoving.put(nodeItem);

			nodeItem = new JSONObject();
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cur.close();
			db.close();
		}
		return mSendMoving;
	}
	
	/**
	 * f_nextshisetsu starts at 0, and date fills the move time as well as the create and update
	 * stamps. db.insert returns -1 on failure, which becomes false.
	 */
	public Boolean insertMovingData(Context con,String TripId,String access,String date){
		DatabaseHelper dbHelper = new DatabaseHelper(con);

		ContentValues values = new ContentValues();

		
		values.put("f_tripid", TripId);
		values.put("f_move_access", access);
		values.put("f_move_change", date);
		values.put("f_nextshisetsu", 0);
		  values.put("createtime", date);
		  values.put("updatetime", date);
		  values.put("enable", 1);
		 

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();

		long ret;
		try {
		 ret  = db.insert("moving", null, values);
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		db.close();
		}
		if(ret==-1){
			Log.d("LOG", "insert:失敗");
			return false;
		}else{
			Log.d("LOG", "insert:成功");
			return true;
		}
	}
	
	/**
	 * Replaces the helper held in DBO with one built from con. The six placeholders are bound from
	 * the map by column name, enable is fixed at 1, and no transaction wraps the writes.
	 */
	public boolean insertData(HashMap<String, String>MovingData,Context con){
		DBO= new DatabaseHelper(con);
		SQLiteDatabase db = DBO.getWritableDatabase();
		String value;
		String sql ;
		try {
		for(int i=0;i<MovingData.size();i++){
			
			value = "?,?,?,?,?,?,1";
			
			sql = "insert into mode_ver2 (";
		
			sql += "f_tripid,f_move_access,f_move_change,f_nextshisetsu,createtime,updatetime,enable )";
		
			sql += "values("+value+");";
		
			db.execSQL(sql, new Object[] { MovingData.get("f_tripid"), MovingData.get("f_move_access"), MovingData.get("f_move_change"),
					MovingData.get("f_nextshisetsu"), MovingData.get("createtime"), MovingData.get("updatetime") });
	
			Log.d("sql", "sql:"+sql);
			
		}
		} finally {
		db.close();
		}
		return true;
	
	}
	
	
	/**
	 * Removes every moving row for all trips in one transaction. Returns true unless execSQL
	 * throws.
	 */
	public boolean deleteData(){
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.beginTransaction();
		String sqlstr = "delete from moving";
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
