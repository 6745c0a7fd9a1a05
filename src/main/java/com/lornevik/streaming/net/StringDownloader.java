/*
 * Downloads a URL and returns its body as a String, using the inherited download and the inherited
 * listener dispatch. Tasks started through the static execute share their own pool of three
 * threads. Any exception in doInBackground, including a malformed URL, gives a null result that
 * the listener receives as a failure.
 */
package com.lornevik.streaming.net;

import com.lornevik.streaming.util.Log;

import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StringDownloader extends HttpDownloader<String> {

    //-------------------------------------------------------------------------------------------------------------------
    // Interface

    public interface OnDownloadListener extends HttpDownloader.OnDownloadListener<String> {
        @Override
        void onDownloadCancelled(String url);

        @Override
        void onDownloadFailed(String url);

        void onDownloadCompleted(String url, String content);

        /**
         * Casts the untyped result to String before forwarding it, so any other non-null type
         * throws ClassCastException.
         */
        static void forwardDownloadCompleted(OnDownloadListener listener, String url, Object result) {
            listener.onDownloadCompleted(url, (String) result);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------
    // Static Members

    private static Executor EXECUTOR = Executors.newFixedThreadPool(3);

    public static void execute(StringDownloader downloadTask, String url) {
        execute(downloadTask, EXECUTOR, url);
    }

    //-------------------------------------------------------------------------------------------------------------------
    // Methods

    public StringDownloader(OnDownloadListener listener, long diskCacheMaxAge) {
        super(listener, diskCacheMaxAge);
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        try {
            // Read inside the try, so an empty params array is caught below and treated like any
            // other failure.
            mUrl = params[0];
            URL url = new URL(mUrl);
            byte[] binaryBytes = download(url);
            if (binaryBytes != null && !isCancelled()) {
                // The bytes are decoded with the platform default charset, whatever charset the
                // response declares.
                result = new String(binaryBytes);
            }
        } catch (Exception e) {
            Log.w(TAG, "String download exception: " + e);
        }
        return result;
    }
}
