/*
 * Shows the now-playing panel for the current station: a cover image chosen by the station's
 * talk-radio flag, station details, the on-air program and a back-to-live button. onViewCreated
 * wires the views and registers a local receiver for player-state and source-change broadcasts,
 * and onDestroyView removes that receiver. Each onResume binds once to the player service to read
 * the current podcast, then refreshes the station info and the program holder. The on-air program
 * arrives through onAirProgramUpdated and is cached, so the receiver can show it or clear it as
 * playback starts and stops.
 */
package com.lornevik.streamingapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevik.streaming.LornevikPlayerService;
import com.lornevik.streaming.media.MediaPlayer;
import com.lornevik.streaming.program.ProgramViewHolder;
import com.lornevik.streaming.station.StationViewHolder;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.Log;

/**
 * Extends the shared library media fragment, from which mNextProgramLayout and parseProgramGuide
 * are inherited.
 */
public class MediaFragment extends com.lornevik.streaming.media.MediaFragment{
    private static final String TAG = "NowPlayingWidget";

    /**
     * Last program passed to onAirProgramUpdated, kept so that a later change to the playing state
     * can show it again; it is compared by reference to skip repeated updates.
     */
    private Bundle mOnAirProgramBundle;
    /**
     * Created only when the program layout exists and the fragment has an activity, and released
     * and nulled in onDestroyView, so every use checks it for null.
     */
    private ProgramViewHolder mProgramViewHolder;
    private TextView mBackToLiveButton;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Static, but rebuilt in each onViewCreated before registration; it holds the two actions that
     * mPlayerReceiver handles.
     */
    private static IntentFilter PLAYER_RECEIVER_FILTER;
    /**
     * Looked up on the first program update and reused after that.
     */
    private View mProgramTitleView;

    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only the two actions below, so the default branch reports any
            // other action through Assert.
            switch (action) {
                case LornevikPlayerService.ACTION_PLAYER_STATE_CHANGED: {
                    // A missing state extra defaults to Integer.MIN_VALUE, which never equals
                    // STATE_PLAYING, so it counts as not on air.
                    int state = intent.getIntExtra(LornevikPlayerService.EXTRA_PLAYER_STATE, Integer.MIN_VALUE);
                    boolean isOnAir = (state == MediaPlayer.STATE_PLAYING);
                    if (mProgramViewHolder != null) {
                        // For example, STATE_PLAYING shows mOnAirProgramBundle and makes the
                        // next-program layout visible, while any other state passes null to clear
                        // the holder and hides that layout.
                        Bundle program = isOnAir ? mOnAirProgramBundle : null;
                        mProgramViewHolder.update(program);
                    }
                    if (mNextProgramLayout != null)
                        mNextProgramLayout.setVisibility(isOnAir ? View.VISIBLE : View.GONE);
                    break;
                }
                case LornevikPlayerService.ACTION_SOURCE_CHANGED: {
                    // A null podcast means live playback, which hides the back-to-live button.
                    Bundle podcast = intent.getBundleExtra(LornevikPlayerService.EXTRA_PODCAST);
                    onPodcastChanged(podcast);
                    break;
                }
                default:
                    Assert.failUnhandledValue(getTag(), action);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.streamingapp_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both player actions must be in the filter before registration further down, or their
        // broadcasts would not reach mPlayerReceiver.
        PLAYER_RECEIVER_FILTER = new IntentFilter();
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_PLAYER_STATE_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_SOURCE_CHANGED);

