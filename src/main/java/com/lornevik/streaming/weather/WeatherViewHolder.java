/*
 * Binds a weather bundle to a card layout: an image through a nested ImageViewHolder, plus city,
 * day, hour, description and four temperature text fields, each read from its own bundle key.
 * Temperature fields use their own updater. It listens to the temperature preferences and redraws
 * with the last bundle when a unit setting changes, so the shown unit follows the preference
 * without the caller rebinding.
 */
package com.lornevik.streaming.weather;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lornevik.streaming.R;
import com.lornevik.streaming.graphics.ImageViewHolder;
import com.lornevik.streaming.viewholder.ViewHolder;

public class WeatherViewHolder extends ViewHolder {

    public WeatherViewHolder(View viewRoot) {
        super(viewRoot);
    }

    @Override
    protected void addNestedWidgets(View rootView) {
        // The nested image holder is bound under the IMAGEBUNDLE key, so it receives a sub-bundle
        // rather than the whole weather bundle.
        addNestedViewHolder(new ImageViewHolder(rootView, R.id.streaming_weatherViewHolder_imageView, false),
            WeatherBundle.IMAGEBUNDLE);
    }

    @Override
    protected void addViewUpdaters() {
        // Day and hour views both read LONG_TIMESTAMP through different updaters.
        addCityTextViewUpdater(R.id.streaming_weatherViewHolder_textView_city, WeatherBundle.DOUBLE_ARRAY_COORDINATES);
        addDayOfWeekTextViewUpdater(R.id.streaming_weatherViewHolder_textView_dayOfWeek, WeatherBundle.LONG_TIMESTAMP);
        addHourOfDayTextViewUpdater(R.id.streaming_weatherViewHolder_textView_hourOfDay, WeatherBundle.LONG_TIMESTAMP);
        addScrollViewUpdater(R.id.streaming_weatherViewHolder_scrollView);
        addTemperatureTextViewUpdater(R.id.streaming_weatherViewHolder_textView_temperature,
                                      WeatherBundle.INT_TEMPERATURE);
        addTemperatureTextViewUpdater(R.id.streaming_weatherViewHolder_textView_temperatureFeelslike,
                                      WeatherBundle.INT_TEMPERATURE_FEELSLIKE);
        addTemperatureTextViewUpdater(R.id.streaming_weatherViewHolder_textView_temperatureMax,
                                      WeatherBundle.INT_TEMPERATURE_MAX);
        addTemperatureTextViewUpdater(R.id.streaming_weatherViewHolder_textView_temperatureMin,
                                      WeatherBundle.INT_TEMPERATURE_MIN);
        addTextViewUpdater(R.id.streaming_weatherViewHolder_textView_description, WeatherBundle.STR_DESCRIPTION);
        setSelectButtonId(R.id.streaming_weatherViewHolder_button_select);
    }

    private void addTemperatureTextViewUpdater(int viewId, String bundleKey)
    {
        TextView textView = (TextView) mRootView.findViewById(viewId);
        // A layout that lacks this view simply gets no temperature updater.
        if (textView == null)
            return;
        addViewUpdater(new TemperatureTextViewUpdater(textView, bundleKey));
    }

    private static class TemperatureTextViewUpdater extends TextViewUpdater implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Last bound bundle, kept so a preference change can redraw without a new bind.
         */
        Bundle mBundle;

        TemperatureTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
            SharedPreferences prefs = TemperatureUtil.getSharedPreferences(view.getContext());
            // Registered for the updater's whole life; release() unregisters it, so holders must
            // be released when discarded.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void release() {
            SharedPreferences prefs = TemperatureUtil.getSharedPreferences(mView.getContext());
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            super.release();
        }

        @Override
        public void update(Bundle bundle) {
            mBundle = bundle;
            // Integer.MIN_VALUE marks a missing or null bundle, and the text is then cleared to
            // null.
            int value = bundle == null ? Integer.MIN_VALUE : bundle.getInt(mBundleKey,
                                                                           Integer.MIN_VALUE);
            String valueStr = null;
            if (value != Integer.MIN_VALUE) {
                String tempUnit = TemperatureUtil.getTemperatureUnit(mView.getContext());
                if (tempUnit.equalsIgnoreCase(TemperatureUtil.UNIT_FAHRENHEIT)) {
                    // Values are stored in Celsius and converted only for display; the int cast
                    // truncates toward zero instead of rounding.
                    value = (int) TemperatureUtil.celciusToFahrenheit(value);
                }
                valueStr = value + tempUnit;
            }
            // Setting the text only when it differs avoids extra relayouts on repeated updates.
            if (!TextUtils.equals(mView.getText(), valueStr))
                mView.setText(valueStr);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Any key change in those preferences triggers a redraw, not only the unit key.
            update(mBundle);
        }
    }
}
