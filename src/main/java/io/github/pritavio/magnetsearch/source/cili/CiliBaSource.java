/*
 * Searches one torrent index site by keyword and turns its HTML result pages into SearchResult
 * objects that carry magnet links. search and setFilter start at page one and loadNextPage asks
 * for the next page; each goes through fetch, which builds the URL from the stored sort type,
 * sends it asynchronously through OkHttp and hands the body to parseItems, which cuts it into item
 * blocks for parseItem. Keyword, page, sort type, hasMore and the callback are instance state
 * shared by these calls, so search must run first to install the callback and keyword. Only the
 * response to the most recent request reaches the callback.
 */
package io.github.pritavio.magnetsearch.source.cili;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchEngine;
import io.github.pritavio.magnetsearch.search.ResultFilter;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.TextExtractor;
import io.github.pritavio.magnetsearch.utils.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CiliBaSource implements SearchEngine, ResultFilter {
    private OkHttpClient client;
    public static String sourceName = "CILIBA";
    /**
     * Public and mutable: isReachable overwrites it with the address reached after redirects, and
     * getBaseUrl reports that value.
     */
    public static String baseUrl = "https://www.cili8.me/";
    private static final String logTag = "CiliBaSource";
    /**
     * Built once at class load from the initial baseUrl. When isReachable later replaces baseUrl,
     * search URLs still use the old host.
     */
    private static String searchUrlFormat = baseUrl + "s/%s_%s_%d.html";
    private SearchCallback callback;
    private String keyword;
    /**
     * Starts false, so loadNextPage does nothing before the first fetch.
     */
    private boolean hasMore = false;
    private int page = 1;
    /**
     * Codes handled here are 0 relevance, 1 time, 2 size and 4 hits, as mapped in buildUrl; any
     * other value falls back to relevance.
     */
    private int sortType = 0;
    /** The latest page request; answers to earlier ones are dropped. */
    private volatile Call currentCall;

    public CiliBaSource() {
        client = new OkHttpClient.Builder()
                .build();
    }

    /**
     * Each extract call searches the restText left by the previous one, so the calls must follow
     * the order in which the fields appear in the item HTML.
     */
    private SearchResult parseItem(String html) {
        SearchResult result = new SearchResult();
        result.keyword = keyword;
        TextExtractor.ExtractResult magnetResult = TextExtractor.extract("<a href=\"", ".html", html);
        // The info hash is the last path segment of the item link
        String[] sp = magnetResult.match.split("/");
        // For a link such as "/hash/abc123.html" the match stops before ".html", the last segment
        // is "abc123" and the link becomes magnet:?xt=urn:btih:abc123.
        result.magnetLink = "magnet:?xt=urn:btih:" + sp[sp.length-1];
        TextExtractor.ExtractResult nameResult = TextExtractor.extract("\"_blank\">", "</a>", magnetResult.restText);
        // Removes <em> and </em> tags so the name is plain text.
        result.name = nameResult.match.replace("</em>", "").replace("<em>", "");
        TextExtractor.ExtractResult timeResult = TextExtractor.extract("<b>", "</b>", nameResult.restText);
        result.recordingTime = timeResult.match;
        // <b class="cpill yellow-pill">3.38GB</b>
        TextExtractor.ExtractResult sizeResult = TextExtractor.extract("<b class=\"cpill yellow-pill\">", "</b>", timeResult.restText);
        // When the size is not inside the yellow pill tag, the next plain <b> after the time is
        // used instead, and popularity is then read after that tag.
        if(TextUtils.isEmpty(sizeResult.match)) {
            sizeResult = TextExtractor.extract("<b>", "</b>", timeResult.restText);
        }
        // Upper-casing normalises the unit, so "3.38gb" becomes "3.38GB".
        result.fileSize = sizeResult.match.toUpperCase();
        TextExtractor.ExtractResult popularityResult = TextExtractor.extract("<b>", "</b>", sizeResult.restText);
        result.popularity = popularityResult.match;

        Log.d(logTag, result.toString());
        return result;
    }

    private String buildUrl(String keyword, int page) {
        String sortKind;
        switch (sortType) {
            case 4:
                sortKind = "hits";
                break;
            case 2:
                sortKind = "size";
                break;
            case 1:
                sortKind = "time";
                break;
            case 0:
            default:
                sortKind = "rel";
                break;
        }
        // With keyword "a b", sortType 1 and page 2 this gives searchUrlFormat filled as
        // "s/a%20b_time_2.html" after the base URL.
        String url = String.format(searchUrlFormat, Uri.encode(keyword), sortKind, page);
        Log.d(logTag, "url=" + url);
        return url;
    }

    private List<SearchResult> parseItems(String html) {
        List<SearchResult> results = new ArrayList<>();
        // A page with the no-results marker yields an empty list, which makes fetch clear hasMore.
        if(html.contains("<p class=\"error\">找不到<span>关于")) {
            return results;
        }
        List<String> items = new ArrayList<>();
        while (true) {
            int idx = html.indexOf("<div class=\"search-item\">");
            if (idx < 0) {
                break;
            }
            // 25 is the length of the item marker, so the search starts past the current one and
            // each item runs up to the next marker, the last one to the end of the page.
            int idx2 = html.indexOf("<div class=\"search-item\">", idx + 25);
            if (idx2 < 0) {
                idx2 = html.length();
            }
            if (idx >= idx2) {
                break;
            }
            String item = html.substring(idx, idx2);
            items.add(item);

            // Dropping everything before the next marker makes the following indexOf find that
            // marker first.
            html = html.substring(idx2);
        }

        for (String item : items) {
            Log.d(logTag, "item=" + item);
            SearchResult result = parseItem(item);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Keyword and page are stored before the request so that loadNextPage and setFilter can reuse
     * them. hasMore is set optimistically and is cleared only when a successful page parses to no
     * items. The callbacks run on an OkHttp worker thread, not the Android main thread.
     */
    private void fetch(String keyword, int page) {
        this.keyword = keyword;
        this.page = page;
        hasMore = true;
        Request.Builder builder = HttpClient.newRequestBuilder();
        builder.url(buildUrl(keyword, page));
        Request request = builder.build();
        // Assigned before enqueue so the identity checks in the callbacks compare against this
        // call; a later fetch replaces it and silences this one.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null && call == currentCall) {
                    callback.onError(e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call != currentCall) {
                    response.close();
                } else if (response.isSuccessful()) {
                    String html = response.body().string();
                    Log.d(logTag, "processHTML");
                    for(String line : html.split("\n")) {
                        Log.e(logTag, line);
                    }
                    List<SearchResult> results = parseItems(html);
                    // An empty page ends paging: loadNextPage returns false until search or
                    // setFilter runs fetch again and sets hasMore back to true.
                    if(results.size() == 0) {
                        hasMore = false;
                    }
                    if (callback != null) {
                        callback.onResults(results);
                    }
                } else {
                    // Closes the body before reporting the HTTP status code as the error text.
                    response.close();
                    if(callback != null) {
                        callback.onError("error: " + response.code());
                    }
                }
            }
        });
    }

    @Override
    public void setFilter(int sortType) {
        this.sortType = sortType;
        // Refetches page one with the stored keyword, so search should already have run to set
        // keyword and callback.
        fetch(this.keyword, 1);
    }

    @Override
    public void search(String keyword, SearchCallback callback) {
        this.callback = callback;
        // Every new search starts again from relevance order.
        sortType = 0;
        fetch(keyword, 1);
    }

    @Override
    public boolean matches(int sort) {
        // Accepts exactly the four codes that buildUrl maps to a sort name.
        if(sort == 2) {
            return true;
        } else if (sort == 4) {
            return true;
        } else if (sort == 1) {
            return true;
        } else if (sort == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean loadNextPage() {
        if(hasMore) {
            // fetch stores page + 1 as the new page, so repeated calls walk forward one page at a
            // time.
            this.fetch(this.keyword, page + 1);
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
        // Blocking network I/O on the calling thread with a 2000 ms connect timeout; any exception
        // or a final status other than 200 returns false.
        try {
            Log.d(logTag, "check Ciliba");
            URL url = new URL(baseUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(2000);
            Log.d(logTag, "Ciliba response code = " + con.getResponseCode());
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Adopt the final URL after redirects as the base URL
                String redirectUrl = con.getURL().toString();
                // Changes the static baseUrl shared by all instances.
                baseUrl = redirectUrl;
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
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getSiteName() {
        return sourceName;
    }
}
