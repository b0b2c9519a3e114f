package com.cyrono.encodinglibrary;

import java.io.File;

/**
 * Receives conversion progress, on the worker thread.
 */
public interface OnProgressListener {

    /**
     * @param progress       percent (0-100) of progressSource converted so far
     * @param progressSource the input file being converted
     */
    void onProgress(int progress, File progressSource);
}
