/*
 * Loads the enabled rows of mode_ver2 into lookup maps when constructed, fills a spinner adapter
 * with their names in page, row and column order, and maps a chosen name back to its id. A second
 * path queries the enabled places linked to one mode through mode_place, refills an adapter with
 * their names and remembers each name's list position. Each method that reads the database first
 * opens and closes a writable connection, then reads through a new readable one.
 */
package jp.jalberel.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.HashMap;

public class ModeVer2Class {
	/**
	 * Maps each enabled row's id, as a string, to its f_name.
	 */
	HashMap<String, String> Mode = new HashMap<String, String>();
	/**
	 * Maps a 1-based position in query order to a row id; getAdapter walks it to keep the query's
	 * order.
	 */
	HashMap<Integer, Integer> ModeSort = new HashMap<Integer, Integer>();
	/**
	 * Reverse of Mode, name to id string; if two rows share a name, the later row's id is kept.
	 */
	HashMap<String, String> ModeCode = new HashMap<String, String>();
	HashMap<String, String> ModePlace = new HashMap<String, String>();
	/**
	 * Maps a place name to its 0-based row position as a string; getModePlaceAdapter does not
	 * clear it, so entries from earlier calls stay unless the same name is seen again.
	 */
	HashMap<String, String> ModePlaceCode = new HashMap<String, String>();
	
	private DatabaseHelper DBO;
	
	public ModeVer2Class(Context context) {
		
		DBO = new DatabaseHelper(context);
		
		// データベースがなければ作成
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		StringBuilder sql = new StringBuilder();
		// The ordering fixes the positions stored in ModeSort, and so the order of the adapter.
		sql.append("SELECT * FROM mode_ver2 where enable = 1 order by f_page,f_row,f_col");
		
		int j = 1;
		
		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);

		Mode = new HashMap<String, String>();
		try{
			while (cursor.moveToNext()) {
				// Column 0 is taken as the row id.
				Mode.put(Integer.toString(cursor.getInt(0)), cursor.getString(cursor.getColumnIndex("f_name")));
				ModeCode.put(cursor.getString(cursor.getColumnIndex("f_name")),Integer.toString(cursor.getInt(0)));
				ModeSort.put(j,cursor.getInt(0));
				j++;
			}
			} finally {
				cursor.close();
				db.close();
			}
	}
	
	public HashMap<String, String> getMode(){
		return Mode;
	}
	
	/**
	 * Appends the prompt, then for j = 1 to Mode.size() turns ModeSort j into an id and the id
	 * into a name; e.g. rows (5, Bus) then (2, Train) give ModeSort {1:5, 2:2} and entries prompt,
	 * Bus, Train. The adapter is not cleared first, so a second call appends everything again.
	 */
	public ArrayAdapter<String> getAdapter(ArrayAdapter<String> AdpterMode){
		AdpterMode.add("▼交通手段を選択");
		for(int j = 1; j <= Mode.size(); j++){
			Log.d("test", "Mode:"+Mode.get(ModeSort.get(j)));
			AdpterMode.add(Mode.get(Integer.toString(ModeSort.get(j))));
		}
		return AdpterMode;
	 }
	
	/**
	 * Gives the id string for a shown name, or null for the prompt or an unknown name.
	 */
	public String getModeCode(String index){
		return ModeCode.get(index);
	}
	
	/**
	 * Modeid is appended to the SQL as it is, so it must be a numeric id; the pl.enable = 1
	 * condition also drops links whose place row is missing.
	 */
	public ArrayAdapter<String> getModePlaceAdapter(Context context, String Modeid, ArrayAdapter<String> AdpterMode){
		int j = 0;
		
		DBO = new DatabaseHelper(context);
		
		// データベースがなければ作成
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		StringBuilder sql = new StringBuilder();
		sql.append("select mp.f_id,f_modeid,f_placeid,pl.f_name from mode_place mp left outer join place pl on mp.f_placeid = pl.f_id where pl.enable = 1 and mp.f_modeid = ");
		sql.append(Modeid);
		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);

		ModePlace = new HashMap<String, String>();
		try{
			while (cursor.moveToNext()) {
				// Keys are 0-based row positions, not place ids.
				ModePlace.put(Integer.toString(j), cursor.getString(3));
				Log.d("modeid", "placeid:"+cursor.getString(2)+",placename:"+cursor.getString(3));
				ModePlaceCode.put(cursor.getString(3),Integer.toString(j));
				j++;
			}
			} finally {
				cursor.close();
				db.close();
			}
		
		// The adapter ends up as the prompt followed by the places; e.g. rows A, B give prompt, A,
		// B with ModePlaceCode A to "0" and B to "1", so a code is the adapter position minus one.
		AdpterMode.clear();
		AdpterMode.add("▼選択してください");
		for(int i = 0; i < ModePlace.size(); i++){
			Log.d("test", "Mode:"+ModePlace.get(Integer.toString(i)));
			AdpterMode.add(ModePlace.get(Integer.toString(i)));
		}
		
		return AdpterMode;
	 }
	
	/**
	 * Returns the position string stored for a place name, or null for the prompt or an unknown
	 * name.
	 */
	public String getModePlaceCode(String index){
		return ModePlaceCode.get(index);
	}
}
