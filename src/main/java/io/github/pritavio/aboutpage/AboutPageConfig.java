/*
 * Holds one process-wide choice of store link for rating the app, built from this app's package
 * name. The first getInstance call fixes the package name; setGooglePlayMode can switch the link
 * form at any time and later getStoreUrl calls see it.
 */
package io.github.pritavio.aboutpage;

import android.content.Context;

/**
 * Where the about page and the rate prompt send the user to rate the app: the store app in
 * Google Play mode, else the store's web page.
 */
public class AboutPageConfig {
    private static AboutPageConfig instance;

    private final String packageName;
    private boolean googlePlayMode;

    private AboutPageConfig(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized AboutPageConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AboutPageConfig(context);
        }
        return instance;
    }

    public void setGooglePlayMode(boolean googlePlayMode) {
        this.googlePlayMode = googlePlayMode;
    }

    public String getStoreUrl() {
        if (googlePlayMode) {
            return "market://details?id=" + packageName;
        }
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }
}
