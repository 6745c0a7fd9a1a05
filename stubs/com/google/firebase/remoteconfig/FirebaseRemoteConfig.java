/*
 * Stand-in for Firebase Remote Config (the config server can't be had): fetch downloads a flat
 * JSON object of key/values from the local server's sample file (stubs/server/remoteconfig.json,
 * the replacement of the config server) on a background thread; activateFetched makes the last
 * fetched values current; getString reads the current ones.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FirebaseRemoteConfig {

    private static final String CONFIG_URL = "http://127.0.0.1:8089/remoteconfig.json";

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private static final Executor sNetworkExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "remoteconfig-fetch");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Map<String, String> mCurrent = new HashMap<>();
    private Map<String, String> mFetched;

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /** Completes when the download has ended: with no result, or with the failure. */
    public Task<Void> fetch() {
        return Tasks.call(sNetworkExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Map<String, String> values = download(CONFIG_URL);
                synchronized (FirebaseRemoteConfig.this) {
                    mFetched = values;
                }
                return null;
            }
        });
    }

    /** @return true when fetched values were waiting and are now current */
    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mCurrent = mFetched;
        mFetched = null;
        return true;
    }

    /** The current value of the key, or "" when there is none. */
    public synchronized String getString(String key) {
        String value = mCurrent.get(key);
        return value != null ? value : "";
    }

    private static Map<String, String> download(String url) throws IOException, org.json.JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }
}
