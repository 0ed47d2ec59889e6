/*
 * Searches one torrent listing site over plain HTTP: it builds a page URL from the keyword, page
 * number and sort choice, fetches it on a background OkHttp thread, and slices result items out of
 * the HTML by fixed text markers. search and setFilter start again at page 1, and loadNextPage
 * asks for the following page. All three reset failCount and then call requestPage, which retries
 * on failure by calling itself again. Parsed items reach the stored SearchCallback through
 * onResults, and a third failure in a row reaches it through onError. The static isSiteReachable
 * is a separate blocking probe that may rewrite the static baseUrl.
 */
package io.github.pritavio.magnetsearch.sites.btcherry;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.search.ResultFilter;
import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchEngine;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.TextExtractor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Search engine that fetches result pages with OkHttp and cuts the HTML apart by fixed text
 * markers. Paging is driven by loadNextPage, which requests page + 1 while hasMore is set.
 */
public class BtcherrySearch implements SearchEngine, ResultFilter {
    /**
     * siteName and baseUrl are static and mutable, so they are shared by every instance;
     * isSiteReachable replaces baseUrl on success.
     */
    public static String siteName = "BTCHERRY";
    public static String baseUrl = "https://www.btcherries.org";

    private String keyword;
    private SearchCallback callback;
    private boolean hasMore = false;
    private int page = 1;
    private int sortType = 0; // 0 default, 1 time, 2 size, otherwise views
    private int failCount = 0;
    private static final String logTag = "BtcherrySearch";
    /**
     * Both formats hold the host themselves, so request URLs do not follow changes to baseUrl.
     * This one takes keyword, page and sort word; pageUrlFormat takes only keyword and page.
     */
    private static String searchUrlFormat =  "https://www.btcherries.org/search/%s-%d-%s.html";
    private static String pageUrlFormat = "https://www.btcherries.org/search/%s-%d.html";
    /**
     * Taken from the HttpClient singleton once per instance and reused for every page and retry.
     */
    private OkHttpClient client;
    /** The latest page request; answers to earlier ones are dropped. */
    private volatile Call currentCall;

    public BtcherrySearch() {
        client = HttpClient.getInstance().getClient();
    }


    /**
     * Example: keyword "a b", page 3, sortType 2 gives ".../search/a%20b-3-size.html", and
     * sortType 0 gives ".../search/a%20b-3.html". Any value other than 0, 1 or 2, such as 4, falls
     * through to "views". Locale.US keeps the page number in ASCII digits.
     */
    private String buildUrl(String keyword, int page, int sortType) {
        String url;
        if (sortType == 0) {
            url = String.format(Locale.US, pageUrlFormat, Uri.encode(keyword), page);
        } else {
            String orderBy = "views";
            if (sortType == 1) {
                orderBy = "time";
            } else if (sortType == 2) {
                orderBy = "size";
            }
            url = String.format(Locale.US, searchUrlFormat, Uri.encode(keyword), page, orderBy);
        }
        return url;
    }

