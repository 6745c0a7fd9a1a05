/*
 * Stand-in for Firebase Cloud Messaging's service (a push service, not rebuilt): an intent given
 * to this service (startService, e.g. with action com.google.firebase.MESSAGING_EVENT) is one push
 * message; its extras become the RemoteMessage handed to onMessageReceived, on the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
