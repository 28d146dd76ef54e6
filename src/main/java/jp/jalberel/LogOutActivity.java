/*
 * Does all its work in onCreate and sets no layout. The stored credentials are removed first, so
 * AuthActivity starts with none.
 */
package jp.jalberel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * ログアウト。保存したアカウントとパスワードを消し、画面履歴を消してAuthActivityへ戻る（ログイン画面が出る）。
 */
public class LogOutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("account");
		e.remove("password");
		e.commit();

		Intent intent = new Intent(this, AuthActivity.class);
		// CLEAR_TASK only works together with NEW_TASK, and with both the old screens are dropped,
		// so back cannot return to a signed-in screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
		finish();
	}
}
