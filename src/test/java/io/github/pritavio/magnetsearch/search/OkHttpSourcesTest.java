/*
 * Drives each HTTP-based search source against a LocalSite whose pages the test writes inline. For
 * each source it checks the parsed fields of the first result. It checks that a second page
 * holding the site's no-result text comes back empty and stops paging. Where the source has a
 * sort, it checks that choosing one reloads page 1 with the sort in the URL. Callback answers land
 * in a blocking queue, so the test thread can wait for them while the source works on other
 * threads; next() takes one answer and insists it is a result list rather than an error message.
 */
package io.github.pritavio.magnetsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.github.pritavio.magnetsearch.nyaa.NyaaSource;
import io.github.pritavio.magnetsearch.sites.btcherry.BtcherrySearch;
import io.github.pritavio.magnetsearch.source.cili.CiliBaSource;
import io.github.pritavio.magnetsearch.source.ciligou.CiliGouSource;
import io.github.pritavio.magnetsearch.zhima.ZhimaSource;
import io.github.pritavio.magnetsearch.zooqle.ZooqleSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each OkHttp source on a local site: its result markup, its no-result page ending the paging, its sort URL; NYAA's encoded keyword and dropped stale answers. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpSourcesTest {
    /**
     * Result lists and error strings in arrival order; an answer left here unconsumed would be
     * taken by the next call to next().
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final SearchCallback callback = new SearchCallback() {
        public void onCount(int total) {}
        public void onResults(List<SearchResult> list) { answers.add(list); }
        public void onError(String msg) { answers.add(msg); }
    };

    @SuppressWarnings("unchecked")
    private List<SearchResult> next() throws InterruptedException {
        // poll gives null after ten seconds, which then fails the instanceof check with "not a
        // result list: null".
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("not a result list: " + answer, answer instanceof List);
        return (List<SearchResult>) answer;
    }

    /** Searches "ubuntu": page 1 is the site's markup, page 2 its no-result page, after which paging stops. */
    private SearchResult firstResult(SearchEngine source, int count) throws Exception {
        source.search("ubuntu", callback);
        List<SearchResult> page1 = next();
        // A count of zero or less skips the size check.
        if (count > 0) assertEquals(count, page1.size());
        // loadNextPage must start page 2; once that page parses empty, it must refuse a page 3.
        assertTrue(source.loadNextPage());
        assertTrue(next().isEmpty());
        assertFalse(source.loadNextPage());
        assertEquals("ubuntu", page1.get(0).keyword);
        return page1.get(0);
    }

    /** Setting a sort (2: size) reloads page 1 with that code in the URL. */
    private void assertReload(Runnable change, LocalSite site, String part) throws Exception {
        change.run();
        assertFalse(next().isEmpty());
        String last = site.requests.get(site.requests.size() - 1);
        assertTrue(last, last.contains(part));
    }

    private static void assertResult(SearchResult r, String name, String magnet, String size, String time, String hot) {
        assertEquals(name, r.name);
        assertEquals(magnet, r.magnetLink);
        assertEquals(size, r.fileSize);
        assertEquals(time, r.recordingTime);
        assertEquals(hot, r.popularity);
    }

    @Test
    public void nyaa() throws Exception {
        // %1$d fills the row number everywhere, so row 1 gives title Ubuntu 1, hash H1 and size
        // 1.1 GiB; the &amp; in the magnet must come out as a plain &.
        String row = "<tr class=\"default\"><td>c</td><td colspan=\"2\"><a href=\"/view/%1$d\" title=\"Ubuntu %1$d\">x</a></td>"
                + "<td class=\"text-center\"><a href=\"magnet:?xt=urn:btih:H%1$d&amp;dn=U\">m</a></td><td class=\"text-center\">1.%1$d GiB</td>"
                + "<td class=\"text-center\" data-timestamp=\"1\">2020-04-0%1$d</td></tr>";
        CountDownLatch release = new CountDownLatch(1);
        try (LocalSite site = new LocalSite(uri -> {
                try {
                    // Only the "slow" request is held open, for up to ten seconds, so that a newer
                    // search can finish first; LocalSite's cached pool keeps other requests going
                    // meanwhile.
                    if (uri.contains("q=slow")) release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // A URI ending in p=1 gets two rows; every other page gets the no-result text.
                return uri.endsWith("p=1") ? "<table>" + String.format(row, 1) + String.format(row, 2) + "</table>" : "No results found";
            })) {
            site.repoint(NyaaSource.class, "SEARCH_URL_FORMAT");
            NyaaSource source = new NyaaSource();
            assertResult(firstResult(source, 2), "Ubuntu 1", "magnet:?xt=urn:btih:H1&dn=U", "1.1 GiB", "2020-04-01", "");

            // The slow search is started, and once its request has reached the site, a second
            // search replaces it.
            source.search("slow", callback);
            LocalSite.waitUntil(() -> site.requests.stream().anyMatch(uri -> uri.contains("q=slow")));
            source.search("AC/DC & co", callback);
            assertEquals(2, next().size());
            // Slash, space and ampersand in the keyword must be percent-encoded, with %20 for
            // spaces.
            assertTrue(site.requests.get(site.requests.size() - 1).endsWith("q=AC%2FDC%20%26%20co&p=1"));
            release.countDown();
            // After the slow answer is released, nothing may arrive within a second: the first
            // search's late result must be dropped.
            assertNull(answers.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void zooqle() throws Exception {
        // %% is a literal percent sign in the style, and the <hl> tags inside the link must be
        // stripped from the name.
        String row = "<tr \"><td><a class=\"small\" href=\"/ubuntu-%1$d.html\">Ubuntu <hl>%1$d</hl></a></td><td><a href=\"magnet:?xt=urn:btih:Z%1$d\">m</a></td>"
                + "<td class=\"smaller\" align=\"center\"><div class=\"progress\"><div class=\"bar\" style=\"width:40%%\">%1$d GB</div></div></td>"
                + "<td class=\"text-nowrap\">%1$d years</td></tr>";
        // Matching "pg=1&" tells page 1 apart from page 2 and from longer numbers such as pg=10.
        try (LocalSite site = new LocalSite(uri -> uri.contains("pg=1&") ? "<table class=\"table table-condensed table-torrents x\">"
                + String.format(row, 1) + String.format(row, 2) + "</table>" : "<p>Sorry, no torrents match</p>")) {
            site.repoint(ZooqleSource.class, "SEARCH_URL_FORMAT");
            assertResult(firstResult(new ZooqleSource(), 2), "Ubuntu 1", "magnet:?xt=urn:btih:Z1", "1 GB", "1 years", "");
        }
    }

    @Test
    public void ciliba() throws Exception {
        String item = "<div class=\"search-item\"><h3><a href=\"/h/abc%1$d.html\" target=\"_blank\">Ubuntu <em>iso</em> %1$d</a></h3>"
                + "<div><span>收录时间: <b>2020-01-0%1$d</b></span><span>大小: <b class=\"cpill yellow-pill\">1.%1$dgb</b></span>"
                + "<span>热度: <b>4%1$d</b></span></div></div>";
        // Page 1 URIs end in _1.html; the other page gets the site's error paragraph.
        try (LocalSite site = new LocalSite(uri -> uri.endsWith("_1.html") ? String.format(item, 1) + String.format(item, 2)
                : "<p class=\"error\">找不到<span>关于ubuntu</span></p>")) {
            site.repoint(CiliBaSource.class, "searchUrlFormat");
            CiliBaSource source = new CiliBaSource();
            // The magnet is expected to come from the hash in the detail link, /h/abc1.html giving
            // btih:abc1, and "1.1gb" to come back as "1.1GB".
            assertResult(firstResult(source, 2), "Ubuntu iso 1", "magnet:?xt=urn:btih:abc1", "1.1GB", "2020-01-01", "41");
            // Filter code 2 must put a size segment into the page-1 path.
            assertReload(() -> source.setFilter(2), site, "/s/ubuntu_size_1.html");
        }
    }

    @Test
    public void ciligou() throws Exception {
        String item = "<li><a href=\"/information/abc%1$d\" target=\"_blank\">Ubuntu <em>iso</em> %1$d</a>"
                + "<p><span><i class=\"hot\"></i>8%1$d</span><em>大小:</em>2.%1$d GB<em>时间:</em>2021-02-0%1$d<em>x</em></p></li>";
        try (LocalSite site = new LocalSite(uri -> uri.endsWith("p=1") ? "<ul id=\"Search_list_wrapper\">"
                + String.format(item, 1) + String.format(item, 2) + "</ul><ul class=\"pages\"></ul>" : "很抱歉，没有找到相关资源")) {
            // baseUrl is repointed too, so detail links resolve against the local site, as the
            // detailUrl check below shows.
            site.repoint(CiliGouSource.class, "searchUrlFormat", "baseUrl");
            CiliGouSource source = new CiliGouSource();
            SearchResult first = firstResult(source, 2);
            // No magnet is on the list page, so the magnet is expected empty and the detail URL
            // absolute.
            assertResult(first, "Ubuntu iso 1", "", "2.1 GB", "2021-02-01", "81");
            assertEquals(site.url() + "information/abc1", first.detailUrl);
            assertReload(() -> source.setFilter(2), site, "sort=length&p=1");
        }
    }

    @Test
    public void zhima() throws Exception {
        String item = "<li class=\"list-group-item\">Ubuntu %1$d<br><a href=\"magnet:?xt=urn:btih:M%1$d\">link</a></li>";
        // The first list item is a count header and the last one comes after a <p> with no closing
        // tag; only the two real items may be parsed.
        try (LocalSite site = new LocalSite(uri -> uri.endsWith("p=1") ? "<ul><li class=\"list-group-item\">搜索结果 2</li>"
                + String.format(item, 1) + String.format(item, 2) + "<p>end</p><li class=\"list-group-item\">cut</ul>" : "该关键字暂无搜索结果")) {
            site.repoint(ZhimaSource.class, "searchUrlFormat");
            assertResult(firstResult(new ZhimaSource(), 2), "Ubuntu 1", "magnet:?xt=urn:btih:M1", "", "", "");
        }
    }

    @Test
    public void btcherry() throws Exception {
        String item = "<div class=\"search-item detail-width\"><a href=\"/magnet/B%1$d.html\" target=\"_blank\">Ubuntu <b>iso</b> %1$d</a>"
                + "<div><span>类型</span><span>时间：<b class=\"cpill blue-pill\">2019-05-0%1$d</b></span>"
                + "<span>大小：<b class=\"cpill yellow-pill\">70%1$d MB</b></span><span>文件数：<b>%1$d</b></span><span>热度：<b>9%1$d</b></span></div></div>";
        // Page 1 and its size-sorted form both answer with items; every other page gets the
        // no-result text.
        try (LocalSite site = new LocalSite(uri -> uri.endsWith("-1.html") || uri.endsWith("-1-size.html")
                ? String.format(item, 1) + String.format(item, 2) : "未找到相关结果")) {
            site.repoint(BtcherrySearch.class, "searchUrlFormat", "pageUrlFormat");
            BtcherrySearch source = new BtcherrySearch();
            SearchResult first = firstResult(source, 2);
            assertResult(first, "Ubuntu iso 1", "magnet:?xt=urn:btih:B1", "701 MB", "2019-05-01", "91");
            // fileCount comes from the item's file-count span.
            assertEquals("1", first.fileCount);
            assertReload(() -> source.setFilter(2), site, "/search/ubuntu-1-size.html");
        }
    }
}
