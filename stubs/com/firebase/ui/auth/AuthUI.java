/*
 * Stand-in for FirebaseUI Auth (a sign-in service, not rebuilt): the sign-in intent opens the
 * stand-in screen LocalSignInActivity (declared in the manifest for ACTION_SIGN_IN), which signs a
 * local user in and answers RESULT_OK; signOut clears the user and completes its Task.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    private static final AuthUI sInstance = new AuthUI();

    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Activity activity) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class SignInIntentBuilder {

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }
}
