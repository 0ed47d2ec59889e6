/*
 * Stand-in for com.qq.e.ads.nativ.ADSize of the Tencent ad SDK (GDT, not rebuilt here): a native
 * express ad's width and height.
 */
package com.qq.e.ads.nativ;

public class ADSize {

    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
