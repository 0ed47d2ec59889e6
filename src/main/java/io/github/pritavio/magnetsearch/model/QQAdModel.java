/*
 * Serves banner, native express and splash ads from the com.qq.e ad SDK through AdModel;
 * isInterstitialAdLoaded always returns false and showInterstitialAd does nothing. Banner and
 * native ads each sit in the FrameLayout of an R.layout.ad_container wrapper, which is created on
 * the first call and returned again on later ones. Listeners send show, click, close and no-ad
 * events to EventTracker, call showProDialog on close and pass no-ad errors to mAdListener.onNoAd
 * when it is set.
 */
package io.github.pritavio.magnetsearch.model;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.analytics.tracking.EventTracker;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import io.github.pritavio.magnetsearchpro.R;

import java.util.List;
import java.util.Random;

public class QQAdModel extends AdModel {
    private static final String TAG = QQAdModel.class.getSimpleName();

    public String appId = "YOUR_QQ_APP_ID";

    public String bannerId = "YOUR_QQ_BANNER_ID";

    private static final String QQ_NATIVE_EXPRESS_ID = "YOUR_QQ_NATIVE_EXPRESS_ID";

    private static final String QQ_OPEN_SCREEN_ID = "YOUR_QQ_OPEN_SCREEN_ID";

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_BANNER_ID = "YOUR_QQ_BANNER_ID";

    private BannerView mBannerView;
    /**
     * The wrapper callers receive; mBannerView sits inside its container.
     */
    private View mBannerViewWrapper;

    private View mNativeAdViewWrapper;
    private FrameLayout mNativeContainer;
    private NativeExpressAD mNativeExpressAD;
    private NativeExpressADView mNativeExpressADView;


    private Activity mContext;
    private boolean mCanCloseAd = false; // 是否可以关闭手动

    public QQAdModel(Activity context, boolean canCloseAd) {
        mContext = context;
        mCanCloseAd = canCloseAd;
    }

    /**
     * 获取QQ banner广告view
     *
     * @return view
     */
    @Override
    public View getBannerView() {

        // The cached wrapper is detached from its old parent and returned without a new load,
        // since the BannerView refreshes itself on the interval set below.
        if (mBannerViewWrapper != null) {
            if (mBannerViewWrapper.getParent() != null) {
                Log.d(TAG, "getBannerView 从父view移除");

                ((ViewGroup) mBannerViewWrapper.getParent()).removeView(mBannerViewWrapper);
            }
            return mBannerViewWrapper;
        }

        // Reads the public appId and bannerId fields; as the wrapper is cached, only their values
        // at the first call are used.
        BannerView bannerView = new BannerView(mContext, ADSize.BANNER, appId, bannerId);
        // 设置广告轮播时间
        bannerView.setRefresh(30);

        bannerView.setADListener(new BannerADListener() {
            @Override
            public void onADReceiv() {
                EventTracker.onEvent(mContext, "ShowAD");

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClosed() {
                Log.d(TAG, "关闭广告");
                EventTracker.onEvent(mContext, "CloseAD");

                showProDialog(mContext);
            }

            @Override
            public void onADClicked() {
                Log.d(TAG, "点击广告");
                EventTracker.onEvent(mContext, "ClickAD");


            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADOpenOverlay() {

            }

            @Override
            public void onADCloseOverlay() {

            }

            @Override
            public void onNoAD(AdError adError) {
                Log.e(TAG, "onNoAD " + adError);
                EventTracker.onEvent(mContext, "NoAd");
                if (mAdListener != null) {
                    mAdListener.onNoAd();
                }

            }

        });
        // Gives the banner a close button; closing it leads to onADClosed above, which offers the
        // upgrade dialog.
        bannerView.setShowClose(true);

        bannerView.loadAD();
        mBannerView = bannerView;
        mBannerView.setDownConfirmPilicy(DownAPPConfirmPolicy.Default);

        // Inflated without a parent; the caller attaches it, and later calls detach it again
        // first.
        mBannerViewWrapper = LayoutInflater.from(mContext).inflate(R.layout.ad_container, null, false);
        FrameLayout container = (FrameLayout) mBannerViewWrapper.findViewById(R.id.container);
        container.addView(mBannerView);
        return mBannerViewWrapper;
    }

    /**
     * 获取QQ原生模板广告view
     *
     * @return view
     */
    @Override
    public View getNativeBannerView() {
        // Wrapper and container are created only once and shared by every load.
        if (mNativeContainer == null) {
            mNativeAdViewWrapper = LayoutInflater.from(mContext).inflate(R.layout.ad_container, null, false);
            mNativeContainer = (FrameLayout) mNativeAdViewWrapper.findViewById(R.id.container);
        }

        // 广告已经加载过
        if (mNativeExpressAD != null) {
            // Once a NativeExpressAD exists, later calls return the same wrapper without loading
            // again, even if the first load found no ad.
            return mNativeAdViewWrapper;
        }

        // 加载广告
        mNativeExpressAD = new NativeExpressAD(mContext, new com.qq.e.ads.nativ.ADSize(1024, 100), QQ_APP_ID, QQ_NATIVE_EXPRESS_ID, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                Log.d(TAG, "onADLoaded");
                // The previously shown ad is destroyed before a new one replaces it.
                if (mNativeExpressADView != null) {
                    mNativeExpressADView.destroy();
                }
                // A null or empty list leaves the container as it was.
                if (adList != null && adList.size() > 0) {
                    final Random random = new Random();
                    mNativeContainer.removeAllViews();
                    // Shows one of the returned ads chosen at random; the others are destroyed.
                    mNativeExpressADView = adList.get(random.nextInt(adList.size()));
                    for (NativeExpressADView other : adList) {
                        if (other != mNativeExpressADView) {
                            other.destroy();
                        }
                    }
                    mNativeContainer.addView(mNativeExpressADView);
                    // Rendered only after it is in the container, so it draws inside the wrapper.
                    mNativeExpressADView.render();
                }

            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {

            }

            @Override
            public void onADExposure(NativeExpressADView adView) {

            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                EventTracker.onEvent(mContext, "ClickAD");

            }

            @Override
            public void onADClosed(NativeExpressADView adView) {
                // Emptying the container removes the closed ad from the screen while the wrapper
                // itself stays in place.
                if (mNativeContainer != null) {
                    mNativeContainer.removeAllViews();
                }
                EventTracker.onEvent(mContext, "CloseAD");

                showProDialog(mContext);
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.e(TAG, "onNoAD " + adError);
                EventTracker.onEvent(mContext, "NoAd");
                if (mAdListener != null) {
                    mAdListener.onNoAd();
                }

            }

            @Override
            public void onADOpenOverlay(NativeExpressADView adView) {
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView adView) {
            }
        });

        mNativeExpressAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        // Asks for up to 5 ads at once; onADLoaded then keeps one of those returned.
        mNativeExpressAD.loadAD(5);
        return mNativeAdViewWrapper;
    }

    @Override
    public boolean isInterstitialAdLoaded() {
        return false;
    }

    @Override
    public void showInterstitialAd() {

    }

    public void showOpenScreenAd(Activity activity, ViewGroup container, SplashADListener listener) {
        // Creating the SplashAD starts the splash ad in the given container, and the listener
        // receives its callbacks; it uses the appId field with the open-screen id constant.
        new SplashAD(activity, container, null, appId, QQ_OPEN_SCREEN_ID, listener, 0);
    }
}
