/*
 * Stand-in for com.qq.e.ads.cfg.DownAPPConfirmPolicy of the Tencent ad SDK (GDT, not rebuilt here):
 * when an ad's app download asks the user to confirm.
 */
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    Default
}
