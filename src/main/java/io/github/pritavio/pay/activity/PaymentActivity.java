/*
 * Loads the pay page for one order id in a JavaScript-enabled WebView built in code. The order id
 * travels as the intent extra that getCallingIntent sets, and PaySDK turns it into the page URL.
 */
package io.github.pritavio.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.pritavio.pay.PaySDK;

/**
 * Shows the pay page of one order in a WebView. Back closes it and returns to PayActivity, which
 * then queries the order.
 */
public class PaymentActivity extends AppCompatActivity {
    private static final String EXTRA_ORDER_ID = "orderId";

    public static Intent getCallingIntent(Context context, String orderId) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the pay site's redirects inside this WebView rather than opening a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        // A missing extra passes null as the order id.
        webView.loadUrl(PaySDK.getInstance(this).getPayUrl(orderId));
    }
}
