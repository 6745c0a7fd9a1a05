package com.lornevik.streaming.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lornevik.streaming.app.ApplicationUtil;
import com.lornevik.streaming.app.MainActivity;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.Log;

import java.util.Calendar;

/**
 * Service for managing alarms.
 * Works with the Alarm Manager to receive alarms from the system and start alarm streaming.
 */
public class AlarmService extends IntentService {

	/**
	 * TAG also names the worker thread and the SharedPreferences file shared by loadPrefs,
	 * savePrefs and getAlarmTimestamp. Renaming it leaves the stored alarm settings behind.
	 */
	private static final String TAG = "AlarmService";

	/** Intent action to synchronize the service: a ResultReceiver must be provided */
	public static final String ACTION_SYNC = "com.streaming.alarm.ACTION_SYNC";
	/** Intent action to enable the alarm */
	public static final String ACTION_ENABLE = "com.streaming.alarm.ACTION_ENABLE";
	/** Intent action to disable the alarm */
	public static final String ACTION_DISABLE = "com.streaming.alarm.ACTION_DISABLE";
	/** Intent action to snooze the alarm */
	public static final String ACTION_SNOOZE = "com.streaming.alarm.ACTION_SNOOZE";
	/** Intent action to restore the alarm, e.g. after Boot Completed event */
	private static final String ACTION_RESTORE = "com.streaming.alarm.ACTION_RESTORE";
	/** Intent action to set the timestamp of the next alarm */
	public static final String ACTION_SET_TIME = "com.streaming.alarm.ACTION_SET_TIME";
	/** Local broadcast when the service is enabled */
	public static final String ACTION_ENABLED = "com.streaming.alarm.ACTION_ENABLED";
	/** Local broadcast when the service is disabled */
	public static final String ACTION_DISABLED = "com.streaming.alarm.ACTION_DISABLED";
	/** Local broadcast when the time has changed (e.g. user set a new time using the UI) */
	public static final String ACTION_TIME_CHANGED = "com.streaming.alarm.ACTION_TIME_CHANGED";
	
	/** Extra containing the ResultReceiver parcelable  */
	public static final String EXTRA_RESULT_RECEIVER = "com.streaming.extra.result_receiver";
	/** Extra containing the long timestamp value (next alarm time, in millis) */
	public static final String EXTRA_LONG_TIMESTAMP = "com.streaming.extra.long.timestamp";
	/** Extra contains the boolean enabled/disabled state value  */
	public static final String EXTRA_BOOL_ENABLED = "com.streaming.extra.bool.enabled";

	/**
	 * Preference keys are read both by the service and by the static getAlarmTimestamp, so they
	 * must stay identical in both places.
	 */
	private static final String PREFS_TIMESTAMP = "Timestamp";
	private static final String PREFS_ENABLED = "Enabled";
	/** Default alarm hour of day (local time) when no alarm time has been stored yet */
	private static final int DEFAULT_ALARM_HOUR_OF_DAY = 7;

	/** Snoozing delay time in millis */
	public static final long SNOOZE_DELAY_MILLIS = AlarmService.SNOOZE_DELAY_MINUTES * DateUtils.MINUTE_IN_MILLIS;
	/** Snoozing delay time in minutes */
	public static final long SNOOZE_DELAY_MINUTES = 5;
	/**
	 * These fields are loaded in onCreate and written back only in onDestroy. IntentService runs
	 * onHandleIntent on a single worker thread, one intent at a time.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;
	private AlarmManager mAlarmManager;
	private long mTimestamp;
	private boolean mEnabled;

	/**
	 * System receiver listening to AlarmManager alarms.
	 */
	public static class AlarmManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Try to find the launcher from the package name
			ActivityInfo launcher = ApplicationUtil.getLauncherActivityInfo(context);
			String launcherClassName = launcher.name;
			
			// Prepare activity intent
			Intent alarmIntent = new Intent(MainActivity.ACTION_ALARM);
			alarmIntent.setClassName(context.getApplicationContext(), launcherClassName);
			// NEW_TASK is needed because the activity is started from a receiver context rather
			// than from an activity.
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(alarmIntent);

