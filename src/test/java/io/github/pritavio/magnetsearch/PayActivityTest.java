/*
 * Checks PayActivity against two LocalPayServer instances: one with no routes, and one that
 * returns order id o1 for /payurl. First, with the failing server's SDK in place, the activity
 * must show an error toast after sending exactly one /payurl request that carries the app id.
 * Then, with the second server's SDK, a new PayActivity must start PaymentActivity and store o1.
 * The test builds PaymentActivity from that intent and checks that its first content child, a
 * WebView, loaded the SDK's pay URL for o1.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.github.pritavio.pay.LocalPayServer;
import io.github.pritavio.pay.PaySDK;
import io.github.pritavio.pay.activity.PaymentActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen with no stored order asks for a pay URL and opens the payment page. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    @Test
    public void noOrderAsksForPayUrl_failureSaysAccessError_orderOpensPaymentPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalPayServer failing = new LocalPayServer(Map.of());
        LocalPayServer server = new LocalPayServer(Map.of("/payurl", "{\"orderId\":\"o1\"}"));
        try {
            // The request assertion below expects the PayActivity built next to call the server
            // whose SDK was created last.
            failing.newPaySDK(app);
            Robolectric.buildActivity(PayActivity.class).setup();
            // The request runs off the main thread, so the test waits up to 10 seconds for a toast
            // to appear.
            LocalPayServer.await(10_000, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("访问错误", ShadowToast.getTextOfLatestToast());
            assertEquals(List.of("/payurl?appId=io.github.pritavio.magnetsearchpro"), failing.requests);

            PaySDK sdk = server.newPaySDK(app);
            PayActivity activity = Robolectric.buildActivity(PayActivity.class).setup().get();
            // peekNextStartedActivity leaves the intent in place, so the following
            // getNextStartedActivity can still take it.
            LocalPayServer.await(10_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("o1", sdk.getOrderId());
            ViewGroup content = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get()
                    .findViewById(android.R.id.content);
            assertEquals(sdk.getPayUrl("o1"), shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        } finally {
            failing.stop();
            server.stop();
        }
    }
}
