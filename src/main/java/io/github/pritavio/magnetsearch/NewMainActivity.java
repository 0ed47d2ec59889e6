/*
 * Hosts a search bar over a tab strip of result pages, each a PageFragment wrapping one search
 * source. A query submitted from the bar, a suggestion, the launch intent or the detail screen's
 * result is checked against connectivity and then passed to every page in visiblePages.
 * refreshProState decides which pages are visible, on each resume and on each ActiveProEvent:
 * zhimaFragment is added at once, while the rest are filtered by pro state on a worker thread and
 * checked for being enabled and reachable on the io scheduler. updatePageVisibility then adds or
 * removes each page on the main thread. MainPagerAdapter reads visiblePages directly, so
 * refreshPositions runs before each change to the list and notifyDataSetChanged runs after it.
 */
package io.github.pritavio.magnetsearch;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.analytics.tracking.EventTracker;

import io.github.pritavio.aboutpage.AboutPageConfig;
import io.github.pritavio.appinfo.AppInfoLoader;
import io.github.pritavio.magnetsearch.fragments.PageFragment;
import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearch.utils.MenuConfig;
import io.github.pritavio.magnetsearch.utils.ProDialogs;
import io.github.pritavio.magnetsearch.utils.TaskExecutor;
import io.github.pritavio.magnetsearch.model.ActiveProEvent;
import io.github.pritavio.magnetsearch.model.StringSuggestion;
import io.github.pritavio.magnetsearch.model.QQAdModel;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.SearchSuggestionFetcher;
import io.github.pritavio.magnetsearch.sites.btcherry.BtcherrySearch;
import io.github.pritavio.magnetsearch.sites.btdb.BtdbSearch;
import io.github.pritavio.magnetsearch.source.cili.CiliBaSource;
import io.github.pritavio.magnetsearch.nimasou.NimasouSource;
import io.github.pritavio.magnetsearch.nyaa.NyaaSource;
import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.zhima.ZhimaSource;
import io.github.pritavio.magnetsearch.zooqle.ZooqleSource;
import io.github.pritavio.magnetsearchpro.R;
import io.github.pritavio.pay.PaySDK;
import io.github.pritavio.pay.services.ActiveStatus;
import io.github.pritavio.rate.RateAppDialog;
import io.github.pritavio.util.TaskCanceller;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewMainActivity extends FragmentActivity {

    private static final String TAG = "NewMainActivity";
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.divider)
    View divider;
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.floating_search_view)
    FloatingSearchView searchView;

    /**
     * Each page field is assigned once in onCreate with its own source. zhimaFragment is the only
     * page shown without the pro, enabled and reachable checks.
     */
    PageFragment btdbFragment;

    PageFragment aliciliFragment;
    PageFragment nimasouFragment;
    PageFragment torrentSiteFragment;
    PageFragment zhimaFragment;
    PageFragment downloadFragment;
    PageFragment sourceFragment;
    PageFragment btcherryFragment;
    PageFragment settingsFragment;

    /**
     * Tab order is insertion order: zhimaFragment first, then the other pages in the order their
     * visibility checks finish on the main thread.
     */
    private List<PageFragment> visiblePages = new CopyOnWriteArrayList<>();

    /**
     * Holds the pending per-page visibility checks. refreshProState clears it before starting a
     * new round, and onDestroy cancels it.
     */
    private CompositeDisposable eventSubscriptions = new CompositeDisposable();

    /**
     * Only the most recent suggestion request is kept here. fetchSuggestions passes it to
     * TaskCanceller before it replaces it.
     */
    private Disposable suggestionSubscription;

    private MainPagerAdapter pagerAdapter;

    /**
     * Set by onSearchSubmitted only after the network check passes, so it can be empty. Each page
     * created in onCreate receives it, and regaining focus fetches suggestions for it again.
     */
    private String lastSearchText;

    /**
     * Suggestions that arrive after the bar has lost focus are dropped when this is false.
     */
    private boolean searchFocused;

    /**
     * Filled in onCreate with every page except zhimaFragment.
     */
    private List<PageFragment> pageFragments = new ArrayList<>();

    private SearchSuggestionFetcher suggestionFetcher;

    /**
     * Holds the activation-status subscription until onDestroy.
     */
    private CompositeDisposable activeSubscriptions;

    private PaySDK paySDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        ButterKnife.bind(this);

        paySDK = PaySDK.getInstance(this);

        // The first app-info URL is used for any package name except the pro one, and only the pro
        // package gets the second.
        if (getPackageName().equals("com.example.magnetsearch")
                || !getPackageName().equals("com.example.magnetsearchpro")) {
            AppInfoLoader.getInstance(this)
                    .setAppInfoUrl("https://apps.example/api/apps/MagnetSearch/app.json");
        } else {
            AppInfoLoader.getInstance(this)
                    .setAppInfoUrl("https://apps.example/api/apps/MagnetSearchPro/app.json");
        }

        AppInfoLoader.getInstance(this).setDebug(false);

        // Store mode is on only when AppUtils reports both the store build and available services.
        // The same flag goes to the about page.
        AppInfoLoader.getInstance(this).setGooglePlayMode(AppUtils.isGooglePlayBuild() && AppUtils.isGooglePlayServicesAvailable(this));
        AboutPageConfig.getInstance(this).setGooglePlayMode(AppUtils.isGooglePlayBuild() && AppUtils.isGooglePlayServicesAvailable(this));
        // 设置评价分数引导对话框
        RateAppDialog.init(this, getString(R.string.rate_app_title), getString(R.string.rate_app_content));

        // create adapters
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // The adapter is set before setupWithViewPager, which builds the tabs from the adapter's
        // count and titles.
        viewPager.setAdapter(pagerAdapter);
        // There are at most nine pages (zhimaFragment plus eight sources), so a limit of 10 keeps
        // every page and its WebView alive while switching tabs.
        viewPager.setOffscreenPageLimit(10);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        suggestionFetcher = new SearchSuggestionFetcher();

        // The text menu appears only when MenuConfig allows it, and each time it appears the count
        // is incremented.
        if (MenuConfig.shouldShowSearchTextMenu(this)) {
            MenuConfig.incrementSearchTextMenu();
            searchView.getTextMenu().setText(MenuConfig.getSearchTextMenu());
            searchView.setOnTextMenuClickListener(this::onSearchTextMenuClick);
        } else {
            searchView.getTextMenu().setText(null);
        }

        // A tapped suggestion and a keyboard search both end in onSearchSubmitted.
        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                onSearchSubmitted(searchSuggestion.getBody());
            }

            @Override
            public void onSearchAction(String s) {
                onSearchSubmitted(s);
            }
        });
        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                searchFocused = true;
                // On regaining focus, suggestions are fetched again for the last submitted text;
                // fetchSuggestions ignores a null or empty text.
                fetchSuggestions(lastSearchText);
            }

            @Override
            public void onFocusCleared() {
                searchFocused = false;
            }
        });
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Going from non-empty to empty text clears the suggestions. Every other change,
                // including empty to empty, goes to fetchSuggestions, which returns early on empty
                // text.
                if (!oldQuery.equals("") && newQuery.equals("")) {
                    searchView.clearSuggestions();
                } else {
                    fetchSuggestions(newQuery);
                }
            }
        });
        // Menu items on the floating bar share the handling in onOptionsItemSelected.
        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                onOptionsItemSelected(item);
            }
        });
        searchView.setSearchFocused(true);

        // When launched with a "searchText" extra, the bar is unfocused, filled and submitted.
        // visiblePages is still empty here because refreshProState runs from onResume, so the
        // submit only records lastSearchText, which the pages created below receive. With no
        // network, lastSearchText stays null and the pages start without a query.
        Intent intent = getIntent();
        if (intent != null) {
            CharSequence key = intent.getCharSequenceExtra("searchText");
            boolean showProDialog = intent.getBooleanExtra("showProDialog", false);
            if (key != null) {
                searchView.setSearchFocused(false);
                searchView.setSearchText(key);
                onSearchSubmitted(key.toString());
            }
            if (showProDialog) {
                // The pro dialog appears only when the intent sets "showProDialog" to true.
                new QQAdModel(this, false).showProDialog(this);
            }
        } else {
            searchView.setSearchFocused(true);
        }

        // Every page starts with lastSearchText: the "searchText" extra's text once it was
        // submitted above, else null (no query).
        btdbFragment = PageFragment.newInstance(new BtdbSearch(new WebView(this)), lastSearchText);
        aliciliFragment = PageFragment.newInstance(new SearchPresenter(new WebView(this)), lastSearchText);
        nimasouFragment = PageFragment.newInstance(new NimasouSource(new WebView(this)), lastSearchText);
        zhimaFragment = PageFragment.newInstance(new ZhimaSource(), lastSearchText);
        torrentSiteFragment = PageFragment.newInstance(new BtdiggSearcher(new WebView(this)), lastSearchText);
        sourceFragment = PageFragment.newInstance(new CiliBaSource(), lastSearchText);
        downloadFragment = PageFragment.newInstance(new NyaaSource(), lastSearchText);
        btcherryFragment = PageFragment.newInstance(new BtcherrySearch(), lastSearchText);
        settingsFragment = PageFragment.newInstance(new ZooqleSource(), lastSearchText);

        // clear() keeps the list to exactly these eight pages if onCreate runs again.
        pageFragments.clear();
        pageFragments.add(torrentSiteFragment);
        pageFragments.add(sourceFragment);
        pageFragments.add(btdbFragment);
        pageFragments.add(aliciliFragment);
        pageFragments.add(nimasouFragment);
        pageFragments.add(downloadFragment);
        pageFragments.add(btcherryFragment);
        pageFragments.add(settingsFragment);

        requestStoragePermissions();

        // 注册激活状态变化事件
        activeSubscriptions = new CompositeDisposable();
        // Errors are turned into INACTIVE, which onActiveStatusChanged ignores. Results are
        // observed on the main thread because they may open a dialog.
        activeSubscriptions.add(paySDK.getActiveStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturnItem(ActiveStatus.INACTIVE)
                .subscribe(this::onActiveStatusChanged));

        // Registration lets onAppActive receive ActiveProEvent, and onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * OTHER_LOGIN is the only status that shows a message; every other status is ignored.
     */
    private void onActiveStatusChanged(ActiveStatus activeStatus) {
        if (activeStatus == ActiveStatus.OTHER_LOGIN) {
            ProDialogs.showMessageDialog(this, "其他设备使用了激活码", "请重新输入你的激活码");
        }
    }

    /**
     * Progress is shown before the earlier request is cancelled and a new one starts. The success
     * and error callbacks both hide it. For example, typing "ab" right after "a" cancels the "a"
     * request, so only the "ab" results reach the bar.
     */
    private void fetchSuggestions(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        searchView.showProgress();
        TaskCanceller.cancelIfPending(suggestionSubscription);

        suggestionSubscription = suggestionFetcher.suggest(text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuggestionsLoaded, this::onSuggestionsError);
    }

    private void onSuggestionsError(Throwable error) {
        searchView.hideProgress();
    }

    private void onSuggestionsLoaded(List<StringSuggestion> results) {
        searchView.hideProgress();
        // If focus was cleared while the request was running, the results are discarded and the
        // old suggestions stay.
        if (searchFocused) {
            searchView.swapSuggestions(results);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering from EventBus first keeps ActiveProEvent from calling refreshProState
        // after this point. The three subscription holders are then cancelled before the
        // superclass tears down.
        EventBus.getDefault().unregister(this);
        TaskCanceller.cancelIfPending(suggestionSubscription);
        TaskCanceller.cancelIfPending(activeSubscriptions);
        TaskCanceller.cancelIfPending(eventSubscriptions);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu click is logged as "ShowMenu", including items that no branch below handles.
        EventTracker.onEvent(this, "ShowMenu");
        if (item.getItemId() == R.id.action_faq) {
            String content = getString(R.string.faq_content);

            showMessageDialog(item.getTitle().toString(), content);
            return true;
        } else if (item.getItemId() == R.id.action_about) {
            EventTracker.onEvent(this, "AboutActivity");
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_feedback) {
            // Use Email to send feedback
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
            startActivity(Intent.createChooser(email, getString(R.string.feedback_content)));
            return true;
        } else if (item.getItemId() == R.id.action_comment) {
            // The market URI needs an installed store app. Without one, startActivity throws
            // ActivityNotFoundException, which is caught and shown as a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.store_not_install), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (!"google_play_pro".equals("google_play_pro") && item.getItemId() == getResources().getIdentifier("action_update_pro", "id", getPackageName())) {
            showActivationInfo();
            return true;
        } else if ("google_play_pro".equals("google_play_pro") && item.getItemId() == getResources().getIdentifier("action_download_manager", "id", getPackageName())) {
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
        }

        // The share and source-list actions also return false after starting their screens.
        if (item.getItemId() == R.id.action_share_app) {
            shareApp();
        }
        if (item.getItemId() == R.id.action_refresh_source) {
            Intent intent = new Intent(this, SearchSourceListActivity.class);
            startActivity(intent);
        }
        return false;
    }

    /**
     * The chooser opens only when at least one activity can handle a plain-text share. Otherwise
     * the click does nothing.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "给你推荐一个App: 小磁力BT\nhttps://app.example/share-app/little-bt-share.html");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo.size() > 0) {
            startActivity(Intent.createChooser(intent, "选择应用"));
        }
    }

    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be cancelled by back or an outside tap, so only OK closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void onSearchTextMenuClick(View view) {
        EventTracker.onEvent(this, "SearchTextMenuClick");
        // The URL comes from MenuConfig, and FLAG_ACTIVITY_NEW_TASK opens it as a separate task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MenuConfig.getSearchTextMenuUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void showActivationInfo() {
        // An active install shows its activation code; otherwise the activation dialog opens.
        if (PaySDK.getInstance(this).isActive()) {
            String code = PaySDK.getInstance(this).getActiveCode();
            ProDialogs.showActivationSuccessDialog(this, code);
        } else {
            ProDialogs.showActivateDialog(this);
        }
    }

    /**
     * The check is added to eventSubscriptions so the next refreshProState can dispose of it. The
     * error handler only prints, because fragmentEnabledObservable already turns failures into
     * false.
     */
    private void loadPageIfAllowed(final PageFragment fragment) {
        eventSubscriptions.add(fragmentEnabledObservable(fragment).observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> updatePageVisibility(fragment, value), Throwable::printStackTrace));
    }

    /**
     * refreshPositions records each page's index before the list changes, so getItemPosition can
     * tell which pages moved. For example, [zhima, btdb] with a true result for downloadFragment
     * becomes [zhima, btdb, downloadFragment]. zhima and btdb keep indexes 0 and 1 and are not
     * laid out again. A true result adds a page at most once, and false removes it.
     */
    private void updatePageVisibility(PageFragment fragment, Boolean shouldDisplay) {
        pagerAdapter.refreshPositions();
        if (shouldDisplay) {
            if (!visiblePages.contains(fragment)) {
                visiblePages.add(fragment);
            }
        } else {
            visiblePages.remove(fragment);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    public void openDetailActivity(SearchResult searchResult, int searchAdapter, boolean useOkHttpLoadWhenClick) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("SearchResult", searchResult);
        intent.putExtra("SearchAdapter", searchAdapter);
        intent.putExtra("UseOkHttp", useOkHttpLoadWhenClick);
        // Request code 1000 is the one onActivityResult checks when the detail screen returns a
        // new search key.
        startActivityForResult(intent, 1000);
    }

    /**
     * torrentSiteFragment, sourceFragment, downloadFragment and settingsFragment need an active
     * pro state. Every other page passes.
     */
    private boolean isPageAllowed(PageFragment page) {
        if (page == torrentSiteFragment || page == sourceFragment
                || page == downloadFragment ||  page == settingsFragment) {
            if (AppUtils.isProActive(this)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The check runs on the io scheduler, off the main thread. Any error becomes false, so the
     * page is hidden instead of the stream failing.
     */
    private Observable<Boolean> fragmentEnabledObservable(final PageFragment fragment) {
        return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> emitPageEnabled(fragment, emitter))
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(false);
    }

    /**
     * A page is enabled only when MenuConfig enables its source name, its source is non-null and
     * that source's site is reachable.
     */
    private static void emitPageEnabled(PageFragment page, ObservableEmitter<Boolean> emitter) {
        // isReachable is called only after MenuConfig enables the source name and the source is
        // non-null.
        if (MenuConfig.isEnabled(page.getSourceName()) && page.getSource() != null) {
            emitter.onNext(page.getSource().isReachable());
        } else {
            emitter.onNext(false);
        }
        // Completing after the single value ends the stream, so its subscription finishes.
        emitter.onComplete();
    }

    /**
     * Positions map straight onto visiblePages, so the adapter holds no page list of its own.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Snapshot of each page's index, taken by refreshPositions before visiblePages changes.
         */
        private Map<PageFragment, Integer> positionByPage = new HashMap<>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void refreshPositions() {
            positionByPage.clear();
            for (int index = 0; index < visiblePages.size(); index++) {
                positionByPage.put(visiblePages.get(index), index);
            }
        }

        @Override
        public int getCount() {
            return visiblePages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return visiblePages.get(position);

        }

        /**
         * FragmentPagerAdapter builds fragment tags from this id, so using the fragment's hash
         * ties the stored fragment to the page itself rather than to its index.
         */
        @Override
        public long getItemId(int position) {
            return visiblePages.get(position).hashCode();
        }

        /**
         * A page keeps its place only if its index matches the one recorded by refreshPositions.
         * For example, with [zhima, btdb] recorded as zhima=0 and btdb=1, removing zhima moves btdb to 0,
         * so btdb gets POSITION_NONE and is laid out again.
         */
        @Override
        public int getItemPosition(Object object) {
            // A page no longer in visiblePages falls through to POSITION_NONE and is removed from
            // the pager.
            if (visiblePages.contains(object)) {
                int position = visiblePages.indexOf(object);
                // The null check covers pages added since the last snapshot, which have no
                // recorded index.
                if (positionByPage.get(object) != null && position == positionByPage.get(object)) {
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return visiblePages.get(position).getSourceName();
        }
    };

    /**
     * Only Wi-Fi and mobile data are checked. Both are null-checked because a device can lack
     * either network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean hasWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        boolean hasMobileData = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ?
                cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting() :
                false;
        // Connecting counts as available. If Wi-Fi and mobile are both down, the method returns
        // false even when another transport is up.
        return hasWifi || hasMobileData;
    }

    @Override
    protected void onResume() {
        // Page visibility is rebuilt on every resume, so a pro state changed on another screen is
        // applied here.
        super.onResume();
        refreshProState();
    }

    /**
     * zhimaFragment is always visible and added before the others, so on the first resume it sits at
     * index 0.
     */
    private void refreshProState() {
        // Disposes of checks still running from the previous round, so only this round's results
        // change visiblePages.
        eventSubscriptions.clear();

        // The snapshot is taken before zhimaFragment may be added, so getItemPosition sees the
        // pages that moved.
        pagerAdapter.refreshPositions();
        if (!visiblePages.contains(zhimaFragment)) {
            visiblePages.add(zhimaFragment);
        }

        // Pages are evaluated off the UI thread. The notify below shows the HOT tab without
        // waiting for them.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadPages();
            }
        });
        pagerAdapter.notifyDataSetChanged();
    }


    private void loadPages() {
        // This runs on the TaskExecutor thread. With no scheduler, fromArray emits in array order,
        // so the pro filter and each subscribe happen there. Each check then moves to io, and its
        // result comes back on the main thread.
        Observable.fromArray(new PageFragment[]{btdbFragment, aliciliFragment, nimasouFragment, torrentSiteFragment, sourceFragment, downloadFragment, settingsFragment, btcherryFragment})
                .filter((Predicate<PageFragment>) s -> isPageAllowed(s))
                .subscribe((Consumer<PageFragment>) s -> loadPageIfAllowed(s));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the detail screen with a non-empty "key" extra starts a
        // new search.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (data != null) {
                String key = data.getStringExtra("key");
                if (!TextUtils.isEmpty(key)) {
                    searchView.setSearchText(key);
                    onSearchSubmitted(key);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onSearchSubmitted(String text) {
        // With no network, a dialog is shown and nothing else changes, not even lastSearchText.
        if (!isNetworkAvailable()) {
            showMessageDialog(getString(R.string.no_network_title), getString(R.string.no_network_content));
            return;
        }
        // The pager, tabs and divider become visible even for empty text, but pages are asked to
        // search only when the text is non-empty.
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        lastSearchText = text;
        if (!TextUtils.isEmpty(text)) {
            for (int index = 0; index < visiblePages.size(); index++) {
                visiblePages.get(index).search(lastSearchText);
            }
        }
    }

    public void requestStoragePermissions() {
        // The pro package requests nothing. Otherwise write-storage is requested if missing, and
        // phone-state is requested too unless both store checks pass. The missing permissions go
        // in one request with code 1000.
        if (!getPackageName().equals("com.example.magnetsearchpro")) {
            List<String> needRequests = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                needRequests.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!(AppUtils.isGooglePlayServicesAvailable(this) && AppUtils.isGooglePlayBuild())) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    needRequests.add(Manifest.permission.READ_PHONE_STATE);
                }
            }
            if (needRequests.size() > 0) {
                String[] permissions = new String[needRequests.size()];
                for (int index = 0; index < permissions.length; ++index) {
                    permissions[index] = needRequests.get(index);
                }
                ActivityCompat.requestPermissions(this, permissions, 1000);
            }

        }
    }

    /**
     * Delivered on the main thread, the event rebuilds page visibility at once, so pro pages
     * appear without waiting for the next resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppActive(ActiveProEvent event) {
        refreshProState();
    }
}
