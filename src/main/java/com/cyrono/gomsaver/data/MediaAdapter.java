/*
 * Backs the media list with three lists that hold the same MediaItem objects: items is what is
 * shown, allItems is everything passed to the last setItems, and unsavedItems holds those without
 * a MediaDatabase entry at that time. Selection is the selected flag on each object, so a flag set
 * through one list is seen in the others. The count, size and selected-item queries read only the
 * shown list. showAll, showUnsavedOnly, setItems and selectAll change data without notifying the
 * RecyclerView, so the caller must notify afterwards. Only toggleSelectAll calls
 * notifyDataSetChanged itself.
 */
package com.cyrono.gomsaver.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.ExpectedSizeComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
    private Context context;
    private ArrayList<MediaItem> items = new ArrayList<>();
    private ArrayList<MediaItem> allItems = new ArrayList<>();
    /**
     * Built only in setItems, so an item saved after that call stays here until the next setItems.
     */
    private ArrayList<MediaItem> unsavedItems = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;

    static class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView durationView;
        private final TextView sizeView;
        private final TextView expectedSizeView;
        private final CheckBox checkBox;
        private final ImageView thumbnailView;
        private final ImageButton previewButton;
        private final RelativeLayout savedLayout;

        private AdapterView.OnItemClickListener itemClickListener;

        /**
         * The listener is captured at creation, so it must be set on the adapter before rows are
         * laid out.
         */
        MediaViewHolder(View itemView, AdapterView.OnItemClickListener listener) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.itemClickListener = listener;

            titleView = itemView.findViewById(R.id.tv_title);
            durationView = itemView.findViewById(R.id.tv_duration);
            sizeView = itemView.findViewById(R.id.tv_size);
            expectedSizeView = itemView.findViewById(R.id.tv_expected_size);
            checkBox = itemView.findViewById(R.id.checkbox);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            previewButton = itemView.findViewById(R.id.btn_preview);
            // The preview button and the row share this onClick, so the listener tells them apart
            // by v.getId().
            previewButton.setOnClickListener(this);
            savedLayout = itemView.findViewById(R.id.rel_saved);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getDurationView() {
            return durationView;
        }

        public TextView getExpectedSizeView() {
            return expectedSizeView;
        }

        public ImageButton getPreviewButton() {
            return previewButton;
        }

        public RelativeLayout getSavedLayout() {
            return savedLayout;
        }

        public TextView getSizeView() {
            return sizeView;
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
        // For each selected old item, the first new item with the same path gets marked. For
        // example, if old "a.mp4" is selected and the new list holds "a.mp4" and "b.mp4", only the
        // new "a.mp4" becomes selected. New items are only ever set selected here, never cleared.
        // The flags are written onto the caller's objects.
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

    /**
     * Pairs originals[i] with copies[i] and copies the selected flag only when the two paths are
     * equal.
     */
    private void copySelection(ArrayList<MediaItem> originals, ArrayList<MediaItem> copies) {
        if (originals.size() > 0 && copies.size() > 0) {
            int originalSize = originals.size();
            int copySize = copies.size();

            for (int index = 0; index < originalSize; ++index) {
                MediaItem original = originals.get(index);
                MediaItem copied = copies.get(index);

                for (int copyIndex = 0; copyIndex < copySize; ++copyIndex) {
                    if (TextUtils.equals(original.path, copied.path)) {
                        copied.setSelected(original.selected);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sums size over the selected items of the shown list. For example, selected items of size 100
     * and 250 give 350.
     */
    public long getSelectedSize() {
        long ret = 0;

        int size = this.items.size();

        for (int index = 0; index < size; ++index) {
            MediaItem item = this.items.get(index);

            if (item.selected) {
                ret += item.size;
            }
        }

        return ret;
    }

    public MediaItem getItem(int position) {
        return this.items.get(position);
    }

    public MediaAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * keepSelection runs before the old list is cleared because it reads the current items. The
     * three lists are then refilled with the same objects, so they share selection flags.
     */
    public void setItems(ArrayList<MediaItem> items, boolean keepSelection) {
        if (keepSelection) {
            this.keepSelection(items);
        }

        this.items.clear();
        this.items.addAll(items);

        allItems.clear();
        allItems.addAll(items);

        unsavedItems.clear();
        int size = items.size();
        for (int index = 0; index < size; ++index) {
            MediaItem item = items.get(index);

            // One database lookup is made per item, and each result is fixed in unsavedItems until
            // the next setItems.
            if (!MediaDatabase.hasEntry(context, item.path)) {
                unsavedItems.add(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        MediaItem item = items.get(position);

        holder.getTitleView().setText(AppUtils.getFileName(item.path));

        // 0: video, 1: image
        if (item.mediaType == 0) {
            holder.getDurationView().setVisibility(View.VISIBLE);
            holder.getPreviewButton().setVisibility(View.INVISIBLE);
        } else if (item.mediaType == 1) {
            holder.getDurationView().setVisibility(View.INVISIBLE);
            holder.getPreviewButton().setVisibility(View.VISIBLE);
        }

        // The duration text is set for every type but is visible only for type 0.
        holder.durationView.setText(AppUtils.formatDuration(item.duration));
        holder.getSizeView().setText(AppUtils.formatFileSize(item.size, false));
        holder.getExpectedSizeView().setText(AppUtils.formatFileSize(item.expectedSize, false));
        holder.getCheckBox().setChecked(item.selected);

        // Glide loads the thumbnail straight from the file path. Calling into() on a recycled view
        // replaces the request made for its previous row.
        Glide.with(context).load(new File(items.get(position).path)).placeholder(R.drawable.list_default).centerCrop().into(holder.getThumbnailView());

        // The saved badge comes from a lookup at bind time, so it follows the database even when
        // unsavedItems was built earlier.
        if (MediaDatabase.hasEntry(context, item.path)) {
            holder.getSavedLayout().setVisibility(View.VISIBLE);
        } else {
            holder.getSavedLayout().setVisibility(View.GONE);
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
        return new MediaViewHolder(view, itemClickListener);
    }

    public int getSelectedCount() {
        int size = this.items.size();

        int ret = 0;

        for (int index = 0; index < size; ++index) {
            if (this.items.get(index).selected) {
                ret++;
            }
        }

        return ret;
    }

    /**
     * Only objects in the shown list are changed. Items hidden by showUnsavedOnly keep their
     * flags.
     */
    public void selectAll(boolean select) {
        for (int index = 0; index < this.items.size(); ++index) {
            this.items.get(index).selected = select;
        }
    }

    /**
     * Returns the largest expectedSize of the selected items: ExpectedSizeComparator sorts them
     * largest first, so after the reverse it is the last. Returns 0 when nothing is selected.
     */
    public long getLargestSelectedExpectedSize() {
        long ret = 0;

        // Sorting a separate list leaves the shown order of items untouched.
        ArrayList<MediaItem> list = new ArrayList<>();

        int size = this.items.size();
        for (int index = 0; index < size; ++index) {
            MediaItem item = this.items.get(index);

            if (item.selected) {
                list.add(item);
            }
        }

        Collections.sort(list, new ExpectedSizeComparator());
        Collections.reverse(list);

        if (list.size() > 0) {
            ret = list.get(list.size() - 1).expectedSize;
        }

        return ret;
    }

    /**
     * Sums expectedSize over the selected shown items. For example, 10, 20 and 30 give 60. Each
     * value was fixed when its MediaItem was built.
     */
    public long getSelectedExpectedSize() {
        long ret = 0;

        int size = this.items.size();
        for (int index = 0; index < size; ++index) {
            MediaItem item = this.items.get(index);

            if (item.selected) {
                ret += item.expectedSize;
            }
        }

        return ret;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Returns a new list holding the same objects, so changing a returned item changes the
     * adapter's item too.
     */
    public ArrayList<MediaItem> getSelectedItems() {
        ArrayList<MediaItem> ret = new ArrayList<>();

        int size = items.size();

        for (int index = 0; index < size; ++index) {
            MediaItem item = items.get(index);

            if (item.selected) {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Restores the full list from the last setItems. Flags set while only unsaved items were shown
     * stay on those objects, and allItems holds the same objects.
     */
    public void showAll() {
        this.items.clear();
        this.copySelection(unsavedItems, allItems);
        this.items.addAll(allItems);
    }

    /**
     * Shows only the items that had no database entry when setItems last ran.
     */
    public void showUnsavedOnly() {
        this.items.clear();
        this.copySelection(items, unsavedItems);
        this.items.addAll(unsavedItems);
    }

    /**
     * With 5 rows and 5 selected, all are cleared. With 3 of 5 selected, all 5 become selected. An
     * empty list counts as fully selected (0 == 0), so selectAll(false) runs. notifyDataSetChanged
     * rebinds the checkboxes.
     */
    public void toggleSelectAll() {
        if (this.getSelectedCount() == this.getItemCount()) {
            this.selectAll(false);
        } else {
            this.selectAll(true);
        }

        this.notifyDataSetChanged();
    }
}
