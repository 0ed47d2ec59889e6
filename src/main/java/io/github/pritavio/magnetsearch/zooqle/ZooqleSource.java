/*
 * Searches a torrent index by keyword with a selectable sort order and delivers the parsed results
 * to a SearchCallback. search and setFilter both restart at page 1 through loadPage, which
 * enqueues an asynchronous request on the shared HttpClient client and ignores answers from
 * superseded calls. Parsing uses TextExtractor in a chain: each call's restText feeds the next, so
 * a row's fields are read in the order name, magnet, size, time. Keyword, page, sort order and the
 * more-results flag live in the instance and are reused by loadNextPage.
 */
package io.github.pritavio.magnetsearch.zooqle;

import android.net.Uri;
import android.util.Log;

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
 * Zooqle 资源库
 */
public class ZooqleSource implements SearchEngine, ResultFilter {

    private static String LOG_TAG = "ZooqleSource";

    public static String NAME = "ZOOQLE";

    public static String BASE_URL = "https://zooqle.com/";
    /**
     * Like Nyaa's format, this is built once when the class loads, so the address isReachable
     * stores later is not used here. Arguments go in the order page, keyword, sort code.
     */
    public static String SEARCH_URL_FORMAT = BASE_URL + "search?pg=%d&q=%s&v=t&s=%s&sd=d";
    // s=ns 排序 sd=d 降序

    private OkHttpClient httpClient;
    private SearchCallback callback;
    private String keyword;
    private boolean hasMoreResults;
    private int currentPage;
    /** The latest page request; answers to earlier ones are dropped. */
    private volatile Call currentCall;
    // 0 = default, 1 = by date, 2 = by size
    private int sortOrder = 0;

    public ZooqleSource() {
        httpClient = HttpClient.getInstance().getClient();
    }

    private String buildUrl(String keyword, int page) {
        // Filter 2 maps to "sz", 1 maps to "dt", and every other value, 0 included, maps to "ns".
        String sortCode = "ns";
        if (sortOrder == 2) {
            sortCode = "sz";
        } else if (sortOrder == 1) {
            sortCode = "dt";
        }
        // Locale.US keeps the page number in ASCII digits. For example, page 3, keyword "x" and
        // sortOrder 1 give "search?pg=3&q=x&v=t&s=dt&sd=d".
        String url = String.format(Locale.US, SEARCH_URL_FORMAT, page, Uri.encode(keyword), sortCode);
        return url;
    }

    private List<SearchResult> parseResults(String content) {
        List<SearchResult> results = new ArrayList<>();
        // Only rows inside the torrents table are parsed; when that table is not found, the list
        // stays empty.
        TextExtractor.ExtractResult tableResult = TextExtractor.extract("<table class=\"table table-condensed table-torrents", "</table>", content);
        if (!tableResult.match.isEmpty()) {
            Log.d(LOG_TAG, "result1 =" + tableResult.match);
            String tableHtml = tableResult.match;
            // Each pass takes one row and continues on the text after it, ending when no further
            // row is matched.
            while (true) {
                TextExtractor.ExtractResult item = TextExtractor.extract("<tr \">", "</tr>", tableHtml);
                if (item.match.isEmpty()) {
                    break;
                }
                SearchResult result = parseItem(item.match);
                // Every row is added, even when some of its fields were not found.
                results.add(result);
                Log.d(LOG_TAG, "item=" + item);
                tableHtml = item.restText;
            }
        }
        return results;
    }

    private SearchResult parseItem(String item) {
        SearchResult result = new SearchResult();
        result.keyword = keyword;
        TextExtractor.ExtractResult nameResult = TextExtractor.extract("html\">", "</a>", item);
        if (!nameResult.match.isEmpty()) {
            // The name is the link text with the <hl> highlight tags removed.
            result.name = nameResult.match.replaceAll("<hl>", "").replaceAll("</hl>", "");
        }
        TextExtractor.ExtractResult magnetResult = TextExtractor.extract("magnet:", "\">", nameResult.restText);
        if (!magnetResult.match.isEmpty()) {
            result.magnetLink = "magnet:" + magnetResult.match;
        }
        TextExtractor.ExtractResult sizeResult = TextExtractor.extract("<td class=\"smaller\" align=\"center\">", "</td>", magnetResult.restText);
        if (!sizeResult.match.isEmpty()) {
            // The size sits in a nested element inside the size cell; the text after '%">' up to
            // its closing div is taken.
            TextExtractor.ExtractResult s = TextExtractor.extract("%\">", "</div>", sizeResult.match);
            if (!s.match.isEmpty()) {
                result.fileSize = s.match;
            }
        }
        TextExtractor.ExtractResult timeResult = TextExtractor.extract("<td", "</td>", sizeResult.restText);
        if (!timeResult.match.isEmpty()) {
            TextExtractor.ExtractResult s = TextExtractor.extract("\">", null, timeResult.match);
            if (!s.match.isEmpty()) {
                result.recordingTime = s.match;
            }
        }
        return result;
    }

    private void loadPage(final String keyword, int page) {
        currentPage = page;
        hasMoreResults = true;
        Request.Builder builder = HttpClient.newRequestBuilder();
        builder.url(buildUrl(keyword, page));
        Request request = builder.build();
        currentCall = httpClient.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null && call == currentCall) callback.onError(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call != currentCall) {
                    response.close();
                } else if (response.isSuccessful()) {
                    String content = response.body().string();
                    // A parse exception is only printed, so the callback receives neither results
                    // nor an error for that page.
                    try {
                        List<SearchResult> results = parseResults(content);
                        if (results == null || results.size() == 0) {
                            hasMoreResults = false;
                        }
                        if (callback != null) callback.onResults(results);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                    if (callback != null) callback.onError("error: " + response.code());
                }
            }
        });
    }

    @Override
    public void setFilter(int filter) {
        // Any integer is stored; buildUrl treats values other than 1 and 2 as the default order.
        // The current keyword is reloaded from page 1.
        sortOrder = filter;
        loadPage(keyword, 1);
    }

    @Override
    public void search(String keyword, SearchCallback callback) {
        this.keyword = keyword;
        this.callback = callback;
        loadPage(keyword, 1);
    }

    @Override
    public boolean loadNextPage() {
        if (hasMoreResults) {
            loadPage(keyword, currentPage + 1);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasDetailPage() {
        return false;
    }

    @Override
    public String getBaseUrl() {
        return BASE_URL;
    }

    @Override
    public String getSiteName() {
        return NAME;
    }

    @Override
    public boolean isReachable() {
        try {
            Log.d(LOG_TAG, "check Zooqle");
            URL url = new URL(BASE_URL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(2000);
            Log.d(LOG_TAG, "Zooqle response code = " + con.getResponseCode());
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Keeps the address reached after redirects for getBaseUrl; being static, the
                // change is seen by every instance.
                BASE_URL = con.getURL().toString();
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
    public boolean matches(int order) {
        // Accepts exactly the three values that buildUrl maps: 0, 1 and 2.
        return order == 0 || order == 2 || order == 1;
    }
}
