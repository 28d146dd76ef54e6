/*
 * Login screen that fills its two fields from the intent extras when present. The login button
 * stores both fields in the default shared preferences under "account" and "password", starts
 * AuthActivity and closes this screen. The register button opens WebActivity with the extra link
 * "1" and leaves this screen on the back stack.
 */
package jp.jalberel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * ログイン画面。アカウントとパスワードを保存してAuthActivityで認証し直す。
 */
public class EditActivity extends Activity {

	private EditText account;
	private EditText password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		account = (EditText) findViewById(R.id.hintacc);
		password = (EditText) findViewById(R.id.password);
		// 認証失敗時は入力済みの値を表示する
		Intent i = getIntent();
		// getStringExtra gives null for a missing key, so without the extra the field keeps the
		// text from the layout.
		if (i.getStringExtra("account") != null) {
			account.setText(i.getStringExtra("account"));
		}
		if (i.getStringExtra("password") != null) {
			password.setText(i.getStringExtra("password"));
		}
	}

	// ----ログインボタン
	public void login(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("account", account.getText().toString());
		e.putString("password", password.getText().toString());
		// commit writes synchronously, so both values are stored before AuthActivity starts.
		e.commit();

		Intent intent = new Intent(this, AuthActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		finish();
	}

	// ----新規登録ボタン
	public void newUser(View view) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("link", "1");
		startActivity(intent);
	}
}
