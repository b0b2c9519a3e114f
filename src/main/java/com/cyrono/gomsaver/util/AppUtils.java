/*
 * Static helpers for network checks, unit conversion, text spans, opening the store page,
 * free-space checks, size and duration formatting, version comparison and choosing output files.
 * createOutputFile names the output after the source file. It then places it in the fixed save
 * directory for the media type or next to the source; an SD-card save instead gets a
 * temp-directory file whose name was checked against the card's document tree. The space checks
 * compare a byte count with free space using a margin that shrinks as the count grows. Bitrate and
 * size estimates both branch on isHdResolution. Nothing is stored between calls.
 */
package com.cyrono.gomsaver.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import androidx.documentfile.provider.DocumentFile;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Only the presence of an active network is checked, not isConnected(); a missing
     * ConnectivityManager leaves networkInfo null, so the result is false.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;

        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }

        return networkInfo != null;
    }

    /**
     * Starts the launcher through a MAIN intent with the HOME category; the context must be able
     * to start activities.
     */
    public static void launchHomeScreen(Context ctx) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ctx.startActivity(home);
    }

    /**
     * Returns a new spannable copy with the [start, end) range scaled by size, so 1.5f draws it
     * 50% larger; indices outside text make setSpan throw.
     */
    public static SpannableStringBuilder createRelativeSizeText(String text, int start, int end, float size) {
        SpannableStringBuilder buffer = new SpannableStringBuilder(text);
        buffer.setSpan(new RelativeSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return buffer;
    }

    /**
     * Uses the font-scaled density, so with scaledDensity 2.0 a value of 14sp becomes 28px; no
     * rounding is applied.
     */
    public static float spToPixels(Resources res, float sp) {
        float scaled = res.getDisplayMetrics().scaledDensity;
        return scaled * sp;
    }

    /**
     * Walks a chain of view intents that ends with the https store details page; each failure is
     * printed and swallowed, so with no handler for any of them nothing happens.
     */
    public static void openAppOnStore(Context context) {
        Uri uriUrl = Uri.parse("market://details?id=" + context.getPackageName());
        try {
            startViewActivity(context, uriUrl);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                uriUrl = Uri.parse("market://details?id=" + context.getPackageName());
                startViewActivity(context, uriUrl);
            } catch (Exception retryError) {
                retryError.printStackTrace();
                try {
                    uriUrl = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    startViewActivity(context, uriUrl);
                } catch(Exception webError) {
                    webError.printStackTrace();
                }
            }
        }
    }

    /**
     * Any activity registered for the URI's scheme may handle this ACTION_VIEW intent; if none
     * exists the exception reaches the caller.
     */
    private static void startViewActivity(Context context, Uri uriUrl) {
        Intent launchBrowser = new Intent();
        launchBrowser.setAction(Intent.ACTION_VIEW);
        launchBrowser.setData(uriUrl);
        context.startActivity(launchBrowser);
    }

    /**
     * Free space must exceed needed times a margin: 1.2 from 1 GiB, 1.5 from 100 MiB, otherwise 2.
     * For example, 200 MiB needs more than 300 MiB free and 50 MiB needs more than 100 MiB. The
     * product is a double, so large needs don't overflow.
     */
    public static boolean hasEnoughExternalSpace(long needed) {
        if(needed >= 1073741824) {
            return getExternalFreeSpace() > (needed * 1.2);
        } else if(needed >= 104857600) {
            return getExternalFreeSpace() > (needed * 1.5);
        } else {
            return getExternalFreeSpace() > (needed * 2);
        }
    }

    /**
     * Same tiers as hasEnoughExternalSpace, measured on a secondary volume; getSdCardFreeSpace
     * gives 0 when none is mounted, so any positive need then fails.
     */
    public static boolean hasEnoughSdCardSpace(Context context, long needed) {
        if(needed >= 1073741824) {
            return StorageUtils.getSdCardFreeSpace(context) > (needed * 1.2);
        } else if(needed >= 104857600) {
            return StorageUtils.getSdCardFreeSpace(context) > (needed * 1.5);
        } else {
            return StorageUtils.getSdCardFreeSpace(context) > (needed * 2);
        }
    }

    /**
     * Compares calendar days rather than elapsed time, since both dates are cut to local midnight
     * first. A timestamp 31 days back gives 31 and returns true, and 30 days back gives about 30
     * and returns false. A daylight-saving shift between the dates can move the quotient by a
     * fraction of a day.
     */
    public static boolean isOlderThanThirtyDays(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Calendar date = Calendar.getInstance();

        cal = stripTime(cal);
        date = stripTime(date);

        double diff = date.getTimeInMillis() - cal.getTimeInMillis();
        diff = diff / 86400000;
        return diff > 30;
    }

    /**
     * Integer division truncates, so 1500 bytes gives 1.
     */
    public static long toKilobytes(long bytes) {
        return bytes / 1024;
    }

    /**
     * Picks a unit by powers of 1024: below 1 KiB whole bytes, then KB or MB with one decimal, and
     * GB always with two decimals. The decimal is dropped when brief is set or the size is above
     * 100 KB or 100 MB. For example, 1536 bytes gives 1.5KB, or 2KB when brief. The default locale
     * may print a comma as the decimal mark.
     */
    public static String formatFileSize(long bytes, boolean isBriefEnabled) {
        String result;
        double size;
        if(bytes < 1024) {
            result = String.format(Locale.getDefault(), "%dbyte", bytes);
        } else if(bytes < 1048576) {
            size = bytes / 1024.0;
            result = String.format(Locale.getDefault(), "%.1fKB", size);
            if(isBriefEnabled || bytes > 102400) {
                result = String.format(Locale.getDefault(), "%.0fKB", size);
            }
        } else if(bytes < 1073741824) {
            size = bytes / 1048576.0;
            result = String.format(Locale.getDefault(), "%.1fMB", size);
            if(isBriefEnabled || bytes > 104857600) {
                result = String.format(Locale.getDefault(), "%.0fMB", size);
            }
        } else {
            size = (double)bytes / 1073741824.0;
            if(size < 0) {
                size = 0;
            }
            result = String.format(Locale.getDefault(), "%.2fGB", size);
            if(isBriefEnabled) {
                result = String.format(Locale.getDefault(), "%.2fGB", size);
            }
        }

        return result;
    }

    /**
     * Takes whole hours first, then the leftover minutes, then the leftover seconds, dropping
     * milliseconds. For example, 3,725,500 ms gives 01:02:05. Hours are not wrapped at 24 and can
     * run past two digits.
     */
    public static String formatDuration(long millis) {
        long hour = TimeUnit.MILLISECONDS.toHours(millis);
        long minute = TimeUnit.MILLISECONDS.toMinutes(millis - (TimeUnit.HOURS.toMillis(hour)));
        long second = TimeUnit.MILLISECONDS.toSeconds(millis - (TimeUnit.HOURS.toMillis(hour) + (TimeUnit.MINUTES.toMillis(minute))));

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Truncating division, so 12 bits gives 1.
     */
    public static long bitsToBytes(long bits) {
        return bits / 8;
    }

    /**
     * Checks for the named package through the package manager; a lookup failure lands in the
     * catch and yields false.
     */
    private static boolean isGmailLiteInstalled() {
        try {
            ApplicationInfo info = GApplication.getInstance().getPackageManager().getApplicationInfo("com.google.android.gm.lite", PackageManager.GET_META_DATA);
            if(info != null) {
                return true;
            }
        } catch(Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Adds 0.5f so that a caller casting to int rounds to the nearest pixel: density 2.625 and
     * 10dp give 26.75, which casts to 26.
     */
    public static float dpToPixels(Context context, float dp){
        float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * Returns null if the app's own package lookup fails, so callers must check before reading
     * fields.
     */
    public static PackageInfo getAppPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            //if can't be retrieve
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * StatFs block count times block size gives the bytes available to the app on primary external
     * storage; if StatFs throws, File.getUsableSpace on the same path is used instead.
     */
    public static long getExternalFreeSpace() {
        long bytes = 0L;

        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            bytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } catch(Exception e) {
            bytes = new File(Environment.getExternalStorageDirectory().getPath()).getUsableSpace();
        }

        return bytes;
    }

    /**
     * Builds a fresh Calendar at local midnight of the same date and leaves the input untouched.
     * MILLISECOND is reset separately because set(y, m, d, h, min, s) keeps the milliseconds from
     * getInstance().
     */
    private static Calendar stripTime(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal = Calendar.getInstance();
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    // type: 0 = video, 1 = image
    public static String getSaveDirectory(int type) {
        // Any type other than 0 or 1 falls back to the video directory.
        if(type == 0) {
            return StoragePaths.videoDir;
        } else if(type == 1) {
            return StoragePaths.imageDir;
        } else {
            return StoragePaths.videoDir;
        }
    }

    /**
     * Names the output after the source and avoids collisions by adding (1), (2) and so on before
     * the extension. Without customPath the file goes in the type's save directory, and with one
     * it goes beside the source. For an SD-card save with customPath it returns a file in the temp
     * directory, or null when the stored tree does not match the source path. Unless it returns
     * null, it tries to create the file empty; a failed creation is printed, and the File is
     * returned anyway.
     */
    public static File createOutputFile(Context context, int type, File originFile, String customPath, boolean isSdCard) {
        File file = null;
        String saveExt = "";
        // Video always becomes mp4, and images keep their lower-cased source extension; other
        // types leave saveExt empty, so the name ends in "_GOMSaver.".
        if(type == 0) {
            saveExt = "mp4";
        } else if(type == 1) {
            saveExt = getFileExtension(originFile.getAbsolutePath());
        }

        String name = originFile.getAbsolutePath();
        // The old extension is whatever follows the last dot of the full path; the path is then
        // cut down to the part after the final separator.
        String[] parts = name.split("\\.");
        String ext = "";
        if(parts != null) {
            if(parts.length > 1) {
                ext = parts[parts.length - 1];
            }
        }
        name = name.substring(name.lastIndexOf(File.separator) + 1, name.length());
        if(ext.length() > 0) {
            // Every occurrence of the old ".ext" is replaced, so Photo.JPG becomes
            // Photo_GOMSaver.jpg.
            name = name.replace("." + ext, "_GOMSaver." + saveExt);
        } else {
            // A source without an extension gets the suffix appended: a video named notes becomes
            // notes_GOMSaver.mp4.
            name = name.concat("_GOMSaver." + saveExt);
        }

        // The default directory is created even when a custom path will be used.
        File finalDir = new File(getSaveDirectory(type));
        if (!finalDir.exists()) finalDir.mkdirs();

        File targetDir = null;
        boolean existsCustomPath = false;
        // Only whether customPath is empty matters here; when it is set, the target is the source
        // file's parent folder.
        if(!TextUtils.isEmpty(customPath)) {
            existsCustomPath = true;
            targetDir = originFile.getParentFile();
            if (!targetDir.exists()) targetDir.mkdirs();
        }

        if(existsCustomPath && isSdCard) {
            File saveDir = new File(StoragePaths.tempDir);
            if(!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // Continues only if the tree root has a name, the source path contains that name and
            // the tree URI contains the stored display name; otherwise file stays null.
            DocumentFile dirRoot = DocumentFile.fromTreeUri(context, Uri.parse(StorageUtils.getSdCardTreeUri(context)));
            if(dirRoot != null && !TextUtils.isEmpty(dirRoot.getName())
                    && originFile.getAbsolutePath().contains(dirRoot.getName())
                    && dirRoot.getUri().toString().contains(PreferenceStore.getSdCardDisplayName(context))) {
                // This gives the source path relative to the tree root: with root CARD,
                // /storage/CARD/DCIM/a.mp4 becomes DCIM/a.mp4.
                String truncatedPath = originFile.getAbsolutePath().substring(originFile.getAbsolutePath().lastIndexOf(dirRoot.getName()) + dirRoot.getName().length() + 1);

                String[] split = truncatedPath.split("/");
                String finalName = name;
                // Walks one tree level per path segment and creates missing intermediate
                // directories. At the last segment, which is the source file, it checks the output
                // name in that same directory and probes numbered names until findFile finds none.
                for(int i=0; i<split.length; i++) {
                    if(dirRoot != null) {
                        //check if already exists
                        DocumentFile child = dirRoot.findFile(split[i]);
                        // The collision check runs only when the last segment, the source itself,
                        // is found in the tree.
                        if(child != null && (i == split.length - 1)) {
                            child = dirRoot.findFile(name);
                            if(child == null) {
                                break;
                            }

                            finalName = name;
                            int index = 1;
                            while(child != null) {
                                // Rebuilding from the stripped base each time gives x(1).mp4, then
                                // x(2).mp4, never x(1)(2).mp4.
                                finalName = finalName.replace("." + saveExt, "");
                                name = finalName;
                                name = name.concat("(").concat(String.valueOf(index)).concat(")").concat("." + saveExt);
                                child = dirRoot.findFile(name);
                                index++;
                            }
                            if(TextUtils.isEmpty(name)) {
                                name = finalName;
                            }
                        }

                        //if not exists, create
                        if(child == null) {
                            // Only intermediate segments become directories; a missing last
                            // segment leaves child null, and the walk stops because dirRoot
                            // becomes null.
                            if(i < split.length - 1) {
                                child = dirRoot.createDirectory(split[i]);
                            }
                        }
                        dirRoot = child;
                    }
                }

                // The returned file lives in the temp directory under the chosen name; a leftover
                // temp file with that name is deleted and recreated empty.
                file = new File(saveDir, name);

                if (file.exists()) {
                    if(file.delete()) {
                        try {
                            file.createNewFile();
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // Local case: if the name is free the file is created empty. Otherwise numbered names
            // are tried on the file system, for example a_GOMSaver(1).mp4, and the first free one
            // is created.
            file = new File((existsCustomPath ? targetDir : finalDir), name);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            } else {
                int index = 1;
                while(file.exists()) {
                    name = name.replace("." + saveExt, "");
                    file = new File((existsCustomPath ? targetDir : finalDir), name.concat("(").concat(String.valueOf(index)).concat(")").concat("." + saveExt));
                    index++;
                }
                try {
                    file.createNewFile();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    // quality: 2 = high, 1 = mid, 0 = low
    public static long estimateRequiredBytes(int type, int width, int height, long duration, long size, int quality) {
        long bytes;
        if(type == 0) {
            float megabits = 0;

            if(isHdResolution(width, height)) {
                if(quality == 2) {
                    megabits = 10;
                } else if(quality == 1) {
                    megabits = 8;
                } else if(quality == 0) {
                    megabits = 6;
                }
            } else {
                if(quality == 2) {
                    megabits = (float)2.5;
                } else if(quality == 1) {
                    megabits = 2;
                } else if(quality == 0) {
                    megabits = (float)1.5;
                }
            }

            bytes = duration * bitsToBytes(AppUtils.toKilobytes(megabytesToBytes(megabits)) + AppUtils.toKilobytes(128 * 1024));
        } else if(type == 1) {
            if(quality == 2) {
                bytes = (long)(size * 0.6);
            } else if(quality == 1) {
                bytes = (long)(size * 0.5);
            } else if(quality == 0) {
                bytes = (long)(size * 0.4);
            } else {
                bytes = 0;
            }
        } else {
            bytes = 0;
        }

        return bytes;
    }

    /**
     * Returns the text after the last dot, lower-cased; with no dot, lastIndexOf is -1, so README
     * comes back as readme.
     */
    public static String getFileExtension(String name) {
        return name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
    }

    /**
     * Returns the text after the last '/', or the whole string if there is none.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Uses the same quality tiers as estimateRequiredBytes, returned through megabytesToBytes: HD
     * high gives 10,485,760 and non-HD mid gives 2,097,152. An unknown quality gives 0.
     */
    public static int getMaxBitrate(int width, int height, int quality) {
        int value = 0;

        if(isHdResolution(width, height)) {
            if(quality == 2) {
                value = megabytesToBytes(10);
            } else if(quality == 1) {
                value = megabytesToBytes(8);
            } else if(quality == 0) {
                value = megabytesToBytes(6);
            }
        } else {
            if(quality == 2) {
                value = megabytesToBytes((float)2.5);
            } else if(quality == 1) {
                value = megabytesToBytes(2);
            } else if(quality == 0) {
                value = megabytesToBytes((float)1.5);
            }
        }

        return value;
    }

    /**
     * Multiplies by 1024 squared and truncates, so 2.5 gives 2,621,440; from 2048 upward the
     * float-to-int cast clamps at Integer.MAX_VALUE.
     */
    public static int megabytesToBytes(float size) {
        return (int) (size * 1024 * 1024);
    }

    /**
     * Returns the empty string if the lookup fails; versionName itself can be null when the
     * package declares none.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns a new spannable copy with [start, end) drawn in the given ARGB color; the indices
     * must lie within text.
     */
    public static SpannableStringBuilder createColoredText(String text, int start, int end, int color) {
        SpannableStringBuilder buffer = new SpannableStringBuilder(text);
        buffer.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return buffer;
    }

    /**
     * Empty input on either side gives false. More dot-separated parts than the minimum returns
     * true without comparing, and fewer returns false. With equal counts, parts are compared as
     * integers from left to right, and the first part that differs decides, so 1.10.0 against
     * 1.9.5 is true. All equal gives true. A non-numeric part throws NumberFormatException.
     */
    public static boolean isVersionAtLeast(String appVer, String minimumVer) {
        boolean result = true;
        if (TextUtils.isEmpty(appVer) || TextUtils.isEmpty(minimumVer)) {
            return false;
        }

        String[] appParts = appVer.split("\\.");
        String[] minimumParts = minimumVer.split("\\.");

        if (appParts.length > minimumParts.length) {
            return result;
        } else if (appParts.length < minimumParts.length) {
            return false;
        } else {
            for (int i = 0; i < appParts.length; i++) {
                int appPart = Integer.parseInt(appParts[i]);
                int minimumPart = Integer.parseInt(minimumParts[i]);
                if (appPart < minimumPart) {
                    result = false;
                    break;
                } else if (appPart > minimumPart) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Any non-empty path outside the primary external storage root is treated as an SD-card path.
     */
    public static boolean isSdCardPath(String path) {
        boolean result = true;

        //check emptiness
        if(TextUtils.isEmpty(path)) {
            return false;
        }

        //check starts with external storage
        if(path.startsWith(StoragePaths.externalStorageRoot)) {
            return false;
        }

        return result;
    }

    /**
     * At least 360 by 640 in either orientation.
     */
    public static boolean isMinimumResolution(int width, int height) {
        if((width >= 360 && height >= 640) || (width >= 640 && height >= 360)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false whenever the isGmailLiteInstalled check succeeds; otherwise it needs at least
     * 1280 by 720 in either orientation. The result drives the bitrate tiers above.
     */
    public static boolean isHdResolution(int width, int height) {
        if(isGmailLiteInstalled()) {
            return false;
        }

        if((width >= 1280 && height >= 720) || (width >= 720 && height >= 1280)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares case-insensitively, although getFileExtension already lower-cases.
     */
    public static boolean isJpegFile(String path) {
        String ext = AppUtils.getFileExtension(path);
        if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
                || ext.equalsIgnoreCase("jpe") || ext.equalsIgnoreCase("jfif")) {
            return true;
        }
        return false;
    }

    /**
     * True if the mobile or WiMAX network is connected; without a ConnectivityManager the result
     * is false.
     */
    public static boolean isMobileNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            return (mobile != null && mobile.isConnected() || (wimax != null && wimax.isConnected()));
        }
        return false;
    }
}