        mBackToLiveButton = view.findViewById(R.id.streamingapp_nowPlaying_button_backToLive);
        if (mBackToLiveButton != null) {
            // Stays hidden until onPodcastChanged reports a podcast source.
            mBackToLiveButton.setVisibility(View.INVISIBLE);
            mBackToLiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches back to the station's live stream, and the cast requires the host
                    // activity to be MainActivity.
                    com.lornevik.streaming.app.MainActivity navActivity = (com.lornevik.streaming.app.MainActivity) getActivity();
                    navActivity.playStation();
                }
            });
        }


        // Without an activity everything below is skipped, including the receiver registration.
        if (getActivity() != null){
            ImageView stationLogo = view.findViewById(R.id.streaming_mediaViewHolder_imageView);
            if (stationLogo != null) {
                Bundle currStation = ((com.lornevik.streaming.app.MainActivity) getActivity()).getStation();
                if(currStation != null){
                    // Talk-radio stations get the talk cover and other stations the album cover;
                    // with no station, the layout's own image stays.
                    stationLogo.setImageResource(currStation.getBoolean("IsTalkRadio") ? R.drawable.streamingapp_default_cover_talk_large : R.drawable.streamingapp_album_default_cover_large);
                }
            }

            View programLayout = view.findViewById(R.id.streamingapp_nowPlaying_Program);
            if (programLayout != null) {
                // Starts hidden and disabled, and later content comes only through update calls on
                // the holder.
                programLayout.setVisibility(View.INVISIBLE);
                programLayout.setEnabled(false);
                mProgramViewHolder = new ProgramViewHolder(programLayout);
            }
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            // The receiver stays registered for the whole life of the view, so broadcasts still
            // arrive while the fragment is paused.
            mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);

        }
    }

    @Override
    public void onDestroyView() {
        if (mProgramViewHolder != null) {
            mProgramViewHolder.release();
            mProgramViewHolder = null;
        }
        // Pairs with the registration in onViewCreated.
        mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
        mLocalBroadcastManager = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding is asynchronous, so the back-to-live state is applied later, in
        // mPlayerConnection.
        syncPlayerData();
        updateStationInfo();

        // After the inherited guide parse, the cached program is pushed to the holder, even when
        // it is null.
        parseProgramGuide();
        if (mProgramViewHolder != null)
            mProgramViewHolder.update(mOnAirProgramBundle);
    }

    @Override
    public void onAirProgramUpdated(Bundle program) {
        // A reference check: the same Bundle object delivered again is ignored, but an equal new
        // Bundle still refreshes the view.
        if (mOnAirProgramBundle == program) return;
        mOnAirProgramBundle = program;

        if (mProgramViewHolder != null) {
            mProgramViewHolder.update(program);

            if (mProgramTitleView == null)
                mProgramTitleView = getView().findViewById(R.id.streaming_programGuide_textView_programTitle);
            mProgramTitleView.setSelected(true);
        }
    }

    private void updateStationInfo() {
        com.lornevik.streaming.app.MainActivity navActivity = (com.lornevik.streaming.app.MainActivity) getActivity();
        if (navActivity == null) return;

        View stationView = getView().findViewById(R.id.streamingapp_nowPlaying_station);
        if (stationView != null) {
            // A new holder is built on each resume to bind the activity's current station into the
            // station view.
            StationViewHolder stationHolder = new StationViewHolder(stationView);
            stationHolder.update(navActivity.getStation());
        }

    }

    private void onPodcastChanged(Bundle podcast) {
        // The button is visible only while the player reports a podcast; null means live playback.
        if (mBackToLiveButton != null) {
            if (podcast == null)
                mBackToLiveButton.setVisibility(View.INVISIBLE);
            else
                mBackToLiveButton.setVisibility(View.VISIBLE);
        }
    }


    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            LornevikPlayerService.LocalBinder playerBinder = (LornevikPlayerService.LocalBinder) binder;
            LornevikPlayerService playerService = playerBinder.getService();
            // Reads the podcast once to set the back-to-live button; the connection exists only
            // for this read.
            onPodcastChanged(playerService.getPodcast());

            try {
                // Unbinding from inside the callback makes the binding one-shot, and any failure
                // is only logged.
                getActivity().unbindService(this);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };

    private void syncPlayerData() {
        Context context = getActivity();
        Intent intent = new Intent(context, LornevikPlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed; each onResume makes a new binding, which
        // mPlayerConnection then undoes.
        context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }
}
