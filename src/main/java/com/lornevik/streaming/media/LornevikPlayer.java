/*
 * Plays a stream by wrapping one StreamPlayer at a time and trying the URLs under SETTINGS_URLS in
 * order. internalPlay checks the network, cancels any pending retry and calls connectStream, which
 * builds a player for the URL at mServerIdx. An error callback from that player releases it,
 * advances the index and connects again. Past the last URL it reports error 408 and may post a
 * delayed restart from the first URL through mHandler. Volume, seeking, duration and position go
 * to the current StreamPlayer, with fixed fallbacks while none exists.
 */
package com.lornevik.streaming.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.lornevik.streaming.util.Log;
import com.lornevik.streaming.util.NetworkUtil;

import java.util.ArrayList;

public final class LornevikPlayer extends MediaPlayer {

    private StreamPlayer mStreamPlayer;
    /**
     * Position in the SETTINGS_URLS list of the URL being tried; when it equals the list size,
     * every URL has failed in this pass.
     */
    private int mServerIdx;
    /**
     * Flipped by retryStreamConnection so that only every other exhausted pass schedules a retry.
     */
    private boolean mAlreadyTried = false;
    /**
     * Milliseconds mHandler waits before running mStreamRunnable.
     */
    private final long mLongMaxDelayBeforeRetry = 5000;
    /**
     * Built with no looper argument, so it binds to the looper of the thread that constructs this
     * player, and the retry runs on that thread.
     */
    private Handler mHandler = new Handler();

    public static final String SETTINGS_STATION_NAME = "station_name";
    public static final String SETTINGS_URLS = "arrayListUrls";
    public static final String SETTINGS_BROADCASTER = "broadcaster";

    public LornevikPlayer(Context context, Bundle settings) {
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

    public void seekToFifteenSecondsBack() {
        if (mStreamPlayer != null) {
            mStreamPlayer.seekFifteenSecondsBack();
        }
    }

    /**
     * Runs as the delayed retry: it drops any leftover player and starts a new pass from the first
     * URL.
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
        // Nothing connects unless the requested action is still ACTION_PLAY, so a scheduled retry
        // does nothing once the action has changed.
        if (getRequestedAction() != ACTION_PLAY) {
            return;
        }

        ArrayList<String> arrayListUrls = getSettings().getStringArrayList(SETTINGS_URLS);
        // With no URL list the call ends before STATE_CONNECTING is set.
        if (arrayListUrls == null || arrayListUrls.isEmpty()) {
            return;
        }

        boolean isPodcast = getSettings().getBoolean("isPodcast");
        setState(STATE_CONNECTING);

        // A podcast that still holds a player is resumed on that same player instead of a new one
        // being built.
        if (mStreamPlayer != null && isPodcast) {
            mStreamPlayer.play();
        } else if (mServerIdx < arrayListUrls.size()) {
            // A paused station reconnects: its paused player is let go first.
            resetStreamPlayer();
            Bundle streamPlayerSettings = new Bundle();
            streamPlayerSettings.putString("StreamUrl", arrayListUrls.get(mServerIdx));
            streamPlayerSettings.putBoolean("isPodcast", isPodcast);

            mStreamPlayer = new StreamPlayer(getContext(), streamPlayerSettings);
            // Listeners go on before play() so that state changes caused by play() reach this
            // class.
            mStreamPlayer.setOnStateChangedListener(mStreamPlayerStateChangeListener);
            mStreamPlayer.setOnSeekableChangedListener(mOnSeekableChangedListener);
            mStreamPlayer.setOnInfoListener(mOnInfoListener);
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
     * clears it. So a failed pass schedules a retry, a failed retry ends with no further attempt,
     * and the pass after that schedules again.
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
     * After this the field is null, so the getters fall back to their defaults and the forwarding
     * calls do nothing.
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
            mStreamPlayer.pause();
        }
    }

    @Override
    protected void internalPlay() {
        setState(STATE_CONNECTING);

        // STATE_CONNECTING is already set here, so with no network it is followed straight away by
        // error 217.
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
            // Callbacks from a player that has already been released and replaced are dropped, so
            // a late error from it cannot advance mServerIdx.
            if (mStreamPlayer != who) {
                return;
            }

            // Callbacks that arrive while ACTION_STOP is requested are ignored.
            if (getRequestedAction() == ACTION_STOP) {
                return;
            }

            switch (state) {
                case STATE_COMPLETED:
                    setState(STATE_COMPLETED);
                    break;

                case STATE_PAUSED:
                    setState(STATE_PAUSED);
                    break;

                // With three URLs, failures at indexes 0, 1 and 2 raise the index to 3, which
                // equals the list size, so connectStream reports 408.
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

    private OnInfoListener mOnInfoListener = new OnInfoListener() {

        @Override
        public void onInfo(MediaPlayer who, int what, int extra) {
            // The info event is passed on without the player that raised it.
            LornevikPlayer.this.onInfo(what, extra);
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
