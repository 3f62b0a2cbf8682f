// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, a push service that is not
// rebuilt: the service the manifest declares for com.google.firebase.MESSAGING_EVENT. Each start
// is one delivery: a data message (the intent's string extras are its data) or, for the action
// com.google.firebase.messaging.NEW_TOKEN, a new registration token (extra "token").
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
    } else if (intent != null) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
