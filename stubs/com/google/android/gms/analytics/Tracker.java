/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics, refused by Maven Central; the
 * analytics service can't be had): each hit, with the tracker's current screen name, goes to the
 * log instead of the service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private static final String TAG = "AnalyticsStandIn";

    private final String mTrackingId;
    private final boolean mDryRun;
    private String mScreenName;

    Tracker(String trackingId, boolean dryRun) {
        mTrackingId = trackingId;
        mDryRun = dryRun;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<>(hit);
        if (mScreenName != null) {
            sent.put("screen", mScreenName);
        }
        Log.i(TAG, (mDryRun ? "dry run " : "") + mTrackingId + " " + sent);
    }
}
