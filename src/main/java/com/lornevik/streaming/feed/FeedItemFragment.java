package com.lornevik.streaming.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevik.streaming.BundleFragment;
import com.lornevik.streaming.R;
import com.lornevik.streaming.LornevikPlayerService;
import com.lornevik.streaming.content.IntentUtil;
import com.lornevik.streaming.media.MediaPlayer;
import com.lornevik.streaming.view.SnImageButton;
import com.lornevik.streaming.viewholder.ViewHolder;

/**
 * Shows one feed item and drives a play or pause button from the player service's state. The
 * service is bound and broadcasts are received only between onStart and onStop.
 */
public abstract class FeedItemFragment extends BundleFragment {

    /*! The argument tag denoting a Bundle describing a feed item. */
    public static final String ARG_FEED_ITEM = "Bundle";

    /**
     * Actions are added in onViewCreated, which runs before onStart registers the receiver.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();

    private LornevikPlayerService mPlayerService;

    /**
     * Becomes true once bindService has made the binding. unbindPlayerService depends on it.
     */
    private boolean mPlayerServiceBound;

    private LocalBroadcastManager mLocalBroadcastManager;

    private ImageView mPlaybackButton;

    private TextView mDescription;

    /**
     * What the next tap does: true starts playback, false pauses.
     */
    private boolean mActionPlay = true;

