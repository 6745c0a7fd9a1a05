package com.lornevik.streaming.app;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lornevik.streaming.R;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.Log;

/**
 * Pane Builds upon a layout with containers (list, loading)
 * and provides centralized support for various states of a pane. It handles some animation when
 * changing state, making the pane more lively. Children represent lists or grids widgets.
 */
public abstract class ListWidget extends Fragment implements Widget {
    /** System constant for 'no list selected item' index. */
    public static final int LIST_INVALID_IDX = -1;

    private View mListContainer;
    private View mLoadingContainer;
    private ListAdapter mListAdapter;
    private AbsListView mAbsListView;
    private boolean mLoading;

    /**
     * Kept in a field so the same listener instance is attached in onCreateView and detached in
     * onDestroyView.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This listener is only ever set on mAbsListView, so the parent is always an
            // AbsListView.
            onListItemClick((AbsListView) parent, view, position, id);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(getLayoutId(), container, false);

        // Every view looked up here is optional in the layout. Every later use checks it for null.
        mAbsListView = (AbsListView) root.findViewById(R.id.streaming_listWidget_listView);
        if (mAbsListView != null) {
            mAbsListView.setOnItemClickListener(mOnItemClickListener);
            // Lets focusable children inside rows take focus instead of the whole row.
            if (mAbsListView instanceof ListView) {
                ((ListView) mAbsListView).setItemsCanFocus(true);
            }
            // An adapter set before this view existed, or kept from an earlier view, is applied.
            if (mListAdapter != null) {
                mAbsListView.setAdapter(mListAdapter);
            }

            View emptyView = root.findViewById(R.id.streaming_listWidget_view_empty);
            if (emptyView != null) {
                mAbsListView.setEmptyView(emptyView);
            }
        }

        mListContainer = root.findViewById(R.id.streaming_listWidget_view_listContainer);
        if (mListContainer != null) {
            // The initial state is loading: the list is hidden and the loading view is shown.
            mListContainer.setVisibility(View.GONE);
        }

        mLoadingContainer = root.findViewById(R.id.streaming_listWidget_view_loading);
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        // Must match the visibility set above. setListLoading returns early when the value is
        // unchanged, so a mismatch would leave the wrong container visible.
        mLoading = true;

        return root;
    }

    /**
     * Release references to views.
     */
    @Override
    public void onDestroyView() {
        // Detaches the listener and drops view references so this fragment does not hold the
        // destroyed hierarchy. The adapter reference is kept.
        if (mAbsListView != null) {
            mAbsListView.setOnItemClickListener(null);
            mAbsListView = null;
        }

        mListContainer = null;
        mLoadingContainer = null;

        // References are cleared before the superclass tears down the view.
        super.onDestroyView();
    }

    protected abstract int getLayoutId();

    protected abstract int getListItemLayoutId();

    /**
     * Returns the underlying {@link AbsListView}.
     * 
     * @return the {@link AbsListView} which backs the widget, even not attached to the window.
     */
    public AbsListView getAbsListView() {
        return mAbsListView;
    }

    /**
     * Retrieves the adapter.
     * 
     * @see #setListAdapter(ListAdapter)
     */
    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Gets the list loading.
     * <p>
     * The list loading is a boolean internally used to control the visibility of the two main views (
     * {@link #mListContainer} and {@link #mLoadingContainer}).
     * 
     * @return true, if it is loading, false otherwise
     */
    public boolean getListLoading() {
        return mLoading;
    }

    @SuppressWarnings("deprecation")
    public void setListAdapter(ListAdapter listAdapter) {
        // Setting the same adapter instance again is ignored.
        if (mListAdapter == listAdapter) {
            return;
        }

        // The adapter is stored even when no list view exists yet.
        mListAdapter = listAdapter;

        if (mAbsListView != null) {
            // Before Honeycomb, setAdapter has to be called through the concrete ListView or
            // GridView type. Any other subclass gets no adapter on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAbsListView.setAdapter(listAdapter);
            } else {
                if (mAbsListView instanceof ListView) {
                    ((ListView) mAbsListView).setAdapter(listAdapter);
                } else if (mAbsListView instanceof GridView) {
                    ((GridView) mAbsListView).setAdapter(listAdapter);
                }
            }
       }
    }

    /**
     * This method is invoked when a click on the one of the list item occurred.
     * 
     * @param l the view hosting the list item
     * @param v the view which was clicked inside the list item
     * @param position the index of the list item in the list
     * @param id the identifier of the item (System specified)
     */
    public void onListItemClick(AbsListView l, View v, int position, long id) {
    }

    /**
     * Sets the list switch.
     * 
     * @param listLoading
     *            the switch value (true to display the loading view, false to display the list)
     */
    public void setListLoading(boolean listLoading) {
        // No-op when unchanged, so the fade animations are not replayed.
        if (mLoading == listLoading) {
            return;
        }

        mLoading = listLoading;

        if (mLoading) {
            // The outgoing container is hidden before the incoming one is shown, so exactly one of
            // them ends up visible.
            hideContainer(mListContainer);
            showContainer(mLoadingContainer);
        } else {
            hideContainer(mLoadingContainer);
            showContainer(mListContainer);
        }
    }

    /**
     * Returns the choice mode of the underlying {@link ListView} or {@link GridView}.
     * <p>
     * Corner case: {@link GridView#getChoiceMode()} is not available before Honeycomb, in which
     * case {@link AbsListView#CHOICE_MODE_SINGLE} is returned.
     * 
     * @return the underlying choice mode
     * @see AbsListView#getChoiceMode()
     */
    @SuppressWarnings("deprecation")
    public int getListChoiceMode() {
        if (mAbsListView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return mAbsListView.getChoiceMode();
            }

            if (mAbsListView instanceof ListView) {
                return ((ListView) mAbsListView).getChoiceMode();
            }

            if (mAbsListView instanceof GridView) {
                // Pre-Honeycomb GridView has no choice mode. The method falls through to the
                // single-choice default.
                Log.i(getTag(), "getChoiceMode() is not available for GridView on android 2.x");
            } else {
                // Any other AbsListView subclass is reported as unhandled, then also falls back to
                // single choice.
                Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }

        // Also returned when no list view exists, for example before onCreateView or after
        // onDestroyView.
        return AbsListView.CHOICE_MODE_SINGLE;
    }

    /**
     * Sets the choice mode on the the underlying ListView/GridView.
     * <p>
     * Corner case: GridView does not support choice mode and code needs to detect problems.
     * 
     * @see AbsListView#setChoiceMode(int)
     */
    @SuppressWarnings("deprecation")
    public void setListChoiceMode(int choiceMode) {
        if (mAbsListView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAbsListView.setChoiceMode(choiceMode);
            } else {
                if (mAbsListView instanceof ListView) {
                    ((ListView) mAbsListView).setChoiceMode(choiceMode);
                } else if (mAbsListView instanceof GridView) {
                    // Pre-Honeycomb GridView silently keeps its choice mode. Later selection calls
                    // on it log and do nothing.
                    Log.i(getTag(), "setChoiceMode() is not available for GridView on android 2.x");
                } else {
                    Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
                }
            }
        }
    }

