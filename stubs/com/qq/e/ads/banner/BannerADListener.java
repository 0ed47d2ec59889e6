/*
 * Stand-in for com.qq.e.ads.banner.BannerADListener of the Tencent ad SDK (GDT, not rebuilt here):
 * the callbacks of a BannerView.
 */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public interface BannerADListener {
    void onNoAD(AdError error);

    void onADReceiv();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onADCloseOverlay();
}
