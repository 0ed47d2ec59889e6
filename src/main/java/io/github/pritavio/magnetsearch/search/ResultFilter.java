package io.github.pritavio.magnetsearch.search;

/**
 * ResultFilter 搜索结果过滤器
 */
public interface ResultFilter {
    /**
     * 设置过滤值
     */
    void setFilter(int value);

    /**
     * 过滤测试
     * @return True 通过过滤测试(即符合过滤条件)
     */
    boolean matches(int value);
}
