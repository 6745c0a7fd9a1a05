package com.lornevik.streaming;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Test helper: stream data for the host's decoder. ShadowMediaExtractor plays a URL once data is
 * registered for it; this shadow adds the sample time and the seek that it leaves out (a byte of
 * data is 250 µs of audio) and reads at the pace of a network stream (25 times real time).
 */
@Implements(MediaExtractor.class)
public class TimedMediaExtractor extends ShadowMediaExtractor {

    private static final long US_PER_BYTE = 250;
    private static final long READ_PAUSE_MS = 5;

    /** The last seek: from the read position, to the target (µs). */
    public static volatile long sSeekFromUs;
    public static volatile long sSeekToUs;

    /** Registers a stream of that length; a live stream's format carries no duration. */
    public static void register(String url, long lengthMs, boolean live) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        if (!live) {
            format.setLong(MediaFormat.KEY_DURATION, lengthMs * 1000);
        }
        addTrack(DataSource.toDataSource(url), format, new byte[(int) (lengthMs * 1000 / US_PER_BYTE)]);
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private int track() {
        return ReflectionHelpers.getField(this, "selectedTrackIndex");
    }

    @Implementation
    protected long getSampleTime() {
        return track() < 0 ? -1 : positions()[track()] * US_PER_BYTE;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (track() >= 0) {
            sSeekFromUs = getSampleTime();
            sSeekToUs = timeUs;
            positions()[track()] = (int) (Math.max(0, timeUs) / US_PER_BYTE);
        }
    }

    @Override
    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        try {
            Thread.sleep(READ_PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return super.readSampleData(byteBuf, offset);
    }
}
