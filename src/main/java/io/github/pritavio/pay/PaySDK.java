package io.github.pritavio.pay;

import android.content.Context;

import b.a.a.h;
import b.b.a.a_2;
import b.n;

import io.a.d.e;
import io.a.f_2;
import io.github.pritavio.pay.models.ActiveModel;
import io.github.pritavio.pay.models.LocalModel;
import io.github.pritavio.pay.models.OrderInfo;
import io.github.pritavio.pay.models.PayInfo;
import io.github.pritavio.pay.models.Price;
import io.github.pritavio.pay.services.ActiveStatus;
import io.github.pritavio.pay.services.PayService;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Process-wide singleton for price, order and activation calls. The activation state is kept in
 * LocalModel.
 */
public class PaySDK {
    private static final String TAG = "PaySDK";
    private static PaySDK sInstance;

    private Context mContext;

    private n mRetrofit;
    private PayService mPayService;
    private LocalModel mLocalModel;

    private double mPrice = 0f;

    /**
     * The price is requested once here. getLocalPrice() returns 0 until it arrives, and stays 0 if
     * the request fails.
     */
    private PaySDK(Context ctx) {
        mContext = ctx;
        mRetrofit = new n.a_2()
                .a("https://pay.example/")
                .a(a_2.a())
                .a(h.a())
                .a();
        mPayService = mRetrofit.a(PayService.class);
        mLocalModel = LocalModel.load(ctx);
        getPrice().a(price -> {
            PaySDK.this.mPrice = price.price;
        }, throwable -> {
            PaySDK.this.mPrice = 0f;
        });
    }

    public static PaySDK getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new PaySDK(ctx);
        }
        // The context is replaced on every call, so the instance always uses the latest caller's
        // context.
        sInstance.mContext = ctx;
        return sInstance;
    }

    public static String genDeviceId() {
        return "device-" + genShortId();
    }

    public static String genShortId() {
        // Sixteen characters, each drawn with SecureRandom from this seed set.
        char[] seeds = "ABSDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        char[] result = new char[16];
        Random r = new SecureRandom();
        for (int i = 0; i < result.length; i++) {
            result[i] = seeds[r.nextInt(seeds.length)];
        }
        return new String(result);
    }

    public f_2<Price> getPrice() {
        return mPayService.getPrice(mContext.getPackageName())
                .b(io.a.h.a_2.a());
    }

    public f_2<PayInfo> getPayUrlParams() {
        return mPayService.getPayUrl(mContext.getPackageName())
                .b(io.a.h.a_2.a())
                .a((e<PayInfo, PayInfo>) payInfo -> {
                    // The order id is saved before the caller sees it, so getOrderId() still
                    // returns it after a restart.
                    mLocalModel.orderId = payInfo.orderId;
                    mLocalModel.save(mContext);
                    return payInfo;
                });
    }

    public double getLocalPrice() {
        return mPrice;
    }

    public String getPayUrl(String orderId) {
        return "https://pay.example/showpay?appId=" + mContext.getPackageName() +
                "&orderId=" + orderId;
    }

    public f_2<OrderInfo> queryOrder(String orderId) {
        return mPayService.queryOrder(orderId)
                .b(io.a.h.a_2.a());
    }

    public String getOrderId() {
        return mLocalModel.orderId;
    }

    public f_2<Boolean> activeApp(final String orderId) {
        // Sends a freshly generated device id on each call. On code 0 the deviceId returned by the
        // server is stored.
        return mPayService.activeApp(orderId, genDeviceId(), mContext.getPackageName())
                .b(io.a.h.a_2.a())
                .a((e<ActiveModel, Boolean>) activeModel -> {
                    if (activeModel.code == 0) {
                        mLocalModel.deviceId = activeModel.deviceId;
                        // The order id itself is kept as the activation code.
                        mLocalModel.activeCode = orderId;
                        mLocalModel.save(mContext);
                        return true;
                    } else {
                        return false;
                    }
                });
    }

    public boolean isActive() {
        // Both fields must be set. activeApp and the code-2 branch always set or clear them
        // together.
        return mLocalModel.activeCode != null && mLocalModel.deviceId != null;
    }

    public f_2<ActiveStatus> getActiveStatus() {
        // With no stored activation this returns INACTIVE without a network call.
        if (mLocalModel.activeCode == null || mLocalModel.deviceId == null) {
            return f_2.a(ActiveStatus.INACTIVE);
        }
        return mPayService.getActiveStatus(mLocalModel.activeCode, mLocalModel.deviceId, mContext.getPackageName())
                .b(io.a.h.a_2.a())
                .a((e<ActiveModel, ActiveStatus>) activeModel -> {
                    // Code 2: the activation is now used on another device
                    if (activeModel.code == 2) {
                        mLocalModel.activeCode = null;
                        mLocalModel.deviceId = null;
                        mLocalModel.save(mContext);
                        return ActiveStatus.OTHER_LOGIN;
                    }

                    // Other non-zero codes report INACTIVE but keep the stored activation, so a
                    // later check can still return ACTIVE.
                    if (activeModel.code != 0) {
                        return ActiveStatus.INACTIVE;
                    } else {
                        return ActiveStatus.ACTIVE;
                    }
                });
    }

    public String getActiveCode() {
        return mLocalModel.activeCode;
    }

}
