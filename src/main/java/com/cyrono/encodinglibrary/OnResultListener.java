package com.cyrono.encodinglibrary;

import java.io.File;

/**
 * Receives the result of one conversion. Called once per job, on the worker thread.
 */
public interface OnResultListener {

    /**
     * @param success    true when outputFile was written completely
     * @param inputFile  the source file of the job
     * @param outputFile the converted file; on failure it has already been deleted by the encoder
     */
    void onResult(boolean success, File inputFile, File outputFile);
}
