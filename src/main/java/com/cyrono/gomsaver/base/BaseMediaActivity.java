/*
 * Turns MediaStore video or image rows into the list a subclass screen shows, and handles the
 * dialog shown before source files are processed. onCreateLoader builds a CursorLoader for loader
 * id 0 (videos) or 1 (images). onLoadFinished then filters each row, builds a MediaItem,
 * pre-selects up to a stored limit and hands the list to the subclass adapter. It then calls
 * refreshList and onScanFinished. Which branch runs depends on the file-type preference, not on
 * the loader id, so the loader a subclass starts must match that preference.
 * showDeleteSourceDialog either calls processSourceFiles directly or shows a MessageDialog whose
 * buttons call the abstract backup or process hooks.
 */
package com.cyrono.gomsaver.base;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.cloud.gdrive.GoogleDriveService;
import com.cyrono.gomsaver.data.MediaAdapter;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.data.SortOrder;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.service.RemoteServiceWrapper;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    protected GoogleDriveService driveClient;
    /**
     * Set in onCreate from the application's working manager.
     */
    protected RemoteServiceWrapper service;
    /**
     * The dialog currently shown by showDeleteSourceDialog, kept so that a pause, a restore or a
     * new dialog can dismiss it first.
     */
    protected DialogFragment dialogFragment;

    /**
     * Its expression becomes the sortOrder of both MediaStore queries in onCreateLoader.
     */
    public abstract SortOrder getSortSetting();

    /**
     * Receives the filtered list at the end of each load; in MediaListActivity its current
     * selection count also seeds pre-selection.
     */
    public abstract MediaAdapter getAdapter();

    /**
     * Called after every load that reaches the end of a branch, and also from the catch when any
     * exception escapes the row loop.
     */
    public abstract void onScanFinished();

    /**
     * Compared with "MainActivity" and "MediaListActivity" to choose which database lookup and
     * which selection rules apply to each row; any other name adds rows without a lookup or a
     * selection.
     */
    public abstract String getScreenName();

    public abstract void refreshList();

    /**
     * Called only from the right button of the dialog shown when isDeleteFile is true.
     */
    public abstract void backupSourceFiles();

    /**
     * Every call in this class passes false.
     */
    public abstract void processSourceFiles(boolean wifiOnly);

    /**
     * Passed to the adapter's setItems on every load; it is changed only through
     * setDeleteSourceFlag.
     */
    private boolean deleteSourceFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = GApplication.getInstance().getWorkingManager();
    }

    @Override
    protected void onPause() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected boolean isMobileUploadBlocked() {
        // True only when the mobile-network upload preference is off and the device is on a
        // mobile network.
        return !(PreferenceStore.getUploadUsingMobileNetwork(this)) && AppUtils.isMobileNetworkConnected(this);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
    }

    public void setDeleteSourceFlag(boolean deleteFlag) {
        deleteSourceFlag = deleteFlag;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor data) {
        try {
            // 동영상
            if (PreferenceStore.getFileType(getApplicationContext()) == 0) {
                if (data == null) return;

                // Both clean-up calls run once per load, before any row is read.
                MediaDatabase.removeMissingEntries(getApplicationContext());
                StorageUtils.clearSdCardSettingsIfAbsent(getApplicationContext());

                final ArrayList<MediaItem> resultList = new ArrayList<MediaItem>();
                long id = 0;
                String dataPath = null;
                long size = 0;
                long addedTime = 0, dateTaken = 0;
                int outputQuality = 0;
                long duration;
                int width = 0, height = 0;
                int selectedCount = 0;
                // Caps how many rows this load may pre-select, counting any selection already
                // carried over.
                int savedLimitCount = PreferenceStore.getOneTouchSaveCount(this);
                // Only MediaListActivity continues from the adapter's existing selection; other
                // screens start from zero.
                if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                    selectedCount = getAdapter().getSelectedCount();
                }
                outputQuality = PreferenceStore.getOutputQuality(this);

                // The loop counts rows with i while the cursor is advanced by hand, so every path
                // through the body must call moveToNext exactly once or rows are skipped or read
                // twice.
                final int rowCount = data.getCount();
                if (rowCount > 0 && data.moveToFirst()) {
                    for (int i = 0; i < rowCount; ++i) {
                        id = data.getLong(data.getColumnIndex(MediaStore.Video.Media._ID));
                        duration = data.getLong(data.getColumnIndex(MediaStore.Video.Media.DURATION));
                        dataPath = data.getString(data.getColumnIndex(MediaStore.Video.Media.DATA));
                        size = data.getLong(data.getColumnIndex(MediaStore.Video.Media.SIZE));
                        addedTime = data.getLong(data.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                        dateTaken = data.getLong(data.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                        width = data.getInt(data.getColumnIndex(MediaStore.Video.Media.WIDTH));
                        height = data.getInt(data.getColumnIndex(MediaStore.Video.Media.HEIGHT));

                        // Falls back to the file's own metadata when both dimensions are zero or
                        // the duration is zero.
                        if ((width == 0 && height == 0) || duration == 0) {
                            // The retriever is consulted only when at least one of width, height
                            // or duration is non-zero.
                            if (width != 0 || height != 0 || duration != 0) {
                                MediaMetadataRetriever mmr = null;
                                try {
                                    mmr = new MediaMetadataRetriever();
                                    mmr.setDataSource(dataPath);
                                    if (width == 0 && height == 0) {
                                        String widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                        String heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                        if (!TextUtils.isEmpty(widthStr) && !TextUtils.isEmpty(heightStr)) {
                                            width = Integer.parseInt(widthStr);
                                            height = Integer.parseInt(heightStr);
                                        }
                                    }
                                    if (duration == 0) {
                                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        if (!TextUtils.isEmpty(durationStr)) {
                                            // A parse failure or a retriever error is swallowed by
                                            // the catch below, leaving the values read from the
                                            // cursor.
                                            duration = Integer.parseInt(durationStr);
                                        }
                                    }
                                } catch (Exception ignored) {
                                } finally {
                                    if (mmr != null) {
                                        // Released in finally so the native retriever is freed on
                                        // both success and failure.
                                        mmr.release();
                                    }
                                }
                            }
                        }

                        // 미디어 길이가 0일 경우 표시 하지 않도록 한다.
                        if (duration <= 0 || TextUtils.isEmpty(dataPath)) {
                            data.moveToNext();
                            continue;
                        }

                        // sd 카드 옵션이 켜지지 않았고, 현재 보여질 파일 path가 external storage path가 아니면 여기로 들어옴.
                        if (
                                (!PreferenceStore.isSdCardEnabled(this) && !dataPath.startsWith(StoragePaths.externalStorageRoot))
                                        ||
                                        (
                                                (PreferenceStore.isSdCardEnabled(this) && !dataPath.startsWith(StoragePaths.externalStorageRoot))
                                                        &&
                                                        !(new java.io.File(dataPath).exists())
                                        )
                        ) {
                            // Paths under externalStorageRoot are kept without an existence check.
                            // Other paths are kept only when the SD card option is on and the file
                            // exists on disk.
                            data.moveToNext();
                            continue;
                        }

                        // 파일 이름에 MediaKeeper가 포함된 경우 제외한다.
                        if (AppUtils.getFileName(dataPath).contains("MediaKeeper")) {
                            data.moveToNext();
                            continue;
                        }

                        // Uses the width and height after any metadata fallback above.
                        if (!AppUtils.isMinimumResolution(width, height)) {
                            data.moveToNext();
                            continue;
                        }

                        // 출력할 모델을 만들고 필요한 값을 추가한다.
                        final MediaItem item = new MediaItem(0, id, duration, dataPath, size, addedTime, dateTaken, width, height, outputQuality);

                        // 예상 크기가 0보다 크고, 원본 크기의 90% 미만이며 4GB 미만인 경우만 처리한다.
                        final long itemSize = item.expectedSize;
                        // Example: with size 200,000,000 the limit is 180,000,000, so an expected
                        // size of 185,000,000 is dropped and one of 150,000,000 continues. The
                        // upper bound is 4 × 1024³ = 4,294,967,296 bytes.
                        if (itemSize >= (size * 0.9) || itemSize <= 0 || itemSize >= (long) (4 * Math.pow(1024, 3))) {
                            data.moveToNext();
                        } else {
                            // A row that passed the 90% test is still dropped when both sizes
                            // format to the same text.
                            if (TextUtils.equals(AppUtils.formatFileSize(size, false), AppUtils.formatFileSize(item.expectedSize, false))) {
                                data.moveToNext();
                                continue;
                            }

                            // Because continue inside try still runs the finally block, the lookup
                            // cursor is closed on every path.
                            Cursor dataCursor = null;
                            try {
                                if (TextUtils.equals(getScreenName(), "MainActivity")) {
                                    // In MainActivity a path already recorded in the database is
                                    // dropped.
                                    dataCursor = MediaDatabase.queryByPath(this, dataPath);
                                    if (dataCursor != null && dataCursor.getCount() > 0) {
                                        data.moveToNext();
                                        continue;
                                    } else {
                                        // Files over 1024³ = 1,073,741,824 bytes are dropped from
                                        // MainActivity entirely.
                                        if (size > (long) (Math.pow(1024, 3))) {
                                            data.moveToNext();
                                            continue;
                                        }

                                        // Example: with a limit of 3 and no earlier selection, the
                                        // first three rows that reach here are selected and later
                                        // ones are added unselected.
                                        if (selectedCount < savedLimitCount) {
                                            item.setSelected(true);
                                            ++selectedCount;
                                        }
                                    }
                                } else if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                                    // In MediaListActivity a path found by queryByDesPath is
                                    // dropped.
                                    dataCursor = MediaDatabase.queryByDesPath(this, dataPath);
                                    if (dataCursor != null && dataCursor.getCount() > 0) {
                                        data.moveToNext();
                                        continue;
                                    } else if (dataCursor != null) {
                                        // Here a file over 1 GiB stays in the list and is only
                                        // kept from being pre-selected.
                                        if (size <= (long) (Math.pow(1024, 3)) && selectedCount < savedLimitCount) {
                                            if (!MediaDatabase.hasEntry(getBaseContext(), dataPath)) {
                                                item.setSelected(true);
                                                ++selectedCount;
                                            }
                                        }
                                    }
                                }

                                resultList.add(item);
                            } finally {
                                if (dataCursor != null) {
                                    dataCursor.close();
                                }
                            }

                            data.moveToNext();
                        }
                    }
                }
                // The unsaved-only filter is applied after the items are set and before the
                // adapter is notified.
                getAdapter().setItems(resultList, deleteSourceFlag);

                if (PreferenceStore.getMediaListFilter(getBaseContext()) == 1) {
                    getAdapter().showUnsavedOnly();
                }

                getAdapter().notifyDataSetChanged();
                // refreshList runs before onScanFinished, so the list is redrawn before the scan
                // is reported done.
                refreshList();
                onScanFinished();
            } else if (PreferenceStore.getFileType(getApplicationContext()) == 1) {
                if (data == null) return;

                MediaDatabase.removeMissingEntries(getApplicationContext());
                StorageUtils.clearSdCardSettingsIfAbsent(getApplicationContext());

                final ArrayList<MediaItem> resultList = new ArrayList<MediaItem>();
                long id = 0;
                String dataPath = null;
                long size = 0;
                long addedTime = 0, dateTaken = 0;
                int outputQuality = 0;
                int width = 0, height = 0, orientation = 0;
                int selectedCount = 0;
                // Images use their own selection limit and output quality preferences.
                int savedLimitCount = PreferenceStore.getOneTouchSaveCountImage(this);

                if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                    selectedCount = getAdapter().getSelectedCount();
                }
                outputQuality = PreferenceStore.getOutputQualityImage(this);

                final int rowCount = data.getCount();
                if (rowCount > 0 && data.moveToFirst()) {
                    for (int i = 0; i < rowCount; ++i) {
                        id = data.getLong(data.getColumnIndex(MediaStore.Images.Media._ID));
                        dataPath = data.getString(data.getColumnIndex(MediaStore.Images.Media.DATA));
                        size = data.getLong(data.getColumnIndex(MediaStore.Images.Media.SIZE));
                        addedTime = data.getLong(data.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        dateTaken = data.getLong(data.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                        width = data.getInt(data.getColumnIndex(MediaStore.Images.Media.WIDTH));
                        height = data.getInt(data.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                        orientation = data.getInt(data.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

                        if (TextUtils.isEmpty(dataPath)) {
                            data.moveToNext();
                            continue;
                        }

                        // Only JPEG paths are kept.
                        if (!AppUtils.isJpegFile(dataPath)) {
                            data.moveToNext();
                            continue;
                        }

                        if (width <= 0 || height <= 0) {
                            data.moveToNext();
                            continue;
                        }

                        // Rows of 512,000 bytes or less are dropped; for example, a 500 KiB file
                        // is exactly 512,000 bytes and is excluded.
                        if (size <= 0 || size <= (512 * 1000)) {
                            data.moveToNext();
                            continue;
                        }

                        // sd 카드 옵션이 켜지지 않았고, 현재 보여질 파일 path가 external storage path가 아니면 여기로 들어옴.
                        if (
                                (!PreferenceStore.isSdCardEnabled(this) && !dataPath.startsWith(StoragePaths.externalStorageRoot))
                                        ||
                                        (
                                                (PreferenceStore.isSdCardEnabled(this) && !dataPath.startsWith(StoragePaths.externalStorageRoot))
                                                        &&
                                                        !(new java.io.File(dataPath).exists())
                                        )
                        ) {
                            // Same storage rule as for videos: paths outside externalStorageRoot
                            // need the SD card option and an existing file.
                            data.moveToNext();
                            continue;
                        }

                        // 파일 이름에 MediaKeeper가 포함된 경우 제외한다.
                        if (AppUtils.getFileName(dataPath).contains("MediaKeeper")) {
                            data.moveToNext();
                            continue;
                        }

                        // 출력할 모델을 만들고 필요한 값을 추가한다.
                        final MediaItem item = new MediaItem(1, id, dataPath, size, addedTime, dateTaken, width, height, outputQuality, orientation);

                        Cursor dataCursor = null;
                        try {
                            if (TextUtils.equals(getScreenName(), "MainActivity")) {
                                // MainActivity rules match the video branch: a recorded path is
                                // dropped, files over 1 GiB are dropped, and the rest are selected
                                // up to the limit.
                                dataCursor = MediaDatabase.queryByPath(this, dataPath);
                                if (dataCursor != null && dataCursor.getCount() > 0) {
                                    data.moveToNext();
                                    continue;
                                } else {
                                    if (size > (long) (Math.pow(1024, 3))) {
                                        data.moveToNext();
                                        continue;
                                    }
                                    if (selectedCount < savedLimitCount) {
                                        item.setSelected(true);
                                        ++selectedCount;
                                    }
                                }
                            } else if (TextUtils.equals(getScreenName(), "MediaListActivity")) {
                                // MediaListActivity rules match the video branch: a match drops
                                // the row, a null lookup adds it unselected, and selection needs 1
                                // GiB or less, room under the limit and no hasEntry match.
                                dataCursor = MediaDatabase.queryByDesPath(this, dataPath);
                                if (dataCursor != null && dataCursor.getCount() > 0) {
                                    data.moveToNext();
                                    continue;
                                } else if (dataCursor != null) {
                                    if (size <= (long) (Math.pow(1024, 3)) && selectedCount < savedLimitCount) {
                                        if (!MediaDatabase.hasEntry(getBaseContext(), dataPath)) {
                                            item.setSelected(true);
                                            ++selectedCount;
                                        }
                                    }
                                }
                            }
                            resultList.add(item);
                        } finally {
                            if (dataCursor != null) {
                                dataCursor.close();
                            }
                        }

                        data.moveToNext();
                    }
                }

                getAdapter().setItems(resultList, deleteSourceFlag);

                if (PreferenceStore.getMediaListFilter(getBaseContext()) == 1) {
                    getAdapter().showUnsavedOnly();
                }

                getAdapter().notifyDataSetChanged();

                refreshList();
                onScanFinished();
            }
        } catch (Exception e) {
            // Any exception ends the load without touching the adapter, but the subclass is still
            // told the scan finished.
            onScanFinished();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The projection columns in each branch are exactly the columns onLoadFinished reads for
        // that media type.
        if (id == 0) {
            final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            final String[] projection = {
                    MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT
            };
            // No selection, so every external-content row is loaded and all filtering happens in
            // onLoadFinished.
            final String selection = null;
            final String[] selectionArgs = null;
            final String sortOrder = getSortSetting().getExpression();

            return new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
        } else if (id == 1) {
            final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            final String[] projection = {
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN
                    , MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.ORIENTATION
            };
            final String selection = null;
            final String[] selectionArgs = null;
            final String sortOrder = getSortSetting().getExpression();

            return new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
        }

        // Any id other than 0 or 1 gets no loader.
        return null;
    }

    protected void showDeleteSourceDialog(boolean isDeleteFile) {
        // Only one dialog is tracked at a time; an older one is dismissed before a new one is
        // built.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }

        // Separate keys keep the month-long suppression and the last view time apart for the
        // delete and no-delete dialogs.
        final String DELETE_SRC_FILE_KEY = isDeleteFile ? "src.file.delete" : "not.src.file.delete";

        // When suppression is on, an empty MediaListActivity selection only shows a toast.
        // Otherwise, if the last view is within thirty days, processing runs with no dialog. Past
        // thirty days, the code falls through and shows the dialog again.
        if (PreferenceStore.isDoNotLookAgainMonth(this, DELETE_SRC_FILE_KEY)) {
            if (TextUtils.equals(getScreenName(), "MediaListActivity") && getAdapter().getSelectedCount() == 0) {
                Toast.makeText(this, getString(R.string.string_top_description_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!AppUtils.isOlderThanThirtyDays(PreferenceStore.getLastViewTime(this, DELETE_SRC_FILE_KEY))) {
                processSourceFiles(false);
                return;
            }
        }

        // Showing the dialog records now as the last view time and turns suppression off until the
        // user checks the box again.
        PreferenceStore.setLastViewTime(this, DELETE_SRC_FILE_KEY, System.currentTimeMillis());
        PreferenceStore.setDoNotLookAgainMonth(getApplicationContext(), DELETE_SRC_FILE_KEY, false);

        final MessageDialog messageDialog = new MessageDialog();
        final Bundle args = new Bundle();
        args.putInt("ARG_TITLE", R.string.general_string_notification);
        args.putInt("ARG_MESSAGE", (isDeleteFile) ? R.string.dialog_message_delete_src_file : R.string.dialog_message_disable_delete_src_file);
        args.putBoolean("ARG_CANCELABLE", true);
        args.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
        // The check box appears only in the dialog for not deleting source files.
        args.putBoolean("ARG_ADD_CHECK_BOX", !isDeleteFile);

        args.putInt("ARG_BUTTON_LEFT_TEXT", (isDeleteFile) ? R.string.general_string_skip : R.string.general_string_cancel);
        args.putInt("ARG_BUTTON_RIGHT_TEXT", (isDeleteFile) ? R.string.general_string_backup_or_confirm : R.string.general_string_confirm);
        View.OnClickListener leftBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive while the activity is finishing are ignored.
                if (isFinishing()) return;

                messageDialog.dismiss();
                // In the no-delete dialog the left button is Cancel and only dismisses; in the
                // delete dialog it is Skip and continues to processing.
                if (!isDeleteFile) return;

                if (TextUtils.equals(getScreenName(), "MediaListActivity") && getAdapter().getSelectedCount() == 0) {
                    Toast.makeText(getBaseContext(), getString(R.string.string_top_description_empty), Toast.LENGTH_SHORT).show();
                } else {
                    processSourceFiles(false);
                }
            }
        };

        View.OnClickListener rightBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                // An empty MediaListActivity selection closes the dialog with a toast and stores
                // nothing.
                if (TextUtils.equals(getScreenName(), "MediaListActivity") && getAdapter().getSelectedCount() == 0) {
                    messageDialog.dismiss();
                    Toast.makeText(getBaseContext(), getString(R.string.string_top_description_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The check box state becomes the suppression flag for this dialog's key, which
                // the check at the top of this method reads next time.
                PreferenceStore.setDoNotLookAgainMonth(getBaseContext(), DELETE_SRC_FILE_KEY, messageDialog.isCheckBoxChecked());
                messageDialog.dismiss();
                // Confirming the delete dialog goes to backupSourceFiles; confirming the other
                // dialog goes straight to processSourceFiles.
                if (isDeleteFile) {
                    backupSourceFiles();
                } else {
                    processSourceFiles(false);
                }
            }
        };
        messageDialog.setLeftClickListener(leftBtnListener);
        messageDialog.setRightClickListener(rightBtnListener);
        messageDialog.setArguments(args);
        messageDialog.show(getSupportFragmentManager(), "GDialogFragment_DeleteSrcFile");

        // Stored after show so that onPause, onRestoreInstanceState or the next call can dismiss
        // it.
        dialogFragment = messageDialog;
    }
}
