package jp.jalberel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import jp.co.fenralin.AbstractData;
import jp.jalberel.common.ServerConnection;
import jp.jalberel.common.ServerParams;
import jp.jalberel.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppServer;

/** Shared steps of the tests: the server stand-in, a signed-in user, and waiting for the app's threads. */
final class TestSupport {

	static final String ACCOUNT = "taro";
	static final String PASSWORD = "taro1234";

	private TestSupport() {
	}

	/**
	 * Starts the server stand-in (once per JVM) and leaves the app as AuthActivity does after signing in: the seeded
	 * account stored as the login, the local tables loaded from the server, and the screen size in disp/disp2.
	 */
	static Context signedIn() {
		AppServer.start();
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("account", ACCOUNT).putString("password", PASSWORD)
				.putString("disp", String.valueOf(context.getResources().getDisplayMetrics().widthPixels))
				.putString("disp2", String.valueOf(context.getResources().getDisplayMetrics().heightPixels)).commit();
		new DatabaseHelper(context, ACCOUNT, PASSWORD).getWritableDatabase().close();
		return context;
	}

	/** The rows of a SELECT run on the server stand-in as the seeded account. */
	static JSONArray query(String sql) {
		try {
			return new JSONArray(new ServerConnection().PostData(new ServerParams().SQLBuilder(sql, ACCOUNT, PASSWORD), "getreqdata"));
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The first column of the first row of a query on the app's local database, or null when it has no row. */
	static String local(String sql, String... args) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
			db.close();
		}
	}

	/** Runs the step with the server out of reach: the app's server base points at a closed loopback port meanwhile. */
	static void withoutServer(Runnable step) {
		try {
			java.lang.reflect.Field base = AbstractData.class.getDeclaredField("BaseURL");
			base.setAccessible(true);
			Object url = base.get(null);
			base.set(null, "http://127.0.0.1:1/smartphone/");
			try {
				step.run();
			} finally {
				base.set(null, url);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds; the app posts from its own threads. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another one and returns that intent. */
	static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the activity an intent names, as the system would: one that finishes in onCreate is not resumed. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}
}
