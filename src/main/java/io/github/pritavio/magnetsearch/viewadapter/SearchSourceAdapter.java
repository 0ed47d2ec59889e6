/*
 * Shows the list of search sources as numbered rows with a name, a status label and a checkbox.
 * Binding sets the checkbox from the model before any listener is attached. Clicking the row
 * toggles the box, and the box's listener writes the new state both to the SearchSource and to
 * MenuConfig under the source's name.
 */
package io.github.pritavio.magnetsearch.viewadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.github.pritavio.magnetsearch.utils.MenuConfig;
import io.github.pritavio.magnetsearch.model.SearchSource;
import io.github.pritavio.magnetsearchpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchSourceAdapter extends RecyclerView.Adapter<SearchSourceAdapter.Holder> {

    private Context context;
    /**
     * The constructor stores the caller's list itself, so changes made through either reference
     * are seen by both.
     */
    private List<SearchSource> sources = new ArrayList<>();

    public SearchSourceAdapter(Context ctx, List<SearchSource> sources) {
        this.context = ctx;
        this.sources = sources;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.search_source_list_item, parent, false);
        return new Holder(root);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        SearchSource s = sources.get(position);
        // Numbers start at 1; Locale.ENGLISH keeps ASCII digits whatever the device language.
        holder.numberTv.setText(String.format(Locale.ENGLISH, "%d.", position + 1));
        holder.nameTv.setText(s.getName());
        // Each known status gets a fixed label; there is no default case, so any other value
        // leaves the text the holder already had.
        switch (s.getStatus()) {
            case WORK:
                holder.statusTv.setText("可用");
                break;
            case NOT_WORK:
                holder.statusTv.setText("不可用");
                break;
            case TESTING:
                holder.statusTv.setText("测试中");
                break;
            case NEED_PRO:
                holder.statusTv.setText("高级版提供");
                break;
        }
        // Detach the listener first so restoring the state does not persist it again
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(s.isEnabled());

        holder.itemView.setOnClickListener(v -> {
            // Toggling the checkbox fires its change listener, so a row click is persisted the
            // same way as a direct tap on the box.
            toggleChecked(holder, v);
        });
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setSourceEnabled(s, buttonView, isChecked);
        });
    }

    private static void setSourceEnabled(SearchSource s, CompoundButton buttonView, boolean isChecked) {
        s.setEnabled(isChecked);
        // Keeps the in-memory model and the stored setting under the source name in step.
        MenuConfig.setEnabled(s.getName(), isChecked);
    }

    private static void toggleChecked(Holder holder, View v) {
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        @BindView(R.id.number)
        TextView numberTv;
        @BindView(R.id.name)
        TextView nameTv;
        @BindView(R.id.status)
        TextView statusTv;
        @BindView(R.id.checkBox)
        CheckBox checkBox;

        public Holder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
}
