/*
 * Shows one search source's results for a keyword in a scrolling list, with optional sort and
 * category pickers, banner and interstitial ads, and an action sheet for each result. A host
 * creates it with newInstance, and search() only runs once the view exists: onCreateView builds
 * the sort and category option arrays, the adapter and the paging scroll listener, then replays
 * any stored keyword. Results and errors come back through a SearchCallback and are posted to a
 * Handler before any view is touched. Tapping a result either hands off to the host activity's
 * detail screen or opens a bottom sheet that copies, shares or passes the magnet link to a
 * download app, with entries pruned by remote config and by installed apps.
 */
package io.github.pritavio.magnetsearch.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.analytics.tracking.EventTracker;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.github.pritavio.common.ApkDownloader;
import io.github.pritavio.config.RemoteConfig;
import io.github.pritavio.magnetsearch.BtInfoListActivity;
import io.github.pritavio.magnetsearch.DetailActivity;
import io.github.pritavio.magnetsearch.NewMainActivity;
import io.github.pritavio.magnetsearch.WebActivity;
import io.github.pritavio.magnetsearch.search.SearchCategory;
import io.github.pritavio.magnetsearch.search.CategorySelector;
import io.github.pritavio.magnetsearch.search.SearchEngine;
import io.github.pritavio.magnetsearch.search.ResultFilter;
import io.github.pritavio.magnetsearch.search.SearchCallback;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.SortLabelProvider;
import io.github.pritavio.magnetsearch.zhima.ZhimaSource;
import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.source.ciligou.CiliGouSource;
import io.github.pritavio.magnetsearch.utils.MenuConfig;
import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearch.utils.HttpClient;
import io.github.pritavio.magnetsearch.model.AdModel;
import io.github.pritavio.magnetsearch.model.GoogleAdModel;
import io.github.pritavio.magnetsearch.model.QQAdModel;
import io.github.pritavio.magnetsearch.viewadapter.EndlessScrollListener;
import io.github.pritavio.magnetsearch.viewadapter.SearchResultAdapter;
import io.github.pritavio.magnetsearchpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageFragment extends Fragment {
    private final static String TAG = PageFragment.class.getSimpleName();

    /**
     * Set only through newInstance, not through the arguments bundle, so a fragment built another
     * way has a null source, which search() checks before use.
     */
    private SearchEngine source;
    /**
     * Kept even when search() runs before the view exists, so onCreateView can replay it later and
     * retry or re-authentication can rerun the same query.
     */
    private String keyword;
    /**
     * Guards search() from touching views that ButterKnife has not bound yet, or that belong to a
     * destroyed view; it is set at the end of onCreateView and cleared in onDestroyView.
     */
    private boolean viewCreated;

    @BindView(R.id.btn_retry)
    Button retryBtn;
    @BindView(R.id.btn_auth)
    Button authBtn;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.no_result)
    TextView noResultTextView;
    private SearchResultAdapter resultAdapter;
    private EndlessScrollListener scrollListener;

    private TextView sortView;
    private TextView categoryView;


    /**
     * Holds a sort value taken from sortValues, such as 4, not an index into the array;
     * showSortDialog maps it back to an index.
     */
    private int selectedSort = 0;
    /**
     * Parallel to sortLabels: entry i of each describes the same option. Both stay null when the
     * source is not a ResultFilter.
     */
    private Integer[] sortValues;
    private String[] sortLabels;

    /**
     * Parallel to categoryNames and filled only for a CategorySelector source; selectedCategory is
     * matched against it by reference.
     */
    private SearchCategory[] categories;
    private SearchCategory selectedCategory;
    private String[] categoryNames;

    private AdModel bannerAd;
    private AdModel interstitialAd;
    private boolean showInterstitial;
    /**
     * Static, so one count is shared by every PageFragment in the process, and interstitial pacing
     * carries across tabs and sources.
     */
    private static int adCounter = 0;

    /**
     * Created in onCreateView on the main thread, so search and download callbacks post through it
     * to update views from whatever thread they arrive on.
     */
    Handler handler;

    private ApkDownloader apkDownloader;


    /**
     * Builds the sort options in a fixed order, keeping only the values the source accepts. For
     * example, if matches returns true for 0 and 2 only, sortValues becomes [0, 2] and sortLabels
     * becomes [related, size]. Value 3 is never offered. addSortHeader shows the sort control only
     * when more than one value survives.
     */
    private void initSortOptions() {
        if (source instanceof ResultFilter) {
            List<Integer> sortValueList = new ArrayList<>();
            List<String> sortLabelList = new ArrayList<>();
            ResultFilter sortSource = (ResultFilter) source;
            if (sortSource.matches(0)) {
                sortValueList.add(0);
                sortLabelList.add(getString(R.string.related));
            }
            if (sortSource.matches(1)) {
                sortValueList.add(1);
                sortLabelList.add(getString(R.string.record_time));
            }
            if (sortSource.matches(2)) {
                sortValueList.add(2);
                sortLabelList.add(getString(R.string.size));
            }
            if (sortSource.matches(4)) {
                sortValueList.add(4);
                sortLabelList.add(getString(R.string.hot));
            }
            sortValues = sortValueList.toArray(new Integer[0]);
            sortLabels = sortLabelList.toArray(new String[0]);
        }
    }

    /**
     * Copies the source's categories and its current choice, and builds the label array that the
     * category dialog needs, since setSingleChoiceItems takes strings.
     */
    private void initCategories() {
        if (source instanceof CategorySelector) {
            categories = ((CategorySelector) source).getCategories();
            selectedCategory = ((CategorySelector) source).getCategory();
            categoryNames = new String[categories.length];
            for (int i = 0; i < categories.length; i++) {
                categoryNames[i] = categories[i].getLabel();
            }
        }
    }

    /**
     * Pro users get no banner ads, and the Shuofeng APK download path is skipped for them too.
     */
    private boolean shouldHideAds() {
        return AppUtils.isProActive(getContext());
    }

    /**
     * True only when the remote value is exactly the string "true", which is also the default when
     * the key is absent.
     */
    private boolean shouldShowAdClose() {
        return RemoteConfig.getString("openAdCloseButton", "true").equals("true");
    }

    /**
     * Fields are set directly and the fragment is returned without a view; the keyword is searched
     * when onCreateView runs.
     */
    public static PageFragment newInstance(SearchEngine source, String keyword) {
        PageFragment fragment = new PageFragment();
        fragment.source = source;
        fragment.keyword = keyword;
        return fragment;
    }

    /**
     * Hides the retry button before searching again, so a second failure can show it afresh
     * through onError.
     */
    private void onRetryClick(View v) {
        retryBtn.setVisibility(View.GONE);
        search(keyword);
    }

    /**
     * Returns null when the banner menu config is off or the remote adProvider is anything other
     * than "0". With provider "0", the QQ model is chosen only when Play services are unavailable,
     * smart mode is "true" and both phone-state and storage permissions are granted; failing any
     * of these falls back to the Google model with a fixed banner type. The two Log lines run
     * before the banner check, so they are logged even when null is returned.
     */
    protected AdModel createAdModel() {
        final String TYPE_QQ = "0";

        String adProvider = RemoteConfig.getString("adProvider", TYPE_QQ); // 默认使用腾讯广点通
        String smartAdProvider = RemoteConfig.getString("smartAdProvider", "true");
        Log.d(TAG, "adProvider " + adProvider);
        Log.d(TAG, "smartAdProvider " + smartAdProvider);

        if (!MenuConfig.isUseBannerAd()) {
            return null;
        }

        if (adProvider.equals(TYPE_QQ)) {
            // 如果智能广告模式开启则根据条件判断
            // 1、如果是谷歌版， 使用AdMob
            // 2、其余（手机没有Google Play Service） 使用腾讯广点通
            if (!isGmsAvailable() &&
                    smartAdProvider.equals("true") &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AdModel adModel = new QQAdModel(getActivity(), shouldShowAdClose());
                // adType: banner | native
                String adType = RemoteConfig.getString("QQAdType", "banner");
                Log.d(TAG, "adType " + adType);
                // Any remote QQAdType value other than "native", including a typo, gives a banner.
                adModel.setDefaultAdType(adType.equals("native") ? AdModel.AdType.Native : AdModel.AdType.Banner);
                EventTracker.onEvent(getActivity(), "QQAd");
                return adModel;
            } else {
                AdModel adModel = new GoogleAdModel(getActivity());
                adModel.setDefaultAdType(AdModel.AdType.Banner);
                EventTracker.onEvent(getActivity(), "AdMob");
                return adModel;
            }
        }
        return null;
    }

    /**
     * Called on every search. The header view is inflated and wired only once, and reused
     * afterwards. The sort label is reset to the first option each time, but the source's filter
     * is not changed here.
     */
    private void addSortHeader() {
        // 没有排序选项，也没有分类选项
        if ((sortValues == null || sortValues.length <= 1) && !(source instanceof CategorySelector))
            return;
        if (resultAdapter.getHeaderView() == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.search_header_sort, recyclerView, false);
            sortView = (TextView) view.findViewById(R.id.sort_view);
            sortView.setClickable(true);
            sortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortDialog();
                }
            });

            categoryView = (TextView) view.findViewById(R.id.category_view);
            categoryView.setClickable(true);
            categoryView.setOnClickListener(this::onCategoryClick);

            resultAdapter.setHeaderView(view);
        }

        // 设置默认排序
        if (sortValues != null && sortValues.length > 1) {
            selectedSort = sortValues[0];
            sortView.setText(getString(R.string.sort_by_format, SortLabelProvider.getSortLabel(getContext(), selectedSort)));
            sortView.setVisibility(View.VISIBLE);
        }
        if (source instanceof CategorySelector) {
            categoryView.setVisibility(View.VISIBLE);
            categoryView.setText(selectedCategory.getLabel());
        }
    }

    /**
     * Finds the index of the current sort value so the dialog opens with it checked; if the value
     * is not in sortValues, the first row is checked. It is reached only from sortView, which is
     * made visible only when sortValues has more than one entry.
     */
    private void showSortDialog() {
        int selectedIndex = 0;
        for (int i = 0; i < sortValues.length; i++) {
            if (sortValues[i] == selectedSort) {
                selectedIndex = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("搜索结果排序")
                .setSingleChoiceItems(sortLabels, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a row index, so it is mapped through sortValues; with
                        // sortValues [0, 2, 4], picking row 2 sets the sort to 4.
                        selectedSort = sortValues[which];
                        if (source instanceof ResultFilter) {
                            ((ResultFilter) source).setFilter(selectedSort);
                            sortView.setText(getString(R.string.sort_by_format, sortLabels[which]));
                            progressBar.setVisibility(View.VISIBLE);
                            noResultTextView.setVisibility(View.GONE);
                            scrollListener.setLoading(true);
                            resultAdapter.getItems().clear();
                            resultAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void onCategoryClick(View view) {
        showCategoryDialog();
    }

    /**
     * Works like showSortDialog but matches categories by reference, so a category object that is
     * equal but not the same instance leaves the first row checked.
     */
    private void showCategoryDialog() {
        int selectedIndex = 0;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i] == selectedCategory) {
                selectedIndex = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("分类")
                .setSingleChoiceItems(categoryNames, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The category is saved before the instanceof check, and the label is
                        // updated only inside it. Only a CategorySelector source reaches this
                        // dialog, through the visible category header.
                        selectedCategory = categories[which];
                        if (source instanceof CategorySelector) {
                            ((CategorySelector) source).setCategory(selectedCategory);
                            categoryView.setText(selectedCategory.getLabel());
                            progressBar.setVisibility(View.VISIBLE);
                            noResultTextView.setVisibility(View.GONE);
                            scrollListener.setLoading(true);
                            resultAdapter.getItems().clear();
                            resultAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The cast assumes the RecyclerView already has a LinearLayoutManager, so onCreateView sets
     * the manager before calling this. The listener is also stored in a field so the dialogs and
     * onResults can toggle its loading flag.
     */
    private EndlessScrollListener createScrollListener(RecyclerView recyclerView) {
        scrollListener = new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page) {
                Log.d(TAG, "onLoadMore");
                // When loadNextPage reports another page, a footer spinner is added and loading is
                // marked so scrolling does not ask again. When it reports none, any footer is
                // removed. Both branches post to the RecyclerView, because adapter changes are not
                // made directly from a scroll callback.
                if (source.loadNextPage()) {
                    // 显示loading加载框
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            setLoading(true);
                            View footer = LayoutInflater.from(getActivity()).inflate(R.layout.search_footer, recyclerView, false);
                            resultAdapter.setFooterView(footer);
                            resultAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Log.d(TAG, "没有啦~");
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checks for a footer first, so repeated scrolls at the end of results
                            // cause no redundant refreshes.
                            if (resultAdapter.getFooterView() != null) {
                                resultAdapter.setFooterView(null);
                                setLoading(false);
                                resultAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        };
        return scrollListener;
    }

    /**
     * Opens the source's base URL in WebActivity under request code 1001; onActivityResult uses
     * that code to decide whether to rerun the search.
     */
    private void onAuthClick(View v) {
        authBtn.setVisibility(View.GONE);
        Intent intent = WebActivity.createIntent(getContext(), source.getBaseUrl());
        startActivityForResult(intent, 1001);
    }

    /**
     * Records the keyword first, then returns without work if the view is not built or there is no
     * source. Otherwise it clears the list, scrolls to the top, prepares a banner ad and the sort
     * header, and starts the query. Each callback posts to the handler, so view changes run on the
     * main thread.
     */
    public void search(String keyword) {
        this.keyword = keyword;
        if (!viewCreated)
            return;
        if (source == null)
            return;

        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noResultTextView.setVisibility(View.GONE);
        resultAdapter.getItems().clear();
        resultAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);

        // The banner is created and its view requested before results arrive, so it is ready to
        // insert as the first row of the first page.
        if (!shouldHideAds()) {
            bannerAd = createAdModel();
            if (bannerAd != null) {
                bannerAd.getDefaultAdView();
            }
        }

        addSortHeader();

        source.search(keyword, new SearchCallback() {

            @Override
            public void onCount(int count) {
            }

            @Override
            public void onError(final String code) {
                // A "NEED_AUTH" code shows the auth button, and any other code shows retry. Unlike
                // onResults, this does not check whether the activity is still attached.
                handler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    (code.equals("NEED_AUTH") ? authBtn : retryBtn).setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onResults(final List<SearchResult> results) {
                // Used for the first page and for later pages alike. An empty list marks the end
                // of paging and only drops the footer. A non-empty list is appended.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        // The post may run after the fragment has left its activity, in which case
                        // nothing is updated.
                        if (activity == null) {
                            return;
                        }
                        if (results.size() == 0) {
                            // 加载结束
                            if (resultAdapter.getFooterView() != null) {
                                resultAdapter.setFooterView(null);
                                resultAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // The items list is empty only for the first page of a search, so the
                            // banner goes at position 0 once per search. A fresh banner is then
                            // built for the next search.
                            if (bannerAd != null && !shouldHideAds() && resultAdapter.getItems().size() == 0) {
                                resultAdapter.getItems().add(bannerAd);
                                bannerAd = createAdModel();
                                if (bannerAd != null) {
                                    bannerAd.getDefaultAdView();
                                }
                            }
                            resultAdapter.getItems().addAll(results);
                            resultAdapter.notifyDataSetChanged();
                        }
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        scrollListener.setLoading(false);
                        // The no-result text depends on the whole list, banner included, not on
                        // this batch. A later empty page after earlier results leaves the text
                        // hidden.
                        if (resultAdapter.getItems().size() == 0) {
                            noResultTextView.setVisibility(View.VISIBLE);
                        } else {
                            noResultTextView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                if (resultCode == WebActivity.resultCode) {
                    search(keyword);
                } else {
                    authBtn.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, null, false);
        ButterKnife.bind(this, view);
        handler = new Handler();
        initSortOptions();
        initCategories();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultAdapter = new SearchResultAdapter(getContext());
        // Detail display is turned off in the adapter for ZhimaSource results.
        if (source instanceof ZhimaSource) {
            resultAdapter.setDetailHidden(true);
        }
        recyclerView.setAdapter(resultAdapter);
        recyclerView.addOnScrollListener(createScrollListener(recyclerView));

        retryBtn.setOnClickListener(this::onRetryClick);

        authBtn.setOnClickListener(this::onAuthClick);

        resultAdapter.setOnResultClickListener(new SearchResultAdapter.OnResultClickListener() {
            @Override
            public void onResultClick(RecyclerView.ViewHolder holder, final SearchResult result, final int position) {

                if (result != null) {
                    if (source instanceof ZhimaSource) {
                        EventTracker.onEvent(getContext(), "DabaicaiClick");
                        Log.d(TAG, "点击了辅助搜索引擎的搜索结果");
                    }

                    // Interstitials are skipped for the package name in this check and whenever
                    // showInterstitial is false. When they are enabled, the shared counter shows
                    // one on clicks 0, 5, 10 and so on, and only if an ad has already loaded.
                    if (!getContext().getPackageName().equals("io.github.exampledev.magnetsearchpro") && showInterstitial) {
                        if (adCounter % 5 == 0 && interstitialAd.isInterstitialAdLoaded()) {
                            Log.d(TAG, "显示插屏广告");
                            interstitialAd.showInterstitialAd();
                        }
                        adCounter++;
                    }

                    if (!TextUtils.isEmpty(result.detailUrl)) {
                        Intent intent = new Intent(getContext(), DetailActivity.class);
                        intent.putExtra("SearchResult", result);

                        // Source id passed to the host: 1 for SearchPresenter, 3 for
                        // BtdiggSearcher, 4 for CiliGouSource, and 0 otherwise. The last argument
                        // is true only for id 4.
                        int srcId = 0;
                        if (source instanceof SearchPresenter) {
                            srcId = 1;
                        } else if (source instanceof BtdiggSearcher) {
                            srcId = 3;
                        } else if (source instanceof CiliGouSource) {
                            srcId = 4;
                        }
                        ((NewMainActivity) getActivity()).openDetailActivity(result,
                                srcId, srcId == 4);
                        return;
                    }

                    BottomSheet bottomSheet = new BottomSheet.Builder(getActivity())
                            .title(getString(R.string.actions))
                            .sheet(R.menu.list)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "onClick " + which);
                                    Intent intent = null;
                                    switch (which) {
                                        // Id 1 is not a resource id; it matches the optional
                                        // remote menu item added with that id below.
                                        case 1:
                                            MenuConfig.markMenu1Clicked();
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MenuConfig.getMenu1Url()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            break;
                                        case R.id.action_copy:
                                            Log.d(TAG, "复制: " + result.name);
                                            Log.d(TAG, "链接: " + result.magnetLink);
                                            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboardManager.setPrimaryClip(ClipData.newPlainText("MagnetLink", result.magnetLink));
                                            Toast.makeText(getActivity(), "已复制磁力链接", Toast.LENGTH_SHORT).show();
                                            EventTracker.onEvent(getActivity(), "MenuCopy");
                                            break;
                                        case R.id.action_files:
                                            intent = new Intent(getActivity(), BtInfoListActivity.class);
                                            // This case can only be chosen if action_files stays
                                            // in the menu, but it is removed from every sheet
                                            // before show.
                                            intent.putExtra("hash", result.getInfoHash());
                                            startActivity(intent);
                                            break;
                                        case R.id.action_share:
                                            intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.putExtra(Intent.EXTRA_TEXT, result.magnetLink);
                                            startActivity(Intent.createChooser(intent, "分享"));
                                            EventTracker.onEvent(getActivity(), "MenuShare");
                                            break;
                                        case R.id.action_other_download:
                                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.magnetLink));
                                            intent = Intent.createChooser(intent, "选择下载的应用");
                                            startActivity(intent);
                                            break;
                                        case R.id.action_xunlei_download:
                                            openXunlei(result);
                                            EventTracker.onEvent(getActivity(), "MenuXunLei");
                                            break;
                                        case R.id.action_shuo_feng_download:
                                            openShuoFeng(result);
                                            break;
                                    }
                                }
                            }).build();


                    Intent intent = null;

                    // The detail entry is kept only for users without ads who also have a detail
                    // URL. A later check also drops it when the source has no detail page.
                    if (!shouldHideAds() || TextUtils.isEmpty(result.detailUrl)) {
                        bottomSheet.getMenu().removeItem(R.id.action_detail);
                    }

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.magnetLink));
                    PackageManager packageManager = getActivity().getPackageManager();
                    // Lists every app that can open the magnet link. Each one is sent to the
                    // tracker, and the generic download entry is removed when no app can handle
                    // the link.
                    List<ResolveInfo> appsList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (appsList.size() > 0) {
                        for (ResolveInfo resolveInfo : appsList) {
                            HashMap<String, String> params = new HashMap<>();
                            String name = resolveInfo.loadLabel(packageManager).toString();
                            String packageName = resolveInfo.activityInfo.packageName;
                            Log.d(TAG, "name: " + name);
                            Log.d(TAG, "packageName: " + packageName);
                            params.put("name", name);
                            params.put("packageName", packageName);
                            EventTracker.onEvent(getActivity(), "DownloadApp", params);
                        }
                    } else {
                        bottomSheet.getMenu().removeItem(R.id.action_other_download);
                    }

                    bottomSheet.getMenu().removeItem(R.id.action_files);

                    if (!source.hasDetailPage()) {
                        bottomSheet.getMenu().removeItem(R.id.action_detail);
                    }

                    // Remote config can hide the Shuofeng entry by setting it to exactly "false".
                    // Otherwise, a non-empty remote title replaces the menu label; because that
                    // title was just checked to be non-empty, the fallback string in the second
                    // lookup is not used.
                    if (RemoteConfig.getString("showShuoFeng", "true").equals("false")) {
                        bottomSheet.getMenu().removeItem(R.id.action_shuo_feng_download);
                    } else {
                        if (!RemoteConfig.getString("shuoFengTitle", "").equals("")) {
                            bottomSheet.getMenu().findItem(R.id.action_shuo_feng_download).setTitle(RemoteConfig.getString("shuoFengTitle", getString(R.string.sf_download_title)));
                        }

                    }

                    // Xunlei is hidden by default and shown only when remote config sets
                    // showXunLei to anything other than "false".
                    if (RemoteConfig.getString("showXunLei", "false").equals("false")) {
                        bottomSheet.getMenu().removeItem(R.id.action_xunlei_download);
                    }

                    // The show is counted before the item is added, so the count reflects each
                    // sheet that offers the menu, not each click on it.
                    if (MenuConfig.shouldShowMenu1(getActivity())) {
                        MenuConfig.incrementMenu1Show();
                        String menuTitle = MenuConfig.getMenu1Text();
                        bottomSheet.getMenu().add(0, 1, 0, menuTitle);
                    }
                    bottomSheet.show();
                }
            }
        });
        // Set only after the adapter, listeners and header prerequisites exist, because search()
        // relies on all of them.
        viewCreated = true;
        if (!TextUtils.isEmpty(keyword)) {
            search(keyword);
        }
        return view;
    }

    /**
     * Looks for Xunlei among the apps that handle the magnet link, and pins the intent to its
     * package so the system chooser is bypassed. If it is not found, a dialog with a single
     * confirm button is shown.
     */
    private void openXunlei(final SearchResult result) {
        boolean xunlei = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.magnetLink));
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> appsList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : appsList) {
            if (resolveInfo.activityInfo.packageName.equals("com.xunlei.downloadprovider")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                xunlei = true;
            }
        }
        if (xunlei) {
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("你没有安装迅雷")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * The package and activity names come from remote config, with built-in defaults. An app that
     * is missing (NameNotFoundException) or disabled counts as not installed.
     */
    private void openShuoFeng(final SearchResult result) {
        EventTracker.onEvent(getActivity(), "SFClick");
        String shuoFengPackageName = RemoteConfig.getString("shuoFengPackageName", "com.liaoliao.dl.application");
        String shuoFengActivity = RemoteConfig.getString("shuoFengActivity", "com.liaoliao.dl.application.ll.MagnetActivity");
        boolean installed = false;
        try {
            ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(shuoFengPackageName, 0);
            if (applicationInfo != null && applicationInfo.enabled) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (installed) {
            // Launches the named activity directly, with the magnet link in the "arge1" extra, as
            // a new task.
            ComponentName component = new ComponentName(shuoFengPackageName, shuoFengActivity);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("arge1", result.magnetLink);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            intent.setComponent(component);
            startActivity(intent);
            EventTracker.onEvent(getActivity(), "SFSuccess");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.sf_download_title))
                    .setMessage(getString(R.string.sf_download_content))
                    .setNeutralButton(getString(R.string.sf_download_browser), this::openShuoFengSite)
                    .setPositiveButton(getString(R.string.sf_download_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The APK is fetched directly only when a download URL is configured,
                            // Play services are unavailable and ads are not hidden. In every other
                            // case the project page opens in a browser.
                            String apkUrl = RemoteConfig.getString("shuoFengDownload3", "");
                            if (!TextUtils.isEmpty(apkUrl) && !isGmsAvailable() && !shouldHideAds()) {
                                // Created lazily and kept in a field, so the isDownloading check
                                // also covers taps from earlier dialogs.
                                if (apkDownloader == null) {
                                    apkDownloader = new ApkDownloader(getActivity());
                                }
                                HttpClient.getInstance().fetchAsync(apkUrl, new HttpClient.ResultListener() {
                                    @Override
                                    public void onError() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(final String path) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs on the main thread via the handler. A second
                                                // successful fetch is ignored while a download is
                                                // running, so the file is not fetched twice at once.
                                                if (!apkDownloader.isDownloading())
                                                    apkDownloader.download(path, "sfxz.apk");
                                            }
                                        });

                                    }
                                });
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("shuoFengUrl", "http://exampledev.example/blog/index.html?projects/index.md")));
                                startActivity(intent);
                                EventTracker.onEvent(getActivity(), "SFDownload");
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Returns false at once unless the two string literals in the first test are equal; only past
     * that test is Play services asked, and true means it reported SUCCESS.
     */
    private boolean isGmsAvailable() {
        if (!"google_play_pro".equals("google_play")) {
            return false;
        }
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Matches the DialogInterface.OnClickListener signature so it can be passed as a method
     * reference to the neutral button; both arguments are ignored.
     */
    private void openShuoFengSite(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("shuoFengUrl", "http://exampledev.example/blog/index.html?projects/index.md")));
        startActivity(intent);
    }


    /**
     * Clearing the flag makes later search() calls only record the keyword until a new view is
     * created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    public SearchEngine getSource() {
        return source;
    }

    public String getSourceName() {
        return source.getSiteName();
    }
}
