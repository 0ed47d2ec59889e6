/*
 * Handles paid activation for the app through a single shared instance. The constructor builds a
 * Retrofit client with Gson and RxJava2 adapters, loads the saved LocalModel and fetches the price
 * in the background. Order, query and activation calls return Observables that run on the io
 * scheduler. Several of them save order id, activation code or device id into LocalModel, and
 * isActive and getActiveStatus read those fields back.
 */
package io.github.pritavio.pay;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.github.pritavio.pay.models.ActiveModel;
import io.github.pritavio.pay.models.LocalModel;
import io.github.pritavio.pay.models.OrderInfo;
import io.github.pritavio.pay.models.PayInfo;
import io.github.pritavio.pay.models.Price;
import io.github.pritavio.pay.services.ActiveStatus;
import io.github.pritavio.pay.services.PayService;

import java.security.SecureRandom;
import java.util.Random;

public class PaySDK {
    private static final String TAG = "PaySDK";
    private static PaySDK sInstance;

    private Context mContext;

    private Retrofit mRetrofit;
    private PayService mPayService;
    private LocalModel mLocalModel;

    /**
     * Stays 0 until the price request started in the constructor succeeds, and is reset to 0 if it
     * fails.
     */
    private double mPrice = 0f;

    private PaySDK(Context ctx) {
        mContext = ctx;
        mRetrofit = new Retrofit.Builder()
                .baseUrl("https://pay.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        mPayService = mRetrofit.create(PayService.class);
        mLocalModel = LocalModel.load(ctx);
        getPrice().subscribe(price -> {
            PaySDK.this.mPrice = price.price;
        }, throwable -> {
            PaySDK.this.mPrice = 0f;
        });
    }

    public static PaySDK getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new PaySDK(ctx);
        }
        // The context is replaced on every call, so later requests use the package name and
        // storage of the latest caller.
        sInstance.mContext = ctx;
        return sInstance;
    }

    public static String genDeviceId() {
        return "device-" + genShortId();
    }

    public static String genShortId() {
        // Each of the 16 characters is drawn independently from this set with SecureRandom.
        char[] seeds = "ABSDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        char[] result = new char[16];
        Random r = new SecureRandom();
        for (int i = 0; i < result.length; i++) {
            result[i] = seeds[r.nextInt(seeds.length)];
        }
        return new String(result);
    }

    public Observable<Price> getPrice() {
        // The request is keyed by the app's package name. It has no observeOn, so results arrive
        // on an io thread unless the caller switches threads.
        return mPayService.getPrice(mContext.getPackageName())
                .subscribeOn(Schedulers.io());
    }

    public Observable<PayInfo> getPayUrlParams() {
        return mPayService.getPayUrl(mContext.getPackageName())
                .subscribeOn(Schedulers.io())
                .map((Function<PayInfo, PayInfo>) payInfo -> {
                    // The order id is saved to LocalModel before the PayInfo is passed on, so
                    // getOrderId can return it later.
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

    public Observable<OrderInfo> queryOrder(String orderId) {
        return mPayService.queryOrder(orderId)
                .subscribeOn(Schedulers.io());
    }

    public String getOrderId() {
        return mLocalModel.orderId;
    }

    public Observable<Boolean> activeApp(final String orderId) {
        // A fresh device id is generated on each call and sent with the order id.
        return mPayService.activeApp(orderId, genDeviceId(), mContext.getPackageName())
                .subscribeOn(Schedulers.io())
                .map((Function<ActiveModel, Boolean>) activeModel -> {
                    // Only code 0 counts as success. The server's device id and the order id, used
                    // as the activation code, are then saved together, which is what isActive
                    // checks.
                    if (activeModel.code == 0) {
                        mLocalModel.deviceId = activeModel.deviceId;
                        mLocalModel.activeCode = orderId;
                        mLocalModel.save(mContext);
                        return true;
                    } else {
                        return false;
                    }
                });
    }

    public boolean isActive() {
        // A local check only; it makes no network request and does not notice an activation
        // revoked on the server.
        return mLocalModel.activeCode != null && mLocalModel.deviceId != null;
    }

    public Observable<ActiveStatus> getActiveStatus() {
        if (mLocalModel.activeCode == null || mLocalModel.deviceId == null) {
            // Without saved credentials the answer is INACTIVE at once, with no request made.
            return Observable.just(ActiveStatus.INACTIVE);
        }
        return mPayService.getActiveStatus(mLocalModel.activeCode, mLocalModel.deviceId, mContext.getPackageName())
                .subscribeOn(Schedulers.io())
                .map((Function<ActiveModel, ActiveStatus>) activeModel -> {
                    // Code 2: the activation is now used on another device
                    if (activeModel.code == 2) {
                        // Both saved credentials are cleared and saved, so isActive returns false
                        // afterwards.
                        mLocalModel.activeCode = null;
                        mLocalModel.deviceId = null;
                        mLocalModel.save(mContext);
                        return ActiveStatus.OTHER_LOGIN;
                    }

                    if (activeModel.code != 0) {
                        // Any other non-zero code reports INACTIVE but keeps the saved
                        // credentials.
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
