/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (not rebuilt here):
 * an ad's width and height; SMART_BANNER is the full-width banner (-1 x -2, as the SDK marks it).
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
