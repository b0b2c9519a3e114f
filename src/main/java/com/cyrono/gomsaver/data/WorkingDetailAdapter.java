/*
 * Shows the outcome of processing each MediaItem. Rows whose errorCode equals ErrorCode.NONE's
 * code show success, a thumbnail, a play or image overlay and a share button. All other rows show
 * a fail label and a scrolling error message. setItems sorts the incoming list with
 * ItemStateComparator and can carry selection over by path, though binding never reads the
 * selected flag. Clicks on the row, the overlay and the share button all reach one listener
 * captured when each holder is created, and the listener tells them apart by view id.
 */
package com.cyrono.gomsaver.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.ItemStateComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class WorkingDetailAdapter extends RecyclerView.Adapter<WorkingDetailAdapter.WorkingDetailViewHolder> {
    private Context context;
    private ArrayList<MediaItem> items = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Compares errorCode with the code of each listed ErrorCode in turn. An unmatched code returns
     * "", so the description line shows empty.
     */
    private String getErrorMessage(int errorCode) {
        String message = "";
        if (errorCode == ErrorCode.resolveError(ErrorCode.NOT_SUPPORT_MEDIA_FILE).getCode()) {
            message = context.getString(R.string.error_string_not_support);
        } else if (errorCode == ErrorCode.resolveError(ErrorCode.NOT_AVAILIABLE_STORAGE_QUOTA).getCode()) {
            message = context.getString(R.string.error_string_not_available_cloud_storage);
        } else if (errorCode == ErrorCode.resolveError(ErrorCode.NOT_AVAILIABLE_CONNECTION_ABORT).getCode()) {
            message = context.getString(R.string.error_string_network_abort);
        } else if (errorCode == ErrorCode.resolveError(ErrorCode.NOT_AVAILIABLE_MEMORY).getCode()) {
            message = context.getString(R.string.error_string_not_available_memory);
        } else if (errorCode == ErrorCode.resolveError(ErrorCode.NOT_SUPPORT_SD_CARD).getCode()) {
            message = context.getString(R.string.sd_card_error_string);
        }

        return message;
    }

    static class WorkingDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView resultView;
        private final TextView resultDescriptionView;
        private final ImageView thumbnailView;
        private final ImageView overlayThumbnailView;
        private final ImageButton shareButton;
        private final RelativeLayout overlayLayout;

        private AdapterView.OnItemClickListener itemClickListener;

        /**
         * The listener is captured here, so it must be set on the adapter before rows are created.
         */
        WorkingDetailViewHolder(View itemView, AdapterView.OnItemClickListener listener) {
            super(itemView);

            itemView.setOnClickListener(this);

            itemClickListener = listener;

            titleView = itemView.findViewById(R.id.tv_title);
            resultView = itemView.findViewById(R.id.tv_result);
            resultDescriptionView = itemView.findViewById(R.id.tv_result_description);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            overlayThumbnailView = itemView.findViewById(R.id.iv_overlay_thumb);

            overlayLayout = itemView.findViewById(R.id.rel_overlay_thumb);
            // The overlay and share button use the same onClick as the row, and v.getId() tells
            // them apart.
            overlayLayout.setOnClickListener(this);

            shareButton = itemView.findViewById(R.id.btn_share);
            shareButton.setOnClickListener(this);
        }

        public RelativeLayout getOverlayLayout() {
            return overlayLayout;
        }

        public ImageView getOverlayThumbnailView() {
            return overlayThumbnailView;
        }

        public TextView getResultView() {
            return resultView;
        }

        public TextView getResultDescriptionView() {
            return resultDescriptionView;
        }

        public ImageButton getShareButton() {
            return shareButton;
        }

        public ImageView getThumbnailView() {
            return thumbnailView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, v, getAdapterPosition(), v.getId());
            }
        }
    }

    // Carries the current selection over to items with the same path in the new list
    private void keepSelection(ArrayList<MediaItem> newItems) {
        // For each selected old item, the first new item with the same path is marked selected.
        // Flags are only set, never cleared.
        if (this.items.size() > 0) {
            int size = this.items.size();

            for (int index = 0; index < size; ++index) {
                MediaItem item = this.items.get(index);

                if (item.selected) {
                    int newSize = newItems.size();

                    for (int newIndex = 0; newIndex < newSize; ++newIndex) {
                        if (TextUtils.equals(item.path, newItems.get(newIndex).path)) {
                            newItems.get(newIndex).setSelected(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    public WorkingDetailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public WorkingDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_working_detail, parent, false);
        return new WorkingDetailViewHolder(view, itemClickListener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sorts the caller's list in place, so its order changes too. keepSelection matches by path,
     * so running it after the sort gives the same result. The RecyclerView is not notified here.
     */
    public void setItems(ArrayList<MediaItem> items, boolean keepSelection) {
        Collections.sort(items, new ItemStateComparator());

        if (keepSelection) {
            this.keepSelection(items);
        }

        this.items.clear();
        this.items.addAll(items);
    }

    public MediaItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public void onBindViewHolder(WorkingDetailViewHolder holder, int position) {
        int errorCode = this.items.get(position).errorCode;

        // Only the code of ErrorCode.NONE counts as success; any other value takes the failure
        // branch.
        if (errorCode == ErrorCode.NONE.getCode()) {
            holder.getTitleView().setText(AppUtils.getFileName(items.get(position).path));

            holder.getResultView().setText(R.string.general_string_success);
            holder.getResultView().setTextColor(ContextCompat.getColor(context, R.color.white_50_ffffff));

            // The description is cleared and hidden because a holder may be recycled from a failed
            // row.
            holder.getResultDescriptionView().setVisibility(View.GONE);
            holder.getResultDescriptionView().setText("");

            holder.getShareButton().setVisibility(View.VISIBLE);
            holder.getOverlayLayout().setVisibility(View.VISIBLE);

            // 0: video, 1: image
            if (items.get(position).mediaType == 0) {
                holder.getOverlayThumbnailView().setImageResource(R.drawable.drawable_btn_play);
            } else if (items.get(position).mediaType == 1) {
                holder.getOverlayThumbnailView().setImageResource(R.drawable.drawable_btn_image);
            }

            // Thumbnail source order: the item's path if that file exists. Otherwise
            // alternatePath, if it is non-empty and not an SD-card path. An SD-card alternatePath
            // uses thumbnailPath instead. When alternatePath is empty, no image load is started.
            File imageFile = new File(items.get(position).path);
            if (imageFile.exists()) {
                Glide.with(context).load(imageFile).placeholder(R.drawable.list_default).into(holder.getThumbnailView());
            } else {
                String alternatePath = items.get(position).alternatePath;

                if (!TextUtils.isEmpty(alternatePath)) {
                    if (!AppUtils.isSdCardPath(alternatePath)) {
                        imageFile = new File(alternatePath);
                        Glide.with(context).load(imageFile).placeholder(R.drawable.list_default).into(holder.getThumbnailView());
                    } else {
                        imageFile = new File(items.get(position).thumbnailPath);
                        Glide.with(context).load(imageFile).placeholder(R.drawable.list_default).into(holder.getThumbnailView());
                    }
                }
            }
        } else {
            holder.getTitleView().setText(AppUtils.getFileName(items.get(position).path));

            holder.getResultView().setText(R.string.general_string_fail);
            holder.getResultView().setTextColor(ContextCompat.getColor(context, R.color.aqua_100_00e9fe));

            holder.getResultDescriptionView().setVisibility(View.VISIBLE);
            holder.getResultDescriptionView().setText(getErrorMessage(errorCode));
            // A marquee scrolls only while its TextView is selected, hence setSelected(true).
            holder.getResultDescriptionView().setEllipsize(TextUtils.TruncateAt.MARQUEE);
            holder.getResultDescriptionView().setSelected(true);

            // The share button and overlay are hidden for failures, so only successful rows can
            // produce those clicks.
            holder.getShareButton().setVisibility(View.GONE);
            holder.getOverlayLayout().setVisibility(View.GONE);

            Glide.with(context).load(new File(items.get(position).path)).placeholder(R.drawable.list_default).into(holder.getThumbnailView());
        }
    }
}
