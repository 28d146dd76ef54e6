/*
 * Robolectric tests of trip history against the server: the list in GPSLoggerActivity, the legs in
 * GPSDetailActivity and the Google Maps screen in TripMapDetailActivity, plus deletion, paging and
 * server errors. Trips are built with postTrip in the form sent when a trip ends, and the static
 * helpers postTrip, addGps, at, loaded and text are also used by CommentReadTest. The trips of the
 * test account are shared between tests, so rowOf scrolls to the top and searches only the rows
 * laid out there. The tests that add trips until there are more than ten rely on
 * TripClass.TripRows for the server's count.
 */
package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.data.TripClass;

/** トリップ履歴。トリップは終了時と同じ形でサーバに送って作る。 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/** 履歴タブの一覧 → タップで区間の一覧 → 地図（ルートとマーカー）→ コメントのマーカーでそのコメントを開く */
	@Test
	public void historyOpensLegsMapAndComment() throws Exception {
		Context ctx = TestSupport.signedIn();
		// Three moves at 0, 5 and 25 minutes; the last falls on the 08:25 end.
		String trip = postTrip(ctx, "2031-05-01 08:00:00", "2031-05-01 08:25:00", new int[][] {{1, 0, 0}, {4, 5, 0}, {1, 25, 0}});
		// At 08:12, inside the trip, without a photo.
		String comment = CommentReadTest.postComment(trip, "2031-05-01 08:12:00", "35.69", "139.77", "駅前の桜", "東京都千代田区", null);

		TabLayoutActivity tabs = TestSupport.open(TabLayoutActivity.class, new Intent(ctx, TabLayoutActivity.class).putExtra("tab", "2"));
		// Robolectric の TabHost はタブの中身を起動しないので、履歴タブの Intent で開く
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Tab3")).getContentAsIntent();
		GPSLoggerActivity history = loaded(TestSupport.open(GPSLoggerActivity.class, tab));
		ListView list = (ListView) history.findViewById(R.id.listview);
		View row = list.getChildAt(rowOf(list, "2031-05-01 08:00:00"));
		// Fields are joined by text(); 08:00 to 08:25 gives 25分0秒.
		assertEquals("買い物  25分0秒 2031-05-01 08:00:00 → 2031-05-01 08:25:00", text(row));

		list.performItemClick(row, rowOf(list, "2031-05-01 08:00:00"), 0);
		GPSDetailActivity detail = loaded(TestSupport.open(GPSDetailActivity.class, TestSupport.nextStarted(history)));
		// Each move line shows the time to the next move_change: 0→5 min gives 5分0秒, 5→25 gives
		// 20分0秒.
		assertEquals(Arrays.asList("買い物", "2031-05-01 08:00:00 自宅 出発", "徒歩 5分0秒", "2031-05-01 08:05:00 乗換",
				"電車 20分0秒", "2031-05-01 08:25:00 店舗 到着"), rows(detail));

		// rightbtn opens the trip map.
		detail.findViewById(R.id.rightbtn).performClick();
		TripMapDetailActivity map = loaded(TestSupport.open(TripMapDetailActivity.class, TestSupport.nextStarted(detail)));
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<String> titles = new ArrayList<String>();
		for (Marker marker : googleMap.getMarkers()) {
			titles.add(marker.getTitle());
		}
		assertEquals(Arrays.asList("出発ポイント", "乗換ポイント", "コメント", "乗換ポイント", "到着ポイント"), titles);
		// 出発点、GPS 6点、乗換 2点、コメント、到着点
		assertEquals(11, googleMap.getPolylines().get(0).getPoints().size());

		// tapInfoWindow on marker 2, the comment, returns its info window view and starts the
		// comment screen.
		View window = googleMap.tapInfoWindow(googleMap.getMarkers().get(2));
		// The time is shown as 時, 分 and 秒 parts of 08:12:00.
		assertEquals("コメント 駅前の桜\n時刻：08時12分00秒", text(window));
		Intent open = TestSupport.nextStarted(map);
		assertEquals(UploadDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(comment, open.getStringExtra("f_id"));
		assertEquals(trip, open.getStringExtra("Tripid"));
	}

	/** 長押し →「削除」で tddelete、確認の OK で履歴タブに戻ると一覧にそのトリップはない */
	@Test
	public void longPressDeletesTrip() throws Exception {
		Context ctx = TestSupport.signedIn();
		String trip = postTrip(ctx, "2031-06-01 08:00:00", "2031-06-01 08:10:00", new int[][] {{1, 0, 0}});
		GPSLoggerActivity history = loaded(TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class)));
		ListView list = (ListView) history.findViewById(R.id.listview);
		int row = rowOf(list, "2031-06-01 08:00:00");
		// The listener is called directly with the row index as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the choice dialog is 削除.
		shadowOf(choice).clickOnItem(0);
		// Waits until a newer dialog replaces the choice.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choice);

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("トリップを削除しました。", shadowOf(done).getMessage());
		// The server keeps the row and sets f_enable to "0".
		assertEquals("0", TestSupport.query("select f_enable from mt_trip where f_id = " + trip).getJSONObject(0).getString("f_enable"));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent back = TestSupport.nextStarted(history);
		assertEquals(TabLayoutActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("2", back.getStringExtra("tab"));

		history = loaded(TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class)));
		// -1 means the trip is not among the rows shown at the top.
		assertEquals(-1, rowOf((ListView) history.findViewById(R.id.listview), "2031-06-01 08:00:00"));
	}

	/** 所要時間の文字列（秒・分・時間の境目）と区間の見出し：先頭は出発、最後は到着、途中の立寄りは施設名 */
	@Test
	public void durationTextAndLegLabels() throws Exception {
		Context ctx = TestSupport.signedIn();
		// 08:00:00 to 09:02:05 gives 1時間2分5秒 on the row.
		postTrip(ctx, "2031-04-01 08:00:00", "2031-04-01 09:02:05", new int[][] {{1, 0, 0}, {0, 10, 3}, {4, 30, 0}});
		GPSLoggerActivity history = loaded(TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class)));
		ListView list = (ListView) history.findViewById(R.id.listview);
		View row = list.getChildAt(rowOf(list, "2031-04-01 08:00:00"));
		assertEquals("買い物  1時間2分5秒 2031-04-01 08:00:00 → 2031-04-01 09:02:05", text(row));
		// 59 s stays seconds only; 60 s becomes 1分0秒.
		assertEquals("59秒", history.TimeClac("2031-01-01 00:00:00", "2031-01-01 00:00:59"));
		assertEquals("1分0秒", history.TimeClac("2031-01-01 00:00:00", "2031-01-01 00:01:00"));
		assertEquals("59分59秒", history.TimeClac("2031-01-01 00:00:00", "2031-01-01 00:59:59"));
		// 3600 s starts the hour part; 25 days give 600時間, as hours are never folded into days.
		assertEquals("1時間0分0秒", history.TimeClac("2031-01-01 00:00:00", "2031-01-01 01:00:00"));
		assertEquals("600時間0分0秒", history.TimeClac("2031-01-01 00:00:00", "2031-01-26 00:00:00"));

		list.performItemClick(row, rowOf(list, "2031-04-01 08:00:00"), 0);
		GPSDetailActivity detail = loaded(TestSupport.open(GPSDetailActivity.class, TestSupport.nextStarted(history)));
		assertEquals(Arrays.asList("買い物", "2031-04-01 08:00:00 自宅 出発", "徒歩 10分0秒", "2031-04-01 08:10:00 駅",
				"立寄中 20分0秒", "2031-04-01 08:30:00 店舗 到着"), rows(detail));

		// a leg of 25 days (more than 2^31 ms)
		postTrip(ctx, "2031-03-01 08:00:00", "2031-03-01 08:10:00", new int[][] {{1, 0, 0}, {4, 36000, 0}});
		history = loaded(TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class)));
		list = (ListView) history.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(rowOf(list, "2031-03-01 08:00:00")), rowOf(list, "2031-03-01 08:00:00"), 0);
		detail = loaded(TestSupport.open(GPSDetailActivity.class, TestSupport.nextStarted(history)));
		// 36000 minutes is 2,160,000,000 ms, above the int limit 2,147,483,647, yet the first move
		// line shows 600 hours.
		assertEquals("徒歩 600時間0分0秒", rows(detail).get(2));
	}

	/** 終了日時のないトリップも一覧に出る（所要時間の計算で止まらない） */
	@Test
	public void tripWithoutEndDateIsListed() throws Exception {
		Context ctx = TestSupport.signedIn();
		// An empty end compares greater than nothing, so every non-empty at() string is greater
		// and postTrip sends no GPS points.
		String trip = postTrip(ctx, "2032-01-01 08:00:00", "", new int[][] {{1, 0, 0}});
		try {
			GPSLoggerActivity history = loaded(TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class)));
			ListView list = (ListView) history.findViewById(R.id.listview);
			assertNotEquals(-1, rowOf(list, "2032-01-01 08:00:00"));
		} finally {
			// Deleted in finally so the shared list stays small even when the assertion fails.
			deleteTrips(Arrays.asList(trip));
		}
	}

	/** 件数を読む時、または一覧を読む途中でサーバに届かなくなれば、そのことを知らせて通信中のダイアログを閉じる */
	@Test
	public void pageReadWithoutServerSaysSo() throws Exception {
		Context ctx = TestSupport.signedIn();
		// Opens the list while the server is unreachable.
		TestSupport.withoutServer(() -> loaded(TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class))));
		assertEquals("サーバとの通信が出来ませんでした。", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		List<String> trips = new ArrayList<String>();
		try {
			// Adds hourly 10-minute trips until the server counts more than ten, so more than one
			// page exists.
			for (int n = 0; new TripClass().TripRows(ctx) <= 10; n++) {
				String start = at("2029-01-01 08:00:00", n * 60);
				trips.add(postTrip(ctx, start, at(start, 10), new int[][] {{1, 0, 0}}));
			}
			GPSLoggerActivity history = TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class));
			ListView list = (ListView) history.findViewById(R.id.listview);
			// 件数を読み終えて一覧ができたところ（1ページ目を読む前）でサーバが落ちる
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// Runs main-looper tasks one by one and sleeps when idle, stopping as soon as the
			// adapter is set, before page one is read.
			while (list.getAdapter() == null) {
				if (looper.isIdle()) {
					Thread.sleep(10);
				} else {
					looper.runOneTask();
				}
			}
			// Loses the server just for the first page read.
			TestSupport.withoutServer(() -> loaded(history));
			assertEquals("サーバとの通信が出来ませんでした。", ShadowToast.getTextOfLatestToast());
		} finally {
			deleteTrips(trips);
		}
	}

	/** 10件ずつ読み足し、最後のページが端数（2件以上）でもサーバの件数で止まる（同じページを読み直さない） */
	@Test
	public void pagingStopsAtRowCount() throws Exception {
		Context ctx = TestSupport.signedIn();
		int count;
		// Adds trips until the count is over ten and its last page holds at least two, e.g. 21
		// becomes 22 (last page 2).
		for (int n = 0; (count = new TripClass().TripRows(ctx)) <= 10 || count % 10 < 2; n++) {
			String start = at("2030-01-01 08:00:00", n * 60);
			postTrip(ctx, start, at(start, 10), new int[][] {{1, 0, 0}});
		}
		GPSLoggerActivity history = loaded(TestSupport.open(GPSLoggerActivity.class, new Intent(ctx, GPSLoggerActivity.class)));
		ListView list = (ListView) history.findViewById(R.id.listview);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Scrolls to the last row to load the next page, waits until the AsyncTask pool has no
		// pending task, and repeats until the count stops growing.
		for (int shown = -1; shown != list.getCount(); ) {
			shown = list.getCount();
			list.setSelection(shown - 1);
			TestSupport.waitFor(() -> true);
			TestSupport.waitFor(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
		}
		// No loading footer is left once the server's count is reached.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(count, list.getCount());
	}

	/**
	 * 移動手段のないトリップ（出発点のアイコン "0"）、読めない時刻の点があるトリップも地図に出る。サーバのエラーは知らせてダイアログを閉じる
	 */
	@Test
	public void tripMapOddTripsAndErrors() throws Exception {
		Context ctx = TestSupport.signedIn();
		// No moves at all, with a GPS point in slashed format added below.
		String trip = postTrip(ctx, "2031-07-01 08:00:00", "2031-07-01 08:10:00", new int[][] {});
		addGps(trip, "2031/07/01 08:07:00");
		GoogleMap map = mapOf(loaded(TestSupport.open(TripMapDetailActivity.class, new Intent(ctx, TripMapDetailActivity.class).putExtra("f_id", trip))));
		assertEquals(Arrays.asList("出発ポイント", "到着ポイント"), Arrays.asList(map.getMarkers().get(0).getTitle(), map.getMarkers().get(1).getTitle()));

		// A wrong password makes the server refuse, so the map shows a toast and no marker.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("password", "wrong").commit();
		map = mapOf(loaded(TestSupport.open(TripMapDetailActivity.class, new Intent(ctx, TripMapDetailActivity.class).putExtra("f_id", trip))));
		assertEquals("サーバとの通信が出来ませんでした。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, map.getMarkers().size());
	}

	private static GoogleMap mapOf(TripMapDetailActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * 終わったトリップを、TripFinishActivity と同じ形でサーバに置く（tdupload、tduploadgps）。
	 * moves は {移動手段, 開始からの分, 立寄り先}。GPS は 5 分ごと。返り値はトリップ ID
	 */
	static String postTrip(Context ctx, String start, String end, int[][] moves) throws Exception {
		ServerConnection sc = new ServerConnection();
		JSONArray account = new JSONArray(new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD));
		// Each call to gettripidv2 returns the id for a new trip.
		String id = new JSONArray(sc.PostData(account.toString(), "gettripidv2")).getJSONObject(0).getString("id");
		SendTripClass trip = new SendTripClass();
		trip.setTripid(id);
		trip.setmMovegoal("2");
		trip.setmStartDate(start);
		trip.setmStartCode("1");
		// The start and end codes and mMovegoal are fixed for every trip built here.
		trip.setmEndDate(end);
		trip.setmEndCode("4");
		JSONArray moving = new JSONArray();
		// Each move becomes a row whose move_change is the start plus its minutes.
		for (int[] m : moves) {
			moving.put(new JSONObject().put("tripid", id).put("move_access", String.valueOf(m[0]))
					.put("move_change", at(start, m[1])).put("nextshisetsu", String.valueOf(m[2])));
		}
		// Sent as account, trip object, moves array; account is copied first because it is reused
		// for tduploadgps.
		assertEquals("0", sc.PostData(new JSONArray(account.toString()).put(new JSONObject(trip.getSendData())).put(moving).toString(), "tdupload"));
		JSONArray gps = new JSONArray();
		// String comparison works as time order because the format is zero-padded; points every 5
		// minutes, e.g. 08:00 to 08:25 gives 6.
		for (int m = 0; at(start, m).compareTo(end) <= 0; m += 5) {
			// Lat/lon grow 0.001 per minute: at m = 5 they are 35.685 and 139.765.
			gps.put(new JSONObject().put("tripid", id).put("time", at(start, m)).put("lat", 35.68 + m * 0.001).put("lon", 139.76 + m * 0.001)
					.put("accuracy", 10.0).put("altitude", 0.0).put("speed", 0.0).put("provider", 0.0));
		}
		// put appends to account itself, which is not used again.
		assertEquals("0", sc.PostData(account.put(gps).toString(), "tduploadgps"));
		return id;
	}

	/** GPS の行を1つ、記録係と同じ形で tduploadgps に送る */
	static void addGps(String trip, String time) throws Exception {
		// One point at 35.7/139.7 with the time string sent unchanged.
		JSONArray gps = new JSONArray().put(new JSONObject().put("tripid", trip).put("time", time).put("lat", 35.7).put("lon", 139.7)
				.put("accuracy", 10.0).put("altitude", 0.0).put("speed", 0.0).put("provider", 0.0));
		assertEquals("0", new ServerConnection().PostData(new JSONArray(new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD))
				.put(gps).toString(), "tduploadgps"));
	}

	/** 作ったトリップを消す（tddelete）。ほかのテストの一覧を10件以下のままにする */
	private static void deleteTrips(List<String> trips) throws Exception {
		for (String id : trips) {
			// One tddelete request per trip, each expected to return "0".
			assertEquals("0", new ServerConnection().PostData(new JSONArray(new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD))
					.put(new JSONObject().put("tripid", id)).toString(), "tddelete"));
		}
	}

	static String at(String start, int minutes) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Uses a long multiplier so 36000 minutes (2,160,000,000 ms) does not overflow an int;
		// parsing and formatting use the same pattern and zone.
		return format.format(new Date(format.parse(start).getTime() + minutes * 60000L));
	}

	/** 通信中のダイアログが閉じるまで待つ */
	static <T extends Activity> T loaded(T activity) {
		// Needs a dialog to have been shown, since getLatestDialog is dereferenced.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	/** 一覧を先頭に戻し、表示中の行で、その開始日時を含む行の位置（なければ -1） */
	private static int rowOf(ListView list, String start) {
		// At the top, the child index equals the adapter position, which callers pass to
		// performItemClick.
		list.setSelection(0);
		TestSupport.waitFor(() -> true);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(start)) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> rows(Activity detail) {
		ListView legs = (ListView) detail.findViewById(R.id.listview);
		List<String> rows = new ArrayList<String>();
		// Only rows currently laid out are read.
		for (int i = 0; i < legs.getChildCount(); i++) {
			rows.add(text(legs.getChildAt(i)));
		}
		return rows;
	}

	/** 行の中の文字（空でないものを空白でつなぐ） */
	static String text(View view) {
		List<String> texts = new ArrayList<String>();
		// Fixed id order; ids missing from the view or with empty text are skipped, the rest
		// joined by single spaces.
		for (int id : new int[] {R.id.title, R.id.info, R.id.toptext, R.id.bottomtext, R.id.righttext}) {
			TextView t = (TextView) view.findViewById(id);
			if (t != null && t.getText().length() > 0) {
				texts.add(t.getText().toString());
			}
		}
		return String.join(" ", texts);
	}
}
