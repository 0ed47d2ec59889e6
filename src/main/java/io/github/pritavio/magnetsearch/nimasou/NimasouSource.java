/*
 * Searches a torrent site by driving an Android WebView. The constructor loads the site's home
 * page. search and setFilter build a listing URL from the keyword, sort code and page number.
 * Every finished page load injects JavaScript that hands the document's HTML back through the
 * HTMLOUT bridge. parseResults cuts that HTML into per-item slices, parseItem pulls fields from
 * each slice, and the results go to the callback. The pageLoaded and pendingLoad flags let a
 * search issued before the first load finishes stop that load and replay the listing URL from
 * onPageFinished.
 */
package io.github.pritavio.magnetsearch.nimasou;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.pritavio.magnetsearch.search.ResultFilter;
import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchEngine;
import io.github.pritavio.magnetsearch.search.SearchResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NimasouSource implements SearchEngine, ResultFilter {
    private static final String TAG = "NimasouSource";
    public static String sourceName = "NIMASOU";
    public static String baseUrl = "http://www.nms333.com/";
    /**
     * Maps the sort code held in sortType to the path segment used in listing URLs; only codes 1,
     * 2 and 4 have entries.
     */
    private static SparseArray<String> sortOrders = new SparseArray<>();

    static {
        sortOrders.put(1, "first-asc");
        sortOrders.put(2, "size-desc");
        sortOrders.put(4, "hot-desc");
    }


    private WebView webView;
    // 关键字
    private String keyword;
    // 完整翻页链接
    private String pageUrl;
    // 排序方式
    private int sortType = 1;
    // 页数
    private int page = 1;
    // 总共搜索到的结果
    private int resultCount = 0;
    private int itemOffset = 0;
    /**
     * Becomes true once any page finishes loading and is never cleared here; until then, search
     * and setFilter defer their load instead of starting it.
     */
    private boolean pageLoaded;
    private boolean loadingPage;
    private SearchCallback listener;
    // 是否搜索到了结果
    private boolean hasResults;
    /**
     * Set when a search or sort change arrives before the first page has finished; onPageFinished
     * consumes it once and loads pageUrl.
     */
    private boolean pendingLoad;

    /**
     * Replaces the WebView's chrome client and view client, so any clients set on it earlier no
     * longer receive events. The closing loadUrl of baseUrl is what eventually sets pageLoaded.
     */
    public NimasouSource(WebView webView) {
        this.webView = webView;
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "progress " + newProgress);
                if (listener != null) {
                    // Load progress from 0 to 100 is passed through onCount, not a count of
                    // results.
                    listener.onCount(newProgress);
                }
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                Log.d(TAG, "onPageFinished url: " + url);
                // A queued listing load is started here, but the code below still runs for the
                // page that just finished. When the listing page itself finishes, this callback
                // runs again for it.
                if (pendingLoad) {
                    pendingLoad = false;
                    loadingPage = true;
                    NimasouSource.this.webView.loadUrl(pageUrl);
                }

                // 把整页HTML交给 HTMLOUT.processHTML 解析
                if (view.getUrl() != null) {
                    // Runs in the page and passes the root element's inner HTML, rewrapped in html
                    // tags, to ResultBridge.processHTML. This happens after every finished load,
                    // the home page included.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "ERROR: " + description);
            if (listener != null) {
                // Every load error is reported with the same fixed message, which asks the user to
                // try another search source.
                listener.onError("无法连接服务器，请尝试其他搜索源。");
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The lowercased copy is used both for the host check and for the default handling
            // below.
            String sourceUrl = url.toLowerCase();
            Log.d(TAG, "url: " + sourceUrl);
            if (!isAllowedUrl(sourceUrl)) {
                Log.d(TAG, "屏蔽广告url " + sourceUrl);
                // An empty response with a null MIME type, encoding and stream stops the WebView
                // from fetching anything outside nms333, such as ads.
                return new WebResourceResponse(null, null, null);
            }
            return super.shouldInterceptRequest(view, sourceUrl);
        }
    });
    // The name HTMLOUT must match the window.HTMLOUT object called by the injected script.
    this.webView.addJavascriptInterface(new ResultBridge(),"HTMLOUT");
        this.webView.loadUrl(baseUrl);
}

    /**
     * Blocking network call, so it cannot run on the main thread. On HTTP 200 it overwrites the
     * static baseUrl, shared by all instances, with the final URL after redirects. Any other
     * status code or an IOException returns false.
     */
    public static boolean checkAvailable() {
        try {
            Log.d(TAG, "check Nimasou");
            URL url = new URL(baseUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(2000);
            Log.d(TAG, "Nimasou response code = " + connection.getResponseCode());
            Log.d(TAG, "Nimasou url = " + connection.getURL().toString());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                baseUrl = connection.getURL().toString();
                return true;
            } else
                return false;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Plain substring test on the whole URL, so any URL containing nms333 anywhere passes.
     */
    private boolean isAllowedUrl(String url) {
        if (url.contains("nms333")) {
            return true;
        }
        return false;
    }

    /**
     * Works on one item slice from parseResults. Name and magnet stay unset when their patterns
     * are not found, and the three tail fields then stay "unknown".
     */
    protected SearchResult parseItem(String html) {
        SearchResult result = new SearchResult();
        result.keyword = keyword;
        Pattern namePat = Pattern.compile("<a class=\"title\"[^>]*>(.*?)</a>");
        Matcher nameMat = namePat.matcher(html);
        if (nameMat.find() && nameMat.groupCount() > 0) {
            String name = nameMat.group(1);
            // Removes the highlight spans wrapped around the matched keyword, and all double
            // quotes.
            name = name.replace("<span class=\"highlight\">", "").replace("</span>", "").replace("\"", "");
            Log.d(TAG, "name " + name);
            result.name = name;
        }

        result.recordingTime = "unknown";
        result.popularity = "unknown";
        result.fileSize = "unknown";
        // The greedy [\s\S]* runs to the last </div> in the slice, so the group can span several
        // lines.
        Pattern tailPat = Pattern.compile("<div class=\"tail\">([\\s\\S]*)</div>");
        Matcher tailMat = tailPat.matcher(html);
        if (tailMat.find() && tailMat.groupCount() > 0) {
            Log.d(TAG, "tail " + tailMat.group(1));
            // Only the second line of the tail is used, split on single spaces. For example,
            // tokens [a, t, b, c, 1.2, GB, d, 35] give recordingTime "t", fileSize "1.2GB" and
            // popularity "35". Each field needs enough tokens to reach its fixed position.
            String[] tailString = tailMat.group(1).split("\n");
            if (tailString.length > 1) {
                String[] tailInfos = tailString[1].split(" ");
                if (tailInfos.length > 1) {
                    result.recordingTime = tailInfos[1];
                }

                if (tailInfos.length > 5) {
                    result.fileSize = tailInfos[4] + tailInfos[5];
                }

                if (tailInfos.length > 7) {
                    result.popularity = tailInfos[7];
                }
            }
        }

        // The first nofollow anchor in the slice is taken as the magnet link.
        Pattern magnetPat = Pattern.compile("<a rel=\"nofollow\"[^>]*>(.*?)</a>");
        Matcher magnetMat = magnetPat.matcher(html);
        if (magnetMat.find()) {
            String magnetAnchor = magnetMat.group();
            if (magnetAnchor.indexOf("href=\"") >= 0 && magnetAnchor.indexOf("\">") >= 0) {
                // The 6 skips the characters href=" so the substring starts at the link itself.
                int startIndex = magnetAnchor.indexOf("href=\"") + 6;
                int endIndex = magnetAnchor.indexOf("\">", startIndex);
                String magnet = magnetAnchor.substring(startIndex, endIndex);
                result.magnetLink = magnet;
                Log.d(TAG, "magnet " + magnet);
            }
        }
        return result;
    }

    @Override
    public void setFilter(int sort) {
        this.sortType = sort;
        this.resultCount = 0;
        this.itemOffset = 0;
        this.page = 1;
        this.pageUrl = String.format("http://www.nms333.com/l/%s-%s-%d", Uri.encode(this.keyword), sortOrders.get(sortType), page);
        // While the home page is still loading, it is stopped and onPageFinished starts the
        // listing load; otherwise the listing loads now.
        if (!pageLoaded) {
            Log.d(TAG, "中断加载");
            pendingLoad = true;
            webView.stopLoading();
        } else {
            loadingPage = true;
            webView.loadUrl(pageUrl);
        }
    }

    @Override
    public void search(String keyword, SearchCallback listener) {
        this.keyword = keyword;
        this.listener = listener;
        this.resultCount = 0;
        this.itemOffset = 0;
        this.page = 1;
        this.hasResults = false;
        this.pageUrl = String.format("http://www.nms333.com/l/%s-%s-%d", Uri.encode(this.keyword), sortOrders.get(sortType), page);
        if (!pageLoaded) {
            Log.d(TAG, "中断加载");
            pendingLoad = true;
            webView.stopLoading();
        } else {
            loadingPage = true;
            webView.loadUrl(pageUrl);
        }
    }

    /**
     * processHTML is called from JavaScript on a WebView background thread, so listener callbacks
     * come from that thread, not the main thread.
     */
    class ResultBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            Log.d(TAG, "processHTML");
            for (String line : html.split("\n")) {
                Log.e("result", line);
            }

            List<SearchResult> result = parseResults(html);
            // resultCount totals results across all pages since the last search or setFilter.
            resultCount += result.size();
            if (listener != null) {
                listener.onResults(result);
            }
        }
    }

    /**
     * A page with no x-item cell counts as empty and clears hasResults, which stops loadNextPage.
     * Otherwise scanning starts at the first x-item after the results table. Each slice runs from
     * just after one x-item opening tag to the next, and the last one runs to the end. Three
     * x-item cells give three slices.
     */
    protected List<SearchResult> parseResults(String html) {
        List<SearchResult> results = new ArrayList<>();
        if (!html.contains("<td class=\"x-item\">")) {
            hasResults = false;
            Log.e(TAG, "没有相关资源");
            return results;
        }
        hasResults = true;
        int sIndex = html.indexOf("<table class=\"table\">");
        int eIndex = html.indexOf("<td class=\"x-item\">", sIndex + "<table class=\"table\">".length());
        while (eIndex >= 0) {
            html = html.substring(eIndex + "<td class=\"x-item\">".length());
            int ss = html.indexOf("<td class=\"x-item\">");
            String sub = null;
            if (ss >= 0) {
                sub = html.substring(0, ss);
                Log.d("sub: ", sub);
            } else {
                sub = html.substring(0);
            }

            SearchResult result = parseItem(sub);
            results.add(result);

            eIndex = ss;
        }
        return results;
    }

    @Override
    public boolean matches(int filter) {
        if (filter != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean loadNextPage() {
        Log.d(TAG, "load next");
        // 是否加载新的页面？
        if (hasResults) {
            page += 1;
            String pageUrl = String.format("http://www.nms333.com/l/%s-%s-%d", Uri.encode(this.keyword), sortOrders.get(sortType), page);
            webView.loadUrl(pageUrl);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasDetailPage() {
        return false;
    }

    @Override
    public boolean isReachable() {
        return checkAvailable();
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getSiteName() {
        return sourceName;
    }
}
