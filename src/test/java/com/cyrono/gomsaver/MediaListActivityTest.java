/*
 * Drives the media list screen and the event screen inside Robolectric against real files written
 * under the shared storage folder. Each test writes JPEGs or MP4s into DCIM/Camera, opens an
 * activity, and lets the main looper and background threads run through settle. It then taps views
 * and checks the adapter, the text views, started intents, toasts and stored preferences. setUp
 * runs before every test: it empties the storage folder, registers the stub media store provider
 * and grants storage permissions, and a test that needs them denied revokes them itself. Service
 * binding and free space are faked inside the tests that need them.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.data.MediaAdapter;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.db.DataContract;
import com.cyrono.gomsaver.db.DatabaseHelper;
import com.cyrono.gomsaver.service.EncodingService;
import com.cyrono.gomsaver.service.IEncodingService;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;
import com.cyrono.gomsaver.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/** Jobs 8 and 13: the media list (select, filter, preview, save) and the event screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File camera;

    @Before
    public void setUp() throws Exception {
        // Empties the one storage folder shared across tests, so files left by an earlier test are
        // not scanned here.
        File root = MediaFiles.freshStorage();
        MediaStoreProvider.register();
        // Granted up front because, without them, the list asks for them through the permission
        // screen and stays empty, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DCIM/Camera under the fresh root is where the helpers below write the files the list
        // scans.
        camera = new File(root, "DCIM/Camera");
    }

    /**
     * A 1920x1080, 20 000 ms MP4 padded to the given byte length; that length is the size the list
     * reads and sums.
     */
    private File video(String name, long length) throws Exception {
        return MediaFiles.mp4(new File(camera, name), 1920, 1080, 20000, length);
    }

    /**
     * A fixed 20 000 000-byte, 1280x720, 10 s MP4, so a test mixing it with video(...) gets two
     * items of different sizes.
     */
    private File smallVideo(String name) throws Exception {
        return MediaFiles.mp4(new File(camera, name), 1280, 720, 10000, 20_000_000L);
    }

    private MediaListActivity openList(Intent intent) throws Exception {
        // setup() runs create, start and resume, but the list's content arrives only after settle,
        // so the adapter must not be read straight after buildActivity.
        MediaListActivity list = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        settle();
        return list;
    }

    /** Lets the loader's background query, the service binding and the layout passes run. */
    private static void settle() throws InterruptedException {
        // Each pass advances the paused main looper by 100 ms and then sleeps 50 ms of real time,
        // so threads outside the looper can finish and post back; 20 passes give 2 s of looper
        // time and about 1 s of wall time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Relies on a settled layout: a view holder for the position exists only once that row has
     * been bound.
     */
    private static View row(MediaListActivity list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(MediaListActivity list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsScannedVideosAndTapsToggleSelectionAndTotals() throws Exception {
        video("a.mp4", 50_000_000L);
        smallVideo("b.mp4");
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        MediaAdapter adapter = list.getAdapter();

        // Both items count as selected as soon as the list opens, without any tap.
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, adapter.getSelectedCount());
        // 50 000 000 plus 20 000 000 bytes make 70 000 000, which is 66.8 in units of 1 048 576
        // bytes, the figure the description must begin with.
        assertTrue(text(list, R.id.tv_description).startsWith("2 files selected: 66.8MB now"));
        assertEquals(AppUtils.getFileName(adapter.getItem(0).path), ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());

        // A tap on the row, not on its checkbox, toggles the item; row 0 goes from selected to
        // unselected.
        row(list, 0).performClick();
        settle();
        // After the tap only item 1 stays selected, so the totals below come from it alone.
        MediaItem kept = adapter.getItem(1);
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.checkbox)).isChecked());
        assertEquals(1, adapter.getSelectedCount());
        assertEquals(AppUtils.formatFileSize(kept.size, false), text(list, R.id.tv_total_size));
        // The float button shows what saving would free: the source size minus its expected size
        // after saving.
        assertEquals(AppUtils.formatFileSize(kept.size - kept.expectedSize, false), text(list, R.id.tv_float_btn));

        // Deselecting the last selected item hides the save button and shows the empty-selection
        // description in place of the totals.
        row(list, 1).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.rel_float_btn).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.lin_description_empty).getVisibility());
    }

    @Test
    public void storageGrantedOnThePermissionScreenFillsTheList() throws Exception {
        video("a.mp4", 50_000_000L);
        // Revoked before the list opens, so the list starts the permission screen instead of
        // loading.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        Intent request = shadowOf(list).getNextStartedActivity();
        assertEquals(100, request.getIntExtra("key.request.code", -1));
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions are granted before the result arrives, so on RESULT_OK the list reloads and
        // the file appears.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void filterHidesSavedItemsAndIsKeptForTheNextList() throws Exception {
        File saved = video("a.mp4", 50_000_000L);
        smallVideo("b.mp4");
        // An output under GOMSaver on external storage, recorded below as the saved copy of a.mp4;
        // the list must leave it out even though it is a video file.
        File output = MediaFiles.mp4(new File(Environment.getExternalStorageDirectory(), "GOMSaver/a.mp4"), 1280, 720, 20000, 9_000_000L);
        ContentValues record = new ContentValues();
        record.put(DatabaseHelper.F_SRC_DATA, saved.getAbsolutePath());
        record.put(DatabaseHelper.F_DES_DATA, output.getAbsolutePath());
        // The record links the source and output paths through the app's content provider; the
        // list uses it to mark a.mp4 as saved.
        app.getContentResolver().insert(DataContract.encodedDataUri, record);

        // the saved source is listed, marked and not preselected; its output is not listed
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        MediaAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Row order is not assumed here; the saved row is found by its path.
        int savedRow = adapter.getItem(0).path.equals(saved.getAbsolutePath()) ? 0 : 1;
        assertFalse(adapter.getItem(savedRow).selected);
        assertEquals(View.VISIBLE, row(list, savedRow).findViewById(R.id.rel_saved).getVisibility());

        list.findViewById(R.id.btn_filter).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bottom_sheet_dim).getVisibility());
        RecyclerView filters = list.findViewById(R.id.bottom_recyclerview);
        settle();
        // The filter entry at position 1 hides saved items; choosing it closes the sheet and
        // leaves only b.mp4.
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, adapter.getItemCount());
        assertEquals(AppUtils.getFileName(adapter.getItem(0).path), "b.mp4");
        // The choice is stored as filter value 1, and the check on the next list relies on it.
        assertEquals(1, PreferenceStore.getMediaListFilter(app));
        assertEquals(View.GONE, list.findViewById(R.id.bottom_sheet_dim).getVisibility());

        // A second list in the same process reads the stored filter and starts with only b.mp4.
        assertEquals(1, openList(new Intent(app, MediaListActivity.class)).getAdapter().getItemCount());
    }

    @Test
    public void previewButtonOpensThePreviewOfThatImage() throws Exception {
        MediaFiles.jpeg(new File(camera, "a.jpg"), 1600, 1200);
        // File type 1 makes the list show images instead of videos, so only a.jpg is listed.
        PreferenceStore.setFileType(app, 1);
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        assertEquals(1, list.getAdapter().getItemCount());

        // The preview button inside the row opens PreviewActivity with the item's path and leaves
        // its selection alone, as the count check below shows.
        row(list, 0).findViewById(R.id.btn_preview).performClick();
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(list.getAdapter().getItem(0).path, preview.getStringExtra("key.data.path.preview.activity"));
        assertEquals(1, list.getAdapter().getSelectedCount());

        // Built from the captured intent because Robolectric only records started activities and
        // does not launch them.
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        // Glide decodes on its own threads
        for (int i = 0; i < 50 && ((ImageView) screen.findViewById(R.id.preview_image)).getDrawable() == null; i++) {
            // Up to 50 settles, about 50 s of wall time at most, until the decoded drawable is
            // set.
            settle();
        }
        assertNotNull(((ImageView) screen.findViewById(R.id.preview_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.preview_image).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.preview_video).getVisibility());
        screen.findViewById(R.id.preview_close_button).performClick();
        assertTrue(screen.isFinishing());

        // A 1000-byte MP4 (its header plus a short mdat) is enough for the preview to pick its
        // video view over the image view.
        Intent movie = new Intent(app, PreviewActivity.class).putExtra("key.data.path.preview.activity", video("b.mp4", 1000).getPath());
        screen = Robolectric.buildActivity(PreviewActivity.class, movie).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.preview_video).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.preview_image).getVisibility());
    }

    /** The encoding service as the list sees it through its binder: it records what it is given. */
    private static class RecordingService extends IEncodingService.EncodingServiceStub {
        /**
         * Only saveItems records anything; every other call returns a fixed neutral value, so the
         * list can poll the binder without effect.
         */
        List<MediaItem> items;
        boolean deleteSource;

        @Override public void saveItems(List<MediaItem> items, boolean deleteSource) {
            this.items = items;
            this.deleteSource = deleteSource;
        }
        @Override public void cancel() {}
        @Override public int getProgressPercent() { return 0; }
        @Override public List<MediaItem> getItems() { return items; }
        @Override public int getUnsavedCount() { return 0; }
        @Override public String getFileName() { return ""; }
        @Override public int getSavedCount() { return 0; }
        @Override public String getStatusMessage() { return ""; }
        @Override public boolean isRunning() { return false; }
        @Override public void clearNotifications() {}
    }

    @Test
    public void savingHandsTheSelectionToTheServiceAndOpensTheWorkingScreen() throws Exception {
        // ShadowStatFs blocks are 4096 bytes, so 2<<20 available blocks give 8 GiB, more than
        // either selection here.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 2 << 20, 2 << 20);
        RecordingService service = new RecordingService();
        // Any bind to EncodingService now receives this recording stub, so the list's save path is
        // observed without encoding anything.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EncodingService.class), service);
        video("a.mp4", 50_000_000L);
        smallVideo("b.mp4");
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        // Deselects row 0, so only item 1 should reach the service.
        row(list, 0).performClick();
        settle();

        list.findViewById(R.id.rel_float_btn).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("GDialogFragment_DeleteSrcFile");
        // btn_left in the delete-source dialog is the choice that hands deleteSource false to the
        // service, as asserted below.
        dialog.getDialog().findViewById(R.id.btn_left).performClick();
        settle();

        assertEquals(1, service.items.size());
        assertEquals(list.getAdapter().getItem(1).path, service.items.get(0).path);
        assertFalse(service.deleteSource);
        // After the hand-off the list starts WorkingActivity and finishes itself.
        assertEquals(WorkingActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void savingNeedsRoomForTheLargestSelectedItem() throws Exception {
        video("a.mp4", 50_000_000L);
        smallVideo("b.mp4");
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        // expectedSize is the adapter's estimate of each item's size after saving; small and large
        // just order the two estimates.
        long small = Math.min(list.getAdapter().getItem(0).expectedSize, list.getAdapter().getItem(1).expectedSize);
        long large = Math.max(list.getAdapter().getItem(0).expectedSize, list.getAdapter().getItem(1).expectedSize);
        // room for twice the smaller item's expected size, not for twice the larger one's
        int blocks = (int) ((small + large) / 4096);
        // blocks * 4096 is small + large rounded down to a block: for example, small 10 MB and
        // large 30 MB give 40 MB free, below the 60 MB of twice the larger item.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);

        list.findViewById(R.id.rel_float_btn).performClick();
        // The refusal is only a toast; no delete-source dialog is shown.
        assertEquals(app.getString(R.string.general_string_not_available_memory), ShadowToast.getTextOfLatestToast());
        assertNull(list.getSupportFragmentManager().findFragmentByTag("GDialogFragment_DeleteSrcFile"));
    }

    @Test
    public void emptySelectionOnlyToasts() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 2 << 20, 2 << 20);
        video("a.mp4", 50_000_000L);
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        // Deselecting the only row leaves an empty selection, yet the save button still opens the
        // dialog.
        row(list, 0).performClick();

        list.findViewById(R.id.rel_float_btn).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("GDialogFragment_DeleteSrcFile");
        // The empty selection is caught after btn_right in the dialog: a toast, no started screen,
        // and the list stays open.
        dialog.getDialog().findViewById(R.id.btn_right).performClick();
        settle();
        assertEquals(app.getString(R.string.string_top_description_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());
    }

    @Test
    public void preselectionSkipsSourcesOver1GiBAndContinuesFromTheCurrentCount() throws Exception {
        // With a one-touch save count of 1, preselection stops after one item.
        PreferenceStore.setOneTouchSaveCount(app, 1);
        File large = video("large.mp4", 1_200_000_000L);
        File first = video("first.mp4", 50_000_000L);
        // Backdated by 60 s so large.mp4 sorts first; in these checks the list is ordered oldest
        // first.
        large.setLastModified(first.lastModified() - 60_000);
        MediaListActivity list = openList(new Intent(app, MediaListActivity.class));
        MediaAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(large.getAbsolutePath(), adapter.getItem(0).path);
        // 1 200 000 000 bytes exceed 1 GiB (1 073 741 824), so the older large file is skipped and
        // first.mp4 takes the single preselection slot.
        assertFalse(adapter.getItem(0).selected);
        assertTrue(adapter.getItem(1).selected);

        // a new, older video appears: the limit is already reached by the current selection
        File older = video("older.mp4", 30_000_000L);
        // 30 s before first.mp4 but after large.mp4, so it lands at position 1.
        older.setLastModified(first.lastModified() - 30_000);
        // Notifying the video content URI makes the open list reload without being reopened, and
        // the same adapter is checked afterwards.
        app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        settle();
        assertEquals(3, adapter.getItemCount());
        assertEquals(older.getAbsolutePath(), adapter.getItem(1).path);
        // The reload keeps first.mp4 selected and counts it toward the limit, so the new item is
        // not preselected.
        assertFalse(adapter.getItem(1).selected);
        assertTrue(adapter.getItem(2).selected);
        assertEquals(1, adapter.getSelectedCount());
    }

    @Test
    public void eventScreenOpensTheListForTheChosenTypeAndCloses() throws Exception {
        MediaFiles.jpeg(new File(camera, "a.jpg"), 1600, 1200);
        video("b.mp4", 50_000_000L);
        // One JPEG and one MP4 exist before the event screen opens, so the list it launches can be
        // checked for type.
        EventActivity event = Robolectric.buildActivity(EventActivity.class).setup().get();
        String reward = ((TextView) event.findViewById(R.id.tv_reward_contents)).getText().toString();
        assertTrue(reward.startsWith("Free up space today!"));
        // The reward text is rendered from markup, so the raw bold tag must not appear.
        assertFalse(reward.contains("<b>"));

        event.findViewById(R.id.btn_image_list).performClick();
        Intent opened = shadowOf(event).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), opened.getComponent().getClassName());
        // btn_image_list sends media type 1 and closes the event screen.
        assertEquals(1, opened.getIntExtra("key.media.type", -1));
        assertTrue(event.isFinishing());

        MediaListActivity list = openList(opened);
        // Opening the list with that extra also stores file type 1 in preferences, and the list
        // shows only the JPEG.
        assertEquals(1, PreferenceStore.getFileType(app));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("a.jpg", AppUtils.getFileName(list.getAdapter().getItem(0).path));

        event = Robolectric.buildActivity(EventActivity.class).setup().get();
        event.findViewById(R.id.btn_video_list).performClick();
        // btn_video_list sends media type 0.
        assertEquals(0, shadowOf(event).getNextStartedActivity().getIntExtra("key.media.type", -1));

        event = Robolectric.buildActivity(EventActivity.class).setup().get();
        // The close button finishes the screen without starting anything.
        event.findViewById(R.id.iv_close).performClick();
        assertNull(shadowOf(event).getNextStartedActivity());
        assertTrue(event.isFinishing());
    }
}
