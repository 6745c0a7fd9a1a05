/*
 * Stand-in for Google Analytics (play-services-analytics, refused by Maven Central; the analytics
 * service can't be had): hands out Trackers that log their hits instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private boolean mDryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, mDryRun);
    }
}
