/*
 * Fetches keyword suggestions from a remote endpoint and delivers them as an RxJava Observable.
 * suggest wraps fetch so that each subscription sends one asynchronous OkHttp request. The
 * response is a JSONP body: the wrapper is stripped, and the "s" array is turned into
 * StringSuggestion objects. A network failure reaches the emitter as an error, while a parse
 * failure still emits a list.
 */
package io.github.pritavio.magnetsearch.search;

import android.net.Uri;
import android.util.Log;

import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.model.StringSuggestion;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestionFetcher {

    private static final String TAG = "SearchSuggestionFetcher";

    private OkHttpClient client = new OkHttpClient();
    /**
     * The keyword is appended URL-encoded.
     */
    private String baseUrl = "https://sp0.baidu.com/5a1Fazu8AA54nxGko9WTAnF6hhy/su?wd=";

    private void fetch(String keyword, ObservableEmitter<List<StringSuggestion>> emitter) {
        Request request = HttpClient.newRequestBuilder()
                .url(baseUrl + Uri.encode(keyword))
                .build();

        // enqueue returns at once, so fetch does not block. The callbacks run on an OkHttp thread,
        // not on the io scheduler thread used by subscribeOn.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport failure is reported with the same fixed "Not Found" message, and
                // the IOException itself is dropped.
                emitter.onError(new Throwable("Not Found"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the text between "(" and a later ");" is parsed as JSON; a body without them
                // gives an empty list.
                // The body can be read only once, so the string is kept and reused below.
                String body = response.body().string();
                Log.d(TAG, body);
                List<StringSuggestion> result = new ArrayList<>();
                // 去掉 JSONP 包装, 只保留括号内的 JSON
                String json = body.indexOf(");") > body.indexOf("(")
                        ? body.substring(body.indexOf("(") + 1, body.indexOf(");")) : "";
                Log.d(TAG, json);
                try {
                    // For a body such as cb({"q":"x","s":["a","b"]}); the json string is
                    // {"q":"x","s":["a","b"]}, which yields suggestions a and b. An empty json
                    // string throws here and is caught below.
                    JSONObject jobj = new JSONObject(json);
                    JSONArray jData = jobj.optJSONArray("s");
                    if (jData != null) {
                        for (int i = 0; i < jData.length(); i++) {
                            result.add(new StringSuggestion(jData.getString(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs even after a JSONException. The subscriber then gets the suggestions
                // added before the failure, or an empty list.
                emitter.onNext(result);
            }
        });

    }

    public Observable<List<StringSuggestion>> suggest(String keyword) {
        // create defers the work until subscription, so subscribing twice sends two separate
        // requests.
        return Observable.<List<StringSuggestion>>create(emitter -> {
            fetch(keyword, emitter);
        })
        .subscribeOn(Schedulers.io());
    }
}
