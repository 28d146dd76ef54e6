/*
 * Robolectric tests that drive the trip screens by choosing spinner entries, simulating location
 * fixes and tapping buttons, then check the results in the local SQLite tables (through
 * TestSupport.local) and in the server's tables (through TestSupport.query). Every test starts
 * signed in with the GPS provider enabled. The helpers choose, tap and lastButton find views by
 * walking the decor view tree, so they depend on view order rather than ids. fix injects a
 * location into the shadow LocationManager. The trip id that the detail screen stores under
 * "Tripid" ties the local rows to the server rows that are checked.
 */
package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;
import jp.jalberel.data.SendTripClass;
import jp.jalberel.service.GpsRecordingServiceLocationClient;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older trip flow on the Maps v1 screens. */
@RunWith(RobolectricTestRunner.class)
public class OlderTripTest {

	/**
	 * Set in setUp from TestSupport.signedIn(); locationManager, prefs and each DatabaseHelper in
	 * the tests build on it.
	 */
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.signedIn();
		// Only GPS is enabled here; startButtonFollowsTheFix enables the network provider itself
		// before it sends a network fix.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Spinners and a GPS fix → gettripid → recording → change of mode → finish: trip, legs and fixes on the server. */
	@Test
	public void recordsAChangesModeAndUploadsATrip() throws Exception {
		RecordDetailActivity detail = TestSupport.open(RecordDetailActivity.class, new Intent());
		choose(detail, 1, 2);	// 徒歩, 自宅
		fix(LocationManager.GPS_PROVIDER, 35.681, 139.767);
		// tap waits until the button is enabled, so it relies on the spinner choice and the fix
		// made just above.
		tap(lastButton(detail));
		// Nothing has started yet right after the tap, so the following call gets the recording
		// screen's intent through TestSupport.nextStarted instead.
		assertNull(shadowOf(detail).peekNextStartedActivity());	// gettripid is asked off the UI thread
		Intent next = TestSupport.nextStarted(detail);
		assertEquals(RecordingActivity.class.getName(), next.getComponent().getClassName());
		// The stored trip id keys every later local and server query in this test.
		String trip = prefs().getString("Tripid", "");
		assertEquals("1", prefs().getString("access", ""));
		// The start fix is stored in gpsinfo under the new trip, and its latitude reads back as
		// the string "35.681".
		assertEquals("35.681", TestSupport.local("select f_lat from gpsinfo where f_tripid = ?", trip));

		RecordingActivity recording = TestSupport.open(RecordingActivity.class, next);
		TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(GpsRecordingServiceLocationClient.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		recording.findViewById(R.id.BaseComment).performClick();
		Intent comment = shadowOf(recording).getNextStartedActivity();
		// getShortClassName gives ".UploadSendActivity" for a class in the app package, so
		// substring(1) drops the dot; the comment screen gets CameraFlg "2" and the start fix's
		// latitude.
		assertEquals("UploadSendActivity 2 35.681", comment.getComponent().getShortClassName().substring(1) + " "
				+ comment.getStringExtra("CameraFlg") + " " + comment.getStringExtra("lat"));
		recording.findViewById(R.id.ModeChange).performClick();
		ModeDetailActivity change = TestSupport.open(ModeDetailActivity.class, shadowOf(recording).getNextStartedActivity());
		choose(change, 2, 4);	// 自転車, 職場・学校
		// tapLastButton returns the intent the change screen starts, which opens a fresh recording
		// screen for the rest of the trip.
		recording = TestSupport.open(RecordingActivity.class, tapLastButton(change));
		// The new leg's stored facility value is 2, even though the spinner position chosen was 4.
		assertEquals("2", TestSupport.local("select f_nextshisetsu from moving where f_tripid = ? and f_move_access = 2", trip));

		recording.findViewById(R.id.TripEnd).performClick();
		RecordEndActivity end = TestSupport.open(RecordEndActivity.class, shadowOf(recording).getNextStartedActivity());
		choose(end, 5, 3);	// 駅, 買い物
		Intent history = tapLastButton(end);
		assertEquals("2", history.getStringExtra("tab"));
		// Finishing uploads the trip and empties both local tables.
		assertEquals("0", TestSupport.local("select count(*) from gpsinfo"));
		assertEquals("0", TestSupport.local("select count(*) from moving"));
		// start, goal, purpose, enabled; legs (first mode + change) and fixes (start point + the one added at the goal)
		assertEquals("1 3 3 1 2 2", server("select f_start_code || ' ' || f_end_code || ' ' || f_movegoal || ' ' || f_enable"
				+ " || ' ' || (select count(*) from mt_moving m where m.f_tripid = t.f_id)"
				+ " || ' ' || (select count(*) from mt_gpsinfo g where g.f_tripid = t.f_id) v from mt_trip t where f_id = " + trip));
	}

	/**
	 * Fixes left from an earlier trip are sent when the screen opens, then the history tab opens; with only moving rows
	 * left, all is cleared unsent; a trip kept with its moves after a failed upload is sent, or kept again when refused.
	 */
	@Test
	public void earlierDataIsSentOrCleared() throws Exception {
		// newTrip gets a real id from the server, so the rows inserted below belong to a trip the
		// server accepts.
		String trip = newTrip();
		SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("insert into gpsinfo (f_tripid, f_time, f_lat, f_lon, enable) values (?, '2024-05-01 10:00:00', 35.5, 139.5, 1)", new Object[] { trip });
		db.close();
		// With only a leftover fix, opening the detail screen uploads it and goes straight to the
		// tabs with "tab" set to "1".
		Intent tabs = TestSupport.nextStarted(TestSupport.open(RecordDetailActivity.class, new Intent()));
		assertEquals("1", tabs.getStringExtra("tab"));
		assertEquals("0", TestSupport.local("select count(*) from gpsinfo"));
		assertEquals("35.5", server("select f_lat v from mt_gpsinfo where f_tripid = " + trip));

		db = new DatabaseHelper(context).getWritableDatabase();
		db.execSQL("insert into gpsinfo (f_tripid, f_time, f_lat, f_lon, enable) values (?, '2024-05-01 10:00:00', 35.6, 139.6, 1)", new Object[] { trip });
		// This time a moving row is left beside the fix, but there is no trip row.
		db.execSQL("insert into moving (f_tripid, f_move_access, enable) values (?, 1, 1)", new Object[] { trip });
		db.close();
		RecordDetailActivity detail = TestSupport.open(RecordDetailActivity.class, new Intent());
		assertEquals("0 0", TestSupport.local("select (select count(*) from gpsinfo) || ' ' || (select count(*) from moving)"));
		// No screen is started in this case, and the server still holds only the fix from the
		// first stage: the 35.6 fix was dropped unsent.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals("1", server("select count(*) v from mt_gpsinfo where f_tripid = " + trip));

		db = new DatabaseHelper(context).getWritableDatabase();
		// A complete trip row with one leg, as left after a failed upload.
		db.execSQL("insert into trip (f_id, f_start_date, f_start_code, f_end_date, f_end_code, f_movegoal, enable)"
				+ " values (?, '2024-05-01 10:00:00', 1, '2024-05-01 10:30:00', 3, 3, 1)", new Object[] { trip });
		db.execSQL("insert into moving (f_tripid, f_move_access, enable) values (?, 1, 1)", new Object[] { trip });
		db.close();
		TestSupport.nextStarted(TestSupport.open(RecordDetailActivity.class, new Intent()));
		assertEquals("0 0", TestSupport.local("select (select count(*) from trip) || ' ' || (select count(*) from moving)"));
		// The server trip gets end code 3 and exactly the one leg.
		assertEquals("3 1", server("select f_end_code || ' ' || (select count(*) from mt_moving m where m.f_tripid = t.f_id) v from mt_trip t where f_id = " + trip));

		db = new DatabaseHelper(context).getWritableDatabase();	// refused (not this user's trip): kept for the next try
		db.execSQL("insert into trip (f_id, f_end_code, enable) values (999999, 3, 1)");
		db.execSQL("insert into moving (f_tripid, f_move_access, enable) values (999999, 1, 1)");
		db.close();
		TestSupport.open(RecordDetailActivity.class, new Intent());
		// The refusal shows up as an alert dialog; the test waits for it before counting, so that
		// the rows are counted after the upload attempt has ended.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("1 1", TestSupport.local("select (select count(*) from trip) || ' ' || (select count(*) from moving)"));
	}

	/** The start button follows the fix: a GPS fix before the departure place is picked, then a network fix. */
	@Test
	public void startButtonFollowsTheFix() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		RecordDetailActivity detail = TestSupport.open(RecordDetailActivity.class, new Intent());
		// The GPS fix arrives before anything is chosen, and the button is still enabled once both
		// spinners are set.
		fix(LocationManager.GPS_PROVIDER, 35.681, 139.767);
		choose(detail, 1, 2);
		assertTrue(lastButton(detail).isEnabled());
		fix(LocationManager.NETWORK_PROVIDER, 35.682, 139.768);
		assertTrue(lastButton(detail).isEnabled());
	}