    //******************************************************************************
    // Attach the player service so we can interact with the mediaplayer asynchronously.
    //******************************************************************************
    private final ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be LornevikPlayerService.LocalBinder. Any other type throws
            // ClassCastException here.
            LornevikPlayerService.LocalBinder binder = (LornevikPlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerServiceBound = true;
            updatePlaybackButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With mPlayerService null, updatePlaybackButton disables the button until the service
            // reconnects.
            mPlayerServiceBound = false;
            mPlayerService = null;
            updatePlaybackButton();
        }
    };

    //******************************************************************************
    // Listen for when the media player receives intents since its state can
    // determine which button we show.
    //******************************************************************************
    private final BroadcastReceiver PLAYER_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are not read; the button state is taken again from the
            // service.
            updatePlaybackButton();
        }
    };

    //******************************************************************************
    // ViewHolder
    //******************************************************************************
    @Override
    protected ViewHolder createViewHolder(View view) {
        return new FeedItemViewHolder(view);
    }


    //******************************************************************************
    // Hooks up the playback and text size buttons.
    //******************************************************************************

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reading the same state-change actions may leave the filter holding each action more than
        // once.
        super.onViewCreated(view, savedInstanceState);

        /*! Add the receiver for media playerService state changes. */
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_PLAYER_STATE_CHANGED);
        PLAYER_RECEIVER_FILTER.addAction(LornevikPlayerService.ACTION_SOURCE_CHANGED);

        // The playback button is optional in the layout; every use checks it for null.
        mPlaybackButton = view.findViewById(R.id.streaming_feedItem_button_playback);

        if(mPlaybackButton != null) {
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle feedItem = getFeedItem();
                    /*! if this is a launchable video, launch it. */
                    if(feedItem != null) {
                        final String mediaUrl = feedItem.getString(FeedItemBundle.STR_MEDIA_URL);
                        final String mimeType = feedItem.getString(FeedItemBundle.STR_MIME_TYPE);
                        // indexOf matches "video" anywhere in the type, e.g. "video/mp4". Such
                        // items open externally and skip the player service. A null mime type
                        // falls through to play or pause.
                        if(mimeType != null && mimeType.indexOf("video") >= 0) {
                            IntentUtil.launchMedia(getActivity(), mediaUrl, mimeType);
                            return;
                        }
                    }
                    if(mActionPlay) {
                        startPlayback();
                    }
                    else {
                        pausePlayback();
                    }
                }
            });
        }

        // Kept for the text size buttons; null when the layout has no description view.
        mDescription = view.findViewById(R.id.streaming_feedItemViewHolder_textView_description);

        SnImageButton plusTextButton = view.findViewById(R.id.streaming_feedItemViewHolder_button_textplus);
        if(plusTextButton != null) {
            plusTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modifyDescriptionTextSize(true);
                }
            });
        }

        SnImageButton minusTextButton = view.findViewById(R.id.streaming_feedItemViewHolder_button_textminus);
        if(minusTextButton != null) {
            minusTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modifyDescriptionTextSize(false);
                }
            });
        }
    }

    //******************************************************************************
    // Now that we're attached to a fragment manager, get the broadcast manager.
    //******************************************************************************
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onStart uses this manager, and onActivityCreated runs before onStart, so it is set by
        // then.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    //******************************************************************************
    // As soon as the fragment is started we can start listening for
    // the player service's messages.
    //******************************************************************************

    @Override
    public void onStart() {
        super.onStart();
        bindPlayerService();
        // Registered after binding starts; onStop undoes both steps in reverse order.
        mLocalBroadcastManager.registerReceiver(PLAYER_RECEIVER, PLAYER_RECEIVER_FILTER);
    }

    //******************************************************************************
    // As soon as the fragment stops we can stop listening for player events.
    //******************************************************************************

    @Override
    public void onStop() {
        // Unregistering first stops broadcasts from reaching a fragment that is being unbound.
        mLocalBroadcastManager.unregisterReceiver(PLAYER_RECEIVER);
        unbindPlayerService();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clearing the button makes later service, broadcast or setBundle callbacks return early
        // without a view.
        mPlaybackButton = null;
        super.onDestroyView();
    }

    //******************************************************************************
    // Override this so we can check if we're playink the bundle.
    //******************************************************************************

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);
        // The displayed item changed, so visibility and play/pause must be worked out again.
        // Before the view exists this returns early.
        updatePlaybackButton();
    }

    //******************************************************************************
    // Return the feed item bundle associated with this fragment.
    //******************************************************************************

    public Bundle getFeedItem() {
        return getBundle();
    }

    //******************************************************************************
    // Set the feed item bundle on this fragment.
    //******************************************************************************

    public void setFeedItem(Bundle item) {
        setBundle(item);
    }

    //******************************************************************************
    // Launches a bundle containing media.
    //******************************************************************************

    private void launchMedia(Bundle item) {
        if(item != null) {
            String mediaUrl = item.getString(FeedItemBundle.STR_MEDIA_URL);
            String mimetype = item.getString(FeedItemBundle.STR_MIME_TYPE);
            IntentUtil.launchMedia(getActivity(), mediaUrl, mimetype);
        }
    }

    //******************************************************************************
    // Increases or decreases the text size of the description.
    //******************************************************************************

    private void modifyDescriptionTextSize(boolean increase) {
        if(mDescription != null) {
            float textSize = mDescription.getTextSize();
            // getTextSize is in pixels, so each tap changes the size by 5 px, e.g. 40 px becomes
            // 45 px.
            float newTextSize = textSize + ((increase == true) ? +5 : -5);
            // COMPLEX_UNIT_PX returns the value unchanged, so px equals newTextSize.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, newTextSize, getResources().getDisplayMetrics());
            mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    //******************************************************************************
    // Hides and shows the playback button depending on whether this view holds a
    // valid media URL and sets the play/pause button depending on current media stream.
    //******************************************************************************

    private void updatePlaybackButton() {
        // Runs from service callbacks, broadcasts and setBundle, any of which can arrive when no
        // view exists.
        if(mPlaybackButton == null) {
            return;
        }

        Bundle feedItem = getFeedItem();
        String url = (feedItem == null) ? null : feedItem.getString(FeedItemBundle.STR_MEDIA_URL);
        // INVISIBLE rather than GONE keeps the button's layout space when the item has no media
        // URL.
        int visibility = (TextUtils.isEmpty(url)) ? View.INVISIBLE : View.VISIBLE;
        mPlaybackButton.setVisibility(visibility);
        if(visibility == View.VISIBLE) {
            // Defaults to play. The action switches to pause only when the service holds this very
            // item and is active.
            mActionPlay = true;

            /*! Determine if this current bundle or the bundle we're currently stepping through, if any, is playing. */
            if(mPlayerService == null) {
                // No service yet, so a tap could not be acted on; the button stays disabled until
                // connection.
                mPlaybackButton.setEnabled(false);
            }
            else {
                mPlaybackButton.setEnabled(true);
                Bundle currentPodcast = mPlayerService.getPodcast();
                // Another item playing still leaves this item's button offering play.
                if(FeedItemBundle.equals(currentPodcast, feedItem)) {
                    int state = mPlayerService.getPlayerState();
                    /*! A connecting or playing player is active, so offer pause. */
                    mActionPlay = !(state == MediaPlayer.STATE_CONNECTING || state == MediaPlayer.STATE_PLAYING);
                }
            }
            mPlaybackButton.setImageResource(mActionPlay ? R.drawable.streaming_ic_media_play :
                    R.drawable.streaming_ic_media_pause);
        }
    }

    //******************************************************************************
    // Sends an intent to the player service to start playing this feed item.
    //******************************************************************************

    private void startPlayback() {
        // getActivity is null once detached; then no intent is sent.
        Context context = getActivity();
        if(context == null) {
            return;
        }

        Intent intent = new Intent(context, LornevikPlayerService.class);
        intent.setAction(LornevikPlayerService.ACTION_SET_SOURCE);
        // The service is asked to switch to this item and begin playing at once.
        intent.putExtra(LornevikPlayerService.EXTRA_AUTO_PLAY, true);
        intent.putExtra(LornevikPlayerService.EXTRA_PODCAST, getFeedItem());
        context.startService(intent);
    }

    //******************************************************************************
    // Sends an intent to the player service to pause player.
    //******************************************************************************

    private void pausePlayback() {
        Context context = getActivity();
        if(context == null) {
            return;
        }

        Intent intent = new Intent(context, LornevikPlayerService.class);
        intent.setAction(LornevikPlayerService.ACTION_PAUSE);
        context.startService(intent);
    }

    //******************************************************************************
    // Connect to the PlayerService so we can communicate asynchronously.
    //******************************************************************************

    private void bindPlayerService() {
        Context context = getActivity();
        if(context == null) {
            return;
        }

        Intent intent = new Intent(context, LornevikPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed. The connection callback sets
        // mPlayerService later, not here; the binding stands from here.
        mPlayerServiceBound = context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }

    //******************************************************************************
    // Unbind from the PlayerService
    //******************************************************************************

    private void unbindPlayerService() {
        // Nothing is unbound if bindService made no binding.
        if(mPlayerServiceBound) {
            Context context = getActivity();
            if(context != null) {
                context.unbindService(mPlayerConnection);
            }
        }
    }

}
