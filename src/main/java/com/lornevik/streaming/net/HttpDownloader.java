/*
 * Fetches a URL body into a byte array as an AsyncTask and reports the outcome to a weakly held
 * listener on the main thread. Subclasses implement doInBackground, call download and turn the
 * bytes into their Result type. onPostExecute then maps a null result to onDownloadFailed and any
 * other result to onDownloadCompleted, and onCancelled maps to onDownloadCancelled. mUrl is shared
 * by the subclass, by download and by the callbacks, and download overwrites it with each URL it
 * fetches. The cache age is taken in milliseconds, stored in whole seconds and sent as a
 * Cache-Control header.
 */
package com.lornevik.streaming.net;

import android.os.AsyncTask;
import android.os.Build;

import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public abstract class HttpDownloader<Result> extends AsyncTask<String, Void, Result> {

    //-------------------------------------------------------------------------------------------------------------------
    // Constants

    private static final long IGNORE_CANCEL_REMAINING_BYTES = 5 * 1024; // 5K
    private static final boolean LOG_DISK_CACHE = false;

    //-------------------------------------------------------------------------------------------------------------------
    // Interface

    public interface OnDownloadListener<Result> {
        void onDownloadCancelled(String url);

        void onDownloadFailed(String url);

        void onDownloadCompleted(String url, Result result);
    }

    //-------------------------------------------------------------------------------------------------------------------
    // Members

    protected final String TAG = getClass().getSimpleName();
    /**
     * Held weakly so a pending task does not keep the listener alive, and once the listener is
     * collected every callback is silently dropped.
     */
    protected final WeakReference<OnDownloadListener<Result>> mListenerRef;
    protected final long mDiskCacheMaxAge;
    protected String mUrl;

    //-------------------------------------------------------------------------------------------------------------------
    // Methods

    public HttpDownloader(OnDownloadListener<Result> listener, long httpMaxAgeMillis) {
        mListenerRef = new WeakReference<OnDownloadListener<Result>>(listener);
        // Integer division: 3,600,000 ms becomes 3600 s, 1,500 ms becomes 1 s, and anything under
        // 1,000 ms becomes 0, which turns off the cache header in download.
        mDiskCacheMaxAge = httpMaxAgeMillis / 1000;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Converting back loses the sub-second part, so an age built from 1,500 ms reads back as
     * 1,000.
     */
    public long getHttpMaxAge() {
        return mDiskCacheMaxAge * 1000;
    }

    //-------------------------------------------------------------------------------------------------------------------
    // Protected Methods

    public static void execute(HttpDownloader<?> downloader, Executor executor, String url) {
        // Before Honeycomb the executor argument is ignored and the platform's default AsyncTask
        // execution is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            downloader.execute(url);

        } else {
            // From Honeycomb on, the task runs on the caller's executor instead of AsyncTask's
            // default serial executor, so tasks given a pool can run in parallel.
            downloader.executeOnExecutor(executor, url);
        }
    }

    @Override
    protected void onCancelled() {
        // If the task is cancelled before any URL was recorded, no cancel callback is sent.
        if (mUrl != null && mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null) listener.onDownloadCancelled(mUrl);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mListenerRef != null) {
            OnDownloadListener<Result> listener = mListenerRef.get();
            if (listener != null) {
                // Every kind of failure (HTTP error, exception, timeout or cancellation inside
                // download) reaches the listener as a null result here.
                if (result == null) {
                    listener.onDownloadFailed(mUrl);
                } else {
                    listener.onDownloadCompleted(mUrl, result);
                }
            }
        }
    }

    protected byte[] download(URL url) {
        byte[] result = null;
        HttpURLConnection conn = null;
        InputStream stream = null;

        // A null URL returns null without touching mUrl.
        if (url == null) return null;

        // After a 307 redirect this holds the redirect target, so the listener callbacks report
        // the final URL and not the one first requested.
        mUrl = url.toString();
        try {
            Log.d(TAG, "HTTP download start: " + mUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Caching is only asked for when the age is at least one whole second.
            if (mDiskCacheMaxAge > 0) {
                conn.setUseCaches(true);
                conn.addRequestProperty("Cache-Control", "public, max-age=" + mDiskCacheMaxAge);
            }
            conn.setConnectTimeout(12 * 1000); // 12 secs.
            conn.setReadTimeout(15 * 1000); // 15 secs.
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // Cancellation is checked once after connecting, so a task cancelled during connect
            // returns null before any body is read.
            if (isCancelled()) {
                return null;
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // contentLength is -1 when the server sends no length, and then contentLength -
                // downloaded is never above 5K, so a cancel request never stops the read loop.
                int contentLength = conn.getContentLength();
                stream = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                long downloaded = 0;
                int bytesRead = 0;
                // Read stream till end of file and possible cancellation. 
                while (true) {
                    // The loop ends only at end of stream, on an honoured cancel, or when a read
                    // throws, for example after the 15-second read timeout.
                    if ((bytesRead = stream.read(chunk)) == -1) {
                        // EOF: download completed here!
                        bos.close();
                        stream.close();
                        result = bos.toByteArray();
                        Log.d(TAG, "HTTP download success: " + mUrl);
                        return result;
                    }
                    // A cancel is ignored when 5K or less remains: with 100,000 bytes expected and
                    // 96,000 read, the 4,000 left are still read, but at 90,000 read the download
                    // stops.
                    if (isCancelled() && (contentLength - downloaded > IGNORE_CANCEL_REMAINING_BYTES)) {
                        Log.d(TAG, "HTTP download cancelled: " + mUrl);
                        return null;
                    }
                    downloaded += bytesRead;
                    bos.write(chunk, 0, bytesRead);
                }
            } else if (responseCode == 307) {
                // Get the redirected url and start a new download request for it
                String redirectURL = conn.getHeaderField("Location");
                // A missing Location header makes new URL(null) throw, which the catch below turns
                // into a null result; only status 307 is followed, and other 3xx codes take the
                // error branch.
                URL fileURL = new URL(redirectURL);
                Log.v(TAG, "HTTP download redirection: " + mUrl + " --> " + redirectURL);
                // Each 307 starts a nested download, and this frame's finally disconnects the
                // first connection only after the nested call returns.
                return download(fileURL);
            } else {
                Log.w(TAG, "HTTP download error (" + responseCode + "): " + mUrl);
            }

        } catch (Exception e) {
            // Any exception, including connect and read timeouts and I/O errors, is logged and
            // gives a null result.
            Log.w(TAG, "HTTP download exception: " + mUrl);
            Log.w(TAG, "    " + e);

        } finally {
            // The finally block runs on every return above as well, so the connection is
            // disconnected even after a successful read.
            if (conn != null) conn.disconnect();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Assert.fail(ex);
                }
            }
        }
        return null;
    }
}
