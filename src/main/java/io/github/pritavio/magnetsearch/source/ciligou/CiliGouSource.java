/*
 * Searches another torrent index site by keyword and turns its HTML result list into SearchResult
 * objects that carry a detail page URL instead of a magnet link. search, setFilter and
 * loadNextPage all go through fetch, which builds the query URL from the stored sort type and
 * page, sends it asynchronously with OkHttp and hands the body to parseItems. parseItems cuts out
 * the result list and splits it into <li> blocks for parseItem. The static getDetail fills in the
 * magnet link, file count and file list of a result from its detail page HTML. Keyword, page, sort
 * type, hasMore and the callback are instance state shared across calls, and only the latest
 * request's response reaches the callback.
 */
package io.github.pritavio.magnetsearch.source.ciligou;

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
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CiliGouSource implements SearchEngine, ResultFilter {
    private OkHttpClient client;
    public static String sourceName = "CILIGOU";
    /**
     * Public and mutable; besides forming the search URL it is read at parse time to turn relative
     * detail links into absolute ones.
     */
    public static String baseUrl = "https://www.ciligou.me/";
    private static final String logTag = "CiliGouSource";
    /**
     * Fixed once at class load from the initial baseUrl.
     */
    private static String searchUrlFormat = baseUrl + "search?word=%s&sort=%s&p=%d";
    private SearchCallback callback;
    private String keyword;
    /**
     * Starts false, so loadNextPage does nothing until a fetch has run.
     */
    private boolean hasMore = false;
    private int page = 1;
    private int sortType = 0;
    /** The latest page request; answers to earlier ones are dropped. */
    private volatile Call currentCall;
    
    public CiliGouSource() {
        client = new OkHttpClient.Builder()
                .build();
    }

    /**
     * Each extract call continues in the restText of the previous one, so the field order here
     * must follow the order of the item HTML.
     */
    private SearchResult parseItem(String html) {
        SearchResult result = new SearchResult();
        result.keyword = keyword;
        TextExtractor.ExtractResult detailUrlResult = TextExtractor.extract("href=\"", "\"", html);
        // Relative links are resolved against the base URL
        if(!detailUrlResult.match.startsWith("http")) {
            if(detailUrlResult.match.startsWith("/")) {
                result.detailUrl = baseUrl + detailUrlResult.match.substring(1);
            } else {
                result.detailUrl = baseUrl + detailUrlResult.match;
            }
        } else {
            result.detailUrl = detailUrlResult.match;
        }

        // The name is the link text, from the first ">" after the href up to "</a>", with <em>
        // tags removed.
        TextExtractor.ExtractResult nameResult = TextExtractor.extract(">", "</a>", detailUrlResult.restText);
        result.name = nameResult.match.replace("</em>", "").replace("<em>", "");
        TextExtractor.ExtractResult popularityResult = TextExtractor.extract("</i>", "</span>", nameResult.restText);
        result.popularity = popularityResult.match;
        // Size and then time are each taken between a closing </em> and the next <em>, the time
        // search starting where the size ended, so these two calls must stay in this order.
        TextExtractor.ExtractResult fileSizeResult = TextExtractor.extract("</em>", "<em>", popularityResult.restText);
        result.fileSize = fileSizeResult.match;
        TextExtractor.ExtractResult timeResult = TextExtractor.extract("</em>", "<em>", fileSizeResult.restText);
        result.recordingTime = timeResult.match;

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
                sortKind = "length";
                break;
            case 1:
                sortKind = "time";
                break;
            case 0:
            default:
                sortKind = "rele";
                break;
        }
        // With keyword "a b", sortType 2 and page 3 the query part is
        // "search?word=a%20b&sort=length&p=3".
        return String.format(searchUrlFormat, Uri.encode(keyword), sortKind, page);
    }

    /**
     * Reads the magnet link, then the file count after it, then the file list after that; each
     * step searches only the text after the previous match, so a missing earlier marker shifts
     * every later one.
     */
    public static void getDetail(String html, SearchResult result) {
        Log.d(logTag, "getDetail");
        for(String line : html.split("\n")) {
            Log.e(logTag, line);
        }
        TextExtractor.ExtractResult magnetResult = TextExtractor.extract("class=\"Information_magnet\" id=\"down-url\">", "</a>", html);
        result.magnetLink = magnetResult.match;
        TextExtractor.ExtractResult fileArea = TextExtractor.extract("文件数目：<b>", "个文件", magnetResult.restText);
        result.fileCount = fileArea.match;
        // The marker contains two spaces and must match the page text exactly.
        TextExtractor.ExtractResult fileList = TextExtractor.extract("<ul  class=\"File_list\">", "</ul>", fileArea.restText);
        fileArea = TextExtractor.extract("<div class=\"File_list_info\">", "<div", fileList.match);
        result.files = new ArrayList<>();
        result.fileSizes = new ArrayList<>();
        // Each entry pairs a name from File_list_info with the size in the following File_btn, so
        // files and fileSizes stay the same length and aligned by index; an empty match ends the
        // loop.
        while(!TextUtils.isEmpty(fileArea.match)) {
            TextExtractor.ExtractResult sizeResult = TextExtractor.extract("class=\"File_btn\">", "</div>", fileArea.restText);
            result.files.add(fileArea.match);
            result.fileSizes.add(sizeResult.match);
            fileArea = TextExtractor.extract("<div class=\"File_list_info\">", "<div", sizeResult.restText);
        }
    }

    private List<SearchResult> parseItems(String html) {
        List<SearchResult> results = new ArrayList<>();
        // A page with the no-results marker, or one without the result list wrapper, yields an
        // empty list and so clears hasMore in fetch.
        if(html.contains("很抱歉，没有找到")) {
            return results;
        }
        if(!html.contains("<ul id=\"Search_list_wrapper\">")) {
            return results;
        }
        int idx = html.indexOf("<ul id=\"Search_list_wrapper\">");
        // 29 is the length of the wrapper tag, so the next "<ul" found lies past it and bounds the
        // result list.
        int idx2 = html.indexOf("<ul", idx + 29);
        // With no later "<ul" indexOf returns -1, which is below idx, so a list without that bound
        // yields no results.
        if(idx2 <= idx) {
            return results;
        }
        html = html.substring(idx, idx2);
        List<String> items = new ArrayList<>();
        while (true) {
            idx = html.indexOf("<li>");
            if (idx < 0) {
                break;
            }
            // Each item runs from "<li>" up to its "</li>"; a missing "</li>" gives -1 and stops
            // the loop, and cutting the text at "</li>" moves the next search past this item.
            idx2 = html.indexOf("</li>", idx + 4);
            if (idx >= idx2) {
                break;
            }
            String item = html.substring(idx, idx2);
            items.add(item);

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
     * Keyword and page are stored before the request for reuse by loadNextPage and setFilter.
     * hasMore is cleared only when a successful page parses to no items. The callbacks run on an
     * OkHttp worker thread.
     */
    private void fetch(String keyword, int page) {
        this.keyword = keyword;
        this.page = page;
        hasMore = true;
        Request.Builder builder = HttpClient.newRequestBuilder();
        builder.url(buildUrl(keyword, page));
        Request request = builder.build();
        // Assigned before enqueue so the callbacks' identity checks compare against this call; a
        // newer fetch makes this one's response be dropped.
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
                    // An empty page ends paging until search or setFilter runs fetch again.
                    if(results.size() == 0) {
                        hasMore = false;
                    }
                    if (callback != null) {
                        callback.onResults(results);
                    }
                } else {
                    // Closes the body before reporting the HTTP status code as the error text.
                    response.close();
                    if (callback != null) {
                        callback.onError("error: " + response.code());
                    }
                }
            }
        });
    }

    @Override
    public void setFilter(int sortType) {
        this.sortType = sortType;
        // Refetches page one with the stored keyword, so search should have run first to set
        // keyword and callback.
        fetch(this.keyword, 1);
    }

    @Override
    public void search(String keyword, SearchCallback callback) {
        this.callback = callback;
        // sortType is not reset here, so a new search keeps the last sort chosen through
        // setFilter.
        fetch(keyword, 1);
    }

    @Override
    public boolean matches(int sort) {
        // Accepts exactly the four codes that buildUrl maps to a sort name.
        if (sort == 2) {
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
        if (hasMore) {
            // fetch stores page + 1 as the new page, so repeated calls step forward one page each.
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
        try {
            Log.d(logTag, "check ciligou");
            Request request = HttpClient.newRequestBuilder()
                    .url(baseUrl)
                    .build();
            // Runs synchronously on the calling thread with the client's default timeouts; only
            // status 200 counts as reachable, any IOException gives false, and baseUrl is left
            // unchanged.
            Response response = client.newCall(request).execute();
            // Closing releases the body, and the status code is still read from the response
            // afterwards.
            response.close();
            Log.d(logTag, "ciligou response code = " + response.code());
            return response.code() == HttpURLConnection.HTTP_OK;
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
