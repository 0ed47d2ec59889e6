/*
 * Searches a torrent index by keyword and category and delivers the parsed results to a
 * SearchCallback. search stores the keyword and callback, then loadPage builds the query URL and
 * enqueues an asynchronous OkHttp call. On a successful response the HTML table rows are cut out
 * by plain string search and turned into SearchResult objects. The instance keeps the keyword,
 * category, page number and more-results flag between calls, so loadNextPage and setCategory
 * repeat the last search. Results only reach the caller once search has set the callback, and
 * answers to superseded requests are discarded by comparing against currentCall.
 */
package io.github.pritavio.magnetsearch.nyaa;

import android.net.Uri;
import android.util.Log;

import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.search.CategorySelector;
import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchCategory;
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

/**
 * Nyaa.si 资源库
 */
public class NyaaSource implements CategorySelector, SearchEngine {

    private static String LOG_TAG = "NyaaSource";

    public static String NAME = "NYAA";

    public static String BASE_URL = "https://nyaa.si/";
    /**
     * Built once when the class loads, so a later change to BASE_URL in isReachable does not reach
     * this format. Arguments must come in the order category code, keyword, page.
     */
    public static String SEARCH_URL_FORMAT = BASE_URL + "?f=0&c=%s&q=%s&p=%d";

    /**
     * Each instance builds its own client, while ZooqleSource borrows the shared one from
     * HttpClient.
     */
    private OkHttpClient httpClient;
    private SearchCallback callback;
    /**
     * Defaults to ALL, which buildUrl turns into the code "0_0".
     */
    private SearchCategory category = SearchCategory.ALL;
    private String keyword;
    private int currentPage;
    /**
     * Set to true at the start of every loadPage and cleared only when a page yields no parsed
     * results; loadNextPage reads it to decide whether to fetch again.
     */
    private boolean hasMoreResults;
    /** The latest page request; answers to earlier ones are dropped. */
    private volatile Call currentCall;

    public NyaaSource() {
        httpClient = new OkHttpClient.Builder()
                .build();
    }

    @Override
    public SearchCategory[] getCategories() {
        return SearchCategory.values();
    }

    @Override
    public void setCategory(SearchCategory category) {
        // Reloads page 1 with the stored keyword, so a category change takes effect immediately
        // for the last search.
        this.category = category;
        loadPage(keyword, 1);
    }

    @Override
    public SearchCategory getCategory() {
        return category;
    }

    @Override
    public void search(String keyword, SearchCallback callback) {
        this.keyword = keyword;
        this.callback = callback;
        loadPage(keyword, 1);
    }

