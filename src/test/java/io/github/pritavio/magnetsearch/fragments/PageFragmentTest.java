/*
 * Tests PageFragment, a page of search results, hosted in a plain AppCompatActivity and fed by a
 * LocalSite whose handler builds HTML from each request URI. open points one source's static URL
 * field at a fresh site and builds the host. show adds a new page and searches for ubuntu. holder
 * and row scroll the list so a view holder exists before it is read. The holding flag and the held
 * semaphore let a test freeze the site's answers while a sort or category pick settles, so pick
 * can count requests exactly.
 */
package io.github.pritavio.magnetsearch.fragments;

import static io.github.pritavio.magnetsearch.search.LocalSite.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;

import io.github.pritavio.magnetsearch.WebActivity;
import io.github.pritavio.magnetsearch.nyaa.NyaaSource;
import io.github.pritavio.magnetsearch.search.LocalSite;
import io.github.pritavio.magnetsearch.search.SearchEngine;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.viewadapter.SearchResultAdapter;
import io.github.pritavio.magnetsearch.zooqle.ZooqleSource;
import io.github.pritavio.magnetsearchpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

/** A result page (search, sort and category, paging, result actions), searched as NewMainActivity searches it, its source served by a local site. */
@RunWith(RobolectricTestRunner.class)
public class PageFragmentTest {
    /**
     * Argument 1 is the row number, used in the link, the name, a 40-digit zero-padded hash, the
     * size 1.N GiB and the day; argument 2 is the category code, placed in the name. Row 1 of
     * category 0_0 is named Ubuntu 0_0 1, and its hash is 39 zeros followed by 1.
     */
    private static final String NYAA_ROW = "<tr class=\"default\"><td>c</td><td><a href=\"/v/%1$d\" title=\"Ubuntu %2$s %1$d\">x</a></td>"
            + "<td><a href=\"magnet:?xt=urn:btih:%1$040d\">m</a></td><td class=\"text-center\">1.%1$d GiB</td><td class=\"c\">2020-04-%1$02d</td></tr>";
    /**
     * The first argument is the sort code taken from the URI and the second is the row number; %%
     * writes a literal percent sign into the style.
     */
    private static final String ZOOQLE_ROW = "<tr \"><td><a href=\"/u.html\">Ubuntu %s %d</a></td><td><a href=\"magnet:?xt=urn:btih:Z\">m</a></td>"
            + "<td class=\"smaller\" align=\"center\"><div style=\"width:1%%\">1 GB</div></td><td class=\"c\">1 year</td></tr>";
    private LocalSite site;
    private AppCompatActivity host;
    private PageFragment page;
    /**
     * Read on the site's threads, so it is volatile. While it is true, each answer blocks on held
     * until pick releases one permit.
     */
    private volatile boolean holding;
    private final Semaphore held = new Semaphore(0);

    @After
    public void tearDown() {
        if (site != null) site.close();
    }

    /** Nyaa on a local site: page 1 has 20 rows, page 2 five, page 3 none; names carry the category code. */
    private static String nyaa(String uri) {
        // Page 1 builds rows 1 to 20 and any other page builds rows 21 to 25. The regex pulls the
        // value of c from the URI, so c=1_0 gives names such as Ubuntu 1_0 1.
        if (uri.endsWith("p=3")) return "No results found";
        boolean first = uri.endsWith("p=1");
        StringBuilder rows = new StringBuilder();
        for (int i = first ? 1 : 21; i < (first ? 21 : 26); i++) {
            rows.append(String.format(NYAA_ROW, i, uri.replaceAll(".*c=(\\w+)&.*", "$1")));
        }
        return rows.toString();
    }

    private void open(Function<String, String> pages, Class<?> source, String field) throws Exception {
        // Closes any earlier site so only one local server runs per test.
        if (site != null) site.close();
        site = new LocalSite(uri -> {
            if (holding) held.acquireUninterruptibly();
            return pages.apply(uri);
        });
        // Points the source's static field at this site, so the page searches the local server.
        site.repoint(source, field);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void show(SearchEngine source) {
        page = PageFragment.newInstance(source, null);
        // commitNow attaches the fragment synchronously, so its view exists before search is
        // called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.search("ubuntu");
    }

    private View view(int id) {
        return page.getView().findViewById(id);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler_view);
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Scrolling and then idling lays the row out, so findViewHolderForAdapterPosition does not
        // return null for a position that was off screen.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position);
    }

