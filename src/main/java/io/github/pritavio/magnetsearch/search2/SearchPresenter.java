/*
 * Drives a torrent search site through a WebView, scraping its HTML pages into SearchResult lists
 * for a SearchCallback. A search either loads a list URL directly or fills and submits the home
 * page form. onPageFinished then injects JavaScript that passes the whole document back to
 * ResultBridge, which parses items and reports them. The form's POST is replayed through OkHttp so
 * the final redirected URL lands in lastUrl. Sorting, category changes and paging all rewrite the
 * last path segment of that list URL, which has the form page-sort-category.
 */
package io.github.pritavio.magnetsearch.search2;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.pritavio.magnetsearch.search.CategorySelector;
import io.github.pritavio.magnetsearch.search.ResultFilter;
import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchCategory;
import io.github.pritavio.magnetsearch.search.SearchEngine;
import io.github.pritavio.magnetsearch.search.SearchResult;

import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.utils.WebViewCookieJar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the engine, category selector and result filter for one site, so one instance carries
 * the whole search state for its WebView.
 */
public class SearchPresenter implements CategorySelector, SearchEngine, ResultFilter {
    private static final String TAG = "SearchPresenter";
    /**
     * Static and mutable: checkSiteReachable replaces baseUrl with the address reached after
     * redirects, and every instance then sees the new value.
     */
    public static String siteName = "ALICILI";
    public static String baseUrl = "http://aliciliba.ws/";
    private WebView webView;
    private String keyword;
    private int sortBy = 0;
    private int page = 0;
    /**
     * Items reported since the last search, filter or category change; loadNextPage compares it
     * with totalResults to decide whether another page exists.
     */
    private int loadedCount;
    /**
     * Total match count parsed from the list page; it stays 0 until a page with a count is parsed,
     * so loadNextPage refuses to page before that.
     */
    private int totalResults;
    private int errorCount;
    private SearchCallback listener;
    /**
     * False while a form submission is in flight; set again by onPageFinished, onReceivedError or
     * the JavaScript bridge. search() uses it to decide between loading directly and interrupting
     * the current load first.
     */
    private boolean pageLoaded;
    private SearchCategory category = SearchCategory.ALL;
    /**
     * Final URL of the last intercepted POST. It is the fallback list URL for sorting and paging
     * once the WebView has moved to another page.
     */
    private String lastUrl;
    /**
     * When set, the next finish of the home page submits the keyword form.
     */
    private boolean pendingSearch;
    /**
     * Set when a search interrupts a load; the next onPageFinished turns it into a pendingSearch
     * and reloads the home page.
     */
    private boolean reloadPending;
    /**
     * Its cookie jar is a WebViewCookieJar, and it is used only to replay form POSTs from
     * shouldInterceptRequest.
     */
    private OkHttpClient httpClient;
    private SearchCategory[] categories = new SearchCategory[]{
            SearchCategory.ALL, SearchCategory.MOVIE, SearchCategory.MUSIC,
            SearchCategory.PICTURE, SearchCategory.BOOK, SearchCategory.SOFTWARE };
    /**
     * Site-specific codes written into the third dash-separated part of list URLs by
     * buildSortedUrl; the instance initializer below fills the map for every entry in categories.
     */
    private Map<SearchCategory, String> categoryCodes = new HashMap<>();
    {
        categoryCodes.put(SearchCategory.ALL, "0");
        categoryCodes.put(SearchCategory.MOVIE, "2");
        categoryCodes.put(SearchCategory.MUSIC, "3");
        categoryCodes.put(SearchCategory.PICTURE, "7");
        categoryCodes.put(SearchCategory.BOOK, "4");
        categoryCodes.put(SearchCategory.SOFTWARE, "5");
    }

