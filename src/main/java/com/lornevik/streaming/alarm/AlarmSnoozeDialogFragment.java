package com.lornevik.streaming.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevik.streaming.R;
import com.lornevik.streaming.LornevikPlayerService;
import com.lornevik.streaming.app.SnDialogFragment;

import java.util.Date;

/**
 * Dialog fragment showing UI for snoozing or dismissing the alarm.
 * The current time is displayed. The content view is inflated from the arguments layout ID.
 */
public class AlarmSnoozeDialogFragment extends SnDialogFragment {

	/**
	 * showDialog always sets this argument. Without it mLayoutId stays 0.
	 */
	public static final String ARG_LAYOUT = "Layout";
	private int mLayoutId;
	private TextView mCurrentTimeView;
	private BroadcastReceiver mTimeTickReceiver;

	/**
	 * Factory method: create a new snoozing dialog using provided layout ID.
	 * @param layoutId used to inflate the content view
	 */
	private static AlarmSnoozeDialogFragment newInstance(int layoutId) {
		final AlarmSnoozeDialogFragment fragment = new AlarmSnoozeDialogFragment();

		// Build arguments
		final Bundle arguments = new Bundle();
		arguments.putInt(ARG_LAYOUT, layoutId);
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Create and display dialog
	 * @param activity cannot be null
	 * @param layoutId used to inflate the content view
	 */
	public static void showDialog(FragmentActivity activity, int layoutId) {
		AlarmSnoozeDialogFragment dialog = newInstance(layoutId);
		dialog.show(activity.getSupportFragmentManager(), AlarmSnoozeDialogFragment.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The style must be set here, before the dialog is built.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);

		Bundle arguments = getArguments();
		if (arguments != null) {
			mLayoutId = arguments.getInt(ARG_LAYOUT);
		}
	}

	@Override
	public void onDestroyView() {
		// Stop time/date refresh
		if (mTimeTickReceiver != null) {
			// This pairs with the registration in onActivityCreated on the same activity. Dropping
			// it leaks the receiver.
			getActivity().unregisterReceiver(mTimeTickReceiver);
		}

		// Ticks arriving after this point skip the refresh, because refreshCurrentTimeView checks
		// for null.
		mCurrentTimeView = null;

		super.onDestroyView();
	}

	@Override
	public int getTitleResourceId() {
		return R.string.streaming_alarm_snooze;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Make sure time and date are always updated
		mTimeTickReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshCurrentTimeView();
			}
		};

		// TIME_TICK arrives once a minute and is only delivered to receivers registered at
		// runtime.
		getActivity().registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater) {
		View contentView = inflater.inflate(mLayoutId, null);
		if (contentView != null) {
			mCurrentTimeView = (TextView) contentView.findViewById(R.id.streaming_alarm_snoozePopup_textView_currentTime);
			// The first tick may be up to a minute away, so the time is shown at once.
			refreshCurrentTimeView();

			Button button = (Button) contentView.findViewById(R.id.streaming_alarm_snoozePopup_button_snooze);
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSnoozeClick();
					}
				});
			}

			button = (Button) contentView.findViewById(R.id.streaming_alarm_snoozePopup_button_ok);
			if (button != null) {
				button.setText(R.string.streaming_common_ok);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOkClick();
					}
				});
			}
		}

		return contentView;
	}

	private void onOkClick() {
		final Intent disableAlarmIntent = new Intent(getActivity(), AlarmService.class);
		disableAlarmIntent.setAction(AlarmService.ACTION_DISABLE);
		// Disabling makes the service cancel its PendingIntent, which also drops any pending
		// snooze.
		getActivity().startService(disableAlarmIntent);

		dismiss();
	}

	private void onSnoozeClick() {
		final Activity activity = getActivity();

		// Pause the stream during the snooze
		final Intent pauseIntent = new Intent(getActivity(), LornevikPlayerService.class);
		pauseIntent.setAction(LornevikPlayerService.ACTION_PAUSE);
		// The player is paused rather than stopped, so the stream can resume when the snoozed
		// alarm fires.
		activity.startService(pauseIntent);

		// Schedule the alarm again at the end of the snooze
		final Intent snoozeIntent = new Intent(getActivity(), AlarmService.class);
		snoozeIntent.setAction(AlarmService.ACTION_SNOOZE);
		// The snooze is a single alarm SNOOZE_DELAY_MINUTES from now. The stored daily time is
		// untouched.
		activity.startService(snoozeIntent);

		dismiss();
		Toast.makeText(activity, getResources().getString(R.string.streaming_alarm_snooze) + " : " + AlarmService.SNOOZE_DELAY_MINUTES	+ " mins",	Toast.LENGTH_LONG).show();
	}

	/**
	 * Refresh time and date using the system format
	 */
	private void refreshCurrentTimeView() {
		if (mCurrentTimeView != null) {
			// This follows the user's 12/24-hour setting.
			String currentTimeString = DateFormat.getTimeFormat(getActivity()).format(new Date());
			mCurrentTimeView.setText(currentTimeString);
		}
	}

}
