/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd of the Google Mobile Ads SDK (not rebuilt
 * here): a full-screen ad that is never served. Each load answers the listener set at that time
 * with onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread, so isLoaded stays false and show
 * has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No unit id is required, where the SDK throws IllegalStateException when loadAd comes before
     * setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * No load ever succeeds here.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * There is never a loaded ad to show.
     */
    public void show() {
    }
}
