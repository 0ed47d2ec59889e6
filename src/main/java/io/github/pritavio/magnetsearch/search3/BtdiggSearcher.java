/*
 * Drives a magnet search site through a WebView and turns its HTML into SearchResult objects.
 * search() loads the home page, and onPageFinished fills in and submits the keyword form. The
 * form's POST is intercepted and sent through OkHttp, so the final result URL is kept in lastUrl.
 * When a matching page finishes, injected JavaScript passes the whole document to
 * HtmlBridge.processHTML, which parses the list and reports it to the SearchCallback. Sorting,
 * category and paging all rewrite the last three path segments of that remembered URL and reload
 * it; parseHtml separately fills an existing SearchResult with related searches, files and a
 * magnet link.
 */
package io.github.pritavio.magnetsearch.search3;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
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
 * 磁力搜索 BTDIGG
 */
public class BtdiggSearcher implements CategorySelector, SearchEngine, ResultFilter {
    private static final String TAG = "BtdiggSearcher";

    /**
     * The single WebView this searcher drives; the constructor installs its clients and JavaScript
     * bridge, so every page load of every search goes through it.
     */
    private WebView webView;

    /**
     * Callback of the latest search() call; progress, errors and results all go to it, and every
     * use checks it for null first.
     */
    private SearchCallback listener;
    /**
     * Sends the intercepted form POSTs; it is built with a WebViewCookieJar as its cookie jar.
     */
    private OkHttpClient client;

    /**
     * Current search term: typed into the form, sent as the POST form value, used in processHTML
     * to recognise result pages, and copied into each parsed result.
     */
    private String keyword;

    /**
     * Set while the home page is being loaded for a new search; onPageFinished clears it and
     * submits the keyword only once that page has finished.
     */
    private boolean pendingSearch;
    /**
     * False during the first load and after a keyword is submitted, true once a page finishes or
     * its HTML arrives; search() uses it to decide whether to interrupt a running load.
     */
    private boolean pageLoaded;
    /**
     * Cleared when a parsed page yields no results, and loadNextPage refuses to page while it is
     * false; search, sort and category changes set it again.
     */
    private boolean hasMorePages;

    /**
     * Final URL of the result page reached by the last intercepted POST, after redirects; search()
     * clears it, and buildSortUrl and loadNextPage rebuild page URLs from it.
     */
    private String lastUrl;
    /**
     * Set by search() when it stops an unfinished load; the next onPageFinished turns it into a
     * fresh home page load with pendingSearch set.
     */
    private boolean reloadPending;

    public static String siteName = "BTDIGG";
    /**
     * Static and mutable: isSiteReachable replaces it with the URL that redirects ended at, and
     * the form-page check and detail URLs use the current value.
     */
    public static String baseUrl = "http://btdiggs.ws/";

    /**
     * Sort code written into the second-last path segment of rebuilt URLs; setFilter stores
     * whatever value the caller passes.
     */
    private int sortBy = 0;
    private int errorCount = 0;

