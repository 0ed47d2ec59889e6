/*
 * Feeds a RecyclerView with one optional header view, a mixed list of search results and ads, and
 * one optional footer view. Adapter positions are shifted by the header count into the items list.
 * getItemViewType picks one of four type codes, onCreateViewHolder inflates or wraps a view for
 * that code, and onBindViewHolder fills it. A result row shows its name with the first
 * case-insensitive keyword match in red, plus a detail line, and clicks are passed to an optional
 * OnResultClickListener.
 */
package io.github.pritavio.magnetsearch.viewadapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.pritavio.magnetsearch.model.AdModel;
import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearchpro.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private View headerView;
    private View footerView;

    /**
     * A copy-on-write list, so reading it while binding does not fail if another thread replaces
     * elements.
     */
    private List<Object> items = new CopyOnWriteArrayList<>();
    /**
     * Either 0 or 1, kept in step with headerView by setHeaderView; it is the offset between
     * adapter positions and item indexes.
     */
    private int headerCount;
    private int footerCount;
    private Context context;

    private OnResultClickListener listener;

    private boolean timeHidden = false;
    private boolean detailHidden = false;

    public SearchResultAdapter(Context context) {
        this.context = context;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Passing null removes the header from the count, so every later position shifts down by
        // one.
        headerCount = headerView != null ? 1 : 0;
    }

    public void setOnResultClickListener(OnResultClickListener l) {
        this.listener = l;
    }

    public void setDetailHidden(boolean detailHidden) {
        this.detailHidden = detailHidden;
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        this.footerCount = footerView != null ? 1 : 0;
    }

    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // Example: with a header, three items and a footer the count is 5. Position 0 is the
        // header, positions 1 to 3 are items 0 to 2, and position 4 is the footer.
        return items.size() + headerCount + footerCount;
    }

    // Integer.MIN_VALUE marks the header, Integer.MAX_VALUE the footer, 1 a result and 2 an ad
    @Override
    public int getItemViewType(int position) {
        if (position < headerCount) {
            return Integer.MIN_VALUE;
        } else if (position == items.size() + headerCount) {
            return Integer.MAX_VALUE;
        } else if (items.get(position - headerCount) instanceof SearchResult) {
            return 1;
        } else if (items.get(position - headerCount) instanceof AdModel) {
            return 2;
        }
        // Items that are neither results nor ads are typed as results, but onBindViewHolder only
        // fills rows whose item is a SearchResult.
        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            // Captured by the click listener below, so a click reports the item index, not the
            // adapter position.
            final int index = position - headerCount;
            if (items.get(index) instanceof SearchResult) {
                final SearchResult result = (SearchResult) items.get(index);
                final ResultHolder resultHolder = (ResultHolder) holder;
                SpannableString spannableString = new SpannableString(result.name);
                // Only the first match is marked. Example: name "Ubuntu ISO" and keyword "iso"
                // give pos 7, so characters 7 to 9 turn red.
                int pos = result.name.toLowerCase().indexOf(result.keyword.toLowerCase());
                if (pos >= 0) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), pos, pos + result.keyword.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                resultHolder.nameView.setText(spannableString);

                if (!detailHidden) {
                    // Built as "time, size, hot" segments, each with a localized label; size and
                    // popularity are left out when empty.
                    String detail = "";
                    if (!timeHidden) {
                        detail += context.getResources().getString(R.string.record_time) + ": " + result.recordingTime;
                    }
                    if (!TextUtils.isEmpty(result.fileSize)) {
                        detail += " " + context.getResources().getString(R.string.size) + ": " + result.fileSize;
                    }
                    if (!TextUtils.isEmpty(result.popularity)) {
                        detail += " " + context.getResources().getString(R.string.hot) + ": " + result.popularity;
                    }
                    SpannableString sp = new SpannableString(detail);

                    // Each value is located by its first occurrence in the assembled string, so a
                    // value that also appears earlier in the text colours that earlier spot.
                    int startTime = detail.indexOf(result.recordingTime);
                    int startSize = detail.indexOf(result.fileSize);
                    int startHot = detail.indexOf(result.popularity);
                    int detailColor = context.getResources().getColor(R.color.textThreed);
                    if (!timeHidden) {
                        sp.setSpan(new ForegroundColorSpan(detailColor), startTime, startTime + result.recordingTime.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    sp.setSpan(new ForegroundColorSpan(detailColor), startSize, startSize + result.fileSize.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(detailColor), startHot, startHot + result.popularity.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    resultHolder.detailView.setText(sp);
                    resultHolder.detailView.setVisibility(View.VISIBLE);
                } else {
                    resultHolder.detailView.setVisibility(View.VISIBLE);
                    resultHolder.detailView.setText("");
                }
                // A new listener is set on every bind because recycled holders must report the
                // result they show now.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onResultClick(resultHolder, result, index);
                        }
                    }
                });
            }
        } else if (getItemViewType(position) == Integer.MIN_VALUE) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Header clicks report a null item and the adapter position, which
                        // listeners can use to tell them apart from result clicks.
                        listener.onResultClick(holder, null, position);
                    }
                }
            });
        } else if (getItemViewType(position) == 2) {
            LinearLayout container = (LinearLayout) holder.itemView.findViewById(R.id.adContainer);
            // Emptied first because a recycled ad holder still holds the previous ad view.
            container.removeAllViews();
            View adView = ((AdModel) items.get(position - headerCount)).getDefaultAdView();
            container.addView(adView, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.search_result, parent, false);
            return new ResultHolder(view);
        } else if (viewType == Integer.MIN_VALUE) {
            // Header and footer holders wrap the single stored view instance instead of inflating
            // a new one.
            return new ExtraViewHolder(headerView);
        } else if (viewType == Integer.MAX_VALUE) {
            return new ExtraViewHolder(footerView);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.search_header_ad, parent, false);
            return new ExtraViewHolder(view);
        }
        return null;
    }

    /**
     * Receives the holder that was clicked, its SearchResult (null for the header) and an index.
     */
    public interface OnResultClickListener {
        void onResultClick(RecyclerView.ViewHolder holder, SearchResult item, int index);
    }

    class ExtraViewHolder extends RecyclerView.ViewHolder {

        public ExtraViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the name and detail TextViews from the search_result layout so binding avoids
     * repeated lookups.
     */
    public class ResultHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView detailView;

        public ResultHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.name);
            detailView = (TextView) v.findViewById(R.id.detail);
        }

    }
}