    private SearchResultAdapter.ResultHolder row(int position) {
        return (SearchResultAdapter.ResultHolder) holder(position);
    }

    /**
     * Picks item index of the header's sort or category dialog; the page reloads with it. Its answers are
     * held until the pick has settled: only page 1 may be asked for, and its first row comes first.
     */
    private String pick(int headerView, int index, String first) throws Exception {
        list().scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The sort and category labels sit in the header, which is adapter position 0.
        TextView label = list().getLayoutManager().findViewByPosition(0).findViewById(headerView);
        label.performClick();
        // Requests are counted before the pick, so exactly one new request can be asserted.
        int asked = site.requests.size();
        // From here the site blocks every answer, so the reloaded page 1 cannot arrive and cause a
        // page-2 request before the count is checked.
        holding = true;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Looper time lets the dialog click and the list's next frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's next frames
        waitUntil(() -> site.requests.size() > asked);
        // A 300 ms real-time pause gives any extra request time to arrive before the count is
        // asserted.
        Thread.sleep(300);
        assertEquals(asked + 1, site.requests.size());
        holding = false;
        // One permit lets the single held answer through.
        held.release();
        // the first row may still be the loading footer
        waitUntil(() -> rows() > 1 && holder(1) instanceof SearchResultAdapter.ResultHolder);
        // Row 0 is the header, so row 1 is the first result of the reloaded page.
        assertEquals(first, row(1).nameView.getText().toString());
        return label.getText().toString();
    }

