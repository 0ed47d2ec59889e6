/*
 * Stand-in for com.qq.e.ads.banner.BannerView of the Tencent ad SDK (GDT, not rebuilt here): a
 * banner that never gets an ad. Each loadAD answers the listener set at that time with onNoAD on
 * the main thread.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {

    private final String posId;
    private BannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.posId = posId;
    }

    /**
     * Ignores the interval, where the SDK refreshes the banner every given number of seconds.
     */
    public void setRefresh(int seconds) {
    }

    public void setShowClose(boolean showClose) {
    }

    public void setDownConfirmPilicy(DownAPPConfirmPolicy policy) {
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onNoAD(new AdError(5004, "no ad for " + posId));
            }
        });
    }
}
