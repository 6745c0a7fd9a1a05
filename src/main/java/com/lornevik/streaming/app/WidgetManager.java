package com.lornevik.streaming.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lornevik.streaming.util.Log;

import java.util.ArrayList;

/**
 * Holds a list of widget bundles ({Class, Id, ...}, see {@link FragmentUtil}) and the selected one,
 * and tells its listeners when either changes. MainActivity keeps one for its main screens, and
 * each {@link WidgetPagerWidget} one for its pages.
 */
public class WidgetManager {

    public interface OnWidgetListChangedListener {
        void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList);
    }

    public interface OnWidgetSelectedListener {
        void onWidgetSelected(WidgetManager widgetManager, Bundle widget, int position);
    }

    private static final String TAG = Log.makeTag("WidgetManager");

    /** Saved state key of the selected widget bundle. */
    private static final String SAVE_SELECTED_WIDGET = "SelectedWidgetBundle";

    /** Saved state key of the widget list. */
    private static final String SAVE_ARRAYLIST_WIDGETS = "WidgetBundleList";

    private final ArrayList<OnWidgetListChangedListener> mOnWidgetListChangedListeners = new ArrayList<>();

    private final ArrayList<OnWidgetSelectedListener> mOnWidgetSelectedListeners = new ArrayList<>();

    private ArrayList<Bundle> mWidgetList = new ArrayList<>();

    private Bundle mSelectedWidget;

    /**
     * @param context
     *            the owner's context (not kept)
     * @param savedState
     *            the owner's saved state, from which the list and the selected widget are
     *            restored, or null
     */
    public WidgetManager(Context context, Bundle savedState) {
        if (savedState != null) {
            mSelectedWidget = savedState.getBundle(SAVE_SELECTED_WIDGET);
            ArrayList<Bundle> widgetList = savedState.getParcelableArrayList(SAVE_ARRAYLIST_WIDGETS);
            if (widgetList != null) {
                mWidgetList = widgetList;
            }
        }
    }

    /**
     * Saves the list and the selected widget into the owner's state, for the constructor.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(SAVE_ARRAYLIST_WIDGETS, mWidgetList);
        outState.putBundle(SAVE_SELECTED_WIDGET, mSelectedWidget);
    }

    public void addOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        if (listener != null && !mOnWidgetListChangedListeners.contains(listener)) {
            mOnWidgetListChangedListeners.add(listener);
        }
    }

    public void removeOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        mOnWidgetListChangedListeners.remove(listener);
    }

    public void addOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        if (listener != null && !mOnWidgetSelectedListeners.contains(listener)) {
            mOnWidgetSelectedListeners.add(listener);
        }
    }

    public void removeOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        mOnWidgetSelectedListeners.remove(listener);
    }

    /**
     * Replaces the widget list (a copy of the given list is kept) and notifies the
     * {@link OnWidgetListChangedListener}s. The selection is left as it is.
     */
    public void setWidgetList(ArrayList<Bundle> widgetList) {
        mWidgetList = widgetList == null ? new ArrayList<Bundle>() : new ArrayList<>(widgetList);

        for (OnWidgetListChangedListener listener : new ArrayList<>(mOnWidgetListChangedListeners)) {
            listener.onWidgetListChanged(this, mWidgetList);
        }
    }

    public ArrayList<Bundle> getWidgetList() {
        return mWidgetList;
    }

    /**
     * @return the selected widget bundle, or null if none was selected.
     */
    public Bundle getSelectedWidget() {
        return mSelectedWidget;
    }

    /**
     * Selects the first widget of the list with the given Id.
     */
    public void selectWidgetById(String id) {
        selectWidget(indexOf(FragmentUtil.ARG_STR_ID, id), id);
    }

    /**
     * Selects the first widget of the list with the given class name.
     */
    public void selectWidgetByClassName(String className) {
        selectWidget(indexOf(FragmentUtil.ARG_STR_CLASS, className), className);
    }

    /**
     * Drops the listeners and the list.
     */
    public void release() {
        mOnWidgetListChangedListeners.clear();
        mOnWidgetSelectedListeners.clear();
        mWidgetList = new ArrayList<>();
        mSelectedWidget = null;
    }

    private int indexOf(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            for (int i = 0; i < mWidgetList.size(); i++) {
                if (value.equals(mWidgetList.get(i).getString(key))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Selects the widget at the given position and notifies the {@link OnWidgetSelectedListener}s,
     * also when it was already selected.
     */
    private void selectWidget(int position, String name) {
        if (position < 0) {
            Log.w(TAG, "No widget to select for: " + name);
            return;
        }

        mSelectedWidget = mWidgetList.get(position);
        Log.d(TAG, "Selected widget: " + mSelectedWidget.getString(FragmentUtil.ARG_STR_ID));

        for (OnWidgetSelectedListener listener : new ArrayList<>(mOnWidgetSelectedListeners)) {
            listener.onWidgetSelected(this, mSelectedWidget, position);
        }
    }
}
