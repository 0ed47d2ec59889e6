/*
 * Wraps one OkHttpClient configured with SslUtils' socket factory and hostname verifier, and
 * offers a shared instance plus helpers. newRequestBuilder seeds each request with AppUtils'
 * default headers. fetchAsync uses it, enqueues the call on OkHttp's dispatcher and reports back
 * through ResultListener on OkHttp's background callback thread, not the UI thread. readStream is
 * a separate path for plain URLConnection responses and decodes the whole body as UTF-8.
 */
package io.github.pritavio.magnetsearch.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import io.github.pritavio.magnetsearch.ssl.SslUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    private static HttpClient instance;

    private OkHttpClient client;

    public HttpClient() {
        client = new OkHttpClient.Builder()
                .sslSocketFactory(SslUtils.createSslSocketFactory())
                .hostnameVerifier(SslUtils.defaultHostnameVerifier())
                .build();
    }

    public static HttpClient getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public static String readStream(URLConnection conn) throws IOException {
        InputStream stream = conn.getInputStream();
        byte[] buf = new byte[1024];
        byte[] result = new byte[]{};
        int bytesRead = 0;
        // Each read appends to a freshly sized array, with the old contents copied ahead of the
        // new chunk: reads of 1024 and then 300 bytes give arrays of 1024 and then 1324 bytes.
        while ((bytesRead = stream.read(buf)) != -1) {
            byte[] temp = new byte[result.length + bytesRead];
            System.arraycopy(result, 0, temp, 0, result.length);
            System.arraycopy(buf, 0, temp, result.length, bytesRead);
            result = temp;
        }
        stream.close();
        return new String(result, "utf-8");
    }

    public static Request.Builder newRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        for (String key : AppUtils.getDefaultHeaders().keySet()) {
            builder.addHeader(key, AppUtils.getDefaultHeaders().get(key));
        }
        return builder;
    }

    public void fetchAsync(String url, final HttpClient.ResultListener listener) {
        Request.Builder builder = newRequestBuilder();
        builder.url(url);
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads and closes the body, so only the error branch closes the
                    // response explicitly.
                    String result = response.body().string();
                    listener.onSuccess(result);
                } else {
                    response.close();
                    listener.onError();
                }
            }
        });
    }

    public OkHttpClient getClient() {
        return client;
    }

    public interface ResultListener {
        void onSuccess(String result);
        void onError();
    }
}
