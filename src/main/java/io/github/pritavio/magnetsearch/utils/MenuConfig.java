/*
 * Decides whether two promotional menu entries are shown, combining remote flags and texts from
 * RemoteConfig with per-install counters kept in SharedPreferences. init must run first, because
 * the counters, the click flag, isEnabled and setEnabled read the prefs it stores, and
 * markMenu1Clicked uses its appContext. A caller checks shouldShowMenu1 or
 * shouldShowSearchTextMenu, then records a display with the matching increment method or a click
 * with markMenu1Clicked. Both checks return false for pro users. Two ad flags are read from the
 * same remote config.
 */
package io.github.pritavio.magnetsearch.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.github.pritavio.config.RemoteConfig;

public class MenuConfig {
    private static SharedPreferences prefs;
    private static Context appContext;

    public static void init(Application context) {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setEnabled(String key, boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under the key plus "_enabled"; isEnabled reads the same key and defaults to true
        // when nothing has been saved.
        editor.putBoolean(key + "_enabled", enabled);
        editor.apply();
    }

    public static boolean isMenu1Enabled() {
        return RemoteConfig.getString("menu1Enable", "false").equals("true");
    }

    public static boolean shouldShowMenu1(Context context) {
        boolean enabled = isMenu1Enabled();
        int showCount = getMenu1ShowCount();
        int showTimes = getMenu1ShowTimes();
        boolean isClickDismiss = isMenu1ClickDismiss();
        boolean isClicked = isMenu1Clicked();

        if (AppUtils.isProActive(context)) {
            return false;
        }

        if (!enabled) {
            return false;
        }

        if (isClickDismiss && isClicked) {
            return false;
        }

        // The bound is inclusive and the remote default count is -1. A recorded count of 0 against
        // -1 hides the menu, while a count of 2 allows displays at recorded times 0, 1 and 2,
        // three in all.
        if (showTimes <= showCount) {
            return true;
        }

        return false;
    }

    public static boolean isEnabled(String key) {
        return prefs.getBoolean(key + "_enabled", true);
    }

    public static String getMenu1Text() {
        return RemoteConfig.getString("menu1", "");
    }

    public static boolean shouldShowSearchTextMenu(Context context) {
        if (AppUtils.isProActive(context)) {
            return false;
        }

        if (!isSearchTextMenuEnabled()) {
            return false;
        }

        // The bound is strict: a count of 2 shows the menu at recorded times 0 and 1 only, and the
        // default of 0 never shows it.
        return getSearchTextMenuShowTimes() < getSearchTextMenuShowCount();
    }

    public static String getMenu1Url() {
        return RemoteConfig.getString("menu1Url", "");
    }

    public static Integer getMenu1ShowCount() {
        // parseInt throws NumberFormatException if the remote value is not a plain integer.
        return Integer.parseInt(RemoteConfig.getString("menu1ShowCount", "-1"));
    }

    public static Integer getMenu1ShowTimes() {
        return prefs.getInt("menu1_show", 0);
    }

    public static boolean isMenu1ClickDismiss() {
        return RemoteConfig.getString("menu1ClickDismiss", "true").equals("true");
    }

    public static boolean isMenu1Clicked() {
        return prefs.getBoolean("menu1_clicked", false);
    }

    public static void markMenu1Clicked() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("menu1_clicked", true);
        editor.apply();
        // The click is recorded before the analytics event is logged; appContext comes from init.
        com.analytics.tracking.EventTracker.onEvent(appContext, "CustomMenuClick");
    }

    public static void incrementMenu1Show() {
        SharedPreferences.Editor editor = prefs.edit();
        // The value is read and then written with apply(), which updates the in-memory preferences
        // at once, so back-to-back increments each see the previous value.
        editor.putInt("menu1_show", getMenu1ShowTimes() + 1);
        editor.apply();
    }

    public static boolean isSearchTextMenuEnabled() {
        return RemoteConfig.getString("searchTextMenuEnable", "false").equals("true");
    }

    public static String getSearchTextMenu() {
        return RemoteConfig.getString("searchTextMenu", "");
    }

    public static String getSearchTextMenuUrl() {
        return RemoteConfig.getString("searchTextMenuUrl", "");
    }

    public static Integer getSearchTextMenuShowCount() {
        return Integer.parseInt(RemoteConfig.getString("searchTextMenuShowCount", "0"));
    }

    public static Integer getSearchTextMenuShowTimes() {
        return prefs.getInt("search_text_menu", 0);
    }

    public static void incrementSearchTextMenu() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("search_text_menu", getSearchTextMenuShowTimes() + 1);
        editor.apply();
    }

    public static boolean isUseOpenScreenAd() {
        return RemoteConfig.getString("useOpenScreenAd", "false").equals("true");
    }

    public static boolean isUseBannerAd() {
        return RemoteConfig.getString("useBannerAd", "true").equals("true");
    }

}