    @Override
    public boolean loadNextPage() {
        // The next page is counted from currentPage; after page 1 has been requested this asks for
        // page 2. Once an empty page has cleared the flag it returns false and sends nothing.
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

    private String buildUrl(String keyword, int page) {
        // The default also covers any category the switch does not list.
        String cate = "0_0";
        switch (this.category) {
            case ALL:
                cate = "0_0";
                break;
            case MOVIE:
                cate = "4_0";
                break;
            case ANIME:
                cate = "1_0";
                break;
            case MUSIC:
                cate = "2_0";
                break;
            case PICTURE:
                cate = "5_0";
                break;
            case BOOK:
                cate = "3_0";
                break;
            case SOFTWARE:
                cate = "6_0";
                break;
        }
        // The keyword is percent-encoded before formatting; for example ANIME, keyword "a b" and
        // page 2 give the query "c=1_0&q=a%20b&p=2".
        String url = String.format(SEARCH_URL_FORMAT, cate, Uri.encode(keyword), page);
        return url;
    }

    @Override
    public boolean isReachable() {
        // Opens a blocking connection, so on Android it has to run off the main thread. Only a
        // final 200 status counts as reachable; any other status or an I/O failure returns false.
        try {
            Log.d(LOG_TAG, "check Nyaa");
            URL url = new URL(BASE_URL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setInstanceFollowRedirects(true);
            // The connection attempt gives up after 2000 ms.
            con.setConnectTimeout(2000);
            Log.d(LOG_TAG, "Nyaa response code = " + con.getResponseCode());
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Stores the address reached after redirects, which getBaseUrl then returns. The
                // field is static, so every instance sees the change.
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
    public String getBaseUrl() {
        return BASE_URL;
    }

    @Override
    public String getSiteName() {
        return NAME;
    }

    private List<SearchResult> parseResults(String content) {
        List<SearchResult> results = new ArrayList<>();
        // A page showing the site's no-results text yields an empty list, which makes loadPage
        // clear hasMoreResults.
        if (content.contains("No results found")) {
            return results;
        }
        List<String> items = new ArrayList<>();
        // Each pass cuts one row, from its opening tag with class "default" through the next
        // closing row tag, and then continues on the rest of the content. Rows with any other
        // opening tag are never collected.
        while (true) {
            int index = content.indexOf("<tr class=\"default\">");
            if (index < 0) {
                break;
            }
            int index2 = content.indexOf("</tr>", index);
            int index3 = index2 + "</tr>".length();
            String item = content.substring(index, index3);
            items.add(item);
            Log.d(LOG_TAG, "item: " + item);
            content = content.substring(index3);
        }
        for(int i = 0; i < items.size(); i++)  {
            SearchResult result = parseItem(items.get(i));
            if (result != null) {
                results.add(result);
            }
        }
        if (results.size() == 0) {
            hasMoreResults = false;
        }
        return results;
    }

    private SearchResult parseItem(String item) {

        SearchResult result = new SearchResult();
        // Walks the cells of the row in order and counts them with i, so cell 0 is skipped. Each
        // cell runs from "<td" to the next "</td>", and the row is shortened after every cell.
        int index = item.indexOf("<td");
        int i = 0;
        // columns: 1 = name, 2 = magnet link, 3 = file size, 4 = time
        while (index >= 0) {
            int sec = item.indexOf("</td>", index);
            String col = item.substring(index, sec + "</td>".length());
            if (i == 1) {
                // Uses the last title attribute and the last quote-bracket in the cell; for a cell
                // containing the anchor <a href="/view/1" title="Foo">Foo</a>, this yields "Foo".
                int start = col.lastIndexOf("title=\"");
                int end = col.lastIndexOf("\">");
                if (start >= 0 && start < end) {
                    result.name = col.substring(start + "title=\"".length(), end);
                    Log.d(LOG_TAG, "name: " + result.name);
                }
            } else if (i == 2) {
                int magnetStart = col.indexOf("magnet:?");
                int magnetEnd = col.indexOf("\">", magnetStart);
                if (magnetStart >= 0 && magnetStart < magnetEnd) {
                    // The href value stops at its closing quote, and HTML-escaped ampersands are
                    // turned back into "&" so the magnet parameters separate correctly.
                    result.magnetLink = col.substring(magnetStart, magnetEnd).replace("&amp;", "&");
                    Log.d(LOG_TAG, "magnet link: " + result.magnetLink);
                }
            } else if (i == 3) {
                // The cell text starts at its own "<td", so this only matches when the cell's
                // opening tag is exactly the text-center form; "<td class="text-center">1.2
                // GiB</td>" gives "1.2 GiB".
                int sizeStart = col.indexOf("<td class=\"text-center\">");
                int sizeEnd = col.indexOf("</td>");
                if (sizeStart >= 0 && sizeStart < sizeEnd) {
                    result.fileSize = col.substring(sizeStart + "<td class=\"text-center\">".length(), sizeEnd);
                    Log.d(LOG_TAG, "file size: " + result.fileSize);
                }
            } else if (i == 4) {
                // Takes everything after the first quote-bracket in the cell, which ends the
                // opening tag's last attribute, up to the closing cell tag.
                int timeStart = col.indexOf("\">");
                int timeEnd = col.indexOf("</td>");
                if (timeStart >= 0 && timeStart < timeEnd) {
                    result.recordingTime = col.substring(timeStart + 2, timeEnd);
                    Log.d(LOG_TAG, "time: " + result.recordingTime);
                }
            }
            i ++;
            item = item.substring(sec + "</td>".length());
            index = item.indexOf("<td");
        }
        result.keyword = keyword;
        return result;
    }

    private void loadPage(final String keyword, int page) {
        // currentPage is updated before the request is sent, so loadNextPage counts from the page
        // that was requested, whatever its outcome.
        currentPage = page;
        hasMoreResults = true;
        Request.Builder builder = HttpClient.newRequestBuilder();
        builder.url(buildUrl(keyword, page));
        Request request = builder.build();
        // Replacing currentCall marks every earlier pending call as stale; both handlers below
        // compare against it.
        currentCall = httpClient.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures of stale calls are dropped silently.
                if (callback != null && call == currentCall) callback.onError(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A stale answer is closed unread so that its connection is released.
                if (call != currentCall) {
                    response.close();
                } else if (response.isSuccessful()) {
                    // Handlers of an enqueued call run on an OkHttp worker thread, so the callback
                    // receives results off the UI thread.
                    String content = response.body().string();
                    List<SearchResult> results = parseResults(content);
                    if (results == null || results.size() == 0) {
                        hasMoreResults = false;
                    }
                    if (callback != null) callback.onResults(results);
                } else {
                    response.close();
                    if (callback != null) callback.onError("error: " + response.code());
                }
            }
        });
    }
}
