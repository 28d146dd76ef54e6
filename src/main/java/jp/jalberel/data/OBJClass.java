/*
 * Loads the enabled OBJ2 rows that have a parent into id and name maps when constructed and fills
 * spinner adapters from them; it also walks OBJ2 as a parent and child tree into one flat numbered
 * map, counts rows and looks up a name by id. getValueParent calls itself and shares the fields
 * Box and j across every level and every call, so numbering continues from where an earlier walk
 * stopped. Each database method opens and closes a writable connection, then reads through a new
 * readable one and closes cursor and database in finally.
 */
package jp.jalberel.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.HashMap;

public class OBJClass {
	
	/**
	 * Node currently being filled by getValueParent; replaced for each row.
	 */
	HashMap<String, String> OBJNode = new HashMap<String, String>();
	HashMap<Integer, Integer> OBJSort = new HashMap<Integer, Integer>();
	/**
	 * Flat result of getValueParent, keyed "1", "2" and so on in depth-first order; never cleared.
	 */
	HashMap<String, HashMap<String, String>> Box = new HashMap<String, HashMap<String, String>>();
	/**
	 * Maps each loaded row's id, as a string, to its f_obj_name.
	 */
	HashMap<String, String> OBJ = new HashMap<String, String>();
	HashMap<String, String> OBJ2 = new HashMap<String, String>();
	/**
	 * Name to id string; a later row with the same name replaces the earlier id.
	 */
	HashMap<String, String> OBJCode = new HashMap<String, String>();
	int i = 0;
	/**
	 * Running key counter for Box, shared by all recursion levels and never reset.
	 */
	int j = 0;
	
	private DatabaseHelper DBO;
	private Context mContext;
	
	public OBJClass(Context context) {
		
		mContext = context;
		DBO = new DatabaseHelper(mContext);
		
		// データベースがなければ作成
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM OBJ2 where enable = 1 and f_parent is not null");
		
		int j = 0;
		
		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);

		OBJ = new HashMap<String, String>();
		try{
			while (cursor.moveToNext()) {
				// Column 0 is taken as the row id.
				OBJ.put(Integer.toString(cursor.getInt(0)), cursor.getString(cursor.getColumnIndex("f_obj_name")));
				OBJCode.put(cursor.getString(cursor.getColumnIndex("f_obj_name")),Integer.toString(cursor.getInt(0)));
				OBJSort.put(j,cursor.getInt(0));
				j++;
			}
			} finally {
				cursor.close();
				db.close();
			}
	}
	
	public HashMap<String, String> getMode(){
		return OBJ;
	}
	
	/**
	 * Looks names up by the keys "1" to the row count, so position j shows the row whose id is j;
	 * an id outside that range is skipped and a missing id adds a null entry.
	 */
	public ArrayAdapter<String> getAdapter(ArrayAdapter<String> AdpterObj){
		AdpterObj.add("▼選択してください");
		for(int j = 1; j <= OBJ.size(); j++){
			Log.d("test", "OBJ:"+OBJ.get(Integer.toString(j)));
			AdpterObj.add(OBJ.get(Integer.toString(j)));
		}
		return AdpterObj;
	 }
	
	/**
	 * Expects ObjBox keyed by Integer 0 to n-1, each value a map with "f_name" and a "tree" map
	 * keyed by Integer 0 to m-1 of child maps with "f_name"; each parent's name is added, then its
	 * children's, with no prompt. String keys give null, and a missing "tree" throws a
	 * NullPointerException.
	 */
	public ArrayAdapter<String> getAdapter(ArrayAdapter<String> AdpterObj,HashMap ObjBox){
		for(int j = 0; j < ObjBox.size(); j++){
			Log.d("test", "OBJ:"+ObjBox.get(j));
			
			AdpterObj.add((String)((HashMap)ObjBox.get(j)).get("f_name"));
			
			for(int k = 0; k < ((HashMap)((HashMap)ObjBox.get(j)).get("tree")).size(); k++){
				Log.d("test", "OBJ:"+((HashMap)((HashMap)((HashMap)ObjBox.get(j)).get("tree")).get(k)).get("f_name"));
				AdpterObj.add((String)((HashMap)((HashMap)((HashMap)ObjBox.get(j)).get("tree")).get(k)).get("f_name"));
			}
		}
		return AdpterObj;
	 }
	
	/**
	 * Returns the id string for a name, or null if unknown.
	 */
	public String getOBJCode(String index){
		return OBJCode.get(index);
	}
	
	/**
	 * An empty f_id selects the roots, rows with f_parent = ''; any other f_id is inserted
	 * unquoted. E.g. roots A (1) and B (3) with child C (2) under A give Box {"1":A, "2":C,
	 * "3":B}.
	 */
	public HashMap<String, HashMap<String, String>> getValueParent(String f_id,HashMap<String, HashMap<String, String>> box2, int gen){
		
		DBO = new DatabaseHelper(mContext);
		
		// データベースがなければ作成
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		String BaseSql = "SELECT * FROM OBJ2 ";
		String WhereSql;
		if(f_id.length() > 0){
			WhereSql = "where f_parent = " + f_id;
		}else{
			WhereSql = "where f_parent = ''";
		}
		String Order = " order by f_id";
		
		String sql = BaseSql + WhereSql + Order;
		
		Log.d("sql" ,"ObjSql:"+sql);
		
		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);

		OBJNode = new HashMap<String, String>();
		try{
			while (cursor.moveToNext()) {
				j++;
				
				// A new map per row keeps each Box entry separate from the next one.
				OBJNode = new HashMap<String, String>();
				
				OBJNode.put("f_id", cursor.getString(cursor.getColumnIndex("f_id")));
				Log.d("sql" ,"f_id:"+cursor.getString(cursor.getColumnIndex("f_id")));
				OBJNode.put("f_name", cursor.getString(cursor.getColumnIndex("f_obj_name")));
				OBJNode.put("f_parent", cursor.getString(cursor.getColumnIndex("f_parent")));
				
				String Sf_id = cursor.getString(cursor.getColumnIndex("f_id"));
				Box.put(Integer.toString(j), OBJNode);
				// Descending before the next row gives the depth-first order; it stops at rows
				// without children, and a loop in f_parent would never stop.
				getValueParent(Sf_id, Box, j);
			}
			return Box;
			
		} finally {
			cursor.close();
			db.close();
		}
	}
	
	/**
	 * where must be empty or start with "where"; Count stays 0 if no row comes back.
	 */
	public int getParentCount(String TableName, String where){
		DBO = new DatabaseHelper(mContext);
		
		// データベースがなければ作成
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		int Count = 0;
		
		String sql = "select count(*) from " + TableName + " " + where + " order by f_id";

		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		try{
			while (cursor.moveToNext()) {
				Count = cursor.getInt(0);
			}
			return Count;
		} finally {
			cursor.close();
			db.close();
		}
	}
	
	/**
	 * Returns the name of the last matching row, or "" if none; SQLite table names ignore case, so
	 * obj2 is the same table as OBJ2.
	 */
	public String findbyid(String id){
		String name = "";
		DBO = new DatabaseHelper(mContext);
		
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		String sql = "SELECT f_obj_name FROM obj2 where f_id = "+id;
		
		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);
		try{
			 while(cursor.moveToNext()){
				name = cursor.getString(0);
			}
			 return name;
			 
			} finally {
				cursor.close();
				db.close();
			}
	}
}
