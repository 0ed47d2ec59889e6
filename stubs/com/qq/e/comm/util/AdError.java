/*
 * Stand-in for com.qq.e.comm.util.AdError of the Tencent ad SDK (GDT, not rebuilt here): why a load
 * brought no ad.
 */
package com.qq.e.comm.util;

/**
 * Code and message are readable only through toString here, unlike the SDK's getErrorCode and
 * getErrorMsg getters.
 */
public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "AdError " + errorCode + ": " + errorMsg;
    }
}
