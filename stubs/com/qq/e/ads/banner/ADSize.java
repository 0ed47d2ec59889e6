/*
 * Stand-in for com.qq.e.ads.banner.ADSize of the Tencent ad SDK (GDT, not rebuilt here): the banner
 * sizes.
 */
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
