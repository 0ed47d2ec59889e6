/*
 * Searches a torrent listing site over HTTP with OkHttp. search stores the keyword and listener
 * and requests page 1; loadNextPage requests the following page while hasMore is set. requestPage
 * enqueues the GET and records it in currentCall, so only the newest request reaches the listener.
 * parseResults cuts the response into list-group-item entries, and parseItem pulls each name and
 * magnet link. hasMore is set when each request starts and cleared when a page yields nothing.
 */
package io.github.pritavio.magnetsearch.zhima;

import android.net.Uri;
import android.util.Log;

import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchEngine;
import io.github.pritavio.magnetsearch.search.SearchResult;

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

public class ZhimaSource implements SearchEngine {

    public static String sourceName = "HOT";
    public static String baseUrl = "https://zhima998.com";
    private static final String TAG = "ZhimaSource";
    /**
     * Set true when a request starts and false when a page shows the site's no-result text or
     * parses to nothing; loadNextPage reads it.
     */
    private boolean hasMore = false;
    private SearchCallback listener;
    /**
     * Number of the most recently requested page, starting at 1.
     */
    private int page = 1;
    private String keyword;
    private OkHttpClient client;
    /** The latest page request; answers to earlier ones are dropped. */
    private volatile Call currentCall;
    /**
     * The host is fixed here and stays the same even after checkAvailable rewrites baseUrl; %s
     * takes the encoded keyword and %d the page number.
     */
    private static String searchUrlFormat = "https://zhima998.com/infolist.php?q=%s&m=&f=_all&s=&p=%d";

    public ZhimaSource() {
        client = new OkHttpClient.Builder()
                .build();
    }

    /**
     * Returns null when any marker is missing, and parseResults then drops the entry. The name is
     * the trimmed text between the opening li tag and the first <br>. The magnet is the first href
     * value after that <br>.
     */
    private SearchResult parseItem(String html) {
        SearchResult result = new SearchResult();
        int startIndex = html.indexOf("<li class=\"list-group-item\">");
        if (startIndex < 0) return null;
        int endIndex = html.indexOf("<br>", startIndex);
        if (endIndex < 0 || endIndex <= startIndex) return null;
        // 28 is the length of the opening tag <li class="list-group-item">.
        result.name = html.substring(startIndex + 28, endIndex).trim();
        Log.d(TAG, "name: " + result.name);
        // Skipping the 4 characters of <br> makes the href search start after the name.
        startIndex = endIndex + 4;
        html = html.substring(startIndex);
        startIndex = html.indexOf("href=\"");
        if (startIndex < 0) return null;
        endIndex = html.indexOf("\">", startIndex);
        if (endIndex <= startIndex) return null;
        result.magnetLink = html.substring(startIndex + 6, endIndex).trim();
        result.keyword = keyword;
        Log.d(TAG, "magnet: " + result.magnetLink);
        return result;
    }

    /**
     * Uri.encode percent-encodes the keyword for the q parameter, so a space becomes %20.
     */
    private String buildUrl(String keyword, int page) {
        return String.format(ZhimaSource.searchUrlFormat, Uri.encode(keyword), page);
    }

    /**
     * On HTTP 200 it overwrites baseUrl with the final redirected URL; search URLs still come from
     * searchUrlFormat.
     */
    public static boolean checkAvailable() {
        try {
            Log.d(TAG, "check " + sourceName);
            URL url = new URL(baseUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(2000);
            Log.d(TAG, sourceName + " response code = " + connection.getResponseCode());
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

    private List<SearchResult> parseResults(String html) {
        List<SearchResult> results = new ArrayList<>();
        if (html.contains("该关键字暂无搜索结果")) {
            hasMore = false;
            return results;
        }
        List<String> items = new ArrayList<>();
        int startIndex = 0;
        // Each pass takes the first list-group-item through its closing </li>; the +5 keeps that
        // tag. The next pass continues on the remaining HTML. An item with no closing tag ends the
        // loop.
        while ((startIndex = html.indexOf("<li class=\"list-group-item\">")) >= 0) {
            if (html.indexOf("</li>", startIndex) < 0) break;
            int endIndex = html.indexOf("</li>", startIndex) + 5;
            String item = html.substring(startIndex, endIndex);
            // Entries containing the text 搜索结果 ("search results") are left out.
            if (!item.contains("搜索结果")) {
                items.add(item);
                Log.d(TAG, "item: " + item);
            }
            html = html.substring(endIndex);
        }
        for (int i = 0; i < items.size(); i++) {
            SearchResult result = parseItem(items.get(i));
            if (result != null) {
                results.add(result);
            }
        }
        // A page that parses to nothing also ends paging, even without the no-result text.
        if (results.size() == 0) {
            hasMore = false;
        }
        return results;
    }

    /**
     * page and hasMore are set before any response arrives. Calling loadNextPage while this
     * request is in flight requests the next page and makes this one stale.
     */
    private void requestPage(String keyword, int page) {
        this.page = page;
        hasMore = true;
        Request.Builder builder = HttpClient.newRequestBuilder();
        builder.url(buildUrl(keyword, page));
        Request request = builder.build();
        final Call call = client.newCall(request);
        // Replacing currentCall makes earlier calls' callbacks discard their outcome. The field is
        // volatile because OkHttp runs callbacks on its own threads.
        currentCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null && call == currentCall) {
                    listener.onError(e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (call != currentCall) {
                    // A stale response is closed without reading its body, which frees its
                    // connection.
                    response.close();
                } else if (response.isSuccessful()) {
                    String html = null;
                    try {
                        // string() reads the whole body and closes it, so the success path needs
                        // no separate close.
                        html = response.body().string();
                        Log.d(TAG, "processHTML");
                        for (String line : html.split("\n")) {
                            Log.e(TAG, line);
                        }
                        // Listener callbacks run on an OkHttp worker thread, not the main thread.
                        List<SearchResult> results = parseResults(html);
                        if (listener != null) {
                            listener.onResults(results);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onError(e.getLocalizedMessage());
                        }
                    }
                } else {
                    response.close();
                    if (listener != null) {
                        // Non-2xx responses are reported as "error: " plus the status code, for
                        // example "error: 404".
                        listener.onError("error: " + response.code());
                    }
                }
            }
        });
    }

    @Override
    public void search(String keyword, SearchCallback listener) {
        this.keyword = keyword;
        this.listener = listener;
        requestPage(keyword, 1);
    }

    @Override
    public boolean loadNextPage() {
        if (hasMore) {
            requestPage(keyword, page + 1);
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
