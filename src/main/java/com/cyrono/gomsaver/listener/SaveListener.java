package com.cyrono.gomsaver.listener;

import java.io.File;

/**
 * Receives the outcome of a save, together with its input, output and thumbnail files.
 */
public interface SaveListener {
    void onSaveFinished(boolean success, File input, File output, File thumbnail);
}
