/*
 * Robolectric tests for UploadSendActivity, the screen that writes a comment with an optional
 * photo, opened either with fromTab's extras or with trip's. Each test drives the screen through
 * its buttons and dialogs, then checks the next started activity and the stored rows:
 * mt_photo_comment on the server through TestSupport.query, and photo_comment in the local store
 * through TestSupport.local. Gallery and MediaScanner are test content providers that answer the
 * screen's queries about picked and captured images. The tag prefix keeps each test's rows apart.
 */
package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.jalberel.data.UploadClass;
import jp.jalberel.service.GpsRecordingServiceLocationClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Posting a comment from tab 3 or during a trip. */
@RunWith(RobolectricTestRunner.class)
public class CommentPostTest {

	private Context context;
	private final String tag = "post" + System.nanoTime();

	@Before
	public void setUp() {
		context = TestSupport.signedIn();
	}

	/** "追加" on tab 3, the fix, a text and a gallery photo; save → pcupload, the photo served from the media base. */
	@Test
	public void postsAPhotoCommentFromTheCommentTab() {
		UploadActivity list = CommentListTest.openList();
		list.findViewById(R.id.rightbtn).performClick();
		// The add button started UploadSendActivity, and opening that same intent gives the screen
		// the extras that tab 3 passes.
		UploadSendActivity send = TestSupport.open(UploadSendActivity.class, TestSupport.nextStarted(list));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6812);
		fix.setLongitude(139.7671);
		// The simulated fix reaches the listeners the screen registered with LocationManager.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		((EditText) send.findViewById(R.id.Edit)).setText(tag);
		pickFromGallery(send);
		// The wait ends when the fix has replaced the latitude "0" taken from the extras.
		TestSupport.waitFor(() -> "35.6812".equals(lat(send)));
		send.findViewById(R.id.save).performClick();

