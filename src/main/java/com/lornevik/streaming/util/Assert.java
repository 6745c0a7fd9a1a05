/*
 * Logs each failed expectation at error level instead of throwing, so the caller always carries
 * on. Overloads without a tag use this class's tag, and every check funnels into one of the two
 * tagged fail methods. Message failures get a fresh stack trace; throwable failures log the
 * throwable they were given.
 */
package com.lornevik.streaming.util;

/**
 * Checks of what the code expects. A failed check is logged and the caller goes on.
 */
public abstract class Assert {

    private static final String TAG = Log.makeTag("Assert");

    public static void fail() {
        fail(TAG, "Failed.");
    }

    public static void fail(final String message) {
        fail(TAG, message);
    }

    public static void fail(final Throwable throwable) {
        fail(TAG, throwable);
    }

    public static void fail(final String tag, final Throwable throwable) {
        android.util.Log.e(tag, "Failed: " + throwable, throwable);
    }

    public static void fail(final String tag, final String message) {
        // The new Throwable is never thrown; it only records the stack at the failing call so the
        // log shows where the check failed.
        android.util.Log.e(tag, "Failed: " + message, new Throwable());
    }

    public static void failUnhandledValue(final String tag, final Object value) {
        fail(tag, "Unhandled value: " + value);
    }

    public static void assertTrue(final boolean condition) {
        assertTrue(TAG, condition);
    }

    public static void assertTrue(final String tag, final boolean condition) {
        // For example, assertTrue("Player", false) logs "Failed: Condition is false." under the
        // tag "Player" and returns.
        if (!condition) { fail(tag, "Condition is false."); }
    }

    public static void assertNotNull(final Object object) {
        assertNotNull(TAG, object);
    }

    public static void assertNotNull(final String tag, final Object object) {
        if (object == null) { fail(tag, "Object is null."); }
    }

    public static void assertNull(final Object object) {
        // This check has no tagged overload, so it always logs under this class's tag, with the
        // object's toString in the message.
        if (object != null) { fail(TAG, "Object is not null: " + object); }
    }
}
