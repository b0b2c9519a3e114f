/*
 * Loads videos or images from the MediaStore through a CursorLoader, filters the rows and hands
 * them to the subclass's media list adapter, preselecting some of them. onCreateLoader builds the
 * query for loader id 0 (videos) or 1 (images), sorted by the subclass's QueryConfig.
 * onLoadFinished passes the cursor to loadItemsFromCursor, which picks its branch from the
 * media-type preference, not from the loader id. Subclasses supply the adapter, the screen name
 * and the UI hooks; the names "MainActivity" and "MediaListActivity" decide which database lookup
 * drops files and how preselection is counted. The class also shows a confirm dialog about
 * deleting source files, gated by a do-not-show-again flag and a time interval, and keeps it in
 * dialogFragment so onPause and onRestoreInstanceState can dismiss it.
 */
package com.cyrono.gomsaver.base;

import android.app.DialogFragment;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.AnalyticsTracker;
import com.cyrono.gomsaver.app.AppConstants;
import com.cyrono.gomsaver.app.AppPrefs;
import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.data.MediaListAdapter;
import com.cyrono.gomsaver.data.QueryConfig;
import com.cyrono.gomsaver.db.DatabaseHelper;
import com.cyrono.gomsaver.dialog.ConfirmDialogFragment;
import com.cyrono.gomsaver.service.MediaService;
import com.cyrono.gomsaver.ui.adapter.MediaItemAdapter;
import com.cyrono.gomsaver.util.MediaScanner;
import com.cyrono.gomsaver.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class AbsLoaderActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected MediaItemAdapter listAdapter;
    /**
     * The one dialog currently on screen; showDeleteSourceDialog dismisses any earlier one before
     * replacing it, and onPause and onRestoreInstanceState dismiss and clear it.
     */
    protected DialogFragment dialogFragment;
    /**
     * Taken from the application singleton in onCreate, so it is null until onCreate has run.
     */
    protected MediaService mediaService;

    /**
     * Passed to setItems after every load and never reset here, so it stays in effect until
     * setForceRefresh is called again.
     */
    private boolean forceRefresh;

    /**
     * Called with false when the user skips or declines the delete-source dialog, or when the
     * dialog is suppressed by its do-not-show-again flag.
     */
    public abstract void setDeleteSourceEnabled(boolean deleteSourceEnabled);
    /**
     * Supplies the sort order for both loader queries; it is read each time a loader is created.
     */
    public abstract QueryConfig getQueryConfig();
    /**
     * Called only after a load succeeds, once the adapter has been notified.
     */
    public abstract void refreshViews();
    /**
     * Called at the end of a successful load and also when any exception ends a load.
     */
    public abstract void hideLoadingState();
    /**
     * Receives the filtered items; it must return an adapter whenever a load finishes, and it is
     * also queried for selected counts.
     */
    public abstract MediaListAdapter getMediaListAdapter();
    /**
     * Compared against "MainActivity" and "MediaListActivity"; any other name skips the uploaded
     * or listed lookups and all preselection in loadItemsFromCursor.
     */
    public abstract String getScreenName();
    /**
     * Called only from the right button of the confirm-upload variant of the delete-source dialog.
     */
    public abstract void onUploadRequested();
    /**
     * Nothing to release, because loadItemsFromCursor copies every needed column into MediaItem
     * objects and keeps no reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadItemsFromCursor(loader, cursor);
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaService = GApplication.getInstance().getMediaService();
    }

    @Override
    protected void onPause() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
        super.onPause();
    }

    /**
     * Id 0 queries all external videos and id 1 all external images; the selection is null, so no
     * rows are filtered out by the query, and any other id gets no loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = getQueryConfig().getSortOrder();
            CursorLoader cursorLoader = new CursorLoader(this, baseUri, projection, selection, selectionArgs, sortOrder);
            return cursorLoader;
        } else if (id == 1) {
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION };
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = getQueryConfig().getSortOrder();
            CursorLoader cursorLoader = new CursorLoader(this, baseUri, projection, selection, selectionArgs, sortOrder);
            return cursorLoader;
        }
        return null;
    }

    /**
     * Builds MediaItems from the cursor in one pass; every skipped row must call moveToNext before
     * continue, or the next iteration would read the same row again. A null cursor, or a media
     * type other than 0 or 1, returns before refreshViews and hideLoadingState are reached.
     */
    public void loadItemsFromCursor(Loader<Cursor> loader, Cursor cursor) {
        try {
            if (AppPrefs.getMediaType(getApplicationContext()) == 0) {
                if (cursor == null) {
                    return;
                }
                // Opened before the loop because the loop queries the database through
                // findUploadedFile, findListedFile and isExcludedFile.
                DatabaseHelper.open(getApplicationContext());
                MediaScanner.scan(getApplicationContext());

                ArrayList<MediaItem> items = new ArrayList<>();

                // Preselection cap; on MediaListActivity counting starts from what the adapter
                // already has selected, so a cap of 10 with 3 selected leaves room for 7 more.
                int maxContentsSize = AppPrefs.getMaxVideoContentsSize(AbsLoaderActivity.this);
                int currentContentsSize = 0;
                if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                    currentContentsSize = getMediaListAdapter().getSelectedCount();
                }
                // The orientation preference is read once and given to every item of this load.
                int orientation = AppPrefs.getVideoOrientation(AbsLoaderActivity.this);

                int entries = cursor.getCount();
                if (entries > 0) {
                    if (cursor.moveToFirst()) {
                        for (int i = 0; i < entries; i++) {
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                            long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                            int videoWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                            int videoHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));

                            // When only the resolution or only the duration is missing, read it from the file
                            boolean noResolution = videoWidth == 0 && videoHeight == 0;
                            // If both values are missing the retriever is skipped, duration stays
                            // 0 and the row is then dropped by the duration check below.
                            if (noResolution != (duration == 0)) {
                                MediaMetadataRetriever retriever = null;
                                try {
                                    retriever = new MediaMetadataRetriever();
                                    // Throws for unreadable paths; the catch below then keeps the
                                    // media store values.
                                    retriever.setDataSource(filePath);
                                    if (videoWidth == 0 && videoHeight == 0) {
                                        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                        // Resolution is replaced only when both width and height
                                        // were extracted.
                                        if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                                            videoWidth = Integer.parseInt(width);
                                            videoHeight = Integer.parseInt(height);
                                        }
                                    }
                                    if (duration == 0) {
                                        String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        if (!TextUtils.isEmpty(durationText)) {
                                            // A non-numeric value makes parseInt throw, which the
                                            // catch below absorbs.
                                            duration = Integer.parseInt(durationText);
                                        }
                                    }
                                } catch (Exception e) {
                                    // keep the values from the media store
                                } finally {
                                    // Released in finally so the retriever is freed on both
                                    // success and failure.
                                    if (retriever != null) {
                                        retriever.release();
                                    }
                                }
                            }

                            // Rows that still have no positive duration, or have no path, are
                            // dropped.
                            if (duration <= 0 || TextUtils.isEmpty(filePath)) {
                                cursor.moveToNext();
                                continue;
                            }

                            // With all folders disabled only paths under the default storage path
                            // are kept; with it enabled, other paths must still exist on disk,
                            // while paths under the default path are never checked for existence.
                            if (!AppPrefs.isAllFoldersEnabled(this)) {
                                if (!filePath.startsWith(AppConstants.APP_DEFAULT_STORAGE_PATH)) {
                                    cursor.moveToNext();
                                    continue;
                                }

                            } else {
                                if (!filePath.startsWith(AppConstants.APP_DEFAULT_STORAGE_PATH)) {
                                    File file = new File(filePath);
                                    if (!file.exists()) {
                                        cursor.moveToNext();
                                        continue;
                                    }
                                }
                            }

                            String folderName = MediaUtils.getFolderName(filePath);
                            // Any file whose folder name, as returned by MediaUtils.getFolderName,
                            // contains "GOMSaver" is dropped.
                            if (folderName.contains("GOMSaver")) {
                                cursor.moveToNext();
                                continue;
                            }

                            if (!MediaUtils.isSupportedResolution(videoWidth, videoHeight)) {
                                cursor.moveToNext();
                                continue;
                            }

                            // Type 0 marks a video item; its encodedSize, checked next, comes from
                            // this constructor.
                            MediaItem mediaItem = new MediaItem(0,
                                    id, duration, filePath, fileSize, dateAdded, dateTaken, videoWidth, videoHeight, orientation);

                            // Only keep videos whose encoded size is noticeably smaller than the original
                            if (mediaItem.encodedSize >= fileSize * 0.9 || mediaItem.encodedSize <= 0
                                    || mediaItem.encodedSize >= 4294967296L) {
                                cursor.moveToNext();
                                continue;
                            }
                            // Also dropped when both sizes format to the same text, so the list
                            // never shows an item whose two displayed sizes are equal.
                            if (TextUtils.equals(MediaUtils.formatSize(fileSize, false), MediaUtils.formatSize(mediaItem.encodedSize, false))) {
                                cursor.moveToNext();
                                continue;
                            }

                            Cursor uploadedItems = null;
                            try {
                                // On MainActivity a file already recorded as uploaded is dropped,
                                // as is any file over 1073741824 bytes (1 GiB); the rest are
                                // preselected until the cap is reached.
                                if (TextUtils.equals(getScreenName(), "MainActivity")) {
                                    uploadedItems = DatabaseHelper.findUploadedFile(this, filePath);
                                    if (uploadedItems != null && uploadedItems.getCount() > 0) {
                                        cursor.moveToNext();
                                        continue;
                                    }

                                    if (fileSize > 1073741824L) {
                                        cursor.moveToNext();
                                        continue;

                                    } else {
                                        if(currentContentsSize < maxContentsSize) {
                                            mediaItem.setSelected(true);
                                            currentContentsSize ++;
                                        }
                                    }

                                } else if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                                    // On MediaListActivity a listed file is dropped; a file over 1
                                    // GiB is still added but left unselected, and excluded files
                                    // are also left unselected. A null lookup cursor adds the item
                                    // unselected.
                                    uploadedItems = DatabaseHelper.findListedFile(this, filePath);
                                    if (uploadedItems != null) {
                                        if (uploadedItems.getCount() > 0) {
                                            cursor.moveToNext();
                                            continue;
                                        } else {
                                            if (fileSize > 1073741824L) {
                                                // nothing
                                            } else {
                                                if (currentContentsSize < maxContentsSize) {
                                                    if (!DatabaseHelper.isExcludedFile(getBaseContext(), filePath)) {
                                                        mediaItem.setSelected(true);
                                                        currentContentsSize++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                // Runs on the continue paths as well, so every lookup cursor is
                                // closed.
                                if (uploadedItems != null) {
                                    uploadedItems.close();
                                    uploadedItems = null;
                                }
                            }
                            items.add(mediaItem);
                            cursor.moveToNext();
                        }
                    }
                }
                // Auto-select mode 1 then selects everything, overriding the capped preselection,
                // before the adapter is notified once.
                getMediaListAdapter().setItems(items, forceRefresh);

                if (AppPrefs.getAutoSelectMode(getBaseContext()) == 1) {
                    getMediaListAdapter().selectAll();
                }
                getMediaListAdapter().notifyDataSetChanged();


            } else if (AppPrefs.getMediaType(getApplicationContext()) == 1 && cursor != null) {
                DatabaseHelper.open(getApplicationContext());
                MediaScanner.scan(getApplicationContext());

                ArrayList<MediaItem> items = new ArrayList<>();

                // Images use their own cap and orientation preference, with the same counting rule
                // as videos.
                int maxContentsSize = AppPrefs.getMaxImageContentsSize(AbsLoaderActivity.this);
                int currentContentsSize = 0;
                if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                    currentContentsSize = getMediaListAdapter().getSelectedCount();
                }
                int orientation = AppPrefs.getImageOrientation(AbsLoaderActivity.this);

                int entries = cursor.getCount();
                if (entries > 0) {
                    if (cursor.moveToFirst()) {
                        for (int i = 0; i < entries; i++) {
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                            long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                            int imageWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            int imageHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                            // The per-image orientation column is passed to MediaItem alongside
                            // the orientation preference.
                            int ori = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

                            if (TextUtils.isEmpty(filePath)) {
                                cursor.moveToNext();
                                continue;
                            }

                            // Files MediaUtils does not support are dropped before the size and
                            // dimension checks.
                            if(!MediaUtils.isSupportedFile(filePath)){
                                cursor.moveToNext();
                                continue;
                            }

                            // Only images with known dimensions and more than 512000 bytes are
                            // considered; the rest are not skipped with continue but fall through
                            // to the single moveToNext at the end of the loop body.
                            if (imageWidth > 0 && imageHeight > 0) {
                                if (fileSize > 0 && fileSize > 512000L) {

                                    if (!AppPrefs.isAllFoldersEnabled(this)) {
                                        if (!filePath.startsWith(AppConstants.APP_DEFAULT_STORAGE_PATH)) {
                                            cursor.moveToNext();
                                            continue;
                                        }

                                    } else {
                                        if (!filePath.startsWith(AppConstants.APP_DEFAULT_STORAGE_PATH)) {
                                            File file = new File(filePath);
                                            if (!file.exists()) {
                                                cursor.moveToNext();
                                                continue;
                                            }
                                        }
                                    }

                                    String folderName = MediaUtils.getFolderName(filePath);
                                    if (!folderName.contains("GOMSaver")) {
                                        // Type 1 marks an image item; unlike videos there is no
                                        // encoded-size or resolution check.
                                        MediaItem mediaItem = new MediaItem(1,
                                                id, filePath, fileSize, dateAdded, dateTaken, imageWidth, imageHeight, orientation, ori);

                                        Cursor uploadedItems = null;
                                        try {
                                            // Same rules as the video branch: skip uploaded files
                                            // and files over 1 GiB, preselect the rest up to the
                                            // cap.
                                            if (TextUtils.equals(getScreenName(), "MainActivity")) {
                                                uploadedItems = DatabaseHelper.findUploadedFile(this, filePath);
                                                if (uploadedItems != null && uploadedItems.getCount() > 0) {
                                                    cursor.moveToNext();
                                                    continue;
                                                }
                                                if (fileSize > 1073741824L) {
                                                    cursor.moveToNext();
                                                    continue;

                                                } else {
                                                    if(currentContentsSize < maxContentsSize) {
                                                        mediaItem.setSelected(true);
                                                        currentContentsSize ++;
                                                    }
                                                }

                                            } else if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                                                // Same rules as the video branch: skip listed files;
                                                // files over 1 GiB and excluded files stay
                                                // unselected.
                                                uploadedItems = DatabaseHelper.findListedFile(this, filePath);
                                                if (uploadedItems != null) {
                                                    if (uploadedItems.getCount() > 0) {
                                                        cursor.moveToNext();
                                                        continue;
                                                    } else {
                                                        if (fileSize > 1073741824L) {
                                                            // nothing
                                                        } else {
                                                            if (currentContentsSize < maxContentsSize) {
                                                                if (!DatabaseHelper.isExcludedFile(getBaseContext(), filePath)) {
                                                                    mediaItem.setSelected(true);
                                                                    currentContentsSize++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } finally {
                                            if (uploadedItems != null) {
                                                uploadedItems.close();
                                                uploadedItems = null;
                                            }
                                        }
                                        // Added only when the item passed every check above; the
                                        // loop then advances once at its end.
                                        items.add(mediaItem);
                                    }
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                }
                // As for videos, auto-select mode 1 overrides the capped preselection before the
                // single notify.
                getMediaListAdapter().setItems(items, forceRefresh);

                if (AppPrefs.getAutoSelectMode(getBaseContext()) == 1) {
                    getMediaListAdapter().selectAll();
                }
                getMediaListAdapter().notifyDataSetChanged();
            } else {
                return;
            }

            refreshViews();
            hideLoadingState();

        } catch (Exception e) {
            hideLoadingState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A dialog that survives recreation is dismissed here rather than restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    /**
     * isConfirmUpload selects the confirm-upload variant; false gives the decline variant with a
     * checkbox. Each variant has its own preference key.
     */
    protected void showDeleteSourceDialog(final boolean isConfirmUpload) {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
        // encodingType is used only as an analytics label and stays empty for any media type other
        // than 0 or 1.
        int mediaType = AppPrefs.getMediaType(AbsLoaderActivity.this);
        String encodingType = "";
        if (mediaType == 0) {
            encodingType = "video";
        } else if (mediaType == 1) {
            encodingType = "image";
        }

        final String encodingTypeEx = encodingType;

        // Separate keys give each variant its own do-not-show flag and last-shown time.
        final String KEY_NAME_FOR_DIALOG;
        if (isConfirmUpload) {
            KEY_NAME_FOR_DIALOG = "src.file.delete";
        } else {
            KEY_NAME_FOR_DIALOG = "not.src.file.delete";
        }

        // When the flag is set, MediaListActivity with nothing selected only gets a toast.
        // Otherwise the dialog is shown again only once the interval since it was last shown has
        // elapsed; until then the choice is treated as declined.
        if (AppPrefs.isDoNotShowAgain(this, KEY_NAME_FOR_DIALOG)) {
            if (TextUtils.equals(getScreenName(), "MediaListActivity") && getMediaListAdapter().getSelectedCount() == 0) {
                Toast.makeText(this, getString(R.string.string_top_description_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog was dismissed for good and the interval has not passed yet
            if (!MediaUtils.isIntervalElapsed(AppPrefs.getLastShownTime(this, KEY_NAME_FOR_DIALOG))) {
                setDeleteSourceEnabled(false);
                AnalyticsTracker.getInstance().sendEvent("encoding_type", "not_be_deleted_no_not_look_again", encodingTypeEx);
                return;
            }
        }

        // Recording the time and clearing the flag means the flag is set again only by the
        // checkbox state saved from the right button.
        AppPrefs.setLastShownTime(this, KEY_NAME_FOR_DIALOG, System.currentTimeMillis());
        AppPrefs.setDoNotShowAgain(getApplicationContext(), KEY_NAME_FOR_DIALOG, false);

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putInt("ARG_TITLE", R.string.general_string_notification);
        fragmentArgs.putInt("ARG_MESSAGE", isConfirmUpload ? R.string.dialog_message_delete_src_file : R.string.dialog_message_disable_delete_src_file);
        fragmentArgs.putBoolean("ARG_CANCELABLE", true);
        fragmentArgs.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
        // The checkbox is added only for the decline variant.
        fragmentArgs.putBoolean("ARG_ADD_CHECK_BOX", !isConfirmUpload);
        fragmentArgs.putInt("ARG_BUTTON_LEFT_TEXT", isConfirmUpload ? R.string.general_string_skip : R.string.general_string_cancel);
        fragmentArgs.putInt("ARG_BUTTON_RIGHT_TEXT", isConfirmUpload ? R.string.general_string_backup_or_confirm : R.string.general_string_confirm);
        // The dialog is dismissed before the selection check; on the decline variant this button
        // only dismisses.
        dialog.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks that arrive while the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                dialog.dismissAllowingStateLoss();
                if(isConfirmUpload){
                    if(TextUtils.equals(getScreenName(), "MediaListActivity")){
                        if(getMediaListAdapter().getSelectedCount() == 0){
                            Toast.makeText(getBaseContext(), getString(R.string.string_top_description_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    setDeleteSourceEnabled(false);
                    AnalyticsTracker.getInstance().sendEvent("encoding_type", "skip", encodingTypeEx);

                }
            }
        });
        // With nothing selected on MediaListActivity it dismisses and returns without saving the
        // checkbox state.
        dialog.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }

                if(TextUtils.equals(getScreenName(), "MediaListActivity")){
                    if(getMediaListAdapter().getSelectedCount() == 0){
                        dialog.dismissAllowingStateLoss();
                        Toast.makeText(getBaseContext(), getString(R.string.string_top_description_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The do-not-show flag is stored for this variant's key before the action runs.
                AppPrefs.setDoNotShowAgain(getBaseContext(), KEY_NAME_FOR_DIALOG, dialog.isCheckBoxChecked());
                dialog.dismissAllowingStateLoss();
                if(isConfirmUpload) {
                    onUploadRequested();
                    AnalyticsTracker.getInstance().sendEvent("encoding_type", "upload", encodingTypeEx);

                }else {
                    // Confirming the decline variant turns source deletion off.
                    setDeleteSourceEnabled(false);
                    AnalyticsTracker.getInstance().sendEvent("encoding_type", "not_be_deleted", encodingTypeEx);
                }
            }
        });
        // Arguments are set before show, and the dialog is stored so onPause can dismiss it.
        dialog.setArguments(fragmentArgs);
        dialog.show(getFragmentManager(), "GDialogFragment_DeleteSrcFile");
        dialogFragment = dialog;
    }

    /**
     * Both the backup-restriction preference and MediaUtils.isBackupAvailable must allow backup.
     */
    protected boolean isBackupAllowed() {
        return !AppPrefs.isBackupRestricted(this) && MediaUtils.isBackupAvailable(this);
    }
}
