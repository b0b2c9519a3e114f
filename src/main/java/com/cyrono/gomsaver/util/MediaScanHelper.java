/*
 * Runs a media scan of one file. The constructor connects straight away, and the connection
 * callback starts the scan and then notifies the optional listener. The completion callback
 * forwards the result before disconnecting, so the connection stays open until that callback
 * arrives.
 */
package com.cyrono.gomsaver.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    private File file;
    private MediaScannerConnection scanner;
    private MediaScannerConnection.MediaScannerConnectionClient listener;

    public MediaScanHelper(Context context, File file, MediaScannerConnection.MediaScannerConnectionClient client) {
        this.file = file;
        this.listener = client;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // The scan can only start once connected; a null MIME type lets the scanner infer it from
        // the extension.
        scanner.scanFile(file.getAbsolutePath(), null);
        if(listener != null) {
            listener.onMediaScannerConnected();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if(listener != null) {
            listener.onScanCompleted(path, uri);
        }
        scanner.disconnect();
    }
}
