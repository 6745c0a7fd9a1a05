/*
 * Adds weather to the shared player controls and maps player error codes to toast messages. Once
 * both location permissions are granted, whether already held at onViewCreated or granted later,
 * the fragment builds a weather view holder, starts WeatherService, binds once to read its current
 * weather and next alert, and listens for its update broadcasts. Tapping the weather view opens
 * the weather dialog when data exists, and otherwise offers the location settings or shows a
 * toast. The service is stopped when the view is destroyed, and the update receiver follows
 * onResume and onPause.
 */
package com.lornevik.streamingapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lornevik.streaming.util.LocationUtil;
import com.lornevik.streaming.weather.WeatherService;
import com.lornevik.streaming.weather.WeatherViewHolder;

/**
 * Media playback controls
 */
public class PlayerControlsFragment extends com.lornevik.streaming.PlayerControlsFragment {

    /**
     * Matches only the weather service's update broadcast.
     */
    private static final IntentFilter WEATHER_UPDATED_FILTER =
            new IntentFilter(WeatherService.ACTION_UPDATED);

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The view's context, captured in onViewCreated and used to bind and start services and to
     * build dialogs.
     */
    private Context mContext;

    /**
     * The fragment's root view, kept until permission is granted so the weather holder can be
     * built then.
     */
    private View mWeatherActionView;

    private View mWeatherAlertView;
    /**
     * Set by the one-shot binding; it stays set after unbinding, because unbindService does not
     * call onServiceDisconnected, so later updateWeatherUi calls still read from it.
     */
    private WeatherService mWeatherService;

    /**
     * Null until the service reports weather; the click listener uses null to choose between the
     * fallback paths and the dialog.
     */
    private Bundle mCurrentWeather;
    private WeatherViewHolder mWeatherHolder;

