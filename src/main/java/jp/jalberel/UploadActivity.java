/*
 * Shows photo comments in one list with three tabs: public server comments under rb_left (the
 * default), this account's own server comments under rb_center, and rows of the local SQLite table
 * photo_comment under rb_right. Each tab pages its rows in ten at a time. onCreate starts a worker
 * thread that runs initComment, which counts each source's rows, loads the first page of all three
 * into their UploadsClass collections, and wires the tab, click, long-click and scroll listeners.
 * Changes to the collections and widgets are posted through handler, so they run on the UI thread
 * in queue order. When the list is scrolled to its end, ScrollListener starts MyTask, which
 * fetches the next page of the checked tab and refreshes that tab's adapter.
 */
package jp.jalberel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.HashMap;

import jp.jalberel.adapter.UploadsAdpter;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.UploadsClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that onCreate can pass the activity itself to a new Thread, whose run()
 * performs the first load off the UI thread.
 */
public class UploadActivity extends Activity implements Runnable {
	/**
	 * A new helper is made on each local count or page load, and the databases it opens are closed
	 * before those methods return.
	 */
	private DatabaseHelper DBO;

	private ListView lv;
	/**
	 * There is one adapter per tab: adapter over Uploads for rb_center, ladapter over LocalUploads
	 * for rb_right, and padapter over PubUploads for rb_left. The tab listener builds a fresh one
	 * over the same collection on each switch.
	 */
	private UploadsAdpter adapter;
	private UploadsAdpter ladapter;
	private UploadsAdpter padapter;

	private RadioGroup radioGroup;
	private ProgressDialog progressDialog;
	private String account;
	private String password;
	/**
	 * Row totals for own, local and public comments, fetched once in initComment. addItems1–3 use
	 * them to stop the offsets, and each ScrollListener copies one when it is built, so later
	 * changes here do not reach an existing listener.
	 */
	private int RowsCount1;
	private int RowsCount2;
	private int RowsCount3;
	/**
	 * Row offset of the next page for each source. addItems1–3 move it forward after each page
	 * fetch, and the next query uses it as its OFFSET.
	 */
	private int current_position1 = 0;
	private int current_position2 = 0;
	private int current_position3 = 0;
	/**
	 * Next free slot in each UploadsClass; rows are stored under these indexes so that later pages
	 * append after earlier ones.
	 */
	private int uploadIndex = 0;
	private int localUploadIndex = 0;
	private int pubUploadIndex = 0;
	/**
	 * Built while the activity is constructed on the main thread, so every Runnable posted to it
	 * runs on the UI thread in the order it was posted. The worker thread sends its UI and
	 * collection updates through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Backing data for the three adapters, filled only by setUpload calls posted to the UI thread.
	 */
	private UploadsClass Uploads = new UploadsClass();
	private UploadsClass LocalUploads = new UploadsClass();
	private UploadsClass PubUploads = new UploadsClass();;

	/**
	 * Scratch map for the row being parsed. After each row is handed to a posted Runnable, a fresh
	 * map replaces it, so each posted update keeps its own map.
	 */
	HashMap<String, String> nodeItem = new HashMap<String, String>();
	ServerConnection sc = new ServerConnection();
	private ServerParams serverParams = new ServerParams();
	
