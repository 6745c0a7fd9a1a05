package com.lornevik.streaming.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lornevik.streaming.net.StringDownloader;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Base class for parsers. The parser takes
 * either a String to parse or an URL.
 * <p>
 * When this parser takes an URL, it also provides an asynchronous way of downloading
 * and parsing the manifest at the same time. After parsing completes, the listener
 * is called on the UI thread.
 * <p>
 * The code is structured in a manner that allows the derived classes to implement
 * any sort of parsers without any constraint.
 * <p>
 * Since this parser provides an asynchronous way of parsing, it is necessary
 * to wait until the parsing is done, and wait for the listener callback. The parseAsync()
 * function starts the parsing, then as the parsing is done,
 * the listener is called from the UI thread.
 */
public abstract class Parser implements StringDownloader.OnDownloadListener {
    /**
     * TAG uses the runtime subclass name, so log lines carry the concrete parser's name rather
     * than "Parser".
     */
    private final String TAG = this.getClass().getSimpleName();
    public static final int ERROR_DOWNLOAD_FAILED = 4002;
    public static final int ERROR_PARSING_ERROR = 4003;
    public static final int ERROR_PARSING_IO_ERROR = 4004;
    public static final int ERROR_URL_NOT_SET = 4005;
    /**
     * Result codes share one int range with the public error codes because all of them travel as
     * the bundle result and as Message.what; ListenerHandler treats anything other than success or
     * cancelled as a failure.
     */
    protected static final int RESULT_SUCCESS = 4000;
    protected static final int RESULT_CANCELLED = 4001;
    private Context mContext;
    protected boolean mParsing;
    protected ParserTask mParserAsyncTask; // Current async task.
    private StringDownloader mStringDownloader; // Current download task.
    private ListenerHandler mListenerHandler;
    private String mUrl; // The URL to parse.
    private String mStrToParse; // The string to parse.
    private boolean mEnhancerMode;
    protected Bundle mDataBundle; // Information that has to be persisted for later.

    /**
     * Callback used by {@link Parser#parseAsync()}.
     */
    public interface ParserListener {
        void onParseSuccess(Parser parser);

        void onParseFailed(Parser parser, int errorCode);

        void onParseCancelled(Parser parser);
    }

    /**
     * Creates a new parser.
     */
    public Parser(final Context context) {
        Assert.assertNotNull(getTag(), context);
        mContext = context;
    }

    /**
     * Must be called in order to release the references to avoid
     * any memory leaks. The parser will be unusable after
     * a call to release.
     */
    public void release() {
        // cancel() must run first: it clears mParsing and posts the cancelled result.
        // releaseListenerHandler then removes that message, so no callback fires after release.
        cancel();
        releaseAsyncTask();
        releaseListenerHandler();
        mContext = null;
    }

    /**
     * Returns the URL to be parsed.
     */
    public final String getUrl() {
        return mUrl;
    }

    /**
     * Sets the URL to be parsed.
     */
    public void setUrl(String url) {
        // Only a changed URL cancels work in flight; setting the same URL again keeps the current
        // download or parse running. A URL and a string to parse are exclusive, so setting one
        // clears the other.
        if (!TextUtils.equals(mUrl, url)) {
            cancel();
            mStrToParse = null;
            mUrl = url;
        }
    }

    /**
     * Gets the string to parse.
     */
    public final String getStringToParse() {
        return mStrToParse;
    }

    /**
     * Sets the string to parse.
     */
    public void setStringToParse(String strToParser) {
        if (!TextUtils.equals(mStrToParse, strToParser)) {
            cancel();
            mUrl = null;
            mStrToParse = strToParser;
        }
    }

    /**
     * The application context.
     * <p>
     * Called from {@link ParserTask}.
     */
    public final Context getContext() {
        return mContext;
    }

    /**
     * Returns if the parser is currently parsing.
     */
    public boolean isParsing() {
        return mParsing;
    }

