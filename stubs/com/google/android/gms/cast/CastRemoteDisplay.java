/*
 * Stand-in for the Cast SDK's CastRemoteDisplay (play-services-cast, refused by Maven Central; a
 * cast device can't be had): only the session callbacks interface that RemoteDisplayEndedCallback
 * implements.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

public final class CastRemoteDisplay {

    private CastRemoteDisplay() {
    }

    public interface CastRemoteDisplaySessionCallbacks {

        void onRemoteDisplayEnded(Status status);
    }
}
