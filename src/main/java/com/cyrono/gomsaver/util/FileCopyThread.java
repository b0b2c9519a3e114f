package com.cyrono.gomsaver.util;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import android.os.Build;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.listener.SaveListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * Copies sourceFile beside originalFile on the SD card and calls the listener once when done;
 * set every field before start.
 */
public class FileCopyThread extends Thread {
  private File outputFile;
  private File sourceFile;
  private File originalFile;
  private Context context;
  private SaveListener listener;
  private volatile boolean cancelled;
  private boolean success;
  private long dateTaken;
  private int mediaType;

  // Walks down from the SD card root to the target folder, creating missing folders and the output file
  private DocumentFile findTargetDocument(File originalFile, boolean checkOnly, Context context) {
    DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(PreferenceStore.getSdCardRootUri(context)));

    // 0 is video, 1 is image
    String mediaDir = "";
    // Other mediaType values leave mediaDir empty.
    switch (mediaType) {
      case 0:
        mediaDir = "video";
        break;
      case 1:
        mediaDir = "image";
        break;
    }

    String[] segments = null;
    // Segments are the path after the last match of getName() plus one separator; e.g. /s/X/A/B with getName()
    // returning X gives [A, B]. Without a match the starting document is returned unchanged.
    if (originalFile.getAbsolutePath().contains(documentFile.getName())) {
      segments = originalFile.getAbsolutePath().substring(originalFile.getAbsolutePath().lastIndexOf(documentFile.getName()) + documentFile.getName().length() + 1).split("/");
    }
    if (segments != null) {
      for (int i = 0; i < segments.length; ++i) {
        String target = segments[i];
        // The last segment is replaced by the source file name, so the final lookup uses that
        // name.
        if (i == segments.length - 1) {
          target = sourceFile.getName();
        }

        DocumentFile child = documentFile.findFile(target);
        if (child == null) {
          // Misses before the last segment, and the last one when checkOnly is set, go through createDirectory()
          // with the segment; only a final miss with checkOnly false uses createFile() with mediaDir and
          // the file name.
          if (i < segments.length - 1 || checkOnly) {
            documentFile = documentFile.createDirectory(segments[i]);
          } else {
            documentFile = documentFile.createFile(mediaDir, sourceFile.getName());
          }
        } else {
          documentFile = child;
        }
      }
    }
    return documentFile;
  }

  public void cancel() {
    cancelled = true;
  }

  public void setContext(Context context) { this.context = context; }

  public void setDateTaken(long dateTaken) {
    this.dateTaken = dateTaken;
  }

  public void setMediaType(int mediaType) {
    this.mediaType = mediaType;
  }

  public void setListener(SaveListener listener) {
    this.listener = listener;
  }

  public void setSource(boolean success, File originalFile, File sourceFile) {
    this.success = success;
    this.originalFile = originalFile;
    this.sourceFile = sourceFile;
  }

  @Override
  public void run() {
    FileInputStream in = null;
    OutputStream out = null;

    Exception exception = null;
    try {
      in = new FileInputStream(sourceFile);

      // Below Lollipop out stays null and no bytes are written.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        DocumentFile outputDocument = findTargetDocument(originalFile, false, context);
        Uri outputUri = outputDocument.getUri();

        out = context.getContentResolver().openOutputStream(outputUri);

        outputFile = new File(outputUri.getPath());
      }

      if (out != null) {
        // Copies 16 KiB per read.
        byte[] bytes = new byte[16384];

        int count;
        while ((count = in.read(bytes)) != -1) {
          // Cancel stops between chunks and leaves a partial output; the result then reports
          // false.
          if (cancelled) {
            break;
          }
          out.write(bytes, 0, count);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      exception = ex;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (Exception e) {
        // A failed close can lose the last buffered bytes, so the copy is not reported as done.
        exception = e;
      }
    }

    if (listener != null) {
      listener.onSaveFinished(exception == null && !cancelled, originalFile, outputFile, sourceFile);
      // Cleared so the callback fires at most once per run.
      listener = null;
    }
  }
}
