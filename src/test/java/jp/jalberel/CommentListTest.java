/*
 * Robolectric tests for UploadActivity's comment list. The tests post rows with pcupload through
 * ServerConnection, save drafts in the local store, open the screen, and read the rows back
 * through the list adapter. Every text starts with a nanoTime-based prefix, so rows left by
 * earlier runs never match. The radio group switches between everyone's public comments, the
 * account's own comments and the local drafts. openList is static and shared with CommentPostTest.
 */
package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.data.UploadClass;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Tab 3's lists of comments (everyone's, mine, drafts). */
@RunWith(RobolectricTestRunner.class)
public class CommentListTest {

	private Context context;
	/**
	 * JUnit makes a new instance for each test, so each test gets its own prefix.
	 */
	private final String tag = "list" + System.nanoTime();

	@Before
	public void setUp() {
		context = TestSupport.signedIn();
	}

	/** Everyone's public comments first; mine and the drafts on the other two choices; a tap opens the comment. */
	@Test
	public void showsTheThreeListsAndOpensTheTappedComment() {
		post(tag + "公開", "1");
		post(tag + "非公開", "0");
		draft(tag + "下書き");
		UploadActivity screen = openList();
		ListView lv = screen.findViewById(R.id.listview);
		List<String> everyone = texts(lv);
		assertTrue(everyone.contains(tag + "公開"));
		assertTrue(!everyone.contains(tag + "非公開"));

		choose(screen, R.id.rb_center);
		List<String> mine = texts(lv);
		assertTrue(mine.contains(tag + "公開") && mine.contains(tag + "非公開"));
		int at = mine.indexOf(tag + "非公開");
		lv.performItemClick(null, at, at);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(UploadDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the server's f_id for the tapped row, looked up by its text.
		assertEquals(serverId(tag + "非公開"), detail.getStringExtra("f_id"));

		choose(screen, R.id.rb_right);
		assertEquals(List.of(tag + "下書き"), texts(lv));
		lv.performItemClick(null, 0, 0);
		Intent old = shadowOf(screen).getNextStartedActivity();
		assertEquals(UploadOldDetailActivity.class.getName(), old.getComponent().getClassName());
		// The draft opens the other detail screen, which receives the local id, here "1".
		assertEquals("1", old.getStringExtra("f_id"));
	}

	/** A long press on one of mine, then "削除": pcdelete disables it on the server. */
	@Test
	public void longPressOnMineDeletesItOnTheServer() {
		post(tag + "消す", "0");
		UploadActivity screen = openList();
		ListView lv = screen.findViewById(R.id.listview);
		choose(screen, R.id.rb_center);
		int at = texts(lv).indexOf(tag + "消す");
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, at, at);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the menu that the long press opens is the delete choice.
		shadowOf(asked).clickOnItem(0);
		// Waits until a new dialog replaces the menu; that dialog carries the result message.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("コメントを削除しました。", shadowOf(done).getMessage());
		// The row stays on the server, with f_enable set to "0".
		assertEquals("0", TestSupport.query("select f_enable from mt_photo_comment where f_comment = '" + tag + "消す'")
				.optJSONObject(0).optString("f_enable"));
	}

	/** Ten rows at a time; scrolling to the end loads the rest once, without repeating rows. */
	@Test
	public void scrollingToTheEndLoadsTheNextRowsOnce() {
		// Thirteen drafts give one full page of ten and a second page of three.
		for (int i = 0; i < 13; i++) {
			draft(tag + i);
		}
		UploadActivity screen = openList();
		ListView lv = screen.findViewById(R.id.listview);
		choose(screen, R.id.rb_right);
		assertEquals(10, texts(lv).size());
		// Runs AsyncTask work on the calling thread, so each page load completes within the loop.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Scrolling to the end twice checks that the second trigger adds nothing: 13 rows, all
		// distinct.
		for (int round = 0; round < 2; round++) {
			lv.setSelection(lv.getCount() - 1);
			TestSupport.waitFor(() -> true);
		}
		List<String> all = texts(lv);
		assertEquals(13, all.size());
		assertEquals(13, new HashSet<String>(all).size());
	}

	/** Server out of reach: the screen still opens, with empty server lists and the app's message. */
	@Test
	public void serverOutOfReachShowsTheMessage() {
		TestSupport.withoutServer(() -> {
			UploadActivity screen = openList();
			assertEquals(List.of(), texts(screen.findViewById(R.id.listview)));
			assertEquals("サーバとの通信が出来ませんでした。", ShadowToast.getTextOfLatestToast());
		});
	}

	/** Opens tab 3's screen and waits until its lists are loaded. */
	static UploadActivity openList() {
		UploadActivity screen = TestSupport.open(UploadActivity.class, new Intent());
		// The latest dialog right after opening is taken as the loading dialog, and its closing
		// marks the end of the load.
		Dialog progress = ShadowDialog.getLatestDialog();
		ListView lv = screen.findViewById(R.id.listview);
		TestSupport.waitFor(() -> !progress.isShowing() && lv.getAdapter() != null);
		return screen;
	}

	/**
	 * check fires the group's change listener, which is how the screen switches lists.
	 */
	private static void choose(UploadActivity screen, int id) {
		((RadioGroup) screen.findViewById(R.id.threeradio)).check(id);
		TestSupport.waitFor(() -> true);
	}

	/** The comment text of each row the list shows. */
	private static List<String> texts(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Skips negative view types, which the list uses for rows such as headers and footers
			// that have no comment text.
			if (adapter.getItemViewType(i) >= 0) {
				texts.add(((TextView) adapter.getView(i, null, lv).findViewById(R.id.centertext)).getText().toString());
			}
		}
		return texts;
	}

	private void draft(String text) {
		UploadClass draft = new UploadClass();
		draft.setDateTime("2024-05-01 10:00:00");
		draft.setLat("35.0");
		draft.setLon("135.0");
		draft.setComment(text);
		draft.insertData(context, TestSupport.ACCOUNT);
	}

	private static void post(String text, String pub) {
		JSONArray req = new JSONArray();
		try {
			req.put(new JSONObject().put("account", TestSupport.ACCOUNT).put("password", TestSupport.PASSWORD));
			// The fields of the pcupload request that follow the credentials; "public" is "1" for
			// a public post and "0" for a private one, as the tests pass them.
			req.put(new JSONObject().put("tripid", "").put("datetime", "2099-01-01 00:00:00").put("lat", "35.0")
					.put("lon", "135.0").put("place", "京都").put("comment", text).put("base64", "").put("public", pub));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The test requires the server's answer "0" before it goes on.
		assertEquals("0", new ServerConnection().PostData(req.toString(), "pcupload"));
	}

	private static String serverId(String text) {
		// Takes the first matching row, so texts must be unique, which the tag prefix ensures.
		return TestSupport.query("select f_id from mt_photo_comment where f_comment = '" + text + "'").optJSONObject(0).optString("f_id");
	}

}
