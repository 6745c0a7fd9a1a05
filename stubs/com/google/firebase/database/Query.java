/*
 * Stand-in for the Firebase Realtime Database's Query (the server can't be had): a view of the
 * children of one node of the in-process Store, in key order, optionally kept to those whose value
 * at the orderByChild path equals a given one (equal values keep key order, as they do when
 * ordered by that child). It stays live: a listener added with addChangeListener runs each time
 * the matching children change.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final Store mStore;
    final List<String> mPath;
    private final String mOrderByChild;
    private final boolean mFiltered;
    private final String mEqualTo;

    Query(Store store, List<String> path, String orderByChild, boolean filtered, String equalTo) {
        mStore = store;
        mPath = Collections.unmodifiableList(path);
        mOrderByChild = orderByChild;
        mFiltered = filtered;
        mEqualTo = equalTo;
    }

    public Query orderByChild(String path) {
        return new Query(mStore, mPath, path, mFiltered, mEqualTo);
    }

    /** Keeps the children whose value at the orderByChild path equals the value. */
    public Query equalTo(String value) {
        return new Query(mStore, mPath, mOrderByChild, true, value);
    }

    /** The matching children, by key, in key order. */
    public LinkedHashMap<String, Object> getMatchingChildren() {
        return matches();
    }

    /** The listener runs on the writing thread after each change of the matches; it is held weakly. */
    public void addChangeListener(Runnable listener) {
        mStore.watch(this, listener);
    }

    LinkedHashMap<String, Object> matches() {
        Object node = mStore.read(mPath);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                if (!mFiltered || equal(mEqualTo, orderValue(child.getValue()))) {
                    result.put((String) child.getKey(), child.getValue());
                }
            }
        }
        return result;
    }

    private Object orderValue(Object child) {
        Object value = child;
        if (mOrderByChild != null) {
            for (String key : mOrderByChild.split("/")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
        }
        return value;
    }

    /** A null value matches the children that have none at that path. */
    private static boolean equal(String wanted, Object value) {
        return wanted == null ? value == null : wanted.equals(value);
    }
}
