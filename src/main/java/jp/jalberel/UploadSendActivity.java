/*
 * Lets the user write a post with a comment, an optional photo from the camera or gallery, and a
 * place name, then either upload it as JSON or keep it as a local draft. Latitude and longitude
 * arrive as intent extras, and a worker thread turns them into a place name through getAddress.
 * getAddress also stores the coordinates and place in the shared UploadClass, and validate relies
 * on those values to enable the save button. Upload and draft saving run on worker threads that
 * fill mUpload and then open TripTraceActivity when Tripid is not "0", or tab "3" of
 * TabLayoutActivity otherwise. Results from the UI-thread Handler, the camera, the gallery and the
 * location provider all update the same preview and text views.
 */
package jp.jalberel;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.UploadClass;
import jp.jalberel.other.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map activity that also serves as the LocationListener for live fixes and as the Runnable that
 * geocodes the coordinates passed in the extras.
 */
public class UploadSendActivity extends MapActivity implements LocationListener,Runnable{

	
    /*startActivityForResultのリクエストコード*/
	protected static final int REQUEST_CODE_CAMERA  = 1;
	/**
	 * onActivityResult switches on these codes to pick how the returned image is decoded: from the
	 * camera's output file or from the gallery's content stream.
	 */
	protected static final int REQUEST_CODE_GALLERY = 2;
	
	/*ロケーションマネージャー*/
	LocationManager locationmanager;
	
	/*カメラから呼ばれたフラグ*/
	private String CameraFlg;
	/**
	 * The comment text for the post; validate and the length counter watch it through
	 * UITextWatcher.
	 */
	private EditText Edit;
	private ImageView preview;
	/**
	 * Holds a freshly decoded image only until it is resized for display; it is then recycled and
	 * set back to null.
	 */
	private Bitmap bitmap;
	private String Tripid; 
	private TextView geoText;
	private TextView limitText;
	private Button save; 
	private Button addImage;
	private Button removeImage;
	private UploadClass mUpload;
	/**
	 * Target file for the camera capture; bitmapUri points to it, and a gallery pick later
	 * replaces bitmapUri with the picked file's path.
	 */
	private File bitmapFile;
	private Uri bitmapUri;
	/**
	 * Created on the UI thread along with the activity, so Runnables that worker threads post here
	 * run on the UI thread and can touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Coordinates as strings from the intent extras; run hands them to getAddress, which parses
	 * them as doubles.
	 */
	String lon;
	String lat;
	private String address;
	private String account;
	private String password;
	private String publicValue;
	/**
	 * Guard against a second UploadSave while one runs. It is cleared before the connectivity
	 * check and set back to true only when no connection is found; a failed upload ends in a
	 * dialog whose OK leaves the screen.
	 */
	private boolean btnpress = true; 
	
	/**
	 * Shared horizontal progress dialog used by both the upload and the draft save; workers move
	 * it through fixed steps up to 100.
	 */
	private ProgressDialog dlg;
	
	
	/**
	 * Reads preferences and extras, wires the views, starts location updates when CameraFlg is
	 * "0", and starts the geocoding thread for the passed coordinates.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.uploadsend);
	    
	    
	    
	    //Preference設定
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each preference defaults to the empty string, so a missing account is still sent and
		// stored as "".
		account = prefs.getString("account", "");
		password = prefs.getString("password", "");
		publicValue = prefs.getString("public", "");
	    
		
		
		/*前の画面からデータ受け取る(lat,lon,TripiDp)*/
		Intent i = getIntent();
		// Tripid "0" marks a standalone post, and any other value ties the post to a trip; every
		// exit path branches on this value.
		Tripid = i.getStringExtra("Tripid");
		
		// "1" opens the camera at once and later asks whether to send right away; "0" turns on
		// live location updates.
		CameraFlg = i.getStringExtra("CameraFlg");
		lat = i.getStringExtra("lat");
		lon = i.getStringExtra("lon");
		
