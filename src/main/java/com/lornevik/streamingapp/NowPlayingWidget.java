/*
 * Hosts a pager of nested widgets for the now-playing screen: the media fragment and an image
 * gallery of the station's logo and default cover art. onCreateView builds and normalizes both
 * widget descriptors. On a fresh start, onActivityCreated filters the descriptors by each
 * fragment's shouldBeDisplayed and hands the result to the pager, and selecting a nested widget
 * runs that filter again. The widget itself is shown only for playable stations.
 */
package com.lornevik.streamingapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lornevik.streaming.app.FragmentUtil;
import com.lornevik.streaming.app.WidgetManager;
import com.lornevik.streaming.app.WidgetPagerWidget;
import com.lornevik.streaming.station.StationBundle;

import java.util.ArrayList;

public class NowPlayingWidget extends WidgetPagerWidget {
    /**
     * Descriptor bundles for every candidate nested widget, rebuilt on each onCreateView; the
     * pager receives a filtered copy of this list.
     */
    private ArrayList<Bundle> mNestedWidgetBundles = new ArrayList<Bundle>();

    private static final String SAVE_DISPLAYED_MEDIA = "DisplayedMedia";

    private Bundle mDisplayedMediaBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initNestedWidgets();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onActivityCreatedPager(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.streamingapp_nowplaying;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle widget, Bundle station, Bundle config) {
        // A null station never shows the widget.
        return station != null && StationBundle.isPlayable(station);
    }


    private void onActivityCreatedPager(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mDisplayedMediaBundle = savedInstanceState.getBundle(SAVE_DISPLAYED_MEDIA);
        }

        // Only a fresh creation fills the pager here; after a restore, only the displayed-media
        // bundle is read back.
        if (savedInstanceState == null)
            updateNestedWidgets();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStatePager(outState);
    }

    public void onSaveInstanceStatePager(Bundle outState) {
        outState.putBundle(SAVE_DISPLAYED_MEDIA, mDisplayedMediaBundle);
    }

    @Override
    public void onNestedWidgetSelected(WidgetManager manager, Bundle widget, int position) {
        updateNestedWidgets();
    }

    @Override
    public void onNestedWidgetListChanged(WidgetManager manager, ArrayList<Bundle> nestedWidgetList) {

    }

    private void initNestedWidgets() {
        mNestedWidgetBundles.clear();
        Bundle mediaWidget = new Bundle();
        // Each descriptor names the fragment class to create and a string resource for its label.
        mediaWidget.putString("Class", MediaFragment.class.getName());
        mediaWidget.putInt("IntLabel", R.string.streaming_media_label);
       mNestedWidgetBundles.add(mediaWidget);

        Bundle imageGalleryWidget = new Bundle();
        imageGalleryWidget.putString("Class", ImageGalleryWidget.class.getName());
        imageGalleryWidget.putInt("IntLabel", R.string.streaming_imageGallery_label);
        // The gallery shows the station's images from the config: its logo and default cover art.
        ArrayList<Bundle> images = new ArrayList<Bundle>();
        Bundle station = ((com.lornevik.streaming.app.MainActivity) getActivity()).getStation();
        for (String key : new String[] {StationBundle.IMAGEBUNDLE_LOGO, StationBundle.IMAGEBUNDLE_DEFAULT_COVER_ART}) {
            // Missing images are skipped, so the list holds zero, one or two bundles, and it is
            // empty when there is no station.
            if (station != null && station.getBundle(key) != null) images.add(station.getBundle(key));
        }
        imageGalleryWidget.putParcelableArrayList(ImageGalleryWidget.ARG_ARRAYLIST_IMAGEBUNDLE, images);
        mNestedWidgetBundles.add(imageGalleryWidget);

        FragmentActivity activity = getActivity();
        for (Bundle widget: mNestedWidgetBundles) {
            // Each descriptor goes through FragmentUtil.normalize with the activity before any
            // fragment is created from it.
            FragmentUtil.normalize(activity, widget);
        }
    }

    private void updateNestedWidgets() {
        com.lornevik.streaming.app.MainActivity navActivity = (com.lornevik.streaming.app.MainActivity) getActivity();
        if (navActivity == null) return;

        Bundle station = navActivity.getStation();
        Bundle config = navActivity.getAppConfig();
        ArrayList<Bundle> visibleNestedBundles = new ArrayList<Bundle>();

        for (Bundle widget: mNestedWidgetBundles) {
            // This fragment is created only to ask whether it should be displayed, and it is not
            // added anywhere.
            Fragment frag = FragmentUtil.instantiateFromBundle(getActivity(), widget);
            // The media fragment is kept whatever it answers, so the pager always has the media
            // page; the gallery stays only if its own check passes.
            if (FragmentUtil.shouldBeDisplayed(frag, config, station, widget) || frag instanceof MediaFragment) {
                visibleNestedBundles.add(widget);
            }
        }

        setNestedWidgetBundleList(visibleNestedBundles);
    }
}
