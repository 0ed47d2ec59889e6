package io.github.pritavio.appinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import io.github.pritavio.magnetsearch.utils.HttpClient;

/**
 * Loads the app-info JSON (see README) from its URL in the background and keeps the last good
 * answer in SharedPreferences, so it is there at the next start before the new answer comes.
 */
public class AppInfoLoader {
    private static final String TAG = "AppInfoLoader";
    private static final String KEY_APP_INFO = "app_info";

    static AppInfoLoader instance;

    private final SharedPreferences prefs;
    private volatile JSONObject appInfo;
    private boolean debug;
    private boolean googlePlayMode;

    private AppInfoLoader(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_info", Context.MODE_PRIVATE);
        appInfo = parse(prefs.getString(KEY_APP_INFO, "{}"));
    }

    public static synchronized AppInfoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoLoader(context);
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
     * Starts loading at once; a failed request or an answer that is not JSON keeps what was kept.
     */
    public void setAppInfoUrl(String url) {
        HttpClient.getInstance().fetchAsync(url, new HttpClient.ResultListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    appInfo = new JSONObject(result);
                    prefs.edit().putString(KEY_APP_INFO, result).apply();
                    if (debug) {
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

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
