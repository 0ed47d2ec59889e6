package io.github.pritavio.magnetsearch.search;

/**
 * 搜索引擎抽象
 */
public interface SearchEngine {

    String getBaseUrl();

    String getSiteName();

    /**
     * 搜索关键字
     * @param keyword 关键字
     * @param callback 搜索回调
     */
    void search(String keyword, SearchCallback callback);

    /**
     * 请求下一页, 结果交给当前搜索的回调
     * @return True 已请求下一页， False 没有下一页
     */
    boolean loadNextPage();

    /**
     * Tells callers, with a blocking request, whether the site answers.
     */
    boolean isReachable();

    boolean hasDetailPage();

}
