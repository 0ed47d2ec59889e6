/*
 * Checks how the main screen uses PaySDK's stored activation each time it starts, against a
 * LocalPayServer whose status endpoint always answers with code 2. With nothing stored, the status
 * is INACTIVE, no request is sent and no dialog appears. The test then writes an activation code
 * and a device id into the "pay" preferences and builds a new PaySDK so it reads them. It expects
 * exactly one status request carrying both values, a dialog, and the stored code to be cleared.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import io.github.pritavio.pay.LocalPayServer;
import io.github.pritavio.pay.PaySDK;
import io.github.pritavio.pay.services.ActiveStatus;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The activation state checked at every start of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivationStatusTest {

    @Test
    public void noStoredActivationIsInactiveWithoutRequest_codeUsedElsewhereShowsDialogAndIsCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalPayServer server = new LocalPayServer(Map.of("/activestatus", "{\"code\":2}"));
        try {
            PaySDK sdk = server.newPaySDK(app);
            Robolectric.buildActivity(NewMainActivity.class).setup();
            // a request, if one were made, would have come by now
            LocalPayServer.await(1000, () -> !server.requests.isEmpty());
            // blockingFirst takes the first status the stream emits, which is INACTIVE when no
            // code is stored.
            assertEquals(ActiveStatus.INACTIVE, sdk.getActiveStatus().blockingFirst());
            assertTrue(server.requests.toString(), server.requests.isEmpty());
            assertNull(ShadowDialog.getLatestDialog());

            // commit writes synchronously, so the PaySDK built on the next line already sees both
            // keys.
            app.getSharedPreferences("pay", 0).edit()
                    .putString("activeCode", "CODE1").putString("deviceId", "DEV1").commit();
            sdk = server.newPaySDK(app);
            assertTrue(sdk.isActive());
            Robolectric.buildActivity(NewMainActivity.class).setup();
            // The status check runs in the background, so this waits up to ten seconds for the
            // dialog to appear.
            LocalPayServer.await(10_000, () -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title is read from appcompat's alertTitle view; this text is the one shown for
            // the code 2 answer.
            assertEquals("其他设备使用了激活码", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(1, server.requests.size());
            // The query must begin with the stored code and device id in this order; anything
            // after them is not checked.
            assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/activestatus?activeCode=CODE1&deviceId=DEV1"));
            assertFalse(sdk.isActive());
            // Checked through the getInstance singleton rather than sdk, which shows the cleared
            // code is visible to every caller.
            assertNull(PaySDK.getInstance(app).getActiveCode());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
