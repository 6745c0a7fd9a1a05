/*
 * Binds a Bundle of item data to a RecyclerView row by passing it to a list of ViewUpdaters, each
 * reading one or more keys and writing one view, and to nested ViewHolders kept by tag, each of
 * which receives the sub-bundle stored under its tag. Subclasses register their views in
 * addNestedWidgets and addViewUpdaters, which the constructor calls before a first update(null).
 * An optional Parser, the enhancer, is cancelled at the start of every update and restarted at its
 * end with the new bundle. On success it runs update again with the stored bundle and notifies the
 * EnhancerListener. release walks the same tree, releasing nested holders and updaters and
 * dropping the cache, bundle and root view.
 */
package com.lornevik.streaming.viewholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevik.streaming.FavoriteDatabase;
import com.lornevik.streaming.app.ApplicationUtil;
import com.lornevik.streaming.data.SnBundle;
import com.lornevik.streaming.graphics.BitmapCache;
import com.lornevik.streaming.graphics.ImageViewHolder;
import com.lornevik.streaming.parser.Parser;
import com.lornevik.streaming.program.ProgramBundle;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.LocaleUtil;
import com.lornevik.streaming.util.Log;
import com.lornevik.streaming.view.OnCheckedChangeListener;
import com.lornevik.streaming.view.SnCheckable;
import com.lornevik.streaming.view.SnCompoundImageButton;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Computed per instance from the runtime class, so each subclass logs under its own simple
     * name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    private BitmapCache mBitmapCache;
    protected View mRootView;
    protected Bundle mBundle;

    /**
     * Each key is both the lookup tag and the key of the sub-bundle that update hands to that
     * holder; the map is created on the first add and is null while empty.
     */
    private HashMap<String, ViewHolder> mNestedViewHolders;
    /**
     * Created lazily by addViewUpdater; findViewById and setOnClickListener can only reach views
     * registered here or in nested holders.
     */
    private ArrayList<ViewUpdater<?>> mViewUpdaterList;
    private Parser mEnhancer;
    private EnhancerListener mEnhancerListener;

    /**
     * Both ids stay 0 until a subclass sets them, and setOnClickListener ignores ids that are not
     * positive.
     */
    private int mSelectButtonId;
    private int mShareButtonId;


    /**
     * The order matters: the enhancer is built first while mRootView is set so createEnhancer gets
     * a context, nested holders are added before this holder's own updaters, and update(null) then
     * runs every updater once with no data. The two abstract hooks run from inside this
     * constructor, before any subclass field initializers or constructor body have run.
     */
    public ViewHolder(View view, boolean initEnhancer) {
        super(view);
        Assert.assertNotNull(view);
        mRootView = view;
        if (initEnhancer) {
            initEnhancer();
        }
        addNestedWidgets(view);
        addViewUpdaters();
        update(null);
    }

    public ViewHolder(View view) {
        this(view, false);
    }

    /**
     * Releases the enhancer, then every nested holder recursively, then every updater, and finally
     * drops the references; the map and list are set to null so later update or getViewCount calls
     * find nothing to walk.
     */
    public void release() {
        releaseEnhancer();

        if (mNestedViewHolders != null) {
            for (String id : mNestedViewHolders.keySet()) {
                ViewHolder holder = mNestedViewHolders.get(id);
                holder.release();
            }
            mNestedViewHolders.clear();
            mNestedViewHolders = null;
        }

        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> updater : mViewUpdaterList) {
                updater.release();
            }
            mViewUpdaterList.clear();
            mViewUpdaterList = null;
        }

        mBitmapCache = null;
        mBundle = null;
        mRootView = null;
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Set the bitmap cache for this view holder.
     */
    public void setBitmapCache(BitmapCache cache) {
        // Pushes the same cache down the whole nested tree so every descendant shares one
        // instance.
        mBitmapCache = cache;
        if (mNestedViewHolders != null) {
            for (String id : mNestedViewHolders.keySet()) {
                ViewHolder holder = mNestedViewHolders.get(id);
                holder.setBitmapCache(cache);
            }
        }
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public Context getContext() {
        return mRootView == null ? null : mRootView.getContext();
    }

    /**
     * Update the UI with the data the passed in bundle.
     * @param bundle is a bundle containing data for this item.
     *               It can be null.
     */
    public void update(Bundle bundle) {
        // Cancelling first keeps a parse started for the previous bundle from finishing against
        // this one.
        cancelEnhancer();
        mBundle = bundle;
        // Each nested holder gets bundle.getBundle(tag) for its own tag, or null when this bundle
        // is null or has no entry under that tag.
        if (mNestedViewHolders != null) {
            for (String id : mNestedViewHolders.keySet()) {
                ViewHolder holder = mNestedViewHolders.get(id);
                holder.update((bundle == null) ? null : bundle.getBundle(id));
            }
        }
        if (mViewUpdaterList != null) {
            for (ViewUpdater updater : mViewUpdaterList) {
                updater.update(bundle);
            }
        }
        // Runs last so the views already show the raw bundle while the enhancer works.
        startEnhancer(bundle);
    }

    /********************************
     * begin button specific methods
     *******************************/
    public void setOnClickListener(int id, View.OnClickListener listener) {
        // An id of 0 means the button was never set. The lookup goes through findViewById below,
        // so only views registered with an updater can get a listener.
        if (id > 0) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
    }

    public View setSelectButtonId(int id) {
        mSelectButtonId = id;
        // Registering a ButtonViewUpdater is what makes the button reachable through findViewById
        // and so through setOnClickListener.
        return addButtonViewUpdater(id);
    }

    public void setOnSelectClickListener(View.OnClickListener listener) {
        setOnClickListener(mSelectButtonId, listener);
    }

    public void setSelected(boolean selected) {
        // Searches the real view tree under the root rather than the updater list, and only views
        // implementing SnCheckable change state.
        View button = mRootView.findViewById(mSelectButtonId);
        if (button instanceof SnCheckable) {
            ((SnCheckable)button).setChecked(selected);
        }
    }

    protected View addShareButtonViewUpdater(int id) {
        mShareButtonId = id;
        return addButtonViewUpdater(id);
    }

    public View getShareButton() {
        return (mRootView == null) ? null : mRootView.findViewById(mShareButtonId);
    }

    public int getShareButtonId() { return mShareButtonId; }

    public void setOnShareClickListener(View.OnClickListener listener) {
        setOnClickListener(mShareButtonId, listener);
    }

    protected void setDefaultImage(String viewHolderTag, Bundle bundle) {
        // The view holder stored under the tag must be an ImageViewHolder or the cast fails; an
        // absent tag leaves nothing to do.
        ImageViewHolder holder = (ImageViewHolder)getNestedViewHolder(viewHolderTag);
        if (holder != null) {
            holder.setDefaultImageBundle(bundle);
        }
    }

    /*********************
     * End button specific methods
     ********************/

    /**
     * @return the number of ViewUpdaters in this ViewHolder including nested ViewHolders.
     */
    public int getViewCount() {
        // Sums recursively: three updaters here plus a nested holder with two gives 5.
        // addNestedViewHolder uses a count of 0 to drop empty holders.
        int viewCount = (mViewUpdaterList == null) ? 0 : mViewUpdaterList.size();
        if (mNestedViewHolders != null) {
            for (String id : mNestedViewHolders.keySet()) {
                ViewHolder holder = mNestedViewHolders.get(id);
                viewCount += holder.getViewCount();
            }
        }
        return viewCount;
    }

    /**
     * Searches for a view widget in this view holder and returns it if found.
     * @param widgetId is the resource id for the view widget
     * @return the view widget if found. Null otherwise
     */
    public View findViewById(int widgetId) {
        // Checks this holder's updaters first, then each nested holder in HashMap iteration order,
        // which is unordered, so with duplicate ids across holders the one returned is not fixed.
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> updater : mViewUpdaterList) {
                if (updater.getView().getId() == widgetId) {
                    return updater.getView();
                }
            }
        }

        if (mNestedViewHolders != null) {
            for (String id : mNestedViewHolders.keySet()) {
                ViewHolder holder = mNestedViewHolders.get(id);
                View v = holder.findViewById(widgetId);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /*******************************
     * Add nested widgets to this View holder.
     ******************************/
    protected abstract void addNestedWidgets(View view);
    protected abstract void addViewUpdaters();

    /*****************************
     * Begin Enhancer Specific Code.
     ****************************/
    private void initEnhancer() {
        // createEnhancer returns null by default, in which case no listener is attached and
        // isEnhancerEnabled stays false.
        mEnhancer = createEnhancer(getContext());
        if (mEnhancer != null) {
            mEnhancer.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseSuccess(Parser parser) {
                    // Re-runs the full update with the bundle currently held, so every updater
                    // redraws with whatever the parser added. That update also calls startEnhancer
                    // again.
                    update(mBundle);
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerSuccess(ViewHolder.this);
                    }
                }

                @Override
                public void onParseFailed(Parser parser, int errorCode) {
                    // Failure and cancellation only notify the listener; the views keep what the
                    // last update drew.
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerFailed(ViewHolder.this, errorCode);
                    }
                }

                @Override
                public void onParseCancelled(Parser parser) {
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerCancelled(ViewHolder.this);
                    }
                }
            });
        }
    }

    protected Parser createEnhancer(Context context) { return null; }

    private void releaseEnhancer() {
        if (mEnhancer != null) {
            mEnhancer.release();
        }
        // Clears the listener too, so a release also drops the external EnhancerListener.
        mEnhancer = null;
        mEnhancerListener = null;
    }

    public boolean isEnhancerEnabled() {
        return mEnhancer != null;
    }

    public EnhancerListener getEnhancerListener() { return mEnhancerListener; }
    public void setEnhancerListener(EnhancerListener listener) {
        mEnhancerListener = listener;
    }

    /*****************************
     * End Enhancer Specific Code.
     ****************************/

    private void cancelEnhancer() {
        if (mEnhancer != null) {
            mEnhancer.cancel();
        }
    }

    private void startEnhancer(Bundle bundle) {
        // No parse for a null bundle, and a bundle whose "NpeDone" flag is true is skipped.
        // Because a successful parse calls update with the same bundle, this flag and the URL
        // check below are what stop another parse from starting.
        if (mEnhancer == null || bundle == null || bundle.getBoolean("NpeDone")) {
            return;
        }

        // The bundle is given to the parser before getUrl is asked, so the URL can come from this
        // item's data.
        mEnhancer.setDataBundle(bundle);
        if (mEnhancer.getUrl() != null) {
            mEnhancer.parseAsync();
        }
    }

    /*****************************
     * Begin ViewHolder Specific code. Add or get nested view holders.
     ****************************/
    protected void addNestedViewHolder(ViewHolder holder, String tag) {
        Assert.assertNotNull(tag);
        // An empty tag or null holder is ignored without releasing the holder. A holder with no
        // updaters anywhere in its tree is released at once instead of stored. A second holder
        // under an existing tag replaces the first one in the map.
        if (holder != null && !TextUtils.isEmpty(tag)) {
            if (holder.getViewCount() == 0) {
                holder.release();
            } else {
                if (mNestedViewHolders == null) {
                    mNestedViewHolders = new HashMap<>();
                }
                mNestedViewHolders.put(tag, holder);
            }
        }
    }

    /**
     * Returns the nested view holder added under the given tag. This method does not search
     * descendants. If you want to search nested views, use findViewById(id) instead.
     */
    protected ViewHolder getNestedViewHolder(String tag) {
        return (mNestedViewHolders == null) ? null : mNestedViewHolders.get(tag);
    }

    /*****************************
     * End ViewHolder Specific code. Add or get nested view holders.
     ****************************/

    /*****************************
     * Begin ViewUpdater specific code.
     ****************************/
    public static abstract class ViewUpdater<V extends View> {

        /**
         * Null after release, so async work that outlives the holder checks it before writing.
         */
        protected V mView;

        public ViewUpdater(V view) {
            mView = view;
        }

        public void release() {
            mView = null;
        }

        public View getView() {
            return mView;
        }

        protected Context getContext() {
            return (mView == null) ? null : mView.getContext();
        }

        /**
         * Refresh the view with the content for this item.
         * @param bundle contains the data for this item
         */
        public abstract void update(Bundle bundle);
    }

    protected void addViewUpdater(ViewUpdater<?> updater) {
        // Null updaters are skipped, so the add helpers below can pass through a missing result
        // without a check.
        if (updater != null) {
            if (mViewUpdaterList == null) {
                mViewUpdaterList = new ArrayList<>();
            }
            mViewUpdaterList.add(updater);
        }
    }

    protected TextView addArraySizeTextViewUpdater(int viewId, String key) {
        // Like every add helper below: the view is looked up under the root view, a missing id
        // registers nothing and returns null, and a view of another type fails the cast.
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new ArraySizeTextViewUpdater(view, key));
        }
        return view;
    }

    protected View addButtonViewUpdater(int viewId) {
        View view = mRootView.findViewById(viewId);
        if (view != null) {
            // Stores this holder as the view's tag, so code that gets only the clicked view can
            // reach the holder through getTag().
            view.setTag(this);
            addViewUpdater(new ButtonViewUpdater(view));
        }
        return view;
    }

    protected TextView addCityTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new CityTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addCountryTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new CountryTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addDayOfWeekTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new DayOfWeekTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addDurationTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new DurationTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addFloatPercentTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new FloatPercentTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addFloatTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new FloatTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addHourOfDayTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new HourOfDayTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addHourOfDayMinutesTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new HourOfDayMinutesTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addFullDateTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new FullDateTextViewUpdater(view, key));
        }
        return view;
    }

    /**
     * This overload registers a RawDateTextViewUpdater, which can fill the long key by parsing a
     * string date before formatting.
     */
    protected TextView addFullDateTextViewUpdater(int viewId, String longKey, String stringKey, String formatKey) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new RawDateTextViewUpdater(view, longKey, stringKey, formatKey));
        }
        return view;
    }

    protected ImageView addImageViewBitmapUpdater(int viewId, String key) {
        ImageView view = (ImageView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new ImageViewBitmapUpdater(view, key));
        }
        return view;
    }

    protected ImageView addImageViewResUpdater(int viewId, String key) {
        ImageView view = (ImageView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new ImageViewResUpdater(view, key));
        }
        return view;
    }

    protected TextView addIntegerTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new IntegerTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addLanguageTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new LanguageTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addParcelableTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new ParcelableValueTextViewUpdater(view, key));
        }
        return view;
    }

    protected RatingBar addRatingBarUpdater(int viewId, String key) {
        RatingBar view = (RatingBar)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new RatingBarUpdater(view, key));
        }
        return view;
    }

    protected ScrollView addScrollViewUpdater(int viewId) {
        ScrollView view = (ScrollView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new ScrollViewUpdater(view));
        }
        return view;
    }

    protected TextView addSerializableTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new SerializableValueTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addStringArrayTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new StringArrayTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new TextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addResourceTextViewUpdater(int viewId, String key) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new ResourceTextViewUpdater(view, key));
        }
        return view;
    }

    protected TextView addHtmlTextViewUpdater(int viewId, String textKey, String htmlKey) {
        TextView view = (TextView)mRootView.findViewById(viewId);
        if (view != null) {
            addViewUpdater(new HtmlTextViewUpdater(view, textKey, htmlKey));
        }
        return view;
    }

    protected static class ButtonViewUpdater extends ViewUpdater<View> {

        ButtonViewUpdater(View view) {
            super(view);
        }

        @Override
        public void release() {
            // Detaches any click listener set through setOnClickListener before the view reference
            // is dropped.
            mView.setOnClickListener(null);
            super.release();
        }

        @Override
        public void update(Bundle bundle){
            // do nothing
        }
    }

    protected static class CountryTextViewUpdater extends TextViewUpdater {

        CountryTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            // A null bundle clears the text; otherwise the stored code is passed to LocaleUtil and
            // its result is shown.
            String text = (bundle == null) ? null :
                    LocaleUtil.getLocalizedCountry(bundle.getString(mBundleKey));
            mView.setText(text);
        }
    }

    protected static class LanguageTextViewUpdater extends TextViewUpdater {

        LanguageTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            String text = (bundle == null) ? null :
                    LocaleUtil.getLocalizedLanguage(bundle.getString(mBundleKey));
            mView.setText(text);
        }
    }

    protected static class CityTextViewUpdater extends TextViewUpdater {

        private GetCityTask mGetCityTask;

        CityTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            // A null bundle starts nothing and leaves the current text in place.
            if (bundle != null) {
                // The lookup for an earlier bundle no longer sets the text.
                if (mGetCityTask != null) {
                    // cancel(false) does not interrupt the lookup, but a cancelled AsyncTask does
                    // not call onPostExecute, so the city for the old item never reaches the view.
                    mGetCityTask.cancel(false);
                }
                double[] coordinates = bundle.getDoubleArray(mBundleKey);
                if (coordinates == null) {
                    mView.setText(null);
                } else {
                    mGetCityTask = new GetCityTask(getContext());
                    // Index 0 is passed as latitude and index 1 as longitude, matching
                    // Geocoder.getFromLocation.
                    mGetCityTask.execute(coordinates[0], coordinates[1]);
                }
            }
        }

        private class GetCityTask extends AsyncTask<Double, Void, String> {
            Context mContext;

            public GetCityTask(Context context) {
                mContext = context;
            }

            /** The system calls this to perform work in a worker thread and
             * delivers it the parameters given to AsyncTask.execute() */
            @Override
            protected String doInBackground(Double... coord) {
                String city = null;
                // Runs on the worker thread because the reverse geocode can block on network I/O.
                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                List<Address> addresses = null;
                try {
                    // Asks for up to 5 addresses and returns the first whose locality is
                    // non-empty; if none has one, the result is null and the text is cleared.
                    addresses = geocoder.getFromLocation(coord[0], coord[1], 5);
                    if (addresses != null) {
                        for (Address address : addresses) {
                            city = address.getLocality();
                            if (!TextUtils.isEmpty(city)) {
                                return city;
                            }
                        }
                    }
                } catch (IOException e) {
                    // An IOException is logged and yields null; any other exception goes to
                    // Assert.fail and also ends with null.
                    Log.w("Geocoder", "Geocoder exception: " + e);
                } catch (Exception e) {
                    Assert.fail(e);
                }
                return null;
            }

            /** The system calls this to perform work on the UI thread and delivers
             * the result from doInBackground() */
            @Override
            protected void onPostExecute(final String result) {
                // The updater may have been released while the lookup ran, which nulls mView.
                if (mView != null) {
                    mView.setText(result);
                }
            }
        }
    }

    protected static class DayOfWeekTextViewUpdater extends TextViewUpdater {
        /**
         * Static and reassigned by every constructor, so all instances format with the app locale
         * of the most recently created one; "EEEE" gives the full weekday name.
         */
        static SimpleDateFormat FORMAT;

        DayOfWeekTextViewUpdater(TextView view, String key) {
            super(view, key);
            FORMAT = new SimpleDateFormat("EEEE", ApplicationUtil.getAppLocale(getContext()));
            mDate = new Date();
        }

        Date mDate;

        @Override
        public void update(Bundle bundle) {
            // Long.MIN_VALUE marks a missing key or null bundle and clears the text. The same Date
            // object is reused on each update instead of allocating one.
            long timeMillis = (bundle == null) ? Long.MIN_VALUE :
                    bundle.getLong(mBundleKey, Long.MIN_VALUE);
            String text = null;
            if (timeMillis != Long.MIN_VALUE) {
                mDate.setTime(timeMillis);
                text = FORMAT.format(mDate);
            }
            mView.setText(text);
        }
    }

    protected static class DurationTextViewUpdater extends TextViewUpdater {
        private StringBuilder mStringBuffer = new StringBuilder();

        DurationTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            // The int is read as a long and divided by 1000 before formatting, so a stored 125000
            // becomes 125 elapsed seconds, shown as two minutes and five seconds. The
            // StringBuilder is reused across calls.
            long seconds = (bundle == null) ? Integer.MIN_VALUE :
                    bundle.getInt(mBundleKey, Integer.MIN_VALUE);
            String text = null;
            if (seconds != Integer.MIN_VALUE) {
                seconds = seconds / DateUtils.SECOND_IN_MILLIS;
                text = DateUtils.formatElapsedTime(mStringBuffer, seconds);
            }
            mView.setText(text);
        }
    }

    protected static class ArraySizeTextViewUpdater extends TextViewUpdater {

        ArraySizeTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            String text = null;
            if (bundle != null) {
                // A missing list gives no text, while an empty list shows "0".
                ArrayList<?> arrayList = bundle.getParcelableArrayList(mBundleKey);
                int value = (arrayList != null) ? arrayList.size() : Integer.MIN_VALUE;
                if (value != Integer.MIN_VALUE) {
                    text = String.valueOf(value);
                }
            }
            mView.setText(text);
        }
    }

    protected static class FloatPercentTextViewUpdater extends FloatTextViewUpdater {

        FloatPercentTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            // The parent writes the number first; the percent sign is appended only when text is
            // there, so 12.5 shows "12.5%" and a missing value stays blank.
            super.update(bundle);
            CharSequence text = mView.getText();
            if (!TextUtils.isEmpty(text)) {
                text = new StringBuilder(text).append('%');
                mView.setText(text);
            }
        }
    }

    protected static class FloatTextViewUpdater extends TextViewUpdater {

        FloatTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            // Float.MIN_VALUE, the smallest positive float, is the missing-value marker, so a
            // stored value exactly equal to it also shows blank; 0.5 shows "0.5".
            float value = (bundle == null) ? Float.MIN_VALUE :
                    bundle.getFloat(mBundleKey, Float.MIN_VALUE);
            String text = (value == Float.MIN_VALUE) ? null : String.valueOf(value);
            mView.setText(text);
        }
    }

    protected static class FullDateTextViewUpdater extends DateTextViewUpdater {

        FullDateTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        protected String getFormattedTime() {
            // A new FULL-style date format is built on each call in the app locale, so locale
            // changes take effect on the next update.
            DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.FULL,
                    ApplicationUtil.getAppLocale(getContext()));
            return format.format(mDate);
        }
    }

    protected static class HourOfDayMinutesTextViewUpdater extends DateTextViewUpdater {
        /**
         * Both formats are built once when the class loads, using the default locale of that
         * moment. At 14:05 the 24-hour format gives "14:05" and the 12-hour one gives "2:05 PM".
         */
        final static SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        final static SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h:mm a", Locale.getDefault());

        HourOfDayMinutesTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        protected String getFormattedTime() {
            String text;
            if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                text = FORMAT_24H.format(mDate);
            } else {
                text = FORMAT_12H.format(mDate);
            }
            return text;
        }
    }

    protected static class HourOfDayTextViewUpdater extends DateTextViewUpdater {
        final static SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        /**
         * In 12-hour mode only the hour is shown, so 14:05 gives "2 PM", while 24-hour mode still
         * shows minutes.
         */
        final static SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h a", Locale.getDefault());

        HourOfDayTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        protected String getFormattedTime() {
            String text;
            if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                text = FORMAT_24H.format(mDate);
            } else {
                text = FORMAT_12H.format(mDate);
            }
            return text;
        }
    }

    protected static class ImageViewBitmapUpdater extends ViewUpdater<ImageView> {
        protected final String mBitmapBundleKey;

        public ImageViewBitmapUpdater(ImageView view, String key) {
            super(view);
            mBitmapBundleKey = key;
        }

        @Override
        public void update(Bundle bundle) {
            Bitmap bitmap = (bundle == null) ? null :
                    (Bitmap)bundle.getParcelable(mBitmapBundleKey);
            Bitmap oldBitmap = null;
            // The drawable must be a BitmapDrawable or the cast fails. Comparing bitmap identity
            // skips setImageBitmap when the same bitmap is already shown.
            BitmapDrawable oldDrawable = (BitmapDrawable)mView.getDrawable();
            if (oldDrawable != null) {
                oldBitmap = oldDrawable.getBitmap();
            }
            if (oldBitmap != bitmap) {
                mView.setImageBitmap(bitmap);
            }
        }
    }

    protected static class ImageViewResUpdater extends ViewUpdater<ImageView> {
        protected final String mResIdKey;

        public ImageViewResUpdater(ImageView view, String key) {
            super(view);
            mResIdKey = key;
        }

        @Override
        public void update(Bundle bundle) {
            // A missing key or null bundle gives 0, and setImageResource(0) leaves the view
            // without an image.
            int resId = (bundle == null) ? 0 : bundle.getInt(mResIdKey);
            mView.setImageResource(resId);
        }
    }

    protected static class IntegerTextViewUpdater extends TextViewUpdater {

        IntegerTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            // Integer.MIN_VALUE is the missing-value marker, so a stored Integer.MIN_VALUE also
            // shows blank.
            int value = (bundle == null) ? Integer.MIN_VALUE :
                    bundle.getInt(mBundleKey, Integer.MIN_VALUE);
            String text = (value == Integer.MIN_VALUE) ? null : String.valueOf(value);
            mView.setText(text);
        }
    }

    /**
     * A TextViewUpdater that takes the date as a long value.
     */
    protected static abstract class DateTextViewUpdater extends TextViewUpdater {

        Date mDate;

        DateTextViewUpdater(TextView view, String key) {
            super(view, key);
            mDate = new Date();
        }

        @Override
        public void update(Bundle bundle) {
            // Long.MIN_VALUE marks a missing key or null bundle and clears the text; otherwise the
            // shared Date is set and the subclass formats it.
            long time = (bundle == null) ? Long.MIN_VALUE :
                    bundle.getLong(mBundleKey, Long.MIN_VALUE);
            String text = null;
            if (time != Long.MIN_VALUE) {
                mDate.setTime(time);
                text = getFormattedTime();
            }
            mView.setText(text);
        }

        protected abstract String getFormattedTime();
    }

    protected static class ParcelableValueTextViewUpdater extends TextViewUpdater {

        ParcelableValueTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            Parcelable value = (bundle == null) ? null : bundle.getParcelable(mBundleKey);
            // Shows whatever toString returns for the stored Parcelable.
            String text = (value == null) ? null : value.toString();
            mView.setText(text);
        }
    }

    protected static class RatingBarUpdater extends ViewUpdater<RatingBar> {
        private String mBundleKey;

        RatingBarUpdater(RatingBar view, String key) {
            super(view);
            mBundleKey = key;
        }

        @Override
        public void update(Bundle bundle) {
            // A missing key gives Float.MIN_VALUE, which is passed to setRating unless the bar
            // already holds that value.
            float newRating = (bundle == null) ? Float.MIN_VALUE :
                    bundle.getFloat(mBundleKey, Float.MIN_VALUE);
            if (mView.getRating() != newRating) {
                mView.setRating(newRating);
            }
        }
    }

    protected static class RawDateTextViewUpdater extends DateTextViewUpdater {
        /**
         * Built once in the constructor with the app locale of that moment, unlike
         * FullDateTextViewUpdater, which builds its format on every call.
         */
        final private DateFormat OUTPUT_DATE_FORMAT;
        private String mRawTimeKey;
        private DateFormat mParseDateFormat;
        private String mTimeFormatKey;
        private String mTimeFormatTemplate;

        RawDateTextViewUpdater(TextView view, String timeKey, String rawTimeKey, String formatKey) {
            super(view, timeKey);
            mRawTimeKey = rawTimeKey;
            mTimeFormatKey = formatKey;
            OUTPUT_DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.FULL,
                    ApplicationUtil.getAppLocale(getContext()));
        }

        @Override
        protected String getFormattedTime() {
            return OUTPUT_DATE_FORMAT.format(mDate);
        }

        @Override
        public void update(Bundle bundle) {
            // A null bundle does nothing here, so the previous text stays.
            if (bundle != null) {
                // getLong returns 0 for an absent key, so 0 is what starts the fallback of parsing
                // the raw string.
                long time = bundle.getLong(mBundleKey);
                if (time == 0) {
                    String rawTime = bundle.getString(mRawTimeKey);
                    if (rawTime != null) {
                        String format = bundle.getString(mTimeFormatKey);
                        // The parse format is rebuilt only when the bundle's format string differs
                        // from the last one, so items sharing a format reuse one parser. English
                        // is used so month and day names in the raw string parse the same whatever
                        // the device locale.
                        if (!TextUtils.equals(mTimeFormatTemplate, format)) {
                            mTimeFormatTemplate = format;
                            mParseDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
                        }
                        if (mParseDateFormat != null) {
                            try {
                                time = mParseDateFormat.parse(rawTime).getTime();
                                // The parsed millis are written back into the bundle, so later
                                // updates with the same bundle skip parsing, and super.update
                                // reads them from the same key.
                                bundle.putLong(mBundleKey, time);
                            } catch (ParseException e) {
                                // On failure nothing is stored, and the parent then shows whatever
                                // the long key held, which is blank when the key is absent.
                                Assert.fail("RawDateTextViewUpdater", e);
                            }
                        }
                    }
                }
                super.update(bundle);
            }
        }
    }

    protected static class ResourceTextViewUpdater extends TextViewUpdater {

        ResourceTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            String text = null;
            if (bundle != null) {
                // A resource id of 0 or one that does not resolve leaves the text null.
                int resId = bundle.getInt(mBundleKey);
                if (resId != 0) {
                    try {
                        text = mView.getResources().getString(resId);
                    } catch (Resources.NotFoundException nfe) {
                    }
                }
            }
            mView.setText(text);
        }
    }

    protected static class ScrollViewUpdater extends ViewUpdater<ScrollView> {
        private Bundle mBundle;

        ScrollViewUpdater(ScrollView scrollView) {
            super(scrollView);
        }

        @Override
        public void update(Bundle bundle) {
            // The scroll resets only when SnBundle.equals reports a different bundle from the last
            // one seen, so updating with the same item keeps the scroll position.
            if (!SnBundle.equals(mBundle, bundle)) {
                mBundle = bundle;
                // Scroll to top
                mView.scrollTo(0, 0);
            }
        }
    }

    protected static class SerializableValueTextViewUpdater extends TextViewUpdater {

        SerializableValueTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            Serializable value = (bundle == null) ? null : bundle.getSerializable(mBundleKey);
            // Shows whatever toString returns for the stored Serializable.
            String text = (value == null) ? null : value.toString();
            mView.setText(text);
        }
    }

    protected static class StringArrayTextViewUpdater extends TextViewUpdater {

        StringArrayTextViewUpdater(TextView view, String key) {
            super(view, key);
        }

        @Override
        public void update(Bundle bundle) {
            ArrayList<String> array = (bundle == null) ? null :
                    bundle.getStringArrayList(mBundleKey);
            String text = null;
            // Joins the non-empty entries with ", ", so ["a", "", "b"] gives "a, b"; a list
            // holding only empty strings gives an empty string rather than null.
            if (array != null && !array.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                boolean addSeparator = false;
                for (String s : array) {
                    if (!TextUtils.isEmpty(s)) {
                        if (addSeparator) {
                            builder.append(", ");
                        }
                        builder.append(s);
                        addSeparator = true;
                    }
                }
                text = builder.toString();
            }
            mView.setText(text);
        }
    }

    public static class TextViewUpdater extends ViewUpdater<TextView> {
        protected final String mBundleKey;

        public TextViewUpdater(TextView view, String key) {
            super(view);
            mBundleKey = key;
        }

        @Override
        public void update(Bundle bundle) {
            String text = (bundle != null) ? bundle.getString(mBundleKey) : null;
            if (text != null && text.indexOf(':') > 0) {
                text = text.replace("sms://", "");
                text = text.replace("tel://", "");
                text = text.replace("mailto:", "");
            }
            mView.setText(text);
        }
    }

    protected static class HtmlTextViewUpdater extends TextViewUpdater {
        private String mHtmlKey;
        HtmlTextViewUpdater(TextView view, String textKey, String htmlKey) {
            super(view, textKey);
            mHtmlKey = htmlKey;
        }

        @Override
        public void update(Bundle bundle) {
            String text = null;
            if (bundle != null) {
                // Plain text under the text key wins; the HTML key is only used when that key is
                // absent.
                text = bundle.getString(mBundleKey);
                if (text == null) {
                    String html = bundle.getString(mHtmlKey);
                    if (html != null) {
                        text = Html.fromHtml(html).toString();
                        // The converted text is written back into the bundle, so later updates
                        // with the same bundle skip the HTML parse; the bundle is shared with
                        // every other updater.
                        bundle.putString(mBundleKey, text);
                    }
                }
            }
            mView.setText(text);
        }
    }

    public static abstract class FavoriteButtonViewUpdater extends ViewUpdater<SnCompoundImageButton>  {
        private FavoriteDatabase mDatabase;
        private Bundle mItem;
        private BroadcastReceiver mFavoriteReceiver;

        public FavoriteButtonViewUpdater(SnCompoundImageButton button) {
            super(button);
            // createFavoriteDatabase is abstract and runs here in the constructor, before the
            // subclass's own fields are initialized.
            mDatabase = createFavoriteDatabase();
            mView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isChecked, boolean fromUser) {
                    // only user-initiated changes are written to the database
                    if (fromUser && mDatabase != null) {
                        if (isChecked) {
                            mDatabase.addFavorite(mItem);
                        } else {
                            mDatabase.removeFavorite(mItem);
                        }
                    }
                }
            });
            // Keeps the check state in step with changes made from elsewhere: a broadcast updates
            // this button only when its bundle matches the current item per SnBundle.equals.
            mFavoriteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle item = intent.getBundleExtra("com.streaming.extra.Bundle");
                    if (SnBundle.equals(mItem, item) && mView != null) {
                        boolean isFavorite = intent.getBooleanExtra("com.streaming.extra.boolean.favorited", false);
                        mView.setChecked(isFavorite);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(mDatabase.getActionItemAdded());
            filter.addAction(mDatabase.getActionItemRemoved());

            // The receiver stays registered until release unregisters it, so each instance must be
            // released.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            manager.registerReceiver(mFavoriteReceiver, filter);
        }

        @Override
        public void release() {
            if (mFavoriteReceiver != null) {
                // Runs before super.release, because getContext reads mView and super.release sets
                // it to null.
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
                manager.unregisterReceiver(mFavoriteReceiver);
                mFavoriteReceiver = null;
            }
            if (mDatabase != null) {
                mDatabase.release();
                mDatabase = null;
            }
            super.release();
        }

        @Override
        public void update(Bundle item) {
            // The button is enabled only when the item has a non-empty "Id" string; a null item
            // disables it.
            boolean isEnabled = (item != null && !TextUtils.isEmpty(item.getString("Id")));
            if (mView.isEnabled() != isEnabled) {
                mView.setEnabled(isEnabled);
            }
            // The database is queried only when ProgramBundle.equals reports a new item, and
            // setChecked is called only when the state differs.
            if (!ProgramBundle.equals(mItem, item)) {
                mItem = item;
                boolean isFavorite = mDatabase.isFavorite(item);
                if (mView.isChecked() != isFavorite) {
                    mView.setChecked(isFavorite);
                }
            }
        }

        protected abstract FavoriteDatabase createFavoriteDatabase();
    }

    /**
     * Receives the enhancer's outcome with the holder it ran for; the parse listener in
     * initEnhancer calls these only while a listener is set.
     */
    public static interface EnhancerListener {
        void onEnhancerSuccess(ViewHolder holder);
        void onEnhancerFailed(ViewHolder holder, int errorCode);
        void onEnhancerCancelled(ViewHolder holder);
    }
}
