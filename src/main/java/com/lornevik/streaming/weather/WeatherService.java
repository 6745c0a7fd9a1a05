/*
 * Keeps the latest weather for the device's network location and pushes it to local listeners. On
 * creation, and only with a location permission, it reloads a cached JSON reply that is under
 * three hours old, and then polls the network provider once an hour. Each location fix goes to
 * updateWeather, which downloads a fresh reply unless the last request is still within the cache
 * age. Download completion feeds the shared WeatherParser, parse success copies its results into
 * fields, and every change is sent out as an ACTION_UPDATED local broadcast. The JSON and its
 * request timestamp are saved on destroy for the next start.
 */
package com.lornevik.streaming.weather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lornevik.streaming.app.ApplicationUtil;
import com.lornevik.streaming.net.StringDownloader;
import com.lornevik.streaming.parser.Parser;
import com.lornevik.streaming.util.LocationUtil;
import com.lornevik.streaming.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class WeatherService extends Service implements Parser.ParserListener, StringDownloader.OnDownloadListener {
    private static final String TAG = "WeatherService";

    private final IBinder mBinder = new WeatherServiceBinder();

    private LocalBroadcastManager mLocalBroadcastManager;

    private WeatherParser mWeatherParser;

    private LocationManager mLocationManager;

    private boolean mPollingEnabled;

    /**
     * Time of the last weather request, taken from SystemClock.elapsedRealtime(); 0 means none. It
     * is set when a request starts, not when it succeeds.
     */
    private long mRequestTimestamp;

    private StringDownloader mStringDownloader;

    private static final int POLLING_PERIOD = 60 * 60 * 1000; // 1h

    private Handler mHandler;

    private Location mDefaultLocation;

    /**
     * Raw reply behind the current data, kept only so savePrefs can persist it.
     */
    private String mJsonStr;

    private Bundle mCurrentWeather;

    private ArrayList<Bundle> mHourlyForecasts;

    private ArrayList<Bundle> mDailyForecasts;

    private ArrayList<Bundle> mAlerts;

    public static final String ACTION_UPDATED = "com.lornevik.streaming.weather.ACTION_UPDATED";

    public static final String EXTRA_CURRENT_WEATHER = "CurrentWeather";

    public static final String EXTRA_DAILY_WEATHER_FORECASTS = "DailyWeatherForecasts";

    public static final String EXTRA_HOURLY_WEATHER_FORECASTS = "HourlyWeatherForecasts";

    public static final String EXTRA_WEATHER_ALERTS = "WeatherAlerts";

    private static final String PREFS_JSON = "Json";
    private static final String PREFS_TIMESTAMP = "Timestamp";
    /**
     * Both a freshly loaded cache and a new request block further downloads for this long
     * (10,800,000 ms).
     */
    private static final int CACHE_AGE = 3 * POLLING_PERIOD; // 3h

    private static final double[] DEFAULT_LOCATION = new double[] {
            12.35f, -1.516667f // latitude, longitude
    };

    private static final String[] WEATHER_API_KEYS = new String[] {
            "YOUR_WEATHER_API_KEY_1",
            "YOUR_WEATHER_API_KEY_2",
            "YOUR_WEATHER_API_KEY_3",
            "YOUR_WEATHER_API_KEY_4",
            "YOUR_WEATHER_API_KEY_5",
            "YOUR_WEATHER_API_KEY_6",
            "YOUR_WEATHER_API_KEY_7",
            "YOUR_WEATHER_API_KEY_8",
            "YOUR_WEATHER_API_KEY_9",
            "YOUR_WEATHER_API_KEY_10",
            "YOUR_WEATHER_API_KEY_11"
    };

    public WeatherService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started.");

        mHandler = new Handler();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mWeatherParser = new WeatherParser(this);
        mWeatherParser.setParserListener(this);

        // Without either location permission, nothing below runs: the location manager and default
        // location stay null and no weather is fetched.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Needs the location manager to check the network provider
            loadPrefs();

            // Uses a 24 h interval and 1,000,000 m distance, so this listener serves mainly for
            // provider enable and disable callbacks; its onLocationChanged ignores fixes.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 60 * 24,
                    1000000, mProviderStatusListener);

            // The last known fix gives an immediate request, which updateWeather skips if
            // loadPrefs has already restored a cache still within CACHE_AGE.
            Location location = LocationUtil.getLastKnownNetworkLocation(this);
            if (location != null) {
                updateWeather(location);
            }
          
            // Set after the first update, so the startup request never falls back to it; later
            // polling and provider callbacks use it when the network provider is off.
            mDefaultLocation = new Location(LocationManager.PASSIVE_PROVIDER);
            mDefaultLocation.setLatitude(DEFAULT_LOCATION[0]);
            mDefaultLocation.setLongitude(DEFAULT_LOCATION[1]);
    
            startLocationPolling();          
        }   
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Service stopped.");
        if (mStringDownloader != null) {
            mStringDownloader.cancel(true);
        }
        // Runs before removing the status listener; with polling never started,
        // stopLocationPolling does nothing, so a null location manager is not touched there.
        stopLocationPolling();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mProviderStatusListener);
        }
        mWeatherParser.release();
        savePrefs();

        super.onDestroy();
    }

    private void loadPrefs() {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(PREFS_JSON, null);
        long timestamp = prefs.getLong(PREFS_TIMESTAMP, 0);
        long elapsedTime = SystemClock.elapsedRealtime();
        // Rejects the cache when no timestamp was stored, when the stored time is not earlier than
        // the current uptime (as after a reboot resets elapsedRealtime), or when it is at least
        // CACHE_AGE old. Example: stored 10,000,000 and now 15,000,000 is 5,000,000 ms old, under
        // 10,800,000, so it is kept.
        if (timestamp == 0 || timestamp >= elapsedTime || elapsedTime >= timestamp + CACHE_AGE || jsonStr == null ||
                !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        mJsonStr = jsonStr;
        // Restoring the timestamp makes updateWeather treat the cached reply as fresh until
        // CACHE_AGE passes.
        mRequestTimestamp = timestamp;
        mWeatherParser.setStringToParse(jsonStr);
        mWeatherParser.parseAsync();
    }

    private void savePrefs() {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // mJsonStr may be null after a clear, which stores no JSON and makes loadPrefs reject the
        // entry next time.
        editor.putString(PREFS_JSON, mJsonStr);
        editor.putLong(PREFS_TIMESTAMP,  mRequestTimestamp);
        editor.apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Local-only binder: clients call getService() to reach this instance and its getters
     * directly.
     */
    public class WeatherServiceBinder extends Binder {

        public WeatherService getService() {

            return WeatherService.this;
        }
    }

    /**
     * The getters return the service's own fields, which are null until a parse succeeds or after
     * a clear.
     */
    public Bundle getCurrentWeather() {
        return mCurrentWeather;
    }

    public ArrayList<Bundle> getDailyForecasts() {
        return mDailyForecasts;
    }

    public ArrayList<Bundle> getHourlyForecasts() {
        return mHourlyForecasts;
    }

    public ArrayList<Bundle> getAlerts() {
        return mAlerts;
    }

    public Bundle getNextAlert() {
        return WeatherUtil.getFirstActiveAlert(mAlerts);
    }

    private LocationListener mProviderStatusListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Without a default location there is nothing to show, so polling stops and data is
            // cleared; otherwise polling restarts so the fallback can be used.
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                Log.d(TAG, "Network location provider disabled.");
                if (mDefaultLocation == null) {
                    stopLocationPolling();
                    clearWeatherData();
                }
                else {
                    startLocationPolling();
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                Log.d(TAG, "Network location provider enabled.");
                startLocationPolling();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private void startLocationPolling() {
        // Posts the poll when it is off and the network provider is enabled, and also whenever a
        // default location exists.
        if ((mPollingEnabled == false && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ||
                    mDefaultLocation != null) {
            mPollingEnabled = true;
            mHandler.post(mLocationUpdateRunnable);
        }
    }

    private void stopLocationPolling() {
        if (mPollingEnabled == true) {
            mPollingEnabled = false;
            mLocationManager.removeUpdates(mLocationListener);
            mHandler.removeCallbacks(mLocationUpdateRunnable);
        }
    }

    /**
     * Receives the hourly single-shot fixes; when the provider is disabled, it requests weather
     * for the default location instead.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged: " + location.toString());
            updateWeather(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (mDefaultLocation != null) {
                updateWeather(mDefaultLocation);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private Runnable mLocationUpdateRunnable = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            Log.d(TAG, "Request location update.");
            // Single-shot request; the handler reposts this runnable, so a fix is requested every
            // POLLING_PERIOD until stopLocationPolling removes it.
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, null);
            mHandler.postDelayed(this, POLLING_PERIOD);
        }
    };

    @Override
    public void onDownloadCompleted(String url, String jsonStr) {
        Log.d(TAG, "Start weather parsing: " + url);
        // Kept before parsing so the raw reply can be saved even if the parse result arrives
        // later.
        mJsonStr = jsonStr;
        mWeatherParser.setStringToParse(jsonStr);
        mWeatherParser.parseAsync();
    }

    @Override
    public void onDownloadFailed(String url) {
        Log.d(TAG, "Download failed: " + url);
        // mRequestTimestamp is not reset here, so the next request still waits out CACHE_AGE.
        clearWeatherData();
    }

    @Override
    public void onDownloadCancelled(String url) {
    }

    @Override
    public void onParseSuccess(Parser parser) {
        // Parser results come from either a download or the cached JSON restored in loadPrefs;
        // both paths end here.
        mCurrentWeather = mWeatherParser.getCurrentWeather();
        mDailyForecasts = mWeatherParser.getDailyWeatherForecasts();
        mHourlyForecasts = mWeatherParser.getHourlyWeatherForecasts();
        mAlerts = mWeatherParser.getWeatherAlerts();
        broadcastWeatherUpdated();
    }

    @Override
    public void onParseFailed(Parser parser, int code) {
        clearWeatherData();
    }

    @Override
    public void onParseCancelled(Parser parser) {
    }

    private void updateWeather(Location location) {
        long currentTime = SystemClock.elapsedRealtime();
        // The cache check comes first, so a null location within CACHE_AGE is ignored and does not
        // clear data.
        if (mRequestTimestamp != 0 && currentTime < mRequestTimestamp + CACHE_AGE) {
            Log.d(TAG, "Weather request ignored: Cache valid");
            return;
        }

        if (location == null) {
            Log.d(TAG, "Weather request ignored: Unknown location");
            mRequestTimestamp = 0;
            clearWeatherData();
            return;
        }

        String url = createUrl(location);
        Log.i(TAG, "Weather request: " + url);
        mRequestTimestamp = currentTime;
        // The 60000 passed in is kept in the field so onDestroy can cancel a download that is
        // still running.
        mStringDownloader = new StringDownloader(this, 60000);
        StringDownloader.execute(mStringDownloader, url);
    }

    private String createUrl(Location location) {
        if (location == null) {
            return null;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        Locale locale = ApplicationUtil.getAppLocale(this);

        // Pick a random weather API key
        Random rand = new Random();
        int min = 0;
        int max = WEATHER_API_KEYS.length - 1;
        int randomNum = rand.nextInt((max - min) + 1) + min;
        if (randomNum < min || randomNum > max) {
            randomNum = min;
        }
        return WeatherParser.createUrl(WEATHER_API_KEYS[randomNum], lat, lng, locale);
    }

    private void clearWeatherData() {
        // Already empty: returning early avoids a repeated broadcast of all-null extras.
        if (mCurrentWeather == null) {
            return;
        }

        mJsonStr = null;
        mDailyForecasts = null;
        mHourlyForecasts = null;
        mCurrentWeather = null;
        mAlerts = null;
        broadcastWeatherUpdated();
    }

    private void broadcastWeatherUpdated() {
        Log.d(TAG, "Broadcast weather updated.");
        Intent intent = new Intent(ACTION_UPDATED);
        // Extras can be null after a clear, so receivers must treat a missing bundle or list as no
        // data.
        intent.putExtra(EXTRA_CURRENT_WEATHER,  mCurrentWeather);
        intent.putParcelableArrayListExtra(EXTRA_DAILY_WEATHER_FORECASTS, mDailyForecasts);
        intent.putParcelableArrayListExtra(EXTRA_HOURLY_WEATHER_FORECASTS, mHourlyForecasts);
        intent.putParcelableArrayListExtra(EXTRA_WEATHER_ALERTS, mAlerts);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
