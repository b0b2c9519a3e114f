/*
 * Checks the main screen's media scan under Robolectric against a stub media store filled with
 * generated camera files. scan stores the file type, builds MainActivity and polls until the
 * loader has delivered items of that type; GoogleDriveTest reuses scan and waitForScan. The tests
 * then read the adapter's kept and selected items, the summed original and expected sizes and
 * their texts, the toggle to the image tab, the skipping of files recorded as already saved or
 * oversized, the one-touch selection limit and the promotion dialog's buttons.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.db.DatabaseHelper;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.dialog.AdDialogFragment;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;
import com.cyrono.gomsaver.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Job 4: the main screen scans the media store, filters and preselects, and shows the saving. */
@RunWith(RobolectricTestRunner.class)
public class MainScanTest {

    /**
     * Decimal megabyte, 1,000,000 bytes, not 1,048,576.
     */
    private static final long MB = 1_000_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private File camera;

    @Before
    public void setUp() throws Exception {
        MediaFiles.freshStorage();
        MediaStoreProvider.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    static MainActivity scan(Application app, int fileType) throws InterruptedException {
        // Stored before the activity is built so its first scan loads this media type.
        PreferenceStore.setFileType(app, fileType);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScan(main, fileType);
        return main;
    }

    /** Lets the loader's background query deliver rows of that media type (at most 10 s). */
    static void waitForScan(MainActivity main, int fileType) throws InterruptedException {
        // Up to 500 tries 20 ms apart; it stops once the first item has the wanted type, and
        // returns quietly on timeout so the callers' assertions fail instead.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (main.getAdapter().getItemCount() > 0 && main.getAdapter().getItem(0).mediaType == fileType) {
                break;
            }
            Thread.sleep(20);
        }
        // One more idle delivers anything posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void scanKeepsWhatCanShrinkSumsItAndTogglesToImages() throws Exception {
        // 1280x720 for 10 s expects 10,400,000 bytes at the default quality; 640x360 for 5 s 1,360,000
        MediaFiles.mp4(new File(camera, "trip.mp4"), 1280, 720, 10_000, 20 * MB);
        MediaFiles.mp4(new File(camera, "cat.mp4"), 640, 360, 5_000, 3 * MB);
        // Compared with trip.mp4, still.mp4 has zero duration, tiny.mp4 is 320x240,
        // MediaKeeper_clip.mp4 has that name prefix and lean.mp4 at 11 MB is close to its
        // 10,400,000 expected bytes; the test expects only trip.mp4 and cat.mp4 to be selected.
        MediaFiles.mp4(new File(camera, "still.mp4"), 1280, 720, 0, 20 * MB);
        MediaFiles.mp4(new File(camera, "tiny.mp4"), 320, 240, 10_000, 20 * MB);
        MediaFiles.mp4(new File(camera, "MediaKeeper_clip.mp4"), 1280, 720, 10_000, 20 * MB);
        MediaFiles.mp4(new File(camera, "lean.mp4"), 1280, 720, 10_000, 11 * MB);
        MediaFiles.jpeg(new File(camera, "beach.jpg"), 1400, 1000);
        MediaFiles.jpeg(new File(camera, "thumb.jpg"), 400, 300);
        // Writes a PNG copy of beach.jpg; the image tab later selects only beach.jpg.
        ImageIO.write(ImageIO.read(new File(camera, "beach.jpg")), "png", new File(camera, "beach.png"));