    /**
     * Set the parsing data in the {@link Parser#mDataBundle} to be restored
     * later.
     */
    protected void syncTaskData(Bundle taskData) {
        // With no data bundle set, parsed data is not stored anywhere.
        if (mDataBundle != null) {
            // putAll would overwrite Id with the task's value, so a non-empty existing Id is
            // restored afterwards. An empty or missing Id lets the task's value stand.
            String tmpId = mDataBundle.getString("Id");

            mDataBundle.putAll(taskData);
            // isAlreadyEnhanced() reads this flag to skip a later parse.
            mDataBundle.putBoolean("NpeDone", true);

            if (!TextUtils.isEmpty(tmpId)) {
                mDataBundle.putString("Id", tmpId);
            }
        }
    }

    /**
     * This class is used to parse asynchronously.
     */
    public static abstract class ParserTask extends AsyncTask<Object, Void, Bundle> {
        private final WeakReference<Parser> mParserRef;
        protected File mContentFile;
        protected String mContentStr;
        /**
         * Field initializers run before the constructor body, so mParserRef is still null here and
         * getTag() falls back to the task class's simple name, e.g. a task class MyTask gives the
         * key "MyTaskResult".
         */
        protected final String KEY_INT_RESULT = getTag() + "Result";

        public ParserTask(Parser parser) {
            mParserRef = new WeakReference<>(parser);
        }

        @Override
        protected final Bundle doInBackground(Object... params) {
            // Hook for subclasses; runs on the background thread before the input is read.
            simulateSlowNetwork();
            // Only params[0] is inspected; the full array is still passed on to
            // doInBackgroundParse.
            if (params[0] instanceof File) {
                mContentFile = (File) params[0];
            } else if (params[0] instanceof String) {
                mContentStr = (String) params[0];
            } else {
                Assert.fail(getTag(), "The parser arg is neither a file or a string.");
            }

            Bundle dataBundle = doInBackgroundParse(params);
            Assert.assertNotNull(getTag(), dataBundle);
            // Every implementation must store a result code under KEY_INT_RESULT, error paths
            // included (createEmptyDataBundle does).
            Assert.assertTrue(getTag(), dataBundle.containsKey(KEY_INT_RESULT));

            // A cancelled task overrides whatever result it produced, so a partial parse is never
            // reported as success.
            if (isCancelled()) {
                dataBundle.putInt(KEY_INT_RESULT, RESULT_CANCELLED);
            }
            return dataBundle;
        }

        protected abstract Bundle doInBackgroundParse(Object... params);

        protected void simulateSlowNetwork() {
        }

        protected boolean isSlowNetworkSimulationEnabled() {
            return false;
        }

        @Override
        protected void onPostExecute(Bundle dataBundle) {
            Parser parser = getParser();
            // The parser is only weakly held; if it was collected or the task was cancelled, the
            // result is dropped without any callback.
            if (parser != null && !isCancelled()) {
                int result = dataBundle.getInt(KEY_INT_RESULT);
                if (result != RESULT_CANCELLED) {
                    parser.onParseCompleted(result, dataBundle);
                }
            }
        }

        protected Bundle onException(IOException e) {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(ERROR_PARSING_IO_ERROR);
        }

        protected Bundle onException(Exception e) {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(ERROR_PARSING_ERROR);
        }

        protected Bundle createEmptyDataBundle(int errorCode) {
            Bundle dataBundle = new Bundle();
            // The Integer stored here is read back by getInt in onPostExecute.
            dataBundle.putSerializable(KEY_INT_RESULT, errorCode);
            return dataBundle;
        }

        protected Context getContext() {
            Parser parser = getParser();
            return parser == null ? null : parser.getContext();
        }

        protected String getTag() {
            Parser parser = getParser();
            return parser == null ? getClass().getSimpleName() : parser.getTag();
        }

        /**
         * mParserRef is null only while field initializers run, see KEY_INT_RESULT.
         */
        private Parser getParser() {
            return mParserRef == null ? null : mParserRef.get();
        }
    }

    /**
     * Instantiates the stream parser (the task that is executed in background
     * after the parser finishes downloading.)
     */
    protected abstract ParserTask createParserAsyncTask();

