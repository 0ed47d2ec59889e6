/*
 * Stand-in for com.qq.e.ads.splash.SplashADListener of the Tencent ad SDK (GDT, not rebuilt here):
 * the callbacks of an open-screen ad.
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();
}