    private BroadcastReceiver mWeatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each update broadcast reads the weather and the alert again from the service
            // reference.
            updateWeatherUi();
        }
    };

    private ServiceConnection mWeatherServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            WeatherService.WeatherServiceBinder serviceBinder = (WeatherService.WeatherServiceBinder) binder;
            mWeatherService = serviceBinder.getService();
            updateWeatherUi();

            try {
                // The binding only fetches the service reference and is dropped at once; any
                // exception from unbinding is ignored.
                mContext.unbindService(this);
            } catch(Exception e) { }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWeatherService = null;
        }
    };

    private View.OnClickListener mWeatherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no weather, the location providers decide the response: if none is enabled, a
            // dialog offers the location settings screen; otherwise a toast says the weather is
            // temporarily unavailable.
            if (mCurrentWeather == null) {
                if (!LocationUtil.isAnyLocationProviderEnabled(mContext)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.streaming_main_weather_unavailable_title);
                    builder.setMessage(R.string.streaming_main_please_enable_location_access);
                    builder.setPositiveButton(R.string.streaming_common_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
                    builder.setNegativeButton(R.string.streaming_common_cancel, null);
                    builder.show();
                } else {
                    Toast.makeText(mContext, R.string.streaming_main_weather_temporarily_unavailable, Toast.LENGTH_LONG).show();
                }
            }
            else {
                showWeatherDialog();
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.streamingapp_playercontrols, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = view.getContext();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mWeatherActionView = view;
        // When permission is already held, the grant callback is called directly with two granted
        // results, so the same setup path runs; otherwise requestPermissions answers later through
        // onRequestPermissionsResult.
        if (!checkIfLocationPermissionRequestIsRequired())
            onRequestPermissionsResult(request_location_code, LOCATION_PERMISSIONS,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }



    @Override
    public void onDestroyView() {
        // Stops the service that the permission callback started.
        stopWeatherService();

        if (mWeatherHolder != null) {
            mWeatherHolder.release();
            mWeatherHolder = null;
        }

        mWeatherAlertView = null;

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
        // After a pause, the receiver that onPause removed comes back (once) and the weather missed
        // meanwhile is read again. The holder exists once location permission was granted.
        if (mWeatherHolder != null) {
            // Removing before adding covers a first resume right after the permission callback has
            // already registered the receiver.
            mLocalBroadcastManager.unregisterReceiver(mWeatherReceiver);
            mLocalBroadcastManager.registerReceiver(mWeatherReceiver, WEATHER_UPDATED_FILTER);
            updateWeatherUi();
        }
    }

    @Override
    public void onPause() {
        // LocalBroadcastManager ignores a receiver it does not hold, so this call has no effect
        // before permission is granted.
        mLocalBroadcastManager.unregisterReceiver(mWeatherReceiver);
        super.onPause();
    }

    @Override
    protected void startStationPlayback() {
        MainActivity activity = (MainActivity) getActivity();
        // Without an activity, the playback request is dropped.
        if (activity != null)
            activity.playStationFromUi();
    }

    @Override
    protected void onPlayerError(int error) {
        int messageId = playerErrorToStringId(error);
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }


    /**
     * The four listed codes map to specific messages, and any other code, for example 500, gets
     * the connection-failed message.
     */
    private static int playerErrorToStringId(int error) {
        switch (error) {
            case 408:
                return R.string.streamingapp_playerError_connectionTimeout;

            case 216:
                return R.string.streamingapp_playerError_invalidUrl;

            case 213:
                return R.string.streamingapp_playerError_unexpectedEndOfFile;

            case 217:
                return R.string.streamingapp_playerError_network;

            default:
                return R.string.streamingapp_playerError_connectionFailed;
        }
    }


    private void initWeatherActionView(View weatherActionView) {
        // Releases any earlier holder, so a second grant does not leave two holders on the same
        // view.
        if (mWeatherHolder != null)
            mWeatherHolder.release();

        mWeatherHolder = new WeatherViewHolder(weatherActionView);
        // Shows the cached weather, which is null on first setup, until the service answers.
        mWeatherHolder.update(mCurrentWeather);
        mWeatherHolder.setOnSelectClickListener(mWeatherClickListener);
        // The alert button is looked up once here, and setNextWeatherAlert toggles it.
        mWeatherAlertView = weatherActionView.findViewById(R.id.streaming_weather_button_alert);
    }

    private void syncWeather() {
        Intent intent = new Intent(mContext, WeatherService.class);
        // The result arrives asynchronously in mWeatherServiceConnection.onServiceConnected.
        mContext.bindService(intent, mWeatherServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void updateWeatherUi() {
        // With no service yet, both stay null, which clears the weather display and hides the
        // alert button.
        Bundle alert = null;
        Bundle weather = null;

        if (mWeatherService != null) {
            alert = mWeatherService.getNextAlert();
            weather = mWeatherService.getCurrentWeather();
        }

        setCurrentWeather(weather);
        setNextWeatherAlert(alert);
    }

    private void setCurrentWeather(Bundle weather) {
        mCurrentWeather = weather;

        if (mWeatherHolder != null) {
            mWeatherHolder.update(mCurrentWeather);
        }
    }

    private void setNextWeatherAlert(Bundle alert) {
        if (mWeatherAlertView != null) {
            // Any alert bundle shows the button, and null hides it without reserving its space.
            int visibility = (alert == null ? View.GONE : View.VISIBLE);
            mWeatherAlertView.setVisibility(visibility);
        }
    }

    private void startWeatherService(Bundle station) {
        // Starts the service only when given null, and the single caller, the permission callback,
        // always passes null.
        if (station == null) {
            Intent intent = new Intent(mContext, WeatherService.class);
            mContext.startService(intent);
        }
    }

    private void stopWeatherService() {
        Intent intent = new Intent(mContext, WeatherService.class);
        mContext.stopService(intent);
    }

    private void showWeatherDialog() {
        MainActivity navActivity = (MainActivity) getActivity();
        // The dialog title takes the station's PrimaryColor, and Bundle.getInt returns 0 when that
        // key is absent.
        int primaryColor = navActivity.getStation().getInt("PrimaryColor");

        Bundle args = new Bundle();
        args.putInt("DailyItemLayout", R.layout.streamingapp_weather_daily);
        args.putInt("HourlyItemLayout", R.layout.streamingapp_weather_hourly);
        args.putInt("AlertLayout", R.layout.streamingapp_weatheralert);
        args.putInt("TitleRes", R.string.streaming_weather_label);
        args.putInt("TitleColor", primaryColor);

        WeatherDialog dialog = new WeatherDialog();
        dialog.setArguments(args);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // The dialog is added to the back stack as its own transaction, so Back closes it.
        tx.addToBackStack("WeatherDialog");
        dialog.show(tx, "WeatherDialog");
    }
    /**
     * The request code shared by requestPermissions and the check on the result.
     */
    int request_location_code = 200;
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        // Both permissions must be granted in the first two result slots; a partial grant, for
        // example coarse location only, leaves the weather off.
        if (grantResults.length>1 && permissions.length > 1
                && requestCode == request_location_code
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Null only if the callback arrives before onViewCreated has stored the root view.
            if (mWeatherActionView != null) {
                initWeatherActionView(mWeatherActionView);

                // Started as well as bound, so the one-shot binding does not end the service.
                startWeatherService(null);
                syncWeather();
                // Registered after the bind request, so every update from then on refreshes the
                // UI.
                mLocalBroadcastManager.registerReceiver(mWeatherReceiver, WEATHER_UPDATED_FILTER);
            }
        }
    }

    private boolean checkIfLocationPermissionRequestIsRequired() {
        // If either permission is missing, both are requested, and the method returns true while
        // that request is pending.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(LOCATION_PERMISSIONS, request_location_code);
            return true;
        }
        return false;
    }
}
