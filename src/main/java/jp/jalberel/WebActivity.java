/*
 * Shows a page of the service in a WebView with JavaScript and zoom enabled, choosing the page
 * from the "link" intent extra. CustomWebView manages one shared progressDialog: each page start
 * replaces it, and the finish, error and SSL-error callbacks dismiss it. The hardware back key
 * steps back through WebView history before closing, while the on-screen back button closes at
 * once.
 */
package jp.jalberel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * 情報や設定画面の表示
 * 
 */
public class WebActivity extends Activity {

	private WebView web;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_back);

		// バックボタン
	    Button back =(Button) findViewById(R.id.leftbtn);
	    back.setBackgroundResource(R.drawable.custombutton);
	    TextView textView1=(TextView)findViewById(R.id.trip_trace_title);
		Intent i = getIntent();
		String url;
		// The value "1" loads the base page as the registration screen and relabels the back
		// button and title; any other value is appended to the base address as a path.
		if(i.getStringExtra("link").equals("1")){
			url = "https://service.example/";
			Log.d("WebActivity", "URL:" + url);
			back.setText("ログイン");
			textView1.setText("ユーザー登録");

		}else{
			url =  "https://service.example/" + i.getStringExtra("link");
			Log.d("WebActivity", "URL:" + url);
		}

		/* WebView設定 */
		web = (WebView) findViewById(R.id.webview_id);
		Log.d("url","url:"+url);
		web.setWebViewClient(new CustomWebView());
		web.getSettings().setJavaScriptEnabled(true);

		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);

		web.loadUrl(url);
	}

	// ----戻るボタン
	public void back() {
		if (web.canGoBack()) {
			web.goBack();
		} else {
			finish();
		}
	}

	// ----戻るボタン
	public void back(View view) {
		// The layout's button ignores WebView history and always closes the screen, unlike the
		// back key.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returns false after the history step or finish has already been handled.
			back();
			return false;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private class CustomWebView extends WebViewClient {
		// ページ読み込み開始したときに呼び出されます
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page start creates a new dialog and replaces the field, so the one still showing
			// from an earlier start (a redirect) is dismissed first.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(WebActivity.this); // プログレスダイアログを生成
			progressDialog.setTitle("通信中"); // タイトル文字列を設定
			progressDialog.setMessage("ページ読み込み中"); // メッセージ文字列を設定
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // インジケータの形状を設定
			progressDialog.show(); // プログレスダイアログ、表示
		}

		// ページ読み込みが終了した時に呼び出されます
		public void onPageFinished(WebView view, String url) {
			progressDialog.dismiss(); // ダイアログを消す
		}

		// ページ読み込みでエラーが起きた場合
		public void onReceivedError(WebView view, int errorcode,
				String description, String failingUrl) {
			progressDialog.dismiss(); // ダイアログを消す
		}

		// SSLエラー時の処理を追加
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    // Dismisses the dialog and then cancels the load instead of continuing past the
		    // certificate error.
		    progressDialog.dismiss(); // ダイアログを消す

		    // 証明書が不正な場合は読み込みを中止する
		    handler.cancel();
		}
	}

	public void onClickReloadBtn(View v) {
		// Reloads the page that is currently shown, which starts a new progress dialog through
		// onPageStarted.
		web.reload();
	}
}