		assertTab3(TestSupport.nextStarted(send));
		JSONObject row = row(tag);
		// The fix's coordinates are stored as given, and a post from the tab has f_public "1".
		assertEquals("35.6812,139.7671,1", row.optString("f_lat") + "," + row.optString("f_lon") + "," + row.optString("f_public"));
		UploadClass shown = new UploadClass();
		shown.setPhoto(row.optString("f_photo"));
		assertNotNull(shown.getPhotoImage(TestSupport.ACCOUNT));
	}

	/** During a trip: the camera photo goes with the trip id; sent, discarded or backed out, it returns to the trace. */
	@Test
	public void duringATripReturnsToTheTrace() throws Exception {
		// Must be registered before the screen opens, because CameraFlg "1" starts the capture at
		// once.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		UploadSendActivity camera = TestSupport.open(UploadSendActivity.class, trip("1"));
		// The capture request also appears among the started activities, so getNextStartedActivity
		// removes it there, and later nextStarted calls see only the following screen.
		Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
		shadowOf(camera).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The test writes a PNG into the file named by the capture intent, doing the camera's
		// part.
		try (FileOutputStream out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(png());
		}
		((EditText) camera.findViewById(R.id.Edit)).setText(tag);
		// RESULT_OK with no data intent: the photo is read from the output file the screen named.
		shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
		// The first item of the dialog after the capture sends the post, as the row checked below
		// shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrace(TestSupport.nextStarted(camera));
		JSONObject row = row(tag);
		// The post carries the trip id "9001" from the extras.
		assertEquals("9001", row.optString("f_tripid"));
		assertTrue(row.optString("f_photo").endsWith(".png"));

		UploadSendActivity comment = TestSupport.open(UploadSendActivity.class, trip("2"));
		// CameraFlg "2" opens without the camera; cancel asks first, and the positive button
		// discards the comment.
		comment.cancel(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrace(TestSupport.nextStarted(comment));

		ActivityManager.RunningServiceInfo recorder = new ActivityManager.RunningServiceInfo();
		recorder.service = new ComponentName(context, GpsRecordingServiceLocationClient.class);
		// The back key is tested while the recording service is listed as running.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(recorder));
		UploadSendActivity back = TestSupport.open(UploadSendActivity.class, trip("2"));
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrace(TestSupport.nextStarted(back));
		assertTrue(back.isFinishing());
	}

	/** Save needs a text or a photo; the counter shows what is left of 140 characters and does not block. */
	@Test
	public void saveNeedsATextOrAPhotoAndTheCounterShowsTheRest() {
		UploadSendActivity send = TestSupport.open(UploadSendActivity.class, fromTab());
		// Waits until the screen holds a latitude before the enable checks.
		TestSupport.waitFor(() -> lat(send) != null);
		EditText edit = send.findViewById(R.id.Edit);
		edit.setText("あ");
		assertTrue(send.findViewById(R.id.save).isEnabled());
		edit.setText("");
		assertFalse(send.findViewById(R.id.save).isEnabled());
		pickFromGallery(send);
		assertTrue(send.findViewById(R.id.save).isEnabled());
		send.findViewById(R.id.removeImage).performClick();
		assertFalse(send.findViewById(R.id.save).isEnabled());
		pickFromGallery(send, "content://gallery/2");
		assertFalse(send.findViewById(R.id.save).isEnabled());
		// The counter shows 140 - 150 = -10, and save stays enabled.
		edit.setText("あ".repeat(150));
		assertEquals("残り -10 文字", ((TextView) send.findViewById(R.id.limitText)).getText().toString());
		assertTrue(send.findViewById(R.id.save).isEnabled());
	}

	/** No network: save only warns, cancel keeps it as a draft; a refused pcupload keeps it as a draft too (back does not skip that). */
	@Test
	public void keptAsADraftWhenItCannotBeSent() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network means offline; the original is kept so it can be restored below.
		shadowOf(cm).setActiveNetworkInfo(null);
		UploadSendActivity offline = TestSupport.open(UploadSendActivity.class, fromTab());
		((EditText) offline.findViewById(R.id.Edit)).setText(tag + "圏外");
		offline.save(null);
		assertEquals("接続が確認できません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		offline.cancel(null);
		// The neutral button of the cancel dialog keeps the comment as a draft and returns to tab
		// 3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTab3(TestSupport.nextStarted(offline));

		shadowOf(cm).setActiveNetworkInfo(network);
		// A different stored password makes pcupload fail, which leads to the "アップロード失敗" dialog.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("password", "古い").commit();
		UploadSendActivity refused = TestSupport.open(UploadSendActivity.class, fromTab());
		((EditText) refused.findViewById(R.id.Edit)).setText(tag + "拒否");
		refused.save(null);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "アップロード失敗".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Back must not close the failure dialog; only its positive button leads on.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTab3(TestSupport.nextStarted(refused));

		// Neither post reached the server, and both texts are drafts for the account, joined by
		// group_concat.
		assertEquals(0, TestSupport.query("select f_id from mt_photo_comment where f_comment like '" + tag + "%'").length());
		assertEquals(tag + "圏外," + tag + "拒否", TestSupport.local("select group_concat(f_comment) from photo_comment where f_account = ?", TestSupport.ACCOUNT));
	}

	/** Save again after no network tries the upload again. */
	@Test
	public void saveTriesAgainAfterNoNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		UploadSendActivity send = TestSupport.open(UploadSendActivity.class, fromTab());
		((EditText) send.findViewById(R.id.Edit)).setText(tag);
		send.save(null);
		assertEquals("接続が確認できません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(cm).setActiveNetworkInfo(network);
		send.save(null);
		assertTab3(TestSupport.nextStarted(send));
		assertNotNull(row(tag));
	}

	/** From the tab the screen follows the fix while it is open, and opens without it when location is off. */
	@Test
	public void followsTheFixOnlyWhileOpen() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// setup takes the screen through create, start and resume, and the activity itself must
		// then be registered as a location listener.
		ActivityController<UploadSendActivity> open = Robolectric.buildActivity(UploadSendActivity.class, fromTab()).setup();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(open.get()));
		// After pause, stop and destroy, the screen is no longer registered.
		open.pause().stop().destroy();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(open.get()));

		// With location off, the screen still opens, and a text alone enables save.
		shadowOf(lm).setLocationEnabled(false);
		UploadSendActivity off = TestSupport.open(UploadSendActivity.class, fromTab());
		((EditText) off.findViewById(R.id.Edit)).setText(tag);
		TestSupport.waitFor(() -> off.findViewById(R.id.save).isEnabled());
	}

	/** "画像追加" → "ギャラリーから選択", and the gallery answers one picture. */
	private void pickFromGallery(UploadSendActivity send) {
		Uri image = Uri.parse("content://gallery/1");
		shadowOf(context.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png()));
		pickFromGallery(send, image.toString());
	}

	/** The same with a picture that may not be readable. */
	private void pickFromGallery(UploadSendActivity send, String picked) {
		send.findViewById(R.id.addImage).performClick();
		// Item 1 of the add-image dialog is the gallery choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		// Removes the same request from the started activities, as after the camera request.
		shadowOf(send).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Registered under the "gallery" authority so that the screen's query for the picked uri
		// reaches Gallery.
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
	}

	/** The extras UploadActivity.add() gives. */
	private static Intent fromTab() {
		// With these extras, the tests above see the screen return to tab 3 and take its location
		// from fixes.
		return new Intent().putExtra("Tripid", "0").putExtra("CameraFlg", "0").putExtra("lat", "0").putExtra("lon", "0");
	}

	/** The extras TripTraceActivity's camera ("1") and comment ("2") buttons give. */
	private static Intent trip(String cameraFlg) {
		// "9001" is the trip id that duringATripReturnsToTheTrace expects in f_tripid.
		return new Intent().putExtra("Tripid", "9001").putExtra("CameraFlg", cameraFlg).putExtra("lat", "35.0")
				.putExtra("lon", "135.0");
	}

	private static void assertTab3(Intent next) {
		assertEquals(TabLayoutActivity.class.getName(), next.getComponent().getClassName());
		// The tab is chosen through the "tab" extra.
		assertEquals("3", next.getStringExtra("tab"));
	}

	private static void assertTrace(Intent next) {
		assertEquals(TripTraceActivity.class.getName(), next.getComponent().getClassName());
	}

	private static JSONObject row(String text) {
		// Returns the first row with exactly this text, or null for an empty result, since
		// optJSONObject(0) gives null then.
		return TestSupport.query("select * from mt_photo_comment where f_comment = '" + text + "'").optJSONObject(0);
	}

	/** The latitude the screen holds for the post (set from the extras, then from each fix). */
	private static String lat(UploadSendActivity send) {
		// Reads the screen's private mUpload field by reflection.
		return ReflectionHelpers.<UploadClass>getField(send, "mUpload").getLat();
	}

	private static byte[] png() {
		// A 40×30 bitmap compressed as PNG gives a small readable image for both the gallery and
		// the camera.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The gallery: answers the file path column for a picked image. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers every query with one row holding a fixed file path, whatever the columns are; a
		 * projection of other than one column makes addRow throw.
		 */
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { "/sdcard/DCIM/gallery1.png" });
			return c;
		}
		/**
		 * Every uri is reported as a PNG image.
		 */
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's media store, which the platform asks about the camera's output file: it keeps its own uri. */
	public static class MediaScanner extends Gallery {
		/**
		 * Answers every call with the given path turned back into a file uri under EXTRA_STREAM.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
	}
}