    @Test
    public void searchListsRowsAndAnErrorOffersRetry() throws Exception {
        // The first request gets null, which the test expects to bring up the retry button; the
        // retried search gets page 1.
        open(uri -> site.requests.size() == 1 ? null : nyaa(uri), NyaaSource.class, "SEARCH_URL_FORMAT");
        show(new NyaaSource());
        View retry = view(R.id.btn_retry);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        // 21 items: the header plus 20 results.
        waitUntil(() -> rows() == 21);
        assertEquals(View.GONE, retry.getVisibility());
        SearchResultAdapter.ResultHolder holder = row(1);
        Spanned name = (Spanned) holder.nameView.getText();
        assertEquals("Ubuntu 0_0 1", name.toString());
        // The test expects the query word to be colored red within the name.
        ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, span.getForegroundColor());
        assertEquals("Ubuntu", name.subSequence(name.getSpanStart(span), name.getSpanEnd(span)).toString());
        // The detail text combines the date and the size cells of row 1.
        assertEquals("收录时间: 2020-04-01 大小: 1.1 GiB", holder.detailView.getText().toString());
    }

    @Test
    public void needAuthOpensTheSiteAndSearchesAgainOnReturn() throws Exception {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebView web = new WebView(host);
        show(new BtdiggSearcher(web));
        // The source registers a JavaScript interface named HTMLOUT on the WebView. Calling its
        // processHTML by reflection feeds the source a page as if the WebView had loaded it, here
        // one the test expects to need authorization.
        Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, "<html><title>百度云加速</title></html>");
        View auth = view(R.id.btn_auth);
        waitUntil(() -> auth.getVisibility() == View.VISIBLE);
        // Once authorization is needed, the progress bar is hidden.
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());

        auth.performClick();
        // The auth button starts WebActivity for a result, and that activity is built from the
        // recorded intent.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        WebActivity site = Robolectric.buildActivity(WebActivity.class, request).setup().get();
        assertEquals(BtdiggSearcher.baseUrl, shadowOf((WebView) site.findViewById(R.id.web_view)).getLastLoadedUrl());
        site.onBackPressed();
        ShadowActivity shadowSite = shadowOf(site);
        assertTrue(site.isFinishing());
        // Back finishes WebActivity, and its result code and intent are handed to the host the way
        // a real return would deliver them.
        shadowOf(host).receiveResult(request, shadowSite.getResultCode(), shadowSite.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // After the return the page is loading again and the auth button is hidden.
        assertEquals(View.VISIBLE, view(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, auth.getVisibility());
    }

    @Test
    public void sortAndCategoryDialogsReloadThePage() throws Exception {
        // Only page 1 has a row, named after the sort code taken from the URI; every other page
        // returns text with no table.
        open(uri -> uri.contains("pg=1&") ? "<table class=\"table table-condensed table-torrents\">"
                + String.format(ZOOQLE_ROW, uri.replaceAll(".*&s=(\\w+)&.*", "$1"), 1) + "</table>" : "none", ZooqleSource.class, "SEARCH_URL_FORMAT");
        show(new ZooqleSource());
        waitUntil(() -> rows() == 2 && site.requests.size() == 2); // one row fills no screen: page 2 is asked for at once
        // Picking index 2 must reload with the sort code that names the first row Ubuntu sz 1, and
        // must change the header label.
        assertEquals("排序：大小", pick(R.id.sort_view, 2, "Ubuntu sz 1"));
        waitUntil(() -> site.requests.size() == 4); // the reloaded page 1 fills no screen either

        open(PageFragmentTest::nyaa, NyaaSource.class, "SEARCH_URL_FORMAT");
        show(new NyaaSource());
        waitUntil(() -> rows() == 21);
        // Index 2 of the category dialog must reload with category 1_0, which the first row's name
        // shows.
        assertEquals("动画", pick(R.id.category_view, 2, "Ubuntu 1_0 1"));
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilAnEmptyOne() throws Exception {
        // a next page is answered only once the page has put up its loading footer, as on a real network
        Semaphore gate = new Semaphore(0);
        open(uri -> {
            // Any page other than 1 blocks until the test releases one permit.
            if (!uri.endsWith("p=1")) gate.acquireUninterruptibly();
            return nyaa(uri);
        }, NyaaSource.class, "SEARCH_URL_FORMAT");
        show(new NyaaSource());
        waitUntil(() -> rows() == 21);
        SearchResultAdapter adapter = (SearchResultAdapter) list().getAdapter();
        // Scrolling far past the end triggers the load of the next page.
        list().scrollBy(0, 100000);
        waitUntil(() -> adapter.getFooterView() != null);
        gate.release();
        waitUntil(() -> rows() == 27); // header, 25 results, loading footer
        // Position 25 is the last result of page 2.
        assertEquals("Ubuntu 0_0 25", row(25).nameView.getText().toString());
        // The current footer is kept so the test can wait for a new one, which shows that page 3
        // has been requested.
        View footer = adapter.getFooterView();
        list().scrollBy(0, 100000);
        waitUntil(() -> adapter.getFooterView() != footer);
        gate.release();
        waitUntil(() -> rows() == 26); // page 3 is empty: the footer goes
        // Scrolling up and down again after the empty page must not request more: three requests
        // in all, one per page.
        list().scrollBy(0, -100);
        list().scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, site.requests.size());
    }

    @Test
    public void tappingAResultShowsTheSheetAndCopyTakesTheMagnetLink() throws Exception {
        open(PageFragmentTest::nyaa, NyaaSource.class, "SEARCH_URL_FORMAT");
        // %040d with 1 gives the same hash that row 1 carries, so this is row 1's magnet link.
        String magnet = String.format("magnet:?xt=urn:btih:%040d", 1);
        // Registers an app that views this magnet URI, so a viewer for the link resolves in the
        // test package manager.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.bt";
        app.nonLocalizedLabel = "BT";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)), app);
        show(new NyaaSource());
        waitUntil(() -> rows() == 21);
        row(1).itemView.performClick();
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        Menu menu = sheet.getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
        // The sheet's menu must hold these four actions in this order.
        assertEquals(List.of(R.id.action_copy, R.id.action_share, R.id.action_other_download, R.id.action_shuo_feng_download), ids);

        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // The sheet lays its items out in a grid, so the copy item is found by id and clicked
        // through the grid as a tap would.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof MenuItem item && item.getItemId() == R.id.action_copy) {
                grid.performItemClick(null, i, i);
            }
        }
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must now hold row 1's full magnet link.
        assertEquals(magnet, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
