/*
 * Turns the "apps" array of the app info held by AppInfoLoader into AboutItem rows for the about
 * page. One shared instance is handed out, and getItems re-reads the app info on every call, so
 * the list reflects whatever load has finished by then.
 */
package io.github.pritavio.aboutpage;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.github.pritavio.appinfo.AppInfoLoader;

/**
 * The "more apps" rows: the "apps" list of the app info that AppInfoLoader keeps.
 */
public class AboutItems {
    private static AboutItems instance;

    /**
     * Also makes sure the loader exists, so the kept app info is read.
     */
    public static synchronized AboutItems getInstance(Context context) {
        AppInfoLoader.getInstance(context);
        if (instance == null) {
            instance = new AboutItems();
        }
        return instance;
    }

    public List<AboutItem> getItems() {
        List<AboutItem> items = new ArrayList<>();
        // Before any answer has loaded the loader holds an empty object, so optJSONArray gives
        // null and an empty list is returned.
        JSONArray apps = AppInfoLoader.getAppInfo().optJSONArray("apps");
        if (apps == null) {
            return items;
        }
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            AboutItem item = new AboutItem();
            // optString turns a missing key into an empty string, so absent fields are never null.
            item.title = app.optString("title");
            item.subtitle = app.optString("subtitle");
            item.url = app.optString("url");
            items.add(item);
        }
        return items;
    }
}
