/*
 * Checks the source-list screen: each source's availability probe and pull-to-refresh, and that
 * unticking a source removes its tab from NewMainActivity while ticking it again restores the tab.
 * Before each test, every source's static base URL is pointed at a loopback server. Its paths
 * answer 200, 500, an error page with status 200, or a status the test can change, and NYAA gets a
 * port where nothing listens. Row text is read by binding fresh view holders through the adapter,
 * and the tests poll with waitFor, which drains the main looper between 50 ms sleeps.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.github.pritavio.magnetsearch.nimasou.NimasouSource;
import io.github.pritavio.magnetsearch.nyaa.NyaaSource;
import io.github.pritavio.magnetsearch.search.dmhy.DmhySource;
import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.sites.btcherry.BtcherrySearch;
import io.github.pritavio.magnetsearch.sites.btdb.BtdbSearch;
import io.github.pritavio.magnetsearch.source.cili.CiliBaSource;
import io.github.pritavio.magnetsearch.zooqle.ZooqleSource;
import io.github.pritavio.magnetsearchpro.R;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SearchSourceListActivityTest {
    private HttpServer server;
    /**
     * Status that /dmhy/ returns. It is volatile because the server thread reads it while the test
     * thread switches it from 500 to 200 before the refresh.
     */
    private volatile int dmhyCode = 500;

    @Before
    public void pointSourcesAtLocalServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok/", ex -> reply(ex, 200, "<html>ok</html>"));
        // /down/ fails by its status code. /errpage/ returns 200 with the same error-page text,
        // and the expected rows show that source as unavailable too, so the probe must also judge
        // by content.
        server.createContext("/down/", ex -> reply(ex, 500, "<html>内部服务器错误</html>"));
        server.createContext("/errpage/", ex -> reply(ex, 200, "<html>内部服务器错误</html>"));
        server.createContext("/dmhy/", ex -> reply(ex, dmhyCode, "<html>dmhy</html>"));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        int refusedPort;
        // Binds a free port and closes it at once, so connections to that port are refused and
        // NYAA's probe fails with a connection error.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            refusedPort = socket.getLocalPort();
        }
        CiliBaSource.baseUrl = base + "/ok/";
        BtdiggSearcher.baseUrl = base + "/down/";
        NyaaSource.BASE_URL = "http://127.0.0.1:" + refusedPort + "/";
        ZooqleSource.BASE_URL = base + "/errpage/";
        DmhySource.BASE_URL = base + "/dmhy/";
        SearchPresenter.baseUrl = base + "/ok/";
        NimasouSource.baseUrl = base + "/ok/";
        BtcherrySearch.baseUrl = base + "/ok/";
        BtdbSearch.baseUrl = base + "/ok/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Test
    public void listsEverySourceProbesFreeOnesAndRefreshes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchSourceListActivity.class);
        SearchSourceListActivity activity = Robolectric.buildActivity(SearchSourceListActivity.class, intent).setup().get();
        // Probing starts as soon as the screen is set up, so refreshing is already on before any
        // waiting.
        assertTrue(activity.mSwipeRefreshLayout.isRefreshing());

        // Done when no row still shows the testing status and the refresh indicator has stopped.
        waitFor(() -> !rows(activity).toString().contains("测试中") && !activity.mSwipeRefreshLayout.isRefreshing());
        // Rows are numbered in list order. Sources on /ok/ are available; /down/, the refused
        // port, /errpage/ and /dmhy/ at status 500 are not.
        assertEquals(List.of("1. CILIBA 可用", "2. BTDIGG 不可用", "3. NYAA 不可用", "4. ZOOQLE 不可用",
                "5. DMHY 不可用", "6. ALICILI 可用", "7. NIMASOU 可用", "8. BTCHERRY 可用"), rows(activity));

        // pull to refresh: every free source is testing again, then shows its new probe
        dmhyCode = 200;
        // SwipeRefreshLayout keeps its listener in a private field; calling it directly starts the
        // refresh the same way a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.mSwipeRefreshLayout)).onRefresh();
        // Checked right after the refresh call, before the looper runs, so every row must switch
        // back to testing at once.
        for (String row : rows(activity)) {
            assertTrue(row, row.endsWith("测试中"));
        }
        // Index 4 is the DMHY row, whose path now answers 200, so its new probe must report it
        // available.
        waitFor(() -> rows(activity).get(4).equals("5. DMHY 可用"));
    }

    @Test
    public void untickedSourceLosesItsTabAndTickedOneGetsItBack() throws Exception {
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();
        // Both tabs must exist first. The loop then toggles CILIBA twice: the first pass expects
        // its tab to go, the second expects it back.
        waitFor(() -> tabs(main.get()).contains("CILIBA") && tabs(main.get()).contains("NIMASOU"));

        for (boolean enabled : new boolean[]{false, true}) {
            // Opens the list through the same menu item the user picks, and the test takes the
            // intent that item started.
            main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_source));
            Intent intent = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(SearchSourceListActivity.class.getName(), intent.getComponent().getClassName());
            // The main activity is paused and stopped as when covered by the list, and restarted
            // after the list is destroyed, so the check covers its return to the foreground.
            main.pause().stop();
            ActivityController<SearchSourceListActivity> list =
                    Robolectric.buildActivity(SearchSourceListActivity.class, intent).setup();
            // Row 0 must be CILIBA for the click to toggle the intended source.
            RecyclerView.ViewHolder row = list.get().mRecyclerView.findViewHolderForAdapterPosition(0);
            assertEquals("CILIBA", ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
            row.itemView.performClick();
            list.get().onBackPressed();
            assertTrue(list.get().isFinishing());
            list.pause().stop().destroy();
            main.restart().start().resume();
            waitFor(() -> tabs(main.get()).contains("CILIBA") == enabled);
            // NIMASOU is kept as a control: toggling CILIBA must not touch other tabs.
            assertTrue(tabs(main.get()).contains("NIMASOU"));
        }
    }

    private static List<String> tabs(NewMainActivity activity) {
        TabLayout tabLayout = activity.tabLayout;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Binds a fresh row for each source through the list's adapter: "number name status". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rows(SearchSourceListActivity activity) {
        RecyclerView recyclerView = activity.mRecyclerView;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are created and bound through the adapter rather than read from the
            // RecyclerView's children, so rows outside the visible area are included and each read
            // shows current data; every row is assumed to be view type 0.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder, R.id.number) + " " + text(holder, R.id.name) + " " + text(holder, R.id.status));
        }
        return rows;
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Each round drains all due main-looper work, checks the condition, then sleeps 50 ms of real
     * time so background probes can finish, and fails after 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            Thread.sleep(50);
        }
    }
}
