/*
 * Stand-in for Firebase Cloud Messaging's message (a push service, not rebuilt): built from the
 * extras of the intent given to FirebaseMessagingService. The extras gcm.notification.title,
 * gcm.notification.body and gcm.notification.icon (the names the app's c2dm receiver reads) make
 * its notification; without any of them it has none.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";
    private static final String KEY_ICON = "gcm.notification.icon";

    private final Notification mNotification;

    RemoteMessage(Bundle extras) {
        if (extras != null && (extras.containsKey(KEY_TITLE) || extras.containsKey(KEY_BODY) || extras.containsKey(KEY_ICON))) {
            mNotification = new Notification(extras.getString(KEY_TITLE), extras.getString(KEY_BODY), extras.getString(KEY_ICON));
        } else {
            mNotification = null;
        }
    }

    /** Null for a message without a notification part. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;
        private final String mIcon;

        Notification(String title, String body, String icon) {
            mTitle = title;
            mBody = body;
            mIcon = icon;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }

        public String getIcon() {
            return mIcon;
        }
    }
}
