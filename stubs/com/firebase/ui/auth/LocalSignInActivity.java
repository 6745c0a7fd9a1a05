/*
 * Stand-in for FirebaseUI Auth's sign-in screen (a sign-in service, not rebuilt): signs in the
 * local user of this install (an id made once and kept in its preferences) and answers RESULT_OK.
 * Opened by the intent of AuthUI.createSignInIntentBuilder().build().
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import java.util.UUID;

public class LocalSignInActivity extends Activity {

    private static final String PREFS = "local_sign_in";
    private static final String KEY_UID = "uid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UID, uid).apply();
        }
        FirebaseAuth.getInstance().signInLocalUser(uid, "User " + uid.substring(0, 8));
        setResult(RESULT_OK);
        finish();
    }
}
