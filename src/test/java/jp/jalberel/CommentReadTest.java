/*
 * Robolectric tests that open a posted comment's detail screen and the trip map around it, against
 * the server reached through ServerConnection. Each test signs in with TestSupport, creates a trip
 * with HistoryTest.postTrip and a comment with postComment, and opens activities with the returned
 * ids in Intent extras. HistoryTest.loaded then waits for the loading dialog to close before any
 * assertion. The private helpers walk the view tree depth first: texts gathers visible strings,
 * find returns the first view of a type, and assertPin checks the first overlay's pin and the map
 * centre.
 */
package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.UploadClass;
import jp.jalberel.map.LineOverlay;
import jp.jalberel.map.MyBalloonOverlay;
import jp.jalberel.map.PinItemizedOverlay;

/** 投稿したコメントを読む。コメントは UploadSendActivity と同じ形でサーバに送って作る。 */
@RunWith(RobolectricTestRunner.class)
public class CommentReadTest {

	/**
	 * コメント（写真つき）を、トリップ地図のコメントのマーカーが開くとおりに開く（disp/disp2 あり：コードで組む画面）。
	 * 「戻る」でトリップの地図（ルート、ピン、吹き出し）へ、コメントの吹き出しで再びこの画面へ
	 */
	@Test
	public void readsCommentThenTripMapAndBack() throws Exception {
		// The trip has two moves, at 0 and 5 minutes from the start, so the map gets a transfer
		// point besides the start and end points.
		Context ctx = TestSupport.signedIn();
		String trip = HistoryTest.postTrip(ctx, "2029-04-01 08:00:00", "2029-04-01 08:25:00", new int[][] {{1, 0, 0}, {4, 5, 0}});
		// 08:12 lies inside the 08:00–08:25 trip; "35.70"/"139.70" come back as microdegrees,
		// 35.70 × 10^6 = 35700000, as checked below.
		String comment = postComment(trip, "2029-04-01 08:12:00", "35.70", "139.70", "駅前の桜", "東京都千代田区", photo());
		// With "back" = "true" and a Tripid, the back button starts that trip's map; the second
		// test shows that without these extras it only finishes.
		UploadDetailActivity detail = HistoryTest.loaded(TestSupport.open(UploadDetailActivity.class,
				new Intent(ctx, UploadDetailActivity.class).putExtra("f_id", comment).putExtra("back", "true").putExtra("Tripid", trip)));
		View screen = detail.getWindow().getDecorView();
		// Order is depth-first tree order; the place is shown with 付近 appended, and toolbar text
		// is left out by texts.
		assertEquals(Arrays.asList("戻る", "2029-04-01 08:12:00", "東京都千代田区付近", "駅前の桜"), texts(screen, new ArrayList<String>()));
		// find with photo = true skips the CENTER_CROP background, and width 40 matches the 40×30
		// bitmap from photo().
		assertEquals(40, find(screen, ImageView.class, true).getDrawable().getIntrinsicWidth());
		assertPin(find(screen, MapView.class, false), 35700000, 139700000);

		// The first Button in the tree is the 戻る button.
		find(screen, Button.class, false).performClick();
		Intent back = TestSupport.nextStarted(detail);
		assertEquals(MapDetailActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(trip, back.getStringExtra("f_id"));
		MapDetailActivity map = HistoryTest.loaded(TestSupport.open(MapDetailActivity.class, back));
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		List<String> balloons = new ArrayList<String>();
		// Takes the first item title of each MyBalloonOverlay in overlay order, so the list shows
		// marker order.
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof MyBalloonOverlay) {
				balloons.add(((MyBalloonOverlay) overlay).getItem(0).getTitle());
			}
		}
		// The route overlay comes first, beneath the markers.
		assertTrue(mapView.getOverlays().get(0) instanceof LineOverlay);
		assertEquals(Arrays.asList("出発ポイント", "乗換ポイント", "コメント", "到着ポイント"), balloons);
		// Draws the map once into an offscreen bitmap of the view's size, so every overlay's draw
		// code runs before the tap.
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));

		// 旗まで地図を動かしてタップする
		GeoPoint flag = new GeoPoint(35700000, 139700000);
		// Centring on the comment's point puts it inside the view, so toPixels yields on-screen
		// coordinates for the tap.
		mapView.getController().setCenter(flag);
		Point at = mapView.getProjection().toPixels(flag, null);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP at those pixels, with down time and event time both now, is what
		// reaches the overlays.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
		// The tap starts the same screen again with the same f_id and Tripid extras used when it
		// was first opened.
		Intent again = TestSupport.nextStarted(map);
		assertEquals(UploadDetailActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(comment, again.getStringExtra("f_id"));
		assertEquals(trip, again.getStringExtra("Tripid"));
	}

	/** disp/disp2 がない（XML の画面）。本文・地名のないコメントはその旨を出し、back なしの「戻る」は元の画面に戻るだけ */
	@Test
	public void layoutPathAndEmptyComment() throws Exception {
		Context ctx = TestSupport.signedIn();
		// Without the stored screen sizes the detail screen inflates its XML layout, so views can
		// be found by id.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("disp").remove("disp2").commit();
		String trip = HistoryTest.postTrip(ctx, "2029-05-01 08:00:00", "2029-05-01 08:10:00", new int[][] {{1, 0, 0}});
		// Empty text and place, but with a photo, to reach the placeholder texts below.
		String comment = postComment(trip, "2029-05-01 08:05:00", "35.60", "139.60", "", "", photo());
		UploadDetailActivity detail = HistoryTest.loaded(TestSupport.open(UploadDetailActivity.class,
				new Intent(ctx, UploadDetailActivity.class).putExtra("f_id", comment)));
		assertEquals("2029-05-01 08:05:00", ((TextView) detail.findViewById(R.id.dateText)).getText().toString());
		assertEquals("コメントなし", ((TextView) detail.findViewById(R.id.commentText)).getText().toString());
		assertEquals("計測地不明", ((TextView) detail.findViewById(R.id.geoText)).getText().toString());
		ImageView image = (ImageView) detail.findViewById(R.id.Img);
		// The photo's container is visible because this comment has a photo.
		assertEquals(View.VISIBLE, ((View) image.getParent()).getVisibility());
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		assertPin((MapView) detail.findViewById(R.id.mapview), 35600000, 139600000);

		// Without the "back" extra, leftbtn finishes the screen and starts nothing.
		detail.findViewById(R.id.leftbtn).performClick();
		assertTrue(detail.isFinishing());
		assertNull(shadowOf(detail).getNextStartedActivity());

		// 緯度経度が空のコメントも開き、ピンは立てない
		String noPlace = postComment(trip, "2029-05-01 08:06:00", "", "", "場所なし", "", null);
		detail = HistoryTest.loaded(TestSupport.open(UploadDetailActivity.class,
				new Intent(ctx, UploadDetailActivity.class).putExtra("f_id", noPlace)));
		assertEquals("場所なし", ((TextView) detail.findViewById(R.id.commentText)).getText().toString());
		// The pin overlay still exists at index 0 but holds no item.
		assertEquals(0, ((PinItemizedOverlay) ((MapView) detail.findViewById(R.id.mapview)).getOverlays().get(0)).size());
	}

	/**
	 * トリップの地図：GPS のないトリップ、読めない時刻の点があるトリップも開く。サーバのエラーは知らせてダイアログを閉じる。
	 * 読み込み中に閉じた画面には、届いた結果を描かない
	 */
	@Test
	public void tripMapOddTripsErrorsAndClosing() throws Exception {
		Context ctx = TestSupport.signedIn();
		// A fresh id from gettripidv2 with nothing uploaded under it gives a trip with no data,
		// whose map still opens with a single overlay.
		String empty = new JSONArray(new ServerConnection().PostData(new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD),
				"gettripidv2")).getJSONObject(0).getString("id");
		MapDetailActivity map = HistoryTest.loaded(TestSupport.open(MapDetailActivity.class,
				new Intent(ctx, MapDetailActivity.class).putExtra("f_id", empty)));
		assertEquals(1, ((MapView) map.findViewById(R.id.mapview)).getOverlays().size());

		String trip = HistoryTest.postTrip(ctx, "2029-06-01 08:00:00", "2029-06-01 08:10:00", new int[][] {{1, 0, 0}});
		// The slashed time differs from the dashed format of the trip's own points; the map must
		// still load.
		HistoryTest.addGps(trip, "2029/06/01 08:07:00");
		map = HistoryTest.loaded(TestSupport.open(MapDetailActivity.class, new Intent(ctx, MapDetailActivity.class).putExtra("f_id", trip)));
		assertEquals(5, ((MapView) map.findViewById(R.id.mapview)).getOverlays().size());

		// Only create() is called, so loading starts but the activity is never started or resumed
		// before destroy.
		ActivityController<MapDetailActivity> closing = Robolectric.buildActivity(MapDetailActivity.class,
				new Intent(ctx, MapDetailActivity.class).putExtra("f_id", trip)).create();
		// 結果が届くまで待ってから閉じる（サーバは届いた順に1件ずつ答える）
		TestSupport.query("select 1");
		Thread.sleep(300);
		// Destroying before the main looper is idled means the posted result is handled after
		// destroy; zero overlays shows it drew nothing.
		closing.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((MapView) closing.get().findViewById(R.id.mapview)).getOverlays().size());

		// A wrong stored password makes the server refuse the request, exercising the error toast
		// and an empty map.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("password", "wrong").commit();
		map = HistoryTest.loaded(TestSupport.open(MapDetailActivity.class, new Intent(ctx, MapDetailActivity.class).putExtra("f_id", trip)));
		assertEquals("サーバとの通信が出来ませんでした。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((MapView) map.findViewById(R.id.mapview)).getOverlays().size());
	}

	/**
	 * A 40×30 red bitmap; its width 40 is what the tests check on screen.
	 */
	private static Bitmap photo() {
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		return photo;
	}

	/** 地図の中心とピンがコメントの位置にある */
	private static void assertPin(MapView map, int lat, int lon) {
		// Checks only the first item of overlay 0, and only the latitude of the map centre.
		PinItemizedOverlay pins = (PinItemizedOverlay) map.getOverlays().get(0);
		assertEquals(lat, pins.getItem(0).getPoint().getLatitudeE6());
		assertEquals(lon, pins.getItem(0).getPoint().getLongitudeE6());
		assertEquals(lat, map.getMapCenter().getLatitudeE6());
	}

	/** 画面の TextView の文字（空でないもの、アクションバーを除く） */
	private static List<String> texts(View view, List<String> into) {
		// Keeps only non-empty text and skips a TextView whose direct parent is a Toolbar, so the
		// action bar title is never collected.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !(view.getParent() instanceof Toolbar)) {
			into.add(((TextView) view).getText().toString());
		}
		// Recurses into children in order, filling the same list, which is also returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), into);
		}
		return into;
	}

	/** その型の最初の View（photo なら写真の ImageView：背景画像は CENTER_CROP、写真は CENTER） */
	private static <T extends View> T find(View view, Class<T> type, boolean photo) {
		// With photo = true the view is cast to ImageView, so photo must only be true when type is
		// ImageView; an ImageView not scaled CENTER is passed over.
		if (type.isInstance(view) && !(photo && ((ImageView) view).getScaleType() != ImageView.ScaleType.CENTER)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, photo);
			if (found != null) {
				return found;
			}
		}
		// null when no view in the subtree matches.
		return null;
	}

	/** コメントを、UploadSendActivity が送る形（UploadClass.getSendData）で pcupload に送り、その f_id を返す */
	static String postComment(String trip, String datetime, String lat, String lon, String text, String place, Bitmap photo) throws Exception {
		// Builds the comment exactly as UploadSendActivity does; the photo is set only when given.
		UploadClass upload = new UploadClass();
		upload.setTripid(trip);
		upload.setDateTime(datetime);
		upload.setLat(lat);
		upload.setLon(lon);
		upload.setComment(text);
		upload.setPlace(place);
		if (photo != null) {
			upload.setPhotoBase(photo);
		}
		ServerParams params = new ServerParams();
		// The request is the auth array followed by the comment object from getSendData.
		JSONArray req = new JSONArray(params.AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD)).put(new JSONObject(upload.getSendData("1")));
		ServerConnection sc = new ServerConnection();
		// The server answers "0" on success.
		assertEquals("0", sc.PostData(req.toString(), "pcupload"));
		// The new f_id is read back as the largest f_id for the trip, which assumes the newest
		// comment has the highest id.
		return TestSupport.query("select max(f_id) id from mt_photo_comment where f_tripid = '" + trip + "'").getJSONObject(0).getString("id");
	}
}
