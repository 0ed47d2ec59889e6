/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (not rebuilt here):
 * an ad's width and height, which no stand-in reads; SMART_BANNER is the full-width banner (-1 x -2, as
 * the SDK marks it).
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    /**
     * Ignores both values, where the SDK keeps them for getWidth and getHeight.
     */
    public AdSize(int width, int height) {
    }
}
