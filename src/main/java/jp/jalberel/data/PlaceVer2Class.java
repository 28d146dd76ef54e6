/*
 * Loads enabled place_ver2 rows at construction into an id-to-name map and its inverse, then
 * serves them as an adapter list, code lookups and a size. getValueParent walks the place tree
 * depth-first by recursive queries, storing each node in the shared Box field under the running
 * counter j, and removeAdapterItem filters and renumbers that result. Box and j are fields that
 * are never reset, so repeated tree walks on one instance keep appending under higher keys.
 */
package jp.jalberel.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.HashMap;

public class PlaceVer2Class {
	HashMap<String, String> Place = new HashMap<String, String>(); // 場所名マスターデータ
	HashMap<String,String> PlaceCode = new HashMap<String, String>(); // 場所コードマスターデータ
	HashMap<String,String> PlaceNode = new HashMap<String, String>(); //  場所コードノードデータ
	HashMap<String,HashMap<String, String>> Box = new HashMap<String,HashMap<String,String>>(); // 場所コードボックスデータ
	int j=0;//ノードカウンタ
	private DatabaseHelper DBO;
	private Context mContext;

	/**
	 * Column 0 is read as an int and used as the string key for Place. PlaceCode maps f_name back
	 * to that id, so when two rows share a name the later row wins.
	 */
	public PlaceVer2Class(Context context) {
		mContext = context;
		DBO = new DatabaseHelper(context);

		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();

		String sql = "SELECT * FROM place_ver2 where enable = 1";

		db = DBO.getReadableDatabase();
		Cursor cur = db.rawQuery(sql.toString(), null);

		Place = new HashMap<String, String>();

		try {
			while (cur.moveToNext()) {
				Place.put(Integer.toString(cur.getInt(0)), cur.getString(cur
						.getColumnIndex("f_name")));

				PlaceCode.put(cur.getString(cur.getColumnIndex("f_name")), Integer.toString(cur.getInt(0)));
			}
		} finally {
			cur.close();
			db.close();
		}
	}

	//クラスのゲッター
	public HashMap<String, String> getMode() {
		return Place;
	}

	//場所アダプタ取得
	public ArrayAdapter<String> getAdapter(ArrayAdapter<String> AdpterPlace){
		AdpterPlace.add("▼選択してください");
		for (int i = 1; i <= Place.size(); i++) {
			AdpterPlace.add(Place.get(Integer.toString(i)));
		}
		return AdpterPlace;

	}

	//場所コードデータ取得
	public String getPlaceCode(String index) {
		return PlaceCode.get(index);
	}

	//データのサイズ
	public int size() {
		return Place.size();
	}

	/** DB階層データ取得 **/
	public HashMap<String, HashMap<String, String>> getValueParent(String f_id,HashMap<String, HashMap<String, String>> Box2, int gen,String modeid) {
		String sql;
		String sql_base;
		String sql_where;
		String sql_order;
		String[] args = null;

		DBO = new DatabaseHelper(mContext);
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();
		if(modeid.equals("No")){
			sql_base = "SELECT * FROM place_ver2 ";
			if(f_id.length() > 0){ //場所親データの抽出条件

				sql_where = "where f_parent = ? and enable = 1";
				args = new String[] { f_id };
			}else{
				sql_where = "where f_parent = '' and enable = 1";
			}
			sql_order =" order by f_id";
		}else{
			// In this branch only the child queries join mode_place and filter by modeid; the root
			// query takes every enabled root.
			sql_base = "SELECT pc.* FROM place pc " +
					"LEFT OUTER JOIN mode_place mp " +
					"ON mp.f_placeid = pc.f_id ";
			if(f_id.length() > 0){ //場所親データの抽出条件

				sql_where = "where pc.enable = 1 and pc.f_parent = ? and mp.f_modeid = ?";
				args = new String[] { f_id, modeid };
			}else{
				sql_where = "where pc.enable = 1 and pc.f_parent = ''";
			}
			sql_order =" order by pc.f_id";
		}
		sql = sql_base+sql_where+sql_order;

		db = DBO.getReadableDatabase();

		Cursor cur = db.rawQuery(sql.toString(), args);

		PlaceNode = new HashMap<String,String>();

		try {
			while (cur.moveToNext()) {

				j++;
				PlaceNode =new HashMap<String, String>();
				Log.d("Place", "f_id:"+cur.getString(cur.getColumnIndex("f_id"))+",f_name:"+cur.getString(cur.getColumnIndex("f_name")));

				PlaceNode.put("f_id", cur.getString(cur.getColumnIndex("f_id")));
				PlaceNode.put("f_name", cur.getString(cur.getColumnIndex("f_name")));
				PlaceNode.put("f_parent", cur.getString(cur.getColumnIndex("f_parent")));

				String Sf_id =cur.getString(cur.getColumnIndex("f_id"));

				Box.put(Integer.toString(j), PlaceNode);

				// 子ノードを再帰的に取得
				getValueParent(Sf_id,Box,j,modeid);

			}
		} finally {
			cur.close();
			db.close();
		}
		return Box;
	}


	/**
	 * Keeps every node with a non-empty f_parent. It keeps a root only when the next key holds a
	 * node with a parent, which under preorder numbering means the root has children. Survivors
	 * are renumbered from 1, so {1:A, 2:B child of A, 3:D root} becomes {1:A, 2:B}.
	 */
	public HashMap<String, HashMap<String, String>> removeAdapterItem(HashMap<String, HashMap<String, String>> BOX2){
		int k =1;
		HashMap<String,String> BOXES2 = new HashMap<String,String>();
		HashMap<String,String> BOXES2_1 = new HashMap<String,String>();
		HashMap<String, HashMap<String, String>> BOXES3 = new HashMap<String,HashMap<String,String>>();

		for(int i=1;i<BOX2.size()+1;i++){
			BOXES2=BOX2.get(Integer.toString(i));
			BOXES2_1=BOX2.get(Integer.toString(i+1));
			if(BOXES2!=null && BOXES2.get("f_parent").length()<1 && BOXES2_1!=null && BOXES2_1.get("f_parent").length()>0)
			{
				BOXES3.put(Integer.toString(k), BOXES2);
				k++;
			}
			else if(BOXES2.get("f_parent").length()>0)
			{
				BOXES3.put(Integer.toString(k), BOXES2);
				k++;
			}

		}
		Log.d("Place", "PlaceNameConBOXES3:"+BOXES3);
		return BOXES3;
	}

	/** DB階層データカウント取得 **/
	public int getParentCount(String TableName,String where) {
		String sql = "";
		int Count=0;

		DBO = new DatabaseHelper(mContext);
		SQLiteDatabase db = DBO.getWritableDatabase();
		db.close();

		// The where argument is pasted in verbatim and must carry its own "where" keyword. The
		// result is the count from the last row read, or 0 if no row comes back.
		sql = "select count(*) from "+TableName+" "+where+" order by f_id";

		db = DBO.getReadableDatabase();

		Cursor cur = db.rawQuery(sql.toString(), null);

		try {
			while (cur.moveToNext()) {
				Count = cur.getInt(0);
			}
		} finally {
			cur.close();
			db.close();
		}

		return Count;
	}




}
