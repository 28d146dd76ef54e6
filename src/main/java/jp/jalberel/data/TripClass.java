/*
 * Keeps a list of trip rows in memory, keyed by position, and asks the server how many enabled
 * trips the stored account has. TripRows reads the account and password from the default shared
 * preferences, builds a count query, wraps it with ServerParams and posts it through
 * ServerConnection. It then reads the count from the returned JSON array, or returns 0 when no
 * response arrives.
 */
package jp.jalberel.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.HashMap;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint ("UseSparseArrays")
public class TripClass implements  java.io.Serializable{
	private static final long serialVersionUID = 5798803941830337234L;

	// Keyed by list position. Each value is one row map of field name to string.
	HashMap<Integer, HashMap> trip = new HashMap<Integer, HashMap>();
	HashMap<String, String> nodeItem = new HashMap<String, String>();

	private ServerParams serverParams = new ServerParams();

	public void setTrip(int position, HashMap<String, String> hashmap) {
		trip.put(position, hashmap);
	}

	// A position with no row gives an empty string. A row without the given field gives null.
	@SuppressWarnings("rawtypes")
	public String getTrip(int position, String index){
		nodeItem = trip.get(position);
		if (nodeItem != null) {
			return nodeItem.get(index);
		}
		return "";
	}

	public int size() {
		if (trip != null) {
			return trip.size();
		}
		return 0;
	}

	// The result is 0 when there is no response or an empty array. If a JSON error occurs, it is
	// whatever count was read before the failure.
	@SuppressWarnings("null")
    public int TripRows(Context con) {
	    SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(con);
        String account = data.getString("account", "");
        String password = data.getString("password", "");

        int Count = 0;

        String sqlstr = "select count(*) count from mt_trip tp left join mt_user ur on tp.f_userid = ur.f_id left join mt_shisetsu st on tp.f_start_code = st.f_id left join mt_shisetsu st2 on tp.f_end_code = st2.f_id where tp.f_enable = 1 and ur.f_account = '"+account+"';";

        String JSON = serverParams.SQLBuilder(sqlstr,account,password);

        String resJSON = new ServerConnection().PostData(JSON,"getreqdata");

        // The toast is posted to the main looper because this method can run on a worker thread.
        if(resJSON==null) {
            // 画面のスレッドで知らせる（一覧のスレッドからも呼ばれる）
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(con,"サーバとの通信が出来ませんでした。",Toast.LENGTH_LONG).show();
                }
            });
            Count = 0;
        }
        else {
            try {
                JSONArray jsona = new JSONArray(resJSON);
                int num = 0;
                JSONObject obj = null;

                // Every element is read and each overwrites Count, so the last element's count is
                // returned.
                while(num < jsona.length()){
                    obj = jsona.getJSONObject(num++);

                    Count =  obj.getInt("count");
                }
            } catch (JSONException e) {
                // The error is only printed, and Count keeps its current value.
                e.printStackTrace();
            }
        }
        return Count;
	}
}
