/*
 * Exposes the single EncodedData SQLite table through a ContentProvider. Every call first matches
 * the URI. NO_MATCH throws IllegalArgumentException. ENCODED_DATA passes the caller's selection,
 * values and sort order straight to the DatabaseHelper table, and other codes fall to default
 * results. Delete and update throw SQLiteException when no row is affected, and insert throws when
 * SQLite reports -1, so callers must expect exceptions for empty or failed writes. The helper is
 * created in onCreate and used by all four data methods.
 */
package com.cyrono.gomsaver.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

public class DataProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;
    private static final SparseArray<String> mimeTypes;
    /**
     * Matcher code for the bare EncodedData path. The same number keys the MIME type in mimeTypes.
     */
    public static final int ENCODED_DATA = 1;
    static{
        // The root authority URI with no path matches code 0. It passes the NO_MATCH checks and
        // lands in each default branch, so delete and update return -1 and insert and query return
        // null.
        uriMatcher = new UriMatcher(0);
        uriMatcher.addURI("com.cyrono.gomsaver", "EncodedData", ENCODED_DATA);

        mimeTypes = new SparseArray<>();
        // Single-row item MIME type, stored only under ENCODED_DATA.
        mimeTypes.put(ENCODED_DATA, "vnd.android.cursor.item/" + "vnd.com.cyrono.gomsaver"+".EncodedData");
    }

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database file; SQLiteOpenHelper opens or creates
        // it on the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(this.getContext());

        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numberOfRowsDeleted;
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Delete: Invalid URI: " + uri);
        }
        switch (match) {
            case ENCODED_DATA:
                numberOfRowsDeleted = dbHelper.getWritableDatabase().delete(DatabaseHelper.T_ENCODED_DATA_LIST, selection, selectionArgs);
                break;
            default:
                return -1;
        }
        // A selection that matches nothing is treated as an error, so deleting an already removed
        // row throws instead of returning 0.
        if (numberOfRowsDeleted == 0) {
            throw new SQLiteException("Delete error:" + uri);
        }
        return numberOfRowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // SparseArray.get returns null for any code without an entry, so only ENCODED_DATA yields
        // a type.
        return mimeTypes.get(uriMatcher.match(uri));
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Insert: Invalid URI" + uri);
        }
        switch (match) {
            case ENCODED_DATA:
                long newID = dbHelper.getWritableDatabase().insert(DatabaseHelper.T_ENCODED_DATA_LIST, null, values);
                if (-1L == newID) {
                    throw new SQLiteException("Insert error:" + uri);
                }
                // The new row ID is appended as a path segment, so ID 7 gives .../EncodedData/7.
                // The matcher has no entry for that longer path, so passing it back here throws.
                return Uri.withAppendedPath(uri, Long.toString(newID));
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is opened before the URI is checked, so an invalid URI still opens it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Query -- Invalid URI:" + uri);
        }
        switch (match) {
            case ENCODED_DATA:
                return db.query(DatabaseHelper.T_ENCODED_DATA_LIST, projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs) {
        int rowsUpdated;

        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Update: Invalid URI: " + uri);
        }
        switch (match) {
            case ENCODED_DATA:
                rowsUpdated = dbHelper.getWritableDatabase().update(DatabaseHelper.T_ENCODED_DATA_LIST,values,selection,selectionArgs);
                break;
            default:
                return -1;
        }
        // Same rule as delete: zero changed rows throws, so callers update only after confirming
        // that a row exists.
        if (rowsUpdated == 0) {
            throw new SQLiteException("Update error:" + uri);
        }
        return rowsUpdated;
    }
}
