package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

/** Sign in, news, push message, older news list. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Context context;

	@Before
	public void setUp() {
		AppServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	/** Launcher → login form → userauth, setting, local tables → the five tabs. */
	@Test
	public void signsInThroughTheLoginFormToTheTabs() throws Exception {
		Activity auth = TestSupport.open(AuthActivity.class, null);
		// With no stored login the launcher screen sends the user to the form.
		Intent form = TestSupport.nextStarted(auth);
		assertEquals(EditActivity.class.getName(), form.getComponent().getClassName());

		EditActivity edit = TestSupport.open(EditActivity.class, form);
		((EditText) edit.findViewById(R.id.hintacc)).setText(TestSupport.ACCOUNT);
		((EditText) edit.findViewById(R.id.password)).setText(TestSupport.PASSWORD);
		// The button sends the entered login back to AuthActivity rather than straight to the
		// tabs.
		edit.findViewById(R.id.btn).performClick();
		Intent again = shadowOf(edit).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), again.getComponent().getClassName());

		// The second AuthActivity carries the form's intent; nextStarted waits while sign-in runs
		// off the main thread.
		Intent tabs = TestSupport.nextStarted(TestSupport.open(AuthActivity.class, again));
		assertEquals(TabLayoutActivity.class.getName(), tabs.getComponent().getClassName());
		TabHost host = TestSupport.open(TabLayoutActivity.class, tabs).getTabHost();
		assertNotNull(shadowOf(host).getSpecByTag("Tab5"));
		assertEquals("Tab1", host.getCurrentTabTag());

		// Settings sign-in stores: accuracy "100", a positive screen width in disp, and the
		// DBCHECK mark.
		assertEquals("100", prefs().getString("accuracy", ""));
		assertTrue(Integer.parseInt(prefs().getString("disp", "0")) > 0);
		assertTrue(prefs().getBoolean("DBCHECK", false));
		JSONObject user = TestSupport.query("select f_app_version, f_db_version, f_os from mt_user where f_account = '" + TestSupport.ACCOUNT + "'").getJSONObject(0);
		// The three user columns are joined into one string so a single assertion shows all of
		// them on failure.
		assertEquals("1 " + DatabaseHelper.DB_VER + " " + Build.VERSION.RELEASE,
				user.getString("f_app_version") + " " + user.getString("f_db_version") + " " + user.getString("f_os"));
		// The local mode_ver2 table must hold as many rows as the server's mt_mode_ver2.
		assertEquals(serverCount("mt_mode_ver2"), Integer.parseInt(TestSupport.local("select count(*) from mode_ver2")));
	}

	/** A wrong password is answered "1": the login form comes back with the account filled in. */
	@Test
	public void wrongPasswordBringsTheFormBack() {
		// A stored but wrong password makes AuthActivity try sign-in at once, without the form
		// first.
		prefs().edit().putString("account", TestSupport.ACCOUNT).putString("password", "wrong").commit();
		Intent back = TestSupport.nextStarted(TestSupport.open(AuthActivity.class, null));
		assertEquals(EditActivity.class.getName(), back.getComponent().getClassName());
		EditActivity edit = TestSupport.open(EditActivity.class, back);
		assertEquals(TestSupport.ACCOUNT, ((EditText) edit.findViewById(R.id.hintacc)).getText().toString());
	}

	@Test
	public void noNetworkShowsTheDialog() {
		prefs().edit().putString("account", TestSupport.ACCOUNT).putString("password", TestSupport.PASSWORD).commit();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Only onCreate runs, so the dialog must already be shown during creation.
		Robolectric.buildActivity(AuthActivity.class).create();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The title is compared verbatim, so any change of the message's wording breaks this test.
		assertEquals("接続が確認できません。", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void newUserButtonOpensRegistration() {
		// setup() creates, starts and resumes the form, so its buttons have their listeners.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
		edit.findViewById(R.id.newbtn).performClick();
		WebActivity web = TestSupport.open(WebActivity.class, shadowOf(edit).getNextStartedActivity());
		assertEquals("ログイン", ((Button) web.findViewById(R.id.leftbtn)).getText().toString());

		// the page redirects once: two starts, one finish, and no spinner is left
		WebView view = (WebView) web.findViewById(R.id.webview_id);
		// The page callbacks are called by hand to act out one redirect: two page starts followed
		// by a single finish.
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, "https://service.example/", null);
		client.onPageStarted(view, "https://service.example/regist", null);
		client.onPageFinished(view, "https://service.example/regist");
		// Every dialog shown so far must be closed, so the one finish has to dismiss what both
		// starts opened.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	/**
	 * With the server out of reach, the first start still makes the local tables (empty), and sign-in ends with the
	 * connection message instead of a spinner that never closes.
	 */
	@Test
	public void unreachableServerEndsSignIn() {
		// Creates the local tables while the server cannot be reached, so they start out empty.
		TestSupport.withoutServer(() -> new DatabaseHelper(context, TestSupport.ACCOUNT, TestSupport.PASSWORD).getWritableDatabase().close());
		TestSupport.signedIn();
		TestSupport.withoutServer(() -> {
			Activity auth = TestSupport.open(AuthActivity.class, null);
			// Sign-in ends by finishing AuthActivity; waitFor fails after 20 s if it never does.
			TestSupport.waitFor(auth::isFinishing);
			assertEquals("サーバとの通信が出来ませんでした。", ShadowToast.getTextOfLatestToast());
			// The latest dialog is the sign-in progress dialog, which must be closed by now.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		});
	}

	/** Tab 0 lists the enabled news from the server; a tap opens the item's link. */
	@Test
	public void newsListsServerItemsAndOpensLinks() throws Exception {
		TestSupport.signedIn();
		// Newest first, so the link at index 0 belongs to the list's first row.
		JSONArray news = TestSupport.query("SELECT f_link FROM mt_infomation where f_enable = 1 order by f_createtime desc");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The list is found by walking the view tree, since the test has no id for it.
		ListView list = findList(home);
		assertEquals(news.length(), list.getAdapter().getCount());
		// A click at position 0, with no view or row id needed by the handler.
		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(news.getJSONObject(0).getString("f_link"), view.getDataString());
	}

	@Test
	public void olderNewsListShowsTheSameNews() throws Exception {
		TestSupport.signedIn();
		HomeActivityBack home = Robolectric.buildActivity(HomeActivityBack.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listView1);
		// Only the count is compared: the older list shows every enabled item.
		assertEquals(TestSupport.query("SELECT f_id FROM mt_infomation where f_enable = 1").length(), list.getAdapter().getCount());
	}

	/** The push key that AuthActivity registers reaches the server with userauth. */
	@Test
	public void pushKeyIsSentWithUserauth() throws Exception {
		TestSupport.signedIn();
		Executor direct = Runnable::run;
		// AsyncTask work now runs at once on the thread that submits it, so the push registration
		// completes before sign-in sends userauth.
		ShadowPausedAsyncTask.overrideExecutor(direct);
		TestSupport.nextStarted(TestSupport.open(AuthActivity.class, null));
		JSONArray row = TestSupport.query("select f_pushkey from mt_user where f_account = '" + TestSupport.ACCOUNT + "'");
		assertEquals("jp.jalberel:YOUR_GCM_SENDER_ID", row.getJSONObject(0).getString("f_pushkey"));
	}

	/** The push key is sent even when its registration finishes after the sign-in thread has started. */
	@Test
	public void lateRegisteredPushKeyIsSent() throws Exception {
		TestSupport.signedIn();
		// an older key on the server, kept by a userauth that brings none
		new ServerConnection().PostData(new JSONArray(new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD))
				.put(new JSONObject().put("pushkey", "old")).toString(), "userauth");
		List<Runnable> registration = new ArrayList<Runnable>();
		// AsyncTasks are queued in this list instead of running, which holds the registration
		// back.
		ShadowPausedAsyncTask.overrideExecutor(registration::add);
		Activity auth = TestSupport.open(AuthActivity.class, null);
		// the registration stays pending until the sign-in thread has sent userauth (or for 3 s)
		long end = System.currentTimeMillis() + 3000;
		// Polls every 50 ms, for at most 3 s, until mt_user shows an app version, taken as the
		// mark that sign-in's userauth has arrived.
		while (System.currentTimeMillis() < end && userColumn("f_app_version").isEmpty()) {
			Thread.sleep(50);
		}
		// Only now does the held registration run, after the sign-in thread has started.
		registration.forEach(Runnable::run);
		TestSupport.nextStarted(auth);
		// The key sent late must have replaced "old".
		assertEquals("jp.jalberel:YOUR_GCM_SENDER_ID", userColumn("f_pushkey"));
	}

	/** A push message shows a notification that opens AuthActivity; a message that isn't JSON still posts one. */
	@Test
	public void pushMessageShowsNotification() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push intent limited to this app, whose message extra is a JSON array holding one
		// title/message object.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
				.putExtra("message", "[{\"title\":\"お知らせ\",\"message\":\"新しい調査が始まりました\"}]");
		// Exactly one receiver in the app must match the intent.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).size());
		context.sendOrderedBroadcast(push, null);
		// Runs the main looper once so the receiver's work is done.
		TestSupport.waitFor(() -> true);
		// The notification is looked up by the id R.string.app_name, so the second push below
		// replaces the first.
		Notification shown = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals("お知らせ", shadowOf(shown).getContentTitle().toString());
		assertEquals("新しい調査が始まりました", shadowOf(shown).getContentText().toString());
		// The notification's PendingIntent must open AuthActivity.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(AuthActivity.class.getName(), open.getComponent().getClassName());

		// A copy of the push intent with a message that is not JSON.
		context.sendOrderedBroadcast(new Intent(push).putExtra("message", "not json"), null);
		TestSupport.waitFor(() -> true);
		// A notification is still posted under the same id, with an empty title.
		assertEquals("", shadowOf(shadowOf(nm).getNotification(R.string.app_name)).getContentTitle().toString());
	}

	/**
	 * Breadth-first search from the content view; the first ListView met is returned, and none
	 * found is an AssertionError.
	 */
	private static ListView findList(Activity activity) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
		todo.add(content);
		while (!todo.isEmpty()) {
			android.view.View v = todo.poll();
			if (v instanceof ListView) {
				return (ListView) v;
			}
			if (v instanceof android.view.ViewGroup) {
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
					todo.add(((android.view.ViewGroup) v).getChildAt(i));
				}
			}
		}
		throw new AssertionError("no list");
	}

	/**
	 * The same default preferences that TestSupport.signedIn writes the login into.
	 */
	private android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String userColumn(String column) throws Exception {
		// Returns the column of the first mt_user row as a string; the account is a fixed constant
		// placed straight into the SQL.
		return TestSupport.query("select " + column + " from mt_user where f_account = '" + TestSupport.ACCOUNT + "'").getJSONObject(0).getString(column);
	}

	private static int serverCount(String table) throws Exception {
		// The count is aliased n so it can be read back by name from the JSON row.
		return TestSupport.query("select count(*) n from " + table).getJSONObject(0).getInt("n");
	}
}
