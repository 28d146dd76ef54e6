package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.service.GpsRecordingServiceLocationClient;
import jp.jalberel.service.NoGpsRecordingService;
import standin.AppServer;

/**
 * Start a trip, record it, stay, finish it (from tracing and from a stay). The recorder
 * package is instrumented so that its System.currentTimeMillis() is the device clock the tests move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.jalberel.service")
public class TripTest {

	private Context ctx;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		ctx = TestSupport.signedIn();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Sets the device clock to the real time; the location helper then moves it forward from
		// there.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// 位置情報の設定で GPS とネットワークの両方がオン
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void startTrip() {
		TripStartActivity start = TestSupport.open(TripStartActivity.class, new Intent());
		feed(fix(35.5, 135.5));
		// Accuracy 12.34 m shows with one decimal as 12.3; speed 2.5 m/s × 3.6 = 9.0 km/h.
		assertEquals("精度:12.3 m", text(start, R.id.trip_trace_accuracy));
		assertEquals("速度:9.0 km/h", text(start, R.id.trip_trace_speed));
		// A fused location is shown with the gps icon.
		assertEquals(R.drawable.gps, shadowOf(((ImageView) start.findViewById(R.id.provider_icon)).getDrawable()).getCreatedFromResId());
		Intent trace = pick(start);

		assertEquals(TripTraceActivity.class.getName(), trace.getComponent().getClassName());
		assertTrue(trace.getBooleanExtra("Notification", false));
		String trip = prefs.getString("Tripid", "");
		// The start stores gpssec, StartCode and access; access "2" matches the second icon picked
		// in pick.
		assertEquals("30000", prefs.getString("gpssec", null));
		assertEquals("1", prefs.getString("StartCode", null));
		assertEquals("2", prefs.getString("access", null));
		// One gpsinfo row: the trip's start point at 35.5.
		assertEquals("[" + trip + ",35.5]", rows("select f_tripid, f_lat from gpsinfo").toString());
	}

	@Test
	public void maintenanceStopsTheStart() {
		AppServer.maintenance(true);
		try {
			TripStartActivity start = TestSupport.open(TripStartActivity.class, new Intent());
			feed(fix(35.5, 135.5));
			click(start, R.id.TripStartButton);
			assertEquals("サーバメンテナンス", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// The start page is hidden behind the maintenance dialog.
			assertEquals(View.INVISIBLE, start.findViewById(R.id.pageLayout).getVisibility());
		} finally {
			AppServer.maintenance(false);
		}
	}

	@Test
	public void recordUploadsEvery150Seconds() throws Exception {
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, startTripIntent());
		String trip = prefs.getString("Tripid", "");
		ServiceController<GpsRecordingServiceLocationClient> recorder = recorder();
		feed(fix(35.001, 135.001));
		// The first recorded point is stored with flag 1, not yet sent.
		TestSupport.waitFor(() -> "[1]".equals(rows("select enable from gpsinfo").toString()));
		// settle lets the worker read the clock for that point, so the 151 s advance counts after
		// it; then the next location's upload is due.
		settle(recorder);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(151));
		feed(fix(35.002, 135.002));

		// Both of the trip's rows are now flagged 0, sent.
		TestSupport.waitFor(() -> "[0, 0]".equals(rows("select enable from gpsinfo where f_tripid = ?", trip).toString()));
		JSONArray points = serverPoints(trip);
		// Index 0 is the start point, so the two recorded points follow at 1 and 2.
		assertEquals("35.001", points.getJSONObject(1).getString("f_lat"));
		assertEquals("35.002", points.getJSONObject(2).getString("f_lat"));
		// 送信済みで未送信の点が無いときは、コメントに今の位置を付ける
		click(trace, R.id.trip_trace_comment);
		assertEquals("35.002", TestSupport.nextStarted(trace).getStringExtra("lat"));
	}

	@Test
	public void traceScreenChangesModeFollowsAndOpensComment() {
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, startTripIntent());
		String trip = prefs.getString("Tripid", "");
		click(trace, R.id.trip_trace_mode);
		assertFalse(trace.findViewById(R.id.simg1_2).hasOnClickListeners());	// 今の移動手段は選べない
		// The third icon is chosen; the title below becomes travelling by car.
		click(trace, R.id.simg1_3);
		yes();
		// The moving row holds the chosen access 3 and next facility 0.
		assertEquals("[3,0]", rows("select f_move_access, f_nextshisetsu from moving where f_tripid = ?", trip).toString());
		assertEquals("3", prefs.getString("access", null));
		assertEquals("自動車で移動中", text(trace, R.id.trip_trace_title));

		List<CameraPosition> moves = new ArrayList<CameraPosition>();
		GoogleMap map = ((SupportMapFragment) trace.getSupportFragmentManager().findFragmentById(R.id.trace_map)).getMap();
		// Collects every camera change so following can be checked by count.
		map.setOnCameraChangeListener(moves::add);
		click(trace, R.id.trip_trace_present_location);	// 追従をやめる
		feed(fix(35.01, 135.01));
		// While not following, a new location moves no camera.
		assertEquals(0, moves.size());
		click(trace, R.id.trip_trace_present_location);	// 追従に戻すと今の位置へ
		// Following again moves the camera to the last location, 35.01.
		assertEquals(35.01, moves.get(0).target.latitude, 1e-9);

		click(trace, R.id.trip_trace_comment);
		Intent comment = TestSupport.nextStarted(trace);
		assertEquals(UploadSendActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals(trip, comment.getStringExtra("Tripid"));
		// The comment button sends CameraFlg "2"; the camera button below sends "1".
		assertEquals("2", comment.getStringExtra("CameraFlg"));
		// 35.5 is the start position recorded when the trip began, not the 35.01 location fed
		// later.
		assertEquals("35.5", comment.getStringExtra("lat"));
		click(trace, R.id.trip_trace_camera);
		assertEquals("1", TestSupport.nextStarted(trace).getStringExtra("CameraFlg"));
	}

	@Test
	public void stayAndStartAgain() {
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, startTripIntent());
		String trip = prefs.getString("Tripid", "");
		// Takes the recorder's start intent off the queue so later service checks see what follows
		// it.
		nextService(GpsRecordingServiceLocationClient.class);
		Intent stayIntent = stay(trace);
		// A stay row: access 0 and next facility 3, the third place icon.
		assertEquals("[0,3]", rows("select f_move_access, f_nextshisetsu from moving where f_tripid = ?", trip).toString());

		TripStayActivity stay = TestSupport.open(TripStayActivity.class, stayIntent);
		assertEquals("駅に立寄中", text(stay, R.id.trip_stay_title));
		// The stay's recorder is started by hand; its notification carries the stop-recording
		// ticker.
		Robolectric.buildService(NoGpsRecordingService.class, nextService(NoGpsRecordingService.class)).create().startCommand(0, 1);
		List<Notification> shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("計測を停止します", shown.get(0).tickerText);

		click(stay, R.id.trip_stay_start);
		// The first icon is picked to leave the stay.
		click(stay, R.id.simg1_1);
		yes();
		Intent again = TestSupport.nextStarted(stay);
		assertEquals(TripTraceActivity.class.getName(), again.getComponent().getClassName());
		// Leaving the stay stops its recorder.
		assertEquals(NoGpsRecordingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// List.toString joins rows with ", ": the stay row, then a new row with access 1.
		assertEquals("[0,3, 1,0]", rows("select f_move_access, f_nextshisetsu from moving where f_tripid = ?", trip).toString());
		TestSupport.open(TripTraceActivity.class, again);
		// The reopened tracing screen asks for the recorder again.
		nextService(GpsRecordingServiceLocationClient.class);
	}

	@Test
	public void finishFromTracing() throws Exception {
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, startTripIntent());
		String trip = prefs.getString("Tripid", "");
		recorder();
		feed(fix(35.001, 135.001));
		feed(fix(35.002, 135.002));
		// Both recorded points must be stored before finishing.
		TestSupport.waitFor(() -> rows("select f_id from gpsinfo").size() == 2);
		click(trace, R.id.trip_trace_finish);
		TripFinishActivity finish = TestSupport.open(TripFinishActivity.class, TestSupport.nextStarted(trace));
		click(finish, R.id.simg1_4);	// 店舗
		click(finish, R.id.simg1_2);	// 買い物
		yes();

		assertHistoryTab(TestSupport.nextStarted(finish));
		// After a successful finish every local gpsinfo, moving and trip row is gone.
		assertEquals("[]", rows("select f_id from gpsinfo union all select f_id from moving union all select f_id from trip").toString());
		assertNull(prefs.getString("Tripid", null));
		JSONArray points = serverPoints(trip);
		// Four points: start, the two recorded ones, and the arrival.
		assertEquals(4, points.length());
		assertEquals("自宅", points.getJSONObject(0).getString("f_place_name"));
		// The start point keeps access 2, chosen in pick.
		assertEquals("2", points.getJSONObject(0).getString("f_move_access"));
		assertEquals("店舗", points.getJSONObject(3).getString("f_place_name"));
	}

	@Test
	public void finishFromStay() throws Exception {
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, startTripIntent());
		String trip = prefs.getString("Tripid", "");
		TripStayActivity stay = TestSupport.open(TripStayActivity.class, stay(trace));
		click(stay, R.id.trip_stay_finish);
		TripFinishActivity2 finish = TestSupport.open(TripFinishActivity2.class, TestSupport.nextStarted(stay));
		click(finish, R.id.simg1_3);	// 帰宅
		yes();

		assertHistoryTab(TestSupport.nextStarted(finish));
		assertEquals(NoGpsRecordingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		JSONArray points = serverPoints(trip);
		// The last point on the server is the stay's place.
		assertEquals("駅", points.getJSONObject(points.length() - 1).getString("f_place_name"));
	}

	@Test
	public void refusedFinishKeepsTheTrip() {
		Intent traceIntent = startTripIntent();
		prefs.edit().putString("Tripid", "999999").commit();	// サーバに無いトリップ → tdupload は "3"
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, traceIntent);
		click(trace, R.id.trip_trace_finish);
		TripFinishActivity finish = TestSupport.open(TripFinishActivity.class, TestSupport.nextStarted(trace));
		click(finish, R.id.simg1_4);
		click(finish, R.id.simg1_2);
		yes();
		// The upload runs off the main thread, so the failure dialog is waited for.
		TestSupport.waitFor(() -> "アップロード失敗".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		backKeepsTheDialog();
		// Confirming the failure still leads to the history tab.
		yes();

		assertHistoryTab(TestSupport.nextStarted(finish));
		// The trip is kept locally with end code 4 and goal 2.
		assertEquals("[999999,4,2]", rows("select f_id, f_end_code, f_movegoal from trip").toString());
		assertEquals("999999", prefs.getString("Tripid", null));
	}

	@Test
	public void refusedFinishFromStayKeepsTheTrip() {
		Intent traceIntent = startTripIntent();
		prefs.edit().putString("Tripid", "999999").commit();
		TripStayActivity stay = TestSupport.open(TripStayActivity.class, stay(TestSupport.open(TripTraceActivity.class, traceIntent)));
		click(stay, R.id.trip_stay_finish);
		TripFinishActivity2 finish = TestSupport.open(TripFinishActivity2.class, TestSupport.nextStarted(stay));
		click(finish, R.id.simg1_3);
		yes();
		TestSupport.waitFor(() -> "アップロード失敗".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		backKeepsTheDialog();
		yes();

		assertHistoryTab(TestSupport.nextStarted(finish));
		// From a stay the kept trip has end code 3 and goal 3.
		assertEquals("[999999,3,3]", rows("select f_id, f_end_code, f_movegoal from trip").toString());
	}

	/** 到着地を選んでから取消すと到着地のページ（2ページ）に戻る。確認は戻るキーでは閉じない */
	@Test
	public void finishCancelAndBack() {
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, startTripIntent());
		SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
		// A place on page 2 gives the finish picker a second page.
		db.execSQL("insert into place_ver2 (f_id, f_page, f_row, f_col, f_group, f_gname, f_name, f_icon, enable) values (9, 2, 1, 1, 1, '場所', '公園', 'shi01', 1)");
		db.close();
		click(trace, R.id.trip_trace_finish);
		TripFinishActivity finish = TestSupport.open(TripFinishActivity.class, TestSupport.nextStarted(trace));
		click(finish, R.id.simg1_4);
		click(finish, R.id.cancel);
		// After cancelling, the pager still has both pages.
		assertEquals(2, finish.mViewPager.getAdapter().getCount());
		click(finish, R.id.simg1_4);
		click(finish, R.id.simg1_2);
		// The confirmation after the second pick does not close on back.
		backKeepsTheDialog();
	}

	/** 乗換・立寄の時刻が無くても開き、出発時刻から数える */
	@Test
	public void traceAndStayOpenWithoutAChangeTime() {
		Intent traceIntent = startTripIntent();
		// Removed after the start has stored it, so tracing opens without a change time.
		prefs.edit().remove("ChangeTime").commit();
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, traceIntent);
		// Elapsed time then counts from departure, hence 00 minutes.
		TestSupport.waitFor(() -> text(trace, R.id.trip_trace_changetime).startsWith("乗換から 00分"));
		Intent stayIntent = stay(trace);
		// Removed again after the stay pick so the stay screen also opens without it.
		prefs.edit().remove("ChangeTime").commit();
		TripStayActivity stay = TestSupport.open(TripStayActivity.class, stayIntent);
		TestSupport.waitFor(() -> text(stay, R.id.trip_trace_changetime).startsWith("立寄から 00分"));
	}

	/** 記録した点も位置も無いうちは、カメラとコメントは何も開かない */
	@Test
	public void cameraAndCommentWaitForAPlace() {
		Intent traceIntent = startTripIntent();
		SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
		db.execSQL("update gpsinfo set enable = 0");	// 送信済み
		db.close();
		TripTraceActivity trace = TestSupport.open(TripTraceActivity.class, traceIntent);
		click(trace, R.id.trip_trace_comment);
		click(trace, R.id.trip_trace_camera);
		// With no unsent point and no location yet, neither button starts anything.
		assertNull(shadowOf(trace).getNextStartedActivity());
	}

	/** 選択ページを出したまま作り直される（画面の回転など） */
	@Test
	public void pickerPagesSurviveRecreation() {
		ActivityController<TripStartActivity> start = Robolectric.buildActivity(TripStartActivity.class, new Intent()).setup();
		feed(fix(35.5, 135.5));
		// Opens the picker before recreation, as a rotation would find it.
		click(start.get(), R.id.TripStartButton);
		start.recreate();
		// The recreated screen needs a location before a pick can finish.
		feed(fix(35.5, 135.5));
		Intent traceIntent = pick(start.get());
		ActivityController<TripStayActivity> stay = Robolectric.buildActivity(TripStayActivity.class,
				stay(TestSupport.open(TripTraceActivity.class, traceIntent))).setup();
		click(stay.get(), R.id.trip_stay_start);
		stay.recreate();
		ActivityController<TripTraceActivity> trace = Robolectric.buildActivity(TripTraceActivity.class, traceIntent).setup();
		click(trace.get(), R.id.trip_trace_mode);
		trace.recreate();
		Robolectric.buildActivity(TripFinishActivity.class, new Intent()).setup().recreate();
		// The finish screens only have to survive recreation without throwing.
		Robolectric.buildActivity(TripFinishActivity2.class, new Intent()).setup().recreate();
	}

	/** 出発・記録・立寄の画面は隠れている間、位置の更新を止め、戻ると再開する。立寄の時計は閉じると止まる */
	@Test
	public void screensStopUpdatesWhileHidden() throws Exception {
		ActivityController<TripStartActivity> start = Robolectric.buildActivity(TripStartActivity.class, new Intent()).setup();
		Intent traceIntent = startTripIntent();
		ActivityController<TripTraceActivity> trace = Robolectric.buildActivity(TripTraceActivity.class, traceIntent).setup();
		ActivityController<TripStayActivity> stay = Robolectric.buildActivity(TripStayActivity.class,
				stay(TestSupport.open(TripTraceActivity.class, traceIntent))).setup();
		idle();
		// Fused-provider listeners while all three screens are resumed.
		int running = fusedListeners();
		start.pause();
		trace.pause();
		stay.pause();
		// Each paused screen removes exactly one listener.
		assertEquals(running - 3, fusedListeners());
		start.resume();
		trace.resume();
		stay.resume();
		idle();
		assertEquals(running, fusedListeners());

		stay.pause().stop().destroy();	// 戻るで閉じる
		TextView since = (TextView) stay.get().findViewById(R.id.trip_trace_changetime);
		// The text is cleared so a running clock would visibly write it again.
		since.setText("");
		Thread.sleep(1500);
		idle();
		// Still empty after 1.5 s, so the stay's clock stopped when it closed.
		assertEquals("", since.getText().toString());
	}

	@Test
	public void recorderKeepsOnlyMovingFusedFixes() {
		TestSupport.open(TripTraceActivity.class, startTripIntent());
		recorder();
		Location first = fix(35.001, 135.001);
		feed(first);	// 最初の位置でそれまでの gpsinfo を消す
		Location sameTime = fix(35.002, 135.002);
		// Same time as the first, overriding the one-second step the helper took.
		sameTime.setTime(first.getTime());
		feed(sameTime);
		// Back at the first position: not moving, so no row.
		feed(fix(35.001, 135.001));	// 動いていない
		Location gps = fix(35.003, 135.003);
		// Delivered through fused listeners but marked as GPS, so it is not kept.
		gps.setProvider(LocationManager.GPS_PROVIDER);
		feed(gps);
		feed(fix(35.004, 135.004));
		// Only the first and last locations survive.
		TestSupport.waitFor(() -> "[35.001, 35.004]".equals(rows("select f_lat from gpsinfo").toString()));
	}

	@Test
	public void failedUploadsLeaveRowsFlaggedUnsent() throws Exception {
		TestSupport.open(TripTraceActivity.class, startTripIntent());
		String trip = prefs.getString("Tripid", "");
		ServiceController<GpsRecordingServiceLocationClient> recorder = recorder();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Offline from here.
		shadowOf(cm).setActiveNetworkInfo(null);
		feed(fix(35.001, 135.001));
		// The first point is stored unsent, flag 1.
		TestSupport.waitFor(() -> "[1]".equals(rows("select enable from gpsinfo").toString()));
		settle(recorder);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(151));
		feed(fix(35.002, 135.002));	// 圏外：送らずに 2
		TestSupport.waitFor(() -> "[2, 2]".equals(rows("select enable from gpsinfo").toString()));
		// Nothing reached the server.
		assertEquals("[]", serverPoints(trip).toString());

		shadowOf(cm).setActiveNetworkInfo(network);
		// A wrong stored password makes the server refuse the next upload.
		prefs.edit().putString("password", "wrong").commit();
		// A second start command (start id 2) after the password change.
		recorder.startCommand(0, 2);
		feed(fix(35.003, 135.003));
		// Three rows before the upload window passes again.
		TestSupport.waitFor(() -> rows("select enable from gpsinfo").size() == 3);
		settle(recorder);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(151));
		feed(fix(35.004, 135.004));	// サーバが断る：2
		TestSupport.waitFor(() -> "[2, 2, 2, 2]".equals(rows("select enable from gpsinfo").toString()));
	}

	// ---- 下請け ----

	/** トリップ開始を通し、TripTraceActivity を開く Intent を返す */
	private Intent startTripIntent() {
		TripStartActivity start = TestSupport.open(TripStartActivity.class, new Intent());
		feed(fix(35.5, 135.5));
		return pick(start);
	}

	/** 出発 → 自宅 → 自転車 → はい */
	private Intent pick(TripStartActivity start) {
		click(start, R.id.TripStartButton);
		click(start, R.id.simg1_1);
		click(start, R.id.simg1_2);
		yes();
		return TestSupport.nextStarted(start);
	}

	/** 立寄 → 駅 → はい。TripStayActivity を開く Intent を返す */
	private Intent stay(TripTraceActivity trace) {
		click(trace, R.id.trip_trace_stay);
		click(trace, R.id.simg1_3);
		yes();
		Intent stay = TestSupport.nextStarted(trace);
		assertEquals(TripStayActivity.class.getName(), stay.getComponent().getClassName());
		assertEquals(GpsRecordingServiceLocationClient.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		return stay;
	}

	/** TripTraceActivity が頼んだ記録サービスを動かす */
	private ServiceController<GpsRecordingServiceLocationClient> recorder() {
		ServiceController<GpsRecordingServiceLocationClient> recorder = Robolectric.buildService(
				GpsRecordingServiceLocationClient.class, nextService(GpsRecordingServiceLocationClient.class)).create().startCommand(0, 1);
		idle();
		return recorder;
	}

	/** Waits until the recorder's worker has run each fix handed to it, including its read of the clock for the gpssec window */
	private static void settle(ServiceController<GpsRecordingServiceLocationClient> recorder) throws Exception {
		// The private worker is read by reflection; get() blocks until the empty task has run, and
		// the earlier locations' tasks are queued ahead of it.
		ExecutorService worker = ReflectionHelpers.getField(recorder.get(), "executorService");
		worker.submit(() -> { }).get();
	}

	private Intent nextService(Class<?> type) {
		Intent[] next = new Intent[1];
		// Consumes the next started service, so calls must follow the order the app starts
		// services.
		TestSupport.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** 戻るキーではダイアログは閉じない */
	private static void backKeepsTheDialog() {
		// Back is pressed on the latest alert dialog itself.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private int fusedListeners() {
		// Counts listeners on the fused provider only.
		return shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.FUSED_PROVIDER).size();
	}

	private static void assertHistoryTab(Intent next) {
		assertEquals(TabLayoutActivity.class.getName(), next.getComponent().getClassName());
		// Finishing always lands on the tabs with tab "2".
		assertEquals("2", next.getStringExtra("tab"));
	}

	/** 1秒後の fused の位置（精度 12.34 m、速度 2.5 m/s） */
	private static Location fix(double lat, double lon) {
		// The clock moves first so each location's time is one second after the previous one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		Location l = new Location(LocationManager.FUSED_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(12.34f);
		l.setSpeed(2.5f);
		// Time comes from the device clock, which the recorder package also reads.
		l.setTime(ShadowSystem.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** LocationClient の受け手（fused プロバイダ）へ配る */
	private void feed(Location l) {
		// Sent to fused listeners whatever provider the location names, so a location marked GPS
		// still reaches them.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(LocationManager.FUSED_PROVIDER, l);
		idle();
	}

	/** サーバの gpsinfo（地図用の点：出発点、途中の点、到着点） */
	private static JSONArray serverPoints(String trip) throws Exception {
		JSONArray req = new JSONArray(new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD))
				.put(new JSONObject().put("tripid", trip));
		return new JSONArray(new ServerConnection().PostData(req.toString(), "gpsinfo"));
	}

	/** ローカル DB の行（列は "," でつなぐ） */
	private List<String> rows(String sql, String... args) {
		SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) {
				// Columns are joined with "," so a row reads like "3,0".
				row.append(',').append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		db.close();
		return rows;
	}

	private static Application app() {
		return (Application) org.robolectric.RuntimeEnvironment.getApplication();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the main looper so the click's posted work is done.
		idle();
	}

	private static void yes() {
		// Presses the positive button of the latest alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		// Runs the tasks due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
