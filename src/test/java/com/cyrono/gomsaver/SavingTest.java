/*
 * Runs the whole save path end to end with native graphics. Real JPEGs are written to DCIM/Camera,
 * MainScanTest.scan opens the main screen on the image tab, and start plus the delete-source
 * dialog hand the selection to the encoding service hosted by ServiceHost. The tests then poll the
 * main looper until the service stops, and check output files in StoragePaths.imageDir, database
 * records, counts and error codes from the service wrapper, the summary and detail screens, share
 * intents, cancellation and the rate prompt. Each test relies on setUp for fresh storage, granted
 * permissions and 8 GiB of reported free space.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.app.NotificationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.db.DataContract;
import com.cyrono.gomsaver.db.DatabaseHelper;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.dialog.RateDialogFragment;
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
import org.robolectric.shadows.ShadowToast;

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
        // Fresh storage comes first, so the scan in each test sees only the files that test
        // writes.
        camera = new File(MediaFiles.freshStorage(), "DCIM/Camera");
        MediaStoreProvider.register();
        // Hosts the encoding service, so binding from the app reaches it inside the test.
        ServiceHost.encodingService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 2<<20 available blocks of 4096 bytes are 8 GiB, so the free-space check before saving
        // passes unless a test lowers it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 2 << 20, 2 << 20);
    }

    /**
     * Presses start on the main screen's image tab and goes on in the delete-source dialog without
     * a backup (skip when deleting, confirm when not), then waits for the service to finish.
     */
    static RemoteServiceWrapper saveFromMainScreen(Application app) throws Exception {
        // Scans with file type 1, the image list, then saves from the resulting main screen.
        return saveFromMainScreen(MainScanTest.scan(app, 1));
    }

    static RemoteServiceWrapper saveFromMainScreen(MainActivity main) throws Exception {
        Application app = main.getApplication();
        main.findViewById(R.id.btn_start).performClick();
        // Idling lets the start click show the delete-source dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("GDialogFragment_DeleteSrcFile");
        dialog.getDialog().findViewById(PreferenceStore.getDeleteSrcFile(app) ? R.id.btn_left : R.id.btn_right).performClick();
        Intent working = null;
        // Waits up to 500 rounds of 10 ms for WorkingActivity to be started, because the hand-off
        // to the service does not happen within the click.
        for (int i = 0; i < 500 && working == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            working = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(WorkingActivity.class.getName(), working.getComponent().getClassName());
        // The application's wrapper around the bound service supplies the progress and counts
        // checked by the callers.
        RemoteServiceWrapper manager = GApplication.getInstance().getWorkingManager();
        // Up to 1000 rounds of 10 ms, about 10 s, for the service to finish; idling each round
        // lets its posted updates reach the main thread.
        for (int i = 0; i < 1000 && manager.isRunning(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(manager.isRunning());
        return manager;
    }

    private static boolean isJpeg(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker; the two bytes show the output is a JPEG
            // and not another format.
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    @Test
    public void twoChosenJpegsComeOutSmallerRecordedAndSummedUp() throws Exception {
        // With delete-source off, the originals must remain after saving.
        PreferenceStore.setDeleteSrcFile(app, false);
        File beach = MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        File park = MediaFiles.jpeg(new File(camera, "park.jpg"), 700, 800);

        RemoteServiceWrapper manager = saveFromMainScreen(app);

        for (File source : new File[]{beach, park}) {
            // Outputs keep the source name with _GOMSaver before the extension: beach.jpg becomes
            // beach_GOMSaver.jpg.
            String name = source.getName().replace(".jpg", "_GOMSaver.jpg");
            File output = new File(StoragePaths.imageDir, name);
            assertTrue(name, output.isFile() && isJpeg(output));
            // The noisy 0.95-quality sources are large, so a smaller output shows the image was
            // re-encoded.
            assertTrue(output.length() < source.length());
            assertTrue(source.exists());
            // Both the source path and the output path must be recorded.
            assertTrue(MediaDatabase.hasEntry(app, source.getPath()) && MediaDatabase.hasEntry(app, output.getPath()));
        }
        assertEquals(2, manager.getSavedCount());
        assertEquals(0, manager.getUnsavedCount());
        // Two saved out of two gives 100 percent progress.
        assertEquals(100, manager.getProgressPercent());

        WorkingActivity working = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        assertEquals("2", ((TextView) working.findViewById(R.id.tv_success_count)).getText().toString());
        assertEquals("0", ((TextView) working.findViewById(R.id.tv_fail_count)).getText().toString());
        assertEquals(StoragePaths.imageDir, ((TextView) working.findViewById(R.id.tv_save_path)).getText().toString());
        // Notification id 10 is the completed notice; the cancel test checks that it is absent.
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(10));
    }

    private static Intent chosen(Application app) {
        // Shares go through a chooser, and the intent being shared is its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void workingScreensShareTheSummaryAndEachOutput() throws Exception {
        PreferenceStore.setDeleteSrcFile(app, false);
        MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        MediaFiles.jpeg(new File(camera, "park.jpg"), 700, 800);
        saveFromMainScreen(app);

        WorkingActivity working = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        working.findViewById(R.id.lin_share_screen).performClick();
        // The summary share is not started within the click, so this polls up to 200 rounds of 10
        // ms for the chooser.
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent summary = chosen(app);
        assertEquals("image/*", summary.getType());
        Uri image = summary.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cyrono.gomsaver.provider", image.getAuthority());
        // The summary is rendered to temp.png in the image folder and shared through the app's
        // file provider authority.
        assertTrue(new File(StoragePaths.imageDir, "temp.png").length() > 0);

        working.findViewById(R.id.btn_hide).performClick();
        // btn_hide starts the home screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        working.findViewById(R.id.btn_show_file).performClick();
        assertEquals(WorkingDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        WorkingDetailActivity detail = Robolectric.buildActivity(WorkingDetailActivity.class).setup().get();
        RecyclerView list = detail.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // Measured and laid out by hand at 720x1280, so the recycler creates child views for
        // getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.getChildAt(0).findViewById(R.id.btn_share).performClick();
        Intent share = chosen(app);
        assertEquals("image/jpeg", share.getType());
        // The per-item share URI resolves through the content resolver to a _data path inside the
        // image folder.
        try (Cursor row = app.getContentResolver().query(share.getParcelableExtra(Intent.EXTRA_STREAM), new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(StoragePaths.imageDir));
        }
    }

    @Test
    public void failuresKeepTheirCodeAndDeletionFollowsOnlySuccess() throws Exception {
        File beach = MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        File cliff = MediaFiles.jpeg(new File(camera, "cliff.jpg"), 900, 700);
        // a JPEG frame header (800x700) with no picture data after it
        File broken = new File(camera, "broken.jpg");
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(broken, "rw")) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xC0, 0, 17, 8, 2, (byte) 0xBC, 3, 0x20,
                    3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1});
            // Made as long as beach.jpg; what lies past the header is whatever setLength leaves
            // there.
            out.setLength(beach.length());
        }

        // Read before saving, since the run deletes the original.
        long beachSize = beach.length();
        MainActivity main = MainScanTest.scan(app, 1);
        RemoteServiceWrapper manager = saveFromMainScreen(main);
        // The delete-source preference is not set here, and the run is expected to delete the two
        // successful originals.
        assertFalse(beach.exists() || cliff.exists());
        // the record keeps the deleted original's size
        try (Cursor row = app.getContentResolver().query(DataContract.encodedDataUri, new String[]{DatabaseHelper.F_SRC_SIZE},
                DatabaseHelper.F_SRC_DATA + "=?", new String[]{beach.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(beachSize, row.getLong(0));
        }
        // The failed source is kept.
        assertTrue(broken.exists());
        // the open main screen no longer offers the deleted original
        for (int i = 0; i < 500 && main.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The open main screen reloads after the deletions; the loop above waits up to 500 rounds
        // of 20 ms for exactly one item.
        assertEquals(1, main.getAdapter().getItemCount());
        assertEquals(broken.getPath(), main.getAdapter().getItem(0).path);
        assertEquals(2, manager.getSavedCount());
        assertEquals(1, manager.getUnsavedCount());
        for (MediaItem item : manager.getItems()) {
            // Each item keeps its own code: NOT_SUPPORT_MEDIA_FILE for the broken file and NONE
            // for both successes.
            assertEquals(item.path.endsWith("broken.jpg") ? ErrorCode.NOT_SUPPORT_MEDIA_FILE.getCode() : ErrorCode.NONE.getCode(), item.errorCode);
        }
        // A failed item gets no database record.
        assertFalse(MediaDatabase.hasEntry(app, broken.getPath()));

        // without the space the selection needs, start only warns
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        // Only one available block (4096 bytes) is left, far below the remaining broken.jpg, so
        // after a fresh scan the start button only toasts.
        main = MainScanTest.scan(app, 1);
        main.findViewById(R.id.btn_start).performClick();
        assertEquals(app.getString(R.string.general_string_not_available_memory), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("GDialogFragment_DeleteSrcFile"));
    }

    @Test
    public void cancelDropsTheQueueWithoutTheCompletedNotice() throws Exception {
        PreferenceStore.setDeleteSrcFile(app, false);
        for (int i = 0; i < 3; i++) {
            MediaFiles.jpeg(new File(camera, "photo" + i + ".jpg"), 800, 700);
        }
        MainActivity main = MainScanTest.scan(app, 1);
        // Binds directly, bypassing the main screen's buttons, so saveItems and cancel can be
        // called back to back.
        GApplication.getInstance().bindEncodingService();
        shadowOf(Looper.getMainLooper()).idle();
        RemoteServiceWrapper manager = GApplication.getInstance().getWorkingManager();
        manager.saveItems(main.getAdapter().getSelectedItems(), false);
        // Cancels directly after queuing the three photos.
        manager.cancel();
        // About 1 s of polling for the service to wind down.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.getItems().isEmpty());
        assertFalse(manager.isRunning());
        // No completed notice (id 10) follows a cancel.
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10));
    }

    @Test
    public void theRatePromptFollowsASecondRunWithoutFailuresOnItsSchedule() throws Exception {
        PreferenceStore.setDeleteSrcFile(app, false);
        MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        saveFromMainScreen(app);

        // the first run without failures is only recorded
        WorkingActivity working = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        // The first run without failures only sets the first-perfect-success flag, and back closes
        // the screen.
        working.onBackPressed();
        assertTrue(PreferenceStore.isFirstPerfectSuccess(app));
        assertTrue(working.isFinishing());

        // the next one asks for a rating, then not again before three days
        working = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        // On the second such run, back shows RateDialogFragment instead of finishing.
        working.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        RateDialogFragment rate = (RateDialogFragment) working.getSupportFragmentManager().findFragmentByTag("RateDialogFragment");
        assertFalse(working.isFinishing());
        rate.getDialog().findViewById(R.id.btn_dialog_rate_later).performClick();
        // The stored time must lie more than 2 days ahead; the check allows slack below the
        // three-day wait.
        assertTrue(PreferenceStore.getRateThisAppTime(app) > System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
        assertFalse(PreferenceStore.shouldShowRateThisApp(app));
        // With the dialog dismissed and the prompt not due, back now finishes.
        working.onBackPressed();
        assertTrue(working.isFinishing());
    }
}
