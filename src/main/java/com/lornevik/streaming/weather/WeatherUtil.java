/*
 * Shared helpers for weather bundles: one maps icon names to drawables, one checks whether an
 * observation is over two hours old, and the others find the first alert that has not ended yet.
 * Each accepts null input and answers with the unknown icon, false or null.
 */
package com.lornevik.streaming.weather;

import android.content.Context;
import android.os.Bundle;

import com.lornevik.streaming.R;

import java.util.ArrayList;

public abstract class WeatherUtil
{
    public static final int UNAVAILABLE_ICON_ID = R.drawable.streaming_ic_menu_weather_unknown;

    public static final String ICON_PREFIX = "streaming_ic_menu_weather_";

    private static final long WEATHER_OBSERVATION_EXPIRATION = 2 * 60 * 60 * 1000; // 2h

    public static int getIconResId(Context context, String iconName)
    {
        if (context == null)
         return UNAVAILABLE_ICON_ID;
        String resName = ICON_PREFIX + iconName;
        // getIdentifier returns 0 when no drawable has that name, so unknown icon names show the
        // unavailable icon.
        int resId = context.getResources().getIdentifier(resName, "drawable",
                context.getPackageName());
        return resId == 0 ? UNAVAILABLE_ICON_ID : resId;
    }

    public static boolean isWeatherExpired(Bundle weather)
    {
        if (weather == null)
            return false;
        long timestamp = weather.getLong(WeatherBundle.LONG_TIMESTAMP, -1);
        if (timestamp == -1)
            return false;
        // Timestamps are epoch milliseconds. Example: now 10,000,000 gives a cutoff of 2,800,000,
        // so a timestamp of 2,000,000 counts as expired.
        return timestamp < System.currentTimeMillis() - WEATHER_OBSERVATION_EXPIRATION ? true
                : false;
    }

    public static Bundle getFirstActiveAlert(ArrayList<Bundle> alerts)
    {
        if (alerts == null)
            return null;
        long currentTimestamp = System.currentTimeMillis();
        for (Bundle alert : alerts) {
            // An alert without an end time defaults to Long.MAX_VALUE and is always treated as
            // active; alerts are checked in list order.
            long endTimestamp = alert.getLong(WeatherAlertBundle.LONG_TIMESTAMP_END, Long.MAX_VALUE);
            if (endTimestamp > currentTimestamp) {
                return alert;
            }
        }
        return null;
    }

    public static boolean hasActiveAlert(ArrayList<Bundle> alerts)
    {
        return getFirstActiveAlert(alerts) != null;
    }
}
