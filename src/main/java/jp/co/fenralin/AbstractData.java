/*
 * Shared data helper that runs insert, update and delete on one SQLite table through
 * DatabaseHelper, posts form-encoded JSON to the server, and reads account and device values from
 * the default SharedPreferences. Every database method uses TableName, so setTableName must be
 * called before them. Each database call opens its own writable database, runs one statement in a
 * transaction and closes it, so no connection is held between calls. PostData builds its target
 * from BaseURL plus a path and returns the body text, or null on I/O failure.
 */
package jp.co.fenralin;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.jalberel.data.DatabaseHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractData {
    /**
     * Static, so the last URL built by PostData is shared by every instance.
     */
    private static String URL;
    /**
     * Server base address, taken from the system property when it is set; PostData appends a
     * relative path such as "userauth".
     */
    private static String BaseURL = System.getProperty("jalberel.server", "http://server.example/smartphone/");

    /**
     * テーブル名格納
     */
    private String TableName = "";

    private Context context;

    public AbstractData(Context context) {
        this.context = context;
    }

    public String getTableName() {
        return TableName;
    }

    /**
     * Sets the table used by every later database call on this instance; until then it is the
     * empty string.
     */
    public void setTableName(String tableName) {
        this.TableName = tableName;
    }

    /**
     * データを挿入する
     *
     * @param Entity : データをマッピングしたHashMap
     */
    public boolean InsertData(HashMap<String, String> Entity) {
        // Each Entity key becomes a column name and its value the column's text value, so
        // {"f_name":"a"} inserts one row with f_name = "a".
        DatabaseHelper HistoryDB = new DatabaseHelper(context);
        ContentValues TableData = new ContentValues();
        Iterator<String> it = Entity.keySet().iterator();
        while (it.hasNext()) {
            String Key = it.next();
            TableData.put(Key, Entity.get(Key));
        }
        SQLiteDatabase db = HistoryDB.getWritableDatabase();
        // setTransactionSuccessful is inside try, so if insert throws, endTransaction rolls back
        // and the finally block still closes the database.
        db.beginTransaction();
        long ret;
        try {
            ret = db.insert(TableName, null, TableData);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        boolean returnVal;
        // SQLiteDatabase.insert returns -1 on error and otherwise the new row id.
        if (ret == -1) {
            Log.d("LOG", "Insert:失敗");
            returnVal = false;
        } else {
            Log.d("LOG", "Insert:成功");
            returnVal = true;
        }
        return returnVal;
    }

    /**
     * データを更新する
     *
     * @param Entity : データをマッピングしたHashMap
     */
    public boolean UpdateData(HashMap<String, String> Entity) {
        DatabaseHelper HistoryDB = new DatabaseHelper(context);
        // The row is chosen by f_id, and that key goes only into the where argument and is never
        // written as a column, so {"f_id":"5","f_name":"a"} becomes SET f_name='a' WHERE f_id='5'.
        String whereClause = "f_id = ?";
        String[] whereArgs = new String[1];
        ContentValues TableData = new ContentValues();
        Iterator<String> it = Entity.keySet().iterator();
        while (it.hasNext()) {
            String Key = it.next();
            if (Key.equals("f_id")) {
                whereArgs[0] = Entity.get(Key);
                continue;
            }
            TableData.put(Key, Entity.get(Key));
        }

        SQLiteDatabase db = HistoryDB.getWritableDatabase();
        db.beginTransaction();
        int ret;
        try {
            // update returns the count of changed rows; only -1 counts as failure below, so a
            // match of zero rows still returns true.
            ret = db.update(TableName, TableData, whereClause, whereArgs);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
        boolean returnVal;
        if (ret == -1) {
            Log.d("LOG", "Update:失敗");
            returnVal = false;
        } else {
            Log.d("LOG", "Update:成功");
            returnVal = true;
        }
        return returnVal;
    }

    /**
     * 指定したIdに紐づいたデータを削除する
     *
     * @param Entity : データをマッピングしたHashMap
     */
    public boolean DeleteData(HashMap<String, String> Entity) {
        DatabaseHelper HistoryDB = new DatabaseHelper(context);
        String whereClause = "f_id = ?";
        // Entity must carry f_id; other keys are ignored, so only the row with that id is deleted.
        String[] whereArgs = new String[1];
        Iterator<String> it = Entity.keySet().iterator();
        while (it.hasNext()) {
            String Key = it.next();
            if (Key.equals("f_id")) {
                whereArgs[0] = Entity.get(Key);
            }
        }
        SQLiteDatabase db = HistoryDB.getWritableDatabase();
        db.beginTransaction();
        int ret;
        try {
            ret = db.delete(TableName, whereClause, whereArgs);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
        boolean returnVal;
        if (ret == -1) {
            Log.d("LOG", "Delete:失敗");
            returnVal = false;
        } else {
            Log.d("LOG", "Delete:成功");
            returnVal = true;
        }
        return returnVal;
    }


    /**
     * データを全件論理削除する
     */
    public boolean LogicDeleteAllData() {
        DatabaseHelper HistoryDB = new DatabaseHelper(context);
        SQLiteDatabase db = HistoryDB.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        // Logical delete: rows with enable = 1 get enable "0" and stay in the table, while rows
        // already at 0 are not touched.
        cv.put("enable", "0");
        int ret;
        try {
            ret = db.update(TableName, cv, "enable = 1", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        boolean returnVal;
        if (ret == -1) {
            Log.d("LOG", "LogicDelete:失敗");
            returnVal = false;
        } else {
            Log.d("LOG", "LogicDelete:成功");
            returnVal = true;
        }
        return returnVal;
    }

    /**
     * DBを全件削除する
     */
    public boolean DeleteAllData() {
        DatabaseHelper HistoryDB = new DatabaseHelper(context);
        SQLiteDatabase db = HistoryDB.getWritableDatabase();
        db.beginTransaction();
        int ret;
        try {

            // A null where clause deletes every row of the table.
            ret = db.delete(TableName, null, null);
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            db.close();
        }
        boolean returnVal;
        if (ret == -1) {
            Log.d("LOG", "Delete:失敗");
            returnVal = false;
        } else {
            Log.d("LOG", "Delete:成功");
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * 　サーバにJsonデータを送信する
     *
     * @param Json Json文字列
     * @param Url  送信先URL
     */
    public String PostData(String Json, String Url) {
        HttpPost objPost;
        HttpClient objHttp;
        String sReturn = "";
        InputStream objStream;
        InputStreamReader objReader;
        BufferedReader objBuf;
        // For example, the path "setting" is appended to BaseURL, and the result is kept in the
        // shared static URL.
        URL = BaseURL + Url;
        objHttp = new DefaultHttpClient();
        try {
            objPost = new HttpPost(URL);
            //Postするデータを作成
            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>(2);
            // The whole JSON string travels as one form field named json, URL-encoded as UTF-8.
            objValuePairs.add(new BasicNameValuePair("json", Json));
            objPost.setEntity(new UrlEncodedFormEntity(objValuePairs, "UTF-8"));
            // POST送信
            HttpResponse objResponse = objHttp.execute(objPost);
            //レスポンスを受け取る
            if (objResponse.getStatusLine().getStatusCode() < 400) {
                //レスポンス本文を読み込む
                objStream = objResponse.getEntity().getContent();
                // Reached only for a status below 400, so a 4xx or 5xx status leaves the result as
                // "". readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                objReader = new InputStreamReader(objStream);
                objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                while ((sLine = objBuf.readLine()) != null) {
                    objJson.append(sLine);
                }
                sReturn = objJson.toString();
                objStream.close();
            }
            Log.d("sReturn", "sReturn:" + sReturn);
            // Only a body of exactly four characters is trimmed of leading and trailing
            // whitespace, including the full-width space; " 0  " becomes "0". Longer or shorter
            // bodies are returned as read.
            if (sReturn.length() == 4) {
                sReturn = sReturn.replaceAll("^[\\s　]*", "");
                sReturn = sReturn.replaceAll("[\\s　]*$", "");
            }

        } catch (IOException e) {
            // An I/O failure while connecting, executing or reading gives null, while an error
            // status gives "".
            sReturn = null;
        }
        return sReturn;
    }

    /**
     * JSONオブジェクトの取得（アカウント情報）
     */
    public JSONArray getJsonArray() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing entries fall back to "", so the array always holds exactly one object with both
        // keys.
        String account = prefs.getString("account", "");
        String password = prefs.getString("password", "");
        //ユーザ情報設定用データ
        JSONArray jsonArray = new JSONArray();
        JSONObject jaccount = new JSONObject();
        try {
            jaccount.put("account", account);
            jaccount.put("password", password);
            // The result has the shape [{"account":...,"password":...}].
            jsonArray.put(jaccount);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * SharedPreferencesデータ取得
     */
    public HashMap<String, Object> getPreference() {
        // Holds six entries. DBCHECK is a Boolean that is false when unset, and the rest are
        // strings defaulting to "", so every key is present when callers call toString or cast.
        HashMap<String, Object> Pref = new HashMap<String, Object>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Pref.put("account", prefs.getString("account", ""));
        Pref.put("password", prefs.getString("password", ""));
        Pref.put("App_version", prefs.getString("App_version", ""));
        Pref.put("DB_version", prefs.getString("DB_version", ""));
        Pref.put("DBCHECK", prefs.getBoolean("DBCHECK", false));
        Pref.put("OS",prefs.getString("OS", ""));
        return Pref;
    }
}