        MainActivity main = scan(app, 0);
        long expected = 10_400_000 + 1_360_000;
        assertEquals(2, main.getAdapter().getSelectedCount());
        // 20 MB from trip.mp4 plus 3 MB from cat.mp4.
        assertEquals(23 * MB, main.getAdapter().getSelectedSize());
        assertEquals(expected, main.getAdapter().getSelectedExpectedSize());
        assertEquals(app.getString(R.string.description_string_file_count, 2), text(main, R.id.tv_file_count));
        assertEquals(AppUtils.formatFileSize(23 * MB, false), text(main, R.id.tv_total_size));
        assertEquals(AppUtils.formatFileSize(expected, false), text(main, R.id.tv_expected_total_size));
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        // a saving under 100 MiB on the video tab points to the media list
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_more).getVisibility());

        // the toggle switches to the image tab once the donut's animation has ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.btn_toggle_file_type).performClick();
        waitForScan(main, 1);
        assertEquals(1, PreferenceStore.getFileType(app));
        File beach = new File(camera, "beach.jpg");
        assertEquals(1, main.getAdapter().getSelectedCount());
        assertEquals(beach.length(), main.getAdapter().getSelectedSize());
        // The expected image size is half the file's length, truncated; a 301,235-byte file gives
        // 150,617.
        assertEquals((long) (beach.length() * 0.5), main.getAdapter().getSelectedExpectedSize());
        assertEquals(View.GONE, main.findViewById(R.id.tv_more).getVisibility());
    }

    @Test
    public void recordedAndOversizedFilesAreSkippedAndSelectionStopsAtTheOneTouchCount() throws Exception {
        // Caps preselection at two items.
        PreferenceStore.setOneTouchSaveCount(app, 2);
        for (int i = 1; i <= 3; i++) {
            MediaFiles.mp4(new File(camera, "clip" + i + ".mp4"), 1280, 720, 10_000, 20 * MB);
        }
        // 1100 MiB is 1,153,433,600 bytes; the test expects this file to be left out of the list.
        MediaFiles.mp4(new File(camera, "huge.mp4"), 1280, 720, 10_000, 1100L * 1024 * 1024);
        File saved = MediaFiles.mp4(new File(camera, "saved.mp4"), 1280, 720, 10_000, 20 * MB);
        File output = MediaFiles.mp4(new File(StoragePaths.videoDir, "saved_GOMSaver.mp4"), 1280, 720, 10_000, 20 * MB);
        ContentValues record = new ContentValues();
        record.put(DatabaseHelper.F_SRC_DATA, saved.getAbsolutePath());
        record.put(DatabaseHelper.F_DES_DATA, output.getAbsolutePath());
        // Records saved.mp4 as the source of an existing output, so the test expects it skipped by
        // the scan.
        MediaDatabase.saveOrUpdate(app, record);

        MainActivity main = scan(app, 0);
        // Only clip1 to clip3 remain, and just two of them are selected because of the one-touch
        // count.
        assertEquals(3, main.getAdapter().getItemCount());
        assertEquals(2, main.getAdapter().getSelectedCount());
        for (int i = 0; i < main.getAdapter().getItemCount(); i++) {
            assertTrue(main.getAdapter().getItem(i).path.contains("clip"));
        }
    }

    @Test
    public void promotionDialogStaysHiddenAfterItsDateAndItsButtonsWorkWhenShown() throws Exception {
        MediaFiles.mp4(new File(camera, "trip.mp4"), 1280, 720, 10_000, 20 * MB);
        MainActivity main = scan(app, 0);
        // After the scan no promotion dialog is shown under this tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("GOMMIX_AD_DIALOG_FRAGMENT_TAG"));

        AdDialogFragment dialog = new AdDialogFragment();
        boolean[] clicked = new boolean[2];
        dialog.setLeftClickListener(v -> clicked[0] = true);
        dialog.setRightClickListener(v -> clicked[1] = true);
        // Shown directly so its buttons can be tested apart from whether the main screen shows it.
        dialog.show(main.getSupportFragmentManager(), "ad");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(clicked[1]);
        // no left label given: that button is hidden
        assertFalse(dialog.getDialog().findViewById(R.id.btn_left).isShown());
        android.view.ViewGroup content = dialog.getDialog().findViewById(R.id.contentLayout);
        // The last child of the content layout opens an ACTION_VIEW intent with the promotion
        // link.
        content.getChildAt(content.getChildCount() - 1).performClick();
        Intent promotion = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, promotion.getAction());
        assertTrue(promotion.getDataString().startsWith("https://promo.example/"));
    }
}
