/*
 * Searches a torrent site by driving a WebView instead of issuing HTTP requests. The constructor
 * enables JavaScript, installs a WebViewClient and a JavaScript bridge named HTMLOUT, and loads
 * the home page. search loads the home page with pendingLoad set, or, if no page has finished yet,
 * stops loading so that onPageFinished restarts from the home page. Once the home page finishes,
 * onPageFinished opens the query URL. When a "/q/" page finishes, it injects script that passes
 * the page HTML back to HtmlBridge.processHTML, which parses it and hands the items to the
 * callback. loadedCount and pageLimit then decide whether loadNextPage rewrites the current URL
 * into the next page's URL.
 */
package io.github.pritavio.magnetsearch.sites.btdb;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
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

public class BtdbSearch implements SearchEngine, ResultFilter {
    public static String siteName = "BTDB";
    /**
     * The default ends in "/", and query URLs append "q/..." directly to it. isSiteReachable may
     * replace it with a redirected address, and onPageFinished compares the loaded URL against it
     * exactly.
     */
    public static String baseUrl = "https://btdb.to/";
    private String keyword;
    private String sortQuery = "";
    private SearchCallback callback;
    private WebView webView;
    /**
     * loadedCount is the number of items received across all pages of the current query; pageLimit
     * is the total the site states. Both are reset by search and setFilter.
     */
    private int loadedCount;
    private int pageLimit;
    /**
     * pendingLoad marks a home-page load that is the first step of a search. pageLoaded is set
     * once any page finishes or HTML arrives. stopped marks a search that interrupted a load still
     * in progress.
     */
    private boolean pendingLoad;
    private boolean pageLoaded;
    private boolean stopped;
    private static final String logTag = "BtdbSearch";

