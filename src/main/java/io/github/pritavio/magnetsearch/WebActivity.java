/*
 * Loads a site in a WebView with JavaScript and cookies on, so cookies the site sets land in the
 * shared CookieManager. Leaving by back or the up arrow both go through done(), which flushes
 * cookies to storage before returning the static resultCode to the caller.
 */
package io.github.pritavio.magnetsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearchpro.R;

/**
 * 网站验证页面: 在 WebView 中打开搜索源网站, 让用户通过网站的验证,
 * 验证后的 Cookie 存在共享的 CookieManager 中 (WebViewCookieJar 读取)
 */
public class WebActivity extends AppCompatActivity {
    /**
     * Static and public, so any code can change the result every later instance returns; RESULT_OK
     * until changed.
     */
    public static int resultCode = RESULT_OK;

    private WebView webView;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String url = getIntent().getStringExtra("url");
        // The page URL doubles as the toolbar title.
        setTitle(url);

        CookieManager.getInstance().setAcceptCookie(true);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // The default headers go with this first request only; later navigations use the WebView's
        // own headers.
        webView.loadUrl(url, AppUtils.getDefaultHeaders());
    }

    private void done() {
        // Flushed first so the cookies are persisted before the caller gets the result and reads
        // them.
        CookieManager.getInstance().flush();
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        done();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            done();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
