/*
 * Holds the source's display name and base site URL as static strings.
 */
package io.github.pritavio.magnetsearch.search.dmhy;

/**
 * 动漫花园 DMHY: only its name and site URL are used, by the search source list.
 */
public class DmhySource {
    public static String NAME = "DMHY";

    public static String BASE_URL = "https://share.dmhy.org/";
}
