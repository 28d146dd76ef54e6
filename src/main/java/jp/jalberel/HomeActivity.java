/*
 * Builds the home screen: a list of announcements fetched from the server, shown under a title
 * image. The layout comes either from XML or is built in code, sized from stored display
 * dimensions. onCreate reads the account and screen size from preferences, builds the view, opens
 * and closes the local database once, and then calls getInfo. getInfo fetches the rows through
 * ColectItem and binds them to the list, so that a tap opens the item's link with an ACTION_VIEW
 * intent.
 */
package jp.jalberel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.jalberel.adapter.InfoAdpter;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity{
    private int height;
    private int width;
    private final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT ;
	private InfoAdpter adapter;
	ServerConnection sc = new ServerConnection();
    private ServerParams SB = new ServerParams();
	private ListView lv;
	HashMap<String, String> nodeItem = new HashMap<String, String>();
	HashMap<String, Object> item = new HashMap<String, Object>();
	HashMap<String, Object> info = new HashMap<String, Object>();
	private String data;
	private String account;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
            // 設定の呼び出し
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            
            account = prefs.getString("account","");
            password = prefs.getString("password","");
			// disp and disp2 are stored as strings; a missing value becomes 0, which makes setView
			// fall back to the XML layout.
			width = Integer.parseInt(prefs.getString("disp","0"));
			height =Integer.parseInt(prefs.getString("disp2","0"));
			setView();
			//DBを端末内に作成する。
			DatabaseHelper DBO = new DatabaseHelper(this,account,password);
			SQLiteDatabase db = DBO.getWritableDatabase();
			// The handle is closed right away; only the open itself matters here.
			db.close();
			//お知らせを取得して表示
			getInfo();
	}

	//Activityのlistview,title
	private void setView(){
		
		// Without a stored size the XML layout is used; otherwise the same parts are built in code
		// so the title image can take half the screen height minus the 60dp bar. Example: height
		// 1280 at density 2 gives 640 - 120 = 520 pixels for the image.
		if(width <= 0 || height <= 0){
			setContentView(R.layout.home);
			lv = (ListView)findViewById(R.id.listView1);
		}else{
			//外側のLinearLayout生成
			LinearLayout LL = new LinearLayout(this); 
			
			LL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
			LL.setOrientation(LinearLayout.VERTICAL);
			
			//タイトルイメージ生成
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.hometitle);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new LinearLayout.LayoutParams(width , height*1/2 - dipTopixel(60)));
			
			//フレームレイアウト生成
			FrameLayout FL = new FrameLayout(this);
			FL.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, dipTopixel(60)));
			//フレームレイアウト内Imageview生成
			ImageView iv2 = new ImageView(this);
			iv2.setImageResource(R.drawable.back);
			iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv2.setLayoutParams(new FrameLayout.LayoutParams(width,dipTopixel(60)));
			//フレームレイアウト内TextView生成
			TextView infotv = new TextView(this);
			infotv.setText("お知らせ");
			infotv.setTextSize(18);
			infotv.setTextColor(Color.WHITE);
			infotv.setGravity(Gravity.CENTER);
			infotv.setLayoutParams(new FrameLayout.LayoutParams(width,dipTopixel(60)));
			
			//listview生成
			lv = new ListView(this);
			//順次追加
			LL.addView(iv);
			FL.addView(iv2);
			FL.addView(infotv);
			LL.addView(FL);
			LL.addView(lv);
			
			setContentView(LL);
		}
	}
	
	public void getInfo(){

	   	//情報を取得して表示
		info = ColectItem(this);
		adapter = new InfoAdpter(this,info);

		// Offline, only a toast is shown and the adapter is never attached to the list.
		if(isConnected(this) !=true){
			Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();

		}else{
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			      @Override
			      public void onItemClick(AdapterView<?> parent, View view, int position,
			          long id) {
			    	  Log.d("Info","f_link"+((HashMap<?, ?>)info.get(Integer.toString(position))).get("f_link"));
			    	  // Rows are stored under their position as a string key, so the clicked row's
			    	  // map is found by that key.
			    	  String url = (String)((HashMap<?, ?>)info.get(Integer.toString(position))).get("f_link");
			    	  Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));	
			    	  startActivity(bi);
			      }
			    });
	    }
	}

	  /**
	   * Returns a map from the row index as a string (0, 1, …) to that row's fields, newest first.
	   * On a null reply a toast is shown and null is returned; on bad JSON the rows read before
	   * the error are kept.
	   */
	  public HashMap<String, Object> ColectItem(Context context){

		String Sql = "SELECT f_id,f_title,f_link,f_createtime,f_updatetime,f_enable FROM mt_infomation where f_enable = 1 order by f_createtime desc";
	
		String json = SB.SQLBuilder(Sql, account, password);
	    data = new ServerConnection().PostData(json,"getreqdata");
	    
		if (data == null) {
			Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
			return null;
		} else {
			Log.d("Info", "data:"+data);
			item = new HashMap<String, Object>();
			// A fresh map for each row keeps every stored row separate from the next one.
			nodeItem = new HashMap<String, String>();
			try {
				JSONArray eventArray=new JSONArray(data);
				Log.d("Info", "count:"+eventArray.length());
				
		        for(int i=0;i<eventArray.length();i++){
		        	JSONObject jsonObject = eventArray.getJSONObject(i);
		        	Log.d("Info", "info:"+jsonObject.getString("f_id")+",f_title:"+jsonObject.getString("f_title"));
		        	nodeItem.put("f_id", jsonObject.getString("f_id"));
		        	nodeItem.put("f_title", jsonObject.getString("f_title"));
		    		nodeItem.put("f_link",jsonObject.getString("f_link"));
		    		nodeItem.put("f_createtime", jsonObject.getString("f_createtime"));
			        nodeItem.put("f_updatetime", jsonObject.getString("f_updatetime"));
					nodeItem.put("enable", jsonObject.getString("f_enable"));
		    		item.put(Integer.toString(i), nodeItem );
		    		nodeItem = new HashMap<String, String>();
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
	     }
	    return item;
	}
	
	public int pixelTodip(int pixel){
		final float scale = getResources().getDisplayMetrics().density;
		// Subtracts half a pixel and then truncates, e.g. 90 px at density 1.5 gives 59.
		return (int) (((float)pixel -0.5f)/scale);
	}
	public int dipTopixel(int dip){
		final float scale = getResources().getDisplayMetrics().density;
		// Adds half a pixel before truncating, which rounds to the nearest pixel, e.g. 60dp at
		// density 1.5 gives 90 px.
		return (int) (dip * scale + 0.5f);
	}
	
    /**
     * Returns false when there is no active network, otherwise whether that network is connected
     * right now.
     */
    public static boolean isConnected(Context context){
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if( ni != null ){
		return cm.getActiveNetworkInfo().isConnected();

		}else{

			return false;
		}
	}

}