		/*全画面ボタンはそれぞれの初期アクションを設定*/
		Button back = (Button) findViewById(R.id.cancel);
		back.setBackgroundResource(R.drawable.custombutton);
		
		
		/*uploadclassに値をセット*/
		mUpload = new UploadClass();
		
		
		/*プレビューにイメージセット*/
		preview = (ImageView) findViewById(R.id.Image);
		
		/*テキストエディットでコメント保存*/
		Edit =   (EditText) findViewById(R.id.Edit);
		Edit.addTextChangedListener(new UITextWatcher());
		
		
		// geoText shows the place name; limitText shows how many characters remain out of 140.
		geoText = (TextView)findViewById(R.id.geoText);
		limitText = (TextView)findViewById(R.id.limitText);
		
		save = (Button) findViewById(R.id.save);
		save.setBackgroundResource(R.drawable.custombutton);
		addImage = (Button) findViewById(R.id.addImage);
		addImage.setBackgroundResource(R.drawable.custombutton);
		removeImage = (Button) findViewById(R.id.removeImage);
		removeImage.setBackgroundResource(R.drawable.custombutton);
        
		/*GPSフラグが0のとき 地名を取得する。*/
		 if(CameraFlg.equals("0")){
		//LocationManagerのインスタンス生成(ロケーションマネージャーを取得)
		locationmanager = (LocationManager)getSystemService(LOCATION_SERVICE); 
		// Criteriaオブジェクトを生成
        Criteria criteria = new Criteria();
        
        // Accuracyを指定(まずはCOARSEで試す)
        criteria.setAccuracy(Criteria.ACCURACY_COARSE); 
        
        // PowerRequirementを指定
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        
        // ロケーションプロバイダの取得
        String provider = locationmanager.getBestProvider(criteria, true);
        
        // A minimum time and distance of 0 deliver every fix to onLocationChanged. With no enabled
        // provider there are no fixes, and the place comes from the extras alone.
        if(provider != null){
        locationmanager.requestLocationUpdates(provider, 0, 0, this);
        }
		}
        
		
		//プログレスダイアログ
		dlg = new ProgressDialog(this);
	    // Progress goes from 0 to 100; the worker threads set fixed steps (10, 20, 50, 70 for
	    // upload) rather than measured progress.
	    dlg.setTitle("データ送信中");
	    dlg.setMessage("しばらくお待ちください.");
	    dlg.setMax(100);
	    dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	
		
        
        // Stores the trip id in the upload object and, for the camera flow, launches the capture
        // before the user sees the form.
        if(!Tripid.equals("0") || Tripid != null){
        	mUpload.setTripid(Tripid);  
        	/*カメラが選択された場合*/
        	if(CameraFlg.equals("1")){
        		wakeupCamera();
        	}
        }
        
		
        /*Validate*/
		validate();  
		 
