/*
 * Builds the list of search sources, one SearchSource per supported site, in a fixed order that
 * callers receive as is. Each entry takes its name and base URL from that site's class and is
 * marked TESTING. Its enabled state comes from MenuConfig, looked up by that same name, so
 * renaming a site constant changes which stored setting applies. A fresh list is built on every
 * call.
 */
package io.github.pritavio.magnetsearch.search;

import android.content.Context;

import io.github.pritavio.magnetsearch.search.dmhy.DmhySource;
import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearch.utils.MenuConfig;
import io.github.pritavio.magnetsearch.model.SearchSource;
import io.github.pritavio.magnetsearch.nimasou.NimasouSource;
import io.github.pritavio.magnetsearch.nyaa.NyaaSource;
import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.sites.btcherry.BtcherrySearch;
import io.github.pritavio.magnetsearch.source.cili.CiliBaSource;
import io.github.pritavio.magnetsearch.zooqle.ZooqleSource;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchSourceFactory 搜索源工厂, 获得当前支持的搜索源列表
 */

public class SearchSourceFactory {

    public static List<SearchSource> createSearchSources(Context context) {
        List<SearchSource> list = new ArrayList<>();
        // The fourth argument is the negation of AppUtils.isProActive for the first four sources
        // and a literal false for the last four. Only those first four entries therefore vary with
        // the context passed in.
        list.add(new SearchSource(CiliBaSource.sourceName, CiliBaSource.baseUrl, SearchSource.Status.TESTING, !AppUtils.isProActive(context), MenuConfig.isEnabled(CiliBaSource.sourceName)));
        list.add(new SearchSource(BtdiggSearcher.siteName, BtdiggSearcher.baseUrl, SearchSource.Status.TESTING, !AppUtils.isProActive(context), MenuConfig.isEnabled(BtdiggSearcher.siteName)));
        list.add(new SearchSource(NyaaSource.NAME, NyaaSource.BASE_URL, SearchSource.Status.TESTING, !AppUtils.isProActive(context), MenuConfig.isEnabled(NyaaSource.NAME)));
        list.add(new SearchSource(ZooqleSource.NAME, ZooqleSource.BASE_URL, SearchSource.Status.TESTING, !AppUtils.isProActive(context), MenuConfig.isEnabled(ZooqleSource.NAME)));
        list.add(new SearchSource(DmhySource.NAME, DmhySource.BASE_URL, SearchSource.Status.TESTING, false, MenuConfig.isEnabled(DmhySource.NAME)));
        list.add(new SearchSource(SearchPresenter.siteName, SearchPresenter.baseUrl, SearchSource.Status.TESTING, false, MenuConfig.isEnabled(SearchPresenter.siteName)));
        list.add(new SearchSource(NimasouSource.sourceName, NimasouSource.baseUrl, SearchSource.Status.TESTING, false, MenuConfig.isEnabled(NimasouSource.sourceName)));
        list.add(new SearchSource(BtcherrySearch.siteName, BtcherrySearch.baseUrl, SearchSource.Status.TESTING, false, MenuConfig.isEnabled(BtcherrySearch.siteName)));
        return list;
    }
}
