package jp.jalberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.service.GpsRecordingServiceBackup;
import jp.jalberel.service.GpsRecordingServiceGoogleLocation;
import jp.jalberel.service.GpsRecordingServiceLC;
import jp.jalberel.service.GpsRecordingServiceLocationClient;
import jp.jalberel.service.NoGpsRecordingService;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The other recorders, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	private Context context;
	private String trip;

	@Before
	public void setUp() throws Exception {
		context = TestSupport.signedIn();
		trip = new JSONArray(new ServerConnection().PostData(
				new ServerParams().AuthURI(TestSupport.ACCOUNT, TestSupport.PASSWORD), "gettripid")).getJSONObject(0).getString("id");
		// as RecordDetailActivity stores them; upload on every fix
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Tripid", trip).putString("gpssec", "0").commit();
	}

	/** LocationClient fixes go into gpsinfo and up to the server; sent rows are flagged 0. */
	@Test
	public void locationClientRecorderStoresAndUploads() throws Exception {
		start(GpsRecordingServiceLC.class);
		fix("fused", 35.1, 139.1, 1000);
		// The condition joins enable and f_lat into one string, so "0 35.1" means a row at 35.1
		// already flagged sent; local reads only the first row, and waitFor polls for up to 20 s.
		TestSupport.waitFor(() -> "0 35.1".equals(TestSupport.local("select enable || ' ' || f_lat from gpsinfo where f_tripid = ?", trip)));
		assertEquals("35.1", server("select f_lat from mt_gpsinfo where f_tripid = " + trip));
	}

	/** Platform GPS fixes go into gpsinfo (provider 1) and up to the server. */
	@Test
	public void platformRecorderStoresAndUploads() throws Exception {
		start(GpsRecordingServiceBackup.class);
		fix(LocationManager.GPS_PROVIDER, 35.2, 139.2, 1000);
		// "0 1 35.2" reads as flag 0 (sent), provider 1 (the platform GPS provider) and latitude
		// 35.2.
		TestSupport.waitFor(() -> "0 1 35.2".equals(TestSupport.local("select enable || ' ' || f_provider || ' ' || f_lat from gpsinfo where f_tripid = ?", trip)));
		assertEquals("35.2", server("select f_lat from mt_gpsinfo where f_tripid = " + trip));
	}

	/** Fused fixes reach the recorder through MyGPSLoggerLocationManager, go into gpsinfo (a repeated position is skipped) and up to the server. */
	@Test
	public void googleLocationRecorderStoresAndUploads() throws Exception {
		start(GpsRecordingServiceGoogleLocation.class);
		fix("fused", 35.3, 139.3, 1000);
		// Same position as the previous location with a later time; the expected two-row result
		// shows that it adds no row.
		fix("fused", 35.3, 139.3, 2000);
		fix("fused", 35.4, 139.4, 3000);
		TestSupport.waitFor(() -> "0 35.3,0 35.4".equals(TestSupport.local("select group_concat(enable || ' ' || f_lat) from gpsinfo where f_tripid = ?", trip)));
		// The server may hold both points, so ordering by latitude descending puts 35.4 first, and
		// server reads only that first row.
		assertEquals("35.4", server("select f_lat from mt_gpsinfo where f_tripid = " + trip + " order by f_lat desc"));
	}

	/** Offline, or refused by the server, the fixes stay with flag 2; repeats and echoes of a GPS fix are skipped. */
	@Test
	public void unsentFixesAreKeptAndRepeatsSkipped() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored; a null active network makes the device look
		// offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		start(GpsRecordingServiceLC.class);
		fix("fused", 35.1, 139.1, 1000);
		fix("fused", 35.1, 139.1, 2000);
		// "1 2" is one row whose highest flag is 2: the repeated position was not stored and the
		// stored one was not sent.
		TestSupport.waitFor(() -> "1 2".equals(TestSupport.local("select count(*) || ' ' || max(enable) from gpsinfo where f_tripid = ?", trip)));

		shadowOf(cm).setActiveNetworkInfo(online);
		// A trip id the server does not know, so uploads from here on are refused; the next query
		// counts rows under either id.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Tripid", "999999").commit();
		start(GpsRecordingServiceBackup.class);
		fix(LocationManager.GPS_PROVIDER, 35.2, 139.2, 3000);
		fix(LocationManager.NETWORK_PROVIDER, 35.3, 139.3, 4000);
		// Still one row across both ids with flag 2, so the network-provider location that follows
		// the GPS one adds no row.
		TestSupport.waitFor(() -> "1 2".equals(TestSupport.local("select count(*) || ' ' || max(enable) from gpsinfo where f_tripid = '999999' or f_tripid = ?", trip)));
	}

	/** Started a second time, each recorder (the trip's and the stay's too) keeps one wake lock, and stopping it releases it. */
	@Test
	public void secondStartHoldsNoWakeLockAfterStop() {
		for (Class<? extends Service> type : List.of(GpsRecordingServiceLC.class, GpsRecordingServiceBackup.class,
				GpsRecordingServiceGoogleLocation.class, GpsRecordingServiceLocationClient.class, NoGpsRecordingService.class)) {
			// First start with start id 1; the newest wake lock right after it is the one this
			// start took.
			ServiceController<? extends Service> service = Robolectric.buildService(type, new Intent(context, type)).create().startCommand(0, 1);
			PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
			// A second start (start id 2) and then destroy, as the system would stop the service.
			service.startCommand(0, 2).destroy();
			// Both the lock from the first start and the newest one must be released; the message
			// names the recorder class that failed.
			assertFalse(type.getSimpleName(), first.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	private void start(Class<? extends Service> type) {
		Robolectric.buildService(type, new Intent(context, type)).create().startCommand(0, 1);
		// The condition is already true, so waitFor only runs the main looper once.
		TestSupport.waitFor(() -> true);
	}

	/**
	 * Builds a location with only provider, position and time set, so its accuracy and speed stay
	 * unset.
	 */
	private void fix(String provider, double lat, double lon, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(time);
		// Delivered to the listeners registered with LocationManager, which is where the recorders
		// receive it.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		TestSupport.waitFor(() -> true);
	}

	private static String server(String sql) throws Exception {
		// Reads f_lat from the first row only; an empty result makes getJSONObject throw and the
		// test fail.
		return TestSupport.query(sql).getJSONObject(0).getString("f_lat");
	}
}
