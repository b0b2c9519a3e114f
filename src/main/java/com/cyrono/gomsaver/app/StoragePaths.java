/*
 * Computes the app's external storage directories once, when the class is first loaded, and holds
 * them as static strings. On Q and later images go under the public Pictures folder, and videos
 * and temp files under the public Movies folder; older versions keep all three in a GOMSaver
 * folder under the storage root.
 */
package com.cyrono.gomsaver.app;

import android.os.Build;
import android.os.Environment;

public class StoragePaths {
    public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Static initializers run in declaration order when the class loads, so these values do not
     * follow later storage changes.
     */
    public static String videoDir = videoDirectory();
    public static String imageDir = imageDirectory();
    public static String tempDir = tempDirectory();

    private static String imageDirectory() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/GOMSaverImage";
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/GOMSaver/GOMSaverImage";
        }
    }

    private static String videoDirectory() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/GOMSaverVideo";
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/GOMSaver/GOMSaverVideo";
        }
    }

    private static String tempDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Concatenating the File uses its toString, that is its path, instead of
            // getAbsolutePath as in the other branches.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/Temp";
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/GOMSaver/Temp";
        }

    }
}