			// The rung alarm is set again for its next occurrence.
			Intent restoreIntent = new Intent(context, AlarmService.class);
			restoreIntent.setAction(ACTION_RESTORE);
			context.startService(restoreIntent);
		}
	}

	/**
	 * System receiver listening to Boot Completed event.
	 * The alarm is only rescheduled if it was enabled before the reboot.
	 */
	public static class BootCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a reboot the service reloads its prefs in onCreate. ACTION_RESTORE then
			// re-arms AlarmManager only if the alarm is enabled, at the next occurrence of the
			// stored time.
			Intent restoreIntent = new Intent(context, AlarmService.class);
			restoreIntent.setAction(ACTION_RESTORE);
			context.startService(restoreIntent);
		}
	}

	public AlarmService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.v(TAG, "Service started");

		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		// State must be loaded before the first intent reaches onHandleIntent.
		loadPrefs();
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "Service stopped");

		// IntentService stops itself once its queue is empty, so the state is persisted after each
		// batch of intents.
		savePrefs();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();
		if (action.equals(ACTION_SYNC)) {
			sync(intent);
		} else if (action.equals(ACTION_DISABLE)) {
			disableAlarm();
		} else if (action.equals(ACTION_ENABLE)) {
			enableAlarm();
		} else if (action.equals(ACTION_SET_TIME)) {
			setAlarmTime(intent);
		} else if (action.equals(ACTION_SNOOZE)) {
			snoozeAlarm();
		} else if (action.equals(ACTION_RESTORE)) {
			updateAlarmManager();
		} else {
			Assert.failUnhandledValue(TAG, action);
		}
	}

	/**
	 * Load service settings from SharedPreferences into member variables
	 */
	private void loadPrefs() {
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		mEnabled = prefs.getBoolean(PREFS_ENABLED, false);
		mTimestamp = prefs.getLong(PREFS_TIMESTAMP, 0);
		
		// Zero means nothing was stored yet. The default is the next 07:00, which is only
		// persisted when the service stops.
		if (mTimestamp == 0) {
			mTimestamp = createFutureTimestamp(DEFAULT_ALARM_HOUR_OF_DAY, 0);
		}
	}

	/**
	 * Store service settings into SharedPreferences 
	 */
	private void savePrefs() {
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(PREFS_ENABLED, mEnabled);
		editor.putLong(PREFS_TIMESTAMP, mTimestamp);
		
		editor.apply();
	}

	/**
	 * Create a future timestamp corresponding to the local time passed as arguments.
	 * @param hourOfDay in current timezone
	 * @param minute
	 * @return timestamp suitable for AlarmManager
	 */
	public static long createFutureTimestamp(int hourOfDay, int minute) {
		long currentTimeMillis = System.currentTimeMillis();
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.setTimeInMillis(currentTimeMillis);
		// The default time zone is used, and seconds and millis are cleared so the alarm fires
		// exactly on the minute.
		alarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		alarmTime.set(Calendar.MINUTE, minute);
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);

		// If time is before current time (e.g. current time is 13h59m but alarm time is 07h00m),
		// add one more day
		long alarmTimeInMillis = alarmTime.getTimeInMillis();
		// Example: at 13:59 a 07:00 alarm lands on today's 07:00, which is already past, so it
		// moves to 07:00 tomorrow, also across a daylight-saving change. A time equal to now is kept.
		if (alarmTimeInMillis < currentTimeMillis) {
			alarmTime.add(Calendar.DATE, 1);
			alarmTimeInMillis = alarmTime.getTimeInMillis();
		}

		return alarmTimeInMillis;
	}

	/**
	 * Disable alarm manager
	 */
	private void disableAlarm() {
		// If already disabled exit without broadcasting
		if (!mEnabled) {
			// Skipping here avoids a redundant AlarmManager call and a duplicate UI broadcast.
			return;
		}
		
		mEnabled = false;

		// This must run after mEnabled changes, because updateAlarmManager reads it.
		updateAlarmManager();

		// Broadcast state change to UI
		mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_DISABLED));
	}

	/**
	 * Enable alarm manager
	 */
	private void enableAlarm() {
		// If already enabled exit without broadcasting
		if (mEnabled) {
			return;
		}
		
		mEnabled = true;
		
		updateAlarmManager();

		// Broadcast state change to UI
		mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_ENABLED));
	}

	/**
	 * Read alarm time from intent argument: ensures that the next
	 * schedule is after the current time (+1 day if necessary).
	 * Broadcast is sent for UI updates if only time changed.
	 * @param intent Intent containing a timestamp as a long extra
	 */
	private void setAlarmTime(Intent intent) {
		// Long.MIN_VALUE marks a missing extra, so it is told apart from a zero or negative value.
		long timestamp = intent.getLongExtra(EXTRA_LONG_TIMESTAMP, Long.MIN_VALUE);
	
		if (timestamp == Long.MIN_VALUE) {
			throw new IllegalArgumentException("Timestamp not provided: " + timestamp);
		}

		if (timestamp <= 0) {
			throw new IllegalArgumentException("Invalid alarm timestamp: "	+ timestamp);
		}

		// A past time keeps only its hour and minute and moves to the next occurrence. For
		// example, yesterday's 06:30 becomes the next 06:30.
		if (timestamp < System.currentTimeMillis()) {
			Calendar alarmTime = Calendar.getInstance();
			alarmTime.setTimeInMillis(timestamp);

			timestamp = createFutureTimestamp(alarmTime.get(Calendar.HOUR_OF_DAY), alarmTime.get(Calendar.MINUTE));
		}

		// Update only needed if new time is different
		if (mTimestamp != timestamp) {
			mTimestamp = timestamp;

			updateAlarmManager();

			// Broadcast modified time to UI
			Intent broadcast = new Intent(ACTION_TIME_CHANGED);
			broadcast.putExtra(EXTRA_LONG_TIMESTAMP, mTimestamp);
			mLocalBroadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Send synchronization values to callback arguments
	 */
	private void sync(Intent intent) {
		Bundle syncResult = new Bundle();
		syncResult.putBoolean(EXTRA_BOOL_ENABLED, mEnabled);
		syncResult.putLong(EXTRA_LONG_TIMESTAMP, mTimestamp);

		// The caller must supply this receiver. The result code is always 0.
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		receiver.send(0, syncResult);
	}

	private void snoozeAlarm() {
		// This uses the same request code and intent as updateAlarmManager, so the snooze replaces
		// the scheduled alarm. A later set or cancel there replaces the snooze. mTimestamp and
		// mEnabled are left unchanged.
		final PendingIntent pendingIntent	= PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmManagerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// With 5 minutes, this fires at now + 300,000 ms and wakes the device.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SNOOZE_DELAY_MILLIS , pendingIntent);
	}

	/**
	 * Update AlarmManager with pending alarm time
	 */
	private void updateAlarmManager() {
		final PendingIntent pendingIntent;
		// The PendingIntent is matched by request code 0 and an equal intent, so cancel also
		// removes an alarm set by snoozeAlarm.
		pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmManagerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// An enabled alarm whose time has passed (it rang, or was switched on after that time)
		// moves to the next occurrence of its hour and minute.
		if (mEnabled) {
			Calendar alarmTime = Calendar.getInstance();
			alarmTime.setTimeInMillis(mTimestamp);
			while (alarmTime.getTimeInMillis() <= System.currentTimeMillis()) {
				alarmTime.add(Calendar.DATE, 1);
			}
			mTimestamp = alarmTime.getTimeInMillis();
		}

		if (mEnabled && mTimestamp > System.currentTimeMillis()) {
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, mTimestamp, pendingIntent);
		} else {
			mAlarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Static helper method to get current pending alarm timestamp.
	 * Synchronous retrieve of values from SharedPreferences.
	 * @param context Used to access SharedPreferences
	 * @return alarm time using AlarmManager timestamps format (in millis since Epoch)
	 */
	public static long getAlarmTimestamp(Context context) {
		// This reads the values saved when the service last stopped. An unset time yields the next
		// 07:00 without storing it.
		SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
		
		// Make sure not to return an unset timestamp
		long timestamp = prefs.getLong(PREFS_TIMESTAMP, 0);
		if (timestamp == 0) {
			timestamp = createFutureTimestamp(DEFAULT_ALARM_HOUR_OF_DAY, 0);
		}
		
		return timestamp;
	}
}
