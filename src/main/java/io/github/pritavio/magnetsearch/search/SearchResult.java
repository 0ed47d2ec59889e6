/*
 * Serializable record of a single search hit. Its string fields start as empty strings, so they
 * can be concatenated or shown without null checks; keyword and the three lists start as null.
 * getInfoHash derives the torrent hash from magnetLink, and toString dumps every field for
 * logging.
 */
package io.github.pritavio.magnetsearch.search;

import java.io.Serializable;
import java.util.List;

/**
 * SearchResult 搜索结果
 */
public class SearchResult implements Serializable {
    public String keyword;
    public String name = "";
    public String magnetLink = "";
    public String recordingTime = "";
    public String fileSize = "";
    public String fileCount = "";
    public String speed = "";
    public String popularity = "";
    public String detailUrl = "";
    public List<String> relevantSearches; // 相关搜索
    public List<String> files;
    public List<String> fileSizes;

    /**
     * The prefix is 20 characters long. For a link that starts with it, idx is 20, and the 40
     * characters at 20..59 are returned. If fewer than 40 characters follow idx, substring throws
     * StringIndexOutOfBoundsException.
     */
    public String getInfoHash() {
        int idx = magnetLink.indexOf("magnet:?xt=urn:btih:") + 20;
        String hash = magnetLink.substring(idx, idx + 40); // sha1
        return hash;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "keyword='" + keyword + '\'' +
                ", name='" + name + '\'' +
                ", magnetLink='" + magnetLink + '\'' +
                ", recordingTime='" + recordingTime + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", fileCount='" + fileCount + '\'' +
                ", speed='" + speed + '\'' +
                ", popularity='" + popularity + '\'' +
                ", detailUrl='" + detailUrl + '\'' +
                ", relevantSearch=" + relevantSearches +
                ", files=" + files +
                ", fileSizes=" + fileSizes +
                '}';
    }
}
