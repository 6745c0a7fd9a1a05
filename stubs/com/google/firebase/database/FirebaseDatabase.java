/*
 * Stand-in for the Firebase Realtime Database entry point (the server can't be had): hands out
 * references into the one in-process Store of this process.
 */
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {

    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Store.INSTANCE, new ArrayList<String>());
    }
}
