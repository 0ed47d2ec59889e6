/*
 * Shows the details of one search result passed in the launching intent, and offers actions on its
 * magnet link. The result's detailUrl is loaded in one of two ways. Either the WebView loads it
 * and the finished page is pulled out through a JavaScript bridge, or HttpClient fetches the HTML
 * directly. A parser chosen by the SearchAdapter extra then fills the shared searchResult in place
 * and posts message 0 to WeakHandler. The handler runs populateDetail on the main thread,
 * replacing the progress bar with the built view.
 */
package io.github.pritavio.magnetsearch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.analytics.tracking.EventTracker;
import com.cocosw.bottomsheet.BottomSheet;

import io.github.pritavio.common.ApkDownloader;
import io.github.pritavio.config.RemoteConfig;
import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.detail.DetailViewBuilder;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.sites.btdb.BtdbSearch;
import io.github.pritavio.magnetsearch.source.ciligou.CiliGouSource;
import io.github.pritavio.magnetsearchpro.R;

import java.lang.ref.WeakReference;

public class DetailActivity extends AppCompatActivity {
    public static final String TAG = "DetailActivity";

    private Toolbar toolbar;
    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout detailContainer;
    private SearchResult searchResult;
    /**
     * Selects the HTML parser used in HtmlProcessor; it comes from the SearchAdapter extra and
     * defaults to 0.
     */
    private int searchAdapterType;
    /**
     * Counts WebView load errors over the activity's whole life and is never reset, so at most
     * three reloads are attempted in total.
     */
    private int errorCount;
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main thread.
     */
    private WeakHandler handler;
    /**
     * Created lazily on the first in-app download and then reused, so isDownloading can stop a
     * second download from starting.
     */
    private ApkDownloader apkDownloader;

