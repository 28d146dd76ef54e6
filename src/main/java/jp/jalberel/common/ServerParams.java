/*
 * Each builder starts from getAccount's one-element array holding the credentials, may append a
 * second object, and returns the array as a JSON string. On a JSONException the trace is printed
 * and the array built so far is still returned.
 */
package jp.jalberel.common;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送信用JSONの作成。先頭は常にアカウント情報 {account, password}。
 */
public class ServerParams {

	/**
	 * SQL実行要求：[{account, password}, {sql}]
	 */
	public String SQLBuilder(String sql, String account, String password) {
		JSONArray jsonArray = getAccount(account, password);
		JSONObject jsql = new JSONObject();
		try {
			jsql.put("sql", sql);
			jsonArray.put(jsql);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	/**
	 * 認証：[{account, password}]
	 */
	public String AuthURI(String account, String password) {
		// For example, "a" and "b" give a one-element array holding
		// {"account":"a","password":"b"}.
		return getAccount(account, password).toString();
	}

	/**
	 * 認証（AbstractData.getPreferenceの値から）：[{account, password}]
	 */
	public String AuthURI(HashMap<String, Object> Pref) {
		// Both keys must be present: a missing one makes get return null, and toString then throws
		// NullPointerException.
		return AuthURI(Pref.get("account").toString(), Pref.get("password").toString());
	}

	/**
	 * 認証とバージョン・push通知用キーの送信：
	 * [{account, password}, {App_version, DB_version, OS, pushkey}]
	 * pushkeyがnullの場合は項目なし
	 */
	public String AuthURI3(HashMap<String, Object> Pref, String pushKey) {
		JSONArray jsonArray = getAccount(Pref.get("account").toString(), Pref.get("password").toString());
		JSONObject jversion = new JSONObject();
		try {
			// A missing preference comes back as null, and org.json's put removes the key instead
			// of storing null, so any of these four keys can be absent.
			jversion.put("App_version", Pref.get("App_version"));
			jversion.put("DB_version", Pref.get("DB_version"));
			jversion.put("OS", Pref.get("OS"));
			jversion.put("pushkey", pushKey);
			jsonArray.put(jversion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	private JSONArray getAccount(String account, String password) {
		JSONArray jsonArray = new JSONArray();
		JSONObject jaccount = new JSONObject();
		try {
			jaccount.put("account", account);
			jaccount.put("password", password);
			jsonArray.put(jaccount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
}
