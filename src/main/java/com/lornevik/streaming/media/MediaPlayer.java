package com.lornevik.streaming.media;

import android.content.Context;
import android.os.Bundle;

import com.lornevik.streaming.util.Log;

/**
 * Base of the app's players. play, pause, stop, release, seek and seekTo record the requested
 * action and hand on to the internal* methods of the subclass, which report their progress
 * through setState, setErrorState, onInfo and onSeekableFifteenSecondsBack.
 */
@SuppressWarnings("WeakerAccess")
public abstract class MediaPlayer {

    /*
     * States. A new player is in STATE_RELEASED, as is a released one. Play may start in every
     * state but STATE_CONNECTING and STATE_PLAYING; STATE_COMPLETED is reached at the end of a
     * stream.
     */
    public static final int STATE_COMPLETED = 200;
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;
    public static final int STATE_PAUSED = 206;
    /*
     * Error codes, read with getLastErrorCode in STATE_ERROR
     */
    public static final int ERROR_UNKNOWN = 0;
    /*
     * Infos: what, extra
     */
    public static final int INFO_SEEK_COMPLETE = 271;
    /*
     * Requested actions
     */
    public static final int ACTION_NONE = 2001;
    public static final int ACTION_PLAY = 2002;
    public static final int ACTION_STOP = 2003;
    public static final int ACTION_PAUSE = 2004;
    public static final int ACTION_RELEASE = 2005;

    private final Context mContext;
    private final Bundle mSettings;
    private int mState = STATE_RELEASED;
    private int mLastErrorCode = ERROR_UNKNOWN;
    private int mRequestedAction = ACTION_NONE;

    private OnStateChangedListener mOnStateChangedListener;
    private OnInfoListener mOnInfoListener;
    private OnSeekableChangedListener mOnSeekableChangedListener;

    protected MediaPlayer(Context context, Bundle settings) {
        mContext = context;
        mSettings = settings;
    }

    /**
     * Play may start from every state but connecting and playing.
     */
    public static boolean isPlayValidInState(int state) {
        return state != STATE_CONNECTING && state != STATE_PLAYING;
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public int getState() {
        return mState;
    }

    public int getRequestedAction() {
        return mRequestedAction;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnSeekableChangedListener(OnSeekableChangedListener listener) {
        mOnSeekableChangedListener = listener;
    }

    public void play() {
        if (!isPlayValidInState(mState)) {
            return;
        }
        mRequestedAction = ACTION_PLAY;
        internalPlay();
    }

    /**
     * A player that can't pause stops instead.
     */
    public void pause() {
        if (!isPausable()) {
            stop();
            return;
        }
        mRequestedAction = ACTION_PAUSE;
        internalPause();
    }

    public void stop() {
        mRequestedAction = ACTION_STOP;
        internalStop();
    }

    public void release() {
        mRequestedAction = ACTION_RELEASE;
        internalRelease();
    }

    /**
     * Seeks by offsetMs from the current position.
     */
    public void seek(int offsetMs) {
        seekTo(Math.max(0, getPosition() + offsetMs));
    }

    public void seekTo(int positionMs) {
        if (!isSeekable()) {
            return;
        }
        internalSeekTo(positionMs);
        onInfo(INFO_SEEK_COMPLETE, positionMs);
    }

    /**
     * Only a stream with a known, finite duration can be seeked.
     */
    public boolean isSeekable() {
        int duration = getDuration();
        return duration > 0 && duration != Integer.MAX_VALUE;
    }

    public boolean isPausable() {
        return true;
    }

    /**
     * Listeners hear of a state only when it differs from the current one.
     */
    protected void setState(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        if (isEventLoggingEnabled()) {
            Log.d(makeTag(), "State: " + state + " (action " + mRequestedAction + ")");
        }
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(this, state);
        }
    }

    protected void setErrorState(int errorCode) {
        mLastErrorCode = errorCode;
        if (isEventLoggingEnabled()) {
            Log.d(makeTag(), "Error: " + errorCode);
        }
        setState(STATE_ERROR);
    }

    protected void onInfo(int what, int extra) {
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, what, extra);
        }
    }

    protected void onSeekableFifteenSecondsBack(boolean seekable) {
        if (mOnSeekableChangedListener != null) {
            mOnSeekableChangedListener.onSeekableChanged(this, seekable);
        }
    }

    protected abstract void internalPlay();

    protected abstract void internalPause();

    protected abstract void internalStop();

    protected abstract void internalRelease();

    protected abstract void internalSeekTo(int positionMs);

    protected abstract boolean isEventLoggingEnabled();

    protected abstract String makeTag();

    public abstract int getDuration();

    public abstract int getPosition();

    public abstract float getVolume();

    public abstract void setVolume(float volume);

    public interface OnStateChangedListener {

        void onStateChanged(MediaPlayer who, int state);
    }

    public interface OnInfoListener {

        void onInfo(MediaPlayer who, int what, int extra);
    }

    public interface OnSeekableChangedListener {

        void onSeekableChanged(MediaPlayer who, boolean isSeekable);
    }
}
