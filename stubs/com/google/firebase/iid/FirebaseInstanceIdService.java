/*
 * Stand-in for Firebase Instance ID's token service (a push service, not rebuilt): an intent given
 * to this service (e.g. with action com.google.firebase.INSTANCE_ID_EVENT) means the token was
 * refreshed, and runs onTokenRefresh on the main thread.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
