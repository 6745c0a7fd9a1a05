/*
 * Stand-in for the Cast SDK's CastRemoteDisplayLocalService (play-services-cast, refused by Maven
 * Central; a cast device can't be had): only what RemoteDisplayEndedCallback uses, a logger and
 * the flag telling whether the cast screen is running.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;

public abstract class CastRemoteDisplayLocalService extends Service {

    static final Logger logger = new Logger("CastRemoteDisplayLocalService");

    /** Whether a cast screen is running; package-private, for the callbacks of this package. */
    static volatile boolean sCastScreenRunning;

    static void setCastScreenRunning(boolean running) {
        sCastScreenRunning = running;
    }

    static final class Logger {

        private final String mTag;

        Logger(String tag) {
            mTag = tag;
        }

        void debug(String message) {
            Log.d(mTag, message);
        }
    }
}
