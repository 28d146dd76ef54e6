/*
 * Loads the enabled place rows that have a parent into id and name maps when constructed and fills
 * a spinner adapter from them. getValueParent walks place as a tree, optionally limited to places
 * linked to a mode through mode_place, into one flat numbered map; removeAdapterItem then drops
 * roots that have no child right after them and renumbers the rest. The walk calls itself and
 * shares the fields Box and j across levels and calls, so keys keep rising between walks. Each
 * database method opens and closes a writable connection, then reads through a readable one closed
 * in finally.
 */
package jp.jalberel.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.HashMap;

public class PlaceClass {
	/**
	 * Maps each loaded place id, as a string, to its f_name.
	 */
	HashMap<String, String> Place = new HashMap<String, String>();
	/**
	 * Name to id string; the later of two rows with one name wins.
	 */
	HashMap<String, String> PlaceCode = new HashMap<String, String>();
	/**
	 * Node currently being filled by getValueParent; replaced for each row.
	 */
	HashMap<String, String> PlaceNode = new HashMap<String, String>();
	/**
	 * Flat result of getValueParent, keys "1" upward in depth-first order; never cleared.
	 */
	HashMap<String, HashMap<String, String>> Box = new HashMap<String, HashMap<String, String>>();
	/**
	 * Running Box key shared by all recursion levels; never reset.
	 */
	int j = 0;
	
	private DatabaseHelper DBO;
	private Context mContext;
	
	public PlaceClass(Context context) {
		
		mContext = context;
		DBO = new DatabaseHelper(context);
		
		// データベースがなければ作成
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM place where enable = 1 and f_parent is not null");
		
		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql.toString(), null);

		Place = new HashMap<String, String>();
		try{
			while (cursor.moveToNext()) {
				// Column 0 is taken as the place id.
				Place.put(Integer.toString(cursor.getInt(0)), cursor.getString(cursor.getColumnIndex("f_name")));
				PlaceCode.put(cursor.getString(cursor.getColumnIndex("f_name")),Integer.toString(cursor.getInt(0)));
			}
			} finally {
				cursor.close();
				db.close();
			}
	}
	
	public HashMap<String, String> getMode(){
		return Place;
	}
	
	/**
	 * Looks names up by the keys "1" to size(), so position j shows the place whose id is j; a
	 * missing id adds a null entry, and the adapter is not cleared first.
	 */
	public ArrayAdapter<String> getAdapter(ArrayAdapter<String> AdpterPlace){
		AdpterPlace.add("▼選択してください");
		for(int j = 1; j <= Place.size(); j++){
			AdpterPlace.add(Place.get(Integer.toString(j)));
		}
		
		return AdpterPlace;
	 }
	
	public String getPlaceCode(String index){
		return PlaceCode.get(index);
	}
	
	public int size(){
		return Place.size();
	}
	
	/**
	 * modeid must not be null; "No" reads place alone, any other value is treated as a mode id and
	 * joined through mode_place.
	 */
	public HashMap<String, HashMap<String, String>> getValueParent(String f_id,HashMap<String, HashMap<String, String>> box2, int gen,String modeid){
		DBO = new DatabaseHelper(mContext);
		
		// データベースがなければ作成
		SQLiteDatabase db;
		db = DBO.getWritableDatabase();
		db.close();
		
		String BaseSql;
		String WhereSql;
		String Order;
		
		if(modeid.equals("No")){
			BaseSql = "SELECT * FROM place ";
			if(f_id.length() > 0){
				WhereSql = "where f_parent = " + f_id + " and enable = 1";
			}else{
				// An empty f_id selects the roots, places with f_parent = ''.
				WhereSql = "where f_parent = '' and enable = 1";
			}
			Order = " order by f_id";
		}else{
			BaseSql = "SELECT pc.* FROM place pc LEFT OUTER JOIN mode_place mp ON mp.f_placeid = pc.f_id ";
			if(f_id.length() > 0){
				// Below the root level, a place is kept only if a mode_place row links it to
				// modeid, which goes in unquoted.
				WhereSql = "where pc.enable = 1 and pc.f_parent = " + f_id + " and mp.f_modeid = " + modeid;
			}else{
				// The root level is not filtered by mode, so every enabled root is walked.
				WhereSql = "where pc.enable = 1 and pc.f_parent = ''";
			}
			Order = " order by pc.f_id";
		}
			
		String sql = BaseSql + WhereSql + Order;
		db = DBO.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);

		PlaceNode = new HashMap<String, String>();
		try{
			while (cursor.moveToNext()) {
				j++;
				
				PlaceNode = new HashMap<String, String>();
				
				Log.d("Place" ,"f_id:"+cursor.getString(cursor.getColumnIndex("f_id"))+",f_name:"+cursor.getString(cursor.getColumnIndex("f_name")));
				PlaceNode.put("f_id", cursor.getString(cursor.getColumnIndex("f_id")));
				PlaceNode.put("f_name", cursor.getString(cursor.getColumnIndex("f_name")));
				PlaceNode.put("f_parent", cursor.getString(cursor.getColumnIndex("f_parent")));
				
				String Sf_id = cursor.getString(cursor.getColumnIndex("f_id"));
				Box.put(Integer.toString(j), PlaceNode);
				// modeid is passed down so each level uses the same filter; recursion ends at
				// places with no matching children.
				getValueParent(Sf_id, Box, j, modeid);
			}
			return Box;
			
		} finally {
			cursor.close();
			db.close();
		}
	}
	
	/**
	 * Expects keys "1" to "n" and non-null f_parent values; returns a new map renumbered from "1".
	 * E.g. {"1":A root, "2":C under A, "3":B root} gives {"1":A, "2":C}, since B has nothing after
	 * it.
	 */
	public HashMap<String, HashMap<String, String>> removeAdapterItem(HashMap<String, HashMap<String, String>> bOX2){
		
		int j = 1;
		HashMap<String, String> BOXES2 = new HashMap<String, String>();
		HashMap<String, String> BOXES2_1 = new HashMap<String, String>();
		HashMap<String, HashMap<String, String>> BOXES3 = new HashMap<String, HashMap<String, String>>();
		
		for(int i = 1; i < bOX2.size()+1; i++){ //1から入っているのでそれに合わせるため＋１
			BOXES2 = bOX2.get(Integer.toString(i));
            BOXES2_1 = bOX2.get(Integer.toString(i+1));
			if(BOXES2 != null){
                // A root is kept only when the very next entry has a parent, which in depth-first
                // order means the root has at least one child.
                if(BOXES2.get("f_parent").length() < 1){
                    if(BOXES2_1 != null){
                        if(BOXES2_1.get("f_parent").length() > 0){
                        	BOXES3.put(Integer.toString(j), BOXES2);
                            j++;
                        }
                    }
                }else if(BOXES2.get("f_parent").length() > 0){
                	BOXES3.put(Integer.toString(j), BOXES2);
                    j++;
                }
            }
		}
		Log.d("Place", "PlaceNameConBOXES3:" + BOXES3);
		
		return BOXES3;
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
}
