/*
 * Drives paging for a RecyclerView with a linear layout. Each scroll event compares the item count
 * with the visible window, and when the end of the list is in view and no load is pending it
 * raises the page number and calls onLoadMore.
 */
package io.github.pritavio.magnetsearch.viewadapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;

    int visibleCount, totalCount, firstVisible;

    private int startPage = 0;
    /**
     * Starts true, so no page is requested until a caller passes false to setLoading.
     */
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int currentPage);

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleCount = recyclerView.getChildCount();
        totalCount = layoutManager.getItemCount();
        firstVisible = layoutManager.findFirstVisibleItemPosition();

        // Request the next page once the end of the list has scrolled into view
        if (!loading && (totalCount - visibleCount) <= firstVisible) {
            // Example: with 20 items, 8 visible and the first visible at 12, 20 - 8 = 12 <= 12, so
            // page 2 is requested. loading is not changed here, so it must be set true again to
            // stop the next scroll event from asking for another page.
            currentPage++;
            onLoadMore(currentPage);
        }
    }
}