    /**
     * Holds the activity only weakly, so a pending message does not keep a finished activity in
     * memory.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<DetailActivity> activityRef;

        WeakHandler(DetailActivity activity) {
            activityRef = new WeakReference<DetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 0 means a parser has filled searchResult. populateDetail runs here because
            // it touches views, and the sender may be a background thread.
            if (msg.what == 0) {
                DetailActivity activity = activityRef.get();
                activity.populateDetail();
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private void openDownloadPage(DialogInterface dialog, int which) {
        // The page URL comes from remote config, with a built-in default when the key is absent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("shuoFengUrl", "http://author.example/blog/index.html?projects/index.md")));
        startActivity(intent);

    }

    /**
     * Hands the magnet link to an external app whose package and activity come from remote config,
     * or offers to get that app if it is not installed.
     */
    private void launchShuoFengApp(SearchResult result) {
        EventTracker.onEvent(this, "SFClick");
        String packageName = RemoteConfig.getString("shuoFengPackageName", "com.liaoliao.dl.application");
        String activity = RemoteConfig.getString("shuoFengActivity", "com.liaoliao.dl.application.ll.MagnetActivity");

        // The app counts as installed only when the package exists and is enabled.
        // NameNotFoundException leaves this false, so the dialog branch runs.
        boolean installed = false;
        try {
            ApplicationInfo info = this.getPackageManager().getApplicationInfo(packageName, 0);
            if (info != null && info.enabled) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (installed) {
            // The explicit component starts that app's activity directly, and NEW_TASK puts it in
            // its own task. The link travels in the arge1 extra.
            ComponentName cn = new ComponentName(packageName, activity);
            Intent intent = new Intent();
            Bundle bd = new Bundle();
            bd.putString("arge1", result.magnetLink);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bd);
            intent.setComponent(cn);
            startActivity(intent);
            EventTracker.onEvent(this, "SFSuccess");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.sf_download_title)).setMessage(getString(R.string.sf_download_content))
                    .setNeutralButton(getString(R.string.sf_download_browser), (dialog, which) -> {
                        openDownloadPage(dialog, which);
                    })
                    .setPositiveButton(getString(R.string.sf_download_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = RemoteConfig.getString("shuoFengDownload3", "");
                            // The user is sent to the download page instead of an in-app download
                            // when no download URL is configured, when Play Services is present,
                            // or when pro is active.
                            if (TextUtils.isEmpty(url) || AppUtils.isGooglePlayServicesAvailable(DetailActivity.this) || AppUtils.isProActive(DetailActivity.this)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("shuoFengUrl", "http://author.example/blog/index.html?projects/index.md")));
                                startActivity(intent);
                                EventTracker.onEvent(DetailActivity.this, "SFDownload");
                            } else {
                                // 启动应用内下载
                                if (apkDownloader == null) {
                                    apkDownloader = new ApkDownloader(DetailActivity.this);
                                }
                                // The fetched response body is itself used as the APK URL, so the
                                // config value points at something that returns the real download
                                // link.
                                HttpClient.getInstance().fetchAsync(url, new HttpClient.ResultListener() {
                                    @Override
                                    public void onError() {
                                        // Moved onto the main thread, where the toast has to be
                                        // shown.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(DetailActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(String url) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Skips the request while an earlier download is
                                                // still running, so repeated taps do not start a
                                                // second copy.
                                                if (!apkDownloader.isDownloading()) {
                                                    apkDownloader.download(url, "sfxz.apk");
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
            builder.create().show();
        }
    }

    // Requests to hosts other than the supported search sites are blocked as ads
    private boolean isKnownSite(String url) {
        return url.contains("btkitty") || url.contains("alicili")
                || url.contains("btdb") || url.contains("btdigg") || url.contains("ciligou");
    }

    /**
     * Rebuilds the detail view from searchResult. Clearing the container first means a second call
     * replaces the view instead of stacking another copy.
     */
    private void populateDetail() {
        progressBar.setVisibility(View.GONE);
        detailContainer.removeAllViews();
        DetailViewBuilder builder = new DetailViewBuilder(this);
        builder.addSection(getString(R.string.detail_info));
        builder.addKeyValue(getString(R.string.detail_name), searchResult.name);
        builder.addKeyValue(getString(R.string.detail_size), searchResult.fileSize);
        builder.addKeyValue(getString(R.string.detail_count), searchResult.fileCount);
        builder.addKeyValue(getString(R.string.detail_added_time), searchResult.recordingTime);
        // Speed is optional; the row is left out when it is null or empty.
        if (!TextUtils.isEmpty(searchResult.speed))
            builder.addKeyValue(getString(R.string.detail_speed), searchResult.speed);
        builder.addKeyValue(getString(R.string.detail_hot), searchResult.popularity);
        builder.addClickableKeyValue(getString(R.string.detail_magnet_link), searchResult.magnetLink, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Actions come from R.menu.list, and which is the chosen item's id, matched
                // against the menu ids below.
                BottomSheet shareSheet = new BottomSheet.Builder(DetailActivity.this)
                        .title(getString(R.string.actions))
                        .sheet(R.menu.list)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.action_share:
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, searchResult.magnetLink);
                                    startActivity(Intent.createChooser(sendIntent, "分享"));
                                    EventTracker.onEvent(DetailActivity.this, "MenuShare");
                                    break;
                                case R.id.action_copy:
                                    Log.d(TAG, "复制: " + searchResult.name);
                                    Log.d(TAG, "链接: " + searchResult.magnetLink);
                                    ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("MagnetLink", searchResult.magnetLink);
                                    manager.setPrimaryClip(clip);
                                    Toast.makeText(DetailActivity.this, "已复制磁力链接", Toast.LENGTH_SHORT).show();
                                    EventTracker.onEvent(DetailActivity.this, "MenuCopy");
                                    break;
                                    case R.id.action_other_download:
                                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchResult.magnetLink));
                                        startActivity(Intent.createChooser(viewIntent, "选择下载的应用"));
                                        break;
                                    case R.id.action_shuo_feng_download:
                                        launchShuoFengApp(searchResult);
                                        break;
                                    case R.id.action_files:
                                        Intent intent = new Intent(DetailActivity.this, BtInfoListActivity.class);
                                        intent.putExtra("hash", searchResult.getInfoHash());
                                        startActivity(intent);
                                        break;
                                }
                            }
                        })
                        .build();
                // The shared menu carries entries not offered here, so they are removed before the
                // sheet is shown.
                shareSheet.getMenu().removeItem(R.id.action_detail);
                shareSheet.getMenu().removeItem(R.id.action_files);
                shareSheet.getMenu().removeItem(R.id.action_xunlei_download);
                // Setting showShuoFeng to false hides the external-downloader entry. Otherwise a
                // non-empty shuoFengTitle replaces that entry's label.
                if (RemoteConfig.getString("showShuoFeng", "true").equals("false")) {
                    shareSheet.getMenu().removeItem(R.id.action_shuo_feng_download);
                } else if (!RemoteConfig.getString("shuoFengTitle", "").equals("")) {
                    shareSheet.getMenu().findItem(R.id.action_shuo_feng_download).setTitle(RemoteConfig.getString("shuoFengTitle", getString(R.string.sf_download_title)));
                }
                shareSheet.show();
            }
        });
        // Each list section appears only when the parser filled that list; a null list adds
        // neither a heading nor items.
        if (searchResult.files != null) {
            builder.addSection(getString(R.string.detail_file_list));
            for (int i = 0; i < searchResult.files.size(); i++) {
                builder.addItem(searchResult.files.get(i));
            }
        }
        if (searchResult.relevantSearches != null) {
            builder.addSection(getString(R.string.detail_related_search));
            for (int i = 0; i < searchResult.relevantSearches.size(); i++) {
                final String keyword = searchResult.relevantSearches.get(i);
                builder.addLinkItem(keyword, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns the keyword under key with RESULT_OK and closes, leaving the
                        // starting activity to run the new search.
                        Intent intent = new Intent();
                        intent.putExtra("key", keyword);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
        detailContainer.addView(builder.build());
    }

    /**
     * Exposed to page JavaScript as HTMLOUT. processHTML receives the full page markup and fills
     * searchResult in place.
     */
    class HtmlProcessor {
        @android.webkit.JavascriptInterface
        public void processHTML(String html) {
            Log.d(TAG, "processHTML");
            // Types 0 and 2 share the same parser. Any other unknown type returns without posting,
            // so the progress bar stays visible.
            if (searchAdapterType == 0) {
                BtdbSearch.parseFileList(html, searchResult);
            } else if (searchAdapterType == 1) {
                SearchPresenter.parseDetails(html, searchResult);
            } else if (searchAdapterType == 2) {
                BtdbSearch.parseFileList(html, searchResult);
            } else if (searchAdapterType == 3) {
                BtdiggSearcher.parseHtml(html, searchResult);
            } else if (searchAdapterType == 4) {
                CiliGouSource.getDetail(html, searchResult);
            } else {
                return;
            }
            // JavaScript interface calls arrive on a WebView background thread, so the view update
            // is posted to the main-thread handler.
            handler.sendEmptyMessage(0);
        }
    }

    protected void setupWebView() {
        // JavaScript must be enabled for the javascript: URL in onPageFinished and for the HTMLOUT
        // bridge to work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "加载完成 " + url);
                // Only the detail page itself, compared case-insensitively, triggers extraction. A
                // page whose URL differs from detailUrl, such as a redirect target, never runs a
                // parser.
                if (view.getUrl() != null && url.toLowerCase().equals(searchResult.detailUrl.toLowerCase())) {
                    // Wraps the document's inner HTML back in html tags and passes it to
                    // processHTML through the HTMLOUT bridge.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "ERROR: " + description);
                // Errors 1 to 3 each reload detailUrl. The fourth error shows a dialog whose
                // button closes the activity.
                errorCount++;
                if (errorCount > 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                            builder.setTitle("获取详情失败");
                            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).create().show();
                        }
                    });
                } else {
                    webView.loadUrl(searchResult.detailUrl, AppUtils.getDefaultHeaders());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The default implementation forwards main-frame errors to the older overload
                // above, so subresource failures do not count toward retries.
                super.onReceivedError(view, request, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Lowercased so isKnownSite matches regardless of case.
                String lowUrl = url.toLowerCase();
                Log.d(TAG, "url: " + lowUrl);
                if (!isKnownSite(lowUrl)) {
                    Log.d(TAG, "屏蔽广告url " + lowUrl);
                    // Returning a response with no data blocks the request instead of fetching it.
                    return new WebResourceResponse(null, null, null);
                }
                // Requests to known sites go ahead through the default loading.
                return super.shouldInterceptRequest(view, lowUrl);
            }
        });
        // This name must match window.HTMLOUT in the injected script.
        webView.addJavascriptInterface(new HtmlProcessor(), "HTMLOUT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Created before either loading path starts, since both paths post to it.
        handler = new WeakHandler(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        detailContainer = (FrameLayout) findViewById(R.id.detail);
        Intent intent = getIntent();
        searchResult = (SearchResult) intent.getSerializableExtra("SearchResult");
        // Without a result there is nothing to show, so the activity closes before reading the
        // intent's other extras.
        if (searchResult == null) {
            finish();
            return;
        }
        searchAdapterType = intent.getIntExtra("SearchAdapter", 0);
        boolean useOkHttp = intent.getBooleanExtra("UseOkHttp", false);
        setTitle(searchResult.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // By default the page loads in the WebView. UseOkHttp fetches the HTML directly and skips
        // the bridge.
        if (!useOkHttp)
        {
            setupWebView();
            webView.loadUrl(searchResult.detailUrl, AppUtils.getDefaultHeaders());
        } else {
            HttpClient.getInstance().fetchAsync(searchResult.detailUrl, new HttpClient.ResultListener() {
                private void showLoadError() {
                    Toast.makeText(DetailActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onError() {
                    DetailActivity.this.runOnUiThread(() -> {
                        this.showLoadError();
                    });

                }

                @Override
                public void onSuccess(String html) {
                    // Only type 4 has a parser on this path. Other types get no message and stay
                    // on the progress bar.
                    if (searchAdapterType == 4) {
                        CiliGouSource.getDetail(html, searchResult);
                        handler.sendEmptyMessage(0);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Shares the magnet link with a fixed suffix appended, sent directly without a
            // chooser.
            intent.putExtra(Intent.EXTRA_TEXT, searchResult.magnetLink + " -来自小磁力");
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
