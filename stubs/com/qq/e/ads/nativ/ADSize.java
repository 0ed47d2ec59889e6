/*
 * Stand-in for com.qq.e.ads.nativ.ADSize of the Tencent ad SDK (GDT, not rebuilt here): a native
 * express ad's width and height, which the NativeExpressAD stand-in does not read.
 */
package com.qq.e.ads.nativ;

public class ADSize {

    public ADSize(int width, int height) {
    }
}