		/*Threadで代用させる*/
				Thread thread = new Thread(this);
		        // Runs this class's run(), which geocodes lat and lon off the UI thread. Before it
		        // finishes, mUpload has no latitude, so the validate call above leaves save
		        // disabled.
		        thread.start();		
		// The preview starts hidden, and validate treats a hidden preview as having no image, even
		// if an earlier drawable is still set.
		preview.setVisibility(View.GONE);  
		removeImage.setVisibility(View.GONE); 
			
				
	}
	

	/*ハンドラにて受け取ったデータを担当*/
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
		  // Only what == 0 is handled; the address text is then posted through handler to be set
		  // on geoText.
		  if(msg.what == 0){
			  //文字表示をTextView内にさせる。
			  handler.post(new Runnable() {
				
				public void run(){
					geoText.setText(address);
					
				}
			});
		  }
		}
	};
	

	
	/*place取得する*/	
	public void run() {
		// Geocodes the coordinates from the extras. The result goes into the address field, and
		// message 0 tells mhandler to display it.
		Message msg = new Message();
	
		//地名を取得
		
		address = getAddress(lat,lon);
		Log.d("address", "address:" + address);
		msg.what = 0;
		mhandler.sendMessage(msg);
	}
	
	/*画面遷移時*/	
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Back returns false after navigating; every other key is left to the superclass.
		boolean returnValue;
		 
		
		switch(keyCode){
		// Back is consumed here. If GpsRecordingServiceLocationClient is running it goes to TripTraceActivity,
		// otherwise to tab "3" of TabLayoutActivity, and this screen finishes in both cases.
		case KeyEvent.KEYCODE_BACK:returnValue =false;
		// Checks whether the recording service is among the running services to decide which
		// screen to return to.
		if(isService("GpsRecordingServiceLocationClient") == false){
			Intent intent = new Intent(UploadSendActivity.this,TabLayoutActivity.class);
			intent.putExtra("tab", "3");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			
			}else{
				Intent intent = new Intent(UploadSendActivity.this,TripTraceActivity.class);
				intent.putExtra("Notification", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(android.content.Intent.ACTION_VIEW);  
				startActivity(intent);
				
			}
			finish();
			break;
		default:
		returnValue = super.onKeyDown(keyCode,event);
		break;
		}
		return returnValue;
	}
	
	/*アクティビティが終了した時点*/
	protected void onDestroy(){
		// Location updates were requested only when CameraFlg is "0" and a provider existed, so
		// they are removed only under the same conditions.
		super.onDestroy();
		
        if(CameraFlg.equals("0")){
        	if(locationmanager != null){
        	// アップデート停止
        	locationmanager.removeUpdates(this);
        	}
        }
        
	}
	
	
	/*経路表示判定フラグはfalse*/
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; no route is shown here.
		return false;
	}
	
	
	/**
	 * Click handler that delegates to UploadSave, which holds the guard against a second press.
	 */
	public void save(View view) {
		UploadSave();

	}

	/**
	 * Shows a three-way dialog: discard, save as draft, or cancel. The timestamp is taken when the
	 * dialog opens, so the draft's date, create and update times all use that moment.
	 */
	public void cancel(View view) {
		/*Dialogを作成*/
		final Date date1 = new Date();
		final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
		final String dateString = sdf1.format(date1);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("確認");
		//Dialogのボタン設定：「破棄する」
		alertDialogBuilder.setPositiveButton("破棄する",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						// Discard leaves without storing anything. Standalone posts go to tab "3";
						// trip posts go back to TripTraceActivity with CLEAR_TOP.
						if(Tripid.equals("0")){
							Intent intent = new Intent(UploadSendActivity.this,TabLayoutActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.putExtra("tab", "3");
							startActivity(intent);
							
							finish();	
						}else{
							Intent intent = new Intent(UploadSendActivity.this,TripTraceActivity.class);
							intent.putExtra("Notification", true);
				    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    		intent.setAction(android.content.Intent.ACTION_VIEW);  
				    		startActivity(intent);
							finish();	
						}
					}
				});
		//Dialogのボタン設定：「下書き保存」
		alertDialogBuilder.setNeutralButton("下書き保存",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Draft saving runs on its own thread; the progress dialog stays up until
						// one of the navigation branches dismisses it.
						dlg.show();
						/*下書き保存スレッドを立てる*/
						Thread downloadthread = new Thread(new Runnable()
						{
							public void run() 
							{
								/*UploadClassにBitmapを登録する*/
								if(preview.getDrawable() != null && preview.getVisibility() == View.VISIBLE){
									
								    // setImageBitmap gives the ImageView a BitmapDrawable, so the
								    // cast gets back the resized image shown in the preview.
								    BitmapDrawable bd = (BitmapDrawable)preview.getDrawable();
								    
								    Bitmap bmp = bd.getBitmap();
								    
								    mUpload.setPhotoBase(bmp); 
								}//end if
								
								dlg.setProgress(20);
								
								/*uploadClassにTripID,日付,コメントを登録する*/
								mUpload.setTripid(null);
								
								// The draft uses the same timestamp for the post date, create time
								// and update time.
								mUpload.setDateTime(dateString);
								dlg.setProgress(30);
								mUpload.setComment(Edit.getText().toString());
								mUpload.setCreatetime(dateString);
								mUpload.setUpdatetime(dateString);
								dlg.setProgress(40);
								// The enable flag "1" is set for both drafts and uploads before
								// the data is stored or sent.
								mUpload.setEnable("1");											
								
								/*下書きとして保存*/
								mUpload.insertData(UploadSendActivity.this, account);
								
								
								
								// insertData stores the draft locally under the current account
								// before the screen is left.
								dlg.setProgress(70);
		
								// The draft branch chooses the target screen the same way as
								// discard, using Tripid.
								if(!Tripid.equals("0")){
									dlg.setProgress(100);
									dlg.dismiss();
									//TripTraceActivityに移行
									Intent intent = new Intent(UploadSendActivity.this,TripTraceActivity.class);
									intent.putExtra("Notification", true);
						    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    		intent.setAction(android.content.Intent.ACTION_VIEW);  
						    		startActivity(intent);
									
									finish();
									
				    					
								}else{
									//TabLayoutActivityに移行
									Intent intent = new Intent(UploadSendActivity.this,TabLayoutActivity.class);
									intent.putExtra("tab", "3");
						    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    		intent.setAction(android.content.Intent.ACTION_VIEW);  
						    		startActivity(intent);
									
									dlg.setProgress(100);
									dlg.dismiss();
									finish();				
								}
							}
						});
						//スレッド開始
						downloadthread.start();
						
									
					}
				});  
		//Dialogのボタン設定：「cancel」
		alertDialogBuilder.setNegativeButton("キャンセル",
                new DialogInterface.OnClickListener() {

				// Cancel only closes the dialog, leaving the form unchanged.
				public void onClick(DialogInterface dialog, int which) {
				}
										
			});

	// Dialog オブジェクトを生成する。	
	alertDialogBuilder.setCancelable(true);
	AlertDialog alertDialog = alertDialogBuilder.create();
	alertDialog.show();
	}

	/**
	 * Each fix starts a new thread, because getAddress calls the geocoder, which can block; with
	 * zero time and distance limits, several threads can run at once.
	 */
	public void onLocationChanged(final Location location) {
		new Thread(new Runnable(){
			// getAddress, including its geocoder call, runs on this thread; only the text is
			// posted to handler's thread.
			public void run(){
				final String add = getAddress(location.getLatitude(),location.getLongitude());
				handler.post(new Runnable(){			
					public void run(){
						geoText.setText(add);
					}
				});
			}
		}).start();
	}
	/**
	 * Provider state changes are ignored; geoText keeps the last place that was shown.
	 */
	public void onProviderDisabled(String provider) {
		
	}
	public void onProviderEnabled(String provider) {
		
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	} 

	
	/*カメラを起動する*/
	protected void wakeupCamera(){  
		/*SDカードのディレクトリに保存*/
		final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PictureSaveDir");
		/*ディレクトリが存在しない場合は作成*/
		if(!mediaStorageDir.exists() & !mediaStorageDir.mkdirs()){
			// Both operands of the single & are evaluated, and mkdirs returns false for a
			// directory that already exists, so this branch runs only when the directory is
			// missing and cannot be created; the camera then does not open.
			Log.d("TAG","Failed to create directory");
		}else{		
			/*ファイル名を現在の日時から生成*/
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			/*保存先の画像ファイル*/
			bitmapFile = new   File(mediaStorageDir.getPath() + File.separator + timeStamp + ".JPG");
			/*ファイルからURIに変換*/
			bitmapUri = Uri.fromFile(bitmapFile);
			/*カメラアプリケーションを呼び出し*/
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to bitmapFile and returns no
			// data, so onActivityResult decodes from bitmapUri's path.
			i.putExtra(MediaStore.EXTRA_OUTPUT, bitmapUri);
			startActivityForResult(i,REQUEST_CODE_CAMERA);
		}
	}
	
	/*ギャラリーを起動する*/
	protected void wakeupGallery(){   
			// Asks any app that handles ACTION_GET_CONTENT for an image of any subtype; the
			// content URI comes back in the result intent.
			Intent i = new Intent();
	        i.setType("image/*");
	        i.setAction(Intent.ACTION_GET_CONTENT);
	        startActivityForResult(i, REQUEST_CODE_GALLERY);
	}
	
	/*戻り値を条件とする*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Any result other than RESULT_OK leaves the preview, the buttons and the save state
		// unchanged.
		if(RESULT_OK == resultCode){
			/*古いビットマップをリサイクルする*/
			if(bitmap != null){
				// Frees the pixel memory of a leftover decoded image before a new decode replaces
				// it.
				bitmap.recycle();
			}
			
			/*画像の読み込みオプション*/
			BitmapFactory.Options options = new BitmapFactory.Options();
			/*縮小率*/
			options.inSampleSize = 4;
			
			// inSampleSize 4 decodes a quarter of the width and height, so a 4000x3000 photo
			// becomes 1000x750, one sixteenth of the pixels.
			switch(requestCode){
			case REQUEST_CODE_CAMERA:
				/*カメラで撮影*/
				bitmap = BitmapFactory.decodeFile(bitmapUri.getPath(), options);
				/*撮影した画像をメディアスキャンに登録*/
				String[] paths = { bitmapUri.getPath() };
				// Registers the new file with the media scanner so it appears in the gallery; the
				// completion callback does nothing.
				String[] mimeTypes = { "image/*" };
				android.media.MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							}
						});	
				break;
			case REQUEST_CODE_GALLERY:
				/*ギャラリーから選択*/
				try{
					//uriとUrlから画像読み取り
					ContentResolver cr = this.getContentResolver();     
	                String[] columns = {MediaStore.Images.Media.DATA};
	                // Reads the DATA column of the picked item to point bitmapUri at its file
	                // path, while the image itself is decoded from the content stream.
	                Cursor c = cr.query(data.getData(), columns, null, null, null);
	                c.moveToFirst();
	                bitmapUri = Uri.fromFile(new File(c.getString(0)));
				
					InputStream is = getContentResolver().openInputStream(data.getData());
					bitmap = BitmapFactory.decodeStream(is,null,options);
					is.close();					
				}catch(Exception e){
					// Any failure in the query or decode is only logged, and the null check below
					// then skips the preview update.
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			// 画像を取得できなかった場合は何もしない
			if(bitmap == null){
				// No image was decoded, so the preview and buttons stay as they were.
				return;
			}
			/*画像を画面サイズに調整*/
			final Bitmap dst = ImageUtils.resizeBitmapToDisplaySize(this,bitmap);
			// Recycles the sampled source once the display-sized copy exists and clears the field,
			// so the next result starts with bitmap null.
			bitmap.recycle();
			bitmap = null;
			preview.setImageBitmap(dst);
			
			//投稿Dialog表示判定
			if(Tripid.equals("0")){//単独投稿時はDialogを表示しない
				
			}else if(CameraFlg.equals("1")){//写真アップロード時のみ表示
				// The send-now question appears only for trip posts in the camera flow; a
				// standalone post just shows the preview.
				makeDialog();
				
			}
			
				// Showing the preview is what validate counts as having an image, so save can
				// become enabled with an empty comment.
				preview.setVisibility(View.VISIBLE); 
				removeImage.setVisibility(View.VISIBLE); 
				validate(); 
			
		}
	}
	/*画像追加ボタン*/
	public void addImage(View v) {
		// The third item, "キャンセル", has no case in the handler, so choosing it only closes the
		// list.
		String str_items[] = {"カメラで撮影","ギャラリーから選択","キャンセル"};
	    new AlertDialog.Builder(this)
		.setTitle("選択")
		.setItems(str_items, new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0 : 
						//カメラ起動
						wakeupCamera(); 
						break;
					case 1: 
						//ギャラリー起動
						wakeupGallery();
						break;
					}
					
				}
			}).show();
	}
	/*画像削除*/
	public void removeImage(View v) {
	    // Hiding the preview is enough to drop the image: both save paths attach the drawable only
	    // while the preview is visible.
	    preview.setVisibility(View.GONE);
	   	removeImage.setVisibility(View.GONE);
	    validate();
	}
	
	
	
	
	
	/*画像の有無や文字列を負うかチェック*/
	public void validate(){
		
		// The latitude is null until getAddress runs. getAddress sets it even when offline, but
		// calls validate only after a successful lookup, so in that case the button updates on the
		// next text or image change.
		if(mUpload.getLat() == null){
			//位置情報が無い場合ボタンを不活性にする
		    save.setEnabled(false);
		}
		else if(preview.getVisibility() == View.GONE && Edit.getText().toString().length() < 1){
			//preview Editが空の場合、「保存」ボタンを不活性にする
		    save.setEnabled(false);
		}
		else{
		    save.setEnabled(true);
		}
	}
	
	/*文字列の変化を監視するメソッド*/
	public class UITextWatcher implements TextWatcher{
		
		/**
		 * Re-checks the save button after every edit, so a comment alone can enable it.
		 */
		public void afterTextChanged(Editable s){
			validate();
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void onTextChanged(CharSequence s, int start, int before, int count){
		    // Shows 140 minus the current length, for example 25 characters gives "残り 115 文字".
		    // Longer text is not blocked and shows a negative count.
		    limitText.setText("残り " + (140 - s.toString().length()) + " 文字");
		}
	}
	
	
	/**
	 * Both strings must parse as doubles. The method stores the coordinates in mUpload first and,
	 * when a connection exists, builds the place text from the first geocoder result.
	 */
	public String getAddress(String Latitude,String Longitude){
	   double lat = Double.parseDouble(Latitude);
	   double lon = Double.parseDouble(Longitude);
	   //緯度，経度を文字列でUpload用てデータにセット
	   mUpload.setLat(Latitude);
	   // These fields are set before the connectivity check, so the coordinates are stored even
	   // when the place lookup is skipped.
	   mUpload.setLon(Longitude);
	   String add = "";
		
	   StringBuffer buff = new StringBuffer();
	   
	   if(isConnected(this)){
		   try{
			   // Asks for at most one result, so the loop below joins the lines of a single
			   // address.
			   List<Address> addresses = new Geocoder(this,Locale.getDefault()).getFromLocation(lat,lon,1);
			   for(Address addr : addresses){
				   int index = addr.getMaxAddressLineIndex();
				   for(int i=1; i<=index; i++){
					   buff.append(addr.getAddressLine(i));
				   }
			   }
			  //場合わけする
			  if(!(buff.toString().indexOf("ヴィチェンツァ")== -1)){
				  // A result that contains this fixed place name is treated as having no real
				  // position.
				  add = "現在地を取得できていません。";
			  }else{
				  add = "現在地:" + buff.toString();  
			  }
			  
			  
			  // 別スレッド(run)からも呼ばれるため、ボタンの更新はUIスレッドで行う
			  handler.post(new Runnable() {
				  // getAddress runs on worker threads, so the button check is posted to the UI
				  // thread.
				  public void run() {
					  validate();
				  }
			  });
			  
			  //getPlaceをセット 
			  mUpload.setPlace(buff.toString()); 
		   }catch(IOException e){
			   
			   // On an IOException the place is not stored and the empty string is returned.
			   Log.d("place","placeGPS:失敗");
			   e.printStackTrace();
		   }
		   
	   }
	   // Returns the empty string when there is no connection or the lookup failed, and then
	   // geoText is cleared.
	   return add;
   }
   
	/*地名取得*/
	private String getAddress(double latitude, double longitude) {
		// Converts location fixes to strings so they go through the same storage and lookup path
		// as the extras.
		return getAddress(Double.toString(latitude), Double.toString(longitude));
	}

	/**
	 * Asks whether to send the photo now; the second choice just closes the list so the user can
	 * type a comment first.
	 */
	private void makeDialog() {
		final CharSequence[] items = {"このまま送信","コメントも書く"};
	 	new AlertDialog.Builder(this)
        .setTitle("選択")
        .setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            if (item == 0) {
              Log.d("削除","削除しました。");
              
              //このままアップロードする
              UploadSave();
            } else {
              Log.d("削除","削除しませんでした。");
            }
          }
        })
        .show();
  }

	
	
	
	/*Save_btnの処理*/
	private void UploadSave(){
		
		/*ボタンの機能を利かせるか*/
		if(btnpress){
			// Cleared before the connectivity check so a second tap while this call runs does
			// nothing.
			btnpress = false;
		/*データ通信の有無判定*/
		if(!isConnected(this))
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle("接続が確認できません。");
	        alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
	        //Dialogのボタン設定：「OK」
	        alertDialogBuilder.setPositiveButton("OK",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which){
	                    }
	        });
	        alertDialogBuilder.setCancelable(true);
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();
	        // With no connection nothing was sent, so the guard is reset and the user can retry.
	        btnpress = true;
		}
		else{
			// The dialog is shown on the UI thread before the worker starts; the worker only
			// updates its progress and dismisses it.
			dlg.show();
			/*JSONの送信(アップスレッドを立てる)*/
			Thread downloadthread = new Thread(new Runnable(){
				public void run(){
					
					
					/*UploadClassにBitmapを登録する*/
					if(preview.getDrawable() != null && preview.getVisibility() == View.VISIBLE){
						// Attaches the previewed image only while the preview is visible, so a
						// removed image is not uploaded.
						BitmapDrawable bd = (BitmapDrawable)preview.getDrawable();
						Bitmap bmp = bd.getBitmap();
						mUpload.setPhotoBase(bmp); 
					}
					// Progress jumps in fixed steps: 10 after the image, 20 after the fields, 50
					// after the credentials, 70 before the post.
					dlg.setProgress(10);
					
					Date date1 = new Date();
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
					String dateString = sdf1.format(date1);
					
					/*uploadclassにTripID,日付,コメントを登録する*/
					if(Tripid.equals("0")){ 
						// Trip posts keep the id set in onCreate; a standalone post sends no trip
						// id.
						mUpload.setTripid(null);  
					}
					
					mUpload.setDateTime(dateString);
					mUpload.setComment(Edit.getText().toString());
					 
					mUpload.setCreatetime(dateString);
					mUpload.setUpdatetime(dateString); 
					mUpload.setEnable("1");	
					dlg.setProgress(20);
					
					// The request body is a two-element array: an object with account and
					// password, then the post object.
					JSONArray jsonArray = new JSONArray();
					JSONObject jaccount = new JSONObject();
					try {
						jaccount.put("account",account);
						jaccount.put("password", password);
						jsonArray.put(jaccount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dlg.setProgress(50);
					// Builds the post object from mUpload, passing the "public" preference value
					// unchanged.
					JSONObject JSendUpload = new JSONObject(mUpload.getSendData(publicValue));
					jsonArray.put(JSendUpload);
					String Sendjson = jsonArray.toString();
					Log.d("Demo","upload:"+JSendUpload.toString());
					dlg.setProgress(70);
					/*アップロード*/
					
					ServerConnection connection = new ServerConnection();
					// Posts the array to the "pcupload" endpoint; only a response of exactly "0"
					// counts as success.
					String data = connection.PostData(Sendjson,"pcupload");
					
					
					// A null response or any other text falls into the failure branch.
					if(data != null && data.equals("0")) {
						dlg.setProgress(100);
						dlg.dismiss();
						if(!Tripid.equals("0")){
							//TripTraceActivityに移行
							Intent intent = new Intent(UploadSendActivity.this,TripTraceActivity.class);
							intent.putExtra("Notification", true);
				    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    		intent.setAction(android.content.Intent.ACTION_VIEW);  
				    		startActivity(intent);
							
							finish();		
						}else{
							//TabLayoutActivityに移行
							Intent intent = new Intent(UploadSendActivity.this,TabLayoutActivity.class);
							
							intent.putExtra("tab", "3");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    		intent.setAction(android.content.Intent.ACTION_VIEW);  
				    		startActivity(intent);
							
							finish();
						}
					}
					else {
						// The upload object, with its image, is kept in mUpload so the OK handler
						// can store it as a draft.
						dlg.dismiss();
						
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadSendActivity.this);
						alertDialogBuilder.setTitle("アップロード失敗");
						alertDialogBuilder.setMessage("アップロードに失敗しました\nコメントは一度下書きに保存されます。");
						//Dialogのボタン設定：「OK」
						alertDialogBuilder.setPositiveButton("OK",
										 new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which){
												
												// Saves the failed post locally under the current
												// account before leaving for the trip or draft
												// screen.
												mUpload.insertData(UploadSendActivity.this, account);

												if(!Tripid.equals("0")){
													Intent intent = new Intent(UploadSendActivity.this,TripTraceActivity.class);
													intent.putExtra("Notification", true);
										    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    		intent.setAction(android.content.Intent.ACTION_VIEW);  
										    		startActivity(intent);
													
													finish();
												}else{
													//TabLayoutActivityの下書きタブに移行
													Intent intent = new Intent(UploadSendActivity.this,TabLayoutActivity.class);
													intent.putExtra("tab", "3");
										    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    		intent.setAction(android.content.Intent.ACTION_VIEW);  
										    		startActivity(intent);
													
												}
											}
								 });
								 // The dialog cannot be dismissed without OK, so the draft is
								 // always saved on this path.
								 alertDialogBuilder.setCancelable(false);
								 /*UIスレッドでDialogを表示*/
								 handler.post(new Runnable() {
										public void run() {
											AlertDialog alertDialog = alertDialogBuilder.create();
											alertDialog.show();
										}
								 });
					}
				}
			});
			downloadthread.start();
		}
		}
	}
	
	
	
	
	/*接続通信状況 判定*/
	public static boolean isConnected(Context context){
		// Returns true only when an active network exists and reports itself connected; no active
		// network gives false.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if( ni != null )
		{
			return cm.getActiveNetworkInfo().isConnected();
		}
		else
		{
			return false;
		}
	}
	
	/*Serviceが作動しているかチェックするメソッド*/
	public boolean isService(String ServiceName){
		/*ActivindManagerを取得しrunningServiceをリストに格納*/
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Lists up to 1000 running services, which a full scan by short class name then checks.
		List<RunningServiceInfo> runningService = am.getRunningServices(1000);
		
		/*runningServiceの中に自サービスが存在するかチェックする*/
		if(runningService != null){
			Iterator<RunningServiceInfo> iterator = runningService.iterator();
			while(iterator.hasNext()){
				RunningServiceInfo srvInfo = iterator.next();
				
				ComponentName cName = srvInfo.service;
				String className = cName.getShortClassName();
				
				// Short class names keep a leading dot when relative to the package, so the match
				// target looks like ".service.GpsRecordingServiceLocationClient".
				if(className.equals(".service." + ServiceName) == true){
					return true;
				}
			}
		}
		return false;
	}

}
