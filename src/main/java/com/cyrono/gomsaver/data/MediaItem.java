/*
 * Holds one media file's facts plus its processing state (selection, lock, progress, upload
 * progress, error code, saved) and passes them between components as a Parcelable. The public
 * constructors store the file facts and then compute expectedSize through
 * AppUtils.estimateRequiredBytes. The Parcel constructor instead restores the stored expectedSize.
 * writeToParcel and the Parcel constructor share one field order, and clone reuses that pair to
 * build a separate object.
 */
package com.cyrono.gomsaver.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrono.gomsaver.util.AppUtils;

/**
 * Fields are public and written directly by adapters. expectedSize is computed only in the
 * constructors, so later changes to size, width, height or quality do not update it.
 */
public class MediaItem implements Parcelable, Cloneable {
    /**
     * The adapters treat 0 as video and 1 as image.
     */
    public int mediaType;
    public long mediaId;
    public long duration;
    public String path;
    public String alternatePath;
    public String thumbnailPath;
    public long size;
    public long expectedSize;
    public long bytesWritten;
    public long dateAdded;
    public long dateTaken;
    public int width;
    public int height;
    public int quality;
    public int orientation;
    /**
     * The adapters read and write this flag directly. Any list holding this object sees the same
     * value.
     */
    public boolean selected;
    public boolean locked;
    public int progress;
    public int uploadProgress;
    public int errorCode;
    public boolean saved;

    /**
     * Reads mediaType, width, height, duration, size and quality, so it must run after they are
     * all assigned. That is why each public constructor calls it last.
     */
    private void computeExpectedSize() {
        this.expectedSize = AppUtils.estimateRequiredBytes(this.mediaType, this.width, this.height, this.duration, this.size, this.quality);
    }

    /**
     * orientation stays 0 with this constructor.
     */
    public MediaItem(int mediaType, long mediaId, long duration, String path, long size, long dateAdded, long dateTaken, int width, int height, int quality) {
        this.mediaType = mediaType;
        this.mediaId = mediaId;
        this.duration = duration;
        this.path = path;
        this.size = size;
        this.dateAdded = dateAdded;
        this.dateTaken = dateTaken;
        this.width = width;
        this.height = height;
        this.quality = quality;

        this.computeExpectedSize();
    }

    // Deep copy through a parcel round trip
    @Override
    public MediaItem clone() {
        // Writes this object into a pooled Parcel, rewinds to position 0 so reading starts at the
        // first field, reads a new object and recycles the parcel. Any exception makes it return
        // null, so callers must check for null.
        MediaItem ret;
        try {
            Parcel parcel = Parcel.obtain();
            this.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            ret = MediaItem.CREATOR.createFromParcel(parcel);
            parcel.recycle();

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setAlternatePath(String alternatePath) {
        this.alternatePath = alternatePath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Parcelable requires a public static field named CREATOR to rebuild objects from a Parcel.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, and booleans are written as
        // bytes 1 or 0. A new field has to go in at the same place in both methods, or every later
        // field is read wrong.
        dest.writeInt(this.mediaType);
        dest.writeLong(this.mediaId);
        dest.writeLong(this.duration);
        dest.writeString(this.path);
        dest.writeString(this.alternatePath);
        dest.writeString(this.thumbnailPath);
        dest.writeLong(this.size);
        dest.writeLong(this.expectedSize);
        dest.writeLong(this.bytesWritten);
        dest.writeLong(this.dateAdded);
        dest.writeLong(this.dateTaken);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeInt(this.progress);
        dest.writeInt(this.uploadProgress);
        dest.writeByte((byte) (this.saved ? 1 : 0));
        dest.writeInt(this.quality);
        dest.writeInt(this.orientation);
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeInt(this.errorCode);
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    protected MediaItem(Parcel in) {
        this.mediaType = in.readInt();
        this.mediaId = in.readLong();
        this.duration = in.readLong();
        this.path = in.readString();
        this.alternatePath = in.readString();
        this.thumbnailPath = in.readString();
        this.size = in.readLong();
        // expectedSize is read back, so a parcel copy keeps the stored estimate and the estimate
        // is not run again.
        this.expectedSize = in.readLong();
        this.bytesWritten = in.readLong();
        this.dateAdded = in.readLong();
        this.dateTaken = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        // Any nonzero byte reads as true.
        this.selected = in.readByte() != 0;
        this.progress = in.readInt();
        this.uploadProgress = in.readInt();
        this.saved = in.readByte() != 0;
        this.quality = in.readInt();
        this.orientation = in.readInt();
        this.locked = in.readByte() != 0;
        this.errorCode = in.readInt();
    }

    /**
     * duration stays 0 with this constructor, while orientation is set, unlike the other public
     * constructor.
     */
    public MediaItem(int mediaType, long mediaId, String path, long size, long dateAdded, long dateTaken, int width, int height, int quality, int orientation) {
        this.mediaType = mediaType;
        this.mediaId = mediaId;
        this.path = path;
        this.size = size;
        this.dateAdded = dateAdded;
        this.dateTaken = dateTaken;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.orientation = orientation;

        this.computeExpectedSize();
    }
}
