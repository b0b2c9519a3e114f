/*
 * Holds the content URIs shared by DataProvider and its callers; encodedDataUri names the single
 * table path that the provider matches.
 */
package com.cyrono.gomsaver.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 
 * Description: 공통 데이터 정의
 *
 */
public final class DataContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://com.cyrono.gomsaver");
    public static final Uri encodedDataUri = Uri.withAppendedPath(contentUri, "EncodedData");
}
