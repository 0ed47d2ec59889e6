/*
 * Contract for reading, changing and listing the available search category choices.
 */
package io.github.pritavio.magnetsearch.search;

/**
 * 类别选择接口
 */
public interface CategorySelector {
    void setCategory(SearchCategory category);

    SearchCategory[] getCategories();

    SearchCategory getCategory();
}
