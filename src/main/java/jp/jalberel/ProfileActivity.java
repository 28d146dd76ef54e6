/*
 * Shows and edits the signed-in user's profile as a fixed list of rows, and offers maintenance
 * actions from the same screen. onCreate fetches the profile through the server's query endpoint,
 * and setAdapterData turns it into rows. Each editable row opens a dialog whose result is written
 * back into the row, and then setProfileData posts the whole profile. Row order is relied on by
 * position throughout: setProfileData and the adapter's click handlers read rows 2 to 5, 9 and 10
 * and act on rows 7, 12 and 13. The database refresh runs DBUpdate on a worker thread started from
 * updateDatabase, and progress and the result come back to the UI thread through two handlers.
 */
package jp.jalberel;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends FragmentActivity implements Runnable{
	private static final String TAG = ProfileActivity.class.getSimpleName();
	/**
	 * Credentials read from the default shared preferences in onCreate, empty strings when
	 * missing; every server request made by this screen sends them.
	 */
	private String account, password;
	/**
	 * Result of the last table check in DBUpdate, written on the worker thread.
	 */
	private boolean DB_CHECK;
	private ServerParams serverParams = new ServerParams();
	/**
	 * Created when the user confirms a refresh. On the normal path DBUpdate dismisses it from the
	 * UI thread; on an exception run() does.
	 */
	private ProgressDialog progressDialog;
	// 更新中のデータベース（失敗したときに閉じる）
	private SQLiteDatabase sqLiteDatabase;
	
	/**
	 * Created during field initialisation, so it is bound to the UI thread. The worker thread
	 * posts progress updates through it so that the dialog is only touched there.
	 */
	private Handler handler = new Handler();
	/**
	 * Receives the refresh result from run(): what 0 shows the success dialog and any other value
	 * shows the failure dialog.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what==0) {
			    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileActivity.this);
				alertDialogBuilder.setTitle("確認");
				alertDialogBuilder.setMessage("DBを更新しました。");
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			    alertDialogBuilder.setCancelable(true);
			    AlertDialog alertDialog = alertDialogBuilder.create();
			    alertDialog.show();
			}else{
			    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileActivity.this);
				alertDialogBuilder.setTitle("確認");
				alertDialogBuilder.setMessage("DB更新に失敗しました。後ほどもう一度実行して下さい。");
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			    alertDialogBuilder.setCancelable(true);
			    AlertDialog alertDialog = alertDialogBuilder.create();
			    alertDialog.show();
			}
        };
    };
	
	/**
	 * Rows in display order. setProfileData reads them back by index, so the order built in
	 * setAdapterData must not change.
	 */
	ArrayAdapter<ProfileData> pAdapter; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");

		setContentView(R.layout.profile);
		
		ListView pListView = (ListView) findViewById(R.id.profile_list);
		pAdapter = new ProfileListAdapter(this, R.layout.profile_layout_tgl);
		// Null when the server cannot be reached, which leaves the list without an adapter.
		pAdapter = setAdapterData(pAdapter);
		pListView.setAdapter(pAdapter);
    }
	
	/**
	 * Queries the user's joined account and management record, then appends fourteen rows to the
	 * adapter. Returns the same adapter filled, or null when PostData returned null.
	 */
	@SuppressWarnings("unused")
	private ArrayAdapter<ProfileData> setAdapterData(ArrayAdapter<ProfileData> pad){
    	String json = new String();
		//JSONオブジェクトの作成	
		json = serverParams.SQLBuilder("select us.`f_id`, us.`f_account`, us.`f_nickname`, um.`f_birthday`, um.`f_sex`, us.`f_email1`, um.`f_chousa`, um.`f_public_comment`,um.`f_public_nickname` from mt_user us left join mt_user_manager um on us.f_id = um.f_userid where us.f_enable = 1 and us.`f_account`='"+account+"'", account, password);
		
		//jsonの送信先にデータを送り、結果を表示する。(値があったら表示)
		ServerConnection connection = new ServerConnection();
		// PostData yields null when the request fails. Otherwise the body is parsed as a JSON
		// array whose first element is this user's record.
		String reqest_data = connection.PostData(json, "getreqdata");
		
		if(reqest_data == null){					
			Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
			pad = null;
			
		}else{
	    	// Placeholder texts are shown until the server has a value; the text and date dialogs
	    	// treat 未入力 as empty.
	    	String nickname = "未入力", birthday = "未入力", sex = "未入力", email = "未入力";
	    	String chousa = "参加しない", public_comment = "公開しない";
	    	int chousaFlag = 0, public_commentFlag = 0;
	    	try {
				JSONArray eventArray = new JSONArray(reqest_data);
				JSONObject jsonObject = eventArray.getJSONObject(0);
				if(jsonObject.getString("f_nickname").length()>0) nickname = jsonObject.getString("f_nickname");
				// f_sex 1 and 2 map to the two labels. Any other value keeps 未入力, which
				// setProfileData sends back as 0.
				if(jsonObject.getString("f_sex").equals("1")){
					sex = "男性";
				}else if(jsonObject.getString("f_sex").equals("2")){
					sex = "女性";
				}
				// Birthday arrives as eight digits, for example 19800512 becomes 1980/05/12.
				// setProfileData strips the slashes again before sending.
				if(jsonObject.getString("f_birthday").length()>0) birthday = jsonObject.getString("f_birthday").substring(0, 4)+"/"+jsonObject.getString("f_birthday").substring(4, 6)+"/"+jsonObject.getString("f_birthday").substring(6, 8);
				if(jsonObject.getString("f_email1").length()>0) email = jsonObject.getString("f_email1");
				// Only the value 1 counts as on. The flag stored beside the label drives the
				// toggle's checked state and is what gets sent back.
				if(jsonObject.getString("f_chousa").equals("1")){
					chousa = "参加する";
					chousaFlag = 1;
				}
				if(jsonObject.getString("f_public_comment").equals("1")){
					public_comment = "公開する";
					public_commentFlag = 1;
				}
//				nickname:未入力(未入力の場合)
//				sex:1(男性) 2(女性) 0(未入力)
//				email:未入力(未入力の場合)				

				if(jsonObject.getString("f_public_nickname").equals("1")){
					
				}else{
					
				}

				// After the label, the arguments are: toggle row, toggle state, editable, and
				// section header. Header rows take no clicks, and positions 0 to 13 follow exactly
				// this order.
				pad.add(new ProfileData("", "＜ユーザー情報＞", "", false, 0, false, true));
				pad.add(new ProfileData("", "アカウント", jsonObject.getString("f_account"),false, 0, false, false));
				pad.add(new ProfileData("f_nickname", "ニックネーム", nickname,false, 0, true, false));
				pad.add(new ProfileData("f_birthday", "生年月日", birthday,false, 0, true, false));
				pad.add(new ProfileData("f_sex", "性別", sex,false, 0, true, false));
				pad.add(new ProfileData("f_email1", "メールアドレス", email,false, 0, true, false));
				
				pad.add(new ProfileData("", "＜退会＞", "", false, 0, false, true));
				// Position 7: tapping it opens the withdrawal confirmation.
				pad.add(new ProfileData("", "退会するとこのアカウントでのアプリの利用ができなくなります。", "毎ログの退会",false, 0, false, false));

				pad.add(new ProfileData("", "＜データ設定＞", "", false, 0, false, true));
				// Position 9: getView gives its toggle and labels different texts from position
				// 10's.
				pad.add(new ProfileData("f_chousa", "調査モニターとしてデーターの提供に協力する", chousa,true, chousaFlag, true, false));
				pad.add(new ProfileData("f_public_comment", "コメント", public_comment,true, public_commentFlag, true, false));

				pad.add(new ProfileData("", "＜メンテナンス＞", "", false, 0, false, true));
				// Position 12 starts the database refresh and position 13 the deletion of unsent
				// trip data.
				pad.add(new ProfileData("", "施設情報などのデータを更新します", "データベースの更新",false, 0, false, false));
				pad.add(new ProfileData("", "トリップの再送時で正常終了しない場合、以前のデータを削除します", "未送信データの削除",false, 0, false, false));
				
				Log.d(TAG, "f_id:"+jsonObject.getString("f_id"));
				
			} catch (Exception e) {
			}
	    }
		return pad;
	}
	
	/** 戻るボタンの処理 **/
	public void backIntent(View view) {
		finish();
	}
	
	// AlertDialogの入力ダイアログ
	private void showInputDialog(final View view,final ProfileData pd) {
		// The placeholder 未入力 is shown as an empty field, so the user starts from blank.
		final EditText editText = new EditText(this);
		if(pd.getDetail().equals("未入力")){
			editText.setText("");			
		}else{
			editText.setText(pd.getDetail());
		}
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(pd.getName());
		ad.setView(editText);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// OKボタンをクリックしたときの処理
				if(editText.getText().toString().equals("")){
					// An empty entry is rejected with a message and nothing is sent, so the row
					// keeps its value.
					showMessageDialog(pd.getName(), pd.getName()+"は必須です。");
				}else{
					// The old value is kept so the row can be restored if the server rejects the
					// new one.
					String old_value = pd.getDetail();
					pd.setDetail(editText.getText().toString());
					((TextView)view.findViewById(R.id.profile_value)).setText(pd.getDetail());
					pAdapter.notifyDataSetChanged();
					            
		            // The row is updated before posting because setProfileData reads every field
		            // from the adapter rows, not from the dialog.
		            int result = setProfileData();
					
		            // Result codes 3 and 5 mean a duplicate and 4 a bad mail format, and each
		            // rolls the row back locally after the server call has run. Any other code,
		            // including -1 for no connection, leaves the new value shown.
		            if(result == 3 || result == 5){
		            	showMessageDialog(pd.getName(), pd.getName()+"が重複しています。");
						pd.setDetail(old_value);
						((TextView)view.findViewById(R.id.profile_value)).setText(pd.getDetail());
						pAdapter.notifyDataSetChanged();
		            }else if(result == 4){
		            	showMessageDialog(pd.getName(), "メールアドレスの形式が正しくありません。\n再設定して下さい。");
						pd.setDetail(old_value);
						((TextView)view.findViewById(R.id.profile_value)).setText(pd.getDetail());
						pAdapter.notifyDataSetChanged();
		            }
				}
			}
		});

		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelボタンをクリックしたときの処理
			}
		});

		ad.show();
		// Asks for the soft keyboard 50 ms after the dialog is shown, once the field is on screen.
		editText.postDelayed(new Runnable() {
		    public void run() {
		        InputMethodManager keyboard = 
		        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(editText,0);
		    }
		},50);
	}

	// 日付選択ダイアログ
	private void showDateDialog(final View view,final ProfileData pd) {
		
		int year;
		int month;
		int day;
		
		// Detail is in yyyy/MM/dd form. For example, 1980/05/12 gives year 1980, month 4 and day
		// 12, because the picker counts months from 0. A blank or 未入力 row starts at today.
		if(pd.getDetail().length() > 0 && !pd.getDetail().equals("未入力")){
			String[] arr = pd.getDetail().split("/");
			Log.d(TAG, "date:"+arr[0]+"/"+arr[1]+"/"+arr[2]);			
			year = Integer.valueOf(arr[0]);
			month = Integer.valueOf(arr[1])-1;
			day = Integer.valueOf(arr[2]);
		}else{
			Calendar calendar = Calendar.getInstance();
			
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);	
		}

	    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker d_view, int year, int monthOfYear, int dayOfMonth) {
	            // Rebuilds the zero-padded form: month index 4 and day 3 give 1980/05/03, the same
	            // shape setAdapterData produces.
	            pd.setDetail(String.valueOf(year) + "/" + String.format("%02d",monthOfYear + 1) + "/" + String.format("%02d",dayOfMonth));
	            ((TextView)view.findViewById(R.id.profile_value)).setText(pd.getDetail());
				pAdapter.notifyDataSetChanged();
				setProfileData();
	        }
	    }, year, month, day);
	    datePickerDialog.show();
	}
	
	/**
	 * Choices for the sex row. setProfileData maps the first to code 1 and the second to code 2.
	 */
	String str_items[] = {"男性","女性"};
	/**
	 * Pending choice, updated on each tap and applied only on OK; it is a field so the anonymous
	 * listeners can change it.
	 */
	String result_item = "";
	// 単一選択ダイアログ
	private void showSelectDialog(final View view,final ProfileData pd) {
		int def_index = 0;
		// Only 女性 preselects the second item. A 未入力 row therefore opens on 男性, and pressing OK
		// without a tap sets it to 男性.
		if(pd.getDetail().equals("女性")) def_index = 1;
		result_item = str_items[def_index];
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(pd.getName());
		ad.setSingleChoiceItems(str_items, def_index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result_item = str_items[which];
			}
		});

		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pd.setDetail(result_item);
				((TextView)view.findViewById(R.id.profile_value)).setText(pd.getDetail());
				pAdapter.notifyDataSetChanged();
				setProfileData();
			}
		});
		
		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelボタンをクリックしたときの処理
			}
		});

		ad.show();

	}
	
	// AlertDialogのメッセージダイアログ
	private void showMessageDialog(String titel_value, String msg_value) {
		// Plain message box with a single OK button that only closes it.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(titel_value);
		ad.setMessage(msg_value);

		ad.setPositiveButton("OK", null);

		ad.show();
	}
	
	// プロファイル登録
    private int setProfileData(){
    	// Posts the whole profile, read from rows 2 to 5, 9 and 10, as a two-element JSON array
    	// (credentials, then profile) to the userprofile endpoint. Returns the reply parsed as an
    	// int, or -1 when PostData returned null. If building the JSON throws, the initial "0" is
    	// parsed and 0 is returned without sending.
    	JSONArray jsonArray = new JSONArray();
    	JSONObject jaccount = new JSONObject();
    	JSONObject userprofile = new JSONObject();
    	String Sendjson = new String();
    	String request_return = "0";
    	
    	Log.d(TAG, "nickname:"+pAdapter.getItem(2).getDetail());
		Log.d(TAG, "birthday:"+pAdapter.getItem(3).getDetail().replace("/",""));
		Log.d(TAG, "sex:"+pAdapter.getItem(4).getDetail());
		Log.d(TAG, "email:"+pAdapter.getItem(5).getDetail());
		Log.d(TAG, "chousa:"+pAdapter.getItem(9).getPublicflg());            		
		Log.d(TAG, "public_comment:"+pAdapter.getItem(10).getPublicflg());
    	
       	try {
    		jaccount.put("account", account);
    		jaccount.put("password", password);
    		jsonArray.put(jaccount);
    		
    		userprofile.put("nickname", pAdapter.getItem(2).getDetail());
    		// Birthday is sent as eight digits, for example 1980/05/12 becomes 19800512.
    		userprofile.put("birthday", pAdapter.getItem(3).getDetail().replace("/",""));
    		if(pAdapter.getItem(4).getDetail().equals("男性")){
        		userprofile.put("sex", "1"); //1(男性) 2(女性) 0(未入力)
    		}else if(pAdapter.getItem(4).getDetail().equals("女性")){
    			userprofile.put("sex", "2"); //1(男性) 2(女性) 0(未入力)
    		}else{
    			userprofile.put("sex", "0"); //1(男性) 2(女性) 0(未入力)
    		}
    		userprofile.put("email", pAdapter.getItem(5).getDetail());
    		// chousa is sent as 1 for on and 2 for off, while public_comment is sent as the raw 0
    		// or 1 flag.
    		if(pAdapter.getItem(9).getPublicflg() == 0){
        		userprofile.put("chousa", "2"); //チェックがある場合1 ない場合2
    		}else{
    			userprofile.put("chousa", pAdapter.getItem(9).getPublicflg()); //チェックがある場合1 ない場合2
    		}
    		userprofile.put("public_comment", pAdapter.getItem(10).getPublicflg());
    		
    		jsonArray.put(userprofile);

    		Sendjson = jsonArray.toString();
    		
    		//jsonの送信先にデータを送り、結果を表示する。
    		ServerConnection connection = new ServerConnection();
    		request_return = connection.PostData(Sendjson, "userprofile");
	        Log.d("SettingActivity", "request_return:"+request_return);    		
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	if(request_return == null){
    		// 送れなかった
    		Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
    		return -1;
    	}
    	return Integer.valueOf(request_return).intValue();
    }
    
	/**
	 * On confirmation, starts LogOutActivity and finishes this screen, so pressing back does not
	 * return here.
	 */
	public void logout(View v){
		Log.d(TAG, "logout!");
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("ログアウト");
		ad.setMessage("ご使用のアカウントからログアウトします。");
		
		ad.setPositiveButton("はい",  new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			    Intent intent = new Intent(ProfileActivity.this, LogOutActivity.class);
			    startActivity(intent);            		
			    finish();            						
			}
		});

		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelボタンをクリックしたときの処理
			}
		});

		ad.show();
	}
	
	/* ネットワーク接続確認 */
	public static boolean isConnected(Context context){
		// True only when there is an active network that reports itself connected; no active
		// network gives false.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null ? cm.getActiveNetworkInfo().isConnected() : false);
	}
	
    /**
     * データベースの更新.
     */
    private void updateDatabase(){
    	// On confirmation, builds the progress dialog. It then either reports that there is no
    	// connection, or shows the dialog and starts a thread on this activity, whose run() calls
    	// DBUpdate.
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("データベースの更新");
		ad.setMessage("施設情報などのデータを更新します。");
		
		ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

		    	// Created before the connectivity check, so the field is always set by the time
		    	// run() or DBUpdate touches it.
		    	progressDialog = new ProgressDialog(ProfileActivity.this);
		        progressDialog.setTitle("通信中");
		        progressDialog.setMessage("DBデータ更新中・・・");
		        progressDialog.setCancelable(false);
		        progressDialog.setMax(100);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		        // ネットワーク接続チェック
		    	if(!isConnected(ProfileActivity.this)){
		    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileActivity.this);
		    		alertDialogBuilder.setTitle("接続が確認できません。");
		    		alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
		    		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    			}
		    		});
		    		alertDialogBuilder.setCancelable(true);
		    		AlertDialog alertDialog = alertDialogBuilder.create();
		    		alertDialog.show();

		    	}else{
			        progressDialog.show();
			        // The activity itself is the Runnable, so DBUpdate's network and database work
			        // runs off the UI thread.
			        Thread thread = new Thread(ProfileActivity.this);
			        thread.start();
		    	}
				
			}
		});

		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelボタンをクリックしたときの処理
			}
		});

		ad.show();
    }
    
    /**
     * Worker-thread entry: maps DBUpdate's result to what 0 or 1 and sends one message to
     * mhandler. A RuntimeException, such as a failing SQL statement, counts as failure. Any open
     * transaction is ended without being marked successful, so it rolls back. The database is
     * closed, and the progress dialog is dismissed on the UI thread, since DBUpdate did not reach
     * its own dismissal.
     */
    @Override
    public void run() {
    	Message msg = new Message();
    	try {
    		if(DBUpdate()){
    			msg.what = 0;
    		}else{
    			msg.what = 1;
    		}
    	} catch (RuntimeException e) {
    		// サーバに届かないときなど：失敗を知らせ、進捗ダイアログを閉じる
    		e.printStackTrace();
    		msg.what = 1;
    		// 途中のトランザクションを戻し、データベースを閉じる
    		if(sqLiteDatabase != null && sqLiteDatabase.isOpen()){
    			if(sqLiteDatabase.inTransaction()){
    				sqLiteDatabase.endTransaction();
    			}
    			sqLiteDatabase.close();
    		}
    		handler.post(new Runnable(){
    			@Override
    			public void run(){
    				progressDialog.dismiss();
    			}
    		});
    	}
    	
    	//ハンドラに情報を送る
    	mhandler.sendMessage(msg);
    }
    
    /**
     * Refreshes three local tables, mode_ver2, place_ver2 and objection_ver2, from the server's
     * matching master tables. Each goes through the same steps: fetch rows, drop and recreate the
     * table, insert every row, commit. Each table has its own transaction, marked successful only
     * after all its rows are inserted. A parse failure therefore rolls back that table's drop and
     * keeps its old content, while the other tables still refresh. Returns true only when every
     * table loaded and the table check passed.
     */
    public boolean DBUpdate(){
    	handler.post(new Runnable(){            
    		@Override
    		public void run(){
    			progressDialog.setProgress(10);
    		}
    	});
		
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		// Kept in the field so run() can roll back and close it if a statement throws.
		sqLiteDatabase = dbHelper.getWritableDatabase();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String account = prefs.getString("account", "");
		String password = prefs.getString("password", "");
		
		ServerParams serverParams = new ServerParams();
		/*日付フォーマット*/
		Date date1 = new Date();
		// createtime and updatetime of every inserted row get this one timestamp, formatted as
		// yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		String dateString = sdf1.format(date1);
		// 取得したデータをすべて読み込めたか
		boolean loaded = true;
		
		// loaded, set just above, is cleared by any table whose rows cannot be parsed, which makes
		// DBUpdate return false.
		String sql = serverParams.SQLBuilder("select * from mt_mode_ver2", account, password);
		String data = null;
		ServerConnection connection = new ServerConnection();
		// Fetched before beginTransaction, so no transaction is open during the network call.
		data = connection.PostData(sql, "getreqdata");
		// 取得したデータを読み込めなかったときは元のテーブルに戻す
		sqLiteDatabase.beginTransaction();
		// Dropping inside the transaction lets endTransaction restore the table when the rows
		// cannot be read. If the table does not exist, this statement throws and run() reports
		// failure.
		sql = ("Drop table mode_ver2");
		sqLiteDatabase.execSQL(sql);
		
		sql = "";
		sql = sql + "CREATE TABLE IF NOT EXISTS mode_ver2" +" (";
		sql = sql + " f_id" +" integer primary key autoincrement";
		sql = sql + ",f_page"+" integer not null";
		sql = sql + ",f_row"+" integer not null";
		sql = sql + ",f_col"+" integer not null";
		sql = sql + ",f_group"+" integer not null";
		sql = sql + ",f_gname"+" text not null";
		sql = sql + ",f_name"+" text not null";
		sql = sql + ",f_icon"+" text not null";
		sql = sql + ",createtime"+" text";
		sql = sql + ",updatetime"+" text";
		sql = sql + ",enable"+" text";
		sql = sql + ")";
		Log.d(TAG, "mode_ver2:"+sql);
		sqLiteDatabase.execSQL(sql);
		
		handler.post(new Runnable(){                
			@Override
			public void run(){
				progressDialog.setProgress(15);
			}
		});

		try {
			JSONArray eventArray = new JSONArray(data);
			for(int i = 0; i < eventArray.length() ; i++){
				JSONObject jsonObject = eventArray.getJSONObject(i);
				
				sql = "insert into mode_ver2 (";
				sql = sql + "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable)";
				sql = sql + "values";
				sql = sql + "(?,?,?,?,?,?,?,?,?,?,?);";
				// Values are bound as parameters. The server's f_id is inserted as the primary
				// key, and f_enable goes into the local enable column.
				sqLiteDatabase.execSQL(sql, new Object[]{jsonObject.getString("f_id"), jsonObject.getString("f_page"), jsonObject.getString("f_row"), jsonObject.getString("f_col"), jsonObject.getString("f_group"), jsonObject.getString("f_gname"), jsonObject.getString("f_name"), jsonObject.getString("f_icon"), dateString, dateString, jsonObject.getString("f_enable")});
				Log.d(TAG, "mode_ver2:"+i+"件目insert");
			}
			// Reached only when every row parsed and inserted; without it, endTransaction in the
			// finally block undoes the drop, create and inserts.
			sqLiteDatabase.setTransactionSuccessful();
		} catch (JSONException e1) {
			e1.printStackTrace();
			loaded = false;
		} finally {
			// Ends the transaction on every path, including an SQL exception that then propagates
			// to run().
			sqLiteDatabase.endTransaction();
		}

		handler.post(new Runnable(){                
			@Override
			public void run(){
				progressDialog.setProgress(35);
			}
		});
		
		// Same steps as for mode_ver2, except that f_icon may be null in this table.
		sql = serverParams.SQLBuilder("select * from mt_place_ver2", account, password);
		data = connection.PostData(sql, "getreqdata");
		// 取得したデータを読み込めなかったときは元のテーブルに戻す
		sqLiteDatabase.beginTransaction();
		sql = "Drop table place_ver2";
		sqLiteDatabase.execSQL(sql);
		
		sql = "";
		sql = sql + "CREATE TABLE IF NOT EXISTS place_ver2(";
		sql = sql + " f_id integer primary key autoincrement";
		sql = sql + ",f_page integer not null";
		sql = sql + ",f_row integer not null";
		sql = sql + ",f_col integer not null";
		sql = sql + ",f_group integer not null";
		sql = sql + ",f_gname text not null";
		sql = sql + ",f_name text not null";
		sql = sql + ",f_icon text";
		sql = sql + ",createtime text";
		sql = sql + ",updatetime text";
		sql = sql + ",enable text";
		sql = sql + ")";
		Log.d(TAG, "place_ver2:"+sql);
		sqLiteDatabase.execSQL(sql);

		handler.post(new Runnable(){                
			@Override
			public void run(){
				progressDialog.setProgress(40);
			}
		});
		
		try {
			JSONArray eventArray = new JSONArray(data);
			for(int i = 0; i < eventArray.length() ; i++){
				JSONObject jsonObject = eventArray.getJSONObject(i);
				sql = "insert into place_ver2 (";
				sql = sql + "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
				sql = sql + "values";
				sql = sql + "(?,?,?,?,?,?,?,?,?,?,?);";
				sqLiteDatabase.execSQL(sql, new Object[]{jsonObject.getString("f_id"), jsonObject.getString("f_page"), jsonObject.getString("f_row"), jsonObject.getString("f_col"), jsonObject.getString("f_group"), jsonObject.getString("f_gname"), jsonObject.getString("f_name"), jsonObject.getString("f_icon"), dateString, dateString, jsonObject.getString("f_enable")});
				Log.d(TAG, "mt_place_ver2:"+i+"件目insert");
			}
			sqLiteDatabase.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			loaded = false;
		} finally {
			sqLiteDatabase.endTransaction();
		}

		handler.post(new Runnable(){                
			@Override
			public void run(){
				progressDialog.setProgress(60);
			}
		});
		
		// Same steps again for objection_ver2, with the same columns as place_ver2.
		sql = serverParams.SQLBuilder("select * from mt_objection_ver2", account, password);
		data = connection.PostData(sql, "getreqdata");
		// 取得したデータを読み込めなかったときは元のテーブルに戻す
		sqLiteDatabase.beginTransaction();
		sql = "Drop table objection_ver2";
		sqLiteDatabase.execSQL(sql);

		sql = "";
		sql = sql + "CREATE TABLE IF NOT EXISTS objection_ver2(";
		sql = sql + " f_id integer primary key autoincrement";
		sql = sql + ",f_page integer not null";
		sql = sql + ",f_row integer not null";
		sql = sql + ",f_col integer not null";
		sql = sql + ",f_group integer not null";
		sql = sql + ",f_gname text not null";
		sql = sql + ",f_name text not null";
		sql = sql + ",f_icon text";
		sql = sql + ",createtime text";
		sql = sql + ",updatetime text";
		sql = sql + ",enable text";
		sql = sql + ")";
		Log.d(TAG, "objection_ver2:"+sql);
		sqLiteDatabase.execSQL(sql);
		
		handler.post(new Runnable(){                
			@Override
			public void run(){
				progressDialog.setProgress(65);
			}
		});
		
		try {
			JSONArray eventArray = new JSONArray(data);
			for(int i = 0; i < eventArray.length() ; i++){
				JSONObject jsonObject = eventArray.getJSONObject(i);
				sql = "insert into objection_ver2 (";
				sql = sql + "f_id,f_page,f_row,f_col,f_group,f_gname,f_name,f_icon,createtime,updatetime,enable )";
				sql = sql + "values";
				sql = sql + "(?,?,?,?,?,?,?,?,?,?,?);";
				sqLiteDatabase.execSQL(sql, new Object[]{jsonObject.getString("f_id"), jsonObject.getString("f_page"), jsonObject.getString("f_row"), jsonObject.getString("f_col"), jsonObject.getString("f_group"), jsonObject.getString("f_gname"), jsonObject.getString("f_name"), jsonObject.getString("f_icon"), dateString, dateString, jsonObject.getString("f_enable")});
				Log.d(TAG, "mt_objection_ver2:"+i+"件目insert");
			}
			sqLiteDatabase.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			loaded = false;
		} finally {
			sqLiteDatabase.endTransaction();
		}

		handler.post(new Runnable(){                
			@Override
			public void run(){
				progressDialog.setProgress(85);
			}
		});
		
		// A second helper built with the credentials; its CheckTable decides whether the refresh
		// counts as successful.
		DatabaseHelper DBO = new DatabaseHelper(this, account, password);
		
		// On success, DBCHECK is saved as true in the default preferences; on failure, the stored
		// flag is left unchanged.
		if(DBO.CheckTable(this)){
			Log.d("FLG","FLG:OK");
 			SharedPreferences.Editor e= PreferenceManager.getDefaultSharedPreferences(this).edit();
			e.putBoolean("DBCHECK", true);
			e.commit();
			DB_CHECK = true;
		}else{
			Log.d("FLG","FLG:NG");
			DB_CHECK = false;
		}

		// Closed here on the normal path; run() closes it only when an exception skipped this
		// line.
		sqLiteDatabase.close();
		
		handler.post(new Runnable(){                
			@Override
			public void run(){
				// Dismissed here on the normal path, after which mhandler shows the result dialog.
				progressDialog.setProgress(100);
				progressDialog.dismiss();
			}
		});
		
		// A failed table check or any unparsed table gives false, which run() turns into what 1.
		return DB_CHECK && loaded;
    }
    
    /**
     * 未送信データの削除.
     */
    private void deleteDatabase(){
    	// Asks first; on yes, TripDelete runs directly on the UI thread.
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("未送信データの削除");
		ad.setMessage("端末内トリップデータを削除しますか？");
		
		ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                TripDelete();
			}
		});

		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelボタンをクリックしたときの処理
			}
		});

		ad.show();
    }
    
    /**
     * 未送信トリップデータの削除.
     */
	private void TripDelete(){
		// Empties the trip, moving and gpsinfo tables, each in its own transaction, then confirms
		// with a toast. The database is reopened for each table because every finally block closes
		// it.
		DatabaseHelper dbHelper = new DatabaseHelper(this.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// A null where clause deletes every row, but the table itself remains.
			db.delete("trip", null, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			db.close();
		}

		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("moving", null, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			db.close();
		}

		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("gpsinfo", null, null);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			db.close();
		}

		Toast.makeText(this.getApplicationContext(), " 端末内トリップデータを削除しました。", Toast.LENGTH_LONG).show();
	}
	
    /**
     * 毎ログ退会.
     */
    private void withdrawalMylog(){
    	// On yes, sends the withdrawal request. A result of 0 logs out through LogOutActivity and
    	// closes this screen. Any other value, including -1, shows the failure message.
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("毎ログ退会");
		ad.setMessage("毎ログを退会します。よろしいですか？");
		
		ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int result = setWithdrawalJson();
				
				if(result == 0){
					Intent intent = new Intent(ProfileActivity.this, LogOutActivity.class);
					startActivity(intent);            		
					finish();            						
				}else{
					showMessageDialog("毎ログ退会", "退会処理が出来ませんでした。\n毎ログ事務局にお問い合わせ下さい。");
				}
			}
		});

		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelボタンをクリックしたときの処理
			}
		});

		ad.show();
    }

    // 退会json作成
    private int setWithdrawalJson(){
    	// Sends only the credentials, as a one-element JSON array, to the withdrawal endpoint; a
    	// null reply from PostData gives -1.
    	JSONArray jsonArray = new JSONArray();
    	JSONObject jaccount = new JSONObject();
    	String Sendjson = new String();
    	String request_return = "0";
    	
       	try {
    		jaccount.put("account", account);
    		jaccount.put("password", password);
    		jsonArray.put(jaccount);
    		
    		Sendjson = jsonArray.toString();
    		
    		//jsonの送信先にデータを送り、結果を表示する。
    		ServerConnection connection = new ServerConnection();
    		request_return = connection.PostData(Sendjson, "withdrawal");
    	} catch (Exception e) {
    	}
    	
    	// 送れなかったときは退会できなかった扱い
    	return request_return == null ? -1 : Integer.valueOf(request_return).intValue();
    }


	// コンテントを利用するプロファイルデータクラス
	private class ProfileData{
		/**
		 * key holds the column name the row was read from, or is empty for rows not stored on the
		 * server. name is the label and detail the displayed value.
		 */
		private String key;
		private String name;
		private String detail;
		private int pattern;
		/**
		 * tglflag selects the toggle layout and publicflg holds the toggle state as 0 or 1.
		 * updateflag marks rows that open an edit dialog, and groupflag marks section headers,
		 * which show only their name.
		 */
		private boolean tglflag;
		private int publicflg;
		private boolean updateflag;
		private boolean groupflag;
		
		public ProfileData(String key, String name, String detail, boolean tglflag, int publicflg, boolean updateflag, boolean groupflag){
			this.key = key;
			this.name = name;
			this.detail = detail;
			this.tglflag = tglflag;
			this.publicflg = publicflg;
			this.updateflag = updateflag;
			this.groupflag = groupflag;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDetail() {
			return detail;
		}

		public void setDetail(String detail) {
			this.detail = detail;
		}

		public boolean isTglflag() {
			return tglflag;
		}

		public void setTglflag(boolean tglflag) {
			this.tglflag = tglflag;
		}

		public int getPublicflg() {
			return publicflg;
		}

		public void setPublicflg(int publicflg) {
			this.publicflg = publicflg;
		}

		public boolean isUpdateflag() {
			return updateflag;
		}
		
		public boolean isGroupflag() {
			return groupflag;
		}

		public void setGroupflag(boolean groupflag) {
			this.groupflag = groupflag;
		}
	}

	// コンテントを利用するプロファイルアダプタークラス
	private class ProfileListAdapter extends ArrayAdapter<ProfileData>{
		/**
		 * The adapter's own copy of the rows, filled by the add override alongside the parent's
		 * list. getView reads rows from here, so rows must be added only through add.
		 */
		private ArrayList<ProfileData> profileData = new ArrayList<ProfileData>();
		private LayoutInflater inflater;
		private int layout;
		private View view;
		
		public ProfileListAdapter(Context context, int resource) {
			super(context, resource);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = resource;
		}
		
	    /**
	     * Inflates a fresh view on every call, ignoring convertView, so the listeners attached
	     * below never carry over from another row. Headers use the group layout and show only
	     * their name. Toggle rows use the layout given to the constructor, and other rows use
	     * profile_layout with a click handler chosen by position.
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	Log.d(TAG, "position:"+position);
	    	final View view;
	        final ProfileData profileData = this.profileData.get(position);
	        Log.d(TAG, "position getName:"+profileData.getName());

	        if (profileData.isGroupflag()) {
	        	view = inflater.inflate(R.layout.profile_layout_group, null);
	        } else {
		        if(profileData.isTglflag()){
		        	view = inflater.inflate(layout, null);
		        }else{
		        	view = inflater.inflate(R.layout.profile_layout, null);
		        }
	        }
	        ((TextView)view.findViewById(R.id.profile_itemname)).setText(profileData.getName());

	        if(profileData.isGroupflag()){
		        Log.d(TAG, "Groupflag is true! position:"+position);
		        return view;
	        }else{
		        Log.d(TAG, "Groupflag is false! position:"+position);

			    ((TextView)view.findViewById(R.id.profile_value)).setText(profileData.getDetail());
			    if(profileData.isTglflag()){
			    	ToggleButton tglbtn = (ToggleButton)view.findViewById(R.id.profile_tgl);
			    	
	        		// Position 9 shows する and しない on its toggle; other toggles keep the layout's
	        		// texts.
	        		if(position==9){
			    		tglbtn.setTextOff("しない");
			    		tglbtn.setTextOn("する");
	        		}

			    	// State is set before the listener is attached, so building the row never
			    	// triggers a server update.
			    	tglbtn.setChecked(false);
			    	if(profileData.getPublicflg()==1) tglbtn.setChecked(true);
			    	
			        tglbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			            @Override
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            	String value = "公開する";
			            	int pflag = 1;
			            	
			                // Position 9 uses 参加する/参加しない and other toggles use 公開する/公開しない,
			                // matching setAdapterData's labels. The flag is 1 when checked and 0
			                // otherwise.
			                if (isChecked) {
			                    // checked
			            		if(position==9){
			            			value = "参加する";
			            		}
			                } else {
			                    // not checked
			                    pflag = 0;
			                    value = "公開しない";
			                    if(position==9){
			            			value = "参加しない";
			            		}
			                }
			                
			                profileData.setDetail(value);
			                profileData.setPublicflg(pflag);
			                ((TextView)view.findViewById(R.id.profile_value)).setText(profileData.getDetail());
			                pAdapter.notifyDataSetChanged();
							// The flag is stored in the row first because setProfileData reads
							// rows 9 and 10 from the adapter.
							setProfileData();
			            }
			        });
			    
			    // 項目のクリック
			    }else{
			    	// Editable rows: positions 2 and 5 open the text dialog, 3 the date picker and
			    	// 4 the sex choice.
			    	if(profileData.isUpdateflag()){
			    		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.profile_linearlayout);
			    		linearLayout.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View viewLayout) {
				            	if(position == 2 || position == 5){
				            		showInputDialog(view, profileData);
				            	}else if(position == 3){
				            		showDateDialog(view, profileData);
				            	}else if(position == 4){
				            		showSelectDialog(view, profileData);
				            	}
				            }
				        });
			    	}else{
			    		// Non-editable rows: only positions 7, 12 and 13 react to a tap, and the
			    		// account row ignores it.
			    		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.profile_linearlayout);
			    		linearLayout.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View viewLayout) {
				            	if(position == 12){
				            		Log.d(TAG, "データベースの更新！");
				            		updateDatabase();
			            		}else if(position == 13){
				            		Log.d(TAG, "未送信データの削除！");
				            		deleteDatabase();
			            		}else if(position == 7){
				            		Log.d(TAG, "退会！");
				            		withdrawalMylog();
				            	}
				            }
				        });
			    	}
			    }
	        }
	        return view;
	    }
	    
	    /**
	     * Keeps the adapter's own list in step with the parent's, so both receive every row in the
	     * same order.
	     */
	    @Override
	    public void add(ProfileData object) {
	    	super.add(object);
	    	profileData.add(object);
	    }
	    
	} 
	
}
