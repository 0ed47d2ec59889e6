/*
 * Serves AdMob ads behind AdModel: an interstitial loaded at construction and reloaded after each
 * close or failure, plus a banner AdView and a native express view, each created on first request
 * and reused after. Listeners report clicks, shows and closes to EventTracker and call
 * showProDialog when an ad closes; banner and native load failures go to mAdListener.onNoAd when
 * it is set. A Handler on the activity's main looper runs the interstitial reloads, and every ad
 * view is bound to the Activity passed to the constructor.
 */
package io.github.pritavio.magnetsearch.model;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.tracking.EventTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Google Admob广告模块
 */
public class GoogleAdModel extends AdModel {
    private static final String APP_ID = "YOUR_ADMOB_APP_ID";
    private static final String BANNER_ID = "YOUR_ADMOB_BANNER_ID";
    private static final String NATIVE_BANNER_ID = "YOUR_ADMOB_NATIVE_BANNER_ID";
    private static final String INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";

    private static final String TAG = GoogleAdModel.class.getSimpleName();

    private AdView mBannerView; //banner广告控件
    private NativeExpressAdView mNativeExpressAdView;
    private InterstitialAd mInterstitialAd; // 插屏广告
    private Activity mActivity;

    /**
     * Only interstitial reload runnables are queued here, so removeCallbacksAndMessages(null)
     * clears just those.
     */
    private Handler mHandler;

    /**
     * 初始化广告库
     */
    public GoogleAdModel(Activity activity) {
        mActivity = activity;
        // The SDK is initialized before any request, and the first interstitial starts loading at
        // once so one may be ready when isInterstitialAdLoaded is asked.
        MobileAds.initialize(activity, APP_ID);

        mHandler = new Handler(mActivity.getMainLooper());
        loadInterstitialAd();
    }

    /**
     * 加载插屏广告
     */
    private void loadInterstitialAd() {
        // This one request object is reused for every reload in the close and failure callbacks
        // below.
        final AdRequest request = new AdRequest.Builder().build();
            mInterstitialAd = new InterstitialAd(mActivity);
            mInterstitialAd.setAdUnitId(INTERSTITIAL_ID);
            mInterstitialAd.loadAd(request);
            // 设置广告监听器
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    EventTracker.onEvent(mActivity, "AdMobClick");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d(TAG, "广告关闭");
                    EventTracker.onEvent(mActivity, "AdMobClose");
                    showProDialog(mActivity);
                    // Clearing queued runnables first keeps at most one reload pending, even if a
                    // failure retry was still waiting.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mInterstitialAd.loadAd(request);
                        }
                    });

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d(TAG, "插屏广告 onAdFailedToLoad " + errorCode);
                    // Retries 10000 ms (10 s) after a failure; clearing the queue first means
                    // repeated failures keep a single pending retry instead of stacking them.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mInterstitialAd.loadAd(request);
                        }
                    }, 10000);

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(TAG, "广告加载完成");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    EventTracker.onEvent(mActivity, "AdMobShow");
                    Log.d(TAG, "广告打开");
                }
            });
    }

    /**
     * 获取banner广告控件
     */
    @Override
    public View getBannerView() {
        final AdRequest request = new AdRequest.Builder().build();

        // A view can have only one parent, so the cached banner is detached from its old layout
        // and given a fresh load, ready for the caller to add it elsewhere.
        if (mBannerView != null) {
            if (mBannerView.getParent() != null) {
                Log.d(TAG, "从父类移除");
                ((ViewGroup)mBannerView.getParent()).removeView(mBannerView);
            }
            mBannerView.loadAd(request);
            return mBannerView;
        }

        mBannerView = new AdView(mActivity);
        mBannerView.setAdSize(AdSize.SMART_BANNER);
        mBannerView.setAdUnitId(BANNER_ID);
        // 加载广告
        mBannerView.loadAd(request);

        // Stays hidden until onAdLoaded shows it, so a banner that never fills takes up no space.
        mBannerView.setVisibility(View.GONE);

        mBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d(TAG, "onAdClicked");
                EventTracker.onEvent(mActivity, "AdMobClick");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d(TAG, "onAdClosed");
                EventTracker.onEvent(mActivity, "AdMobClose");
                showProDialog(mActivity);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(TAG, "getBannerView onAdFailedToLoad " + errorCode);
                // A null mAdListener just skips the callback; the event is tracked either way.
                EventTracker.onEvent(mActivity, "NoAd");
                if (mAdListener != null) {
                    mAdListener.onNoAd();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "onAdLoaded");
                EventTracker.onEvent(mActivity, "AdMobShow");
                mBannerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d(TAG, "onAdOpened");
            }
        });
        return mBannerView;
    }

    /**
     * 获取原生广告控件
     */
    @Override
    public View getNativeBannerView() {
        // Unlike the banner, a cached native view is only detached and returned, with no new load.
        Log.d(TAG, "getNativeBannerView");
        if (mNativeExpressAdView != null) {
            if (mNativeExpressAdView.getParent() != null) {
                ((ViewGroup)mNativeExpressAdView.getParent()).removeView(mNativeExpressAdView);
            }
            return mNativeExpressAdView;
        }

        mNativeExpressAdView = new NativeExpressAdView(mActivity);
        mNativeExpressAdView.setAdUnitId(NATIVE_BANNER_ID);
        // MATCH_PARENT is -1, the same value AdSize uses for full width; the height is 100.
        mNativeExpressAdView.setAdSize(new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, 100));

        mNativeExpressAdView.setVisibility(View.GONE);
        mNativeExpressAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d(TAG, "AdMobClick");
                EventTracker.onEvent(mActivity, "AdMobClick");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d(TAG, "onAdClosed");
                EventTracker.onEvent(mActivity, "AdMobClose");
                showProDialog(mActivity);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(TAG, "onAdFailedToLoad " + errorCode);
                if (mAdListener != null) {
                    mAdListener.onNoAd();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "onAdLoaded");
                EventTracker.onEvent(mActivity, "AdMobShow");
                mNativeExpressAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d(TAG, "onAdOpened");
            }
        });
        // The listener is attached before loadAd, so every load callback reaches it.
        AdRequest request = new AdRequest.Builder().build();
        mNativeExpressAdView.loadAd(request);

        return mNativeExpressAdView;
    }

    @Override
    public boolean isInterstitialAdLoaded() {
        // True only when an interstitial exists and reports itself loaded.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            return true;
        }
        return false;
    }

    @Override
    public void showInterstitialAd() {
        // Does nothing when no ad is loaded, so callers need not check first; the next load starts
        // in onAdClosed.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
