/*
 * Stand-in for Firebase Authentication's user (a sign-in service, not rebuilt): the id and name of
 * the local user signed in by the stand-in sign-in screen.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String mUid;
    private final String mDisplayName;

    FirebaseUser(String uid, String displayName) {
        mUid = uid;
        mDisplayName = displayName;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
