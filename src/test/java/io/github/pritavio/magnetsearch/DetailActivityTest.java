/*
 * Covers DetailActivity for three adapter types, each started with the extras NewMainActivity
 * sends. Type 4 with OkHttp fetches its page from a LocalSite whose url replaces
 * CiliGouSource.baseUrl, renders the parsed detail and offers copy and share actions; a failed
 * fetch shows a toast. Types 1 and 0 load the page in a WebView, which hands its HTML back through
 * the HTMLOUT JavaScript bridge; the test calls that bridge directly. Type 0 also blocks requests
 * to other hosts and gives up after repeated page errors. Tree-walking helpers find rows by the
 * text they show.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;


import io.github.pritavio.magnetsearch.search.LocalSite;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.source.ciligou.CiliGouSource;
import io.github.pritavio.magnetsearchpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567";
    private LocalSite site;
    /**
     * Captured when the test instance is constructed, before any test changes the static field, so
     * tearDown can restore it. Without this, one test's local url would leak into the others.
     */
    private final String savedBaseUrl = CiliGouSource.baseUrl;

    @After
    public void tearDown() {
        CiliGouSource.baseUrl = savedBaseUrl;
        // site stays null in the WebView tests, which never call serve.
        if (site != null) site.close();
    }

    private void serve(int code, String body) throws Exception {
        // Any code other than 200 makes the handler return null for every request;
        // okHttpLoadErrorShowsToast relies on this to make the fetch fail.
        site = new LocalSite(uri -> code == 200 ? body : null);
        CiliGouSource.baseUrl = site.url();
    }

    private static SearchResult result(String detailUrl) {
        SearchResult r = new SearchResult();
        r.name = "Big Movie";
        r.fileSize = "1.2 GB";
        r.recordingTime = "2020-01-02";
        r.popularity = "77";
        r.detailUrl = detailUrl;
        return r;
    }

    // The intent NewMainActivity.openDetailActivity builds
    private static Activity start(SearchResult r, int type, boolean useOkHttp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("SearchResult", r);
        intent.putExtra("SearchAdapter", type);
        intent.putExtra("UseOkHttp", useOkHttp);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Returns the text of every TextView under R.id.detail in tree order, empty strings included.
     */
    private static List<String> shown(Activity a) {
        List<TextView> views = new ArrayList<>();
        collect(a.findViewById(R.id.detail), views);
        List<String> texts = new ArrayList<>();
        for (TextView t : views) texts.add(t.getText().toString());
        return texts;
    }

    private static View row(Activity a, String text) {
        List<TextView> views = new ArrayList<>();
        collect(a.findViewById(R.id.detail), views);
        for (TextView t : views) {
            if (t.getText().toString().equals(text)) {
                // Some rows put the click listener on the label and others on its container, so
                // the label is returned if it has a listener and its parent otherwise.
                return t.hasOnClickListeners() ? t : (View) t.getParent();
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Polls up to 100 times at 100 ms intervals, draining the main looper each round so results
     * posted by background loads are applied. The final assertTrue makes a timeout fail the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void okHttpTypeShowsDetailAndOffersActions() throws Exception {
        serve(200, "<a class=\"Information_magnet\" id=\"down-url\">" + MAGNET + "</a>"
                + "文件数目：<b>2个文件</b><ul  class=\"File_list\">"
                + "<li><div class=\"File_list_info\">a.mkv<div class=\"File_btn\">1 GB</div></li>"
                + "<li><div class=\"File_list_info\">b.srt<div class=\"File_btn\">2 KB</div></li></ul>");
        // Type 4 uses the CiliGou parser, and true makes the activity fetch the page with OkHttp
        // instead of a WebView.
        Activity activity = start(result(CiliGouSource.baseUrl + "information/1"), 4, true);
        // The magnet appears only after the background fetch and parse, so the test waits for it
        // before checking the other texts.
        waitFor(() -> shown(activity).contains(MAGNET));
        List<String> texts = shown(activity);
        // "2" is the file count parsed from the page. The name, size, date and popularity come
        // from the SearchResult itself.
        for (String s : new String[]{"Big Movie", "1.2 GB", "2", "2020-01-02", "77", "a.mkv", "b.srt"}) {
            assertTrue(s + " in " + texts, texts.contains(s));
        }

        // Clicking the magnet row opens a sheet, and idling the looper lets it show.
        row(activity, MAGNET).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = findGrid(sheet.getWindow().getDecorView());
        List<Integer> ids = new ArrayList<>();
        // The copy position is looked up rather than assumed; the ids assertion is what checks the
        // order.
        int copy = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem) {
                ids.add(((MenuItem) item).getItemId());
                if (((MenuItem) item).getItemId() == R.id.action_copy) copy = i;
            }
        }
        assertEquals(List.of(R.id.action_copy, R.id.action_share, R.id.action_other_download, R.id.action_shuo_feng_download), ids);
        grid.performItemClick(null, copy, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MAGNET, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Share is also reachable from the options menu, and the shared text begins with the
        // magnet.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(MAGNET));
    }

    private static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    @Test
    public void okHttpLoadErrorShowsToast() throws Exception {
        // The body is never served, because a non-200 code makes every request return null.
        serve(500, "error");
        start(result(CiliGouSource.baseUrl + "information/1"), 4, true);
        waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webViewTypeShowsPageFromHtmloutAndRelatedSearchReturnsKey() {
        // Type 1 loads the detail url straight into the WebView. The shadow only records that url
        // and never fetches it, so the host need not exist.
        String url = "https://www.example-fallall.org/detail/1.html";
        Activity activity = start(result(url), 1, false);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The test calls the bridge as the page's injected script would, passing a page with
        // related searches, a file list and a magnet.
        DetailActivity.HtmlProcessor bridge = (DetailActivity.HtmlProcessor) shadowOf(webView).getJavascriptInterface("HTMLOUT");
        bridge.processHTML("<html><p class=\"dd rsearch\"><a href=\"/s/x\" target=\"_blank\">other film</a></p>"
                + "<div class=\"dd filelist\"><span class=\"filename\">c.mp4</span><span class=\"size\">3 GB</span></div>"
                + "<a href=\"" + MAGNET + "\">" + MAGNET + "</a></html>");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = shown(activity);
        for (String s : new String[]{"Big Movie", "1.2 GB", "2020-01-02", "77", MAGNET, "c.mp4", "other film"}) {
            assertTrue(s + " in " + texts, texts.contains(s));
        }

        // A related-search click finishes the activity with RESULT_OK and puts the clicked text in
        // the result under "key".
        row(activity, "other film").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("other film", shadowOf(activity).getResultIntent().getStringExtra("key"));
    }

    @Test
    public void btdbTypeBlocksAdsParsesPageAndGivesUpAfterErrors() {
        String url = "https://btdb.example/torrent/1.html";
        Activity activity = start(result(url), 0, false);
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A non-null response means the request was intercepted, and null lets the WebView load
        // it. Here a script from another host is intercepted and a stylesheet from the detail host
        // is not.
        assertNotNull(client.shouldInterceptRequest(webView, "https://ads.example/banner.js"));
        assertNull(client.shouldInterceptRequest(webView, "https://btdb.example/style.css"));

        // A page finishing at any other url triggers no extraction. Only the detail url makes the
        // client load the javascript: url that calls the bridge.
        client.onPageFinished(webView, "https://btdb.example/other.html");
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, url);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        ((DetailActivity.HtmlProcessor) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(
                "<table class=\"torrent-file-list\"><td class=\"file-size\">5 MB</td><span class=\"file-name\">d.txt</span></table>");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity).contains("d.txt"));

        // Android 6 and later report a page's error only through the request form of the callback.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "fail"; }
        };
        // The first three main-frame errors leave the detail url as the last load. The fourth
        // shows a dialog whose positive button finishes the activity.
        for (int i = 0; i < 3; i++) client.onReceivedError(webView, page, error);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, page, error);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
