/*
 * Declares the billing server's GET endpoints as Retrofit methods; each annotated argument is sent
 * as a query parameter and each answer is parsed into a model object. Every call returns an RxJava
 * Observable, so nothing is sent until it is subscribed.
 */
package io.github.pritavio.pay.services;

import io.github.pritavio.pay.models.ActiveModel;
import io.github.pritavio.pay.models.OrderInfo;
import io.github.pritavio.pay.models.PayInfo;
import io.github.pritavio.pay.models.Price;
import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The billing server's calls, created by PaySDK with Retrofit.
 */
public interface PayService {
    @GET("price")
    Observable<Price> getPrice(@Query("appId") String appId);

    @GET("payurl")
    Observable<PayInfo> getPayUrl(@Query("appId") String appId);

    @GET("queryorder")
    Observable<OrderInfo> queryOrder(@Query("orderId") String orderId);

    @GET("active")
    Observable<ActiveModel> activeApp(@Query("orderId") String orderId, @Query("deviceId") String deviceId,
                                      @Query("appId") String appId);

    @GET("activestatus")
    Observable<ActiveModel> getActiveStatus(@Query("activeCode") String activeCode, @Query("deviceId") String deviceId,
                                            @Query("appId") String appId);
}
