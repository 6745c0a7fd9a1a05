package com.lornevik.streaming.graphics;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lornevik.streaming.R;
import com.lornevik.streaming.parser.Parser;
import com.lornevik.streaming.view.SnImageView;
import com.lornevik.streaming.viewholder.ViewHolder;

public class ImageViewHolder extends ViewHolder {

    /** The class which handles the update of the image view widget. */
    private SnImageViewUpdater mImageViewUpdater;

    /**
     * Creates a view holder that manages the SnImageView.
     */
    public ImageViewHolder(View rootView, int imageViewId, boolean initEnhancer) {

        super(rootView, initEnhancer);

        // When the layout has no view with this id, mImageViewUpdater stays null, and every method
        // below that uses it checks for that first.
        addSnImageViewUpdater(imageViewId);
    }

    @Override
    public void release() {
        // Nulling the updater keeps a repeated release or a later call from reaching an updater
        // that was already released.
        if (mImageViewUpdater != null) {
            mImageViewUpdater.release();
            mImageViewUpdater = null;
        }
        super.release();
    }

    /**
     * Instantiates the view updaters for the holder.
     */
    @Override
    protected void addViewUpdaters() {
        addScrollViewUpdater(R.id.streaming_imageViewHolder_scrollView);
        setSelectButtonId(R.id.streaming_imageViewHolder_button_select);
    }

    /**
     * Instantiates the nested widget view holders.
     */
    @Override
    protected void addNestedWidgets(View rootLayout) {
    }

    /**
     * @inheritDoc ViewHolder#setBitmapCache(BitmapCache)
     */
    @Override
    public void setBitmapCache(BitmapCache bitmapCache) {
        super.setBitmapCache(bitmapCache);
        // Without this forwarding, the image view would keep the cache it was given at
        // construction.
        if (mImageViewUpdater != null) {
            mImageViewUpdater.setBitmapCache(bitmapCache);
        }
    }

    /**
     * Set the default image to put in the view if the view doesn't have
     * an image.
     */
    public void setDefaultImageBundle(Bundle bundle) {
        // Does nothing when the layout has no image view.
        if (mImageViewUpdater != null) {
            mImageViewUpdater.setDefaultImageBundle(bundle);
        }
    }

    /**
     * Adds an updater for the SnImageView with the given id, if present.
     */
    private SnImageView addSnImageViewUpdater(int imageViewId) {
        SnImageView imageView = (SnImageView) mRootView.findViewById(imageViewId);
        if (imageView != null) {
            // Starts with the cache the base holds at construction; a later setBitmapCache call
            // passes any new cache on to the view.
            mImageViewUpdater = new SnImageViewUpdater(imageView, getBitmapCache());
            addViewUpdater(mImageViewUpdater);
        }
        return imageView;
    }

    @Override
    protected Parser createEnhancer(Context context) {
        return null;
    }

    /**
     * The updater class that handles the update on a SnImageView object.
     */
    protected static class SnImageViewUpdater extends ViewUpdater<SnImageView> {
        SnImageViewUpdater(SnImageView view, BitmapCache bitmapCache) {
            super(view);
            setBitmapCache(bitmapCache);
        }

        @Override
        public void update(Bundle variantBundle) {
            // The variant bundle passed to update becomes the view's main image.
            mView.setMainImageBundle(variantBundle);
        }

        /**
         * Set the default image to put in the view if the view
         * doesn't have an image.
         */
        public void setDefaultImageBundle(Bundle bundle) {
            mView.setDefaultImageBundle(bundle);
        }

        /**
         * Sets the bitmap cache.
         */
        public void setBitmapCache(BitmapCache bitmapCache) {
            mView.setBitmapCache(bitmapCache);
        }
    }
}