    /**
     * Exposed to page JavaScript as HTMLOUT. Its method runs on the WebView's JavaScript thread,
     * not the UI thread, and writes shared fields without synchronization.
     */
    class ResultBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            Log.e(TAG, "processHTML");
            String[] lines = html.split("\n");
            for (String line : lines) {
                Log.e("result", line);
            }
            // Marks the page as loaded even when nothing is parsed, so a later search() loads
            // directly instead of interrupting.
            pageLoaded = true;
            // A page holding this marker text is not a result page, so the listener is asked to
            // handle it as NEED_AUTH rather than being given an empty result.
            if (html.contains("百度云加速")) {
                if (listener != null) {
                    listener.onError("NEED_AUTH");
                }
            } else if (keyword != null && html.contains(keyword)) {
                // Reached only when the page mentions the current keyword, so the home page and
                // unrelated pages give no callback. Each parsed page adds its count to loadedCount
                // before the listener sees the batch.
                List<SearchResult> results = parseResults(html);
                loadedCount += results.size();
                if (listener != null) {
                    listener.onResults(results);
                }
            }
        }
    }

    /**
     * Blocking network check with a 2000 ms connect timeout that follows redirects; on Android it
     * cannot run on the main thread.
     */
    public static boolean checkSiteReachable() {
        try {
            Log.d(TAG, "check alicili");
            URL url =  new URL(baseUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(2000);
            Log.d(TAG, "alicili response code = " + conn.getResponseCode());
            // A non-200 code still falls through to return true; only an IOException, a malformed
            // URL or the error marker text in a 200 body gives false.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String content = HttpClient.readStream(conn);
                if (content.contains("内部服务器错误")) {
                    return false;
                }
                // getURL() returns the address after redirects, so later detail URLs and the
                // baseUrl equality check in onPageFinished use the redirected host.
                baseUrl = conn.getURL().toString();
            }
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fills searchResult from a detail page in three independent passes: related search terms, the
     * file list with sizes, and the magnet link. Each list field is created on first use, so it
     * stays null when nothing is found.
     */
    public static void parseDetails(String html, SearchResult searchResult) {
        int startIndex = html.indexOf("<p class=\"dd rsearch\">");
        startIndex += "<p class=\"dd rsearch\">".length();
        int end = html.indexOf("</p>", startIndex);
        // indexOf gives -1 when the marker is missing, and adding the marker length then gives
        // length minus 1, so the comparison with the length tells found from not found.
        String relevantHtml = startIndex >= "<p class=\"dd rsearch\">".length() && end >= 0 ? html.substring(startIndex, end) : "";
        Log.d(TAG, relevantHtml);
        int contentStartIndex = relevantHtml.indexOf("target=\"_blank\">");
        // Each pass takes the text of the next anchor ending in target="_blank">, then cuts the
        // string past its </a>, so the indexOf calls always hit the next anchor.
        while (contentStartIndex >= 0) {
            String keyword = relevantHtml.substring(relevantHtml.indexOf("target=\"_blank\">") + "target=\"_blank\">".length(), relevantHtml.indexOf("</a>"));
            Log.d(TAG, keyword);
            relevantHtml = relevantHtml.substring(relevantHtml.indexOf("</a>") + "</a>".length());
            contentStartIndex = relevantHtml.indexOf("target=\"_blank\">");
            if (!TextUtils.isEmpty(keyword)) {
                if (searchResult.relevantSearches == null) {
                    searchResult.relevantSearches = new ArrayList<>();
                }
                searchResult.relevantSearches.add(keyword);
            }
        }

        // 解析文件列表
        startIndex = html.indexOf("<div class=\"dd filelist\">");
        startIndex += "<div class=\"dd filelist\">".length();
        // Same found test as above. Inside, spans come in pairs: a filename span, then a size
        // span, each cut off after its </span>.
        if (startIndex >= "<div class=\"dd filelist\">".length()) {
            end = html.indexOf("</div>", startIndex);
            String fileListHtml = html.substring(startIndex, end);
            Log.d(TAG, fileListHtml);
            contentStartIndex = fileListHtml.indexOf("<span class=\"filename\">");

            String name;
            String size;
            while (contentStartIndex >= 0) {
                name = fileListHtml.substring(contentStartIndex + "<span class=\"filename\">".length(), fileListHtml.indexOf("</span>"));
                fileListHtml = fileListHtml.substring(fileListHtml.indexOf("</span>") + "</span>".length());
                size = fileListHtml.substring(fileListHtml.indexOf("<span class=\"size\">") + "<span class=\"size\">".length(), fileListHtml.indexOf("</span>"));
                fileListHtml = fileListHtml.substring(fileListHtml.indexOf("</span>") + "</span>".length());
                contentStartIndex = fileListHtml.indexOf("<span class=\"filename\">");
                Log.d(TAG, "name: " + name + " size: " + size);
                if (searchResult.files == null) {
                    searchResult.files = new ArrayList<>();
                }
                if (searchResult.fileSizes == null) {
                    searchResult.fileSizes = new ArrayList<>();
                }
                searchResult.files.add(name);
                searchResult.fileSizes.add(size);
            }
        }

        // 解析磁力链
        startIndex = html.indexOf(">magnet:?");
        end = html.indexOf("</a>", startIndex);
        // The link is the anchor text that starts with magnet:?; substring starts at startIndex
        // plus 1 to drop the '>'. A missing marker gives -1, which fails startIndex >= 0.
        if (startIndex >= 0 && startIndex < end) {
            // For example, ">magnet:?xt=abc</a>" yields "magnet:?xt=abc".
            String magnetLink = html.substring(startIndex + 1, end);
            Log.d(TAG, "magnetLink: " + magnetLink);
            searchResult.magnetLink = magnetLink;
        }
    }

    /**
     * Sets up OkHttp and all WebView hooks, registers the bridge and only then starts loading the
     * home page, so the first onPageFinished already has its handlers in place.
     */
    public SearchPresenter(WebView webView) {
        httpClient = new OkHttpClient.Builder()
                .cookieJar(new WebViewCookieJar())
                .build();
        this.webView = webView;
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Forwards the WebView's 0 to 100 load progress through onCount.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "progress " + newProgress);
                if (listener != null) {
                    listener.onCount(newProgress);
                }
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                Log.d(TAG, "onPageFinished url: " + url);

                // The form is submitted only once the loaded page is exactly baseUrl, because
                // submitKeyword needs the home page's keyword field and first form.
                if (pendingSearch && keyword != null) {
                    if (baseUrl.equals(view.getUrl())) {
                        Log.d(TAG, "New Search!");
                        pendingSearch = false;
                        submitKeyword(keyword);
                    }
                }
                // After search() stopped a load, this reloads the home page with pendingSearch
                // set, so the next finish submits the new keyword.
                if (reloadPending) {
                    reloadPending = false;
                    pendingSearch = true;
                    webView.loadUrl(baseUrl, AppUtils.getDefaultHeaders());
                }

                // List pages and the home page get their full HTML sent through the HTMLOUT
                // bridge, which ends in ResultBridge.processHTML.
                if (url.contains("list") || url.equals(baseUrl)) {
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", AppUtils.getDefaultHeaders());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "ERROR: " + description);
                errorCount++;
                pageLoaded = true;
                // With the count kept across retries, the first three errors each retry the search
                // and the fourth sends the message to the listener.
                if (errorCount > 3) {
                    if (listener != null) {
                        listener.onError("无法连接服务器，请稍后重试。");
                    }
                } else if (keyword != null) {
                    // The retry keeps this search's error count.
                    int errors = errorCount;
                    search(keyword, listener);
                    errorCount = errors;
                }
            }

            // Runs off the UI thread, which is why the OkHttp call below can block synchronously.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d(TAG, "url: " + url);
                // Requests whose URL contains neither substring get an empty response, so the page
                // never receives that content.
                if (!isAllowedUrl(url)) {
                    Log.d(TAG, "屏蔽广告url " + url);
                    return new WebResourceResponse(null, null, null);
                }
                Log.d(TAG, "method: " + request.getMethod());
                // A POST is rebuilt with a single keyword form field taken from the current
                // keyword field, and the WebView's request headers are copied onto it.
                if (request.getMethod().toLowerCase().equals("post")) {
                    FormBody requestBody = new FormBody.Builder()
                            .add("keyword", keyword).build();
                    Request.Builder reqBuilder = HttpClient.newRequestBuilder()
                            .method("POST", requestBody).url(url);
                    for (String key : request.getRequestHeaders().keySet()) {
                        reqBuilder.addHeader(key, request.getRequestHeaders().get(key));
                    }
                    Request req = reqBuilder.build();
                    try {
                        Response response = httpClient.newCall(req).execute();
                        // response.request() is the last request after OkHttp followed redirects,
                        // so lastUrl holds the final list URL that sorting and paging rewrite.
                        lastUrl = response.request().url().toString();
                        InputStream in = response.body().byteStream();
                        return new WebResourceResponse("text/html", "utf-8", in);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // GET requests and every other method keep the WebView's own loading.
                return super.shouldInterceptRequest(view, request);
            }

            // Both overloads reload the target with the default headers and return true, so the
            // WebView never loads a navigation without them.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString(), AppUtils.getDefaultHeaders());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url, AppUtils.getDefaultHeaders());
                return true;
            }
        });
        this.webView.addJavascriptInterface(new ResultBridge(), "HTMLOUT");
        this.webView.loadUrl(baseUrl, AppUtils.getDefaultHeaders());
    }

    /**
     * Fills the first element named keyword and submits the first form on the current page, so the
     * WebView must be showing the home page. The submit's POST is then replayed by
     * shouldInterceptRequest.
     */
    private void submitKeyword(String keyword) {
        // escape the keyword so it stays inside the JavaScript string literal
        String escapedKeyword = keyword.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25")
                .replace("\n", "\\n").replace("\r", "\\r");
        // For example, a keyword of it's becomes it\'s inside the quoted literal.
        webView.loadUrl("javascript:(function(){ document.getElementsByName('keyword')[0].value = '"
                + escapedKeyword + "';})(); ", AppUtils.getDefaultHeaders());
        webView.loadUrl("javascript:(function(){ document.getElementsByTagName('form')[0].submit();})();", AppUtils.getDefaultHeaders());
        // Cleared so a search() made before the result page finishes interrupts the load instead
        // of loading over it.
        pageLoaded = false;
    }

    /**
     * Substring test on the whole URL, so a match anywhere in the string, query included, is
     * allowed.
     */
    private boolean isAllowedUrl(String url) {
        return url.contains("alicili") || url.contains("baidu");
    }

    /**
     * Builds a page-1 list URL with the current sortBy and category code. It falls back to baseUrl
     * when no POST has run yet, and to lastUrl unchanged when the last segment is not three
     * dash-separated parts.
     */
    private String buildSortedUrl() {
        if (lastUrl == null) {
            return baseUrl;
        }
        String[] parts = lastUrl.split("/");
        String[] subParts = parts[parts.length - 1].split("-");
        if (subParts.length != 3) {
            return lastUrl;
        }
        // Continuing the example with sortBy 2 and category ALL (code 0), the last segment becomes
        // 1-2-0.
        subParts[2] = categoryCodes.get(category);
        subParts[1] = String.valueOf(sortBy);
        subParts[0] = String.valueOf(1);
        parts[parts.length - 1] = subParts[0] + "-" + subParts[1] + "-" + subParts[2];
        String newUrl = "";
        for (String part : parts) {
            newUrl += part;
            if (part != parts[parts.length - 1]) {
                newUrl += "/";
            }
        }
        Log.d(TAG, "sortBy:" + sortBy + " category: " + category);
        Log.d(TAG, "new sort url: " + newUrl);
        return newUrl;
    }


    /**
     * Resets the counters because the rebuilt URL starts again at page 1 with a new ordering.
     */
    @Override
    public void setFilter(int filter) {
        this.sortBy = filter;
        String url = buildSortedUrl();
        loadedCount = 0;
        totalResults = 0;
        webView.loadUrl(url, AppUtils.getDefaultHeaders());
    }

    /**
     * Same reset as setFilter; the URL's third part gets the code for the new category.
     */
    @Override
    public void setCategory(SearchCategory category) {
        this.category = category;
        String url = buildSortedUrl();
        loadedCount = 0;
        totalResults = 0;
        webView.loadUrl(url, AppUtils.getDefaultHeaders());
    }

    /**
     * Resets all per-search state and clears lastUrl, so sorting and paging use only URLs from
     * this search.
     */
    @Override
    public void search(String keyword, SearchCallback listener) {
        this.keyword = keyword;
        this.listener = listener;
        loadedCount = 0;
        totalResults = 0;
        errorCount = 0;
        lastUrl = null;
        // When idle, a list URL with the encoded keyword on page 1, sort 0 and category 0 is
        // loaded directly, and pendingSearch is set as well.
        if (pageLoaded) {
            pendingSearch = true;
            webView.loadUrl("http://alicili.ws/list/" + Uri.encode(this.keyword) + "/1-0-0/", AppUtils.getDefaultHeaders());
        } else {
            Log.d(TAG, "中断加载");
            // Stopping a load in progress makes onPageFinished run with reloadPending set, which
            // restarts the search from the home page.
            reloadPending = true;
            webView.stopLoading();
        }
    }

    @Override
    public SearchCategory[] getCategories() {
        return categories;
    }

    @Override
    public SearchCategory getCategory() {
        return category;
    }

    /**
     * Returns an empty list when the page shows any of the listed no-result messages; otherwise it
     * may update totalResults and parses every item block.
     */
    protected List<SearchResult> parseResults(String html) {
        List<SearchResult> results = new ArrayList<>();
        if (html.contains("对不起，系统未搜索到与关键词")
                || html.contains("Nothing Found")
                || html.contains("抱歉，沒有找到與關鍵字")
                || html.contains("ソーリー，キーワード")
                || html.contains("죄송합니다,하지만 아무것도 키워드")
                ) {
            return results;
        }

        // The count is the text between the first parentheses inside the first anchor with class
        // select. For example, text of Movies (25) sets totalResults to 25.
        int beginIndex = html.indexOf("<a class=\"select\"") + "<a class=\"select\"".length();
        int endIndex = html.indexOf("</a>", beginIndex);
        // Same found test as parseDetails: a missing anchor leaves beginIndex at the marker length
        // minus 1.
        if (beginIndex > "<a class=\"select\"".length() && endIndex >= 0) {
            String countHTML = html.substring(beginIndex, endIndex);
            Log.e("countHTML", countHTML);
            int start = countHTML.indexOf("(") + 1;
            int end = countHTML.indexOf(")", start);
            String countStr = countHTML.substring(start, end);
            if (countStr.length() > 0) {
                totalResults = Integer.parseInt(countStr);
                Log.e("记录", totalResults + "");
            }
        }

        // Item scanning starts after the content div. Each item runs from just past one item
        // marker to the next marker, and the last item runs to the end of the page.
        beginIndex = html.indexOf("<dl class=\"item\">", html.indexOf("<div class=\"content\">") + "<div class=\"content\">".length());
        while (beginIndex >= 0) {
            int subEndIndex;
            int subStartIndex = beginIndex + "<dl class=\"item\">".length();
            subEndIndex = html.indexOf("<dl class=\"item\">", subStartIndex);
            String subHTML;
            if (subEndIndex >= 0) {
                subHTML = html.substring(subStartIndex, subEndIndex);
                Log.d("sub: ", subHTML);
            } else {
                subHTML = html.substring(subStartIndex);
            }
            // Passing on the next marker's index, or -1 for the last block, ends the loop after
            // the final item.
            beginIndex = subEndIndex;
            SearchResult searchResult = parseItem(subHTML);
            results.add(searchResult);
        }

        return results;
    }

    /**
     * Reads fields in a fixed order, cutting the string after each one: detail href, anchor name,
     * five bold values, then the magnet href. A block without one of these markers makes substring
     * throw.
     */
    protected SearchResult parseItem(String html) {
        SearchResult result = new SearchResult();
        int beginIndex = html.indexOf("href=\"");
        beginIndex += "href=\"".length();
        int endIndex = html.indexOf("\"", beginIndex);
        String detailUrl = html.substring(beginIndex, endIndex);
        Log.e("detail URL", detailUrl);

        // Cutting after each field makes the next indexOf find the next occurrence rather than the
        // first one again.
        html = html.substring(html.indexOf("\"", beginIndex) + "\"".length());
        beginIndex = html.indexOf("target=\"_blank\">");
        beginIndex += "target=\"_blank\">".length();
        endIndex = html.indexOf("</a>", beginIndex);
        String name = html.substring(beginIndex, endIndex).replaceAll("<b>", "").replaceAll("</b>", "");
        Log.e("name", name);

        html = html.substring(html.indexOf("</a>", beginIndex) + "</a>".length());
        // The five bold values come in order: recording time, file size, file count, speed and
        // popularity.
        beginIndex = html.indexOf("<b>");
        beginIndex += "<b>".length();
        endIndex = html.indexOf("</b>", beginIndex);
        String recordingTime = html.substring(beginIndex, endIndex);
        Log.e("收录时间", recordingTime);

        html = html.substring(html.indexOf("</b>", beginIndex) + "</b>".length());
        beginIndex = html.indexOf("<b>");
        beginIndex += "<b>".length();
        endIndex = html.indexOf("</b>", beginIndex);
        String fileSize = html.substring(beginIndex, endIndex);
        Log.e("文件大小", fileSize);

        html = html.substring(html.indexOf("</b>", beginIndex) + "</b>".length());
        beginIndex = html.indexOf("<b>");
        beginIndex += "<b>".length();
        endIndex = html.indexOf("</b>", beginIndex);
        String fileCount = html.substring(beginIndex, endIndex);
        Log.e("文件数", fileCount);

        html = html.substring(html.indexOf("</b>", beginIndex) + "</b>".length());
        beginIndex = html.indexOf("<b>");
        beginIndex += "<b>".length();
        endIndex = html.indexOf("</b>", beginIndex);
        String speed = html.substring(beginIndex, endIndex);
        Log.e("速度", speed);

        html = html.substring(html.indexOf("</b>", beginIndex) + "</b>".length());
        beginIndex = html.indexOf("<b>");
        beginIndex += "<b>".length();
        endIndex = html.indexOf("</b>", beginIndex);
        String popularity = html.substring(beginIndex, endIndex);
        Log.e("人气", popularity);

        html = html.substring(html.indexOf("</b>", beginIndex) + "</b>".length());
        // The magnet link is the first href after the last bold value, ending at the next quote
        // followed by '>'.
        beginIndex = html.indexOf("href=\"");
        beginIndex += "href=\"".length();
        endIndex = html.indexOf("\">", beginIndex);
        String magnetLink = html.substring(beginIndex, endIndex);
        Log.e("magnet link", magnetLink);

        result.keyword = keyword;
        result.name = name;
        result.magnetLink = magnetLink;
        result.recordingTime = recordingTime;
        result.fileSize = fileSize;
        result.fileCount = fileCount;
        result.speed = speed;
        result.popularity = popularity;
        // The leading slash is dropped so that joining with baseUrl, which as initialised ends in
        // a slash, gives a single slash.
        if (detailUrl.startsWith("/")) {
            detailUrl = detailUrl.substring(1);
        }
        result.detailUrl = baseUrl + detailUrl;
        return result;
    }

    /**
     * Every filter value is accepted, because sorting is done by the site through the URL.
     */
    @Override
    public boolean matches(int filter) {
        return true;
    }

    @Override
    public boolean loadNextPage() {
        Log.d(TAG, "load next");
        String url = webView.getUrl();
        // Uses the WebView's current URL when it is a list page and falls back to lastUrl
        // otherwise.
        if (!(url != null && url.toLowerCase().contains("list"))) { // 当前webview已从搜索页面跳转他处
            url = lastUrl;
        }
        if (url != null && url.toLowerCase().contains("list")) {
            Log.d(TAG, "mGetCount " + loadedCount);
            // With totalResults still 0 this is false, so no paging happens before a count has
            // been parsed.
            if (loadedCount < totalResults) {
                String[] parts = url.split("/");
                String[] subParts = parts[parts.length - 1].split("-");
                if (subParts.length != 3) {
                    return false;
                }
                String number = subParts[0];
                // parseInt throws on a non-numeric first part, and the rebuilt URL loses a
                // trailing slash, as in buildSortedUrl.
                subParts[0] = String.valueOf((Integer.parseInt(number) + 1));
                parts[parts.length - 1] = subParts[0] + "-" + subParts[1] + "-" + subParts[2];
                String nextUrl = "";
                for (String part : parts) {
                    nextUrl += part;
                    if (part != parts[parts.length - 1]) {
                        nextUrl += "/";
                    }
                }
                Log.d(TAG, "page number:" + number);
                Log.d(TAG, "next url: " + nextUrl);
                webView.loadUrl(nextUrl, AppUtils.getDefaultHeaders());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasDetailPage() {
        return true;
    }

    /**
     * Runs the blocking static check, so it must not run on the main thread and may change the
     * shared baseUrl.
     */
    @Override
    public boolean isReachable() {
        return checkSiteReachable();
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
