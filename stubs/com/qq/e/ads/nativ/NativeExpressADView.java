/*
 * Stand-in for com.qq.e.ads.nativ.NativeExpressADView of the Tencent ad SDK (GDT, not rebuilt
 * here): the view of one native express ad. The NativeExpressAD stand-in never loads one.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {

    NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
        // Only relayouts; the SDK renders the ad and reports onRenderSuccess or onRenderFail.
        requestLayout();
    }

    public void destroy() {
        removeAllViews();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
