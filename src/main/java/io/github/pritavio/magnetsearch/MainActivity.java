/*
 * Runs the main search screen. A query comes from the floating search bar, from text selected in
 * another app, or back from the detail screen. It runs against one magnet search source, picked
 * from the saved preference or found by racing availability checks in automatic mode. Results can
 * be blended with a second source's results, then shown in a paged list with ads, and each row
 * opens a sheet of actions on its magnet link. searchAdapter and pendingQuery carry the main
 * ordering rule: a search starts only once a source is set; until then the query waits in
 * pendingQuery and selectSource runs it.
 */
package io.github.pritavio.magnetsearch;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.analytics.tracking.EventTracker;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.github.pritavio.aboutpage.AboutPage;
import io.github.pritavio.common.Helper;
import io.github.pritavio.magnetsearch.ad.AdMobProvider;
import io.github.pritavio.magnetsearch.ad.AdProvider;
import io.github.pritavio.magnetsearch.ad.KeywordSuggestion;
import io.github.pritavio.magnetsearch.ad.QQAdProvider;
import io.github.pritavio.magnetsearch.list.EndlessScrollListener;
import io.github.pritavio.magnetsearch.list.SearchResultAdapter;
import io.github.pritavio.magnetsearch.search.SearchAdapter;
import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.SortableAdapter;
import io.github.pritavio.magnetsearch.search.SuggestionProvider;
import io.github.pritavio.magnetsearch.search.alicili.AliciliAdapter;
import io.github.pritavio.magnetsearch.search.btbook.BtBookAdapter;
import io.github.pritavio.magnetsearch.search.btdb.BtdbAdapter;
import io.github.pritavio.magnetsearch.search.btkitty.BtKittyAdapter;
import io.github.pritavio.magnetsearch.search.dabaicai.DabaicaiAdapter;
import io.github.pritavio.magnetsearch.search.nimasou.NimasouAdapter;
import io.github.pritavio.magnetsearch.views.ProgressIndicator;
import io.github.pritavio.magnetsearch.views.TagGroup;
import io.github.pritavio.magnetsearchpro.R;
import io.github.pritavio.online.ApkDownloader;
import io.github.pritavio.online.OnlineConfig;
import io.github.pritavio.online.OnlineParams;
import io.github.pritavio.rate.RateApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private final static String logTag = MainActivity.class.getSimpleName();

    /**
     * Maps a row of the source picker (0 is automatic, 1 to 6 are the six sources) to the value
     * stored in preferences. Because it is static, every instance shares it, and each constructor
     * run writes the same entries again.
     */
    private static SparseIntArray indexToAdapterValue = new SparseIntArray();
    /**
     * Inverse of indexToAdapterValue, used to preselect the saved row in the picker.
     * SparseIntArray.get returns 0 for a missing key, so an unknown stored value lands on the
     * automatic row.
     */
    private static SparseIntArray adapterValueToIndex = new SparseIntArray();
    /**
     * Keyed by preference value. Background tasks in checkAdapterAvailability write these flags
     * and showAdapterPicker reads them for its labels. Each key the picker reads must be present,
     * because get() is unboxed straight into a boolean.
     */
    private static Map<Integer, Boolean> adapterAvailable = new HashMap<>();

    private RecyclerView recyclerView;
    private SearchResultAdapter resultAdapter;
    private ProgressBar loadingBar;
    private TextView tipsView;
    private TagGroup tagGroup;
    private LinearLayout adContainer;
    private FloatingSearchView searchView;
    private ProgressIndicator progressIndicator;

    /**
     * The source that runs searches. It is null before a source is chosen, during automatic
     * picking and after a search error, and startSearch calls it without a null test, so callers
     * check it first.
     */
    private SearchAdapter searchAdapter;
    /**
     * Set only while searchAdapter is null. selectSource takes it, clears it and runs it once a
     * source is assigned.
     */
    private String pendingQuery;
    private EndlessScrollListener loadMoreListener;
    private SuggestionProvider suggestionProvider;
    /**
     * Set when the window detaches, so showAlert builds no dialog for a window that is gone.
     */
    private boolean isDetached;
    private AdProvider interstitialAd;

    /**
     * Second source whose results go ahead of the main ones. It is assigned by a background task
     * in applySelectedAdapter, so it can still be null when the first search starts.
     */
    private SearchAdapter auxAdapter;
    /**
     * Null means the second source has not answered yet, failed, or is not in use. The merge in
     * startSearch treats all of these as "no extra results".
     */
    private List<SearchResult> auxResults;
    /**
     * True from the start of a search until its first main result is handled. Only that result is
     * blended with auxResults.
     */
    private boolean pendingAuxLoad;

    private Helper helper = new Helper();
    private Handler mainHandler = new Handler();
    private ApkDownloader shuoFengDownloader;

    private String sourceName = "";

    /**
     * Guards the null test in each task of pickAvailableAdapter. The assignment itself happens
     * later, on the UI thread.
     */
    private final Object lock = new Object();

    /**
     * True from startSearch until the first result or an error arrives. While it is true, incoming
     * suggestions are dropped.
     */
    private boolean searching;

    /**
     * Set by createAdProvider to record which provider kind was chosen last. The item click
     * handler reads it to decide whether interstitials may be shown.
     */
    private boolean useAdMob;
    /**
     * Counts result clicks while interstitials are enabled. Only multiples of five may show one.
     */
    private int adClickCount = 0;

    /**
     * The static maps are rebuilt on each instance. The rebuild also resets every availability
     * flag to false, so picker labels read "not available" until the background checks report
     * back.
     */
    public MainActivity() {
        // 列表序号与搜索源值的对应关系，0xFF 为自动选择
        indexToAdapterValue.put(0, 0xFF);
        indexToAdapterValue.put(1, 0);
        indexToAdapterValue.put(2, 1);
        indexToAdapterValue.put(3, 2);
        indexToAdapterValue.put(4, 3);
        indexToAdapterValue.put(5, 4);
        indexToAdapterValue.put(6, 5);

        adapterValueToIndex.put(0xFF, 0);
        adapterValueToIndex.put(0, 1);
        adapterValueToIndex.put(1, 2);
        adapterValueToIndex.put(2, 3);
        adapterValueToIndex.put(3, 4);
        adapterValueToIndex.put(4, 5);
        adapterValueToIndex.put(5, 6);

        adapterAvailable.put(0xFF, false);
        adapterAvailable.put(0, false);
        adapterAvailable.put(1, false);
        adapterAvailable.put(2, false);
        adapterAvailable.put(3, false);
        adapterAvailable.put(4, false);
        adapterAvailable.put(5, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        // The package name selects the remote config URL: the pro package gets its own, and any
        // other package gets the default one.
        if (getPackageName().equals("io.github.pritavio.magnetsearch")) {
            OnlineConfig.getInstance(this).setUrl("https://config.example/api/apps/MagnetSearch/app.json");
        }
        else if (getPackageName().equals("io.github.pritavio.magnetsearchpro")) {
            OnlineConfig.getInstance(this).setUrl("https://config.example/api/apps/MagnetSearchPro/app.json");
        }
        else {
            OnlineConfig.getInstance(this).setUrl("https://config.example/api/apps/MagnetSearch/app.json");
        }
        OnlineConfig.getInstance(this).setDebug(false);

        // 渠道为 google_play_pro
        if ("google_play_pro".equals("google_play")) {
            OnlineConfig.getInstance(this).setGooglePlay(true);
        }
        else {
            OnlineConfig.getInstance(this).setGooglePlay(false);
        }

        AboutPage.getInstance(this).init();

        RateApp.init(this, getString(R.string.rate_app_title), getString(R.string.rate_app_content));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        loadingBar = (ProgressBar) findViewById(R.id.searchLoading);
        tipsView = (TextView) findViewById(R.id.tips);
        tagGroup = (TagGroup) findViewById(R.id.tagGroup);
        // The sort tags and the progress bar stay hidden until showResults or a search makes them
        // visible.
        tagGroup.setVisibility(View.GONE);
        adContainer = (LinearLayout) findViewById(R.id.adContainer);
        searchView = (FloatingSearchView) findViewById(R.id.floating_search_view);
        progressIndicator = (ProgressIndicator) findViewById(R.id.progressIndicator);
        progressIndicator.setProgress(0);
        progressIndicator.setVisibility(View.GONE);

        tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(int id) {
                // Related mode is cleared for every tag, then turned back on only for the related
                // tag.
                resultAdapter.setRelatedMode(false);

                // Tags act only when the current source is sortable. The sort codes are related 0,
                // recording time 1, file size 2 and popularity 4; no tag uses 3.
                if (searchAdapter instanceof SortableAdapter) {
                    SortableAdapter sortableAdapter = (SortableAdapter) searchAdapter;
                    switch (id) {
                        case R.id.tag_related:
                            // Choosing "related" sets pendingAuxLoad again, so the next main
                            // result is blended with the second source's results as on a fresh
                            // search.
                            pendingAuxLoad = true;
                            resultAdapter.setRelatedMode(true);
                            sortableAdapter.setSort(0);
                            break;
                        case R.id.tag_recordingTime:
                            sortableAdapter.setSort(1);
                            break;
                        case R.id.tag_fileSize:
                            sortableAdapter.setSort(2);
                            break;
                        case R.id.tag_popularity:
                            sortableAdapter.setSort(4);
                            break;
                    }
                    // The list is cleared and the loading views are shown here, but this listener
                    // makes no search call itself.
                    loadingBar.setVisibility(View.VISIBLE);
                    progressIndicator.setVisibility(View.VISIBLE);
                    progressIndicator.setProgress(0);
                    resultAdapter.getItems().clear();
                    resultAdapter.notifyDataSetChanged();
                }
            }
        });

        suggestionProvider = new SuggestionProvider(this);

        searchView.setOnTextMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdapterPicker();
            }
        });
        searchView.getTextMenu().setText(getString(R.string.search_source));

        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion suggestion) {
                // Stops the suggestion spinner before the search replaces the screen content.
                searchView.hideProgress();

                search(suggestion.getBody());
            }

            @Override
            public void onSearchAction(String currentQuery) {
                searchView.hideProgress();

                search(currentQuery);
            }
        });

        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                onOptionsItemSelected(item);
            }
        });

        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Deleting all the text from a non-empty box empties the suggestion list. Any
                // other change, including the first characters typed into an empty box, fetches
                // new suggestions.
                if (!oldQuery.equals("") && newQuery.equals("")) {
                    searchView.clearSuggestions();
                } else {
                    searchView.showProgress();
                    suggestionProvider.query(newQuery, new SuggestionProvider.Callback() {
                        @Override
                        public void onSuggestions(String query, List<KeywordSuggestion> results) {
                            searchView.hideProgress();
                            // Suggestions that arrive while a search is running are dropped, so
                            // the suggestion list does not open over the results being loaded.
                            if (!searching) {
                                searchView.swapSuggestions(results);
                            }
                        }
                    });
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        resultAdapter = new SearchResultAdapter(this);
        resultAdapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, final SearchResult item, int position) {
                // A null item marks a row that is not a search result; the else branch handles it.
                if (item != null) {
                    // contains() relies on SearchResult equality to tell whether the clicked row
                    // came from the second source.
                    if (auxResults != null && auxResults.contains(item)) {
                        EventTracker.onEvent(MainActivity.this, "DabaicaiClick");
                        Log.d(logTag, "点击了辅助搜索引擎的搜索结果");
                    }

                    // isGooglePlayServicesAvailable returns false with the literals shown, so this
                    // gate comes down to useAdMob. That flag is only set once createAdProvider has
                    // run.
                    if ((!getPackageName().equals("io.github.pritavio.magnetsearchpro") && isGooglePlayServicesAvailable()) || useAdMob) {
                        // With adClickCount at 0, an interstitial may show; at 1 to 4 it is
                        // skipped; at 5 it may show again. The counter advances even when no ad is
                        // ready, so an unready ad loses its turn.
                        if (adClickCount % 5 == 0 && interstitialAd.isInterstitialReady()) {
                            Log.d(logTag, "显示插屏广告");
                            interstitialAd.showInterstitial();
                        }
                        adClickCount++;
                    }

                    // The sheet is shown with the full menu first. The checks that follow remove
                    // entries from the menu of the sheet already on screen.
                    BottomSheet sheet = new BottomSheet.Builder(MainActivity.this)
                            .title(getString(R.string.actions))
                            .sheet(R.menu.list).listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.action_copy:
                                            Log.d(logTag, "复制: " + item.name);
                                            Log.d(logTag, "链接: " + item.magnet);
                                            ClipboardManager cm = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                            // Puts the magnet link itself, not the item name, on
                                            // the clipboard as plain text.
                                            cm.setPrimaryClip(ClipData.newPlainText("MagnetLink", item.magnet));
                                            showSnackbar("已复制磁力链接");

                                            EventTracker.onEvent(MainActivity.this, "MenuCopy");
                                            break;

                                        case R.id.action_share:
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, item.magnet);
                                            sendIntent.setType("text/plain");
                                            startActivity(Intent.createChooser(sendIntent, "分享"));

                                            EventTracker.onEvent(MainActivity.this, "MenuShare");
                                            break;

                                        case R.id.action_xunlei_download:
                                            openInXunlei(item);
                                            EventTracker.onEvent(MainActivity.this, "MenuXunLei");
                                            break;

                                        case R.id.action_detail:
                                            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                                            intent.putExtra("SearchResult", item);
                                            // Tells the detail screen which source produced the
                                            // item: 1 for AliciliAdapter, 2 for BtdbAdapter, 0 for
                                            // every other source. Request code 1000 is the one
                                            // onActivityResult checks.
                                            int searchAdapterType = 0;
                                            if (searchAdapter instanceof AliciliAdapter) {
                                                searchAdapterType = 1;
                                            } else if (searchAdapter instanceof BtdbAdapter) {
                                                searchAdapterType = 2;
                                            }
                                            intent.putExtra("SearchAdapter", searchAdapterType);
                                            startActivityForResult(intent, 1000);
                                            break;

                                        case R.id.action_files:
                                            Intent intent2 = new Intent(MainActivity.this, BtInfoListActivity.class);
                                            intent2.putExtra("hash", item.getHash());
                                            startActivity(intent2);
                                            break;

                                        case R.id.action_other_download:
                                            // Opens a chooser over every app that accepts the
                                            // magnet URI as ACTION_VIEW.
                                            Intent downloaderIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.magnet));
                                            startActivity(Intent.createChooser(downloaderIntent, "选择下载的应用"));
                                            break;

                                        case R.id.action_shuo_feng_download:
                                            downloadShuoFeng(item);
                                            break;
                                    }
                                }
                            })
                            .show();

                    // The left operand compares two equal literals and negates the result, so it
                    // is false. The detail entry is removed here only when the item has no
                    // detailUrl, and it is removed again below when the source lacks detail
                    // support.
                    if (!"google_play_pro".equals("google_play_pro") || TextUtils.isEmpty(item.detailUrl)) {
                        sheet.getMenu().removeItem(R.id.action_detail);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.magnet));
                    PackageManager pm = getPackageManager();
                    // The same ACTION_VIEW query as the "other download" action. With no handler
                    // the entry is removed; otherwise each handler's label and package are sent as
                    // an event.
                    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    boolean canHandle = list.size() > 0;
                    if (!canHandle) {
                        sheet.getMenu().removeItem(R.id.action_other_download);
                    } else {
                        for (ResolveInfo info : list) {
                            Map<String, String> props = new HashMap<String, String>();
                            String name = info.loadLabel(pm).toString();
                            String packageName = info.activityInfo.packageName;
                            Log.d(logTag, "name: " + name);
                            Log.d(logTag, "packageName: " + packageName);
                            props.put("name", name);
                            props.put("packageName", packageName);
                            EventTracker.onEvent(MainActivity.this, "DownloadApp", props);
                        }
                    }

                    // The file list entry is removed for every item.
                    sheet.getMenu().removeItem(R.id.action_files);
                    if (searchAdapter == null || !searchAdapter.supportsDetail()) {
                        sheet.getMenu().removeItem(R.id.action_detail);
                    }

                    // Remote switch: only the exact string "false" hides this entry, and a missing
                    // parameter keeps it. A non-empty "shuoFengTitle" parameter renames the entry.
                    String showShuoFeng = OnlineParams.get("showShuoFeng", "true");
                    if (showShuoFeng.equals("false")) {
                        sheet.getMenu().removeItem(R.id.action_shuo_feng_download);
                    } else {
                        String title = OnlineParams.get("shuoFengTitle", "");
                        if (!title.equals("")) {
                            sheet.getMenu().findItem(R.id.action_shuo_feng_download).setTitle(OnlineParams.get("shuoFengTitle", getString(R.string.sf_download_title)));
                        }
                    }

                    // This entry's default is "false", so it stays hidden unless the remote
                    // parameter holds some other value.
                    String showXunLei = OnlineParams.get("showXunLei", "false");
                    if (showXunLei.equals("false")) {
                        sheet.getMenu().removeItem(R.id.action_xunlei_download);
                    }

                } else {
                    // The position test adds nothing to item == null, which already holds here.
                    // Position 0 copies a fixed account string to the clipboard and shows it in an
                    // alert.
                    if (position == 0 && item == null) {
                        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clip.setPrimaryClip(ClipData.newPlainText("支付宝账号", "contact@mail.example"));
                        showAlert("已复制支付宝账号", "账号:contact@mail.example\n请打开支付宝粘贴\n");
                    }
                }
            }
        });
        recyclerView.setAdapter(resultAdapter);
        // createLoadMoreListener already stores the listener in the field; this assigns the same
        // object again.
        loadMoreListener = createLoadMoreListener(recyclerView);
        recyclerView.addOnScrollListener(loadMoreListener);

        // A source is set, or automatic picking is started, before any incoming query runs. A
        // query from the intent below therefore either starts at once or waits in pendingQuery.
        applySelectedAdapter();

        // Refreshes the availability flags in the background; the picker reads them the next time
        // it opens.
        checkAdapterAvailability();

        requestStoragePermissions();

        // ACTION_PROCESS_TEXT exists from API 23. Text chosen in another app's selection menu
        // arrives in EXTRA_PROCESS_TEXT and is searched at once, without focusing the search box.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = getIntent();
            if (intent != null && intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)) {
                CharSequence query = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                if (query != null) {
                    searchView.setSearchFocused(false);
                    searchView.setSearchText(query);
                    this.search(query.toString());
                }
            } else {
                searchView.setSearchFocused(true);
            }
        } else {
            searchView.setSearchFocused(true);
        }

        // Created last in onCreate. The item click handler calls this provider, so it has to exist
        // before any row can be tapped.
        interstitialAd = new AdMobProvider(this);
    }

    /**
     * Builds the paging listener, stores it in loadMoreListener and returns it.
     */
    private EndlessScrollListener createLoadMoreListener(final RecyclerView recyclerView) {
        loadMoreListener = new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int currentPage) {
                Log.d(MainActivity.logTag, "onLoadMore");
                // A true result from loadMore() means another page was requested, so a footer row
                // acts as a spinner until showResults clears the loading state. A false result
                // removes the footer if one is showing.
                if (searchAdapter != null && searchAdapter.loadMore()) {
                    setLoading(true);
                    // 显示一个View
                    View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.search_footer, recyclerView, false);
                    resultAdapter.setFooterView(view);
                    resultAdapter.notifyDataSetChanged();
                } else {
                    Log.d(MainActivity.logTag, "没有啦~");
                    if (resultAdapter.getFooterView() != null) {
                        resultAdapter.setFooterView(null);
                        setLoading(false);
                        resultAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        return loadMoreListener;
    }

    /**
     * Makes the given source the current one for display, runs any waiting query on it, then
     * checks in the background that it actually works.
     */
    private void selectSource(final SearchAdapter adapter) {
        Log.d(logTag, "选择" + adapter.getClass().getSimpleName());

        // The label comes from the adapter's type. A type not listed here keeps the previous
        // sourceName.
        if (adapter instanceof BtKittyAdapter) {
            sourceName = "btkitty";
        } else if (adapter instanceof AliciliAdapter) {
            sourceName = "alicili";
        } else if (adapter instanceof BtBookAdapter) {
            sourceName = "btbook";
        } else if (adapter instanceof NimasouAdapter) {
            sourceName = "nimasou";
        } else if (adapter instanceof BtdbAdapter) {
            sourceName = "btdb";
        } else if (adapter instanceof DabaicaiAdapter) {
            sourceName = "dabaicai";
        }
        tipsView.setText(getString(R.string.search_source_hint, sourceName));
        highlightText(tipsView, sourceName);
        // The query is cleared before it runs, so it runs only once. If the search later fails,
        // onError can set it again.
        if (pendingQuery != null) {
            String query = pendingQuery;
            pendingQuery = null;
            startSearch(query);
        }
        // isWorking() runs off the UI thread. When it returns false, automatic picking starts and
        // a snackbar is shown. This check can finish after a waiting query has already started on
        // this source.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!adapter.isWorking()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pickAvailableAdapter();
                            showSnackbar(getString(R.string.search_source_not_work));
                        }
                    });

                }
            }
        });
    }

    /**
     * Hands the magnet link to a specific downloader package when it is installed and enabled;
     * otherwise offers to get that app. A missing package throws NameNotFoundException, which is
     * treated as not installed.
     */
    private void downloadShuoFeng(SearchResult item) {
        EventTracker.onEvent(this, "SFClick");
        boolean shuoFengInstalled = false;
        try {
            ApplicationInfo sf = getPackageManager().getApplicationInfo("com.shuofeng.dl.application", 0);
            shuoFengInstalled = sf != null && sf.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            shuoFengInstalled = false;
        }

        if (shuoFengInstalled) {
            // Launches an explicit component in a new task and passes the magnet link under the
            // extra key "arge1".
            ComponentName cn = new ComponentName("com.shuofeng.dl.application",
                    "com.shuofeng.dl.application.sf.MagnetActivity");
            Intent intent = new Intent();
            Bundle args = new Bundle();
            args.putString("arge1", item.magnet);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(args);
            intent.setComponent(cn);
            startActivity(intent);
            EventTracker.onEvent(this, "SFSuccess");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.sf_download_title)).setMessage(getString(R.string.sf_download_content))
                    .setPositiveButton(getString(R.string.sf_download_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = OnlineParams.get("shuoFengDownload", "");
                            // A direct APK download needs a non-empty "shuoFengDownload" parameter
                            // and neither Play services nor a Play build. isGooglePlayBuild
                            // returns true with the literals shown, so the else branch opens a
                            // page instead.
                            if (!TextUtils.isEmpty(url) && (!isGooglePlayServicesAvailable() && !isGooglePlayBuild())) {
                                // Appending the current time as a query parameter makes each
                                // download request URL distinct.
                                url += "?t=" + System.currentTimeMillis();
                                if (shuoFengDownloader == null) {
                                    shuoFengDownloader = new ApkDownloader(MainActivity.this);
                                }
                                // The downloader is created once and reused, and a download
                                // already in progress is not started again.
                                if (!shuoFengDownloader.isDownloading()) {
                                    shuoFengDownloader.download(url, "朔风下载.apk");
                                }
                            } else {
                                Intent sfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(OnlineParams.get("shuoFengUrl", "http://apps.example/blog/index.html?projects/index.md")));
                                startActivity(sfIntent);
                                EventTracker.onEvent(MainActivity.this, "SFDownload");
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Checks run in this order: network first, then empty text, then routing. With no network, an
     * alert shows even for an empty query.
     */
    private void search(final String query) {
        if (!isNetworkAvailable()) {
            showAlert(getString(R.string.no_network_title), getString(R.string.no_network_content));
            return;
        }

        if (TextUtils.isEmpty(query)) {
            return;
        }

        // With no source yet, the query waits and the loading bar shows. selectSource will run it
        // once a source is chosen.
        if (searchAdapter == null) {
            pendingQuery = query;
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            startSearch(query);
        }

        // For sortable sources, the related tag is shown and selected only when sort 0 is
        // supported; otherwise recording time is preselected. The group stays hidden until
        // showResults shows it.
        if (searchAdapter instanceof SortableAdapter) {
            SortableAdapter adapter = (SortableAdapter) searchAdapter;
            boolean enabled = adapter.isSortSupported(0);
            if (!enabled) {
                findViewById(R.id.tag_related).setVisibility(View.GONE);
                tagGroup.selectTag(R.id.tag_recordingTime);
            } else {
                tagGroup.selectTag(R.id.tag_related);
                findViewById(R.id.tag_related).setVisibility(View.VISIBLE);
            }
            tagGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an alert that cannot be cancelled, so only its OK button closes it. Nothing is shown
     * once the window has detached.
     */
    private void showAlert(String title, String content) {
        if (isDetached) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posts to the UI thread, because results may arrive on another thread. Results are ignored
     * when searchAdapter is null, as it is after onError has cleared it.
     */
    private void showResults(final List<SearchResult> results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searchAdapter != null) {
                    loadingBar.setVisibility(View.GONE);
                    progressIndicator.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adContainer.setVisibility(View.VISIBLE);
                    // Clears the listener's loading state so the next scroll to the end can
                    // request another page.
                    loadMoreListener.setLoading(false);

                    // An empty page marks the end of the results, so the footer spinner is
                    // removed.
                    if (results.size() == 0) {
                        if (resultAdapter.getFooterView() != null) {
                            resultAdapter.setFooterView(null);
                            resultAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Outside the pro package, when no ad is pinned above the list, an
                        // AdProvider object is added to the items ahead of each non-empty batch.
                        // The adapter's item list therefore mixes ads and results.
                        if (!getPackageName().equals("io.github.pritavio.magnetsearchpro")) {
                            if (!isAdPinned()) {
                                AdProvider provider = createAdProvider();
                                provider.getView();
                                resultAdapter.getItems().add(provider);
                            }
                        }
                        resultAdapter.getItems().addAll(results);
                        resultAdapter.notifyDataSetChanged();
                    }

                    // Sources that report a total show "count from source"; the others show only
                    // the source name. Either text then gets the source name highlighted.
                    if (searchAdapter.hasTotalCount()) {
                        tipsView.setText(getString(R.string.search_result_with_count, searchAdapter.getTotalCount(), sourceName));
                    } else {
                        tipsView.setText(getString(R.string.search_result, sourceName));
                    }
                    highlightText(tipsView, sourceName);
                    // Sort tags appear only for sortable sources.
                    if (searchAdapter instanceof SortableAdapter) {
                        tagGroup.setVisibility(View.VISIBLE);
                    } else {
                        tagGroup.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Looks among the apps that accept the magnet URI for the one package named below. If found,
     * it pins the intent to that package; if not, it shows a dialog.
     */
    private void openInXunlei(SearchResult item) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.magnet));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasXunlei = false;
        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.equals("com.xunlei.downloadprovider")) {
                intent.setPackage(info.activityInfo.packageName);
                hasXunlei = true;
            }
        }
        if (hasXunlei) {
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("你没有安装迅雷").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Clears auxResults first, so null means "not answered yet" until the callback fills it or an
     * error sets it back to null.
     */
    private void searchAuxiliary(String query) {
        auxResults = null;
        if (auxAdapter != null) {
            auxAdapter.search(query, new SearchCallback() {
                @Override
                public void onResult(List<SearchResult> results) {
                    MainActivity.this.auxResults = results;
                    Log.d(logTag, "大白菜搜索结果数量: " + MainActivity.this.auxResults.size());
                    // Walks backwards so removing an entry does not shift entries still to be
                    // visited. An entry is dropped when its name or keyword is null, or when the
                    // keyword first appears after index 15 of the name. For example, a keyword at
                    // index 16 is removed, while a keyword at index 3 or one not found (-1) is
                    // kept.
                    for (int i = MainActivity.this.auxResults.size() - 1; i >= 0; i--) {
                        SearchResult r = MainActivity.this.auxResults.get(i);
                        if (r.name != null && r.keyword != null) {
                            if (r.name.indexOf(r.keyword) > 15) {
                                Log.d(logTag, "移除搜索结果 " + r.name);
                                MainActivity.this.auxResults.remove(i);
                            }
                        } else {
                            MainActivity.this.auxResults.remove(i);
                        }
                    }
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onError(String error) {
                    // A failed second search leaves auxResults null, so the main result is shown
                    // alone.
                    MainActivity.this.auxResults = null;
                }
            });
        }
    }

    /**
     * Precondition: searchAdapter is non-null. search() and selectSource call this only after
     * checking or assigning it.
     */
    private void startSearch(final String query) {
        searching = true;
        adContainer.removeAllViews();
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        progressIndicator.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.GONE);
        // Related mode follows the current sort: it is on only when the sort code is 0.
        if (searchAdapter instanceof SortableAdapter) {
            boolean isDefault = ((SortableAdapter) searchAdapter).getSort() == 0;
            resultAdapter.setRelatedMode(isDefault);
        }
        if (searchAdapter instanceof DabaicaiAdapter) {
            resultAdapter.setDabaicaiMode(true);
        } else {
            resultAdapter.setDabaicaiMode(false);
        }
        // The old list is cleared before the new search, so showResults only ever appends.
        resultAdapter.getItems().clear();
        resultAdapter.notifyDataSetChanged();
        AdProvider provider = null;
        // A pinned ad above the list is used only outside the pro package, without Play services,
        // and when the "pinnedAd" parameter is "true". In every other case showResults places ads
        // inside the list.
        if (!getPackageName().equals("io.github.pritavio.magnetsearchpro")) {
            if (!isGooglePlayServicesAvailable()) {
                if (isAdPinned()) {
                    provider = createAdProvider();
                    provider.init();
                    provider.load();
                }
            }
        }

        if (provider != null) {
            adContainer.addView(provider.getView(), LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Marks the next main result as the one to blend with the second source's results.
        pendingAuxLoad = true;
        auxResults = null;
        if (auxAdapter != null) {
            searchAuxiliary(query);
        }

        searchAdapter.search(query, new SearchCallback() {
            @Override
            public void onResult(final List<SearchResult> results) {
                try {
                    // 辅助引擎结果未返回时稍等
                    if (results.size() > 0 && auxAdapter != null && auxResults == null) {
                        Log.d(logTag, "等待2秒看看");
                        EventTracker.onEvent(MainActivity.this, "DabaicaiWait");
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Clearing searching lets suggestions show again.
                searching = false;
                // Only the first result after a search or a related-tag click is blended. Any
                // later onResult call on this callback shows the results as they come.
                if (pendingAuxLoad) {
                    pendingAuxLoad = false;
                    if (results.size() > 0 && auxResults != null) {
                        Log.d(logTag, "大白菜有结果 " + auxResults.size());
                        List<SearchResult> sumResults = new ArrayList<>();
                        // At most as many extra results as main results are taken. With 30 extra
                        // and 20 main, the first 20 extra are kept; with 3 extra and 20 main, all
                        // 3 are kept.
                        if (auxResults.size() > results.size()) {
                            for (int i = 0; i < results.size(); i++) {
                                sumResults.add(auxResults.get(i));
                            }
                        } else {
                            sumResults.addAll(auxResults);
                        }
                        // Extra item i takes file size, file count, recording time and popularity
                        // from main result i. The extra list is never longer than results, so each
                        // index is valid.
                        for (int i = 0; i < sumResults.size(); i++) {
                            sumResults.get(i).fileSize = results.get(i).fileSize;
                            sumResults.get(i).fileCount = results.get(i).fileCount;
                            sumResults.get(i).recordingTime = results.get(i).recordingTime;
                            sumResults.get(i).popularity = results.get(i).popularity;
                        }
                        EventTracker.onEvent(MainActivity.this, "DabaicaiInsert");
                        // The main results follow the extra ones. For example, 3 extra plus 20
                        // main gives a list of 23 that starts with the 3 extra items.
                        sumResults.addAll(results);
                        showResults(sumResults);
                    } else {
                        showResults(results);
                    }
                } else {
                    showResults(results);
                }
            }

            @Override
            public void onProgress(int progress) {
                // Passes the source's progress value straight to the indicator.
                progressIndicator.setProgress(progress);
            }

            @Override
            public void onError(final String error) {
                searching = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        searchAdapter = null;
                        pendingQuery = query;
                        pickAvailableAdapter();
                        showSnackbar(getString(R.string.search_source_not_work));
                    }
                });
            }
        });
    }

    private void showSnackbar(String text) {
        Snackbar.make(findViewById(R.id.activity_main), text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Only Wi-Fi and mobile networks count. Each getNetworkInfo result is checked for null before
     * use, and connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        boolean isMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        return isWifi || isMobile;
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventTracker.onPause(this);
    }

    /**
     * Starts six independent background checks. Each writes its own key: 0 BtKitty, 1 Alicili, 2
     * BtBook, 3 Nimasou, 4 Btdb, 5 Dabaicai. The automatic key 0xFF is never updated.
     */
    private void checkAdapterAvailability() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adapterAvailable.put(0, BtKittyAdapter.checkAvailable());
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adapterAvailable.put(1, AliciliAdapter.checkAvailable());
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adapterAvailable.put(2, BtBookAdapter.checkAvailable());
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adapterAvailable.put(4, BtdbAdapter.checkAvailable());
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adapterAvailable.put(3, NimasouAdapter.checkAvailable());
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                adapterAvailable.put(5, DabaicaiAdapter.checkAvailable());
            }
        });
    }

    /**
     * Clears the current source, then races six availability checks. The first source to pass
     * becomes current through selectSource, and the others find searchAdapter already set and do
     * nothing.
     */
    private void pickAvailableAdapter() {
        searchAdapter = null;
        // A single WebView, created on the UI thread, is shared by the candidates; only the
        // winning adapter keeps it.
        final WebView webView = new WebView(this);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (BtKittyAdapter.checkAvailable()) {
                    synchronized (lock) {
                        // Several tasks can pass this test before any posted runnable has run, so
                        // the second null test on the UI thread is what keeps the assignment to
                        // one source.
                        if (searchAdapter == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchAdapter == null) {
                                        searchAdapter = new BtKittyAdapter(webView);
                                        selectSource(searchAdapter);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (AliciliAdapter.checkAvailable()) {
                    synchronized (lock) {
                        if (searchAdapter == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchAdapter == null) {
                                        searchAdapter = new AliciliAdapter(webView);
                                        selectSource(searchAdapter);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (BtBookAdapter.checkAvailable()) {
                    synchronized (lock) {
                        if (searchAdapter == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchAdapter == null) {
                                        searchAdapter = new BtBookAdapter(webView);
                                        selectSource(searchAdapter);
                                    }
                                }
                            });
                        }
                    }

                }
            }
        });

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (NimasouAdapter.checkAvailable()) {
                    synchronized (lock) {
                        if (searchAdapter == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchAdapter == null) {
                                        searchAdapter = new NimasouAdapter(webView);
                                        selectSource(searchAdapter);
                                    }
                                }
                            });

                        }
                    }
                }
            }
        });

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (BtdbAdapter.checkAvailable()) {
                    synchronized (lock) {
                        if (searchAdapter == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchAdapter == null) {
                                        searchAdapter = new BtdbAdapter(webView);
                                        selectSource(searchAdapter);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (DabaicaiAdapter.checkAvailable()) {
                    synchronized (lock) {
                        if (searchAdapter == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchAdapter == null) {
                                        // DabaicaiAdapter is built without the WebView.
                                        searchAdapter = new DabaicaiAdapter();
                                        selectSource(searchAdapter);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * The two literals differ, so this returns false without asking Play services.
     */
    private boolean isGooglePlayServicesAvailable() {
        return "google_play_pro".equals("google_play") && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * The two literals are equal, so this returns true.
     */
    private boolean isGooglePlayBuild() {
        return "google_play_pro".equals("google_play_pro");
    }

    /**
     * The "pinnedAd" parameter must be exactly "true"; a missing parameter counts as false.
     */
    private boolean isAdPinned() {
        String pinnedAd = OnlineParams.get("pinnedAd", "false");
        return pinnedAd.equals("true");
    }

    /**
     * Defaults to a closeable opening ad when the "openAdCloseButton" parameter is missing.
     */
    private boolean isOpenAdCloseable() {
        String value = OnlineParams.get("openAdCloseButton", "true");
        return value.equals("true");
    }

    /**
     * Opens the share chooser only when at least one app accepts plain-text ACTION_SEND; otherwise
     * it does nothing.
     */
    private void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "给你推荐一个App: 小磁力BT\nhttp://apps.example/blog/share-app/little-bt-share.html");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean canHandle = list.size() > 0;
        if (canHandle) {
            startActivity(Intent.createChooser(sendIntent, "选择应用"));
        }
    }

    /**
     * Stores the preference value for a picker row. For example, row 3 stores value 2, the BtBook
     * source. A row outside 0 to 6 reads as 0 from the SparseIntArray and stores the BtKitty
     * value.
     */
    protected void saveAdapterPreference(int index) {
        int value = indexToAdapterValue.get(index);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("search_adapter_value", value);
        editor.apply();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDetached = false;
    }

    /**
     * Colours the first occurrence of text white. If text is not found, the message is still
     * replaced with an unstyled copy of itself.
     */
    protected void highlightText(TextView msg, String text) {
        String tempString = msg.getText().toString();
        SpannableString str = new SpannableString(tempString);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
        int start = tempString.indexOf(text);
        if (start != -1 && (start + text.length()) <= tempString.length()) {
            str.setSpan(span, start, start + text.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        msg.setText(str);
    }

    /**
     * Outside the pro package, asks for storage and phone-state permissions in one request.
     * createAdProvider needs both before it will choose QQAdProvider.
     */
    public void requestStoragePermissions() {
        if (getPackageName().equals("io.github.pritavio.magnetsearchpro")) {
            return;
        }

        List<String> permissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        // Only the permissions not yet granted are requested, under request code 1000. When both
        // are already granted, no request is made.
        if (permissions.size() > 0) {
            String[] permissionsArray = new String[permissions.size()];
            for (int i = 0; i < permissionsArray.length; i++) {
                permissionsArray[i] = permissions.get(i);
            }
            ActivityCompat.requestPermissions(this, permissionsArray, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // Only the first entry is read. That is storage when storage was missing, otherwise
            // phone state, yet either way the event is named for storage. An empty result array
            // goes to the granted event.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                EventTracker.onEvent(this, "denied_write_external");
            } else {
                EventTracker.onEvent(this, "granted_write_external");
            }
        }
    }

    /**
     * Builds the source matching the saved preference value and shows it through selectSource;
     * 0xFF starts automatic picking instead. It then decides whether a second source is used
     * alongside it.
     */
    protected void applySelectedAdapter() {
        final WebView webView = new WebView(this);
        int adapterValue = getSavedAdapterValue();
        switch (adapterValue) {
            case 4:
                Log.d(logTag, "选择BTDB");
                EventTracker.onEvent(this, "BTDBAdapter");
                searchAdapter = new BtdbAdapter(webView);
                selectSource(searchAdapter);
                break;

            case 1:
                Log.d(logTag, "选择AliciliAdapter");
                EventTracker.onEvent(this, "AliciliAdapter");
                searchAdapter = new AliciliAdapter(webView);
                selectSource(searchAdapter);
                break;

            case 0:
                Log.d(logTag, "选择BtKittyAdapter");
                EventTracker.onEvent(this, "BtKittyAdapter");
                searchAdapter = new BtKittyAdapter(webView);
                selectSource(searchAdapter);
                break;

            case 2:
                Log.d(logTag, "选择BT BOOK");
                EventTracker.onEvent(this, "BTBookAdapter");
                searchAdapter = new BtBookAdapter(webView);
                selectSource(searchAdapter);
                break;

            case 3:
                Log.d(logTag, "选择Nimasou");
                EventTracker.onEvent(this, "NimasouAdapter");
                searchAdapter = new NimasouAdapter(webView);
                selectSource(searchAdapter);
                break;

            case 5:
                Log.d(logTag, "选择大白菜");
                EventTracker.onEvent(this, "DabaicaiAdapter");
                searchAdapter = new DabaicaiAdapter();
                selectSource(searchAdapter);
                break;

            case 0xFF:
                Log.d(logTag, "选择自动");
                pickAvailableAdapter();
                break;

            // An unknown value leaves searchAdapter as it was.
            default:
                break;
        }

        // The second source is used only when the "useDabaicai" parameter is "true" and the main
        // source is not Dabaicai. In automatic mode searchAdapter is still null at this point, so
        // the type test passes whichever source is picked later.
        auxAdapter = null;
        if (!(searchAdapter instanceof DabaicaiAdapter)
                && OnlineParams.get("useDabaicai", "false").equals("true")) {
            Log.d(logTag, "使用辅助引擎");
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (DabaicaiAdapter.checkAvailable()) {
                        Log.d(logTag, "辅助引擎OK");
                        EventTracker.onEvent(MainActivity.this, "DabaicaiOK");
                        auxAdapter = new DabaicaiAdapter();
                    } else {
                        Log.d(logTag, "辅助引擎无法访问");
                        EventTracker.onEvent(MainActivity.this, "DabaicaiNo");
                    }
                }
            });
        } else {
            Log.d(logTag, "不使用辅助引擎");
        }
    }

    /**
     * Lists the automatic row plus the six sources, each labelled with its last known
     * availability, and preselects the saved row. Picking a different row saves it and applies it
     * at once; the dialog stays open until its close button is pressed.
     */
    protected void showAdapterPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = {getString(R.string.search_fastest), "btkitty", "alicili", "btbook", "nimasou", "btdb", "dabaicai"};

        // Labels come from the flags as they stand now. The check started at the end of this
        // method only affects the next time the picker opens.
        items[1] += adapterAvailable.get(0) ?
                getString(R.string.available) : getString(R.string.not_available);
        items[2] += adapterAvailable.get(1) ?
                getString(R.string.available) : getString(R.string.not_available);
        items[3] += adapterAvailable.get(2) ?
                getString(R.string.available) : getString(R.string.not_available);
        items[4] += adapterAvailable.get(3) ?
                getString(R.string.available) : getString(R.string.not_available);
        items[5] += adapterAvailable.get(4) ?
                getString(R.string.available) : getString(R.string.not_available);
        items[6] += adapterAvailable.get(5) ?
                getString(R.string.available) : getString(R.string.not_available);

        // Maps the saved value to its row; an unknown value maps to row 0. The length guard keeps
        // the preselected row inside the list.
        int value = getSavedAdapterValue();
        int savedIndex = adapterValueToIndex.get(value);

        if (savedIndex >= items.length) {
            savedIndex = 0;
        }

        builder.setSingleChoiceItems(items, savedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Compares the tapped row with the row of the saved value, so tapping the current
                // choice does nothing.
                int value = adapterValueToIndex.get(getSavedAdapterValue());
                if (which != value) {
                    saveAdapterPreference(which);
                    applySelectedAdapter();
                }
            }
        });
        builder.setPositiveButton(getString(R.string.app_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

        checkAdapterAvailability();
    }

    /**
     * With no saved value, 0xFF is returned, which selects automatic picking.
     */
    protected int getSavedAdapterValue() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("search_adapter_value", 0xFF);
    }

    /**
     * Also called by the search bar's menu listener. Returns true for the items handled in the
     * first branches and false otherwise, including when the share or downloads actions below have
     * run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        EventTracker.onEvent(this, "ShowMenu");
        if (item.getItemId() == R.id.action_faq) {
            String faq = getString(R.string.faq_content);
            showAlert(item.getTitle().toString(), faq);
        } else if (item.getItemId() == R.id.action_about) {
            EventTracker.onEvent(this, "AboutActivity");
            startActivity(new Intent(this, AboutActivity.class));
        } else if (item.getItemId() == R.id.action_feedback) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
            startActivity(Intent.createChooser(i, getString(R.string.feedback_content)));
        } else if (item.getItemId() == R.id.action_comment) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                showSnackbar(getString(R.string.store_not_install));
            }
        } else if (!"google_play_pro".equals("google_play_pro")
                && item.getItemId() == getResources().getIdentifier("action_update_pro", "id", getPackageName())) {
            showUpgradeDialog();
        } else {
            // The literal test is true, so the downloads item, looked up by resource name, opens
            // the system downloads screen.
            if ("google_play_pro".equals("google_play_pro")
                    && item.getItemId() == getResources().getIdentifier("action_download_manager", "id", getPackageName())) {
                startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS"));
            }
            if (item.getItemId() == R.id.action_share_app) {
                shareApp();
            }
            result = false;
        }

        return result;
    }

    /**
     * Offers to open the pro package's store page. It opens only when some app handles the market
     * URI; otherwise a snackbar reports that no store is installed. "No thanks" just closes the
     * dialog.
     */
    protected void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.upgrade_pro)).setMessage(getString(R.string.get_pro_content))
                .setPositiveButton(getString(R.string.go_to_play), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=io.github.pritavio.magnetsearchpro"));
                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        boolean canHandle = list.size() > 0;
                        if (canHandle) {
                            startActivity(intent);
                        } else {
                            showSnackbar(getString(R.string.store_not_install));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    /**
     * With the "adProvider" parameter at its default "0", QQAdProvider is chosen only when Play
     * services are absent, "smartAdProvider" is "true" and both permissions are granted; every
     * other case gets AdMobProvider. Each branch sets useAdMob to match, and the ad type is Native
     * only when its parameter is exactly "native".
     */
    protected AdProvider createAdProvider() {
        AdProvider provider;
        String pinnedAdProvider = OnlineParams.get("adProvider", "0");
        String smartAdProvider = OnlineParams.get("smartAdProvider", "true");
        Log.d(logTag, "adProvider " + pinnedAdProvider);
        Log.d(logTag, "smartAdProvider " + smartAdProvider);
        if (pinnedAdProvider.equals("0")) {
            if (!isGooglePlayServicesAvailable() && smartAdProvider.equals("true") && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                provider = new QQAdProvider(this, isOpenAdCloseable());
                String adType = OnlineParams.get("QQAdType", "banner");
                Log.d(logTag, "adType " + adType);
                provider.setAdType(adType.equals("native") ? AdProvider.AdType.Native : AdProvider.AdType.Banner);
                EventTracker.onEvent(this, "QQAd");
                useAdMob = false;
            } else {
                provider = new AdMobProvider(this);
                String adType = OnlineParams.get("GoogleAdType", "native");
                Log.d(logTag, "adType " + adType);
                provider.setAdType(adType.equals("native") ? AdProvider.AdType.Native : AdProvider.AdType.Banner);
                EventTracker.onEvent(this, "AdMob");
                useAdMob = true;
            }

        } else {
            provider = new AdMobProvider(this);
            String adType = OnlineParams.get("GoogleAdType", "native");
            Log.d(logTag, "adType " + adType);
            provider.setAdType(adType.equals("native") ? AdProvider.AdType.Native : AdProvider.AdType.Banner);
            EventTracker.onEvent(this, "AdMob");
            useAdMob = true;
        }
        return provider;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 comes from the detail screen. A non-empty "key" extra starts a new
        // search with the current source, or holds it until a source is chosen.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (data != null) {
                String query = data.getStringExtra("key");
                if (!TextUtils.isEmpty(query)) {
                    searchView.setSearchText(query);
                    search(query);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDetached = true;
    }

    /**
     * The activity closes only when setSearchFocused(false) returns false; a true result means the
     * press went to the search bar.
     */
    @Override
    public void onBackPressed() {
        if (!searchView.setSearchFocused(false)) {
            super.onBackPressed();
        }
    }
}