    /**
     * Returns the HTTP cache max age.
     */
    protected abstract long getHttpCacheMaxAge();

    protected String getTag() {
        return TAG;
    }

    /**
     * Downloads the manifest.
     */
    private void download(final String url) {
        mStringDownloader = new StringDownloader(this, getHttpCacheMaxAge());
        StringDownloader.execute(mStringDownloader, url);
    }

    @Override
    public void onDownloadCompleted(String requestedUrl, String responseText) {
        if (mUrl == null || !TextUtils.equals(mStringDownloader.getUrl(), requestedUrl)) {
            // This is a previous request. The current download reports the URL it fetched, which
            // after a redirect differs from mUrl.
            return;
        }
        mParserAsyncTask = createParserAsyncTask();
        mParserAsyncTask.execute(responseText);
    }

    @Override
    public void onDownloadCancelled(String requestedUrl) {
        // Nothing.
    }

    @Override
    public void onDownloadFailed(String requestedUrl) {
        if (mUrl == null || !TextUtils.equals(mStringDownloader.getUrl(), requestedUrl)) {
            // This is a previous request.
            return;
        }
        // A failed download completes with an error directly, without creating a parse task.
        onParseCompleted(ERROR_DOWNLOAD_FAILED);
    }

    /**
     * This method kicks-off asynchronous parsing and/or downloading.
     * <p>
     * Depending on what the user has set, this method may download and
     * parse the manifest, or parse a string.
     */
    public void parseAsync() {
        // With enhancer mode on and the bundle already marked, nothing is downloaded or parsed;
        // mParsing is set only so onParseCompleted accepts the success result.
        if (isAlreadyEnhanced()) {
            mParsing = true;
            onParseCompleted(RESULT_SUCCESS);
        } else if (!mParsing) {
            mParsing = true;

            String strToParse = getStringToParse();
            if (strToParse != null) {
                Log.i(getTag(), "Start parsing the provided string.");
                mParserAsyncTask = createParserAsyncTask();
                mParserAsyncTask.execute(strToParse);
            } else {
                String url = getUrl();
                if (url == null) {
                    // With neither a string nor a URL set, this fails at once, but the listener
                    // still hears about it through a posted message, not from inside this call.
                    onParseCompleted(ERROR_URL_NOT_SET);
                } else {
                    download(url);
                }
            }
        }
    }

    /**
     * The listener that will be called from the UI thread when parsing is done.
     */
    public final ParserListener getParserListener() {
        return mListenerHandler == null ? null : mListenerHandler.getParserListener();
    }

    /**
     * The listener that will be called from the UI thread when parsing is done.
     */
    public void setParserListener(ParserListener parserListener) {
        // Keeping the same listener keeps its handler, so results already posted are not dropped.
        if (getParserListener() == parserListener) {
            return;
        }
        // Replacing the listener discards any result already posted to the old one.
        releaseListenerHandler();
        if (parserListener != null) {
            mListenerHandler = new ListenerHandler(this, parserListener);
        }
    }

    /**
     * Cancels the current download/parsing task. onParseCompleted callback will
     * be called with a value of RESULT_CANCELLED.
     */
    public void cancel() {
        if (mStringDownloader != null) {
            mStringDownloader.cancel(true);
        }

        // Runs even when nothing is in progress; the mParsing guard in onParseCompleted makes that
        // a no-op, so setUrl and release can call cancel unconditionally.
        onParseCompleted(RESULT_CANCELLED);
    }

    /**
     * Called from the ParserTask when parsing completes.
     */
    protected void onParseCompleted(int result) {
        onParseCompleted(result, null);
    }

    private static String resultToString(int result) {
        switch (result) {
            case Parser.RESULT_SUCCESS:
                return "Success";
            case Parser.RESULT_CANCELLED:
                return "Cancelled";
            case ERROR_DOWNLOAD_FAILED:
                return "ERROR, download failed";
            case ERROR_PARSING_ERROR:
                return "ERROR, parsing error";
            case ERROR_PARSING_IO_ERROR:
                return "ERROR, parsing IO error";
            case ERROR_URL_NOT_SET:
                return "ERROR, URL not set";
            default:
                // An unknown code asserts but still yields a log string.
                Assert.failUnhandledValue("Parser", result);
                return "Unknown";
        }
    }

