/*
 * Stand-in for com.google.android.gms.ads.NativeExpressAdView of the Google Mobile Ads SDK (not
 * rebuilt here): a native express ad view that never gets an ad (see BaseAdView).
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
