/*
 * Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK (not rebuilt
 * here): an ad request, built by its Builder. ERROR_CODE_NO_FILL is the error every load of these
 * stand-ins answers with.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