    private static String createLogResultString(int result, String url) {
        String s = "Parse result: " + resultToString(result);
        if (url != null) {
            s += " - " + url;
        }
        return s;
    }

    /**
     * Called from the ParserTask when parsing completes.
     */
    protected void onParseCompleted(int result, Bundle dataBundle) {
        // This guard makes completion one-shot per parseAsync: a late task result after cancel, or
        // a second completion, is ignored.
        if (!mParsing)
            return;

        mParsing = false;

        if (result == RESULT_SUCCESS || result == RESULT_CANCELLED) {
            Log.i(getTag(), createLogResultString(result, mUrl));
        } else {
            Log.w(getTag(), createLogResultString(result, mUrl));
        }

        // Data is merged only on success; errors and cancellations leave mDataBundle untouched.
        if (result == RESULT_SUCCESS && dataBundle != null) {
            syncTaskData(dataBundle);
        }

        // The task is cancelled and dropped even when it is the one completing; cancelling a
        // finished AsyncTask has no effect.
        releaseAsyncTask();

        // If we use the listener.
        if (mListenerHandler != null) {
            // Any result still queued is dropped, so the listener only sees the latest outcome.
            mListenerHandler.removeCallbacksAndMessages(null);
            Message msg = mListenerHandler.obtainMessage();
            msg.what = result;
            mListenerHandler.sendMessage(msg);
        }
    }

    /**
     * Stop the current async task.
     */
    private void releaseAsyncTask() {
        if (mParserAsyncTask != null) {
            mParserAsyncTask.cancel(true);
            mParserAsyncTask = null;
        }
    }

    /**
     * Stop the current listener handler.
     */
    private void releaseListenerHandler() {
        if (mListenerHandler != null) {
            mListenerHandler.removeCallbacksAndMessages(null);
            mListenerHandler = null;
        }
    }

    /**
     * Handles the results from the parsers.
     */
    private static class ListenerHandler extends Handler {
        final WeakReference<Parser> mParserRef;
        final ParserListener mListener;

        ListenerHandler(Parser parser, ParserListener listener) {
            Assert.assertNotNull(listener);
            mParserRef = new WeakReference<>(parser);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the parser weakly, so a pending message does not keep it alive;
            // delivery stops silently once it is collected.
            Parser parser = mParserRef == null ? null : mParserRef.get();
            if (parser == null || mListener == null) {
                return;
            }

            // what carries the result code; anything neither success nor cancelled reaches
            // onParseFailed with that code.
            switch (msg.what) {
                case Parser.RESULT_SUCCESS:
                    mListener.onParseSuccess(parser);
                    break;
                case Parser.RESULT_CANCELLED:
                    mListener.onParseCancelled(parser);
                    break;
                default:
                    mListener.onParseFailed(parser, msg.what);
                    break;
            }
        }

        public ParserListener getParserListener() {
            return mListener;
        }
    }

    /**
     * Is NPE enhancement of the manifest enabled for this parser.
     */
    public boolean getEnhancerMode() {
        return mEnhancerMode;
    }

    /**
     * Indicates whether NPE enhancement of the manifest is enabled.
     */
    public void setEnhancerMode(boolean enabled) {
        mEnhancerMode = enabled;
    }

    public final Bundle getDataBundle() {
        return mDataBundle;
    }

    public void setDataBundle(Bundle dataBundle) {
        mDataBundle = dataBundle;
    }

    /**
     * Returns whether the enhancer mode is on and the data bundle
     * has already been enhanced with the NPE.
     */
    public final boolean isAlreadyEnhanced() {
        // Requires enhancer mode, a data bundle and the flag written by syncTaskData.
        return mEnhancerMode && mDataBundle != null && mDataBundle.getBoolean("NpeDone");
    }
}
