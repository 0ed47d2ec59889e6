/*
 * Copies three strings between a private "pay" preferences file and plain fields. load fills a new
 * instance, with null for any key never saved, and save writes all three back together.
 */
package io.github.pritavio.pay.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The order and activation state PaySDK keeps, stored in SharedPreferences.
 */
public class LocalModel {
    private static final String PREFS = "pay";

    public String orderId;
    public String deviceId;
    public String activeCode;

    public static LocalModel load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LocalModel model = new LocalModel();
        model.orderId = prefs.getString("orderId", null);
        model.deviceId = prefs.getString("deviceId", null);
        model.activeCode = prefs.getString("activeCode", null);
        return model;
    }

    public void save(Context context) {
        // A null field removes its key, so the next load reads null again; apply updates memory at
        // once and disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("orderId", orderId)
                .putString("deviceId", deviceId)
                .putString("activeCode", activeCode)
                .apply();
    }
}
