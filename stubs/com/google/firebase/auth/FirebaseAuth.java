/*
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt): it only remembers, for
 * this process, the local user that the stand-in sign-in screen (com.firebase.ui.auth.LocalSignInActivity)
 * signed in, until signOut.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Called by the stand-in sign-in screen. */
    public synchronized FirebaseUser signInLocalUser(String uid, String displayName) {
        mCurrentUser = new FirebaseUser(uid, displayName);
        return mCurrentUser;
    }

    public synchronized void signOut() {
        mCurrentUser = null;
    }
}
