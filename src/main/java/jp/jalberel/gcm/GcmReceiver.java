/*
 * Turns a GCM broadcast into a status-bar notification that opens AuthActivity when tapped.
 * onReceive asks GoogleCloudMessaging for the message type. Send-error and deleted types are only
 * logged; any other type has its "message" extra parsed as JSON for a title and text. The
 * notification is then built either with the pre-Honeycomb field API or with Notification.Builder
 * and BigTextStyle. It is posted under the fixed id R.string.app_name, so each new push replaces
 * the one already shown.
 */
package jp.jalberel.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.jalberel.AuthActivity;
import jp.jalberel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知を表示するクラス
 */
public class GcmReceiver extends BroadcastReceiver
{
    /**
     * 受信したテキストから通知を作って表示
     */
    @SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Empty defaults mean a parse failure still posts a notification, just with blank title or
        // text.
        String title = "";
        String message = "";

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            Log.v("GcmReceiver", "Send error:" + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            Log.v("GcmReceiver", "Deleted messages:" + intent.getExtras().toString());
        } else {
            Log.v("GcmReceiver", "Received:" + intent.getExtras().toString());

            Bundle extra = intent.getExtras();
            // The extra is expected to be JSON array text such as [{"title":"A","message":"B"}];
            // only the object at index 0 is read.
            String data = extra.getString("message");
            intent.getExtras().toString();
            
    		try {
    			JSONArray eventArray = new JSONArray(data);
    			JSONObject jsonObj = eventArray.getJSONObject(0);
    			title = jsonObj.getString("title");
    			message = jsonObj.getString("message");
                
    		} catch (JSONException e) {
    			// A malformed array or a missing key lands here; posting continues with whatever
    			// was read before the failure, e.g. title set and message still "".
    			e.printStackTrace();
    			Log.v("GcmReceiver", "Received JSONObject is error!");
    		}          

            Intent hi = new Intent(context, AuthActivity.class);
            // Request code 0 and flags 0, so every push reuses the same PendingIntent that starts
            // AuthActivity.
            PendingIntent pi =
                  PendingIntent.getActivity(context,0,hi,0);
            NotificationManager nm =
                  (NotificationManager)context.getSystemService
                    (Context.NOTIFICATION_SERVICE);


            // Below API 11 the Notification fields are set directly, because Notification.Builder
            // is not available there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Notification nt = new Notification();
                nt.icon = R.drawable.icon;
                nt.tickerText = title;
                nt.flags |= Notification.FLAG_AUTO_CANCEL;
                nt.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                nt.ledARGB = 0xff0000ff;
                nt.ledOnMS = 1000;
                nt.ledOffMS = 500;
                nt.flags |= Notification.FLAG_SHOW_LIGHTS;
                
                // The old single-line layout gets a shortened text: a 20-character message becomes
                // its first 14 characters plus "...", 17 in all.
                if(message.length()>14){
                	message = message.substring(0, 14)+"...";
                }
                nt.setLatestEventInfo(context.getApplicationContext(), title, message, pi);
                nm.notify(R.string.app_name, nt);
            } else {
                Notification.Builder builder = new Notification.Builder(context);
                builder
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pi);

                    // BigTextStyle shows the full message when the notification is expanded, so no
                    // truncation is done on this path.
                    Notification.BigTextStyle style = new Notification.BigTextStyle(builder);
                    style.bigText(message);
                    Notification nt = style.build();
 
                    // Blue LED, 1000 ms on and 500 ms off; flags and defaults are OR'd so the
                    // auto-cancel flag set by the builder is kept.
                    nt.ledARGB = 0xff0000ff;
                    nt.ledOnMS = 1000;
                    nt.ledOffMS = 500;
                    nt.flags |= Notification.FLAG_SHOW_LIGHTS;
                    nt.defaults |= Notification.DEFAULT_SOUND;
                    nt.defaults |= Notification.DEFAULT_VIBRATE;

                    nm.notify(R.string.app_name, nt);
            }
        }
        // Marks the broadcast as handled for every message type, including the ones that were only
        // logged.
        setResultCode(Activity.RESULT_OK);
    }
}
