/*
 * Walks one BtdbSearch through a whole session on a Robolectric WebView. The test plays the page
 * lifecycle by calling onPageFinished itself and feeds result HTML through the HTMLOUT bridge,
 * then checks which URL the WebView loads next. Pages are built by item() and page(), which mimic
 * the site's list markup. The sequence covers the rules the search keeps: a search waits for the
 * home page, results are parsed into absolute links, paging stops once the loaded count reaches
 * the total, and a chosen sort stays in later page URLs and later searches.
 */
package io.github.pritavio.magnetsearch.sites.btdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BtdbSearchTest {
    /**
     * A made-up host; every expected URL in the test is built from it.
     */
    private static final String BASE = "http://btdb.test/";
    /**
     * One entry per onResults call, in order, so the last entry is the latest page.
     */
    private final List<List<SearchResult>> pages = new ArrayList<>();

    /**
     * Files, add time and popularity are fixed at 3, 2017-05-01 and 42, the values the assertions
     * expect.
     */
    private static String item(String href, String name, String size, String magnet) {
        return "<li class=\"search-ret-item\"><h2 class=\"item-title\"><a href=\"" + href + "\" title=\"t\">" + name
                + "</a></h2><div class=\"item-meta-info\">"
                + "<span class=\"item-meta-info-title\">Size:</span><span class=\"item-meta-info-value\">" + size + "</span>"
                + "<span class=\"item-meta-info-title\">Files:</span><span class=\"item-meta-info-value\">3</span>"
                + "<span class=\"item-meta-info-title\">Add Time:</span><span class=\"item-meta-info-value\">2017-05-01</span>"
                + "<span class=\"item-meta-info-title\">Popularity:</span><span class=\"item-meta-info-value\">42</span>"
                + "<a class=\"magnet\" href=\"" + magnet + "\" title=\"Magnet\">M</a></div></li>";
    }

    /**
     * count is the displayed total, which may carry a thousands separator, as in "1,203".
     */
    private static String page(String count, String items) {
        return "<html><body><div class=\"search-ret\"><span class=\"search-ret-count\">" + count
                + "</span><ul class=\"search-ret-list\">" + items + "</ul></div></body></html>";
    }

    @Test
    public void searchesParsesAndPagesOn() throws Exception {
        // Set before construction, since the constructor already loads this base URL, as the first
        // assertion checks.
        BtdbSearch.baseUrl = BASE;
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        BtdbSearch search = new BtdbSearch(webView);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        Object bridge = shadow.getJavascriptInterface("HTMLOUT");
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        SearchCallback callback = new SearchCallback() {
            public void onCount(int total) { }
            public void onResults(List<SearchResult> list) { pages.add(list); }
            public void onError(String msg) { }
        };
        assertEquals(BASE, shadow.getLastLoadedUrl());

        // searched while the home page still loads: the load is stopped, home reloads, then the search page
        search.search("ubuntu", callback);
        client.onPageFinished(webView, BASE);
        assertEquals(BASE, shadow.getLastLoadedUrl());
        client.onPageFinished(webView, BASE);
        assertEquals(BASE + "q/ubuntu/", shadow.getLastLoadedUrl());

        // "1,203" must read as 1203, the <b> tags must leave the name, and both the rooted and the
        // relative href must become BASE plus the path.
        processHtml.invoke(bridge, page("1,203", item("/torrent/abc.html", "<b>Ubuntu</b> 16.04", "1.5 GB",
                "magnet:?xt=urn:btih:0123456789012345678901234567890123456789")
                + item("torrent/def.html", "ubuntu server", "700 MB", "magnet:?xt=urn:btih:def")));
        List<SearchResult> first = pages.get(0);
        assertEquals(2, first.size());
        SearchResult r = first.get(0);
        assertEquals("Ubuntu 16.04", r.name);
        assertEquals("1.5 GB", r.fileSize);
        assertEquals("3", r.fileCount);
        assertEquals("2017-05-01", r.recordingTime);
        assertEquals("42", r.popularity);
        assertEquals("magnet:?xt=urn:btih:0123456789012345678901234567890123456789", r.magnetLink);
        assertEquals(BASE + "torrent/abc.html", r.detailUrl);
        assertEquals("ubuntu", r.keyword);
        assertEquals(BASE + "torrent/def.html", first.get(1).detailUrl);

        // 2 of 1203 loaded: the next pages follow
        assertTrue(search.loadNextPage());
        assertEquals(BASE + "q/ubuntu/2", shadow.getLastLoadedUrl());
        assertTrue(search.loadNextPage());
        assertEquals(BASE + "q/ubuntu/3", shadow.getLastLoadedUrl());

        // a sort order reloads the first page with its query and pages on with it
        search.setFilter(2);
        // Sort code 2 maps to sort=size, added as a query after the trailing slash.
        assertEquals(BASE + "q/ubuntu/?sort=size", shadow.getLastLoadedUrl());
        processHtml.invoke(bridge, page("3", item("/torrent/a.html", "a", "1 GB", "magnet:?xt=urn:btih:a")
                + item("/torrent/b.html", "b", "2 GB", "magnet:?xt=urn:btih:b")));
        // With 2 of 3 loaded, one more page is allowed, and it keeps the query.
        assertTrue(search.loadNextPage());
        assertEquals(BASE + "q/ubuntu/2?sort=size", shadow.getLastLoadedUrl());
        processHtml.invoke(bridge, page("3", item("/torrent/c.html", "c", "3 GB", "magnet:?xt=urn:btih:c")));
        // all 3 loaded
        assertFalse(search.loadNextPage());

        // a new search once a page is loaded goes through the home page and keeps the sort order
        search.search("debian", callback);
        assertEquals(BASE, shadow.getLastLoadedUrl());
        // A single home-page finish is enough this time, because the home page was not still
        // loading when this search began.
        client.onPageFinished(webView, BASE);
        assertEquals(BASE + "q/debian/?sort=size", shadow.getLastLoadedUrl());
        // A page without the result list must deliver an empty list; with no total, no next page
        // may follow.
        processHtml.invoke(bridge, "<html><body>No results</body></html>");
        assertEquals(0, pages.get(pages.size() - 1).size());
        assertFalse(search.loadNextPage());

        // a finished search page hands its HTML to HTMLOUT
        client.onPageFinished(webView, BASE + "q/debian/?sort=size");
        // The finished search page is answered with a javascript: URL calling the bridge.
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
    }
}
