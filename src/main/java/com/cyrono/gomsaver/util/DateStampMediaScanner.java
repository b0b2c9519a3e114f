/*
 * Extends a media scan so that, once the scanner reports a file's content URI, the given capture
 * time is written into that item's datetaken column.
 */
package com.cyrono.gomsaver.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class DateStampMediaScanner extends MediaScanHelper {
  private long dateTaken;
  private Context context;
  
  public DateStampMediaScanner(Context context, File file, MediaScannerConnection.MediaScannerConnectionClient client, long dateTaken) {
    super(context, file, client);
    this.context = context;
    this.dateTaken = dateTaken;
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    super.onScanCompleted(path, uri);
    // Skipped when dateTaken is zero or negative or when no URI came back; update failures are
    // only printed.
    try {
      if (dateTaken > 0 && uri != null) {
        ContentValues values = new ContentValues();
        values.put("datetaken", dateTaken);
        context.getContentResolver().update(uri, values, null, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
