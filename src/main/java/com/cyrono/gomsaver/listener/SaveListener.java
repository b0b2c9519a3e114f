package com.cyrono.gomsaver.listener;

import java.io.File;

/**
 * Receives the outcome of a save, together with the original, the copy and the file copied.
 */
public interface SaveListener {
    void onSaveFinished(boolean success, File original, File copy, File source);
}
