/*
 * Shows the stay-state notification and holds a partial wake lock while the service runs, with no
 * location recording. onStart posts notification id 1, which NoGpsRecordingService shares with
 * GpsRecordingServiceLocationClient. onDestroy releases the lock and cancels that id.
 */
package jp.jalberel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;

import jp.jalberel.R;
import jp.jalberel.TripStayActivity;

public class NoGpsRecordingService extends Service
{
	HashMap<String, String> nodeItem = new HashMap<String, String>();
	/**
	 * This lock is separate from the recording service's static lock. Both may be held at once.
	 */
	private static PowerManager.WakeLock wl;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;	
	}
	
	/**
	 * Runs on each start request.
	 */
	@Override
	public void onStart(Intent intent, int startid)
	{

		Log.d("NoGpsRecordingService", "NoGpsRecordingService onStart!");

		Context context = getApplicationContext();
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if( wl != null && wl.isHeld()) wl.release();
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoBarReceiver");
		// Acquired again on every start, after releasing the previous start's lock. It is released in onDestroy.
		wl.acquire();
		
		NotificationManager  mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.flags += Notification.FLAG_ONGOING_EVENT;

		n.icon = R.drawable.icon;
		n.tickerText = "計測を停止します";
		n.when = System.currentTimeMillis();
		Intent i = new Intent(getApplicationContext(), TripStayActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pend = PendingIntent.getActivity(this, 0, i, 0);
		n.setLatestEventInfo(getApplicationContext(), "毎ログ", "立寄中です", pend);
		// Reusing id 1 replaces the recording service's notification if one is showing.
		mManager.notify(1, n);
		
		Log.d("NoGpsRecordingService", "NoGpsRecordingService onStart!");
	}
	
	public void onDestroy()
	{

		if( wl != null)
		{
			wl.release();
		}

		NotificationManager  mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels whatever notification currently holds id 1, even one posted by the recording
		// service.
		if( mManager != null) mManager.cancel(1);
	}
		
}
