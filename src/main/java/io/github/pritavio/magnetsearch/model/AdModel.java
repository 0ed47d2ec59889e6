/*
 * Base for ad providers: subclasses build banner, native and interstitial ads, while this class
 * chooses which view getDefaultAdView hands out and offers the upgrade dialog. mAdListener is
 * shared with subclasses, which call its onNoAd when an ad fails.
 */
package io.github.pritavio.magnetsearch.model;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import io.github.pritavio.magnetsearch.utils.ProDialogs;

public abstract class AdModel {
    public enum AdType {
        Banner, Native
    }

    public interface AdModelListener {
        void onAdClick();
        void onNoAd();
    }
    protected AdModelListener mAdListener;
    protected AdType mDefaultAdType = AdType.Native;

    public AdType getDefaultAdType() {
        return mDefaultAdType;
    }

    public void setDefaultAdType(AdType adType) {
        mDefaultAdType = adType;
    }

    public abstract View getNativeBannerView();
    public abstract View getBannerView();

    public abstract boolean isInterstitialAdLoaded();
    public abstract void showInterstitialAd();

    /**
     * With the default type Native, this returns the native view unless setDefaultAdType chose
     * Banner.
     */
    public View getDefaultAdView() {
        if (mDefaultAdType == AdType.Native) {
            return getNativeBannerView();
        } else {
            return getBannerView();
        }
    }

    /**
     * The "asked" flag in the "Ad" preferences is written only on dismiss, so until the dialog is
     * dismissed each call shows it again.
     */
    public void showProDialog(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("Ad", Context.MODE_PRIVATE);

        boolean asked = prefs.getBoolean("asked", false);
        if (!asked) {
            Dialog dialog = ProDialogs.showUpgradeDialog(context);
            dialog.setOnDismissListener(di -> {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("asked", true);
                editor.apply();
            });
        }
    }
}
