/*
 * Shows a list of filter titles and puts a check mark on the row whose position equals the filter
 * index that PreferenceStore returns, read again on every bind. Row clicks go to an
 * AdapterView.OnItemClickListener. Each holder takes its own copy of that listener when it is
 * created, so setOnItemClickListener has to be called before the RecyclerView creates its rows.
 */
package com.cyrono.gomsaver.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.PreferenceStore;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private Context context;
    private ArrayList<String> items = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;

    static class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final ImageView selectedView;

        private AdapterView.OnItemClickListener listener;

        /**
         * The listener is kept per holder, so replacing the adapter's listener later does not
         * reach holders that already exist.
         */
        FilterViewHolder(View itemView, AdapterView.OnItemClickListener listener) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.listener = listener;

            titleView = itemView.findViewById(R.id.tv_title);
            selectedView = itemView.findViewById(R.id.iv_selected);
        }

        public ImageView getSelectedView() {
            return selectedView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The parent argument is always null, so a listener has to work from the position
                // and the view id. getAdapterPosition returns RecyclerView.NO_POSITION (-1) while
                // an adapter update is still pending.
                listener.onItemClick(null, v, getAdapterPosition(), v.getId());
            }
        }
    }

    public FilterAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the given titles into the adapter's own list. It does not notify the RecyclerView, so
     * the caller has to call a notify method afterwards.
     */
    public void setItems(ArrayList<String> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.getTitleView().setText(items.get(position));

        // Mark the row matching the stored filter
        if (position == PreferenceStore.getMediaListFilter(context)) {
            holder.getSelectedView().setVisibility(View.VISIBLE);
        } else {
            holder.getSelectedView().setVisibility(View.GONE);
        }
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item, parent, false);
        return new FilterViewHolder(view, itemClickListener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
