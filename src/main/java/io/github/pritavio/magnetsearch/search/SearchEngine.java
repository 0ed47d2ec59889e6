package io.github.pritavio.magnetsearch.search;

/**
 * 搜索引擎抽象
 */
public interface SearchEngine {

    String getName();

    String getHost();

    /**
     * 搜索关键字
     * @param keyword 关键字
     * @param callback 搜索回调
     */
    void search(String keyword, SearchCallback callback);

    /**
     * 是否可用
     * @return True 可用， False 不可用
     */
    boolean isAvailable();

    /**
     * Tells callers whether sort options and paging apply to this engine.
     */
    boolean isSortable();

    boolean isPaged();

}
