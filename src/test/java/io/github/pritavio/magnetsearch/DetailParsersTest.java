/*
 * Unit-tests the four static HTML parsers the detail screen uses, each filling a SearchResult in
 * place from a hand-built page. The cases pin down which region of the page each parser reads, how
 * file names pair with sizes, and which duplicates are dropped. They also check that fields stay
 * null when the page has nothing for them.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search2.SearchPresenter;
import io.github.pritavio.magnetsearch.search3.BtdiggSearcher;
import io.github.pritavio.magnetsearch.sites.btdb.BtdbSearch;
import io.github.pritavio.magnetsearch.source.ciligou.CiliGouSource;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers DetailActivity's HtmlProcessor calls for types 0 to 4. */
@RunWith(RobolectricTestRunner.class)
public class DetailParsersTest {
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567";

    @Test
    public void btdbFileListPairsEachSizeWithTheNextNameAndSkipsRepeatedNames() {
        SearchResult r = new SearchResult();
        // Without a torrent-file-list table nothing is assigned, so files stays null rather than
        // becoming an empty list.
        BtdbSearch.parseFileList("<p>no table</p>", r);
        assertNull(r.files);

        // Each file-size cell pairs with the next file-name, and names are trimmed. The third row
        // repeats a.mkv, so it is dropped together with its 2 KB size, and the entries after the
        // table's end are not read.
        BtdbSearch.parseFileList("<table class=\"torrent-file-list\">"
                + "<tr><td class=\"file-size\">1 GB</td><td><span class=\"file-name\"> a.mkv </span></td></tr>"
                + "<tr><td class=\"file-size\">1 GB</td><td><span class=\"file-name\">b.mkv</span></td></tr>"
                + "<tr><td class=\"file-size\">2 KB</td><td><span class=\"file-name\">a.mkv</span></td></tr>"
                + "</table><td class=\"file-size\">9 GB</td><span class=\"file-name\">outside</span>", r);
        assertEquals(List.of("a.mkv", "b.mkv"), r.files);
        assertEquals(List.of("1 GB", "1 GB"), r.fileSizes);
    }

    @Test
    public void fallallDetailsReadRelatedFilesAndMagnet() {
        SearchResult r = new SearchResult();
        // The empty anchor is skipped and "after" lies outside the related paragraph. The file
        // list keeps duplicates, unlike the btdb parser, and the span outside the list is ignored.
        SearchPresenter.parseDetails("<p class=\"dd rsearch\"><a target=\"_blank\">one</a><a target=\"_blank\"></a>"
                + "<a target=\"_blank\">two</a></p><a target=\"_blank\">after</a>"
                + "<div class=\"dd filelist\"><span class=\"filename\">a.mkv</span><span class=\"size\">1 GB</span>"
                + "<span class=\"filename\">a.mkv</span><span class=\"size\">1 GB</span></div>"
                + "<span class=\"filename\">outside</span><span class=\"size\">0</span>"
                + "<a href=\"x\">" + MAGNET + "</a>", r);
        assertEquals(List.of("one", "two"), r.relevantSearches);
        assertEquals(List.of("a.mkv", "a.mkv"), r.files);
        assertEquals(List.of("1 GB", "1 GB"), r.fileSizes);
        assertEquals(MAGNET, r.magnetLink);

        SearchResult bare = new SearchResult();
        bare.magnetLink = MAGNET;
        // An empty related block and a missing file list leave both lists null, and a page without
        // a magnet leaves the preset magnet in place.
        SearchPresenter.parseDetails("<p class=\"dd rsearch\"></p><a href=\"#\">top</a>", bare);
        assertNull(bare.relevantSearches);
        assertNull(bare.files);
        assertEquals(MAGNET, bare.magnetLink);

        SearchResult noRelated = new SearchResult();
        // A target _blank anchor outside any related block is not taken as a related search, but
        // its text still becomes the magnet.
        SearchPresenter.parseDetails("<div class=\"dd filelist\"><span class=\"filename\">a.mkv</span>"
                + "<span class=\"size\">1 GB</span></div><a href=\"x\" target=\"_blank\">" + MAGNET + "</a>", noRelated);
        assertNull(noRelated.relevantSearches);
        assertEquals(List.of("a.mkv"), noRelated.files);
        assertEquals(MAGNET, noRelated.magnetLink);
    }

    @Test
    public void btdiggHtmlReadsRelatedDedupedFilesAndMagnet() {
        SearchResult r = new SearchResult();
        // The same layout under dd elements. Here an empty anchor is skipped, and a repeated name
        // is dropped together with its size.
        BtdiggSearcher.parseHtml("<dd class=\"rsearch\"><a target=\"_blank\">one</a><a target=\"_blank\"></a></dd>"
                + "<dd class=\"filelist\"><span class=\"filename\">a.mkv</span><span class=\"size\">1 GB</span>"
                + "<span class=\"filename\">b.mkv</span><span class=\"size\">1 GB</span>"
                + "<span class=\"filename\">a.mkv</span><span class=\"size\">2 KB</span></dd>"
                + "<span class=\"filename\">outside</span><span class=\"size\">0</span>"
                + "<a href=\"x\">" + MAGNET + "</a>", r);
        assertEquals(List.of("one"), r.relevantSearches);
        assertEquals(List.of("a.mkv", "b.mkv"), r.files);
        assertEquals(List.of("1 GB", "1 GB"), r.fileSizes);
        assertEquals(MAGNET, r.magnetLink);
    }

    @Test
    public void ciligouDetailReadsMagnetCountAndParallelFilesInsideTheList() {
        SearchResult r = new SearchResult();
        String page = "<a class=\"Information_magnet\" id=\"down-url\">" + MAGNET + "</a>"
                + "文件数目：<b>3个文件</b><ul  class=\"File_list\">"
                + "<li><div class=\"File_list_info\">a.mkv<div class=\"File_btn\">1 GB</div></li>"
                + "<li><div class=\"File_list_info\">a.mkv<div class=\"File_btn\">1 GB</div></li>"
                + "<li><div class=\"File_list_info\">b.srt<div class=\"File_btn\">2 KB</div></li></ul>"
                + "<div class=\"File_list_info\">outside<div class=\"File_btn\">0</div>";
        // Parsing the same page twice still yields three entries, not six, so a repeated parse
        // does not append. Duplicates inside the list are kept, and the count "3" is read from the
        // text before the list.
        CiliGouSource.getDetail(page, r);
        CiliGouSource.getDetail(page, r);
        assertEquals(MAGNET, r.magnetLink);
        assertEquals("3", r.fileCount);
        assertEquals(List.of("a.mkv", "a.mkv", "b.srt"), r.files);
        assertEquals(List.of("1 GB", "1 GB", "2 KB"), r.fileSizes);
    }
}
