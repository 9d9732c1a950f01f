// Stand-in for Google Cloud Messaging of Google Play services (not served, no GCM host here):
// register gives a registration id made on this device (a random UUID kept in the app's
// SharedPreferences "gcm"); a push is a broadcast of com.google.android.c2dm.intent.RECEIVE whose
// "message_type" extra, if any, is the message type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String regId = prefs.getString("regid", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString("regid", regId).commit();
		}
		return regId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
