/*
 * Plays a stream through one StreamPlayer at a time, trying the URLs under SETTINGS_URLS in order.
 * internalPlay checks the network, cancels any pending retry and calls connectStream, which
 * creates a player for the URL at mServerIdx. An error callback from that player releases it,
 * increments the index and connects again. Past the last URL it reports error 408 and may post one
 * delayed restart from the first URL. Volume, seeking, duration and position go to the current
 * StreamPlayer, with fallbacks while none exists.
 */
package com.lornevik.streaming.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.lornevik.streaming.util.Log;
import com.lornevik.streaming.util.NetworkUtil;

import java.util.ArrayList;

/**
 * Same URL failover as LornevikPlayer, but every connect builds a fresh StreamPlayer and pausing is
 * allowed only for podcasts.
 */
public final class StationPlayer extends MediaPlayer {

    private StreamPlayer mStreamPlayer;
    /**
     * Position in the SETTINGS_URLS list of the URL being tried; when it equals the list size,
     * every URL has failed.
     */
    private int mServerIdx;
    /**
     * Flipped by retryStreamConnection so that every other exhausted pass schedules a retry.
     */
    private boolean mAlreadyTried = false;
    /**
     * Milliseconds before mStreamRunnable runs on mHandler.
     */
    private final long mLongMaxDelayBeforeRetry = 5000;
    private Handler mHandler = new Handler();

    public static final String SETTINGS_STATION_NAME = "station_name";
    public static final String SETTINGS_URLS = "arrayListUrls";
    public static final String SETTINGS_BROADCASTER = "broadcaster";

    public StationPlayer(Context context, Bundle settings) {
        super(context, settings);
    }

    @Override
    public float getVolume() {
        if (mStreamPlayer != null) {
            return mStreamPlayer.getVolume();
        }
        return 0.0f;
    }

    @Override
    public void setVolume(float volume) {
        if (mStreamPlayer != null) {
            mStreamPlayer.setVolume(volume);
        }
    }

    @Override
    public boolean isPausable() {
        // When the settings have no "isPodcast" key, Bundle.getBoolean returns false, so the
        // player is not pausable.
        return getSettings().getBoolean("isPodcast");
    }

    public void seekToFifteenSecondsBack() {
        if (mStreamPlayer != null) {
            mStreamPlayer.seekFifteenSecondsBack();
        }
    }

    /**
     * Runs as the delayed retry: it drops any leftover player and restarts from the first URL.
     */
    private Runnable mStreamRunnable = new Runnable() {
        @Override
        public void run() {
            resetStreamPlayer();
            mServerIdx = 0;
            connectStream();
        }
    };

    private void connectStream() {
        // A retry that fires after the requested action has left ACTION_PLAY does nothing.
        if (getRequestedAction() != ACTION_PLAY) {
            return;
        }
        setState(STATE_CONNECTING);

        // The settings must hold a SETTINGS_URLS list, because its size is read directly on the
        // next line.
        ArrayList<String> arrayListUrls = getSettings().getStringArrayList(SETTINGS_URLS);

        // Every connect, podcast or not, builds a new player for the URL at mServerIdx.
        if (mServerIdx < arrayListUrls.size()) {
            // A paused podcast reconnects: its paused player is let go first.
            resetStreamPlayer();
            Bundle streamPlayerSettings = new Bundle();
            streamPlayerSettings.putString("StreamUrl", arrayListUrls.get(mServerIdx));
            streamPlayerSettings.putBoolean("isPodcast", getSettings().getBoolean("isPodcast"));

            mStreamPlayer = new StreamPlayer(getContext(), streamPlayerSettings);
            // Listeners are attached before play() so that state changes caused by play() are seen
            // here.
            mStreamPlayer.setOnStateChangedListener(mStreamPlayerStateChangeListener);
            mStreamPlayer.setOnSeekableChangedListener(mOnSeekableChangedListener);
            mStreamPlayer.play();
        } else {
            // every server failed: report and schedule one retry from the first server, where a
            // play request before the retry starts too
            mServerIdx = 0;
            setErrorState(408);
            retryStreamConnection();
        }
    }

    /**
     * The first call with the flag clear posts the retry and sets the flag, and the next call only
     * clears it and resets the index. So a failed retry ends with no further automatic attempt.
     */
    private void retryStreamConnection() {
        if (!mAlreadyTried) {
            mHandler.postDelayed(mStreamRunnable, mLongMaxDelayBeforeRetry);
            mAlreadyTried = true;
        } else {
            mAlreadyTried = false;
            mServerIdx = 0;
        }
    }

    /**
     * Leaves the field null, so the getters return their defaults and the forwarding calls do
     * nothing.
     */
    private void resetStreamPlayer() {
        if (mStreamPlayer != null) {
            mStreamPlayer.release();
            mStreamPlayer = null;
        }
    }

    @Override
    protected void internalPause() {
        if (mStreamPlayer != null) {
            // The pause is passed to the inner player's internalPause.
            mStreamPlayer.internalPause();
        }
    }

    @Override
    protected void internalPlay() {
        setState(STATE_CONNECTING);

        // With no network, the STATE_CONNECTING just set is replaced by error 217 and no connection
        // is tried.
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            setErrorState(217);
            return;
        }

        // this request connects now, in place of a retry still pending
        mHandler.removeCallbacks(mStreamRunnable);
        connectStream();
    }

    @Override
    protected void internalStop() {
        resetStreamPlayer();
        setState(STATE_STOPPED);
    }

    @Override
    protected void internalRelease() {
        resetStreamPlayer();
        setState(STATE_RELEASED);
    }

    @Override
    protected void internalSeekTo(int timeMs) {
        if (mStreamPlayer != null) {
            mStreamPlayer.seekTo(timeMs);
        }
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("LornevikPlayer");
    }

    @Override
    protected boolean isEventLoggingEnabled() {
        return false;
    }

    private OnStateChangedListener mStreamPlayerStateChangeListener = new OnStateChangedListener() {

        @Override
        public void onStateChanged(MediaPlayer who, int state) {
            // A released and replaced player can still report; its callbacks are dropped so they
            // cannot move mServerIdx.
            if (mStreamPlayer != who) {
                return;
            }

            if (getRequestedAction() == ACTION_STOP) {
                return;
            }

            // This switch handles only completed, error and playing; any other state from the
            // inner player, paused included, changes nothing here.
            switch (state) {
                case STATE_COMPLETED:
                    setState(STATE_COMPLETED);
                    break;

                // With two URLs, failures at indexes 0 and 1 raise the index to 2, which equals
                // the list size, so connectStream reports 408.
                case STATE_ERROR:
                    // this server failed, move on to the next one
                    resetStreamPlayer();
                    mServerIdx++;
                    connectStream();
                    break;

                case STATE_PLAYING:
                    setState(STATE_PLAYING);
                    break;
            }
        }
    };

    private OnSeekableChangedListener mOnSeekableChangedListener = new OnSeekableChangedListener() {

        @Override
        public void onSeekableChanged(MediaPlayer who, boolean isSeekable) {
            onSeekableFifteenSecondsBack(isSeekable);
        }
    };

    @Override
    public int getDuration() {
        // With no player the duration reads as Integer.MAX_VALUE and the position below reads as
        // 0.
        return mStreamPlayer == null ? Integer.MAX_VALUE : mStreamPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        return mStreamPlayer == null ? 0 : mStreamPlayer.getPosition();
    }
}
