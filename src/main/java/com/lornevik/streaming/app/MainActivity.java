package com.lornevik.streaming.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lornevik.streaming.LornevikPlayerService;
import com.lornevik.streaming.alarm.AlarmService;
import com.lornevik.streaming.graphics.BitmapCache;
import com.lornevik.streaming.media.MediaPlayer;
import com.lornevik.streaming.parser.Parser;
import com.lornevik.streaming.station.LinksParser;
import com.lornevik.streaming.station.StationBundle;
import com.lornevik.streaming.util.Assert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * MainActivity is the main activity of the application.
 *
 * It is responsible for:
 *
 * <ul>
 *     <li>fetching, parsing and storing the application configuration and station links</li>
 *     <li>managing the list of station bundles</li>
 *     <li>tracking the currently selected station</li>
 *     <li>managing the list of content {@link com.lornevik.streaming.app.Widget}s</li>
 *     <li>tracking the currently selected content widget</li>
 *     <li>binding to the {@link com.lornevik.streaming.LornevikPlayerService}</li>
 *     <li>processing incoming intent actions</li>
 *     <li>sending local broadcasts for app config, station and widget changes</li>
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public abstract class MainActivity extends AppCompatActivity implements Parser.ParserListener,
                                                                        WidgetManager.OnWidgetListChangedListener,
                                                                        WidgetManager.OnWidgetSelectedListener {

    public static final String ACTION_TAKE_SCREENSHOTS = "com.streaming.action.ACTION_TAKE_SCREENSHOTS";

    // Intent actions.
    //
    public static final String ACTION_ALARM = "com.streaming.action.ALARM";
    public static final String ACTION_ALERT_TWITTER = "com.streaming.action.ALERT_TWITTER";
    public static final String ACTION_PUSH_NOTIFICATION = "com.streaming.action.PUSH_NOTIFICATION";
    public static final String ACTION_FAV_PROGRAM = "com.streaming.action.FAV_PROGRAM";
    public static final String ACTION_APP_CONFIG_CHANGED = "com.streaming.action.APP_CONFIG_CHANGED";
    public static final String ACTION_STATION_LIST_CHANGED = "com.streaming.action.STATION_LIST_CHANGED";
    public static final String ACTION_STATION_CHANGED = "com.streaming.action.STATION_CHANGED";
    public static final String ACTION_STATION_UPDATED = "com.streaming.action.STATION_UPDATED";
    public static final String ACTION_WIDGET_LIST_CHANGED = "com.streaming.action.WIDGET_LIST_CHANGED";
    public static final String ACTION_WIDGET_CHANGED = "com.streaming.action.WIDGET_CHANGED";
    public static final String EXTRA_TWITTER_MESSAGE = "com.streaming.action.TWITTER";

    // EXTRA_APP_CONFIG extra is a Bundle containing the current application configuration.
    //
    public static final String EXTRA_APP_CONFIG = "com.streaming.intent.extra.APP_CONFIG";

    // EXTRA_STATION_LIST extra is an ArrayList containing all StationBundles.
    //
    public static final String EXTRA_STATION_LIST = "com.streaming.intent.extra.STATION_LIST";

    // EXTRA_STATION extra is a Bundle containing the current StationBundle.
    //
    public static final String EXTRA_STATION = "com.streaming.intent.extra.STATION";

    // EXTRA_STATION_ID extra is a String containing the station ID.
    //
    public static final String EXTRA_STATION_ID = "com.streaming.intent.extra.STATION_ID";

    // EXTRA_WIDGET_LIST extra is an ArrayList containing all Widget Bundles.
    //
    public static final String EXTRA_WIDGET_LIST = "com.streaming.intent.extra.WIDGET_LIST";

    // EXTRA_WIDGET extra is a Bundle containing the current Widget Bundle.
    //
    public static final String EXTRA_WIDGET = "com.streaming.intent.extra.WIDGET";


    private static final String TAG = "MainActivity";

    /**
     * 15 * 1024 * 1024 = 15728640 bytes, computed in int, which fits well below the int limit.
     */
    private static final long HTTP_CACHE_SIZE = 15 * 1024 * 1024; // 15 MB

    /**
     * All of these keys live in the preferences file named TAG. Renaming TAG or any key loses the
     * values saved by earlier launches.
     */
    private static final String PREFS_APPCONFIG_CONTENT_STR = "AppConfigFileContent",
                                PREFS_LAST_STATION_ID = "LastStationId",
                                PREFS_USER_DISPLAY_NAME = "CurrentUserDisplayName",
                                PREFS_USER_IS_SIGNED_IN = "CurrentUserIsSignedIn";

    /**
     * Set only by onAppLoadingFinished or restored from saved state. It gates all handling in
     * onNewIntent.
     */
    private boolean mAppLoadingFinished;

    private static final String SAVE_APP_LOADING_FINISHED = "AppLoadingFinished",
                                SAVE_APPCONFIG = "AppConfig",
                                SAVE_STATIONBUNDLE_DEFAULT = "DefaultStationBundle",
                                SAVE_STATIONBUNDLE_SELECTED = "SelectedStationBundle",
                                SAVE_ARRAYLIST_STATIONBUNDLE = "StationBundleList";

    private LocalBroadcastManager mLocalBroadcastManager;

    private AppConfigParser mAppConfigParser;

    private LinksParser mLinksParser;

    private LornevikPlayerService mLornevikPlayerService;

    private boolean mLornevikPlayerServiceBound;


    private Bundle mAppConfig;

    private ArrayList<Bundle> mStationList;

    private Bundle mDefaultStation, mStation;

    private String mClientTimeZone;

    private BitmapCache mBitmapCache;

    private WidgetManager mWidgetManager;

    public String mCurrentUserDisplayName;
    public String mCurrentUserId;
    public boolean mUserSignedIn;

    public String mChattingForumSubjectTitle, mChattingForumSubjectDesc, mChattingForumSubjectDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force using STREAM_MUSIC type (for hardware volume control).
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initBitmapCache();

        // Init the widget manager which contains the current station's list of main screen widgets.
        //
        mWidgetManager = new WidgetManager(this,
                                           savedInstanceState);

        mWidgetManager.addOnWidgetListChangedListener(this);
        mWidgetManager.addOnWidgetSelectedListener(this);

        // Init the local broadcast manager.
        //
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Bind to the player service.
        //
        bindLornevikPlayerService();

        // Initialize this activity.
        //
        if(savedInstanceState == null) {

            // Start the player service.
            //
            startService(new Intent(getApplicationContext(), LornevikPlayerService.class));

            // Create the HTTP cache.
            //
            installHttpResponseCache();

            // Fetch the application configuration file.
            //
            parseAppConfigAsync();
        }

        // Restore activity state from the saved state bundle.
        //
        else {
            // On recreation the config is not fetched again, the service is not restarted and the
            // HTTP cache is not reinstalled. State comes only from these keys, which must match
            // those used when saving.
            mAppLoadingFinished = savedInstanceState.getBoolean(SAVE_APP_LOADING_FINISHED);
            mAppConfig = savedInstanceState.getBundle(SAVE_APPCONFIG);
            mDefaultStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_DEFAULT);
            mStation = savedInstanceState.getBundle(SAVE_STATIONBUNDLE_SELECTED);
            mStationList = savedInstanceState.getParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE);
        }

        // Subscribe to global Firebase push notifications.
        //
        FirebaseMessaging.getInstance().subscribeToTopic("news");

        // Report the app start to Google Analytics.
        //
        GoogleAnalyticsUtil.sendAppStarting(this);

        // Fetch the Firebase Remote Config.
        //
        syncFirebaseRemoteConfig();

        restoreChattingForumData(this);

        // The window pans to keep the focused input visible instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_APP_LOADING_FINISHED, mAppLoadingFinished);
        outState.putBundle(SAVE_APPCONFIG, mAppConfig);
        outState.putBundle(SAVE_STATIONBUNDLE_DEFAULT, mDefaultStation);
        outState.putBundle(SAVE_STATIONBUNDLE_SELECTED, mStation);
        outState.putParcelableArrayList(SAVE_ARRAYLIST_STATIONBUNDLE, mStationList);
        mWidgetManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents that arrive before loading finishes are dropped here. onNewIntent never calls
        // setIntent, so onAppLoadingFinished still sees only the launch intent, and anything
        // delivered in between is lost.
        if (isAppLoadingFinished()) {
            String action = intent.getAction();

            // ACTION_MAIN and ACTION_FAV_PROGRAM cause no action here.
            if (!action.equals(Intent.ACTION_MAIN) && !action.equals(ACTION_FAV_PROGRAM))
            {
                // launched from push notification tapping.
                if (action.equals(MainActivity.ACTION_PUSH_NOTIFICATION)) {
                    // Handled like a Twitter alert, but without requiring the message extra.
                    onTwitterAlertIntent();
                }

                else if (action.equals(ACTION_ALERT_TWITTER)) {
                    if (intent.getStringExtra(EXTRA_TWITTER_MESSAGE) != null) {
                        onTwitterAlertIntent();
                    }
                }

                // Alarm fired: start playing the station.
                //
                else if (action.equals(ACTION_ALARM)) {
                    // The current station is sent to the service before the subclass handles the
                    // alarm.
                    playStation();
                    onAlarmExecutedIntent();
                    GoogleAnalyticsUtil.sendAlarmFireUpEvent(this,
                            AlarmService.getAlarmTimestamp(this));
                }

                else if (action.equals(Intent.ACTION_VIEW)) {

                    String mainActivityStationId;
                    if (mStation == null) {
                        mainActivityStationId = null;
                    }
                    else {
                        mainActivityStationId = mStation.getString("Id");
                    }

                    // Extras take priority. An absent or empty extra falls back to the URI query
                    // parameter.
                    String newStationId = getStringArg(intent, MainActivity.EXTRA_STATION_ID);

                    if(!TextUtils.equals(mainActivityStationId, newStationId)) {
                        selectStation(newStationId);
                    }
                }
                else if(action.equals(ACTION_TAKE_SCREENSHOTS)) {
                    onTakeScreenshotsIntent();
                }

                else {
                    // Any action not listed above is reported as a failure.
                    Assert.fail(TAG + ": Unhandled new intent action: " + action);
                }
            }
        }
    }

    public void playStation() {
        Intent i = new Intent(MainActivity.this, LornevikPlayerService.class);
        i.setAction(LornevikPlayerService.ACTION_SET_SOURCE);
        i.putExtra(LornevikPlayerService.EXTRA_STATION, getStation());
        i.putExtra(LornevikPlayerService.EXTRA_AUTO_PLAY, true);

        startService(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBottomBarIfDisplayed();
        // Sent on every resume, delivered to the running service or creating it if needed.
        Intent i = new Intent(this, LornevikPlayerService.class);
        i.setAction(LornevikPlayerService.ACTION_REGISTER_MEDIA_BUTTONS);
        startService(i);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchTouchEvent = super.dispatchTouchEvent(ev);
        // Reapplied after every touch so the navigation bar hides again once the user has revealed
        // it.
        hideBottomBarIfDisplayed();
        return dispatchTouchEvent;
    }

    /**
     * Hides the navigation bar using the sticky immersive mode.
     */
    private void hideBottomBarIfDisplayed() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onStop() {
        // Flush before super.onStop so buffered cache entries reach disk while the process may
        // still be killed afterwards.
        flushHttpResponseCache();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        saveStation();

        unbindLornevikPlayerService();

        saveChattingForumData(this);

        if(mAppConfigParser != null) {
            mAppConfigParser.release();
        }

        if(mLinksParser != null) {
            mLinksParser.release();
        }

        if(mWidgetManager != null) {
            mWidgetManager.release();
        }

        // Stop the service only on a real finish. A configuration change destroys the activity
        // without finishing it, and the started service keeps playing after unbinding.
        if(isFinishing()) {

            // Stop the player service.
            //
            stopService(new Intent(getApplicationContext(), LornevikPlayerService.class));
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Override default back behavior while the player is buffering or playing to move the task
        // to the back instead of finishing the activity.

        boolean overrideBackBehavior = false;

        if (mLornevikPlayerService != null) {
            int playerState = mLornevikPlayerService.getPlayerState();

            // Only these two player states keep the activity alive. Any other state, or no
            // connected service, uses the default back behavior.
            if (playerState == MediaPlayer.STATE_CONNECTING
                    || playerState == MediaPlayer.STATE_PLAYING) {

                overrideBackBehavior = true;
            }
        }

        if (overrideBackBehavior) {
            // With false, the task moves back only if this activity is the root of its task.
            moveTaskToBack(false);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * ***********************************************************************************************
     * BEGIN Parser.ParserListener implementation
     * ***********************************************************************************************
     */

    @SuppressWarnings("NullableProblems") // Suppress @NonNull/@Nullable problems
    @Override
    public void onParseSuccess(Parser parser) {
        // Results arriving while the activity is finishing are dropped, so no dialog or broadcast
        // comes from a dying activity.
        if(isFinishing()) {
            return;
        }

        // Results are matched by identity to the parser currently held in each field, so callbacks
        // from any other parser are ignored.
        if(parser == mAppConfigParser) {
            // This runs first so that getAppConfig() below returns the new config, whose raw text
            // is cached for the fallback in onParseFailed.
            onAppConfigParseSuccess();

            // Cache application config file.
            //
            saveAppConfigFileContent(this, getAppConfig().getString("AppConfigFileContent"));
        }

        else if(parser == mLinksParser) {
            onLinksParseSuccess();
        }
    }

    @SuppressWarnings("NullableProblems") // Suppress @NonNull/@Nullable problems
    @Override
    public void onParseFailed(Parser parser, int reason) {
        // Failures of the links parser are not handled. The station keeps whatever links it
        // already had.
        if(parser == mAppConfigParser) {
            if(isFinishing()) {
                return;
            }

            // Only this failure reason falls back to the raw config text cached by the last
            // successful parse. Any other reason, or a missing or empty cache, shows the loading
            // error dialog.
            if (reason == Parser.ERROR_DOWNLOAD_FAILED) {
                // Parse previous application config file in order to use the app configuration
                // that was parsed on previous launch (string saved during last successful launch).
                //
                String appConfigFileContent = getAppConfigFileContent(this);
                if(!TextUtils.isEmpty(appConfigFileContent)) {
                    parseSavedAppConfig(appConfigFileContent);
                    return;
                }
            }

            // Display a dialog to explain that the app loading failed.
            //
            displayLoadingErrorDialog();
        }
    }

    @SuppressWarnings("NullableProblems") // Suppress @NonNull/@Nullable problems
    @Override
    public void onParseCancelled(Parser parser) {

    }

    /**
     * ***********************************************************************************************
     * END Parser.ParserListener implementation
     * ***********************************************************************************************
     */

    private static void saveAppConfigFileContent(Context context,
                                                 String appConfigFileContent) {

        // Null or empty content is never stored, so an earlier cached config survives.
        if(!TextUtils.isEmpty(appConfigFileContent)) {
            SharedPreferences.Editor preferencesEditor =
                    context
                            .getSharedPreferences(TAG, Context.MODE_PRIVATE)
                            .edit();

            preferencesEditor.putString(PREFS_APPCONFIG_CONTENT_STR, appConfigFileContent);
            preferencesEditor.apply();
        }
    }

    public static String getAppConfigFileContent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // This is null when no config was ever cached.
        String appConfigFileContent = preferences.getString(PREFS_APPCONFIG_CONTENT_STR, null);

        return appConfigFileContent;
    }

    private void saveChattingForumData(Context context) {
        SharedPreferences.Editor preferencesEditor =
                context
                        .getSharedPreferences(TAG, Context.MODE_PRIVATE)
                        .edit();

        // A null display name removes the key. Only the name and the sign-in flag persist, and
        // mCurrentUserId is not saved.
        preferencesEditor.putString(PREFS_USER_DISPLAY_NAME, mCurrentUserDisplayName);
        preferencesEditor.putBoolean(PREFS_USER_IS_SIGNED_IN, mUserSignedIn);
        preferencesEditor.apply();
    }

    private void restoreChattingForumData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        mCurrentUserDisplayName = preferences.getString(PREFS_USER_DISPLAY_NAME, null);
        mUserSignedIn = preferences.getBoolean(PREFS_USER_IS_SIGNED_IN, false);
    }

    public String getTwitterUsername() {
        return mStation == null ? null : mStation.getString("TwitterUsername");
    }

    public void updateClientTimeZone (String timeZone) {
        // Only the first time zone counts. The reminder service starts on every call, so that a
        // starred or un-starred program reaches the reminders.
        if (mClientTimeZone == null) {
            mClientTimeZone = timeZone;
        }
        startProgramReminderService(mClientTimeZone);
    }

    public Bundle getAppConfig() {
        return this.mAppConfig;
    }

    protected boolean isAppLoadingFinished() {
        return mAppLoadingFinished;
    }

    private void parseAppConfigAsync() {
        mAppConfigParser = new AppConfigParser(this);
        mAppConfigParser.setParserListener(this);
        mAppConfigParser.setUrl(getAppConfigUrl());
        mAppConfigParser.parseAsync();
    }

    private void parseSavedAppConfig(String appConfigFileContent) {
        if (!TextUtils.isEmpty(appConfigFileContent)) {
            // Parse the application configuration file.
            //
            mAppConfigParser = new AppConfigParser(this);
            mAppConfigParser.setParserListener(this);
            mAppConfigParser.setStringToParse(appConfigFileContent);
            mAppConfigParser.parseAsync();
        }
    }

    private void onAppConfigParseSuccess() {
        mAppConfig = mAppConfigParser.getAppConfig();

        // Broadcast the new app config.
        //
        broadcastAppConfigChanged();

        // Precedence is replaced app, then forced uninstall, then outdated version, then the main
        // UI. Only the last branch loads stations and reaches onAppLoadingFinished. In the other
        // branches mAppLoadingFinished stays false, so onNewIntent ignores every intent.
        if (this.mAppConfig.getString("AppReplaced") != null) {
            displayAppReplacedDialog();
        }
        // Verify if the application needs to be uninstalled.
        //
        else if(this.mAppConfig.getBoolean("ForceAppUninstall")) {
            displayUninstallAppDialog();
        }
        // Verify if the application version needs to be updated.
        //
        else if(!UpdateAppDialog.isAppUpToDate(this)) {
            displayUpdateAppDialog();
        }
        // Continue loading the app.
        //
        else {
            displayMainUi();
        }

        mChattingForumSubjectTitle = FirebaseRemoteConfig.getInstance().getString("forum_subject_title");
        mChattingForumSubjectDesc = FirebaseRemoteConfig.getInstance().getString("forum_subject_description");
        mChattingForumSubjectDate = FirebaseRemoteConfig.getInstance().getString("forum_subject_date");
    }


    private void syncFirebaseRemoteConfig() {
        // fetch() runs asynchronously, so activateFetched() here applies values from an earlier
        // completed fetch. This fetch's values take effect at the next call, which
        // onLinksParseSuccess also makes.
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private void onLinksParseSuccess() {
        ArrayList<Bundle> linkList = mLinksParser.getLinkList();
        // mStation is usually the same Bundle object held in mStationList, so the parsed links are
        // also written into that list entry. The station is modified in place, not replaced.
        this.mStation.putParcelableArrayList("Links", linkList);
        ArrayList<Bundle> contactList = mLinksParser.getContactList();
        this.mStation.putParcelableArrayList("ContactLinks", contactList);
        broadcastStationUpdated();
        syncFirebaseRemoteConfig();
    }

    private void displayLoadingErrorDialog() {
        AppLoadingErrorDialog dialog = new AppLoadingErrorDialog();
        dialog.setCancelable(false);

        try {
            dialog.show(getSupportFragmentManager(), "AppLoadingErrorDialog");
        }
        catch (Exception e) {
        }
    }

    private void displayAppReplacedDialog() {

        // Take the new package name from app config
        String appNewPackage = this.mAppConfig.getString("AppReplaced");
        Bundle bundle = new Bundle();
        bundle.putString("NewPackage", appNewPackage);

        AppReplacedDialog dialog = new AppReplacedDialog();
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "AppMovedDialog");
    }

    private void displayUninstallAppDialog() {
        UninstallAppDialog dialog = new UninstallAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UninstallAppDialog");
    }

    private void displayUpdateAppDialog() {
        UpdateAppDialog dialog = new UpdateAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UpdateAppDialog");
    }

    private void displayMainUi() {
        mDefaultStation = mAppConfig.getBundle("DefaultStation");
        mStationList = mAppConfig.getParcelableArrayList("Stations");

        broadcastStationListChanged();
        selectFirstStation();

        // Call onAppLoadingFinished() on the next message loop iteration.
        //
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                // The broadcasts sent above are delivered asynchronously on the main thread.
                // Posting puts this call after them in the queue, so receivers learn the station
                // list and selection before loading is reported finished.
                onAppLoadingFinished();
            }
        });
    }

    /**
     * Broadcasts an 'application config changed' global local broadcast.
     */
    private void broadcastAppConfigChanged() {
        Intent i = new Intent(ACTION_APP_CONFIG_CHANGED);
        // The copy is shallow. Top-level keys added to mAppConfig later don't show up for
        // receivers, but nested Bundles and lists are still shared.
        i.putExtra(EXTRA_APP_CONFIG, new Bundle(this.mAppConfig));
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private static String getStringArg(Intent intent,
                                       String name) {

        Bundle bundle = intent.getExtras();
        String arg;

        // Get activity extra of given name.
        //
        if(bundle != null) {
            arg = bundle.getString(name);

            if (!TextUtils.isEmpty(arg)) {
                return arg;
            }
        }

        // Get URI parameter of given name (for browsable intent filters).
        //
        Uri data = intent.getData();

        if(data != null) {
            // This is null when the URI lacks the parameter. For a non-hierarchical URI,
            // getQueryParameter throws UnsupportedOperationException.
            arg = data.getQueryParameter(name);
            return arg;
        }

        return null;
    }

    /**
     * Creates the HTTP cache.
     */
    private void installHttpResponseCache() {
        File httpCacheDir = new File(getCacheDir(), "http");

        try {
            // On failure the app continues without an HTTP cache, and the failure is only
            // reported.
            HttpResponseCache.install(httpCacheDir, HTTP_CACHE_SIZE);
        }
        catch (IOException e) {
            Assert.fail(TAG, e);
        }
    }

    /**
     * Flushes the HTTP cache.
     */
    private void flushHttpResponseCache() {
        // This is null when no cache is installed, for example after installation failed.
        HttpResponseCache cache = HttpResponseCache.getInstalled();

        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Inits the bitmap cache.
     */
    @SuppressWarnings("ConstantConditions")
    private void initBitmapCache() {

        int cacheSize;

        // The fragment outlives recreation of the activity. An existing cache on it is reused,
        // otherwise a new one is stored on it for the next lookup.
        BitmapCacheFragment fragment = BitmapCacheFragment.findOrCreateRetainFragment(getSupportFragmentManager());

        mBitmapCache = fragment.mRetainedCache;
        // Example: a 256 MB heap limit gives cacheSize 33554432 (32 MB). The int cast overflows
        // only when maxMemory exceeds 16 GiB.
        if (mBitmapCache == null) {

            // Use 1/8th of the available memory for the memory cache.
            //
            cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8L);

            // Store the retained cache.
            //
            mBitmapCache = new BitmapCache(cacheSize);
            fragment.mRetainedCache = mBitmapCache;
        }
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    public Bundle getStation() {
        return mStation;
    }

    public Bundle getDefaultStation() {
        return mDefaultStation;
    }

    public ArrayList<Bundle> getStationList() {
        return mStationList;
    }

    public int getStationCount() {
        return mStationList == null ? 0 : mStationList.size();
    }

    /**
     * Gets the station bundle of the specified id from the stations list.
     *
     * @param stationId  Id of the station to select.
     * @return The station bundle if found or null otherwise.
     */
    public Bundle getStationFromId(String stationId) {
        Bundle station;

        // A null or empty id never matches and yields null.
        if(mStationList != null && !TextUtils.isEmpty(stationId)) {
            for (Bundle s : mStationList) {

                if (s.getString("Id").equals(stationId)) {
                    station = s;
                    return station;
                }
            }
        }

        return null;
    }

    public Bundle getStationAtIdx(int idx) {
        if (mStationList != null && (idx >= 0 && idx < mStationList.size())) {
            return mStationList.get(idx);
        }

        return null;
    }

    public void selectStation(String stationId) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        Bundle station = getStationFromId(stationId);
        selectStation(station);
    }

    private void selectFirstStation() {
        Bundle firstStation = getFirstStation();
        selectStation(firstStation);
    }

    protected void onAppLoadingFinished() {
        mAppLoadingFinished = true;

        // Process intent actions received before the app was loaded.
        //
        String intentAction = getIntent().getAction();

        // getIntent() still returns the launch intent, because onNewIntent never replaces it.
        // Actions arriving after launch are handled in onNewIntent instead, and only once this
        // flag is set.
        if(intentAction.equals(ACTION_ALARM)) {
            onAlarmExecutedIntent();
        }
        else if(intentAction.equals(ACTION_TAKE_SCREENSHOTS)) {
            onTakeScreenshotsIntent();
        }

        else if(intentAction.equals(Intent.ACTION_MAIN)
                || intentAction.equals(Intent.ACTION_VIEW)
                || intentAction.equals(ACTION_FAV_PROGRAM)) {

            // No action.
            //
        }
        else if(intentAction.equals(MainActivity.ACTION_PUSH_NOTIFICATION)) {
            onTwitterAlertIntent();
        }
        else if(intentAction.equals(MainActivity.ACTION_ALERT_TWITTER)) {
            if (getIntent().getStringExtra(EXTRA_TWITTER_MESSAGE) != null) {
                onTwitterAlertIntent();
            }
        }
        else {
            Assert.failUnhandledValue(TAG, intentAction);
        }
    }

    protected void selectStation(@Nullable Bundle station) {

        // Substitute null station with default station
        //
        if(station == null) {
            station = mDefaultStation;
        }

        // Links parsing, skin, widget list and the change broadcast run only when the station
        // really changes. Playback and startup widget selection below run on every call.
        if (!StationBundle.equals(mStation, station)) {
            mStation = station;

            // Parse the station's list of links.
            //
            parseLinksAsync(mStation);

            ((StreamingApp) (getApplicationContext())).setStationSkin(mStation);

            // Set the current station's list of main screen widgets.
            //
            ArrayList<Bundle> widgetList = createWidgetList();

            // The following statement will trigger a OnWidgetListChangedListener event which will
            // broadcast a ACTION_WIDGET_LIST_CHANGED message.
            //
            mWidgetManager.setWidgetList(widgetList);

            broadcastStationChanged();
        }

        // Auto-start the station once the player service is connected.
        //
        if (StationBundle.isPlayable(station) && mLornevikPlayerService != null) {
            // No play request is sent while the player service is not connected yet. The binding
            // in onCreate completes asynchronously.
            playStation();
        }

        // The selected widget resets to the station's startup widget on every call, even when the
        // station is unchanged.
        final Class<? extends Widget> startupWidgetClass = getFirstStationWidget(mStation);
        final String startupWidgetName = startupWidgetClass.getName();

        mWidgetManager.selectWidgetByClassName(startupWidgetName);
    }


    /**
     * Gets, from the stations arraylist, the first station to be selected at the startup of the app.
     *
     * Determines the first station to select using, in the following order:
     *
     * <ul>
     *     <li>the only station, if there is just one</li>
     *     <li>the station in the intent extra</li>
     *     <li>the last station selected by the user (from user preferences)</li>
     *     <li>the default station</li>
     * </ul>
     *
     * @return The first station found, or null if none found.
     */
    private Bundle getFirstStation() {
        Bundle station;

        // Select station if there is only one available.
        //
        if(getStationCount() == 1) {
            station = getStationList().get(0);
            return station;
        }
        else {
            // Get station id stored in the intent URI or in the intent extra.
            //
            String stationId = getStringArg(getIntent(), MainActivity.EXTRA_STATION_ID);

            station = getStationFromId(stationId);
            if (station != null) {
                return station;
            }
            else {
                station = getSavedStation();
                if (station != null) {
                    return station;
                }
                else {
                    station = mDefaultStation;
                    return station;
                }
            }
        }
    }

    /**
     * Gets the station's station bundle from the shared preferences file.
     * Returns null if it is not found.
     *
     * @return The station fetched from the shared preferences file, or null if not found.
     */
    private Bundle getSavedStation() {
        Bundle station;

        SharedPreferences prefs = getSharedPreferences(MainActivity.TAG, Context.MODE_PRIVATE);
        String stationId = prefs.getString(PREFS_LAST_STATION_ID, null);

        // A saved id that is no longer in the list also yields null, so the caller falls back to
        // the default station.
        if(stationId != null) {
            station = getStationFromId(stationId);
            return station;
        }
        else {
            return null;
        }
    }

    /**
     * Stores the current station in a shared preference file for retrieving it on next app launch.
     * If the station is null, it removes the previously stored station.
     */
    private void saveStation() {
        String stationId = mStation == null ? null : mStation.getString("Id");

        SharedPreferences prefs = getSharedPreferences(MainActivity.TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = prefs.edit();

        preferencesEditor.putString(PREFS_LAST_STATION_ID, stationId);
        preferencesEditor.apply();
    }

    private void parseLinksAsync(Bundle station) {
        // One parser is created and reused for every station. Each selection only changes the URL
        // and starts a new parse.
        if(mLinksParser == null) {
            mLinksParser = new LinksParser(this);
            mLinksParser.setParserListener(this);
        }

        String url = station.getString("LinksUrl");

        mLinksParser.setUrl(url);
        mLinksParser.parseAsync();
    }

    private void broadcastStationListChanged() {
        Intent i = new Intent(ACTION_STATION_LIST_CHANGED);
        i.putExtra(EXTRA_STATION_LIST, mStationList);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastStationChanged() {
        Intent i = new Intent(ACTION_STATION_CHANGED);
        // This is a shallow copy of the current station, sent when the selection changes.
        i.putExtra(EXTRA_STATION, new Bundle(mStation));
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastStationUpdated() {
        Intent i = new Intent(ACTION_STATION_UPDATED);
        // This is sent when the contents of the current station change, such as newly parsed
        // links, rather than the selection.
        i.putExtra(EXTRA_STATION, new Bundle(mStation));
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * ***********************************************************************************************
     * BEGIN WidgetManager.OnWidgetListChangedListener implementation
     * ***********************************************************************************************
     */

    @Override
    public void onWidgetListChanged(@SuppressWarnings("UnusedParameters") WidgetManager widgetManager,
                                    @SuppressWarnings("UnusedParameters") ArrayList<Bundle> widgetList) {

        broadcastWidgetListChanged();
    }

    /**
     * ***********************************************************************************************
     * END WidgetManager.OnWidgetListChangedListener implementation
     * ***********************************************************************************************
     */

    /**
     * ***********************************************************************************************
     * BEGIN WidgetManager.OnWidgetSelectedListener implementation
     * ***********************************************************************************************
     */

    @Override
    public void onWidgetSelected(WidgetManager widgetManager,
                                 Bundle widget,
                                 int position) {

        broadcastWidgetChanged();
    }

    /**
     * ***********************************************************************************************
     * END WidgetManager.OnWidgetSelectedListener implementation
     * ***********************************************************************************************
     */

    public void onStationUpdatedExternally(Bundle station) {
        // The station is replaced without a StationBundle.equals check. Links are not reparsed and
        // widgets are not rebuilt. Both broadcasts are sent.
        this.mStation = station;
        broadcastStationChanged();
        broadcastStationUpdated();
    }

    public WidgetManager getWidgetManager() {
        return mWidgetManager;
    }

    /**
     * Creates and retrieves the newly created widget list.
     *
     * @return The newly created widget list.
     */
    private ArrayList<Bundle> createWidgetList() {
        // Widget order is app widgets, then station widgets, then others. Null lists are skipped.
        ArrayList<Bundle> widgetList = new ArrayList<>();
        ArrayList<Bundle> tmpWidgetList;

        tmpWidgetList = getAppWidgetList();
        if(tmpWidgetList != null) {
            widgetList.addAll(tmpWidgetList);
        }

        // Content widgets depend on the station.
        //
        tmpWidgetList = getStationWidgetList();
        if(tmpWidgetList != null) {
            widgetList.addAll(tmpWidgetList);
        }

        tmpWidgetList = getOtherWidgetList();
        if(tmpWidgetList != null) {
            widgetList.addAll(tmpWidgetList);
        }

        return widgetList;
    }

    protected abstract void onAlarmExecutedIntent();

    protected abstract void startProgramReminderService(String timeZone);

    protected abstract void onTwitterAlertIntent();

    protected abstract void playStationFromUi();

    protected abstract void onCustomNotificationIntent(Intent intent);

    public abstract ArrayList<Bundle> getAppWidgetList();

    public abstract ArrayList<Bundle> getStationWidgetList();

    public abstract ArrayList<Bundle> getOtherWidgetList();

    protected abstract void onTakeScreenshotsIntent();

    protected abstract String getAppConfigUrl();

    protected abstract Class<? extends Widget> getFirstStationWidget(@NonNull Bundle stationBundle);

    private void broadcastWidgetListChanged() {
        Intent i = new Intent(ACTION_WIDGET_LIST_CHANGED);
        i.putExtra(EXTRA_WIDGET_LIST, mWidgetManager.getWidgetList());
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void broadcastWidgetChanged() {
        Intent i = new Intent(ACTION_WIDGET_CHANGED);
        i.putExtra(EXTRA_WIDGET, mWidgetManager.getSelectedWidget());
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void bindLornevikPlayerService() {
        Intent i = new Intent(this, LornevikPlayerService.class);
        bindService(i, mLornevikPlayerConnection, BIND_AUTO_CREATE);
    }

    private void unbindLornevikPlayerService() {
        // unbindService runs only after onServiceConnected has set the flag.
        if(mLornevikPlayerServiceBound) {
            unbindService(mLornevikPlayerConnection);
            mLornevikPlayerServiceBound = false;
        }
    }

    private ServiceConnection mLornevikPlayerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // This cast holds only for the in-process service returning its LocalBinder.
            LornevikPlayerService.LocalBinder binder = (LornevikPlayerService.LocalBinder) service;

            MainActivity.this.mLornevikPlayerService = binder.getService();
            MainActivity.this.mLornevikPlayerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Until reconnection, onBackPressed and selectStation behave as if no player exists.
            MainActivity.this.mLornevikPlayerServiceBound = false;
            MainActivity.this.mLornevikPlayerService = null;
        }
    };
}