	/** With no stored point, camera and comment open nothing before a fix, then send the fix. */
	@Test
	public void commentWithoutAStoredPointUsesTheFix() {
		// Trip id and mode are written straight into preferences, so the recording screen opens
		// with no start point stored.
		prefs().edit().putString("Tripid", "1").putString("access", "1").putString("accessName", "徒歩").commit();
		RecordingActivity recording = TestSupport.open(RecordingActivity.class, new Intent());
		recording.findViewById(R.id.BaseCamera).performClick();
		// Without a fix the camera button starts nothing.
		assertNull(shadowOf(recording).getNextStartedActivity());
		fix(LocationManager.GPS_PROVIDER, 35.5, 139.5);
		recording.findViewById(R.id.BaseComment).performClick();
		Intent comment = shadowOf(recording).getNextStartedActivity();
		assertEquals("2 35.5", comment.getStringExtra("CameraFlg") + " " + comment.getStringExtra("lat"));
	}

	/** A refused upload keeps the trip in table trip for later, then the history tab opens; back does not skip that. */
	@Test
	public void refusedFinishKeepsTheTrip() {
		// Start date, start point and access codes are written directly into preferences, and the
		// trip reaches the end screen as a SendTripClass extra.
		prefs().edit().putString("StartDate", "2024-05-01 10:00:00").putString("StartLat", "35.6").putString("StartLon", "139.6")
				.putString("firstaccess", "1").putString("access", "1").commit();
		SendTripClass sendTrip = new SendTripClass();
		sendTrip.setTripid("999999");
		sendTrip.setmStartDate("2024-05-01 10:00:00");
		// buildActivity is used here instead of TestSupport.open so that the controller can pause
		// and resume the screen.
		ActivityController<RecordEndActivity> controller = Robolectric.buildActivity(RecordEndActivity.class, new Intent().putExtra("SendTrip", sendTrip)).setup();
		int listeners = shadowOf(locationManager()).getLocationUpdateListeners().size();
		controller.pause().resume();	// the overlay of the last resume is the only one listening
		// An equal listener count shows that the pause removes what the resume adds.
		assertEquals(listeners, shadowOf(locationManager()).getLocationUpdateListeners().size());
		RecordEndActivity end = controller.get();
		choose(end, 5, 3);	// 駅, 買い物
		tap(lastButton(end));
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();	// back does not dismiss the failure
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Only the positive button closes the failure, and it then opens the history tab.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("2", TestSupport.nextStarted(end).getStringExtra("tab"));
		// The kept row holds end code 3 and goal 3 from spinner positions 5 and 3.
		assertEquals("3 3", TestSupport.local("select f_end_code || ' ' || f_movegoal from trip where f_id = ?", "999999"));
	}

