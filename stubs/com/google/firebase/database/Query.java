/*
 * Stand-in for the Firebase Realtime Database's Query (the server can't be had): a view of the
 * children of one node of the in-process Store, optionally ordered by one of their child values
 * and kept to those whose value equals a given one. It stays live: a listener added with
 * addChangeListener runs each time the matching children change.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

    /** The matching children, by key, in the query's order (key order unless ordered by a child). */
    public LinkedHashMap<String, Object> getMatchingChildren() {
        return matches();
    }

    /** The listener runs on the writing thread after each change of the matches; it is held weakly. */
    public void addChangeListener(Runnable listener) {
        mStore.watch(this, listener);
    }

    public void removeChangeListener(Runnable listener) {
        mStore.unwatch(listener);
    }

    LinkedHashMap<String, Object> matches() {
        Object node = mStore.read(mPath);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Object> child = (Map.Entry<String, Object>) entry;
                if (!mFiltered || equal(mEqualTo, orderValue(child.getValue()))) {
                    children.add(child);
                }
            }
        }
        if (mOrderByChild != null) {
            // A stable sort, so equal values stay in key order.
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                }
            });
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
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

    /** Missing values first, then booleans, numbers, strings and nodes. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}
