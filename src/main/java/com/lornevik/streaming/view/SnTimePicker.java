/*
 * Hour and minute picker built from two SnNumberPicker wheels inflated from a layout. The
 * constructor inflates the layout, fixes the minute wheel to 0–59 and links it to the hour wheel,
 * so wrapping past the hour boundary moves the hour. Until initializeTime runs, the hour wheel
 * keeps whatever range the layout gives it. Listeners hear about the time only when onTimeSet is
 * called, not on each wheel change.
 */
package com.lornevik.streaming.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.lornevik.streaming.R;

import net.simonvt.numberpicker.NumberPicker;

public class SnTimePicker extends SnLinearLayout{

    private SnNumberPicker mHourSpinner;
    private SnNumberPicker mMinuteSpinner;

    /**
     * False until initializeTime sets it.
     */
    private boolean mIs24HourView;

    public interface OnTimeChangedListener {
        void onTimeChanged(SnTimePicker view, int hourOfDay, int minute);
    }

    private OnTimeChangedListener mOnTimeChangedListener;
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public SnTimePicker(Context context) {
        this(context, null);
    }

    public SnTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SnTimePicker);
        // The app's wheels layout when the attribute is missing. The inflated layout must contain
        // both picker ids.
        int layoutId = R.layout.streamingapp_alarm_time_picker_wheels;

        if (typedArray != null) {
            // peekValue returns null when the attribute is absent, and then the default layout
            // above stays.
            final TypedValue tv = typedArray.peekValue(R.styleable.SnTimePicker_pickerLayoutId);
            if (tv != null) {
                layoutId = tv.resourceId;
            }
            typedArray.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this layout, which is why
        // findViewById on this view finds them next.
        inflater.inflate(layoutId, this, true);

        // A view under either id that is not an SnNumberPicker makes these casts fail.
        mHourSpinner = (SnNumberPicker) findViewById(R.id.streaming_alarm_numberpicker_hour);
        mMinuteSpinner = (SnNumberPicker) findViewById(R.id.streaming_alarm_numberpicker_minute);

        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        // While an arrow is held down, the value steps every 100 ms.
        mMinuteSpinner.setOnLongPressUpdateInterval(100);
        mMinuteSpinner.setFormatter(SnNumberPicker.getTwoDigitFormatter());

        // Carries the minute wheel's wrap-around over to the hour wheel
        mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                final int minValue = mMinuteSpinner.getMinValue();
                final int maxValue = mMinuteSpinner.getMaxValue();

                // Only a direct jump between the two ends counts: at 10:59, scrolling to 00 moves
                // the hour to 11, and at 10:00, scrolling back to 59 moves it to 9. Any other
                // change leaves the hour alone.
                if(oldVal == maxValue && newVal == minValue){
                    mHourSpinner.setValue(mHourSpinner.getValue() + 1);
                } else if(oldVal == minValue && newVal == maxValue){
                    mHourSpinner.setValue(mHourSpinner.getValue() - 1);
                }
            }
        });

    }

    public boolean is24HourView () {
        return mIs24HourView;
    }

    public void initializeTime(int currentHour, int currentMinute, boolean is24HourView){
        // Examples: 15 becomes 3, 0 becomes 12, and 12 stays 12, while hours 1–11 are unchanged.
        // Only the hour number is kept, so in this mode getCurrentHour returns 1–12, not 0–23.
        if (!is24HourView) {
            // convert [0,23] ordinal to wall clock display
            if (currentHour > 12) {
                currentHour -= 12;
            } else if (currentHour == 0) {
                currentHour = 12;
            }
        }

        mIs24HourView = is24HourView;

        int startHour = 1;
        int endHour = 12;
        if (mIs24HourView) {
            endHour = 23;
            startHour = 0;
        }
        // The range is 0–23 in 24-hour mode and 1–12 otherwise; the value is set only after both
        // bounds are in place.
        mHourSpinner.setMaxValue(endHour);
        mHourSpinner.setMinValue(startHour);
        mHourSpinner.setValue(currentHour);

        // The minute is not converted; its 0–59 range was fixed in the constructor.
        mMinuteSpinner.setValue(currentMinute);
        // 24-hour mode gets two-digit labels such as 07; null restores the wheel's plain numbers,
        // so 12-hour mode shows 7.
        mHourSpinner.setFormatter(mIs24HourView ? SnNumberPicker.getTwoDigitFormatter() : null);

    }

    /**
     * Sends the wheels' current values to the listener; nothing is sent when no listener is set.
     */
    public void onTimeSet(){
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }

    public int getCurrentHour() {
        // In 12-hour mode this is the displayed value, from 1 to 12.
        return mHourSpinner.getValue();
    }

    public int getCurrentMinute() {
        return mMinuteSpinner.getValue();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener l){
        mOnTimeChangedListener = l;
    };

}