	/** Without a stored screen size the screens use their layouts, whose buttons reach each screen's own handler. */
	@Test
	public void layoutsReachEachScreensHandlers() {
		prefs().edit().remove("disp").remove("disp2").putString("StartDate", "2024-05-01 10:00:00").commit();
		SendTripClass sendTrip = new SendTripClass();
		sendTrip.setTripid("1");
		Intent intent = new Intent().putExtra("SendTrip", sendTrip);
		ModeDetailActivity change = TestSupport.open(ModeDetailActivity.class, intent);
		choose(change, 3, 5);	// 自動車, 駅
		// This tap goes by the layout's id, not by lastButton, to show that the id is wired to the
		// screen's handler.
		tap(change.findViewById(R.id.trip_trace_mode));
		assertEquals(RecordingActivity.class.getName(), TestSupport.nextStarted(change).getComponent().getClassName());
		// Spinner positions 3 and 5 give mode 3 and facility 3 in the moving row.
		assertEquals("3 3", TestSupport.local("select f_move_access || ' ' || f_nextshisetsu from moving where f_tripid = ?", "1"));

		RecordEndActivity end = TestSupport.open(RecordEndActivity.class, intent);
		// leftbtn starts a screen with the same SendTripClass extra; its trip id "1" is checked on
		// the started intent.
		end.findViewById(R.id.leftbtn).performClick();
		assertEquals("1", ((SendTripClass) TestSupport.nextStarted(end).getSerializableExtra("SendTrip")).getTripid());
		RecordDetailActivity detail = TestSupport.open(RecordDetailActivity.class, new Intent());
		assertEquals("交通手段を選択して下さい", ((TextView) detail.findViewById(R.id.AlertText)).getText().toString());
	}

