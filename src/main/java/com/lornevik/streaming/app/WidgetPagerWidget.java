package com.lornevik.streaming.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lornevik.streaming.R;

import java.util.ArrayList;

/**
 * A widget that shows nested widgets as the pages of a {@link ViewPager}. The pages are child
 * fragments built from widget bundles ({Class, Id, ...}, see {@link FragmentUtil}), which are held
 * by a {@link WidgetManager}: subclasses set them with {@link #setNestedWidgetBundleList(ArrayList)}
 * and hear of list changes and page selections through {@link #onNestedWidgetListChanged} and
 * {@link #onNestedWidgetSelected}.
 */
public abstract class WidgetPagerWidget extends Fragment implements Widget {

    /** Saved state key of the nested widget bundle list. */
    private static final String SAVE_ARRAYLIST_NESTED_WIDGETS = "NestedWidgetBundleList";

    private WidgetManager mNestedWidgetManager;

    private NestedWidgetPagerAdapter mPagerAdapter;

    private ViewPager mViewPager;

    private final WidgetManager.OnWidgetListChangedListener mNestedWidgetListChangedListener =
            new WidgetManager.OnWidgetListChangedListener() {
                @Override
                public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList) {
                    mPagerAdapter.notifyDataSetChanged();
                    onNestedWidgetListChanged(widgetManager, widgetList);
                }
            };

    private final WidgetManager.OnWidgetSelectedListener mNestedWidgetSelectedListener =
            new WidgetManager.OnWidgetSelectedListener() {
                @Override
                public void onWidgetSelected(WidgetManager widgetManager, Bundle widget, int position) {
                    onNestedWidgetSelected(widgetManager, widget, position);
                }
            };

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            ArrayList<Bundle> nestedWidgets = mNestedWidgetManager.getWidgetList();
            if (position >= 0 && position < nestedWidgets.size()) {
                mNestedWidgetManager.selectWidgetById(nestedWidgets.get(position).getString(FragmentUtil.ARG_STR_ID));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pages are restored before the listeners are added, so subclasses hear only of
        // their own changes.
        mNestedWidgetManager = new WidgetManager(getActivity(), null);
        if (savedInstanceState != null) {
            mNestedWidgetManager.setWidgetList(savedInstanceState.<Bundle>getParcelableArrayList(SAVE_ARRAYLIST_NESTED_WIDGETS));
        }
        mNestedWidgetManager.addOnWidgetListChangedListener(mNestedWidgetListChangedListener);
        mNestedWidgetManager.addOnWidgetSelectedListener(mNestedWidgetSelectedListener);

        mPagerAdapter = new NestedWidgetPagerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.streaming_widgetPager_viewPager);
        if (mViewPager != null) {
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.addOnPageChangeListener(mPageChangeListener);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVE_ARRAYLIST_NESTED_WIDGETS, mNestedWidgetManager.getWidgetList());
    }

    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
            mViewPager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mNestedWidgetManager.release();
        super.onDestroy();
    }

    /**
     * @return the id of the layout to inflate; it holds a {@link ViewPager} of id
     *         R.id.streaming_widgetPager_viewPager.
     */
    protected abstract int getLayoutId();

    /**
     * The nested widget list was replaced.
     */
    protected abstract void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> nestedWidgetList);

    /**
     * The page of the given nested widget was selected.
     */
    protected abstract void onNestedWidgetSelected(WidgetManager widgetManager, Bundle nestedWidget, int position);

    /**
     * @return the view pager, or null while there is no view.
     */
    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Sets the nested widgets, one page each, in the given order. Pages whose widget keeps its Id
     * and position keep their fragment; the others are built again from their bundle.
     */
    public void setNestedWidgetBundleList(ArrayList<Bundle> nestedWidgetList) {
        mNestedWidgetManager.setWidgetList(nestedWidgetList);
    }

    /**
     * @return the page fragment of the nested widget with the Id of the given bundle, or null if
     *         that page has no fragment now.
     */
    public Fragment findNestedWidget(Bundle nestedWidget) {
        String id = nestedWidget == null ? null : nestedWidget.getString(FragmentUtil.ARG_STR_ID);
        if (TextUtils.isEmpty(id) || !isAdded()) {
            return null;
        }

        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && id.equals(getNestedWidgetId(fragment))) {
                return fragment;
            }
        }
        return null;
    }

    public void goToPage(int idx) {
        if (mViewPager != null && idx >= 0 && idx < getPageCount()) {
            mViewPager.setCurrentItem(idx, true);
        }
    }

    public void goToLastPage() {
        goToPage(getPageCount() - 1);
    }

    public void goToPreviousPage() {
        goToPage(getSelectedPageIdx() - 1);
    }

    public int getPageCount() {
        return mPagerAdapter == null ? 0 : mPagerAdapter.getCount();
    }

    /**
     * @return the index of the page shown, or -1 while there is no view.
     */
    public int getSelectedPageIdx() {
        return mViewPager == null ? -1 : mViewPager.getCurrentItem();
    }

    private static String getNestedWidgetId(Fragment fragment) {
        Bundle args = fragment.getArguments();
        return args == null ? null : args.getString(FragmentUtil.ARG_STR_ID);
    }

    private static int indexOfId(ArrayList<Bundle> nestedWidgets, String id) {
        if (id != null) {
            for (int i = 0; i < nestedWidgets.size(); i++) {
                if (id.equals(nestedWidgets.get(i).getString(FragmentUtil.ARG_STR_ID))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Pages of the nested widget list. It keeps the list it shows, and the one before the last
     * change to tell which page fragments can stay.
     */
    private class NestedWidgetPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Bundle> mPages = new ArrayList<>(mNestedWidgetManager.getWidgetList());

        private ArrayList<Bundle> mPreviousPages = mPages;

        NestedWidgetPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public void notifyDataSetChanged() {
            mPreviousPages = mPages;
            mPages = new ArrayList<>(mNestedWidgetManager.getWidgetList());
            super.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentUtil.instantiateFromBundle(getActivity(), mPages.get(position));
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // A page that is new at this position is built from its bundle alone, not from the
            // state kept for the page that was there before.
            if (!fragment.isAdded() && indexOfId(mPreviousPages, getNestedWidgetId(fragment)) != position) {
                fragment.setInitialSavedState(null);
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // FragmentStatePagerAdapter keeps its fragments by position, so a page fragment stays
            // only where its widget has not moved.
            String id = getNestedWidgetId((Fragment) object);
            int position = indexOfId(mPages, id);
            if (position >= 0 && position == indexOfId(mPreviousPages, id)) {
                return PagerAdapter.POSITION_UNCHANGED;
            }
            return PagerAdapter.POSITION_NONE;
        }
    }
}
