/*
 * Robolectric tests for draft comments stored in the app's local database. setUp inserts one draft
 * with a photo via UploadClass.insertData, and each test opens the newest draft in
 * UploadOldDetailActivity as the drafts list does. The menu dialog leads to UploadOldSendActivity,
 * where save sends to the server and cancel can keep the draft. Results are checked both in the
 * server table through TestSupport.query and in the local photo_comment table through drafts. The
 * per-instance tag is the draft's comment text, so server rows and screen texts can be matched to
 * this test.
 */
package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.UploadClass;
import jp.jalberel.map.PinItemizedOverlay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A draft is shown, edited, sent, saved again or deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftTest {

	private Context context;
	/**
	 * JUnit makes a new instance per test, so each test gets its own nanoTime-based tag.
	 */
	private final String tag = "draft" + System.nanoTime();

	@Before
	public void setUp() {
		context = TestSupport.signedIn();
		UploadClass draft = new UploadClass();
		draft.setDateTime("2024-05-01 10:00:00");
		draft.setLat("35.0116");
		draft.setLon("135.7681");
		draft.setPlace("京都市");
		draft.setComment(tag);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff336699);
		draft.setPhotoBase(photo);
		// Stored locally under the test account; nothing is sent to the server yet.
		draft.insertData(context, TestSupport.ACCOUNT);
	}

	/** The draft with its photo and pin; "編集" → UploadOldSendActivity; save → pcupload and the draft is gone. */
	@Test
	public void showsEditsAndSendsTheDraft() {
		UploadOldDetailActivity detail = openDetail();
		View screen = detail.getWindow().getDecorView();
		List<String> texts = texts(screen, new ArrayList<String>());
		// containsAll, because this texts helper also returns empty strings and other labels.
		assertTrue(texts.containsAll(List.of("2024-05-01 10:00:00", "京都市付近", tag)));
		assertEquals(1, ((PinItemizedOverlay) views(screen, MapView.class).get(0).getOverlays().get(0)).size());
		// Relies on layout order: the photo is the second ImageView in the tree.
		ImageView photo = views(screen, ImageView.class).get(1);
		assertTrue(photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null);
		// Draws the whole screen into a bitmap so the photo and map drawing code run under native
		// graphics.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

		// The menu's positive button opens the send screen with the draft.
		menu(detail, DialogInterface.BUTTON_POSITIVE);
		UploadOldSendActivity send = TestSupport.open(UploadOldSendActivity.class, TestSupport.nextStarted(detail));
		EditText edit = send.findViewById(R.id.Edit);
		assertEquals(tag, edit.getText().toString());
		edit.setText(tag + "送信");
		// Called directly as the click handler, with no View.
		send.save(null);
		// After sending, the app returns to tab "3".
		assertEquals("3", TestSupport.nextStarted(send).getStringExtra("tab"));
		// Looks the row up by the edited text; if it is missing, optJSONObject gives null and the
		// next line fails.
		JSONObject row = TestSupport.query("select * from mt_photo_comment where f_comment = '" + tag + "送信'").optJSONObject(0);
		assertEquals("京都市", row.optString("f_place"));
		assertTrue(row.optString("f_photo").endsWith(".png"));
		// No enabled local rows left means the sent draft was removed from the device.
		assertEquals(0, drafts("f_comment").size());
	}

	/** A draft kept without a place opens with its text and no pin. */
	@Test
	public void showsADraftWithoutAPlace() {
		// Inserted after setUp's draft, so it has the larger f_id and openDetail picks it.
		UploadClass draft = new UploadClass();
		draft.setDateTime("2024-05-02 10:00:00");
		draft.setLat("");
		draft.setLon("");
		draft.setComment(tag + "場所なし");
		draft.insertData(context, TestSupport.ACCOUNT);
		View screen = openDetail().getWindow().getDecorView();
		assertTrue(texts(screen, new ArrayList<String>()).contains(tag + "場所なし"));
		// The pin overlay exists but has no item because lat/lon are empty.
		assertEquals(0, ((PinItemizedOverlay) views(screen, MapView.class).get(0).getOverlays().get(0)).size());
	}

	/** "削除" in the menu removes the draft and goes back to the list; with no stored screen size the screen has its XML layout. */
	@Test
	public void deleteRemovesTheDraft() {
		// Removing the stored screen sizes switches the screen to its XML layout, as the Javadoc
		// above states.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("disp").remove("disp2").commit();
		UploadOldDetailActivity detail = openDetail();
		detail.findViewById(R.id.edit).performClick();
		// The menu's neutral button deletes the draft.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("下書きを削除しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// OK on the confirmation returns to tab "3".
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("3", TestSupport.nextStarted(detail).getStringExtra("tab"));
		assertEquals(0, drafts("f_comment").size());
	}

	/** Saved again from the send screen, or refused by the server (back does not skip that): the edited text stays as the one draft. */
	@Test
	public void staysADraftWhenSavedAgainOrRefused() {
		UploadOldSendActivity again = openSend();
		((EditText) again.findViewById(R.id.Edit)).setText(tag + "再");
		// cancel shows a dialog whose neutral button saves the edited text again as a draft.
		again.cancel(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("3", TestSupport.nextStarted(again).getStringExtra("tab"));
		// Exactly one draft with the new text: the original was replaced, not kept beside it.
		assertEquals(List.of(tag + "再"), drafts("f_comment"));

		// A wrong stored password makes the server refuse the upload.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("password", "古い").commit();
		UploadOldSendActivity refused = openSend();
		((EditText) refused.findViewById(R.id.Edit)).setText(tag + "拒否");
		refused.save(null);
		// Waits until the latest dialog is the one titled アップロード失敗.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "アップロード失敗".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Back does not dismiss this dialog; it stays showing.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("3", TestSupport.nextStarted(refused).getStringExtra("tab"));
		// The refused text stays as the single local draft.
		assertEquals(List.of(tag + "拒否"), drafts("f_comment"));
	}

	/** Opens the newest draft as a tap in the drafts list does. */
	private UploadOldDetailActivity openDetail() {
		// Ordered by f_id, so the last id is the newest draft.
		List<String> ids = drafts("f_id");
		UploadOldDetailActivity detail = TestSupport.open(UploadOldDetailActivity.class,
				new Intent().putExtra("f_id", ids.get(ids.size() - 1)));
		// The progress dialog is captured right after opening, then waited on until it closes.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !progress.isShowing());
		return detail;
	}

	private UploadOldSendActivity openSend() {
		UploadOldDetailActivity detail = openDetail();
		menu(detail, DialogInterface.BUTTON_POSITIVE);
		return TestSupport.open(UploadOldSendActivity.class, TestSupport.nextStarted(detail));
	}

	/** "メニュー" on the detail screen, then one of its buttons. */
	private static void menu(UploadOldDetailActivity detail, int button) {
		// edit(null) shows the menu dialog; the chosen button is then clicked on it.
		detail.edit(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestSupport.waitFor(() -> true);
	}

	/** The local photo_comment column, one entry a row. */
	private List<String> drafts(String column) {
		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		// Only rows with enable = 1, ordered by f_id; the column name is put straight into the
		// SQL.
		Cursor c = db.rawQuery("select " + column + " from photo_comment where enable = 1 order by f_id", null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		// The cursor and database are closed before returning the copied values.
		db.close();
		return values;
	}

	/**
	 * Unlike CommentReadTest's helper, this one keeps empty strings and toolbar text.
	 */
	private static List<String> texts(View v, List<String> into) {
		if (v instanceof TextView) {
			into.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), into);
		}
		return into;
	}

	/**
	 * Collects every matching view in tree order, the root included.
	 */
	private static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) v).getChildAt(i), type));
		}
		return found;
	}
}
