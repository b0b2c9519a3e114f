/*
 * Handles a removable SD card. It finds mounted secondary volumes through reflective
 * StorageManager calls and measures their free space. It stores the card's tree URI and display
 * name in PreferenceStore and deletes files through DocumentsContract using those values.
 * deleteFile and AppUtils.createOutputFile depend on saveSdCardTree having stored them; the clear
 * methods reset them to empty values. The volume at index 0 is treated as primary storage and
 * skipped.
 */
package com.cyrono.gomsaver.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.cyrono.gomsaver.app.PreferenceStore;

import java.io.File;
import java.lang.reflect.Method;

public class StorageUtils {

    /**
     * Calls the hidden getVolumeState by reflection; a null volume or any reflection failure gives
     * false.
     */
    public static boolean isVolumeMounted(Context context, String volume) {
        if (volume == null) {
            return false;
        }

        boolean result = false;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            String state = (String) sm.getClass().getMethod("getVolumeState", String.class).invoke(sm, volume);
            result = Environment.MEDIA_MOUNTED.equals(state);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resets the three SD-card preferences, on Lollipop and later only.
     */
    public static void clearStorageSettings(Context context) {
        if(StorageUtils.isSdkAtLeastLollipop()) {
            PreferenceStore.setSdCardEnabled(context, false);
            PreferenceStore.setSdCardRootUri(context, "");
            PreferenceStore.setSdCardDisplayName(context, "");
        }
    }

    /**
     * Maps the path to a document under the stored tree. The part after the card name is appended
     * to the tree URI with separators encoded as %2F, the tree document id is read back, and a
     * document URI is rebuilt for deletion. The first attempt lower-cases the path and swaps
     * lower-case aliases for the card name. If it fails or throws, a second attempt keeps the
     * original case and adds mixed-case aliases. Below Lollipop it returns false.
     */
    public static boolean deleteFile(Context context, File file) {
        boolean deleted = false;
        if (isSdkAtLeastLollipop()) {
            try {
                String name = getSdCardName(context);
                String treeUri = getSdCardTreeUri(context);
                String aliasedPath = replaceSdCardAliases(file.getAbsolutePath().toLowerCase(), name);

                String uriString = treeUri + aliasedPath.substring(aliasedPath.lastIndexOf(name) + name.length()).replaceAll(File.separator, "%2F");
                String docId = DocumentsContract.getTreeDocumentId(Uri.parse(uriString));
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUri), docId);

                deleted = DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);

            }  catch(Exception e) {
                e.printStackTrace();
            }

            if (!deleted) {
                try {
                    String name = getSdCardName(context);
                    String treeUri = getSdCardTreeUri(context);
                    String aliasedPath = replaceAllSdCardAliases(file.getAbsolutePath(), name);

                    String uriString = treeUri + aliasedPath.substring(aliasedPath.lastIndexOf(name) + name.length()).replaceAll(File.separator, "%2F");
                    String docId = DocumentsContract.getTreeDocumentId(Uri.parse(uriString));
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUri), docId);

                    deleted = DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return deleted;
    }

    /**
     * Lists volume paths by reflection and checks each mounted secondary volume; a later mounted
     * volume overwrites an earlier value, so the last one counted wins. The result is 0 if none is
     * mounted or reflection fails.
     */
    public static long getSdCardFreeSpace(Context context) {
        long bytes = 0L;

        String[] list = null;
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method method = sm.getClass().getMethod("getVolumePaths");
            list = (String[]) method.invoke(sm);
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(list != null && list.length > 0 && list.length >= 2) {
            for (int i = 1; i < list.length; i++) {
                if(isVolumeMounted(context, list[i])) {
                    try {
                        StatFs statFs = new StatFs(list[i]);
                        bytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                    } catch(Exception e) {
                        bytes = new File(list[i]).getUsableSpace();
                    }
                }
            }
        }

        return bytes;
    }

    public static String getSdCardName(Context context) {
        // Returns the display name stored by saveSdCardTree, or the empty value after the settings
        // are cleared.
        return PreferenceStore.getSdCardDisplayName(context);
    }

    public static String getSdCardTreeUri(Context context) {
        return PreferenceStore.getSdCardRootUri(context);
    }

    /**
     * Uses the same volume enumeration as getSdCardFreeSpace and returns true at the first mounted
     * volume after index 0.
     */
    public static boolean hasSdCard(Context context) {
        String[] list = null;
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method method = sm.getClass().getMethod("getVolumePaths");
            list = (String[]) method.invoke(sm);
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(list != null && list.length > 0 && list.length >= 2) {
            for (int i = 1; i < list.length; i++) {
                if(isVolumeMounted(context, list[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSdkAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Clears the stored SD-card settings only when no secondary volume is mounted.
     */
    public static void clearSdCardSettingsIfAbsent(Context context) {
        if (isSdkAtLeastLollipop()) {
            if(!hasSdCard(context)) {
                PreferenceStore.setSdCardEnabled(context, false);
                PreferenceStore.setSdCardRootUri(context, "");
                PreferenceStore.setSdCardDisplayName(context, "");
            }
        }
    }

    /**
     * Keeps the full tree URI and derives the display name from its last path segment with colons
     * removed, in decoded or percent-encoded form: a segment of CARD: gives CARD.
     */
    public static void saveSdCardTree(Context applicationContext, Uri tree) {
        PreferenceStore.setSdCardRootUri(applicationContext, tree.toString());
        String name = tree.getLastPathSegment();
        name = name.replace(":", "");
        name = name.replace("%3a", "");
        name = name.replace("%3A", "");
        PreferenceStore.setSdCardDisplayName(applicationContext, name);
    }

    /**
     * The entries are lower-case because the first deleteFile attempt lower-cases the path;
     * replace substitutes every match, including inside longer names.
     */
    private static String replaceSdCardAliases(String absolutePath, String name) {
        String[] aliases = {
                "sdcard1","extsdcard","external_sdcard","external_sd","microsd","ext_sd",
                "sdext","sdext2","sdext3","sdext4"
        };

        for (String alias : aliases) {
            absolutePath = absolutePath.replace(alias, name);
        }
        return absolutePath;
    }

    /**
     * Adds mixed-case variants for the second deleteFile attempt, which keeps the path's original
     * case.
     */
    private static String replaceAllSdCardAliases(String absolutePath, String name) {
        String[] aliases = {
                "sdcard1","extsdcard","extSdCard","external_sdcard","external_sd",
                "external_SD","microsd","ext_sd","sdext","sdext2","sdext3","sdext4"
        };

        for (String alias : aliases) {
            absolutePath = absolutePath.replace(alias, name);
        }
        return absolutePath;
    }
}