	/**
	 * The server answers gettripid with a JSON array, and the new trip id is in the first object's
	 * "id" field; a failed request or unexpected response throws and fails the calling test.
	 */
	private String newTrip() throws Exception {
		return new JSONArray(new ServerConnection().PostData(
				new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD), "gettripid")).getJSONObject(0).getString("id");
	}

	/**
	 * first and second are spinner positions, not codes; spinners are taken in view-tree order, so
	 * the first spinner found is always the one chosen first.
	 */
	private void choose(Activity activity, int first, int second) {
		List<Spinner> spinners = views(activity.getWindow().getDecorView(), Spinner.class);
		spinners.get(0).setSelection(first);
		// The second spinner is set only once it is enabled and holds more than one entry, that
		// is, once it has been filled after the first choice.
		TestSupport.waitFor(() -> spinners.get(1).isEnabled() && spinners.get(1).getAdapter().getCount() > 1);
		spinners.get(1).setSelection(second);
		TestSupport.waitFor(() -> true);
	}

	private Intent tapLastButton(Activity activity) {
		tap(lastButton(activity));
		return TestSupport.nextStarted(activity);
	}

	/**
	 * The last button in tree order is the screen's action button on these screens; with no
	 * buttons, get(-1) throws.
	 */
	private static Button lastButton(Activity activity) {
		List<Button> buttons = views(activity.getWindow().getDecorView(), Button.class);
		return buttons.get(buttons.size() - 1);
	}

	/**
	 * Waiting for isEnabled keeps a click on a button that is still disabled from going unnoticed.
	 */
	private static void tap(View button) {
		TestSupport.waitFor(button::isEnabled);
		button.performClick();
	}

	/**
	 * The walk is preorder: a view comes before its children, and children come in index order; a
	 * view that is not a ViewGroup never enters the loop.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Accuracy and the current time are set along with the coordinates; simulateLocation passes
	 * the location to the listeners registered on the shadow LocationManager.
	 */
	private void fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		TestSupport.waitFor(() -> true);
	}

	/**
	 * Only the first row's "v" column is read, so every server query here must alias its result as
	 * v.
	 */
	private static String server(String sql) throws Exception {
		return TestSupport.query(sql).getJSONObject(0).getString("v");
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * These default preferences hold the "Tripid", "access" and start values that the screens read
	 * and write.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
