/*
 * Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (not rebuilt
 * here): the callbacks an ad reports its state through; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
