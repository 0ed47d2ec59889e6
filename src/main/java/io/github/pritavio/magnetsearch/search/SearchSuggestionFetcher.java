package io.github.pritavio.magnetsearch.search;

import android.net.Uri;
import android.util.Log;

import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.model.StringSuggestion;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;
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

    private static final String TAG = "a";

    private OkHttpClient client = new OkHttpClient();
    /**
     * The keyword is appended URL-encoded.
     */
    private String baseUrl = "https://sp0.baidu.com/5a1Fazu8AA54nxGko9WTAnF6hhy/su?wd=";

    static String getTag() {
        return TAG;
    }

    private void fetch(String keyword, ObservableEmitter<Object> emitter) {
        Request request = HttpClient.newRequestBuilder()
                .url(baseUrl + Uri.encode(keyword))
                .build();

        // OkHttp runs these callbacks on its own worker thread, not the Android main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                emitter.onError(new Throwable("Not Found"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the text between "(" and a later ");" is parsed as JSON; a body without them
                // gives an empty list.
                String catchResult = null;
                // The body can be read only once, so the string is kept and reused below.
                catchResult = response.body().string();
                Log.d(getTag(), catchResult);
                // The list stays empty if the JSON is malformed or has no "s" array. An empty list
                // is still passed on rather than nothing.
                List<StringSuggestion> result = new ArrayList<>();
                // 去掉 JSONP 包装, 只保留括号内的 JSON
                String catchFiltered = catchResult.indexOf(");") > catchResult.indexOf("(")
                        ? catchResult.substring(catchResult.indexOf("(") + 1, catchResult.indexOf(");")) : "";
                Log.d(getTag(), catchFiltered);
                try {
                    JSONObject jobj = new JSONObject(catchFiltered);
                    JSONArray jData = jobj.optJSONArray("s");
                    if (jData != null) {
                        result = new ArrayList<>();
                        for (int i = 0; i < jData.length(); i++) {
                            result.add(new StringSuggestion(jData.getString(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                emitter.onNext((List<StringSuggestion>)result);
            }
        });

    }

    public Observable<List<StringSuggestion>> suggest(String keyword) {
        return Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            fetch(keyword, emitter);
        })
        .subscribeOn(Schedulers.io())
        .map((Function<Object, List<StringSuggestion>>) items -> (List<StringSuggestion>) items);
    }
}
