/*
 * Opens the activation dialog over a PaymentActivity backed by a LocalPayServer that answers
 * /active with code 1, then presses the positive button twice. With the field empty, the dialog
 * must show the empty-code error, stay open and send nothing. With CODE1 typed, it must send one
 * activation request carrying the code, then show the invalid-code error on the answer and stay
 * open.
 */
package io.github.pritavio.magnetsearch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import io.github.pritavio.magnetsearchpro.R;
import io.github.pritavio.pay.LocalPayServer;
import io.github.pritavio.pay.activity.PaymentActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activation dialog keeps a wrong or empty code on screen with its error. */
@RunWith(RobolectricTestRunner.class)
public class ProDialogsTest {

    @Test
    public void emptyCodeShowsErrorWithoutRequest_refusedCodeShowsInvalid() throws Exception {
        // Every request to /active gets this body, which the test treats as a refused code.
        LocalPayServer server = new LocalPayServer(Map.of("/active", "{\"code\":1}"));
        try {
            server.newPaySDK(RuntimeEnvironment.getApplication());
            Activity activity = Robolectric.buildActivity(PaymentActivity.class,
                    PaymentActivity.getCallingIntent(RuntimeEnvironment.getApplication(), "o1")).setup().get();
            AlertDialog dialog = ProDialogs.showActivateDialog(activity);
            TextInputLayout inputLayout = dialog.findViewById(R.id.input_layout);
            shadowOf(Looper.getMainLooper()).idle(); // the buttons are wired in onShow

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits up to a second for a request that should never come, so a stray request is
            // caught before the assertions run.
            LocalPayServer.await(1000, () -> !server.requests.isEmpty());
            assertEquals("激活码不能为空", String.valueOf(inputLayout.getError()));
            assertTrue(dialog.isShowing());
            assertTrue(server.requests.toString(), server.requests.isEmpty());

            ((EditText) dialog.findViewById(R.id.input)).setText("CODE1");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Polls for up to ten seconds until the invalid-code error is set, since the answer
            // arrives from the server asynchronously.
            LocalPayServer.await(10_000, () -> "无效激活码".equals(String.valueOf(inputLayout.getError())));
            assertEquals("无效激活码", String.valueOf(inputLayout.getError()));
            assertTrue(dialog.isShowing());
            // The code travels in the orderId parameter, followed by deviceId.
            assertTrue(server.requests.toString(), server.requests.get(0).startsWith("/active?orderId=CODE1&deviceId="));
        } finally {
            server.stop();
        }
    }
}