    /**
     * Sets page and hasMore before the request is sent, so loadNextPage can ask for the next page
     * at once. hasMore is cleared only when a parsed page yields no items. Both callbacks run on
     * an OkHttp thread, not the caller's.
     */
    private void requestPage(String keyword, int page) {
        this.page = page;
        this.hasMore = true;
        Request.Builder builder = HttpClient.newRequestBuilder();
        builder.url(buildUrl(keyword, page, sortType));
        // Copies each default header onto the request, calling getDefaultHeaders again to read
        // each value.
        for (String key : AppUtils.getDefaultHeaders().keySet()) {
            builder.header(key, AppUtils.getDefaultHeaders().get(key));
        }
        Request request = builder.build();
        // currentCall is assigned before enqueue, so when this call's callback fires it sees
        // itself as current unless a newer request has replaced it.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A superseded call is ignored outright: it neither counts as a failure nor
                // triggers a retry.
                if (call != currentCall) {
                    return;
                }
                // failCount is shared by every retry of the current request, so there are at most
                // two retries and the third failure is reported. search, setFilter and loadNextPage
                // reset it. Retries read the keyword and page fields, not this method's arguments.
                failCount++;
                if (failCount > 2) {
                    if (callback != null) {
                        callback.onError(e.getLocalizedMessage());
                    }
                } else {
                    requestPage(BtcherrySearch.this.keyword, BtcherrySearch.this.page);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call != currentCall) {
                    // A stale response still has to be closed to release its connection.
                    response.close();
                } else if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so this branch
                    // needs no separate close.
                    String html = response.body().string();
                    Log.d(logTag, "processHTML");
                    for (String line : html.split("\n")) {
                        Log.e(logTag, line);
                    }
                    // A parse exception is only printed, so for that page the callback gets
                    // neither results nor an error.
                    try {
                        List<SearchResult> results = parseResultPage(html);
                        if (callback != null) {
                            callback.onResults(results);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Status codes outside 2xx share failCount with network failures; after the
                    // third, the error text is just the code, for example "503".
                    response.close();
                    failCount++;
                    if (failCount > 2) {
                        if (callback != null) {
                            callback.onError(response.code() + "");
                        }
                    } else {
                        requestPage(BtcherrySearch.this.keyword, BtcherrySearch.this.page);
                    }
                }
            }
        });
    }

    /**
     * Blocks on the network, so it cannot run on Android's main thread. On a 200 response, baseUrl
     * becomes the final URL after redirects, which getBaseUrl then returns. Only the connect phase is
     * bounded, at 2000 ms.
     */
    public static boolean isSiteReachable() {
        // Any exception is printed and the method returns false; a non-200 code also returns
        // false.
        URL url = null;
        try {
            Log.d(logTag, "check btcherry");
            url = new URL(baseUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(2000);
            Log.d(logTag, "btcherry response code = " + conn.getResponseCode());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // After redirects getURL is the final address, so for example a move to another
                // host makes getBaseUrl return that host.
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


    /**
     * An empty page clears hasMore, which makes loadNextPage return false. A page with items
     * leaves hasMore true as requestPage set it.
     */
    private List<SearchResult> parseResultPage(String html) {
        List<SearchResult> results = parseItems(html);
        if (results.size() == 0) {
            hasMore = false;
        }
        return results;
    }

    protected List<SearchResult> parseItems(String html) {
        List<SearchResult> results = new ArrayList<>();

        // This fixed text marks a page with no results; the empty list then clears hasMore through
        // parseResultPage.
        if (html.contains("未找到相关结果")) {
            return results;
        }

        String startMarker = "<div class=\"search-item detail-width\">";
        List<String> itemHtmls = new ArrayList<>();
        // Example: markers at 10 and 50 in an 80-character page give item [10,50); html is then
        // the last 30 characters with a marker at 0, no further marker, so the second item is all
        // 30 characters. The text before the first marker is dropped.
        int start = html.indexOf(startMarker);
        // Each item spans from one marker up to the next marker, the last one up to the end of
        // the page. Because html is cut at each found marker, start is 0 after the first pass.
        while (start >= 0) {
            int next = html.indexOf(startMarker, start + startMarker.length());
            if (next < 0) {
                next = html.length();
            }
            if (start < next) {
                itemHtmls.add(html.substring(start, next));
                html = html.substring(next);
                start = html.indexOf(startMarker);
            } else {
                break;
            }
        }
        for (String item : itemHtmls) {
            Log.d(logTag, "item=" + item);
            SearchResult result = parseItem(item);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public void setFilter(int filter) {
        // Keeps the current keyword and callback and restarts at page 1 under the new sort.
        this.sortType = filter;
        failCount = 0;
        requestPage(keyword, 1);
    }

    @Override
    public void search(String keyword, SearchCallback callback) {
        this.keyword = keyword;
        // The callback is kept for every later page, retry and filter change until the next
        // search.
        this.callback = callback;
        failCount = 0;
        requestPage(this.keyword, 1);
    }

    /**
     * Reads fields in page order. Each successful extract replaces item with its restText, so the
     * next search starts after the previous match. A magnet match of ABC123 gives
     * "magnet:?xt=urn:btih:ABC123".
     */
    protected SearchResult parseItem(String item) {
        SearchResult result = new SearchResult();
        result.keyword = keyword;
        String findPrefix = "/magnet/";
        String findSubfix = ".html";
        TextExtractor.ExtractResult extractResult = TextExtractor.extract(findPrefix, findSubfix, item);
        if (extractResult.match != null) {
            result.magnetLink = "magnet:?xt=urn:btih:" + extractResult.match;
            item = extractResult.restText;
        }

        findPrefix = "target=\"_blank\">";
        findSubfix = "</a>";
        extractResult = TextExtractor.extract(findPrefix, findSubfix, item);
        if (extractResult.match != null) {
            // The span pattern is greedy, so it removes everything from the first "<span" to the
            // last "</span>": "Foo<span>1</span>bar<span>2</span>" becomes "Foo".
            result.name = extractResult.match
                    .replace("<b>", "")
                    .replace("</b>", "")
                    .replaceAll("<span(.*)</span>", "");
            item = extractResult.restText;
        }

        findPrefix = "<span>";
        findSubfix = "</span>";
        // The first span is consumed but its text is not stored; the four spans after it fill the
        // fields.
        extractResult = TextExtractor.extract(findPrefix, findSubfix, item);
        if (extractResult.match != null) {
            item = extractResult.restText;
        }

        // Each span tries the blue-pill bold, then the yellow-pill bold, then a plain bold,
        // keeping the first non-empty match. If a span's match is empty, item is not advanced, so
        // later fields find the same empty span and stay unset.
        extractResult = TextExtractor.extract(findPrefix, findSubfix, item);
        if (!TextUtils.isEmpty(extractResult.match)) {
            findPrefix = "<b class=\"cpill blue-pill\">";
            findSubfix = "</b>";
            TextExtractor.ExtractResult tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b class=\"cpill yellow-pill\">";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b>";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            result.recordingTime = tempResult.match;
            item = extractResult.restText;
        }

        findPrefix = "<span>";
        findSubfix = "</span>";
        // The third span gives fileSize, with the same bold lookup order.
        extractResult = TextExtractor.extract(findPrefix, findSubfix, item);
        if (!TextUtils.isEmpty(extractResult.match)) {
            findPrefix = "<b class=\"cpill blue-pill\">";
            findSubfix = "</b>";
            TextExtractor.ExtractResult tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b class=\"cpill yellow-pill\">";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b>";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            result.fileSize = tempResult.match;
            item = extractResult.restText;
        }

        findPrefix = "<span>";
        findSubfix = "</span>";
        // The fourth span gives fileCount.
        extractResult = TextExtractor.extract(findPrefix, findSubfix, item);
        if (!TextUtils.isEmpty(extractResult.match)) {
            findPrefix = "<b class=\"cpill blue-pill\">";
            findSubfix = "</b>";
            TextExtractor.ExtractResult tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b class=\"cpill yellow-pill\">";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b>";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            result.fileCount = tempResult.match;
            item = extractResult.restText;
        }

        findPrefix = "<span>";
        findSubfix = "</span>";
        // The fifth span gives popularity.
        extractResult = TextExtractor.extract(findPrefix, findSubfix, item);
        if (!TextUtils.isEmpty(extractResult.match)) {
            findPrefix = "<b class=\"cpill blue-pill\">";
            findSubfix = "</b>";
            TextExtractor.ExtractResult tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b class=\"cpill yellow-pill\">";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            if (TextUtils.isEmpty(tempResult.match)) {
                findPrefix = "<b>";
                tempResult = TextExtractor.extract(findPrefix, findSubfix, extractResult.match);
            }
            result.popularity = tempResult.match;
            item = extractResult.restText;
        }

        Log.d(logTag, "search result=" + result);
        return result;
    }

    @Override
    public boolean matches(int filter) {
        // Every filter value is accepted.
        return true;
    }

    @Override
    public boolean loadNextPage() {
        // requestPage sets page and hasMore before any answer arrives, so a second call made
        // before the first answer asks for page + 2. The earlier response is then discarded as
        // stale.
        if (hasMore) {
            failCount = 0;
            requestPage(keyword, page + 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasDetailPage() {
        // No detail page is used, since parseItem already builds the magnet link from the list
        // page.
        return false;
    }

    @Override
    public boolean isReachable() {
        // Blocks on the network like isSiteReachable, so it must be called off the main thread.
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
