package com.lornevik.streaming.media;

import android.content.Context;
import android.os.Bundle;

/**
 * The SmediaPlayer that LornevikPlayer and StationPlayer play one URL with ("StreamUrl" in the
 * settings). The extractor player's events become this player's states, infos and seekable
 * changes.
 */
@SuppressWarnings("WeakerAccess")
public class StreamPlayer extends SmediaPlayer {

    StreamPlayer(Context context, Bundle settings) {
        super(context, settings, EXTRACTOR_PLAYER_LISTENER, 1.0f);
    }

    /**
     * A duration that is not positive is unknown: the stream counts as endless, like a live one.
     */
    protected static int normalizeDuration(int duration) {
        return duration > 0 ? duration : Integer.MAX_VALUE;
    }

    private static final ExtractorPlayerListener EXTRACTOR_PLAYER_LISTENER = new ExtractorPlayerListener() {

        @Override
        public void onExtractorPlayerStateChanged(MediaPlayer mediaPlayer, int oldState,
                                                  int newState) {
            // Once pause, stop or release is requested, the decoder's late events are dropped.
            if (mediaPlayer.getRequestedAction() != ACTION_PLAY) {
                return;
            }
            switch (newState) {
                case ExtractorPlayer.PLAYING:
                    mediaPlayer.setState(STATE_PLAYING);
                    break;
                case ExtractorPlayer.STOPPED:
                    mediaPlayer.setState(STATE_COMPLETED);
                    break;
                case ExtractorPlayer.ERROR:
                    mediaPlayer.setErrorState(ERROR_UNKNOWN);
                    break;
            }
        }

        @Override
        public void onHeaderExtracted(SmediaPlayer mediaPlayer,
                                      ExtractorPlayer.MediaHeader mediaHeader) {
            // ExtractorPlayer logs the header itself.
        }

        @Override
        public void onExtractorPlayerInfo(MediaPlayer mediaPlayer, int what, int extra) {
            mediaPlayer.onInfo(what, extra);
        }

        @Override
        public void onPlayerSeekableFifteenSecondsBack(SmediaPlayer mediaPlayer,
                                                       boolean seekable) {
            mediaPlayer.onSeekableFifteenSecondsBack(seekable);
        }
    };
}
