package com.cyrono.gomsaver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * Stand-in for a removable SD card put into the phone: a real folder (named, as a FAT card's volume
 * is, by its file system id) that the StorageManager reports as a mounted removable volume after the
 * phone's own primary storage, with 4 GiB of its 32 GiB free, and whose folders the system's
 * external-storage documents provider ({@link CardDocumentsProvider}) serves.
 */
public final class SdCard {

    /** The card's file system id: the volume's folder name and the root of its document ids. */
    public static final String ID = "1A2B-3C4D";

    private SdCard() {
    }

    /** The card's top folder, which can be filled before the card is mounted. */
    public static File folder() {
        File root = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("removable").toFile(), ID);
        root.mkdirs();
        return root;
    }

    /** Puts a card in and mounts it; answers its top folder. */
    public static File mount() {
        File root = folder();
        UserHandle owner = Process.myUserHandle();
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated;0", Environment.getExternalStorageDirectory(),
                "Internal shared storage", owner, Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", root, "SD card", owner,
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(ID).build());
        ShadowStatFs.registerStats(root, 8 << 20, 1 << 20, 1 << 20);
        CardDocumentsProvider.register();
        return root;
    }

    /** What the system's folder picker answers when the user picks this folder of the card ("" is its top). */
    public static Uri treeUri(String folder) {
        return DocumentsContract.buildTreeDocumentUri(CardDocumentsProvider.AUTHORITY, ID + ":" + folder);
    }

    static File volume(Context context, String id) {
        for (android.os.storage.StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
            if (id.equals(volume.getUuid()) && volume.getDirectory() != null) {
                return volume.getDirectory();
            }
        }
        return null;
    }
}
