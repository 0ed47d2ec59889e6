/*
 * Stand-in for com.qq.e.ads.splash.SplashAD of the Tencent ad SDK (GDT, not rebuilt here): an
 * open-screen ad that starts loading into its container when created, and never gets one. It
 * answers the listener given with onNoAD on the main thread.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    public SplashAD(Activity activity, ViewGroup container, View skipContainer, String appId, String posId,
                    final SplashADListener listener, int fetchDelay) {
        // Ignores container and fetchDelay, the SDK's ad container and fetch time limit.
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(5004, "no ad for " + posId)));
    }
}
