/*
 * Downloads an image on a background task, decodes it at a requested sampled size and keeps it in
 * an optional shared BitmapCache. doInBackground first looks in the cache under a key built from
 * the URL and the sampled width and height. On a miss it fetches the bytes through the inherited
 * download, decodes them and stores the bitmap. The cache and sampled size are read in the
 * background, so they must be set before execute is called. The inherited onPostExecute and
 * onCancelled pass the outcome to the listener.
 */
package com.lornevik.streaming.net;

import android.graphics.Bitmap;

import com.lornevik.streaming.graphics.BitmapCache;
import com.lornevik.streaming.graphics.BitmapUtil;
import com.lornevik.streaming.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BitmapDownloader extends HttpDownloader<Bitmap> {

    //-------------------------------------------------------------------------------------------------------------------
    // Interface

    public interface OnDownloadListener extends HttpDownloader.OnDownloadListener<Bitmap> {
        @Override
        void onDownloadCancelled(String imageUrl);

        @Override
        void onDownloadFailed(String imageUrl);

        void onDownloadCompleted(String imageUrl, Bitmap result);

        /**
         * Casts an untyped result to Bitmap before forwarding it, so passing anything other than a
         * Bitmap or null throws ClassCastException.
         */
        static void forwardDownloadCompleted(OnDownloadListener listener, String url, Object result) {
            listener.onDownloadCompleted(url, (Bitmap) result);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------
    // Static Members

    private static Executor EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * Every BitmapDownloader shares one fixed pool of three threads, so at most three image tasks
     * run at once on it, apart from the pool StringDownloader uses.
     */
    public static void execute(BitmapDownloader downloadTask, String imageUrl) {
        execute(downloadTask, EXECUTOR, imageUrl);
    }

    //-------------------------------------------------------------------------------------------------------------------
    // Members

    private BitmapCache mBitmapCache;

    /**
     * Both values go into the cache key and into decodeSampledBitmap, and both stay 0 until
     * setSampledSize is called.
     */
    private int mSampledWidth;
    private int mSampledHeight;

    //-------------------------------------------------------------------------------------------------------------------
    // Methods

    public BitmapDownloader(OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }

    public int getSampledWidth() {
        return mSampledWidth;
    }

    public int getSampledHeight() {
        return mSampledHeight;
    }

    /**
     * Must be called before execute, because doInBackground reads these values on the worker
     * thread.
     */
    public void setSampledSize(int sampledWidth, int sampledHeight) {
        mSampledWidth = sampledWidth;
        mSampledHeight = sampledHeight;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // mUrl is set before the cache lookup so that a cache hit can still be reported to the
        // listener under this URL.
        mUrl = params[0];

        Bitmap bitmap = null;
        String cacheKey = null;
        if (mBitmapCache != null) {
            // The key includes the sampled size, so one URL decoded at 100x100 and at 200x200 is
            // stored as two separate entries.
            cacheKey = BitmapCache.createKey(mUrl, mSampledWidth, mSampledHeight);
            bitmap = mBitmapCache.get(cacheKey);
            if (bitmap != null) return bitmap;
        }

        URL url = null;
        try {
            url = new URL(mUrl);
            byte[] binaryBytes = download(url);
            // A task cancelled after the bytes arrive skips decoding, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (binaryBytes != null && !isCancelled()) {
                bitmap = BitmapUtil.decodeSampledBitmap(binaryBytes, mSampledWidth, mSampledHeight);
                // cacheKey is non-null here, because it is only left null when there is no cache.
                if (mBitmapCache != null) mBitmapCache.put(cacheKey, bitmap);
            }
        } catch (MalformedURLException e) {
            // A malformed URL returns null, which onPostExecute reports as a failed download.
            Log.w(TAG, "Image download exception: " + e);
        } catch (OutOfMemoryError e) {
            // Free the cached bitmaps and ask for a collection
            if (mBitmapCache != null) mBitmapCache.evictAll();
            // The error is swallowed and whatever bitmap holds is returned, which is null when
            // decoding itself ran out of memory.
            System.gc();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
    }
}
