/*
 * Fixed set of search categories; each constant carries a Chinese display label that getLabel
 * returns unchanged, with ALL declared first.
 */
package io.github.pritavio.magnetsearch.search;

/**
 * SearchCategory 搜索类别
 */
public enum SearchCategory {
    ALL("全部"),
    MOVIE("电影"),
    ANIME("动画"),
    MUSIC("音乐"),
    PICTURE("图片"),
    BOOK("图书"),
    SOFTWARE("软件");

    private String label;

    SearchCategory(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
