package com.lornevik.streaming.app;

import android.os.Bundle;

/**
 * A screen of the application: a fragment that is described by a {@link FragmentUtil} bundle
 * ({Class, Id, ...}) and that decides for itself whether it has something to show.
 *
 * @see FragmentUtil#shouldBeDisplayed(android.support.v4.app.Fragment, Bundle, Bundle, Bundle)
 */
public interface Widget {

    /**
     * @param appConfig
     *            the application configuration (may be null)
     * @param station
     *            the current station bundle (may be null)
     * @param widgetArgs
     *            the bundle describing this widget
     * @return true if the widget should be displayed for this configuration and station.
     */
    boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs);
}
