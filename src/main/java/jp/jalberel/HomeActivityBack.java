/*
 * Shows the ten newest enabled notices fetched from the server and opens a notice's link when its
 * row is tapped. onCreate reads the account and password from the default preferences, opens the
 * local database through the helper, then calls getInfo. getInfo calls ColectItem, which posts a
 * SQL-built JSON request and parses the reply into a map keyed by row index. That one map backs
 * both the list adapter and the click handler, so its index keys must match list positions.
 */
package jp.jalberel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;

import jp.jalberel.adapter.InfoAdpter;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivityBack extends Activity {

    ServerConnection sc = new ServerConnection();
    private ServerParams serverParams = new ServerParams();
    private InfoAdpter adapter;
    private String account;
    private String password;


    // logcat用
    private static final String TAG = "Info";

    /**
     * Raw reply text from the last request; null when the post failed.
     */
    String data;

    HashMap<String, String> nodeItem = new HashMap<String, String>();
    HashMap<String, Object> item = new HashMap<String, Object>();
    /**
     * Rows from the last ColectItem call, keyed "0", "1", … by their position in the reply; each
     * value is a HashMap of string fields.
     */
    HashMap<String, Object> info = new HashMap<String, Object>();

    ListView lv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        // 設定値の取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // 設定値の取得
        account = pref.getString("account", "");
        password = pref.getString("password", "");


        // データベースへのアクセスクラス
        DatabaseHelper DBO = new DatabaseHelper(this, account, password);

        // データベースの書き込みと読み込み
        SQLiteDatabase db = DBO.getWritableDatabase();
        // Nothing is read or written here; the database is opened and closed straight away, so
        // only what opening does inside the helper takes effect.
        db.close();


        // お知らせの一覧を取得
        getInfo();

    }



    public void getInfo() {
        info = ColectItem(this);
        Log.d("info", "info:" + info);


        // ListView用アダプター
        adapter = new InfoAdpter(this, info);

        lv = (ListView) findViewById(R.id.listView1);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("Info", "f_link" + ((HashMap) info.get(Integer.toString(position))).get("f_link"));

                // Tapped position p is looked up under the key Integer.toString(p), which matches
                // the index keys ColectItem assigned, so row 0 maps to key "0".
                String url = (String) ((HashMap) info.get(Integer.toString(position))).get("f_link");

                // The f_link string is parsed as a URI and handed to whatever app handles
                // ACTION_VIEW for it.
                Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(bi);
            }
        });


    }



    // お知らせの一覧をJSONから取得
    public HashMap<String, Object> ColectItem(Context context) {

        // SQL文の構築
        String Sql = "SELECT * FROM mt_infomation where f_enable = 1 order by f_id desc limit 0,10 ";

        // JSON文字列の作成
        String json = serverParams.SQLBuilder(
                Sql,
                account,
                password
        );

        ServerConnection sc = new ServerConnection();
        // The JSON request is posted under the name "getreqdata"; a null reply means the post
        // failed.
        data = sc.PostData(json, "getreqdata");

        // データの取得に失敗した場合
        if (data == null) {
            Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
            // The caller receives null in place of a map.
            return null;
        }

        Log.d(TAG, "data:" +data);


        // Fresh maps on each call, so rows from an earlier request don't carry over.
        item = new HashMap<String, Object>();
        nodeItem = new HashMap<String, String>();

        try {

            JSONArray eventArray = new JSONArray(data);
            Log.d(TAG, "count:" + eventArray.length());

            for (int i=0; i<eventArray.length(); i++) {
                JSONObject jsonObject = eventArray.getJSONObject(i);

                Log.d(TAG, "info:" + jsonObject.getString("f_id") + ",f_title:" + jsonObject.getString("f_title") );
                nodeItem.put("f_id", jsonObject.getString("f_id"));
                nodeItem.put("f_title", jsonObject.getString("f_title"));
                nodeItem.put("f_link", jsonObject.getString("f_link"));
                nodeItem.put("f_createtime", jsonObject.getString("f_createtime"));
                nodeItem.put("f_updatetime", jsonObject.getString("f_updatetime"));
                nodeItem.put("enable", jsonObject.getString("f_enable"));

                item.put(Integer.toString(i), nodeItem);
                // A new map for the next row; reusing the stored one would overwrite every earlier
                // entry with the last row's values.
                nodeItem = new HashMap<String, String>();
            }
        } catch (JSONException e) {
            // On a parse failure the rows parsed before the error are still returned, e.g. if row
            // 3 lacks f_link, keys "0" to "2" come back.
            e.printStackTrace();
        }

        return item;

    }

}
