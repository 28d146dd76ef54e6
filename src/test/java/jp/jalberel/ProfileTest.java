package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The profile tab (ProfileActivity) and the settings screen (SettingActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static final String[] TRIP_TABLES = {"trip", "moving", "gpsinfo"};

	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.signedIn();
	}

	/** Tab 4 fills its rows from the server; an edited nickname is stored there and comes back on the next visit. */
	@Test
	public void profileTabLoadsAndStoresTheNickname() throws Exception {
		TabLayoutActivity tabs = TestSupport.open(TabLayoutActivity.class,
				new Intent(context, TabLayoutActivity.class).putExtra("tab", "4"));
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getCurrentTabSpec();
		Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		ProfileActivity profile = TestSupport.open(ProfileActivity.class, tab);
		assertEquals(14, list(profile).getAdapter().getCount());
		assertEquals(TestSupport.ACCOUNT, value(profile, 1));
		JSONObject user = taro();
		assertEquals(user.getString("f_email1"), value(profile, 5));

		String nickname = "たろう" + System.nanoTime();
		editText(profile, 2, nickname);
		assertEquals(nickname, taro().getString("f_nickname"));
		assertEquals(nickname, value(TestSupport.open(ProfileActivity.class, tab), 2));
	}

	/** Birthday (date dialog), sex (choice) and the toggles are sent as the code encodes them: chousa 1/2, comment 1/0. */
	@Test
	public void dateChoiceAndTogglesAreStoredAsEncoded() throws Exception {
		ProfileActivity profile = profile();
		row(profile, 3).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, 1, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		row(profile, 4).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("1990/02/03", value(profile, 3));
		assertEquals("19900203", taro().getString("f_birthday"));
		assertEquals("2", taro().getString("f_sex"));

		// rows 7-11 on screen: the last row drawn is the group header below the toggles
		showFrom(profile, 7);
		toggle(profile, 9);
		toggle(profile, 10);
		assertEquals("2", taro().getString("f_chousa"));
		assertEquals("0", taro().getString("f_public_comment"));
		assertEquals("参加しない", value(profile, 9));
		toggle(profile, 9);
		toggle(profile, 10);
		assertEquals("1", taro().getString("f_chousa"));
		assertEquals("1", taro().getString("f_public_comment"));
		assertEquals("公開する", value(profile(), 10));
	}

	/** Server answers 3 / 5 (duplicate) and 4 (bad e-mail) put the old value back; an empty value is refused unsent. */
	@Test
	public void rejectedNicknameAndEmailRevert() throws Exception {
		ProfileActivity profile = profile();
		String nickname = value(profile, 2);
		String email = value(profile, 5);

		editText(profile, 2, "はなこ");
		assertMessage("ニックネームが重複しています。");
		editText(profile, 5, "hanako@example.com");
		assertMessage("メールアドレスが重複しています。");
		editText(profile, 5, "taro.example.com");
		assertMessage("メールアドレスの形式が正しくありません。\n再設定して下さい。");
		editText(profile, 2, "");
		assertMessage("ニックネームは必須です。");

		assertEquals(nickname, value(profile, 2));
		assertEquals(email, value(profile, 5));
		assertEquals(nickname, taro().getString("f_nickname"));
		assertEquals(email, taro().getString("f_email1"));
	}

	/** "Update the database" downloads the three ver2 master tables again; "delete unsent data" empties the trip tables. */
	@Test
	public void profileRefreshesMastersAndDeletesUnsentData() throws Exception {
		String[] masters = {"mode_ver2", "place_ver2", "objection_ver2"};
		clear(masters);
		fillTripTables();
		ProfileActivity profile = profile();
		row(profile, 12).performClick();
		confirm();
		TestSupport.waitFor(() -> "DBを更新しました。".equals(message()));
		assertMastersMatchServer(masters);

		row(profile, 13).performClick();
		confirm();
		assertTripTablesEmpty();
	}

	/**
	 * With the server out of reach: a saved field, the withdrawal and the refresh each end in their failure message,
	 * and the refresh closes its database and keeps the master tables it had.
	 */
	@Test
	public void profileWithoutServerReportsFailures() throws Exception {
		String[] masters = {"mode_ver2", "place_ver2", "objection_ver2"};
		ProfileActivity profile = profile();
		int open = openDatabases();
		TestSupport.withoutServer(() -> {
			editText(profile, 2, "たろう");
			assertEquals("サーバとの通信が出来ませんでした。", ShadowToast.getTextOfLatestToast());
			row(profile, 7).performClick();
			confirm();
			assertMessage("退会処理が出来ませんでした。\n毎ログ事務局にお問い合わせ下さい。");
			row(profile, 12).performClick();
			confirm();
			TestSupport.waitFor(() -> "DB更新に失敗しました。後ほどもう一度実行して下さい。".equals(message()));
		});
		assertEquals(open, openDatabases());
		assertNoSpinner();
		assertMastersMatchServer(masters);
	}

	/** Settings screen with the server out of reach: the refresh says it failed, closes its database and keeps all six master tables. */
	@Test
	public void settingRefreshWithoutServerKeepsTables() throws Exception {
		SettingActivity setting = TestSupport.open(SettingActivity.class, new Intent(context, SettingActivity.class));
		int open = openDatabases();
		TestSupport.withoutServer(() -> {
			clickPreference(setting, 3);
			confirm();
			TestSupport.waitFor(() -> "DB更新に失敗しました。後ほどもう一度実行して下さい。".equals(message()));
		});
		assertEquals(open, openDatabases());
		assertNoSpinner();
		assertMastersMatchServer("mode_ver2", "place", "obj2", "mode_place", "place_ver2", "objection_ver2");
	}

	/** A refresh that finds a master table missing says it failed, and ends its transaction and closes its database. */
	@Test
	public void refreshWithAMissingTableLeavesTheDatabaseFree() throws Exception {
		ProfileActivity profile = profile();
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("drop table mode_ver2");
		db.close();
		int open = openDatabases();
		row(profile, 12).performClick();
		confirm();
		TestSupport.waitFor(() -> "DB更新に失敗しました。後ほどもう一度実行して下さい。".equals(message()));
		assertEquals(open, openDatabases());
		db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("delete from trip");
		db.close();
	}

	/** The log-out button goes through LogOutActivity, which forgets the login, to the login form. */
	@Test
	public void profileLogsOutToTheLoginForm() {
		ProfileActivity profile = profile();
		clickButton(profile, "ログアウト");
		confirm();
		assertLoggedOut(profile);
	}

	/** Withdrawal (account hanako): the server disables the account and the login form shows. */
	@Test
	public void withdrawalDisablesTheAccount() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("account", "hanako").putString("password", "hanako1234").commit();
		ProfileActivity profile = profile();
		assertEquals("hanako", value(profile, 1));
		row(profile, 7).performClick();
		confirm();
		assertLoggedOut(profile);
		assertEquals("0", query("select f_enable from mt_user where f_account = 'hanako'").getString("f_enable"));
		assertEquals("1", new ServerConnection().PostData(new ServerParams().AuthURI("hanako", "hanako1234"), "userauth"));
	}

	/** Settings screen: the "public" choice is stored and shown in its summary; the refresh reloads all six master tables. */
	@Test
	public void settingScreenStoresPublicAndRefreshesAllMasters() throws Exception {
		String[] masters = {"mode_ver2", "place", "obj2", "mode_place", "place_ver2", "objection_ver2"};
		clear(masters);
		SettingActivity setting = TestSupport.open(SettingActivity.class, new Intent(context, SettingActivity.class));
		ListPreference pub = (ListPreference) setting.findPreference("public");
		assertEquals("現在の設定は『非公開』になっています", pub.getSummary().toString());
		clickPreference(setting, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.waitFor(() -> true);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("public", ""));
		assertEquals("現在の設定は『公開』になっています", pub.getSummary().toString());

		clickPreference(setting, 3);
		confirm();
		TestSupport.waitFor(() -> "DBを更新しました。".equals(message()));
		assertMastersMatchServer(masters);
	}

	/** Settings screen: delete unsent data, then log out to the login form. */
	@Test
	public void settingScreenDeletesUnsentDataAndLogsOut() {
		fillTripTables();
		SettingActivity setting = TestSupport.open(SettingActivity.class, new Intent(context, SettingActivity.class));
		clickPreference(setting, 4);
		confirm();
		assertTripTablesEmpty();
		clickPreference(setting, 6);
		confirm();
		assertLoggedOut(setting);
	}

	// ---- helpers ----

	private ProfileActivity profile() {
		return TestSupport.open(ProfileActivity.class, new Intent(context, ProfileActivity.class));
	}

	private static ListView list(ProfileActivity profile) {
		return (ListView) profile.findViewById(R.id.profile_list);
	}

	/** Scrolls so that the given row is the first one on screen (or on screen, near the end). */
	private static void showFrom(ProfileActivity profile, int position) {
		ListView list = list(profile);
		list.setSelection(position);
		TestSupport.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
	}

	/** The row on screen (scrolled into view when it is not). */
	private static View row(ProfileActivity profile, int position) {
		ListView list = list(profile);
		TestSupport.waitFor(() -> true);
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			showFrom(profile, position);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String value(ProfileActivity profile, int position) {
		return ((TextView) row(profile, position).findViewById(R.id.profile_value)).getText().toString();
	}

	private static void toggle(ProfileActivity profile, int position) {
		row(profile, position).findViewById(R.id.profile_tgl).performClick();
		TestSupport.waitFor(() -> true);
	}

	/** Opens the row's text dialog, types the value and presses OK. */
	private static void editText(ProfileActivity profile, int position, String text) {
		row(profile, position).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
	}

	private static void clickButton(Activity activity, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static void clickPreference(SettingActivity setting, int position) {
		TestSupport.waitFor(() -> setting.getListView().getAdapter() != null);
		setting.getListView().performItemClick(null, position, 0);
		TestSupport.waitFor(() -> true);
	}

	/** Presses "はい" on the confirmation dialog. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void assertMessage(String expected) {
		assertEquals(expected, message());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** The screen started LogOutActivity, which dropped the login and led through AuthActivity to the login form. */
	private void assertLoggedOut(Activity screen) {
		Intent logout = shadowOf(screen).getNextStartedActivity();
		assertEquals(LogOutActivity.class.getName(), logout.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		Intent auth = TestSupport.nextStarted(TestSupport.open(LogOutActivity.class, logout));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("account", ""));
		Intent form = TestSupport.nextStarted(TestSupport.open(AuthActivity.class, auth));
		assertEquals(EditActivity.class.getName(), form.getComponent().getClassName());
	}

	private static void assertNoSpinner() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	private void clear(String... tables) {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		for (String table : tables) {
			db.delete(table, null, null);
		}
		db.close();
	}

	private void fillTripTables() {
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("insert into trip (f_movegoal) values (?)", new Object[] {"1"});
		db.execSQL("insert into moving (f_tripid) values (?)", new Object[] {"1"});
		db.execSQL("insert into gpsinfo (f_tripid) values (?)", new Object[] {"1"});
		db.close();
	}

	private void assertTripTablesEmpty() {
		for (String table : TRIP_TABLES) {
			assertEquals(table, 0, localCount(table));
		}
		assertEquals(" 端末内トリップデータを削除しました。", ShadowToast.getTextOfLatestToast());
	}

	private void assertMastersMatchServer(String... tables) throws Exception {
		for (String table : tables) {
			String server = table.equals("obj2") ? "mt_objection2" : "mt_" + table;
			int expected = query("select count(*) n from " + server).getInt("n");
			assertTrue(table, expected > 0);
			assertEquals(table, expected, localCount(table));
		}
	}

	private int localCount(String table) {
		return Integer.parseInt(TestSupport.local("select count(*) from " + table));
	}

	/** Databases that are open now, from the list that SQLiteDatabase keeps of them. */
	private static int openDatabases() throws Exception {
		Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
		active.setAccessible(true);
		int open = 0;
		for (Object db : (List<?>) active.invoke(null)) {
			if (((SQLiteDatabase) db).isOpen()) {
				open++;
			}
		}
		return open;
	}

	private static JSONObject taro() throws Exception {
		return query("select us.f_nickname, us.f_email1, um.f_birthday, um.f_sex, um.f_chousa, um.f_public_comment"
				+ " from mt_user us left join mt_user_manager um on us.f_id = um.f_userid where us.f_account = 'taro'");
	}

	/** First row of a query run on the server (as taro). */
	private static JSONObject query(String sql) throws Exception {
		return TestSupport.query(sql).getJSONObject(0);
	}
}
