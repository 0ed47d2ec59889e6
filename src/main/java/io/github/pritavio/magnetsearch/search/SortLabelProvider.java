/*
 * Maps a numeric sort code to its localized label text.
 */
package io.github.pritavio.magnetsearch.search;

import android.content.Context;

import io.github.pritavio.magnetsearchpro.R;

public class SortLabelProvider {

    public static String getSortLabel(Context context, int sort) {
        int id;
        switch (sort) {
            case 0:
                id = R.string.related;
                break;
            case 1:
                id = R.string.record_time;
                break;
            case 2:
                id = R.string.size;
                break;
            case 4:
                id = R.string.hot;
                break;
            default:
                // Only codes 0, 1, 2 and 4 are mapped. Any other code, including 3, returns this
                // literal without reading resources.
                return ";";
        }
        return context.getString(id);
    }
}
