/*
 * Lets OkHttp share cookies with Android WebView through the process-wide CookieManager. Requests
 * read the WebView cookies stored for the URL and responses write their cookies back, so both see
 * the same session.
 */
package io.github.pritavio.magnetsearch.utils;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebViewCookieJar implements CookieJar {
    private CookieManager cookieManager;

    public WebViewCookieJar() {
        cookieManager = CookieManager.getInstance();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();

        String cookiesString = cookieManager.getCookie(urlString);

        if (cookiesString != null && !cookiesString.isEmpty()) {
            //We can split on the ';' char as the cookie manager only returns cookies
            //that match the url and haven't expired, so the cookie attributes aren't included
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

            for (String header : cookieHeaders) {
                // A string such as "a=1; b=2" splits into two pieces, and each is parsed against
                // the request URL.
                cookies.add(Cookie.parse(url, header));
            }

            return cookies;
        }

        return Collections.emptyList();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();

        for (Cookie cookie : cookies) {
            // cookie.toString() yields Set-Cookie style text with its attributes, which
            // CookieManager stores for the URL.
            cookieManager.setCookie(urlString, cookie.toString());
        }
    }
}