    /**
     * Returns the selected index in the underlying ListView or GridView.
     * <p>
     * Corner case: GridView does not provide a getCheckedItemPosition() and code needs to return
     * the system value about 'invalid item position'.
     * 
     * @see AbsListView#getCheckedItemPosition()
     */
    @SuppressWarnings("deprecation")
    public final int getListSelectedIdx() {
        // Returns -1 when there is no view, the same value as when nothing is checked.
        if (mAbsListView == null) {
            return LIST_INVALID_IDX;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return mAbsListView.getCheckedItemPosition();
        }

        if (mAbsListView instanceof ListView) {
            return ((ListView) mAbsListView).getCheckedItemPosition();
        }

        if (mAbsListView instanceof GridView) {
            Log.i(getTag(), "getCheckedItemPosition() is not available for GridView on android 2.x");
            // Returns the 'no selection' value because pre-Honeycomb GridView cannot report a
            // checked position.
            return LIST_INVALID_IDX;
        } else {
            Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            return LIST_INVALID_IDX;
        }
    }

    /**
     * Clears the list selection on the underlying ListView or GridView (if supported).
     * 
     * @see AbsListView#clearChoices()
     */
    @SuppressWarnings("deprecation")
    public final void clearListSelection() {
        if (mAbsListView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mAbsListView.clearChoices();
        } else {
            if (mAbsListView instanceof ListView) {
                ((ListView) mAbsListView).clearChoices();
            } else if (mAbsListView instanceof GridView) {
                Log.i(getTag(), "clearChoices() is not available for GridView on android 2.x");
            } else {
                Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }
    }

    /**
     * Selects a list position on the underlying ListView or GridView (if supported).
     * 
     * @see AbsListView#setItemChecked(int, boolean)
     */
    @SuppressWarnings("deprecation")
    public final void setListSelectedIdx(int position) {
        if (mAbsListView == null) {
            return;
        }

        // Any negative position, including LIST_INVALID_IDX, clears the selection instead of
        // checking an item.
        if (position < 0) {
            clearListSelection();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setItemChecked has no effect while the choice mode is CHOICE_MODE_NONE, so a choice
            // mode must be set first.
            mAbsListView.setItemChecked(position, true);
        } else {
            if (mAbsListView instanceof ListView) {
                ((ListView) mAbsListView).setItemChecked(position, true);
            } else if (mAbsListView instanceof GridView) {
                Log.i(getTag(), "setItemChecked() is not available for GridView on android 2.x");
            } else {
                Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }
    }

    /**
     * Executes a generic animation to display a container.
     * 
     * @param container
     *            any container View
     */
    private void showContainer(final View container) {
        if (container != null) {
            // Null containers are skipped, so layouts without a list or loading view still work.
            container.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_in));
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Executes a generic animation to hide a container.
     * 
     * @param container
     *            any container View
     */
    private void hideContainer(final View container) {
        if (container != null) {
            container.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_out));
            // Visibility is set right after the fade starts, so the final state does not depend on
            // the animation finishing.
            container.setVisibility(View.GONE);
        }
    }
}
