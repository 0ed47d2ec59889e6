/*
 * Fetches a JSON document through HttpClient and keeps the parsed object in one shared loader,
 * which other classes read through the static getAppInfo. Each setAppInfoUrl call starts a new
 * request, and whichever successful parse finishes last replaces the object whole.
 */
package io.github.pritavio.appinfo;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import io.github.pritavio.magnetsearch.utils.HttpClient;

/**
 * Loads the app-info JSON (see README) from its URL in the background and keeps the last good
 * answer in memory for this run.
 */
public class AppInfoLoader {
    private static final String TAG = "AppInfoLoader";

    /**
     * Package-private so code in this package can reset it to null between runs.
     */
    static AppInfoLoader instance;

    /**
     * Starts as an empty object so readers get their defaults before any load; volatile so a
     * replacement written by the callback is seen by readers on other threads.
     */
    private volatile JSONObject appInfo = new JSONObject();
    private boolean debug;
    private boolean googlePlayMode;

    public static synchronized AppInfoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoLoader();
        }
        return instance;
    }

    /**
     * The app info kept by the loader, or null before any loader exists.
     */
    public static JSONObject getAppInfo() {
        return instance == null ? null : instance.appInfo;
    }

    /**
     * Starts loading at once; a failed request or an answer that is not JSON keeps what this run has.
     */
    public void setAppInfoUrl(String url) {
        HttpClient.getInstance().fetchAsync(url, new HttpClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The field is assigned only after parsing succeeds, so malformed text never
                    // clears info loaded earlier in this run.
                    appInfo = new JSONObject(result);
                    if (debug) {
                        // The whole raw answer is logged only when debug is on.
                        Log.d(TAG, "loaded " + result);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "not app-info JSON: " + url, e);
                }
            }

            @Override
            public void onError() {
                Log.w(TAG, "loading failed: " + url);
            }
        });
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setGooglePlayMode(boolean googlePlayMode) {
        this.googlePlayMode = googlePlayMode;
    }
}
