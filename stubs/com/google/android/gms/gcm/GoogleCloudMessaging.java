// Stand-in for Play services com.google.android.gms.gcm.GoogleCloudMessaging (not served by any registry): the push service, with no server behind it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * register gives an id made of the package name and the sender id. getMessageType reads the
 * intent's "message_type" extra; without one the intent is an ordinary message ("gcm").
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) {
		return context.getPackageName() + ":" + senderId;
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : "gcm";
	}
}
