/*
 * Screen for editing and re-sending a stored post, passed in as the "mUpload" extra. It fills the
 * comment, place and saved photo from that object, lets the user replace or remove the photo, and
 * then either posts the post to the server or keeps it as a draft. The upload object, the preview
 * ImageView and the comment field are shared state: save() and the draft branch of cancel() read
 * the preview and the text on a worker thread and copy them into mUpload before sending or
 * storing. validate() decides whether the save button is enabled and is called again after each
 * change. Each path that leaves the screen opens TabLayoutActivity on tab "3".
 */
package jp.jalberel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.UploadClass;
import jp.jalberel.other.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadOldSendActivity extends MapActivity {

	/**
	 * Created on the UI thread together with the activity, so runnables posted to it from the
	 * upload thread run on the UI thread; the failure dialog is shown this way.
	 */
	private Handler handler=new Handler();

	private TextView geoText;
	private EditText Edit;
	private TextView limitText;
	/**
	 * Read from default preferences, or "" when unset; account and password go into the first JSON
	 * element, and account is also passed to insertData.
	 */
	private String account;
	private String password;
	private ImageView preview;
	private Button save;
	private ProgressDialog dlg;
	private UploadClass mUpload;
	/**
	 * Passed to getSendData when the upload payload is built.
	 */
	private String publicValue;

	/**
	 * Set by wakeupCamera as the camera's output file; bitmapUri is also set from the picked
	 * file's path in the gallery branch, and the camera branch decodes from it.
	 */
	private File bitmapFile;
	private Uri bitmapUri;
	/**
	 * Holds a newly decoded image only inside onActivityResult, between decoding and resizing; it
	 * is recycled and nulled afterwards.
	 */
	private Bitmap bitmap;
	private Button addImage;
	private Button removeImage;
	/**
	 * Request codes that tell onActivityResult which picker returned.
	 */
	protected static final int REQUEST_CODE_CAMERA = 1;
	protected static final int REQUEST_CODE_GALLERY = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploadsend);
		Intent i = getIntent();

	    //----通常設定データ
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    account = prefs.getString("account", "");
	    password = prefs.getString("password", "");
	    publicValue = prefs.getString("public", "");

	    Button calcel=(Button) findViewById(R.id.cancel);
	    calcel.setBackgroundResource(R.drawable.custombutton);

	    // ----文字数カウント表示設定
		limitText = (TextView)findViewById(R.id.limitText);

	    // ----投稿情報の復元
		mUpload = (UploadClass)i.getSerializableExtra("mUpload");

	    preview= (ImageView) this.findViewById(R.id.Image);

		Edit = (EditText)findViewById(R.id.Edit);
		Edit.addTextChangedListener(new UITextWatcher());

		geoText=(TextView)findViewById(R.id.geoText);

	    save = (Button)findViewById(R.id.save);
	    save.setBackgroundResource(R.drawable.custombutton);

	    addImage = (Button)findViewById(R.id.addImage);
	    addImage.setBackgroundResource(R.drawable.custombutton);
	    removeImage = (Button)findViewById(R.id.removeImage);
	    removeImage.setBackgroundResource(R.drawable.custombutton);

	    // A local that shadows the field, so the recycle in onActivityResult never touches the
	    // bitmap decoded here.
	    Bitmap bitmap=null;

		BitmapFactory.Options options = new BitmapFactory.Options();

	    // The stored photo is shown only when its string is longer than 4 characters and the
	    // preview is visible in the layout. Otherwise the remove button is hidden, since there is
	    // nothing to remove; for example, a photo "" has length 0, so the button is hidden.
	    if(mUpload.getPhoto()!=null&&mUpload.getPhoto().length()>4&&preview.getVisibility()==View.VISIBLE){

	        //保存済みの画像データをデコードする
	        bitmap = BitmapFactory.decodeByteArray(mUpload.getPhotoImage(), 0, mUpload.getPhotoImage().length, options);
	        //BitmapからDrawableを生成する
	        Drawable drawable = new BitmapDrawable(bitmap);
	        // ImageViewにDrawableを設定する
	        preview.setImageDrawable(drawable);
		}else{
			removeImage.setVisibility(View.GONE);
		}

		// Setting the text fires UITextWatcher, which updates the remaining count and calls
		// validate; this works only because save and preview are assigned above.
		Edit.setText(mUpload.getComment());
		geoText.setText(mUpload.getPlace());

	    //　位置測位設定
	    Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    criteria.setPowerRequirement(Criteria.POWER_HIGH);

		            // ----ダイアログ生成
		            dlg = new ProgressDialog(this);

		            // ----ダイアログの設定
		            dlg.setTitle("データ送信中");
		            dlg.setMessage("しばらくお待ちください.");
		            // Max 100 matches the progress steps (10 up to 100) that the send and draft
		            // paths set.
		            dlg.setMax(100);
		            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		            // Called last because it reads mUpload, preview, Edit and save, which are all
		            // assigned above.
		            validate();
	}

	// ----保存ボタン
	public void save(View view) {

	// Connectivity is checked before any work; when offline, an alert whose OK does nothing is
	// shown, and nothing is sent or stored.
	boolean Con=isConnected(this);
	if(!Con){
	    // AlertDialogBuilderを作成
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    // AlertDialogのタイトル設定
	    alertDialogBuilder.setTitle("接続が確認できません。");

	    // AlertDialogのメッセージ設定
	    alertDialogBuilder.setMessage("ネットワーク接続が確認できませんでした。\n電波状況がよい所で再度起動して下さい。");
	    // 「はい」が押された時の処理
	    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {

	        }
	    });
	    alertDialogBuilder.setCancelable(true);
	    final AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();

	}else{
		// The dialog is shown on the UI thread before the worker starts.
		dlg.show();
        new Thread(new Runnable(){
            public void run(){

        		// Only a visible preview counts, so an image hidden by removeImage is not handed
        		// to setPhotoBase; the cast relies on the preview holding a BitmapDrawable, which
        		// both setImageDrawable here and setImageBitmap provide.
        		if(preview.getDrawable()!=null&&preview.getVisibility()==View.VISIBLE){
				BitmapDrawable bd =(BitmapDrawable)preview.getDrawable();
				Bitmap bmp = bd.getBitmap();

				mUpload.setPhotoBase(bmp);

	    		}

			      dlg.setProgress(10);

			        Date date1 = new Date();

			        // Formatter
			        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
			        // One timestamp, a dash-separated date plus a colon-separated time, is reused
			        // for the date, create and update fields, so all three are identical.
			        String dateString = sdf1.format(date1);

					mUpload.setTripid(null);
					mUpload.setDateTime(dateString);
					mUpload.setComment(Edit.getText().toString());
					mUpload.setCreatetime(dateString);
					mUpload.setUpdatetime(dateString);
					mUpload.setEnable("1");

			        dlg.setProgress(20);

					//JSON配列作り
					JSONArray jsonArray = new JSONArray();

			        // アカウント、パスワードを入れる
			        JSONObject jaccount = new JSONObject();
			        try {
			        	jaccount.put("account", account);
						jaccount.put("password", password);
				        jsonArray.put(jaccount);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					dlg.setProgress(50);

		            // The array sent has two elements: element 0 is the credentials object and
		            // element 1 is the upload object built from getSendData(publicValue).
		            JSONObject JSendUpload = new JSONObject(mUpload.getSendData(publicValue));

		            jsonArray.put(JSendUpload);

					String Sendjson = jsonArray.toString();

		            // 認証情報はログに出さない
		            Log.d("Demo", "upload:"+JSendUpload.toString());

				      dlg.setProgress(70);

			            //インターネットに接続
			            ServerConnection connection = new ServerConnection();

						// The response must be exactly "0" to count as success; null or any other
						// string takes the failure branch.
						String jsonData = connection.PostData(Sendjson, "pcupload");

					      //アップロード成功
						if (jsonData != null && jsonData.equals("0")) {

				            // ----処理完了
				            dlg.setProgress(100);

				            dlg.dismiss();

				            // On success, the record is deleted by its id and TabLayoutActivity
				            // opens on tab "3", clearing activities above it.
				            mUpload.DeleteData(UploadOldSendActivity.this, mUpload.getId());

								Intent intent = new Intent(UploadOldSendActivity.this, TabLayoutActivity.class);
								intent.putExtra("tab", "3");
						        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        intent.setAction(Intent.ACTION_VIEW);
						        startActivity(intent);

						}else{
				            // On failure, the dialog is built on the worker thread but created and
				            // shown through handler.post; it is not cancelable, so the user must
				            // press OK.
				            dlg.dismiss();
						    // AlertDialogBuilderを作成
						    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadOldSendActivity.this);
						    // AlertDialogのタイトル設定
						    alertDialogBuilder.setTitle("アップロード失敗");
						    // AlertDialogのメッセージ設定
						    alertDialogBuilder.setMessage("アップロードに失敗しました\nコメントは一度下書きに保存されます。");

						    // 「はい」が押された時の処理
						    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {

						        	 // OK deletes the record by id and then inserts mUpload, which
						        	 // now holds the edited comment, photo and timestamps, under
						        	 // the account.
						        	 mUpload.DeleteData(UploadOldSendActivity.this, mUpload.getId());
						        	 mUpload.insertData(UploadOldSendActivity.this,account);

										Intent intent = new Intent(UploadOldSendActivity.this, TabLayoutActivity.class);
										intent.putExtra("tab", "3");
								        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								        intent.setAction(Intent.ACTION_VIEW);
								        startActivity(intent);
						        }
						    });
						    alertDialogBuilder.setCancelable(false);

						    handler.post(new Runnable(){
				                public void run(){
				    			    final AlertDialog alertDialog = alertDialogBuilder.create();
				    			    alertDialog.show();

				    			}});

						}
                } }).start();

	}
	}

	// ----キャンセルボタン
	public void cancel(View view) {
		// The timestamp is taken when the confirm dialog opens, not when the draft is written; it
		// is final so the draft thread can read it.
		Date date1 = new Date();

        // Formatter
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        final String dateString = sdf1.format(date1);
		    // AlertDialogBuilderを作成
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		    // AlertDialogのタイトル設定
		    alertDialogBuilder.setTitle("確認");

		    // 「はい」が押された時の処理
		    alertDialogBuilder.setPositiveButton("破棄する", new DialogInterface.OnClickListener() {
		        // Discard leaves without touching mUpload or calling any storage method.
		        public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent(UploadOldSendActivity.this, TabLayoutActivity.class);
					intent.putExtra("tab", "3");
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.setAction(Intent.ACTION_VIEW);
			        startActivity(intent);

		        }
		    });

		    // 「その他」が押された時の処理
		    alertDialogBuilder.setNeutralButton("下書きを保存", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	 dlg.show();

    	             // スレッドを生成
    	             new Thread(new Runnable() {
    	                 @Override
    	                 public void run() {
    	                	 if(preview.getDrawable()!=null&&preview.getVisibility()==View.VISIBLE){
    	                  		BitmapDrawable bd =(BitmapDrawable)preview.getDrawable();
    	                  		Bitmap bmp = bd.getBitmap();

    	                  		mUpload.setPhotoBase(bmp);

    	                  	}

    	    	           // ----処理データの取得

    	    			          dlg.setProgress(20);
    	    			            mUpload.setTripid(null);
    	    			            mUpload.setDateTime(dateString);
    	    				        dlg.setProgress(30);
    	    			            mUpload.setComment(Edit.getText().toString());

    	    					mUpload.setCreatetime(dateString);
    	    					mUpload.setUpdatetime(dateString);
    						        dlg.setProgress(40);
    	    			            mUpload.setEnable("1");

    						        // Unlike the failure path, the draft is inserted first and the
    						        // record with getId() is deleted second.
    						        mUpload.insertData(UploadOldSendActivity.this,account);
    						        dlg.setProgress(70);
    	    			            mUpload.DeleteData(UploadOldSendActivity.this, mUpload.getId());

    	    							Intent intent = new Intent(UploadOldSendActivity.this, TabLayoutActivity.class);
    	    							intent.putExtra("tab", "3");
    	    					        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    					        intent.setAction(Intent.ACTION_VIEW);
    	    					        startActivity(intent);

    						        dlg.setProgress(100);

    	    				            dlg.dismiss();
    						         // finish() runs after the navigation so this screen is
    						         // removed from the back stack.
    						         finish();

    	                 }
    	             }).start();

		        }
		    });

		    // 「キャンセル」が押された時の処理
		    alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        }
		    });

		    alertDialogBuilder.setCancelable(true);
		    final AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();

	}

	@Override
	protected boolean isRouteDisplayed()
	{
		// Required by MapActivity; no route is shown.
		return false;
	}

    /**
     * 文字数カウント・保存ボタン使用可能制御のためのリスナー
     */
    public class UITextWatcher implements TextWatcher
    {
        /**
         * テキスト入力状態の変化を検出後の処理
         */
        public void afterTextChanged(Editable editable)
        {
            // 保存ボタンの使用可否を更新
            validate();
        }

        /**
         * テキスト入力前処理（未使用）
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // 処理なし
        }

        /**
         * テキスト文字数更新時処理
         */
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
                // Shows 140 minus the current length; for example, 150 characters gives "残り -10
                // 文字", and nothing here stops input past 140.
                limitText.setText( "残り " + (140 - s.toString().length()) + " 文字" );
        }
    }

	public void removeImage(View v){
		// Only the views are hidden and mUpload's photo is left as it is; both send paths skip a
		// preview that is not visible.
		preview.setVisibility(View.GONE);
		removeImage.setVisibility(View.GONE);
        // Without an image the comment alone must be non-empty, so the save button is rechecked.
        validate();
	}

    protected void wakeupCamera(){

		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), "PictureSaveDir");
		// ディレクトリが無く、作成にも失敗した場合のみ中止する
		if (! mediaStorageDir.exists() & ! mediaStorageDir.mkdirs()){
		        Log.d("TAG", "Failed to create directory");
		}else{

			     SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			     String timeStamp = timeStampFormat.format(new Date());
			     // The file is named from a seconds-resolution timestamp plus ".JPG".
			     bitmapFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".JPG");
			     bitmapUri = Uri.fromFile(bitmapFile);
			     Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			     i.putExtra(MediaStore.EXTRA_OUTPUT, bitmapUri);
			     // The camera writes to bitmapUri, and onActivityResult reads it back from that
			     // path.
			     startActivityForResult(i, REQUEST_CODE_CAMERA);
		}

	}

	protected void wakeupGallery() {

		Intent i = new Intent();
	    i.setType("image/*");
	    i.setAction(Intent.ACTION_GET_CONTENT);
	    startActivityForResult(i, REQUEST_CODE_GALLERY);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Canceled or failed results are ignored and the preview stays as it was.
		if(Activity.RESULT_OK == resultCode){
			// BitmapFactory.Optiosnを利用する
		    if(bitmap!=null){
		    	bitmap.recycle();
		    }
			BitmapFactory.Options options = new BitmapFactory.Options();
		    // inSampleSize 4 decodes at a quarter of the width and height; for example, 4000x3000
		    // becomes 1000x750, a sixteenth of the pixels.
		    options.inSampleSize = 4;

			switch(requestCode){
				case REQUEST_CODE_CAMERA:
					bitmap = BitmapFactory.decodeFile(bitmapUri.getPath(), options);

					String[] paths = {bitmapUri.getPath()};
					String[] mimeTypes = {"image/*"};

							// Registers the new photo with the media scanner; the completion
							// listener does nothing.
							MediaScannerConnection.scanFile(getApplicationContext(),
							                                 paths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {

							                            public void onScanCompleted(String path, Uri uri) {

							                             }

							    });

					break;
				case REQUEST_CODE_GALLERY:
					try {
					ContentResolver cr = getContentResolver();
					String[] columns = {MediaStore.MediaColumns.DATA};
					// The DATA column gives a file path used only for bitmapUri, while the image
					// itself is decoded from the content stream; any exception is printed and
					// leaves bitmap null, so the method returns below.
					Cursor c = cr.query(data.getData(), columns, null, null, null);
					c.moveToFirst();
					bitmapUri = Uri.fromFile(new File(c.getString(0)));
				    InputStream is = getContentResolver().openInputStream(data.getData());
				    bitmap = BitmapFactory.decodeStream(is, null, options);
				    is.close();
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				default:
					break;
			}

			// 画像を取得できなかった場合は何もしない
			if(bitmap==null){
				return;
			}

			 // The decoded image is scaled to the display before the source is recycled.
			 Bitmap dst = ImageUtils.resizeBitmapToDisplaySize(this, bitmap);

			// 元のBitmapは不要になったのでrecycleする
			bitmap.recycle();
			bitmap=null;

	    	// The new image is shown, the remove button appears, and validate runs because an
	    	// image alone is now enough to save.
	    	preview.setImageBitmap(dst);
	    	preview.setVisibility(View.VISIBLE);
	    	removeImage.setVisibility(View.VISIBLE);
            validate();

		}
	}

	public void addImage(View v){
		String[] str_items = {"カメラで撮影", "ギャラリーから選択", "キャンセル"};

		new AlertDialog.Builder(this)
		.setTitle("選択")
		.setItems(str_items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into str_items: 0 opens the camera, 1 opens the gallery, and
				// 2 (cancel) does nothing.
				switch(which){
					case 0:
						wakeupCamera();
						break;
					case 1:
						wakeupGallery();
						break;
					case 2:
						break;
					default:
						break;

				}
			}
		})
		.show();
	}

    /**
     * ネットワーク接続の確認.
     *
     * @param pContext コンテキスト
     * @return ネットワークに接続しているかどうか
     */
    public static boolean isConnected(Context pContext) {
        ConnectivityManager connectivity;
        connectivity = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the method returns false without checking
        // further.
        NetworkInfo nInfo = connectivity.getActiveNetworkInfo();
        if (nInfo != null) {
            return connectivity.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }

    }

	public void validate(){
		// Without a latitude the button is always disabled; otherwise it needs a visible image or
		// a non-empty comment. For example, with a latitude set, preview GONE and text "", it is
		// disabled, and typing "a" enables it.
		if(mUpload.getLat()==null){

			save.setEnabled(false);
		}else if(preview.getVisibility()==View.GONE&&Edit.getText().toString().length()<1){
			save.setEnabled(false);
		}else{
			save.setEnabled(true);
		}
	}

}
