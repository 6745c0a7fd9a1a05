/*
 * Shows a dialog for choosing the alarm's hour and minute, seeded from the fragment arguments.
 * AM/PM radio buttons appear only when the system uses 12-hour format. Each time change from the
 * picker is converted to a 24-hour hour, turned into the next future timestamp and sent to
 * AlarmService as a set-time request. The set button asks the picker to commit its time, then
 * dismisses.
 */
package com.lornevik.streaming.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.lornevik.streaming.R;
import com.lornevik.streaming.app.SnDialogFragment;
import com.lornevik.streaming.view.SnRadioButton;
import com.lornevik.streaming.view.SnTimePicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Fragment containing an SnTimePicker, with AM/PM buttons when in 12h mode.
 */
public class AlarmTimePickerDialogFragment extends SnDialogFragment implements SnTimePicker.OnTimeChangedListener  {

	/**
	 * Both are read with getInt, so an absent value becomes 0, which seeds the picker at midnight.
	 */
	public static final String ARG_INT_HOUR_OF_DAY = "HourOfDay";
	public static final String ARG_INT_MINUTE = "Minute";
	/**
	 * Splits hours into AM and PM when seeding the radio buttons and when folding 12-hour picker
	 * values back to 24-hour ones.
	 */
	private static final int HOURS_IN_HALF_DAY = 12;

	/**
	 * Only the AM button is kept, because its checked state alone decides AM or PM in
	 * onTimeChanged.
	 */
	private SnRadioButton mAmRadioButton;
	private SnTimePicker mTimePicker;

	@Override
	public int getTitleResourceId() {
		return 0; // No title
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater) {
		Bundle arguments = getArguments();
		// Arguments are required: a missing bundle fails here.
		int layoutId = arguments.getInt(ARG_LAYOUT_ID);
		int hourOfDay = arguments.getInt(ARG_INT_HOUR_OF_DAY);
		int minute = arguments.getInt(ARG_INT_MINUTE);

		View contentView = inflater.inflate(layoutId, null);
		if (contentView != null) {
			boolean is24Hour = DateFormat.is24HourFormat(contentView.getContext());
			boolean isAm = false;

			// Hours 0 to 11 check AM and 12 to 23 check PM; both buttons are set even in 24-hour
			// mode, where their group is hidden.
			if (hourOfDay < HOURS_IN_HALF_DAY) {
				isAm = true;
			}

			RadioGroup amPmRadioGroup = (RadioGroup) contentView.findViewById(R.id.streaming_alarm_picker_radioGroup_AmPm);
			amPmRadioGroup.setVisibility(is24Hour ? View.GONE : View.VISIBLE);

			// Labels come from the default locale and are indexed by Calendar.AM and Calendar.PM.
			String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
			mAmRadioButton = (SnRadioButton) contentView.findViewById(R.id.streaming_alarm_picker_radioButton_am);
			mAmRadioButton.setText(amPmStrings[Calendar.AM]);
			mAmRadioButton.setChecked(isAm);

			SnRadioButton pmRadioButton = (SnRadioButton) contentView.findViewById(R.id.streaming_alarm_picker_radioButton_pm);
			pmRadioButton.setText(amPmStrings[Calendar.PM]);
			pmRadioButton.setChecked(!isAm);

			// Time
			mTimePicker = (SnTimePicker) contentView.findViewById(R.id.streaming_alarm_picker_viewGroup_time);
			mTimePicker.initializeTime(hourOfDay, minute, is24Hour);
			mTimePicker.setOnTimeChangedListener(this);

			Button button = (Button) contentView.findViewById(R.id.streaming_alarm_picker_button_cancel);
			if (button != null) {
				button.setText(R.string.streaming_common_cancel);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}

			button = (Button) contentView.findViewById(R.id.streaming_alarm_picker_button_set);
			if (button != null) {
				button.setText(R.string.streaming_common_ok);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTimePicker.onTimeSet();
						dismiss();
					}
				});
			}
		}

		return contentView;
	}

	@Override
	public void onDestroy() {
		mAmRadioButton = null;
		mTimePicker = null;

		super.onDestroy();
	}

	@Override
	public void onTimeChanged(SnTimePicker view, int hourOfDay, int minute) {
		// Get time in 24h format
		if (!view.is24HourView()) {
			// Example: picker hour 12 with AM gives 0, 12 with PM gives 12, and 3 with PM gives
			// 15; the modulo handles pickers reporting either 12 or 0.
			if (mAmRadioButton.isChecked()) {
				hourOfDay %= HOURS_IN_HALF_DAY;
			} else {
				hourOfDay = hourOfDay % HOURS_IN_HALF_DAY + HOURS_IN_HALF_DAY;
			}
		}

		// Ask alarm service to take this new schedule into account for the next alarm activation
		long timestamp = AlarmService.createFutureTimestamp(hourOfDay, minute);
		// The timestamp is already in the future, so the service keeps it as given and
		// rebroadcasts only if it differs from the stored time.
		Intent intent = new Intent(getActivity(), AlarmService.class);
		intent.setAction(AlarmService.ACTION_SET_TIME);
		intent.putExtra(AlarmService.EXTRA_LONG_TIMESTAMP, timestamp);
		view.getContext().startService(intent);
	}

}
