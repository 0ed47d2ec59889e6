/*
 * Checks under Robolectric what RemoteConfig and AboutItems see after AppInfoLoader loads from a
 * LocalSite. The site's handler reads the volatile status and body fields, so a test can change
 * the answer between loads. setUp and tearDown clear the shared loader instance so each test
 * starts with no app info, and waitFor polls while idling the main looper until a load's effect is
 * observed.
 */
package io.github.pritavio.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;


import io.github.pritavio.aboutpage.AboutItem;
import io.github.pritavio.aboutpage.AboutItems;
import io.github.pritavio.config.RemoteConfig;
import io.github.pritavio.magnetsearch.search.LocalSite;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppInfoLoaderTest {
    /**
     * payEnable and menu1 are the parameters asserted; the apps array has one entry whose three
     * fields are compared one by one.
     */
    static final String JSON = "{\"parameters\":{\"payEnable\":\"true\",\"menu1\":\"Hi\"},"
            + "\"apps\":[{\"title\":\"Other app\",\"subtitle\":\"Does more\",\"url\":\"http://127.0.0.1/other\"}]}";

    private LocalSite site;
    /**
     * Volatile because the handler lambda reads them while the test changes them between loads.
     */
    private volatile int status = 200;
    private volatile String body = JSON;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppInfoLoader.instance = null;
        // While status is 200 the handler answers with body, otherwise with null, which the second
        // test expects to end in a logged loading failure.
        site = new LocalSite(uri -> status == 200 ? body : null);
    }

    @After
    public void tearDown() {
        site.close();
        AppInfoLoader.instance = null;
    }

    private String url() {
        return site.url() + "app.json";
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds, idling the main looper each round so
        // queued callbacks run; the final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int failures() {
        // Counts the two warnings the loader logs for a failed request or a non-JSON answer,
        // matched by message prefix.
        return (int) ShadowLog.getLogsForTag("AppInfoLoader").stream().filter(l -> l.msg.startsWith("loading failed")
                || l.msg.startsWith("not app-info JSON")).count();
    }

    /** The served app info answers RemoteConfig and lists the apps on the about page. */
    @Test
    public void loadsAppInfoIntoRemoteConfigAndAboutItems() throws Exception {
        // With no loader yet, getAppInfo is null and the default comes back.
        assertEquals("false", RemoteConfig.getString("payEnable", "false"));
        AppInfoLoader.getInstance(context).setAppInfoUrl(url());
        // The test expects the answer not to be in place yet right after setAppInfoUrl returns.
        assertEquals("false", RemoteConfig.getString("payEnable", "false"));

        waitFor(() -> RemoteConfig.getString("payEnable", "false").equals("true"));
        assertEquals("Hi", RemoteConfig.getString("menu1", ""));
        // A key absent from parameters still gets the default while app info is loaded.
        assertEquals("", RemoteConfig.getString("menu1Url", ""));
        // AboutItems reads the same loader instance the first call created.
        List<AboutItem> items = AboutItems.getInstance(context).getItems();
        assertEquals(1, items.size());
        assertEquals("Other app", items.get(0).title);
        assertEquals("Does more", items.get(0).subtitle);
        assertEquals("http://127.0.0.1/other", items.get(0).url);
    }

    /** A server error or an answer that is not JSON leaves the defaults, then this run's app info, in place. */
    @Test
    public void failedLoadKeepsWhatWasKept() throws Exception {
        status = 500;
        AppInfoLoader.getInstance(context).setAppInfoUrl(url());
        // The 500 answer counts as one failure; nothing was ever stored, so defaults and an empty
        // list remain.
        waitFor(() -> failures() == 1);
        assertEquals("false", RemoteConfig.getString("payEnable", "false"));
        assertEquals(0, AboutItems.getInstance(context).getItems().size());

        status = 200;
        AppInfoLoader.getInstance(context).setAppInfoUrl(url());
        waitFor(() -> RemoteConfig.getString("payEnable", "false").equals("true"));

        // An HTML body fails JSON parsing and counts as the second failure; the request to the
        // other URL is expected to log the third.
        body = "<html>gateway</html>";
        AppInfoLoader.getInstance(context).setAppInfoUrl(url());
        waitFor(() -> failures() == 2);
        AppInfoLoader.getInstance(context).setAppInfoUrl("http://127.0.0.1:1/app.json");
        waitFor(() -> failures() == 3);
        // Neither failure replaced the object from the successful load, so its values still
        // answer.
        assertEquals("true", RemoteConfig.getString("payEnable", "false"));
        assertEquals(1, AboutItems.getInstance(context).getItems().size());
    }
}
