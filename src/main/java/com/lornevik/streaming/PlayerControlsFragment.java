package com.lornevik.streaming;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevik.streaming.app.MainActivity;
import com.lornevik.streaming.media.MediaPlayer;
import com.lornevik.streaming.media.MediaViewHolder;
import com.lornevik.streaming.media.PlayerViewHolder;
import com.lornevik.streaming.station.StationBundle;
import com.lornevik.streaming.station.StationViewHolder;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.viewholder.ViewHolder;

/**
 * A {@link PlayerControlsFragment} controls the LorneVik player (playback and seek).
 * It also listen to the player state changes and the station changes so it can always be
 * in sync with what is playing.
 */
public abstract class PlayerControlsFragment extends BundleFragment
        implements SeekBar.OnSeekBarChangeListener {
    protected static final String TAG = "PlayerControlsFragment";

    /**
     * Used only as the message "what" for position ticks, so removeMessages can cancel exactly
     * these messages.
     */
    private static final int POSITION_UPDATE_TICK = 6478;

    private Chronometer mListeningTime;
    private View mContainer;
    private View mPlaybackButton;
    private View mSeekView;
    private View mSeekToButton;
    private TextView mDurationTextView;
    private TextView mPositionTextView;
    private SeekBar mSeekBar;
    private MediaViewHolder mMediaViewHolder;
    private StationViewHolder mStationViewHolder;
    private LocalBroadcastManager mLocalBroadcastManager;
    private boolean mPositionPollingRunning;
    private boolean mPlayerServiceBound;
    private boolean mSeekable;
    private boolean mSeekBarSeeking;

    private final StringBuilder mStringBuffer = new StringBuilder(8);

    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The container starts INVISIBLE in onViewCreated and is shown on the first broadcast
            // of any of the filtered actions.
            if (mContainer != null && mContainer.getVisibility() != View.VISIBLE) {
                mContainer.setVisibility(View.VISIBLE);
            }

            // podcasts are the only streams that are seekable
            Bundle podcast = intent.getBundleExtra(LornevikPlayerService.EXTRA_PODCAST);
            // Recomputed from the broadcasts that name the source before dispatching on the
            // action, so each branch below sees seekability from this intent.
            if (intent.hasExtra(LornevikPlayerService.EXTRA_PODCAST) || intent.hasExtra(LornevikPlayerService.EXTRA_STATION)) {
                mSeekable = podcast != null;
            }

            String action = intent.getAction();
            if (LornevikPlayerService.ACTION_DISPLAY_INFO_CHANGED.equals(action)) {
                Bundle displayInfo = intent.getBundleExtra(LornevikPlayerService.EXTRA_INFO);
                setPlayerDisplayInfo(displayInfo);
            } else if (LornevikPlayerService.ACTION_ON_PLAYER_INFO.equals(action)) {
                int type = intent.getIntExtra(LornevikPlayerService.EXTRA_INFO, 0);
                int extra = intent.getIntExtra(LornevikPlayerService.EXTRA_INFO_EXTRA, 0);
                onPlayerInfo(type, extra);
            } else if (LornevikPlayerService.ACTION_PLAYER_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(LornevikPlayerService.EXTRA_PLAYER_STATE, 0);

                // The error extra is read only for STATE_ERROR; every other state just refreshes
                // polling.
                if (state == MediaPlayer.STATE_ERROR) {
                    int error = intent.getIntExtra(LornevikPlayerService.EXTRA_ERROR_CODE, 0);
                    onPlayerError(error);
                }

                updatePositionPolling(mSeekable);
            }
            else if (LornevikPlayerService.ACTION_SEEKABLE_CHANGED.equals(action)) {
                onPlayerSeekableChanged(intent);
            } else if (LornevikPlayerService.ACTION_SOURCE_CHANGED.equals(action)) {
                updateSeekVisibility();
                updatePlaybackButtonState();
            }
            else {
                // Every action added to PLAYER_RECEIVER_FILTER in the constructor needs a branch
                // here, or it ends up in this assertion.
                Assert.failUnhandledValue(TAG, action);
            }
        }
    };

    /**
     * Re-posts itself every 500 ms while mPositionPollingRunning is set. Clearing the flag lets at
     * most one pending tick run as a no-op.
     */
    private final Handler mPositionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mPositionPollingRunning) {
                updateSeekUi();
                sendMessageDelayed(Message.obtain(this, POSITION_UPDATE_TICK), 500);
            }
        }
    };

    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only if the service returns a LornevikPlayerService.LocalBinder from
            // onBind.
            LornevikPlayerService.LocalBinder binder = (LornevikPlayerService.LocalBinder) service;
            mLornevikPlayerService = binder.getService();
            mPlayerServiceBound = true;

            Bundle bundle = mLornevikPlayerService == null ? null
                    : mLornevikPlayerService.getDisplayedInfo();

            // Display info is set first, so the button, seek views and polling refresh against the
            // newly bound service.
            setPlayerDisplayInfo(bundle);
            updatePlaybackButtonState();
            updateSeekVisibility();
            updatePositionPolling(mSeekable);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is cleared first, so the refresh calls below see no service.
            // Polling then stops because mPlayerServiceBound is false.
            mPlayerServiceBound = false;
            mLornevikPlayerService = null;

            setPlayerDisplayInfo(null);
            updatePlaybackButtonState();
            updateSeekVisibility();
            updatePositionPolling(mSeekable);
        }
    };

    /**
     * Instance field filled in the constructor. Its action list must stay in step with the
     * branches in mPlayerReceiver.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    /**
     * Reference to the current player service that has been bound.
     */
    private LornevikPlayerService mLornevikPlayerService;

    public PlayerControlsFragment() {
        // intent filter for the player local broadcast manager
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_DISPLAY_INFO_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_ON_PLAYER_INFO);
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_PLAYER_STATE_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_SOURCE_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_SEEKABLE_CHANGED);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContainer = view;
        mContainer.setVisibility(View.INVISIBLE);

        mDurationTextView = view.findViewById(R.id.streaming_playerViewHolder_textView_duration);
        mPositionTextView = view.findViewById(R.id.streaming_playerViewHolder_textView_position);
        mSeekView = view.findViewById(R.id.streaming_playerViewHolder_view_seek);
        mMediaViewHolder = new MediaViewHolder(view, false);
        mStationViewHolder = new StationViewHolder(view);

        mListeningTime = view.findViewById(R.id.streaming_player_textView_time);
        if (mListeningTime != null) {
            // A base of now makes the chronometer read zero until it is started.
            mListeningTime.setBase(SystemClock.elapsedRealtime());
        }

        mPlaybackButton = view.findViewById(R.id.streaming_playerViewHolder_button_playback);
        if (mPlaybackButton != null) {
            updatePlaybackButtonState();
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlaybackButtonClick(v);
                }
            });
        }

        mSeekToButton = view.findViewById(R.id.streaming_player_button_seekto);
        if (mSeekToButton != null) {
            // Stays disabled until an ACTION_SEEKABLE_CHANGED broadcast reports a seekable stream.
            mSeekToButton.setEnabled(false);
            mSeekToButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSeekToButtonClick();
                }
            });
        }

        mSeekBar = view.findViewById(R.id.streaming_playerViewHolder_seekBar);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Obtained here so it is ready before onStart registers the receiver.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // get the current displayed player info
        bindPlayerService();

        // update the displayed info with the new bundle
        mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
    }

    @Override
    public void onStop() {
        // Reverses onStart: unbinds, stops the position polling that onServiceConnected starts
        // again, then unregisters the receiver. Each start and stop pair must stay balanced.
        unbindPlayerService();
        updatePositionPolling(mSeekable);

        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Views are nulled so that late broadcasts or handler ticks fall through the null checks
        // instead of touching a destroyed view.
        mDurationTextView = null;
        mPlaybackButton = null;
        mPositionTextView = null;
        mSeekBar = null;
        mSeekView = null;

        if (mMediaViewHolder != null) {
            mMediaViewHolder.release();
            mMediaViewHolder = null;
        }
        if (mStationViewHolder != null) {
            mStationViewHolder.release();
            mStationViewHolder = null;
        }
        mPlaybackButton = null;
        mContainer = null;

        super.onDestroyView();
    }

    // region seekbar callbacks
    @Override
    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
        // Only user drags seek. The flag keeps updateSeekUi from overwriting the thumb while the
        // finger is down. A seek is sent for every progress step during the drag.
        if (fromUser && mLornevikPlayerService != null) {
            mSeekBarSeeking = true;
            mLornevikPlayerService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ends the drag so polling updates the bar again.
        mSeekBarSeeking = false;
        seekBar.requestLayout();
    }
    // endregion

    /**
     * Callback method called when {@link #mSeekToButton} is clicked.
     */
    private void onSeekToButtonClick() {
        mLornevikPlayerService.seekToFifteenSecondsBack();
        if (mListeningTime != null) {
            // readjust and repair the listening time timer.
            long currentElapsed = SystemClock.elapsedRealtime() - mListeningTime.getBase() - 15000;

            mListeningTime.stop();
            mListeningTime.setBase(SystemClock.elapsedRealtime() - currentElapsed);
            mListeningTime.start();
        }
    }

    /**
     * Callback method called when the {@link LornevikPlayerService} reports that the stream
     * became seekable or not seekable.
     *
     * @param intent The intent received.
     */
    private void onPlayerSeekableChanged(Intent intent) {
        boolean isSeekable = intent.getBooleanExtra(LornevikPlayerService.EXTRA_SEEKABLE, false);
        if (mSeekToButton != null) {
            mSeekToButton.setEnabled(isSeekable);
            // Made visible on any seekable-change broadcast; only its enabled state follows the
            // extra.
            mSeekToButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the station views, the playback button and the default cover art with a new
     * station bundle.
     * @param bundle    The new bundle to be displayed
     */
    private void onStationUpdated(Bundle bundle) {
        if (mStationViewHolder != null) {
            mStationViewHolder.update(bundle);
        }

        if (bundle != null) {
            if (mPlaybackButton != null) {
                boolean isPlayable = StationBundle.isPlayable(bundle);
                mPlaybackButton.setEnabled(isPlayable);
            }

            if (mMediaViewHolder != null) {
                Bundle defaultCoverArt = bundle.getBundle("DefaultCoverArt");
                mMediaViewHolder.setDefaultCoverArt(defaultCoverArt);
            }
        }
    }

    private void onPlayerInfo(int type, int extra) {
        // 273 re-evaluates polling and seek visibility, 272 refreshes the bar, and
        // INFO_SEEK_COMPLETE clears the seeking flag before refreshing, so the bar follows the
        // player again.
        if (type == 273) {
            updatePositionPolling(mSeekable);
            updateSeekVisibility();
        } else if (type == 272) {
            updateSeekUi();
            updateSeekVisibility();
        } else if (type == MediaPlayer.INFO_SEEK_COMPLETE) {
            mSeekBarSeeking = false;
            updateSeekUi();
        }
    }

    private void onPlaybackButtonClick(View view) {
        if (mLornevikPlayerService != null) {
            // The button toggles. It plays when the player state allows play, otherwise it pauses.
            // Podcast and station playback are routed by whether the service has a podcast.
            if (MediaPlayer.isPlayValidInState(mLornevikPlayerService.getPlayerState())) {
                if (mLornevikPlayerService.getPodcast() != null) {
                    startPodcastPlayback();
                } else {
                    startStationPlayback();
                }
            } else {
                pausePlayback();
            }
        }
    }

    /**
     * Show or hide the seek UI elements depending on whether the stream is seekable.
     */
    private void updateSeekVisibility() {
        // Without a bound service the current visibility is left unchanged.
        if (mSeekView != null && mLornevikPlayerService != null) {
            int visibility = mSeekable ? View.VISIBLE : View.GONE;

            mSeekView.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                updateSeekBarStyle();
            }
        }
    }

    private void updatePlaybackButtonState() {
        if (mPlaybackButton != null) {
            // Enabled exactly while a service is bound.
            mPlaybackButton.setEnabled(mLornevikPlayerService != null);
        }
    }

    private void updateSeekUi() {
        // Skipped during a user drag and for non-seekable streams.
        if (!mSeekBarSeeking && mSeekable) {
            int duration = 0;
            int position = 0;
            if (mLornevikPlayerService != null) {
                duration = mLornevikPlayerService.getDuration();
                position = mLornevikPlayerService.getPosition();
            }

            if (mSeekBar != null) {
                updateSeekBarStyle();
                // Max is set before progress because setProgress clamps to the current max. A
                // position beyond the old max would otherwise be cut short.
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(position);
            }
            if (mDurationTextView != null) {
                // Duration and position are in milliseconds and formatElapsedTime takes seconds.
                // For example, 125400 ms gives 125 s, shown as "2:05". The shared builder is
                // reused instead of allocating on each tick.
                String time = DateUtils.formatElapsedTime(mStringBuffer, duration / 1000);
                mDurationTextView.setText(time);
            }
            if (mPositionTextView != null) {
                String time = DateUtils.formatElapsedTime(mStringBuffer, position / 1000);
                mPositionTextView.setText(time);
            }
        }
    }

    private void updateSeekBarStyle() {
        // Requires the hosting activity to be a MainActivity.
        Bundle station = ((MainActivity) getActivity()).getStation();
        if (station != null) {
            // update seek bar color
            int seekbarColor = station.getInt("PrimaryColor", -1);
            // -1 means "no color", so a PrimaryColor whose int is -1 (opaque white) is never
            // applied. SRC_IN tints while keeping the drawable's alpha shape.
            if (seekbarColor != -1) {
                mSeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(seekbarColor, PorterDuff.Mode.SRC_IN));
                mSeekBar.getThumb().setColorFilter(seekbarColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updatePositionPolling(boolean seekable) {
        int playerState = mLornevikPlayerService != null ? mLornevikPlayerService.getPlayerState() : 0;
        boolean isPlaying = playerState == MediaPlayer.STATE_PLAYING;
        boolean pollPosition = mPlayerServiceBound && seekable && isPlaying;

        // Acts only when the wanted polling state differs from the current one, so repeated
        // broadcasts never queue duplicate tick chains. The bar is refreshed at once, and the
        // first tick follows after 500 ms.
        if (seekable) {
            if (pollPosition != mPositionPollingRunning) {
                mSeekBarSeeking = false;
                mPositionPollingRunning = pollPosition;
                updateSeekUi();

                if (pollPosition) {
                    mPositionHandler.sendMessageDelayed(Message.obtain(mPositionHandler, POSITION_UPDATE_TICK), 500);
                } else {
                    mPositionHandler.removeMessages(POSITION_UPDATE_TICK);
                }
            }
        } else {
            // Non-seekable streams show a listening-time chronometer instead of the seek bar.
            // While playing, the seek-to button keeps whatever state the last seekable broadcast
            // gave it.
            if (mSeekToButton != null && !isPlaying) {
                mSeekToButton.setEnabled(false);
            }
            if (mListeningTime != null) {
                if (!isPlaying) {
                    mListeningTime.stop();
                    mListeningTime.setVisibility(View.INVISIBLE);
                    // When not playing, the chronometer is stopped and hidden and must not be
                    // restarted below.
                    return;
                }
                mListeningTime.start();
                mListeningTime.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new PlayerViewHolder(view);
    }

    /**
     * This method will show the controls for the player and populate the information about the
     * player, such as image, name, and so on.
     *
     * @param bundle The station to be displayed on the screen.
     */
    public void setPlayerDisplayInfo(Bundle bundle) {
        setBundle(bundle);
    }

    /**
     * Method called when {@link #mPlaybackButton} is clicked in a podcast. You can override it to
     * provide custom implementation instead of doing all inside of {@link #onPlaybackButtonClick(View)}
     */
    protected void startPodcastPlayback() {
        startPlayback();
    }

    /**
     * Method called when {@link #mPlaybackButton} is clicked in a station. You can override it to
     * provide custom implementation instead of doing all inside of {@link #onPlaybackButtonClick(View)}
     */
    protected void startStationPlayback() {
        startPlayback();
    }

    /**
     * Method called when {@link #mPlaybackButton} is clicked and we want to start the playback.
     */
    protected void startPlayback() {
        Context context = getActivity();
        Intent intent = new Intent(context, LornevikPlayerService.class);
        intent.setAction(LornevikPlayerService.ACTION_PLAY);

        // From API 26 on, services started from the background must go through
        // startForegroundService. Play and pause both use the same path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Method called when {@link #mPlaybackButton} is clicked and we want to pause the playback.
     */
    protected void pausePlayback() {
        Context context = getActivity();
        Intent intent = new Intent(context, LornevikPlayerService.class);
        intent.setAction(LornevikPlayerService.ACTION_PAUSE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Method that binds the activity to the player service. This makes is possible to poll the
     * player service for information about the current playing stream.
     */
    private void bindPlayerService() {
        Context context = getActivity();
        if (context != null) {
            // BIND_AUTO_CREATE creates the service if needed. The binding stands from here, so
            // onStop unbinds it even if onServiceConnected has not run yet.
            mPlayerServiceBound = context.bindService(new Intent(context, LornevikPlayerService.class),
                    mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Method that unbinds the activity from the player service.
     */
    private void unbindPlayerService() {
        Context context = getActivity();
        // unbindService is called only for a binding that bindService made.
        if (mPlayerServiceBound && context != null) {
            context.unbindService(mPlayerConnection);
            mPlayerServiceBound = false;
        }
    }

    /**
     * Callback method called when the {@link LornevikPlayerService} error out.
     *
     * @param error holds the error code of the moment.
     */
    protected abstract void onPlayerError(int error);

}
