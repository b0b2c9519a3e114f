/*
 * Reads and writes the EncodedData table through the ContentResolver and
 * DataContract.encodedDataUri, so every call goes through DataProvider. Each row pairs a source
 * path (SrcData) with an output path (DesData). saveOrUpdate keys on the source path, hasEntry and
 * queryByPath match either path, and queryByDesPath matches only the output. removeMissingEntries
 * scans every row and deletes those whose output no longer exists. The two query methods hand back
 * open cursors that the caller must close.
 */
package com.cyrono.gomsaver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import android.text.TextUtils;

import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.StorageUtils;

import java.io.File;

public class MediaDatabase {
    /**
     * Works as an upsert keyed on SrcData: it queries for rows with the same source path, then
     * updates all of them or inserts a new row. The query runs first because DataProvider.update
     * throws when no row matches.
     */
    public static void saveOrUpdate(Context context, ContentValues values) {
        Uri uri = DataContract.encodedDataUri;
        String srcData = values.getAsString(DatabaseHelper.F_SRC_DATA);
        String selection = DatabaseHelper.F_SRC_DATA + " = ? ";
        String[] selectionArgs = {srcData};

        Cursor c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        try {
            // A null cursor skips both branches, so nothing is saved.
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    context.getContentResolver().update(uri, values, selection, selectionArgs);
                } else {
                    context.getContentResolver().insert(uri, values);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean hasEntry(Context context, String path) {
        boolean result = false;
        Uri uri = DataContract.encodedDataUri;
        // The same path is bound to both placeholders, so a file counts as known whether it was
        // stored as a source or as an output.
        String selection = DatabaseHelper.F_DES_DATA + " = ? " + "OR " + DatabaseHelper.F_SRC_DATA + " = ?";
        String[] selectionArgs = {path, path};

        Cursor c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        try {
            if (c != null) {
                if (c.getCount() > 0) {
                    result = true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Deletes rows whose DesData no longer exists. When isSdCardPath is false, the path is checked
     * with File.exists. Otherwise it is resolved under the stored SD card tree URI.
     */
    public static void removeMissingEntries(Context context) {
        Uri uri = DataContract.encodedDataUri;
        String selection = null;
        String[] selectionArgs = null;

        // A null selection reads every row of the table.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();

                    for (int i = 0; i < count; i++) {
                        // getColumnIndexOrThrow throws if DesData is absent, and the outer catch
                        // then ends the scan early.
                        String desPath = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.F_DES_DATA));
                        if (!AppUtils.isSdCardPath(desPath)) {
                            if (!new File(desPath).exists()) {
                                //파일이 없음
                                //--DELETE--//
                                selection = DatabaseHelper.F_DES_DATA + " = ? ";
                                selectionArgs = new String[]{desPath};
                                context.getContentResolver().delete(uri, selection, selectionArgs);
                            }
                        } else {
                            try {
                                // Without a stored tree URI an SD card path cannot be checked, so
                                // the row is kept.
                                if (!TextUtils.isEmpty(StorageUtils.getSdCardTreeUri(context))) {
                                    DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(StorageUtils.getSdCardTreeUri(context)));
                                    if (df != null) {
                                        // Keeps the text after the last colon and splits it into
                                        // names, so a path ending in :Movies/out.mp4 gives Movies
                                        // and out.mp4. Each name is then looked up one level
                                        // deeper with findFile.
                                        String[] depthInfo = desPath.substring(desPath.lastIndexOf(":") + 1).split("/");
                                        boolean existsFile = false;

                                        for (int depth = 0; depth < depthInfo.length; depth++) {
                                            df = df.findFile(depthInfo[depth]);
                                            if (df == null) {
                                                existsFile = false;
                                                break;
                                            }
                                            existsFile = true;
                                        }
                                        // existsFile ends true only when findFile found every name
                                        // in turn; a null at any depth marks the row for deletion.
                                        if (!existsFile) {
                                            //--DELETE--//
                                            selection = DatabaseHelper.F_DES_DATA + " = ? ";
                                            selectionArgs = new String[]{desPath};
                                            context.getContentResolver().delete(uri, selection, selectionArgs);
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                                // A failure while checking one SD card row moves the cursor on to
                                // the next row. A failure anywhere else reaches the outer catch
                                // and ends the whole scan.
                                cursor.moveToNext();
                                continue;
                            }
                        }

                        cursor.moveToNext();
                    }

                }
            } catch (Exception ignored) {
            } finally {
                // The cursor is closed whether the scan finishes or stops early.
                cursor.close();
            }
        }
    }

    public static Cursor queryByDesPath(Context context, String path) {
        Uri uri = DataContract.encodedDataUri;
        String selection = DatabaseHelper.F_DES_DATA + " = ? ";
        String[] selectionArgs = {path};

        // The caller owns the returned cursor and must close it; it may be null.
        return context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    }

    public static Cursor queryByPath(Context context, String path) {
        Uri uri = DataContract.encodedDataUri;
        String selection = DatabaseHelper.F_DES_DATA + " = ? " + "OR " + DatabaseHelper.F_SRC_DATA + " = ?";
        String[] selectionArgs = {path, path};

        return context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    }

}