    public BtdbSearch(WebView webView) {
        this.webView = webView;
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                Log.d(logTag, "onPageFinished url: " + url);

                // 首页加载完成后打开搜索页
                if (pendingLoad && keyword != null && baseUrl.equals(view.getUrl())) {
                    pendingLoad = false;
                    BtdbSearch.this.webView.loadUrl(baseUrl + "q/" + Uri.encode(keyword) + "/" + sortQuery);
                }

                // After stopLoading, the next finished page restarts the search from the home page
                // with pendingLoad set, so the query is opened once that load finishes.
                if (stopped) {
                    stopped = false;
                    pendingLoad = true;
                    BtdbSearch.this.webView.loadUrl(baseUrl);
                }

                if (view.getUrl() != null && url.contains("/q/")) {
                    // Rebuilds the document by wrapping the root element's innerHTML in html tags
                    // and calls the bridge registered as HTMLOUT.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(logTag, "ERROR: " + description);
                if (callback != null) {
                    // Every load error sends the same fixed message to the callback, whatever
                    // failed.
                    callback.onError("无法连接服务器，请尝试其他搜索源。");
                }
            }
        });
        // The name must match the window.HTMLOUT object used by the injected script.
        this.webView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
        this.webView.loadUrl(baseUrl);
    }

    class HtmlBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            Log.d(logTag, "processHTML");
            pageLoaded = true;
            List<SearchResult> results = parseResults(html);
            loadedCount += results.size();
            if (callback != null) {
                callback.onResults(results);
            }
        }
    }

    /**
     * pageLimit takes the result count the page states, 0 when it states none, so paging goes on
     * only while fewer results than that have been loaded.
     */
    protected List<SearchResult> parseResults(String html) {
        List<SearchResult> results = new ArrayList<>();
        String countPrefix = "<span class=\"search-ret-count\">";
        // Example: a count span holding " 1,234 " yields pageLimit 1234.
        int start = html.indexOf(countPrefix);
        pageLimit = 0;
        if (start >= 0) {
            start += countPrefix.length();
            String countStr = html.substring(start, html.indexOf("</span>", start)).replace(",", "").trim();
            if (countStr.length() > 0) {
                pageLimit = Integer.parseInt(countStr);
            }
        }

        String itemPrefix = "<li class=\"search-ret-item\">";
        start = html.indexOf(itemPrefix);
        // Each item runs from just after its marker to the next marker, or to the end of the page
        // for the last one. When no marker follows, end is -1, which ends the loop.
        while (start >= 0) {
            start += itemPrefix.length();
            int end = html.indexOf(itemPrefix, start);
            String item;
            if (end >= 0) {
                item = html.substring(start, end);
            } else {
                item = html.substring(start);
            }
            results.add(parseItem(item));
            start = end;
        }
        return results;
    }

    /**
     * The meta values come in the page's order: size, file count, added time, popularity.
     */
    protected SearchResult parseItem(String item) {
        SearchResult result = new SearchResult();
        // The first href in the item is the detail link, and the name is the anchor text after its
        // ">" with bold tags removed.
        int startPos = item.indexOf("href=\"") + "href=\"".length();
        int endPos = item.indexOf("\"", startPos);
        String href = item.substring(startPos, endPos);

        startPos = item.indexOf(">", endPos) + 1;
        endPos = item.indexOf("</a>", startPos);
        String name = item.substring(startPos, endPos).replaceAll("<b>", "").replaceAll("</b>", "").trim();

        String valuePrefix = "<span class=\"item-meta-info-value\">";
        String[] values = new String[4];
        for (int i = 0; i < values.length; i++) {
            // Each search starts at the previous endPos, so the four values are read in order.
            startPos = item.indexOf(valuePrefix, endPos) + valuePrefix.length();
            endPos = item.indexOf("</span>", startPos);
            values[i] = item.substring(startPos, endPos).trim();
        }

        // Takes the first quoted attribute value starting with "magnet:?" and drops the
        // surrounding quotes.
        startPos = item.indexOf("\"magnet:?");
        if (startPos >= 0) {
            result.magnetLink = item.substring(startPos + 1, item.indexOf("\"", startPos + 1));
        }

        result.keyword = keyword;
        result.name = name;
        result.fileSize = values[0];
        result.fileCount = values[1];
        result.recordingTime = values[2];
        result.popularity = values[3];
        if (href.startsWith("/")) {
            href = href.substring(1);
        }
        result.detailUrl = baseUrl + href;
        return result;
    }

    /**
     * For each file-size cell, takes the next file-name span after it. A repeated name is skipped
     * with its size, so files and fileSizes line up by index.
     */
    public static void parseFileList(String source, SearchResult result) {
        Log.d(logTag, source);
        String tableMarker = "<table class=\"torrent-file-list\">";
        int start = source.indexOf(tableMarker);
        // Without the table nothing is added. The lists are created only when a size cell is
        // found, so they otherwise keep their previous value, possibly null.
        if (start >= 0) {
            start += tableMarker.length();
            int end = source.indexOf("</table>", start);
            String tableString = source.substring(start, end);
            String findPrefix = "<td class=\"file-size\">";
            int toStart = tableString.indexOf(findPrefix);
            Log.d(logTag, tableString);
            while (toStart >= 0) {
                String findSubfix = "</td>";
                // Example: '<td class="file-size">1.2 GB</td>' gives fileSize "1.2 GB"; the string
                // is then cut past "</td>" before the name is searched.
                String fileSize = tableString.substring(toStart + findPrefix.length(), tableString.indexOf(findSubfix, toStart));
                tableString = tableString.substring(tableString.indexOf(findSubfix) + findSubfix.length());
                findPrefix = "<span class=\"file-name\">";
                findSubfix = "</span>";
                String fileName = tableString.substring(tableString.indexOf(findPrefix) + findPrefix.length(), tableString.indexOf(findSubfix, tableString.indexOf(findPrefix))).trim();
                tableString = tableString.substring(tableString.indexOf(findSubfix) + findSubfix.length());
                findPrefix = "<td class=\"file-size\">";
                toStart = tableString.indexOf(findPrefix);
                Log.d(logTag, "name: " + fileName + " size: " + fileSize);
                Log.d(logTag, "toStart " + toStart);
                Log.d(logTag, tableString);

                if (result.files == null) {
                    result.files = new ArrayList<>();
                }
                if (result.fileSizes == null) {
                    result.fileSizes = new ArrayList<>();
                }

                // contains compares names by equals, so only the first size seen for a name is
                // kept.
                if (!result.files.contains(fileName)) {
                    result.files.add(fileName);
                    result.fileSizes.add(fileSize);
                }
            }
        }
    }

    public static boolean isSiteReachable() {
        URL url = null;
        try {
            Log.d(logTag, "check btdb");
            // Blocks on the network; any exception is printed and false is returned. On a 200
            // response the final URL after redirects becomes baseUrl.
            url = new URL(baseUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(2000);
            Log.d(logTag, "btdb response code = " + conn.getResponseCode());
            Log.d(logTag, "btdb url = " + conn.getURL().toString());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                baseUrl = conn.getURL().toString();
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setFilter(int filter) {
        // Filter 3 and any other unlisted value leave sortQuery unchanged. The first page of the
        // current keyword is then reloaded and the counters reset.
        if (filter == 0) {
            // default order
            sortQuery = "";
        } else if (filter == 1) {
            // time
            sortQuery = "?sort=time";
        } else if (filter == 2) {
            // size
            sortQuery = "?sort=size";
        } else if (filter == 4) {
            // popular
            sortQuery = "?sort=popular";
        }
        String nextURL = baseUrl + "q/" + Uri.encode(keyword) + "/" + sortQuery;
        Log.d(logTag, "nextURL " + nextURL);
        loadedCount = 0;
        pageLimit = 0;
        webView.loadUrl(nextURL);
    }

    @Override
    public void search(String keyword, SearchCallback callback) {
        this.keyword = keyword;
        this.callback = callback;
        loadedCount = 0;
        pageLimit = 0;
        // If no page has finished yet, the current load is stopped and onPageFinished restarts
        // from the home page; otherwise the home page is loaded now and opens the query when it
        // finishes.
        if (!pageLoaded) {
            Log.d(logTag, "中断加载");
            stopped = true;
            webView.stopLoading();
        } else {
            pendingLoad = true;
            webView.loadUrl(baseUrl);
        }
    }

    @Override
    public boolean matches(int filter) {
        return true;
    }

    @Override
    public boolean loadNextPage() {
        Log.d(logTag, "load next");
        // Matches any URL containing the letter "q", not only query pages. Paging continues while
        // fewer items than the stated total have arrived.
        if (this.webView.getUrl().toLowerCase().contains("q")) {
            Log.d(logTag, "mGetCount " + loadedCount  + " url " + this.webView.getUrl());
            if (loadedCount < pageLimit) {

                String[] temp = this.webView.getUrl().split("/");
                String lastFragment = temp[temp.length-1];
                int page = 0;
                if (temp.length < 6) {
                    // 只有一页，直接加2
                    temp[temp.length - 1] += "/" + 2;
                }
                else {
                    String[] clean = lastFragment.split("[?]");
                    if (clean.length == 2)
                    {
                        lastFragment = clean[0];
                    }
                    if (TextUtils.isEmpty(lastFragment) || lastFragment.startsWith("?")) {
                        page = 2;
                    } else {
                        page = Integer.parseInt(lastFragment);
                        page++;
                    }
                    temp[temp.length-1] = page + sortQuery;
                }
                String nextURL = "";
                for (String frag : temp) {
                    nextURL += frag;
                    // Compares references with the last element, so the slash is left off after
                    // the final fragment only.
                    if (frag != temp[temp.length-1]) {
                        nextURL += "/";
                    }
                }
                Log.d(logTag,"page number:" + lastFragment);
                Log.d(logTag,"next url: " + nextURL);

                this.webView.loadUrl(nextURL);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasDetailPage() {
        return false;
    }

    @Override
    public boolean isReachable() {
        return isSiteReachable();
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getSiteName() {
        return siteName;
    }
}
