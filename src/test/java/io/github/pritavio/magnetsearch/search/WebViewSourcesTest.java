/*
 * Exercises two WebView-driven sources under Robolectric without any network. The test calls the
 * WebViewClient and the JavaScript bridge that the sources register, in place of real page events.
 * Answers collect in a plain list because every call runs on the test thread.
 */
package io.github.pritavio.magnetsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The WebView sources' error retries and their page bridge before any search. */
@RunWith(RobolectricTestRunner.class)
public class WebViewSourcesTest {
    private final List<Object> answers = new ArrayList<>();
    private final SearchCallback callback = new SearchCallback() {
        public void onCount(int total) {}
        public void onResults(List<SearchResult> list) { answers.add(list); }
        public void onError(String msg) { answers.add(msg); }
    };

    @Test
    public void aliciliRetriesAFailedPageThreeTimesThenReportsTheError() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        new SearchPresenter(webView).search("a b", callback);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each of the first three errors must reload the same first-page URL, with the keyword's
        // space encoded as %20, and report nothing.
        for (int i = 0; i < 3; i++) {
            client.onReceivedError(webView, -2, "fail", "http://alicili.ws/");
            assertEquals("http://alicili.ws/list/a%20b/1-0-0/", shadowOf(webView).getLastLoadedUrl());
        }
        assertTrue(answers.isEmpty());
        // The fourth error ends the retries and must give exactly one error message.
        client.onReceivedError(webView, -2, "fail", "http://alicili.ws/");
        assertEquals(List.of("无法连接服务器，请稍后重试。"), answers);
    }

    @Test
    public void btdiggStartPageBeforeAnySearchIsIgnored() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // Only constructed, never searched; the HTMLOUT bridge must already be registered.
        new BtdiggSearcher(webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        // HTML of a start page with the keyword form, delivered while no search runs, must produce
        // no callback.
        processHtml.invoke(bridge, "<html><form name=\"keyword\"></form></html>");
        assertTrue(answers.isEmpty());
    }
}
