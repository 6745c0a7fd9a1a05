/*
 * Stand-in for Firebase Cloud Messaging's topic API (a push service, not rebuilt): subscribing
 * does nothing, since no push server sends here.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
    }
}