	/**
	 * run() sends what == 0 here once initComment has returned; that case takes no action.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upload);
		
		Button rightbtn = (Button) findViewById(R.id.rightbtn);
		rightbtn.setBackgroundResource(R.drawable.custombutton);

		// Empty strings are used when no account or password has been saved. Both values go with
		// every server request, and the account also filters the own-comment and local page
		// queries.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		this.account = preferences.getString("account", "");
		this.password = preferences.getString("password", "");

		radioGroup = (RadioGroup) this.findViewById(R.id.threeradio);
		// Checking rb_left before any listener is attached selects the public tab without a change
		// callback; initComment later shows padapter to match.
		radioGroup.check(R.id.rb_left);
		
		// Horizontal dialog with a maximum of 100. initComment advances it through 10, 20, 30, 35,
		// 40, 50, 60, 70 and 80, and MyTask sets 100. The user cannot cancel it; only code
		// dismisses it.
		progressDialog = new ProgressDialog(UploadActivity.this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("コメントデータ受信中・・・");
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(progressDialog.STYLE_HORIZONTAL);

		// Without a network only the alert is shown and no loading thread starts, so the list
		// stays empty; the alert's OK button leaves the activity open.
		if(!isConnected(UploadActivity.this)){
   			AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
   			
   			// アラートダイアログのタイトルを設定します
   			alertDialogBuilder.setTitle("接続が確認できません。");
   			// アラートダイアログのメッセージを設定します
   			alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n"
    			+ "電波状況がよい所で再度起動して下さい。");
   			// アラートダイアログの肯定ボタンがクリックされた時に呼び出されます
   			alertDialogBuilder.setPositiveButton("OK", 
   			    new DialogInterface.OnClickListener() {
   			        public void onClick(DialogInterface dialog, int which) {
   			        
   			        }
   			});

   			// アラートダイアログのキャンセルが可能かどうかを設定します
   			alertDialogBuilder.setCancelable(true);
   			AlertDialog alertDialog = alertDialogBuilder.create();
   			// アラートダイアログを表示します
   			alertDialog.show();
		}else{ 
			// Loading runs on a separate thread because initComment makes network and database
			// calls.
			progressDialog.show();
			Thread thread = new Thread(this);
			thread.start();
		}
		
	}

	public void run(){
		Message msg = new Message();
		// initComment blocks this thread until all counts and first pages are fetched, and only
		// then is the message sent.
		this.initComment();

		msg.what = 0;
		mhandler.sendMessage(msg);
	}
	
	/**
	 * Asks the server, through getreqdata, for the number of enabled comments owned by this
	 * account. The reply is a JSON array, and the "count" of its last object is returned. A null
	 * reply posts a toast to the UI thread and returns 0. A JSON error is logged, and the method
	 * returns whatever count was read before it, which is 0 if none was.
	 */
	public int UploadRows(Context context){
		int Count = 0;

		String json = serverParams.SQLBuilder("SELECT count(*) count FROM `mt_photo_comment` pc " +
				"left join mt_user ur on pc.f_userid = ur.f_id " +
				"where pc.f_enable = 1 and ur.f_account = '" + this.account + "'", this.account, this.password);
		
		String data2 = new ServerConnection().PostData(json,"getreqdata");

		if (data2 == null){
			// 通信不可（UIスレッドで通知する）
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				}
			});
		}else{

			try {
				JSONArray eventArray = new JSONArray(data2);

				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject jsonObject = eventArray.getJSONObject(i);
	
					Count = jsonObject.getInt("count");
	
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("Count", "Count:" + Count);
		}
		return Count;
	}

	/**
	 * Same request and reply handling as UploadRows, but it counts enabled comments marked public
	 * for every account rather than only this account's.
	 */
	public int PubUploadRows(Context context){
		int Count = 0;

		String json = serverParams.SQLBuilder("SELECT count(*) count FROM `mt_photo_comment` pc " +
				"left join mt_user ur on pc.f_userid = ur.f_id " +
				"where pc.f_enable = 1 and pc.f_public = 1", this.account, this.password);
		
		String data2 = new ServerConnection().PostData(json,"getreqdata");

		if (data2 == null){
			// 通信不可（UIスレッドで通知する）
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				}
			});
		}else{
			
			try {
				JSONArray eventArray = new JSONArray(data2);
	
				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject jsonObject = eventArray.getJSONObject(i);
	
					Count = jsonObject.getInt("count");
	
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Log.d("Count", "pCount:" + Count);
		}
		return Count;
	}

	/**
	 * Counts every enabled row in the local photo_comment table with no account filter, while
	 * LocalColectItem pages only this account's rows.
	 */
	public int LocalUploadRows(Context context){
		int Count = 0;
		
		DBO = new DatabaseHelper(context);
		
		// The database is opened writable and closed at once, then reopened read-only for the
		// query.
		SQLiteDatabase db = DBO.getWritableDatabase();

		db.close();
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT count(*) count");
		sql.append(" FROM photo_comment where enable = 1");

		db = DBO.getReadableDatabase();


		Cursor cursor = db.rawQuery(sql.toString(), null);

		// The finally block closes the cursor and database even if reading throws; with the single
		// count row, the loop leaves that row's value in Count.
		try {
			while (cursor.moveToNext()) {
				Count = cursor.getInt(0);
			}
		} finally {
			cursor.close();
			db.close();
		}
		Log.d("Count", "lCount:" + Count);
		
		return Count;
		
	}

	/**
	 * Fetches the next page of up to ten own comments, newest first, starting at
	 * current_position1. Each row's eight fields are copied into nodeItem and stored at
	 * uploadIndex by a Runnable posted to the UI thread. addItems1 then moves the offset. On a
	 * null reply only a toast is posted and the offset stays where it is.
	 */
	public void ColectItem(Context context) {

		String json = serverParams.SQLBuilder("SELECT pc.*,ur.f_account FROM `mt_photo_comment` pc " +
				"left join mt_user ur on pc.f_userid = ur.f_id " +
				"where pc.f_enable = 1 and ur.f_account = '" + this.account + "' " +
				"order by f_datetime desc limit "+ current_position1 +",10", account, this.password);
		
		Log.d("tag","cru1:" + current_position1);
		String data2 = new ServerConnection().PostData(json,"getreqdata");

		if (data2 == null){
			// 通信不可（UIスレッドで通知する）
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				}
			});
		}else{
			
			try {
				JSONArray eventArray = new JSONArray(data2);

				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject jsonObject = eventArray.getJSONObject(i);
	
					nodeItem.put("f_id", jsonObject.getString("f_id"));
					nodeItem.put("f_datetime",jsonObject.getString("f_datetime"));
					nodeItem.put("f_photo", jsonObject.getString("f_photo"));
					nodeItem.put("f_place", jsonObject.getString("f_place"));
					nodeItem.put("f_comment", jsonObject.getString("f_comment"));
					nodeItem.put("f_lat", jsonObject.getString("f_lat"));
					nodeItem.put("f_lon", jsonObject.getString("f_lon"));
					nodeItem.put("f_enable", jsonObject.getString("f_enable"));
	
					// 表示中のアダプターのデータはUIスレッドで変える
					final int index = uploadIndex;
					final HashMap<String, String> item = nodeItem;
					handler.post(new Runnable() {
						public void run() {
							Uploads.setUpload(index, item);
						}
					});
					nodeItem = new HashMap<String, String>();
					uploadIndex++;
	
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}

			addItems1();			
		}
		
	}

	/**
	 * Same flow as ColectItem for public comments of all accounts, using current_position3,
	 * pubUploadIndex, PubUploads and addItems3.
	 */
	public void pubColectItem(Context context) {

		String json = serverParams.SQLBuilder("SELECT pc.*,ur.f_account FROM `mt_photo_comment` pc " +
				"left join mt_user ur on pc.f_userid = ur.f_id " +
				"where pc.f_enable = 1 and pc.f_public = 1 " +
				"order by f_datetime desc limit "+ current_position3 +",10", account, this.password);
		
		String data2 = new ServerConnection().PostData(json,"getreqdata");

		if (data2 == null){
			// 通信不可（UIスレッドで通知する）
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				}
			});
		}else{
			
			try {
				JSONArray eventArray = new JSONArray(data2);

				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject jsonObject = eventArray.getJSONObject(i);
	
					nodeItem.put("f_id", jsonObject.getString("f_id"));
					nodeItem.put("f_datetime",jsonObject.getString("f_datetime"));
					nodeItem.put("f_photo", jsonObject.getString("f_photo"));
					nodeItem.put("f_place", jsonObject.getString("f_place"));
					nodeItem.put("f_comment", jsonObject.getString("f_comment"));
					nodeItem.put("f_lat", jsonObject.getString("f_lat"));
					nodeItem.put("f_lon", jsonObject.getString("f_lon"));
					nodeItem.put("f_enable", jsonObject.getString("f_enable"));
	
					// 表示中のアダプターのデータはUIスレッドで変える
					final int index = pubUploadIndex;
					final HashMap<String, String> item = nodeItem;
					handler.post(new Runnable() {
						public void run() {
							PubUploads.setUpload(index, item);
						}
					});
					nodeItem = new HashMap<String, String>();
					pubUploadIndex++;
	
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}

			addItems3();			
		}
		
	}

	/**
	 * Reads the next ten local rows of this account, newest first, at offset current_position2.
	 * The account is bound as a ? argument, while the offset is written into the SQL text. The
	 * column f_photobase is stored under the key f_photo so the adapter reads the same keys as for
	 * server rows, and no f_enable entry is stored. addItems2 runs after every call, since this
	 * method has no failure branch.
	 */
	public void LocalColectItem(Context context) {

		DBO = new DatabaseHelper(context);
		
		SQLiteDatabase db = DBO.getWritableDatabase();

		db.close();
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT *");
		sql.append(" FROM photo_comment where enable = 1 and "
				+ "f_account = ? "
				+ "order by f_datetime desc limit 10 offset " + current_position2);

		db = DBO.getReadableDatabase();


		Cursor cursor = db.rawQuery(sql.toString(), new String[] { this.account });

		try {
			while (cursor.moveToNext()) {
				nodeItem.put("f_id",
						cursor.getString(cursor.getColumnIndex("f_id")));
				nodeItem.put("f_datetime",
						cursor.getString(cursor.getColumnIndex("f_datetime")));
				nodeItem.put(
						"f_photo",
						cursor.getString(cursor.getColumnIndex("f_photobase")));
				nodeItem.put("f_place",
						cursor.getString(cursor.getColumnIndex("f_place")));
				nodeItem.put("f_comment",
						cursor.getString(cursor.getColumnIndex("f_comment")));
				nodeItem.put("f_lat",
						cursor.getString(cursor.getColumnIndex("f_lat")));
				nodeItem.put("f_lon",
						cursor.getString(cursor.getColumnIndex("f_lon")));

				// 表示中のアダプターのデータはUIスレッドで変える
				final int index = localUploadIndex;
				final HashMap<String, String> item = nodeItem;
				handler.post(new Runnable() {
					public void run() {
						LocalUploads.setUpload(index, item);
					}
				});
				nodeItem = new HashMap<String, String>();
				localUploadIndex++;

			}
		} finally {
			cursor.close();
			db.close();
		}			

		addItems2();	
		
	}



	/**
	 * Moves current_position1 forward after a page fetch; max is current_position1 + 10 in both
	 * branches of the ternary. Walking i up from the offset, the first i greater than RowsCount1
	 * pins the offset to RowsCount1; otherwise the offset becomes max. With RowsCount1 = 25 the
	 * offset goes 0, 10, 20; then i reaches 26, the offset becomes 25, and it stays 25 on later
	 * calls. With RowsCount1 = 0 it stays 0. The method is synchronized on the activity, so two
	 * callers cannot interleave the update.
	 */
	private synchronized void addItems1() {
		int max = current_position1 == 0 ? 10 : current_position1 + 10;
		int i = current_position1;

		for (i = current_position1; i < max; i++) {

			if (i > RowsCount1) {
				// Rowsより多いときは読込位置を末尾にする（同じ行を再取得しない）
				current_position1 = RowsCount1;
				handler.post(new Runnable() {
					public void run() {
					}
				});
				return;
			}
		}

		current_position1 = i;
	}

	/**
	 * Same stepping as addItems1, applied to the local offset current_position2 against
	 * RowsCount2.
	 */
	private synchronized void addItems2() {
		int max = current_position2 == 0 ? 10 : current_position2 + 10;
		int i = current_position2;

		for (i = current_position2; i < max; i++) {

			if (i > RowsCount2) {
				// Rowsより多いときは読込位置を末尾にする（同じ行を再取得しない）
				current_position2 = RowsCount2;
				handler.post(new Runnable() {
					public void run() {
					}
				});
				return;
			}
		}

		current_position2 = i;
	}

	/**
	 * Same stepping as addItems1, applied to the public offset current_position3 against
	 * RowsCount3.
	 */
	private synchronized void addItems3() {
		int max = current_position3 == 0 ? 10 : current_position3 + 10;
		int i = current_position3;

		for (i = current_position3; i < max; i++) {

			if (i > RowsCount3) {
				// Rowsより多いときは読込位置を末尾にする（同じ行を再取得しない）
				current_position3 = RowsCount3;
				handler.post(new Runnable() {
					public void run() {
					}
				});
				return;
			}
		}

		current_position3 = i;
	}

	/**
	 * Loads one more page for the tab that is checked when the task runs; ScrollListener starts it
	 * when the list bottom is reached. The fetch methods post their row updates to the UI thread,
	 * and onPostExecute then refreshes the matching adapter and closes the progress dialog.
	 */
	private class MyTask extends AsyncTask<Object, Integer, Long> {
		// バックグランドで処理を行います
		protected synchronized Long doInBackground(Object... arg0) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// rb_center pages own server comments, rb_right local rows and rb_left public
			// comments; any other checked id fetches nothing. The returned 0 is not read by
			// onPostExecute.
			if (radioGroup.getCheckedRadioButtonId() == R.id.rb_center) {
				ColectItem(UploadActivity.this);
			} else if (radioGroup.getCheckedRadioButtonId() == R.id.rb_right) {
				LocalColectItem(UploadActivity.this);
			} else if (radioGroup.getCheckedRadioButtonId() == R.id.rb_left) {
				pubColectItem(UploadActivity.this);
			}

			return (long) 0;
		}

		// メインスレッドで処理を行います
		protected void onPostExecute(Long count) {

			// Posting through handler queues the refresh behind the setUpload Runnables the fetch
			// already posted, so notifyDataSetChanged sees the new rows.
			handler.post(new Runnable() {
				public void run() {

					if (radioGroup.getCheckedRadioButtonId() == R.id.rb_center) {
						adapter.notifyDataSetChanged();
						progressDialog.setProgress(100);
						progressDialog.dismiss();
					} else if (radioGroup.getCheckedRadioButtonId() == R.id.rb_right) {
						ladapter.notifyDataSetChanged();
						progressDialog.setProgress(100);
						progressDialog.dismiss();
					} else if (radioGroup.getCheckedRadioButtonId() == R.id.rb_left) {
						padapter.notifyDataSetChanged();
						progressDialog.setProgress(100);
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Opens UploadSendActivity for a new comment with Tripid, CameraFlg, lat and lon all set to
	 * "0". It then finishes this activity so it is not left on the back stack.
	 */
	public void add(View v) {

		Intent i = new Intent(this, UploadSendActivity.class);
		i.putExtra("Tripid", "0");
		i.putExtra("CameraFlg", "0");
		i.putExtra("lat", "0");
		i.putExtra("lon", "0");
		i.setAction(Intent.ACTION_VIEW);

		startActivity(i);

		finish();
	}
	

	/**
	 * Runs on the worker thread started by onCreate. It builds the three adapters, checks the
	 * network again, counts rows for all three sources, attaches the tab, click, long-click and
	 * scroll listeners, fetches the first page of each source and shows the public tab. Progress
	 * steps and view changes are posted to handler, so they happen on the UI thread in the order
	 * queued here. Counts must come before the first fetches because addItems1–3 compare the
	 * offsets against them.
	 */
	public void initComment(){
		handler.post(new Runnable() {
			public void run() {
				progressDialog.setProgress(10);
			}
		});
		
		
		// リストビューのアダプター
		adapter = new UploadsAdpter(UploadActivity.this,
				Uploads);
		ladapter = new UploadsAdpter(UploadActivity.this,
				LocalUploads);
		
		padapter = new UploadsAdpter(UploadActivity.this,
				PubUploads);
		
		handler.post(new Runnable() {
			public void run() {
				progressDialog.setProgress(20);
			}
		});

		// On this path the OK button finishes the activity, unlike the alert in onCreate.
		if(!isConnected(this)){
   			AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
   			
   			// アラートダイアログのタイトルを設定します
   			alertDialogBuilder.setTitle("接続が確認できません。");
   			// アラートダイアログのメッセージを設定します
   			alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n"
    			+ "電波状況がよい所で再度起動して下さい。");
   			// アラートダイアログの肯定ボタンがクリックされた時に呼び出されます
   			alertDialogBuilder.setPositiveButton("OK", 
   			    new DialogInterface.OnClickListener() {
   			        public void onClick(DialogInterface dialog, int which) {
   			        	finish();
   			        }
   			});

   			// アラートダイアログのキャンセルが可能かどうかを設定します
   			alertDialogBuilder.setCancelable(true);
   			AlertDialog alertDialog = alertDialogBuilder.create();
   			// アラートダイアログを表示します
   			alertDialog.show();
		}else {
		
			RowsCount1 = this.UploadRows(this);
			
			handler.post(new Runnable() {
				public void run() {
					progressDialog.setProgress(30);
				}
			});
			RowsCount2 = this.LocalUploadRows(this);
	
			handler.post(new Runnable() {
				public void run() {
					progressDialog.setProgress(35);
				}
			});
	
			RowsCount3 = this.PubUploadRows(this);
	
			handler.post(new Runnable() {
				public void run() {
					progressDialog.setProgress(40);
				}
			});
	
			handler.post(new Runnable() {
				public void run() {
					progressDialog.setProgress(50);
				}
			});
			// アクティビティからListViewオブジェクトを取得
			lv = (ListView) findViewById(R.id.listview);
	
			// Footer
			final View footer = LayoutInflater.from(UploadActivity.this).inflate(
					R.layout.footer, null);
	
			// Each tab switch builds a new adapter over that tab's existing collection and points
			// item clicks at the same collection. It also installs a new ScrollListener with the
			// tab's row total, which starts its mark at 0. Rows already loaded are kept, so a tab
			// shows what it had before the switch.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.rb_center) {
						Log.v("OnCheckedChanged", "ON");
						Log.v("OnCheckedChanged", "表示:コメント");
						adapter = new UploadsAdpter(UploadActivity.this,
								Uploads);
						// アイテムを選択可能に
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> listView, View view,
									int position, long idx) {
	
								Log.d("position", "position:" + position);
								Log.d("position","tripid:" + Uploads.getUpload(position, "f_id"));
	
								Intent i = new Intent(UploadActivity.this,
										UploadDetailActivity.class);
								i.putExtra("f_id", Uploads.getUpload(position, "f_id"));
	
								i.setAction(Intent.ACTION_VIEW);
	
								startActivity(i);							}
						});
						
						handler.post(new Runnable() {
							public void run() {
								
								lv.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								lv.setOnScrollListener(new ScrollListener(footer,RowsCount1));
							}
						});
						
					} else if (checkedId == R.id.rb_right) {
						Log.d("Activity", "uploads:" + LocalUploads.size());
	
						ladapter = new UploadsAdpter(UploadActivity.this,
								LocalUploads);
	
						// アイテムを選択可能に
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> listView, View view,
									int position, long idx) {
	
								Intent i = new Intent(UploadActivity.this,
										UploadOldDetailActivity.class);
								i.putExtra("f_id", LocalUploads.getUpload(position, "f_id"));
	
								i.setAction(Intent.ACTION_VIEW);
	
								startActivity(i);
							}
						});
						handler.post(new Runnable() {
							public void run() {
	
								lv.setAdapter(ladapter);
								ladapter.notifyDataSetChanged();
								lv.setOnScrollListener(new ScrollListener(footer,RowsCount2));
							}
						});
					} else if (checkedId == R.id.rb_left) {
						padapter = new UploadsAdpter(UploadActivity.this,
								PubUploads);
						// アイテムを選択可能に
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> listView, View view,
									int position, long idx) {
	
								
								Intent i = new Intent(UploadActivity.this,
										UploadDetailActivity.class);
								i.putExtra("f_id", PubUploads.getUpload(position, "f_id"));
	
								i.setAction(Intent.ACTION_VIEW);
	
								startActivity(i);
							}
						});
						
						handler.post(new Runnable() {
							public void run() {
								
								lv.setAdapter(padapter);
								padapter.notifyDataSetChanged();
								lv.setOnScrollListener(new ScrollListener(footer,RowsCount3));
							}
						});
					}
				}
	
			});
	
		

			// The first page of all three sources is loaded even though only the public tab is
			// shown, so the other tabs already hold rows when first selected.
			this.ColectItem(this);
			this.LocalColectItem(this);
			this.pubColectItem(this);

			handler.post(new Runnable() {
				public void run() {
					progressDialog.setProgress(60);
				}
			});
			
			
			// addFooterView is called before setAdapter, which older Android versions require for
			// a footer to appear.
			handler.post(new Runnable() {
				public void run() {
					lv.addFooterView(footer);		
					lv.setAdapter(padapter);
					padapter.notifyDataSetChanged();
					progressDialog.setProgress(70);
				}
			});
	        
			
			// アイテムを選択可能に
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean  onItemLongClick(AdapterView<?> listView, View view,
						final int position, long idx) {
	
					if (radioGroup.getCheckedRadioButtonId() == R.id.rb_center) {
	
						final CharSequence items[] = { "削除", "キャンセル" };
	
						// ポップアップの作成、表示
						new AlertDialog.Builder(UploadActivity.this)
								.setTitle("削除してもいいですか？")
								.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										if (item == 0) {
											Log.d("削除", "削除しました。");
											// The request body is a JSON array of two objects:
											// first the account and password, then the comment id
											// under commentid, taken from Uploads at the pressed
											// position.
											JSONArray jsonArray = new JSONArray();
											JSONObject jaccount = new JSONObject();
											try {
				
					
												jaccount.put("account",account);
												jaccount.put("password",password);
												jsonArray.put(jaccount);
					
					
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
											Log.d("f_id", "f_id:" + position);
											try {
												Log.d("f_id","f_id:" + Uploads.getUpload(position, "f_id"));
												JSONObject jf_id = new JSONObject();
												jf_id.put("commentid",Uploads.getUpload(position, "f_id"));
												jsonArray.put(jf_id);
					
					
											} catch (JSONException e) {
												e.printStackTrace();
											}
				
											String json = jsonArray.toString();
											Log.d("json", "json:" + json);
				
											// 削除はワーカースレッドで送り、結果はUIスレッドで表示する
											new Thread(new Runnable() {
												public void run() {
													final String data2 = new ServerConnection()
															.PostData(json, "pcdelete");
													handler.post(new Runnable() {
														public void run() {
											
															if (data2 == null) {
																Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
																return;
															}
											
															Log.d("return", "return:" + data2.length());
											
															// The reply must be a decimal integer. 0 means
															// deleted and shows a dialog whose OK reopens
															// TabLayoutActivity on tab "3" with
															// FLAG_ACTIVITY_CLEAR_TOP and closes this activity.
															// Any other number shows nothing.
															if(Integer.parseInt(data2) == 0){
																	AlertDialog.Builder alertDialogBuilder= 
												                           new AlertDialog.Builder(UploadActivity.this);
												   			// アラートダイアログのタイトルを設定します
												   			alertDialogBuilder.setTitle("確認");
															// アラートダイアログのメッセージを設定します
												   			alertDialogBuilder.setMessage("コメントを削除しました。");
												   			// アラートダイアログの肯定ボタンがクリックされた時に呼び出されます
												   			alertDialogBuilder.setPositiveButton("OK", 
												   			    new DialogInterface.OnClickListener() {
												   			        public void onClick(DialogInterface dialog, int which) {
												   			        	Intent i = new Intent(UploadActivity.this,
												   										TabLayoutActivity.class);
												   						i.putExtra("tab", "3");
												   						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								   						
												   						startActivity(i);
												   						UploadActivity.this.finish();	
												   			        }
												   			});
								   			
												   			// アラートダイアログのキャンセルが可能かどうかを設定します
												   			alertDialogBuilder.setCancelable(true);
												   			AlertDialog alertDialog = alertDialogBuilder.create();
												   			// アラートダイアログを表示します
												   			alertDialog.show();
				
															}											
														}
													});
												}
											}).start();
				
										} else {
											Log.d("削除", "削除しませんでした。");
										}
									}
								}).show();
	
	
	
					}
	
					return true;
				}
			});
			
			// アイテムを選択可能に
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View view,
						int position, long idx) {

					Intent i = new Intent(UploadActivity.this,
							UploadDetailActivity.class);
					i.putExtra("f_id", PubUploads.getUpload(position, "f_id"));

					i.setAction(Intent.ACTION_VIEW);

					startActivity(i);
				}
			});
	
			// Scroll paging starts with the public total because the public tab is shown first.
			lv.setOnScrollListener(new ScrollListener(footer,RowsCount3));
			// This Runnable runs after the one that added the footer, so the footer is taken off
			// again before the dialog closes.
			handler.post(new Runnable() {
				public void run() {
					lv.removeFooterView(footer);
					progressDialog.setProgress(80);
					progressDialog.dismiss();
				}
			});
		}
		
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected; a null active
	 * network gives false. Being static, it needs only a Context.
	 */
	public static boolean isConnected( Context context ) {
        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
          // 接続状態にあるかどうか
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return (ni != null)? cm.getActiveNetworkInfo().isConnected() : false;
}

	/**
	 * Starts MyTask when the list is scrolled to its last item, at most once per list length. mark
	 * holds the largest totalItemCount that has already started a load, and RowsCount is the tab
	 * total copied when the listener is built.
	 */
	class ScrollListener implements AbsListView.OnScrollListener {
		private int mark;
		private View footer;
		private int RowsCount;

		public ScrollListener(View footer,int Rowscount) {
			this.mark = 0;
			this.footer = footer;
			this.RowsCount = Rowscount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Once more items are listed than the tab's total, the footer is removed and no
			// further page is requested.
			if (totalItemCount > RowsCount) {
				handler.post(new Runnable() {
					public void run() {
						lv.removeFooterView(footer);
					}
				});
			} else if (totalItemCount - visibleItemCount == firstVisibleItem) {
				if (totalItemCount > mark && totalItemCount > 5) {
					mark = totalItemCount;

					handler.post(new Runnable() {
						public void run() {

							// 追加中処理
							MyTask task = new MyTask();
							task.execute();
						}
					});
				}

			}
		}
	}
		
}