    private SearchCategory category = SearchCategory.ALL;
    /**
     * Categories offered to callers; each one needs an entry in categoryCodes, otherwise
     * buildSortUrl would write "null.html".
     */
    private SearchCategory[] categories = new SearchCategory[]{
            SearchCategory.ALL,
            SearchCategory.MOVIE,
            SearchCategory.MUSIC,
            SearchCategory.PICTURE,
            SearchCategory.BOOK,
            SearchCategory.SOFTWARE,
    };
    /**
     * Site code for each category, placed as the last path segment with ".html" appended.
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

    public BtdiggSearcher(WebView webView) {
        client = new OkHttpClient.Builder()
                .cookieJar(new WebViewCookieJar())
                .build();

        this.webView = webView;
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Load progress, a 0 to 100 value from WebChromeClient, is forwarded to the listener as
        // onCount.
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
            public void onPageFinished(final WebView view, String url) {
                // Marks the WebView idle before choosing the next step; search() reads this to
                // know whether it must interrupt a load.
                pageLoaded = true;

                Log.d(TAG, "onPageFinished url: " + url);

                // 页面加载完成后发起实际搜索
                if (pendingSearch && keyword != null && baseUrl.equals(view.getUrl())) {
                    // The URL must equal baseUrl exactly, so a redirect to some other page keeps
                    // the search pending instead of submitting into the wrong form.
                    Log.d(TAG, "New Search!");
                    pendingSearch = false;
                    submitKeyword(keyword);
                }

                // Checked after the pending test on purpose: the load started here sets
                // pendingSearch, and the keyword is submitted on the following onPageFinished.
                if (reloadPending) {
                    reloadPending = false;
                    pendingSearch = true;
                    webView.loadUrl(baseUrl, AppUtils.getDefaultHeaders());
                }

                // Only pages whose URL contains "search" or equals baseUrl are sent on; the
                // javascript: URL reads the html element's innerHTML, wraps it in html tags again
                // and passes it to processHTML.
                if (view.getUrl() != null && (url.toLowerCase().contains("search") || url.equals(baseUrl))) {
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", AppUtils.getDefaultHeaders());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "ERROR: " + description);
                // Each failure is counted; at three or more the listener gets onError, otherwise
                // the current keyword is searched again with the same listener.
                errorCount++;
                if (errorCount >= 3) {
                    if (listener != null) {
                        listener.onError("无法连接服务器，请反馈给开发者。");
                    }
                } else {
                    if (keyword != null) {
                        search(keyword, listener);
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called for every resource request on a WebView background thread, which is why
                // the blocking OkHttp execute() below can run here.
                String url = request.getUrl().toString();
                Log.d(TAG, "url: " + url);
                // A URL containing neither allowed substring gets an empty response, so the
                // resource is never fetched.
                if (!isAllowedUrl(url)) {
                    // 屏蔽广告url
                    Log.d(TAG, "屏蔽广告url " + url);
                    return new WebResourceResponse(null, null, null);
                }

                Log.d(TAG, "method: " + request.getMethod());
                // Only POSTs are rerouted; every other method falls through to the default
                // handling at the end.
                if (request.getMethod().toLowerCase().equals("post")) {
                    // post 请求改用 OkHttp 发出，并带上关键词表单
                    FormBody body = new FormBody.Builder()
                            .add("keyword", keyword)
                            .add("hidden", "true")
                            .build();
                    // The page's own request headers are copied onto the OkHttp request, while the
                    // body is replaced by the keyword form built above.
                    Request.Builder builder = HttpClient.newRequestBuilder()
                            .method("POST", body)
                            .url(url);
                    for(String key : request.getRequestHeaders().keySet()) {
                        builder.addHeader(key, request.getRequestHeaders().get(key));
                    }
                    Response response;
                    try {
                        response = client.newCall(builder.build()).execute();
                        // response.request() is the request after OkHttp followed redirects, so
                        // lastUrl holds the final result page that sorting, category and paging
                        // rewrite.
                        lastUrl = response.request().url().toString();
                        // The body stream is handed to the WebView to read, so the response is not
                        // closed here.
                        InputStream inputStream = response.body().byteStream();
                        return new WebResourceResponse("text/html", "utf-8", inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Returning null after an IOException lets the WebView make the request
                    // itself.
                    return null;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is reloaded by hand with the default headers; returning true
                // tells the WebView not to follow it on its own.
                view.loadUrl(request.getUrl().toString(), AppUtils.getDefaultHeaders());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same handling for the older String-based overload.
                view.loadUrl(url, AppUtils.getDefaultHeaders());
                return true;
            }
        });
        // Registered before the first loadUrl, because a bridge object becomes visible to page
        // scripts only on a page load after it is added.
        this.webView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");

        // First home page load; no keyword is set yet, so its onPageFinished only marks the page
        // loaded and extracts the HTML.
        this.webView.loadUrl(baseUrl, AppUtils.getDefaultHeaders());
    }

    public static void parseHtml(String html, SearchResult result) {
        Log.d(TAG,html);
        // The rsearch block supplies related searches, the filelist block supplies file names with
        // sizes, and the first magnet anchor supplies the link, all written into result in place.
        int startPos = html.indexOf("\"rsearch\">") + "\"rsearch\">".length();
        int endPos = html.indexOf("</dd>", startPos);
        String section = html.substring(startPos, endPos);
        Log.d(TAG, section);
        // Each pass takes the first anchor text left in section, then cuts section after that
        // closing a tag; e.g. two anchors with texts x and y add "x" then "y", and empty texts are
        // skipped.
        int startSubPos = section.indexOf("target=\"_blank\">");
        while (startSubPos >= 0) {
            int startSubNamePos = section.indexOf("target=\"_blank\">") + "target=\"_blank\">".length();
            int endSubNamePos = section.indexOf("</a>");
            String subName = section.substring(startSubNamePos, endSubNamePos);
            Log.d(TAG, subName);
            section = section.substring(section.indexOf("</a>") + 4);
            startSubPos = section.indexOf("target=\"_blank\">");
            if (!TextUtils.isEmpty(subName)) {
                if (result.relevantSearches == null) {
                    result.relevantSearches = new ArrayList<>();
                }
                result.relevantSearches.add(subName);
            }
        }
        startPos = html.indexOf("<dd class=\"filelist\">") + "<dd class=\"filelist\">".length();
        // A missing marker makes indexOf return -1, leaving startPos one below the marker length,
        // so this test passes only when the filelist block exists.
        if (startPos >= "<dd class=\"filelist\">".length()) {
            section = html.substring(startPos);
            endPos = section.indexOf("</dd>");
            section = section.substring(0, endPos);
            Log.d(TAG, section);
            // Each pass reads a filename span and then the size span after it, cutting section
            // past each closing span so the loop moves forward.
            startSubPos = section.indexOf("<span class=\"filename\">");
            while (startSubPos >= 0) {
                int startSubNamePos = section.indexOf("<span class=\"filename\">") + "<span class=\"filename\">".length();
                int endSubNamePos = section.indexOf("</span>");
                String subName = section.substring(startSubNamePos, endSubNamePos);
                section = section.substring(section.indexOf("</span>") + 7);
                int startSubSizePos = section.indexOf("<span class=\"size\">") + "<span class=\"size\">".length();
                int endSubSizePos = section.indexOf("</span>");
                String subSize = section.substring(startSubSizePos, endSubSizePos);
                section = section.substring(section.indexOf("</span>") + 7);
                startSubPos = section.indexOf("<span class=\"filename\">");
                Log.d(TAG, "name: " + subName + " size: " + subSize);
                if (result.files == null) {
                    result.files = new ArrayList<>();
                }
                if (result.fileSizes == null) {
                    result.fileSizes = new ArrayList<>();
                }
                // A size is kept with its file, so equal sizes stay paired with their names.
                if (!result.files.contains(subName)) {
                    result.files.add(subName);
                    result.fileSizes.add(subSize);
                }
            }
        }
        // startPos + 1 skips the '>' before magnet:? and endPos is the next closing anchor, so
        // nothing is set when no such anchor text exists.
        startPos = html.indexOf(">magnet:?");
        endPos = html.indexOf("</a>", startPos);
        if (startPos >= 0 && startPos < endPos) {
            String magnetLink = html.substring(startPos + 1, endPos);
            Log.d(TAG, "magnetLink: " + magnetLink);
            result.magnetLink = magnetLink;
        }
    }

    private void submitKeyword(String keyword) {
        // 转义后再放入 JS 字符串字面量
        String escaped = keyword.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Two separate javascript: loads: the first sets the first keyword field's value, the
        // second submits the first form, whose POST shouldInterceptRequest then reroutes.
        webView.loadUrl("javascript:(function(){ " +
                "document.getElementsByName('keyword')[0].value = '" + escaped + "';" +
                "})(); ", AppUtils.getDefaultHeaders());
        webView.loadUrl("javascript:(function(){ document.getElementsByTagName('form')[0].submit();})();", AppUtils.getDefaultHeaders());
        // A search() arriving before the result page finishes will therefore interrupt it rather
        // than reload over it.
        pageLoaded = false;
    }

    private boolean isAllowedUrl(String url) {
        // A plain substring test on the whole URL, so the words may appear anywhere, including the
        // path or query.
        return url.contains("btdigg") || url.contains("baidu");
    }

    public static boolean isSiteReachable() {
        try {
            Log.d(TAG, "check btdigg");
            URL url = new URL(baseUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Follows redirects with a 2 second connect timeout; con.getURL() then gives the
            // address the redirects ended at.
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(2000);
            Log.d(TAG, "btdigg response code = " + con.getResponseCode());
            Log.d(TAG, "btdigg url = " + con.getURL().toString());
            // A 200 page containing the server-error text counts as unreachable, otherwise baseUrl
            // moves to the final URL; any other status still returns true without touching
            // baseUrl, and only an exception gives false.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String html = HttpClient.readStream(con);
                if (html.contains("内部服务器错误")) {
                    return false;
                }
                baseUrl = con.getURL().toString();
                return true;
            }
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private String buildSortUrl() {
        // With no result page remembered, as before any search POST has been intercepted, the home
        // page is loaded instead.
        if (lastUrl == null) {
            return baseUrl;
        }
        // The last three segments are read as page, sort and category; e.g. a lastUrl ending
        // "/7/1/0.html" with sortBy 2 and MUSIC becomes ".../1/2/3.html", always restarting at
        // page 1.
        String[] values = lastUrl.split("/");
        values[values.length - 1] = categoryCodes.get(category) + ".html";
        values[values.length - 2] = String.valueOf(sortBy);
        values[values.length - 3] = String.valueOf(1);

        String newUrl = "";
        // Rejoins with a slash after every segment except the final one, which is recognised by
        // reference.
        for (String s : values) {
            newUrl += s;
            if (s != values[values.length - 1]) {
                newUrl += "/";
            }
        }
        Log.d(TAG, "sortBy:"+ sortBy);
        Log.d(TAG, "new sort url: " + newUrl);
        return newUrl;
    }

    protected List<SearchResult> parseResultList(String html) {
        List<SearchResult> list = new ArrayList<>();
        // Any of the site's no-results messages, in several languages, yields an empty list, which
        // processHTML treats as the end of the pages.
        if (html.contains("抱歉，没有找到与关键词") ||
                html.contains("Nothing Found") ||
                html.contains("抱歉，沒有找到與關鍵字") ||
                html.contains("ソーリー，キーワード") ||
                html.contains("죄송합니다,하지만 아무것도 키워드")) {
            return list;
        }

        // Items are the dl blocks after the list div; each slice runs to the next dl, or to the
        // end of the HTML for the last one.
        int start = html.indexOf("<div class=\"list\">");
        start = html.indexOf("<dl>", start + "<div class=\"list\">".length());
        while (start >= 0) {
            start += "<dl>".length();
            String subHtml;
            int end = html.indexOf("<dl>", start);
            if (end >= 0) {
                subHtml = html.substring(start, end);
                Log.d("sub: ", subHtml);
            } else {
                subHtml = html.substring(start);
            }

            SearchResult result = parseItem(subHtml);
            list.add(result);

            // After the last item end is -1, which ends the loop.
            start = end;
        }
        return list;
    }

    @Override
    public void setFilter(int filter) {
        // Stores the sort code and reloads the current results from page 1; hasMorePages is set so
        // paging works again.
        sortBy = filter;
        String newUrl = buildSortUrl();
        hasMorePages = true;
        webView.loadUrl(newUrl, AppUtils.getDefaultHeaders());
    }

    @Override
    public void setCategory(SearchCategory category) {
        // Same as setFilter: the category code replaces the last segment and page 1 is reloaded.
        this.category = category;
        String newUrl = buildSortUrl();
        hasMorePages = true;
        webView.loadUrl(newUrl, AppUtils.getDefaultHeaders());
    }

    @Override
    public void search(String keyword, SearchCallback listener) {
        // Resets per-search state; with lastUrl cleared, sort and category changes load the home
        // page until the new result POST is seen.
        this.keyword = keyword;
        this.listener = listener;
        hasMorePages = true;
        errorCount = 0;
        lastUrl = null;
        // A running load is stopped, and reloadPending makes the next onPageFinished start over
        // from the home page; otherwise the home page is reloaded directly with pendingSearch set.
        if (!pageLoaded) {
            Log.d(TAG, "中断加载");
            reloadPending = true;
            webView.stopLoading();
        } else {
            pendingSearch = true;
            webView.loadUrl(baseUrl, AppUtils.getDefaultHeaders());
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

    protected SearchResult parseItem(String item) {
        SearchResult result = new SearchResult();

        // Reads fixed markers from one dl slice: the first href, the anchor text after it with b
        // tags stripped, then the first five b values after the attr dd, in order recordingTime,
        // fileSize, fileCount, speed and popularity.
        int hrefStartPos = item.indexOf("href=\"") + "href=\"".length();
        int hrefEndPos = item.indexOf("\"", hrefStartPos);
        String href = item.substring(hrefStartPos, hrefEndPos);
        Log.e("detail URL", href);

        String subItem = item.substring(hrefEndPos + 1);
        int nameStartPos = subItem.indexOf("target=\"_blank\">") + "target=\"_blank\">".length();
        int nameEndPos = subItem.indexOf("</a>", nameStartPos);
        String name = subItem.substring(nameStartPos, nameEndPos);
        name = name.replaceAll("<b>", "").replaceAll("</b>", "");
        Log.e("name", name);

        subItem = subItem.substring(subItem.indexOf("<dd class=\"attr\">") + "<dd class=\"attr\">".length());
        int startPos = subItem.indexOf("<b>") + "<b>".length();
        int endPos = subItem.indexOf("</b>", startPos);
        String recordingTime = subItem.substring(startPos, endPos);
        Log.e("收录时间", recordingTime);
        // Each step cuts subItem past the closing b tag just read, so the next indexOf finds the
        // following value.
        subItem = subItem.substring(subItem.indexOf("</b>", startPos) + "</b>".length());

        startPos = subItem.indexOf("<b>") + "<b>".length();
        endPos = subItem.indexOf("</b>", startPos);
        String fileSize = subItem.substring(startPos, endPos);
        Log.e("文件大小", fileSize);
        subItem = subItem.substring(subItem.indexOf("</b>", startPos) + "</b>".length());

        startPos = subItem.indexOf("<b>") + "<b>".length();
        endPos = subItem.indexOf("</b>", startPos);
        String fileCount = subItem.substring(startPos, endPos);
        Log.e("文件数", fileCount);
        subItem = subItem.substring(subItem.indexOf("</b>", startPos) + "</b>".length());

        startPos = subItem.indexOf("<b>") + "<b>".length();
        endPos = subItem.indexOf("</b>", startPos);
        String speed = subItem.substring(startPos, endPos);
        Log.e("速度", speed);
        subItem = subItem.substring(subItem.indexOf("</b>", startPos) + "</b>".length());

        startPos = subItem.indexOf("<b>") + "<b>".length();
        endPos = subItem.indexOf("</b>", startPos);
        String popularity = subItem.substring(startPos, endPos);
        Log.e("人气", popularity);

        // keyword is the searcher's current term at parse time, not at the time the page was
        // requested.
        result.keyword = keyword;
        result.name = name;
        result.recordingTime = recordingTime;
        result.fileSize = fileSize;
        result.fileCount = fileCount;
        result.speed = speed;
        result.popularity = popularity;
        // The default baseUrl ends with a slash, so a leading one is dropped; e.g. "/abc.html"
        // becomes baseUrl + "abc.html".
        if (href.startsWith("/")) {
            href = href.substring(1);
        }
        result.detailUrl = baseUrl + href;

        return result;
    }

    // 忽略排序，由网站提供
    @Override
    public boolean matches(int filter) {
        return true;
    }

    @Override
    public boolean loadNextPage() {
        Log.d(TAG, "load next");
        // Uses the WebView's current URL when it is a search page and falls back to lastUrl;
        // paging stops when neither is one or the last page returned nothing.
        String url = webView.getUrl();
        if (url == null || !url.toLowerCase().contains("search")) {
            url = lastUrl;
        }
        if (url != null && url.toLowerCase().contains("search") && hasMorePages) {
            String[] values = url.split("/");
            // The third segment from the end is the page number; e.g. ".../2/0/0.html" loads
            // ".../3/0/0.html", and a non-numeric segment makes parseInt throw.
            String pageStr = values[values.length - 3];
            int page = Integer.parseInt(pageStr);
            page++;
            values[values.length - 3] = String.valueOf(page);

            String newUrl = "";
            for (String s : values) {
                newUrl += s;
                if (s != values[values.length - 1]) {
                    newUrl += "/";
                }
            }
            Log.d(TAG, "page number:"+ pageStr);
            Log.d(TAG, "next url: " + newUrl);
            webView.loadUrl(newUrl, AppUtils.getDefaultHeaders());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasDetailPage() {
        return true;
    }

    @Override
    public boolean isReachable() {
        // Makes a blocking network call, so on Android it must not run on the main thread.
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

    /**
     * Exposed to page JavaScript as HTMLOUT; only its methods marked with JavascriptInterface can
     * be called from the page.
     */
    class HtmlBridge {

        @JavascriptInterface
        public void processHTML(String html) {
            // Runs on a WebView background thread, not the UI thread, and calls the listener from
            // there.
            Log.d(TAG, "processHTML");
            // for debug
            {
                String[] lines = html.split("\n");
                for(String line : lines) {
                    Log.e(TAG, line);
                }
            }
            pageLoaded = true;

            // 百度云加速
            if (html.contains("百度云加速")) {
                // A page containing that text gets onError("NEED_AUTH") and is not parsed.
                if (listener != null) {
                    listener.onError("NEED_AUTH");
                }
                return;
            }

            // only process search results
            if (keyword != null && html.contains(keyword)) {
                // Pages without the keyword text, such as the plain home page, are ignored; an
                // empty parse clears hasMorePages so loadNextPage stops.
                List<SearchResult> list = parseResultList(html);
                if (list.size() == 0) {
                    hasMorePages = false;
                }
                if (listener != null) {
                    listener.onResults(list);
                }
            }
        }
    }
}
