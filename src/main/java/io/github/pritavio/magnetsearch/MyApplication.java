/*
 * Initialises MenuConfig once per process, before any activity is created.
 */
package io.github.pritavio.magnetsearch;

import android.app.Application;

import io.github.pritavio.magnetsearch.utils.MenuConfig;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MenuConfig.init(this);
    }
}
