/*
 * Re-encodes one image on a worker thread. configure sets the source, destination, crop size,
 * rotation and quality level, and must be called before start. run decodes the source, rotates a
 * width-by-height region taken from its top-left corner, writes it as JPEG, and reports to the
 * listener once. Cancel only changes the reported result, since the flag is read after the work is
 * done.
 */
package com.cyrono.gomsaver.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.cyrono.encodinglibrary.OnResultListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageProcessThread extends Thread {
  private int width, height;
  private File sourceFile;
  private File destFile;
  private int rotation;
  private volatile boolean cancelled;
  private OnResultListener listener;
  private int quality;

  public void cancel() {
    cancelled = true;
  }

  public void configure(File source, File dest, int newWidth, int newHeight, int rotation, int quality) {
    sourceFile = source;
    destFile = dest;
    this.rotation = rotation;
    width = newWidth;
    height = newHeight;
    // quality level index mapped to JPEG quality
    if (quality == 0) {
      this.quality = 76;
    } else if (quality == 1) {
      this.quality = 84;
    } else if (quality == 2) {
      // Indexes other than 0, 1 and 2 keep the previous quality, which is 0 on a fresh thread.
      this.quality = 88;
    }
  }

  public void setListener(OnResultListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    Exception exception = null;
    OutOfMemoryError outOfMemory = null;
    try {
      Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);
      // Throws if width or height is not positive or exceeds the decoded bitmap; a null bitmap
      // from an undecodable file also throws here, and both cases end in the catch below.
      Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
      FileOutputStream outputStream = new FileOutputStream(destFile);
      try {
        outputStream.write(out.toByteArray());
      } finally {
        outputStream.close();
      }

      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
      }
      if (!rotatedBitmap.isRecycled()) {
        rotatedBitmap.recycle();
      }
    } catch (Exception e) {
      exception = e;
    } catch (OutOfMemoryError oom) {
      outOfMemory = oom;
    }

    if (listener != null) {
      listener.onResult(exception == null && outOfMemory == null && !cancelled, sourceFile, destFile);
      listener = null;
    }
  }
}
