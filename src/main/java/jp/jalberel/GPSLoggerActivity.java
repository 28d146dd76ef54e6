/*
 * Lists the user's trips from the server in pages of ten and lets a tap open a trip's detail or a
 * long press delete it on the server. The rows load on a background thread while a progress dialog
 * advances. onCreate checks connectivity, then starts run() on a new thread, which calls initTrip.
 * initTrip counts rows through TripClass, wires up the ListView, and either fetches the single
 * page directly (one to ten rows) or leaves fetching to a scroll listener that starts MyTask.
 * ColectItem fetches one page at offset current_position and stores its rows into trip at index j,
 * and addItems then moves the offset on; background code reaches views only through posts to
 * handler.
 */
package jp.jalberel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.jalberel.adapter.TripAdapter;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.OBJClass;
import jp.jalberel.data.ObjectionVer2Class;
import jp.jalberel.data.TripClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSLoggerActivity extends Activity implements Runnable{

	
	private ListView lv;
	
	/**
	 * Row offset sent as the first LIMIT argument in ColectItem; addItems moves it forward by 10
	 * after each page that came back from the server, so a null reply leaves it where it was and
	 * the same page is asked for next time.
	 */
	private int current_position = 0;
	/**
	 * Next free index in trip; it keeps counting across pages, so when the first page held ten
	 * rows the second page's first row goes to index 10.
	 */
	private int j = 0;
	/**
	 * Total trip count from TripClass.TripRows, read once in initTrip; it chooses between paged
	 * and single-page loading and tells addItems and the scroll listener when the end has been
	 * reached.
	 */
	private int RowsCount;

	
	/**
	 * Created while the activity is constructed on the UI thread, so every Runnable posted to it
	 * runs there; the loading threads use it for toasts, dialog progress and list changes.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	private TripClass trip = new TripClass();
	private TripAdapter adapter;
	/**
	 * Row being filled in ColectItem; it is replaced by a fresh map after each setTrip so that
	 * rows already handed to trip are not overwritten by the next one.
	 */
	HashMap<String, String> nodeItem = new HashMap<String, String>();
    ServerConnection sc = new ServerConnection();
    private ServerParams SB = new ServerParams();
    
	private TextView tv;
	
	private String data;
	private String account;
	private String password;
	
	private OBJClass obj;
	private ObjectionVer2Class veh;
	
	boolean ScrollFlg = false;
	
	
	 /**
	  * Receives the what=0 message that run() sends once initTrip returns; the code is read but no
	  * action depends on it.
	  */
	 private Handler mhandler = new Handler() {

         @Override


         public void handleMessage(Message msg) {

             int what = msg.what;

         }
     }; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		
		String electricpower = prefs.getString("electricpower","");
		String accuracy = prefs.getString("accuracy","");

		Log.d("power",electricpower);
		Log.d("accuracy",accuracy);
   
		setContentView(R.layout.trip);
        
		// Without a network the alert only informs: no thread is started on this branch, so
		// nothing is loaded and the list stays empty.
		if(isConnected(this)!= true){
  			
  	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
  	        // アラートダイアログのタイトルを設定します
  	        alertDialogBuilder.setTitle("接続が確認できません。");
  	        // アラートダイアログのメッセージを設定します
  	        alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
  	        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
  	            public void onClick(DialogInterface Dialog, int which) {
  	            }
  	        });
  	        // アラートダイアログのキャンセルが可能かどうかを設定します
  	        alertDialogBuilder.setCancelable(true);
  	         AlertDialog alertDialog = alertDialogBuilder.create();
  	        // アラートダイアログを表示します
  	        alertDialog.show();
		}else{
	        // プログレスダイアログを生成
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setTitle("通信中");
            progressDialog.setMessage("トリップデータ受信中・・・");
            // Not cancelable, so it stays up until one of the loading paths sets it to 100 and
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	
	        progressDialog.show();

            // run() on this thread does the row count and, for small lists, the first fetch,
            // keeping those network calls off the UI thread.
            Thread thread = new Thread(this);
            thread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only logs the stored settings; the keys read here (ACCURACY, power, DB_ACCURACY) differ
		// from the ones read in onCreate (accuracy, electricpower).
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String DB_ACCURACY = prefs.getString("DB_ACCURACY","");
		
		String ACCURACY = prefs.getString("ACCURACY","");
		String POWER = prefs.getString("power","");
		
		Log.d("ACCURACY","設定値:ACCURACY:"+ACCURACY);
		Log.d("POWER","設定値:POWER:"+POWER);
		Log.d("DB_ACCURACY","設定値:DB_ACCURACY:"+DB_ACCURACY);
		
	}

	/**
	 * Entry point of the loading thread started in onCreate.
	 */
	public void run() {
		Message msg = new Message();
		
		initTrip();
		msg.what = 0;
        mhandler.sendMessage(msg);

	}
	
	int confFlg = 0;
	
	public void ColectItem(Context context) {
		confFlg++;

        // Asks for at most ten enabled trips of this account, newest start date first, beginning
        // at current_position; start and end place names come from two joins on mt_shisetsu.
        // Single quotes in the account are doubled before it is placed inside the quoted literal.
        String json = SB.SQLBuilder("select tp.f_id,tp.f_movegoal,tp.f_start_date,tp.f_end_date,st.f_name_chu f_start,st2.f_name_chu f_end,tp.f_enable " +
        		"from mt_trip tp left join mt_user ur on tp.f_userid = ur.f_id " +
        		"left join mt_shisetsu st on tp.f_start_code = st.f_id " +
        		"left join mt_shisetsu st2 on tp.f_end_code = st2.f_id where " +
        		"ur.f_account = '"+account.replace("'", "''")+"' and tp.f_enable = 1 order by f_start_date desc limit "+current_position+",10",account,password);
        data = new ServerConnection().PostData(json,"getreqdata");

		// A null reply is treated as a failed exchange: only a toast is shown and addItems is
		// skipped, so current_position does not move.
		if (data == null) {			
			handler.post(new Runnable(){
				public void run() {
					Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
				}
			});
		} else {
				try {
					JSONArray eventArray=new JSONArray(data);
			        for(int i=0;i<eventArray.length();i++){
			        	JSONObject jsonObject = eventArray.getJSONObject(i);
			        	nodeItem.put("f_id", jsonObject.getString("f_id"));
			        	nodeItem.put("TripDate",jsonObject.getString("f_start_date"));
			        	// Duration text from TimeClac, e.g. a start of 10:00:00 and an end of
			        	// 11:02:05 gives 1時間2分5秒.
			        	nodeItem.put("TripTime",TimeClac(jsonObject.getString("f_start_date"),jsonObject.getString("f_end_date")));
			        	nodeItem.put("TripGoal",veh.findbyid(jsonObject.getString("f_movegoal")));
			    		nodeItem.put("TripStart",jsonObject.getString("f_start"));
			    		nodeItem.put("TripEnd",jsonObject.getString("f_end"));
			    		nodeItem.put("TripEndDate",jsonObject.getString("f_end_date"));
			    		trip.setTrip(j,nodeItem);
			    		nodeItem = new HashMap<String, String>();
			    		j++;
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable(){
					public void run() {
						progressDialog.setProgress(70);
					}
					
				});
			addItems();
         }
     }

	// アイテム追加
    private synchronized void addItems() {
    	Log.d("current", "current2:"+current_position);
    	// Copied so that the loop bounds and the new offset are all based on the value as it was
    	// on entry.
    	int current = current_position;
        for (int i = current; i < current + 10 ;i++) {
        	Log.d("current", "currentRowsCount:"+RowsCount);
        	if(i > RowsCount){
        		handler.post(new Runnable(){
					public void run() {
	        		// 全データを取得したので、フッター削除
	        		lv.removeFooterView(tv);
					}
					
				});

        		// 最後のページも読んだので、次のスクロールで同じページを読み直さない
        		current_position = current + 10;
        		return;
        	}
        }
        
			handler.post(new Runnable(){
				public void run() {				
					progressDialog.setProgress(90);
				}
				
			});
        
        current_position = current + 10;
    	Log.d("current", "current3:"+current_position);

	}
	
	/**
	 * Runs on the loading thread; RowsCount must be known first because it drives the paging
	 * choice at the end of this method.
	 */
	public void initTrip(){
		 
		RowsCount = trip.TripRows(this);
		adapter = new TripAdapter(this,trip);

		handler.post(new Runnable(){
			public void run() {
				progressDialog.setProgress(20);
			}
			
		});

		lv = (ListView)findViewById(R.id.listview);
		obj = new OBJClass(this);
		veh = new ObjectionVer2Class(this);
		
        // Final so that the posted Runnables and the scroll listener below can remove this same
        // footer.
        final View footer = LayoutInflater.from(this).inflate(R.layout.footer, null);
        
		
		// Adding the footer and setting the adapter are posted together to the UI thread, with the
		// footer added before setAdapter.
		handler.post(new Runnable(){
			public void run() {
				lv.addFooterView(footer);
				lv.setAdapter(adapter);
			      progressDialog.setProgress(40);
			}
			
		});
	
		

		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position,
		          long id) {
		    	
                    Intent intent = new Intent(GPSLoggerActivity.this, GPSDetailActivity.class);
                    // position indexes trip directly, which matches the j index used when the rows
                    // were stored.
                    intent.putExtra("f_id", trip.getTrip(position, "f_id"));
                    intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
		      }
		    });
		
		lv.setOnItemLongClickListener( 
				new AdapterView.OnItemLongClickListener(){
		        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		 
		            // 選択肢リスト文字列
		            final CharSequence[] items = {"削除","キャンセル"};
		 
		            AlertDialog.Builder  dialog = new AlertDialog.Builder(GPSLoggerActivity.this);
		 
		            // ダイアログ設定
		            dialog.setTitle("削除してもいいですか？");
		            dialog.setItems(items,  new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int item) {
		                    // 選択アイテムのインデックスを渡す
		                    if(item == 0){
		                    	Log.d("削除","削除しました。");

		                    	// The request is a two-element array: the credentials first, then
		                    	// an object holding the trip id under tripid.
		                    	JSONArray jsonArray = new JSONArray();
		                    	JSONObject jaccount = new JSONObject();
		                    	try{
		                    		jaccount.put("account",account);
		                    		jaccount.put("password",password);
		                    		jsonArray.put(jaccount);
		                    	}catch(JSONException e){
		                    		e.printStackTrace();
		                    	}
	                    		Log.d("f_id", "f_id:"+position);
		                    	try{
		                    		Log.d("f_id", "f_id:"+trip.getTrip(position, "f_id"));
		                    		JSONObject jf_id = new JSONObject();
		                    		jf_id.put("tripid",trip.getTrip(position, "f_id"));
		                    		jsonArray.put(jf_id);
		                    	}catch(JSONException e){
		                    		e.printStackTrace();
		                    	}
		                    	final String json = jsonArray.toString();
		          			
		            	        // 通信はスレッドで行い、結果は画面のスレッドで扱う
		            	        new Thread(new Runnable(){
		            	        public void run() {
		            	        // The delete call runs on its own thread, and its reply is then
		            	        // handled on the UI thread through handler.
		            	        final String data = new ServerConnection().PostData(json,"tddelete");
		            	        handler.post(new Runnable(){
		            	        public void run() {
		            	        
		            	        if(data == null){
		            	        	Toast.makeText(getApplicationContext(), "サーバとの通信が出来ませんでした。", Toast.LENGTH_LONG).show();
		            	        	return;
		            	        }
		            	        
		            	        Log.d("return", "return:"+data.length());
		            	        
		            	        Integer.parseInt(data);
		            	      
		            	        // A reply of 0 is taken as success and confirmed in a dialog; any
		            	        // other number shows nothing.
		            	        if(Integer.parseInt(data) == 0){
		            	        	
		            				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GPSLoggerActivity.this);
		            		        // アラートダイアログのタイトルを設定します
		            		        alertDialogBuilder.setTitle("確認");
		            		        // アラートダイアログのメッセージを設定します
		            		        alertDialogBuilder.setMessage("トリップを削除しました。");
		            		        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            		            public void onClick(DialogInterface Dialog, int which) {
		            						// Confirming returns to TabLayoutActivity on tab 2
		            						// with CLEAR_TOP and closes this screen, instead of
		            						// removing the row from the list.
		            						Intent intent = new Intent(GPSLoggerActivity.this, TabLayoutActivity.class);
		            				        intent.putExtra("tab", "2");
		            				        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            						startActivity(intent);
		            						finish();
		            		            }
		            		        });
		            		        // アラートダイアログのキャンセルが可能かどうかを設定します
		            		        alertDialogBuilder.setCancelable(true);
				        			handler.post(new Runnable(){
				        				public void run() {
				        					lv.setAdapter(adapter);
				        				      progressDialog.setProgress(40);
				        				}
				        				
				        			});
		       
				        			AlertDialog alertDialog = alertDialogBuilder.create();
		            		        // アラートダイアログを表示します
		            		        alertDialog.show();
		            	        }
		            	        }
		            	        });
		            	        }
		            	        }).start();
		                    }else{
		                    	Log.d("削除","削除しませんでした。");
		                    }
		 
		                };
		            });
		            dialog.show();
					
		            return true;
		        }
		    }
		);   
		
		//10件より多くあったら「さらに表示」する
		if(RowsCount > 10){
			lv.setOnScrollListener(new AbsListView.OnScrollListener(){
				// totalItemCount at the last load request; a new request needs the count to have
				// grown past it, so reaching the same bottom position again does not start a
				// second fetch.
				private int mark = 0;
				
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
                	
                	// Once the list holds more items than RowsCount, the footer is removed instead
                	// of fetching again.
                	if(totalItemCount >RowsCount){
                		handler.post(new Runnable(){
    						public void run() {
    		        		// 全データを取得したので、フッター削除
    		        		lv.removeFooterView(footer);
    						}
    						
    					});
                	}else{
                		//Listviewの最後のindexと、mark(最後位置に達した時のtotalItemCount)が同じなら、処理を行う。
                		if ((totalItemCount - visibleItemCount) == firstVisibleItem && totalItemCount > mark) {

                               mark = totalItemCount;

                            // Posted so that the AsyncTask is created and executed on the UI
                            // thread.
                            handler.post(new Runnable(){
        						public void run() {
        							new MyTask().execute();//非同期処理としてColectItem()実行
        						}
        						
        					});
                        }
                	}
                }
                 
                @Override
                public void onScrollStateChanged(AbsListView view,int scrollState) {
                         // なにもしない
                }
        }); 
            handler.post(new Runnable(){
        		public void run() {
        		        progressDialog.setProgress(60);
        		}
        		
        	});
		}else{
			// リストの行数が10行以下の場合、さらに表示をしない。1ページ目はこのスレッドで読む
			if(RowsCount > 0){
				// Called directly, so this single page is fetched on the loading thread before the
				// dismissal below is posted.
				ColectItem(GPSLoggerActivity.this);
			}
			handler.post(new Runnable(){
        		public void run() {
        			// Both branches do the same thing: drop the footer, refresh the adapter and
        			// close the progress dialog.
        			if(RowsCount > 0){
						//フッターを削除
						lv.removeFooterView(footer);
						adapter.notifyDataSetChanged();
						//ProgressBar除去
						progressDialog.setProgress(100);
						progressDialog.dismiss();						
        			}else{
						lv.removeFooterView(footer);
						adapter.notifyDataSetChanged();
						//ProgressBar除去
						progressDialog.setProgress(100);
						progressDialog.dismiss(); 
        			}
        		}
    		});
		}
	}
	//トリップ開始画面へ
	public void Rec(){

        Intent intent = new Intent(this, TripStartActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		
	}
	
    /* ネットワークが接続されているか判定
	引数：context
	返り値：true：接続されている／false：接続されていない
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
	
	

	
	/**
	 * Runs one page fetch off the UI thread for the scroll listener, then refreshes the list and
	 * closes the progress dialog.
	 */
	private class MyTask extends AsyncTask<Object,Integer,Long>{

		@Override
		protected synchronized Long  doInBackground(Object... params) {
			ColectItem(GPSLoggerActivity.this);
	        return 0L;
	    }

	    @Override
	    protected void onPostExecute(Long count) {
	        // onPostExecute already runs on the UI thread; posting just queues the refresh behind
	        // any messages already waiting.
	        handler.post(new Runnable(){
				public void run() {
						adapter.notifyDataSetChanged();
						progressDialog.setProgress(100);
						progressDialog.dismiss(); 
				}
				
			});
	    }
	}
	
    //トリップの所要時間計算
    public String TimeClac(String BeforeTime,String AfterTime){
    	
    	// An unreadable time is left at the current time by the Calendar setup below, so, for
    	// example, a trip with an unreadable end time shows the time elapsed since its start.
    	DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	String calDate = null;
    	Date DATE1 = null;
    	Date DATE2 = null;
    	try {
    	   DATE1 = simpleDateFormat.parse(BeforeTime);
    	   
    	} catch (ParseException e) {
    	    e.printStackTrace();
    	}
    	try {
     	   DATE2 = simpleDateFormat.parse(AfterTime);
     	   
     	} catch (ParseException e) {
     	    e.printStackTrace();
     	}
    	 // Calendarのインスタンスを取得（読めなかった日時は現在時刻のまま）
    	Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
    	if (DATE1 != null) cal1.setTime(DATE1);
		if (DATE2 != null) cal2.setTime(DATE2);
		

		long date1 = cal1.getTimeInMillis();
		long date2 = cal2.getTimeInMillis();
		
		// Whole seconds between start and end. A negative difference (end before start) fails both
		// checks and comes out in seconds, e.g. -100 gives -100秒.
		int date3 = (int)((date2-date1)/1000);
		// Example: 3725 s is at least one hour, so HourCalc returns 1時間 plus MinuteCalc of the
		// remaining 125 s, giving 1時間2分5秒; 125 s alone gives 2分5秒 and 45 s gives 45秒.
		if((date3 / 3600) >= 1){
			calDate = HourCalc(Integer.toString(date3));
		}else{
			if((date3 / 60) >= 1){
				calDate = MinuteCalc(Integer.toString(date3));
			}else{
				calDate = date3+"秒";
			}
		}
    	return calDate;
    }
    
	/**
	 * Takes a second count as a decimal string and takes whole hours off first, passing the
	 * remainder to MinuteCalc, so minutes and seconds always follow the hours even when zero, e.g.
	 * 3600 gives 1時間0分0秒.
	 */
	public String HourCalc(String calDate){
    	int Hour = Integer.parseInt(calDate)/3600;
    	String Minute = Integer.toString(Integer.parseInt(calDate)- Hour*60*60);
    	String time = Hour+"時間"+MinuteCalc(Minute);
    	return time;
    }
    
    /**
     * Splits a second count string into whole minutes and leftover seconds, e.g. 59 gives 0分59秒.
     */
    public String MinuteCalc(String calDate){
    	int Minute = Integer.parseInt(calDate)/60;
    	String Sec = Integer.toString(Integer.parseInt(calDate)- Minute*60);
    	String time = Minute+"分"+Sec+"秒";
    	return time;
    }
}
