package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.service.RemoteServiceWrapper;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;
import com.cyrono.gomsaver.stubs.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Job 5 and 6: the chosen images are converted by the encoding service; the working screen sums it up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File camera;

    @Before
    public void setUp() throws Exception {
        camera = new File(MediaFiles.freshStorage(), "DCIM/Camera");
        MediaStoreProvider.register();
        ServiceHost.encodingService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 2 << 20, 2 << 20);
    }

    /**
     * Presses start on the main screen's image tab and goes on in the delete-source dialog without
     * a backup (skip when deleting, confirm when not), then waits for the service to finish.
     */
    static RemoteServiceWrapper saveFromMainScreen(Application app) throws Exception {
        MainActivity main = MainScanTest.scan(app, 1);
        main.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("GDialogFragment_DeleteSrcFile");
        dialog.getDialog().findViewById(PreferenceStore.getDeleteSrcFile(app) ? R.id.btn_left : R.id.btn_right).performClick();
        Intent working = null;
        for (int i = 0; i < 500 && working == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            working = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(WorkingActivity.class.getName(), working.getComponent().getClassName());
        RemoteServiceWrapper manager = GApplication.getInstance().getWorkingManager();
        for (int i = 0; i < 1000 && manager.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(manager.isEnabled());
        return manager;
    }

    private static boolean isJpeg(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    @Test
    public void twoChosenJpegsComeOutSmallerRecordedAndSummedUp() throws Exception {
        PreferenceStore.setDeleteSrcFile(app, false);
        File beach = MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        File park = MediaFiles.jpeg(new File(camera, "park.jpg"), 700, 800);

        RemoteServiceWrapper manager = saveFromMainScreen(app);

        for (File source : new File[]{beach, park}) {
            String name = source.getName().replace(".jpg", "_GOMSaver.jpg");
            File output = new File(StoragePaths.imageDir, name);
            assertTrue(name, output.isFile() && isJpeg(output));
            assertTrue(output.length() < source.length());
            assertTrue(source.exists());
            assertTrue(MediaDatabase.hasEntry(app, source.getPath()) && MediaDatabase.hasEntry(app, output.getPath()));
        }
        assertEquals(2, manager.getIndex());
        assertEquals(0, manager.getCount());
        assertEquals(100, manager.getSize());

        WorkingActivity working = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        assertEquals("2", ((TextView) working.findViewById(R.id.tv_success_count)).getText().toString());
        assertEquals("0", ((TextView) working.findViewById(R.id.tv_fail_count)).getText().toString());
        assertEquals(StoragePaths.imageDir, ((TextView) working.findViewById(R.id.tv_save_path)).getText().toString());
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(10));
    }
}
