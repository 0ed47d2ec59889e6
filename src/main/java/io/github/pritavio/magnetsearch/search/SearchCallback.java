package io.github.pritavio.magnetsearch.search;

import java.util.List;

/**
 * 搜索请求回调
 */
public interface SearchCallback {
    /**
     * 搜索结果数量回调
     * @param total 结果总数
     */
    void onCount(int total);
    /**
     * 搜索结果回调
     * @param list 结果集合
     */
    void onResults(List<SearchResult> list);

    /**
     * 搜索错误
     * @param msg 错误信息
     */
    void onError(String msg);
}
