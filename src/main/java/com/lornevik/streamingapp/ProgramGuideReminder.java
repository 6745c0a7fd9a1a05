package com.lornevik.streamingapp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lornevik.streaming.program.FavoriteProgramDatabase;
import com.lornevik.streaming.program.ProgramBundle;
import com.lornevik.streaming.util.Log;
import com.lornevik.streamingapp.firebase.notification.SnNotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps one daily alarm, and on each run schedules reminders for today's favorite programs. The
 * enabled flag and the client time zone persist in preferences named after TAG. They are loaded in
 * onCreate and saved with each intent and in onDestroy, which runs once the queued intents are handled.
 */
public class ProgramGuideReminder extends IntentService {
    public static final String EXTRA_BUNDLE_PROGRAM = "com.streamingapp.reminder.bundle.program";
    public static final String EXTRA_STRING_TIMEZONE = "com.streamingapp.reminder.string.timezone";

    private static final String TAG = "ProgramGuideReminder";
    private static final String ACTION_RESTORE = "com.streamingapp.reminder.ACTION_RESTORE";
    private static final long FIVE_MINUTES_REMINDER = DateUtils.MINUTE_IN_MILLIS * 5;

    private static final String PREFS_ENABLED = "Enabled";
    private static final String PREFS_TIMEZONE = "TimeZone";
    private AlarmManager mAlarmManager;

    private boolean mEnabled;
    private String mClientTimeZone;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Starts the service with no time zone extra, so the stored zone is kept.
     */
    public static class BootCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, ProgramGuideReminder.class);
            serviceIntent.setAction(ACTION_RESTORE);
            context.startService(serviceIntent);
        }
    }

    /**
     * Fired by the daily alarm. It reschedules today's reminders without going through the
     * service.
     */
    public static class ReminderManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setReminderForCurrentDayFavoritePrograms(context);
        }
    }

    /**
     * Fires five minutes before a program starts and posts its notification, if the program is
     * still a favorite.
     */
    public static class ProgramSnoozeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle program = intent.getBundleExtra(EXTRA_BUNDLE_PROGRAM);
            if (new FavoriteProgramDatabase(context).isFavorite(program)) {
                SnNotification.sendReminderCustomNotification(context, program);
            }
        }
    }

    public ProgramGuideReminder() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started");
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        loadPrefs();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Service stopped");
        savePrefs();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If called on boot, there is no timezone set
        String timezone = intent.getStringExtra(EXTRA_STRING_TIMEZONE);
        // A missing extra keeps the previously saved zone.
        if (timezone != null) {
            mClientTimeZone = timezone;
        }
        // A reboot cleared the daily alarm, so the restore registers it again.
        if (ACTION_RESTORE.equals(intent.getAction())) {
            mEnabled = false;
        }
        setReminder();
        // Saved before the reminders read the zone back, since a further intent may come before onDestroy.
        savePrefs();

        setReminderForCurrentDayFavoritePrograms(this);
    }

    private void setReminder() {
        // mEnabled is persisted, so the daily alarm is registered once across service runs (and
        // again after a reboot), not on every intent.
        if (mEnabled) {
            // Already enabled, nothing to do
            return;
        }

        Intent intent = new Intent(this, ReminderManagerReceiver.class);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single daily alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is reset. At 14:37:20 the first trigger is 00:37:20 today, which has
        // already passed, so it fires promptly and then repeats about daily.
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, pendingIntent);

        mEnabled = true;
    }

    // State
    private void loadPrefs() {
        final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mEnabled = prefs.getBoolean(PREFS_ENABLED, false);
        mClientTimeZone = prefs.getString(PREFS_TIMEZONE, null);
    }

    private void savePrefs() {
        final SharedPreferences.Editor editor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_ENABLED, mEnabled);
        editor.putString(PREFS_TIMEZONE, mClientTimeZone);
        editor.apply();
    }

    /**
     * Returns null until some intent has supplied a time zone.
     */
    public static String getClientTimeZone(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_TIMEZONE, null);
    }

    /**
     * Sets a reminder for a specific program ONLY. (full/custom notifications)
     */
    private static void setFavProgramReminder(final Context context, final AlarmManager am, final Bundle
            favProgram, String clientTimeZone, long now) {
        if (favProgram != null) {
            // getLong returns 0 when "StartTimestamp" is absent. The stored start is from the week
            // the program was starred: move it on by whole weeks to its next airing.
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(favProgram.getLong(ProgramBundle.LONG_START_TIMESTAMP));
            while (start.getTimeInMillis() < now) {
                start.add(Calendar.WEEK_OF_YEAR, 1);
            }
            long startTimeStamp = start.getTimeInMillis();
            favProgram.putLong(ProgramBundle.LONG_START_TIMESTAMP, startTimeStamp);
            boolean startingInLessThanFiveMns = ProgramBundle.isProgramStartingInLessThanFiveMns(favProgram,
                    clientTimeZone, now);
            if (startingInLessThanFiveMns) {
                // If the program is expected to start within
                // the next five minutes, we send a 'full' notification right away.
                SnNotification.sendReminderCustomNotification(context, favProgram);
            } else {
                long timeToStart = startTimeStamp - now;
                // A program that is neither inside the five-minute window nor more than five
                // minutes away gets no reminder.
                if (timeToStart > FIVE_MINUTES_REMINDER) {
                    Intent intent = new Intent(context, ProgramSnoozeReceiver.class);
                    intent.putExtra(EXTRA_BUNDLE_PROGRAM, favProgram);
                    // A distinct request code per program keeps each reminder alarm separate, also
                    // for programs that start at the same time
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, favProgram.getString(ProgramBundle.STR_ID).hashCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // The trigger is start minus five minutes. With the start at 10:00 and now at
                    // 9:00, timeToStart is 60 min and the alarm fires at 9:55.
                    am.set(AlarmManager.RTC_WAKEUP, now + (timeToStart - FIVE_MINUTES_REMINDER), pendingIntent);
                }
            }
        }
    }

    /**
     * This method sets a reminder for each favorite program for the current day
     */
    private static void setReminderForCurrentDayFavoritePrograms(final Context context) {
        final Calendar now = Calendar.getInstance();
        // The day name is always English, e.g. "Monday", whatever the device locale.
        String currentDay = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
        final FavoriteProgramDatabase favDb = new FavoriteProgramDatabase(context);
        final ArrayList<Bundle> favoritePrograms = favDb.getCurrentDayFavoritePrograms(currentDay);
        // A null or empty list schedules nothing.
        if (favoritePrograms != null && favoritePrograms.size() > 0) {
            final String clientTimeZone = getClientTimeZone(context);
            // One timestamp for all programs, so each is measured against the same instant.
            final long nowInMillis = System.currentTimeMillis();
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            for (Bundle favProg : favoritePrograms) {
                setFavProgramReminder(context, am, favProg, clientTimeZone, nowInMillis);
            }
        }
    }
}
