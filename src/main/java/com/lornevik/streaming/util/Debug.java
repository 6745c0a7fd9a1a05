package com.lornevik.streaming.util;

/**
 * Whether the app runs in debug mode: its debug log level is switched on.
 */
public abstract class Debug {

    public static boolean isDebugMode() {
        return android.util.Log.isLoggable(Log.makeTag("Debug"), android.util.Log.DEBUG);
    }
}
