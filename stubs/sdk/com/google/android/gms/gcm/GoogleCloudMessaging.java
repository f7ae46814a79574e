/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging. There is no
 * GCM connection here; it only tells the type of a received push intent, as the real class does.
 * Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
  private static GoogleCloudMessaging instance;

  private GoogleCloudMessaging() {
  }

  public static synchronized GoogleCloudMessaging getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleCloudMessaging();
    }
    return instance;
  }

  // Pushes arrive as com.google.android.c2dm.intent.RECEIVE; a plain message carries no
  // message_type and is "gcm" (the real MESSAGE_TYPE_MESSAGE), others name their type
  // ("deleted_messages", "send_error"). Other intents are no push and have no type.
  public String getMessageType(Intent intent) {
    if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
      return null;
    }
    String messageType = intent.getStringExtra("message_type");
    return messageType != null ? messageType : "gcm";
  }
}
