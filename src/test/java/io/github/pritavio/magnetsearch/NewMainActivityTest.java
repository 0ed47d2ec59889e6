/*
 * Runs NewMainActivity end to end against a loopback HTTP server: launch through SplashActivity, a
 * process-text search, typed suggestions, and a search with no network. setUp starts the server
 * and points the NYAA URLs and ZhimaSource's private search URL at it, the last by reflection. It
 * also switches off every other source, and tearDown writes the saved URLs back. Each request path
 * is added to a shared list that the tests poll, because the app fetches on background threads
 * while the test thread moves the Robolectric main looper on in short real-time steps.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.sun.net.httpserver.HttpServer;

import io.github.pritavio.magnetsearch.nimasou.NimasouSource;
import io.github.pritavio.magnetsearch.nyaa.NyaaSource;
import io.github.pritavio.magnetsearch.search.SearchSuggestionFetcher;
import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.sites.btcherry.BtcherrySearch;
import io.github.pritavio.magnetsearch.sites.btdb.BtdbSearch;
import io.github.pritavio.magnetsearch.source.cili.CiliBaSource;
import io.github.pritavio.magnetsearch.utils.MenuConfig;
import io.github.pritavio.magnetsearch.zhima.ZhimaSource;
import io.github.pritavio.magnetsearch.zooqle.ZooqleSource;
import io.github.pritavio.magnetsearchpro.R;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Launch, a search from another app, suggestions, and a search without a network. Only NYAA (pointed at a local server) and the HOT page
 * (ZhimaSource, likewise) can reach the network; every other source is switched off in MenuConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    private HttpServer server;
    /**
     * Written on the server's handler threads and read by the test thread, so it needs a
     * thread-safe list such as CopyOnWriteArrayList.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String local;
    /**
     * Holds the original NYAA base URL and search format; slot 2 gets ZhimaSource's field value in
     * setUp, and tearDown restores all three.
     */
    private final String[] saved = {NyaaSource.BASE_URL, NyaaSource.SEARCH_URL_FORMAT, null};
    /**
     * The reflected static field, kept so tearDown can write the saved value back into it.
     */
    private Field zhima;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back to build the local
        // base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The path /su returns a JSONP suggestion payload whose s array has two entries. Every
            // other path returns a page with no results, so searches succeed but list nothing.
            String body = exchange.getRequestURI().getPath().equals("/su")
                    ? "window.baidu.sug({q:\"ub\",p:false,s:[\"ubuntu\",\"ubuntu 22.04\"]});"
                    : "<html>No results found</html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, so the response
            // framing matches the body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        NyaaSource.BASE_URL = local;
        // The format takes category, query and page. A search for ubuntu therefore requests a path
        // that starts with /?f=0& and contains &q=ubuntu&, which the tests match.
        NyaaSource.SEARCH_URL_FORMAT = local + "?f=0&c=%s&q=%s&p=%d";
        zhima = ZhimaSource.class.getDeclaredField("searchUrlFormat");
        zhima.setAccessible(true);
        // The current value is read before it is overwritten so tearDown can put it back.
        saved[2] = (String) zhima.get(null);
        // With q=ubuntu and p=1 this gives /infolist.php?q=ubuntu&p=1, the exact path the search
        // tests wait for.
        zhima.set(null, local + "infolist.php?q=%s&p=%d");
        for (String name : new String[]{BtdbSearch.siteName, SearchPresenter.siteName, NimasouSource.sourceName,
                BtdiggSearcher.siteName, CiliBaSource.sourceName, ZooqleSource.NAME, BtcherrySearch.siteName}) {
            // With these off, only the two local sources make requests, which keeps the expected
            // tab count at two.
            MenuConfig.setEnabled(name, false);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        NyaaSource.BASE_URL = saved[0];
        NyaaSource.SEARCH_URL_FORMAT = saved[1];
        zhima.set(null, saved[2]);
    }

    /** The launcher starts SplashActivity, which opens the main screen with HOT, then NYAA. */
    @Test
    public void launchShowsHotTabAtOnceThenReachableSource() {
        NewMainActivity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(main.findViewById(R.id.floating_search_view) instanceof FloatingSearchView);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The HOT tab is present as soon as the activity is set up, before any network reply.
        assertEquals(ZhimaSource.sourceName, tabs.getTabAt(0).getText().toString());

        // The NYAA tab only appears after a background request, so the test polls; the recorded /
        // request is the one made to NYAA's base URL.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(NyaaSource.NAME, tabs.getTabAt(1).getText().toString());
        assertTrue(requests.contains("/"));
        // Another half second of real and looper time, then the count is checked again to show
        // that no further tab turns up later.
        idle(500);
        assertEquals(2, tabs.getTabCount());
    }

    /** Another app's "process text" puts its text in the bar and searches it on every page. */
    @Test
    public void processTextIsSearchedOnEveryVisiblePage() {
        NewMainActivity main = launch(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "ubuntu"));
        // The text from the extra must already be in the search input when the activity is set up.
        assertEquals("ubuntu", searchInput(main).getText().toString());
        // Both local sources must have been queried: HOT through its infolist path, and NYAA
        // through its query format with the same word.
        waitFor(() -> requests.contains("/infolist.php?q=ubuntu&p=1")
                && requests.stream().anyMatch(r -> r.startsWith("/?f=0&") && r.contains("&q=ubuntu&")));
    }

    /** Typing shows the fetcher's JSONP suggestions; picking one searches it on the pages. */
    @Test
    public void typingShowsSuggestionsAndPickingOneSearchesIt() throws Exception {
        NewMainActivity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() == 2);
        // The fetcher and its base URL are private, so reflection points the activity's own
        // fetcher at /su on the local server. The query is appended to that URL, so typing ub
        // requests /su?wd=ub.
        Field service = NewMainActivity.class.getDeclaredField("suggestionFetcher");
        service.setAccessible(true);
        Field baseUrl = SearchSuggestionFetcher.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(service.get(main), local + "su?wd=");

        searchInput(main).setText("ub");
        // Suggestions arrive from a background fetch, so the test waits until the second
        // suggestion's text shows up in the search view.
        waitFor(() -> findText(main.searchView, "ubuntu 22.04") != null);
        assertTrue(requests.contains("/su?wd=ub"));
        // The suggestion's row must be visible, not only present in the view tree.
        assertEquals(View.VISIBLE, ((View) findText(main.searchView, "ubuntu 22.04").getParent()).getVisibility());

        // Clicking the first suggestion, ubuntu, must search it on both pages, with the same
        // requests as the process-text case.
        findText(main.searchView, "ubuntu").performClick();
        waitFor(() -> requests.contains("/infolist.php?q=ubuntu&p=1")
                && requests.stream().anyMatch(r -> r.startsWith("/?f=0&") && r.contains("&q=ubuntu&")));
    }

    /** A search without a network only shows the no-network dialog. */
    @Test
    public void searchWithoutNetworkShowsDialogAndSearchesNothing() {
        NewMainActivity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Wi-Fi and mobile are both marked disconnected, so the activity's connectivity check
            // finds no network.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        EditText input = searchInput(main);
        input.setText("ubuntu");
        // Sends the keyboard's search action, the way a typed query is submitted from the bar.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), main.getString(R.string.no_network_content)));
        // No recorded request holds the query, which shows that no source was searched.
        assertFalse(requests.stream().anyMatch(r -> r.contains("ubuntu")));
    }

    /**
     * Sends the intent through SplashActivity, asserts that it forwards to NewMainActivity, then
     * builds the main activity from the forwarded intent so its action and extras reach the main
     * screen.
     */
    private NewMainActivity launch(Intent intent) {
        // The launcher and process-text intents have no component of their own, so the splash
        // class is set on them here.
        intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
    }

    private static EditText searchInput(NewMainActivity main) {
        return (EditText) find(main.searchView, EditText.class, null);
    }

    private static TextView findText(View root, String text) {
        return (TextView) find(root, TextView.class, text);
    }

    /**
     * Depth-first search that returns the first view of the given type whose text equals text, or
     * the first such view at all when text is null. A non-null text is read through a cast to
     * TextView, so it only works with TextView types.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each step moves the main looper's clock on by 50 ms and sleeps 50 ms of real time, so both
     * background network threads and posted main-thread work make progress; 500 ms takes about ten
     * steps.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Polls the condition between 50 ms idle steps and fails after 10 seconds, with every recorded
     * request in the message to show what the app fetched.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; requests: " + requests, System.currentTimeMillis() < end);
            idle(50);
        }
    }
}
