/*
 * Robolectric tests for the settings screen. Each test opens a row's DialogFragment by tapping the
 * row and looking the fragment up by its tag, changes a NumberPicker or RadioGroup choice, and
 * confirms with the right button. It then checks the value in PreferenceStore and the row's
 * summary text. For some settings it also checks what other parts of the app do with the value:
 * the main screen's rescan and preselection, the CursorLoader sort order, and the reminder job in
 * JobScheduler.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.content.CursorLoader;

import com.cyrono.encodinglibrary.resolution.ResolutionSize;
import com.cyrono.encodinglibrary.resolution.ResolutionTier;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.dialog.FileCountDialog;
import com.cyrono.gomsaver.dialog.RadioButtonDialogFragment;
import com.cyrono.gomsaver.dialog.ResolutionDialogFragment;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 9: each settings choice is made in its dialog, stored at once and read by the jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs 100 rounds of looper idling plus a 20 ms sleep, about two seconds in all, so background
     * scan and loader threads can post their results; idling alone would not wait for those
     * threads.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Taps a settings row and returns the dialog it shows. */
    private static DialogFragment open(SettingActivity settings, int row, String tag) {
        settings.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Options are matched by their visible text, so callers pass string resources. Children that
     * are not RadioButtons, such as the resolution dialog's ratio heading, are skipped. A missing
     * label fails the test with that label named.
     */
    private static RadioButton option(DialogFragment dialog, String text) {
        RadioGroup group = dialog.requireView().findViewById(R.id.radiogroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton && ((RadioButton) child).getText().toString().equals(text)) {
                return (RadioButton) child;
            }
        }
        throw new AssertionError("no option " + text);
    }

    /**
     * The right button confirms; the left one cancels. Idling lets the dialog's listener store the
     * value and refresh the row before the caller asserts.
     */
    private static void confirm(DialogFragment dialog) {
        dialog.requireView().findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choicesMadeInTheDialogsReachTheMainScreenAndTheReminder() throws Exception {
        MediaStoreProvider.register();
        // One photo plus 100 copies made by Files.copy gives 101 images, all the same size, which
        // is one more than the smallest one-touch count.
        File camera = new File(MediaFiles.freshStorage(), "DCIM/Camera");
        File first = MediaFiles.jpeg(new File(camera, "photo0.jpg"), 1200, 1000);
        for (int i = 1; i <= 100; i++) {
            Files.copy(first.toPath(), new File(camera, "photo" + i + ".jpg").toPath());
        }
        // Only read permission is granted, because this test scans but never saves.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceStore.setFileType(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Before any setting changes, all 101 photos start out selected.
        assertEquals(101, main.getAdapter().getSelectedCount());

        main.findViewById(R.id.btn_setting).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request).setup().get();

        DialogFragment count = open(settings, R.id.lin_one_touch_save_file_count_image, FileCountDialog.oneTouchCountImageKey);
        ((NumberPicker) count.requireView().findViewById(R.id.number_picker)).setValue(0);
        confirm(count);
        assertEquals(100, PreferenceStore.getOneTouchSaveCountImage(app));
        assertEquals("100 files", text(settings, R.id.tv_one_touch_save_file_count_image));

        DialogFragment sort = open(settings, R.id.lin_sort, RadioButtonDialogFragment.TAG_SORT_BY);
        option(sort, app.getString(R.string.string_sort_by_size_desc)).performClick();
        confirm(sort);
        assertEquals(app.getString(R.string.string_sort_by_size_desc), text(settings, R.id.tv_sort_by));

        // back on the main screen the scan reruns: at most the one-touch count is preselected,
        // in the chosen order
        settings.findViewById(R.id.btn_back).performClick();
        // Leaving settings through the back button reports RESULT_OK; that result is then replayed
        // into the main screen under the same request intent.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        settle();
        // All 101 photos are listed, but only the one-touch count of 100 is preselected.
        assertEquals(101, main.getAdapter().getItemCount());
        assertEquals(100, main.getAdapter().getSelectedCount());
        assertEquals("_size COLLATE UNICODE DESC",
                ((CursorLoader) (Object) main.getSupportLoaderManager().getLoader(1)).getSortOrder());

        // the notification mode schedules or cancels the new-picture reminder
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        DialogFragment notification = open(settings, R.id.lin_notification, RadioButtonDialogFragment.TAG_NOTIFICATION);
        option(notification, app.getString(R.string.string_notification_option_none)).performClick();
        confirm(notification);
        // The "none" option is stored as 3, turns the new-picture flag off and leaves no pending
        // job with id 1.
        assertEquals(3, PreferenceStore.getCameraNotification(app));
        assertFalse(PreferenceStore.getShowNewPictureNotification(app));
        assertNull(jobs.getPendingJob(1));
        notification = open(settings, R.id.lin_notification, RadioButtonDialogFragment.TAG_NOTIFICATION);
        option(notification, app.getString(R.string.string_notification_option_always)).performClick();
        confirm(notification);
        assertTrue(PreferenceStore.getShowNewPictureNotification(app));
        // The "always" option turns the flag on and schedules the reminder as job 1.
        assertEquals(1, jobs.getPendingJob(1).getId());
    }

    @Test
    public void fileCountStepsDependOnTheFileType() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // videos: 1 to 10, the stored 5 preselected; cancel keeps it, OK stores the chosen step
        DialogFragment videos = open(settings, R.id.lin_one_touch_save_file_count, FileCountDialog.oneTouchCountKey);
        NumberPicker picker = videos.requireView().findViewById(R.id.number_picker);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), Arrays.asList(picker.getDisplayedValues()));
        // The picker holds indices, not counts: index 4 shows "5", so the value shown is the index
        // plus one.
        assertEquals(4, picker.getValue());
        picker.setValue(9);
        // Cancelling after moving to index 9 must leave the stored count unchanged.
        videos.requireView().findViewById(R.id.btn_left).performClick();
        assertEquals(5, PreferenceStore.getOneTouchSaveCount(settings));
        videos = open(settings, R.id.lin_one_touch_save_file_count, FileCountDialog.oneTouchCountKey);
        ((NumberPicker) videos.requireView().findViewById(R.id.number_picker)).setValue(9);
        // Index 9 is confirmed and stored as 10, and the row's text follows.
        confirm(videos);
        assertEquals(10, PreferenceStore.getOneTouchSaveCount(settings));
        assertEquals("10 files", text(settings, R.id.tv_one_touch_save_file_count));

        // images: 100 to 500 in hundreds, the stored 300 preselected
        DialogFragment images = open(settings, R.id.lin_one_touch_save_file_count_image, FileCountDialog.oneTouchCountImageKey);
        picker = images.requireView().findViewById(R.id.number_picker);
        assertEquals(Arrays.asList("100", "200", "300", "400", "500"), Arrays.asList(picker.getDisplayedValues()));
        // Index 2 shows "300"; confirming index 4 below stores 500.
        assertEquals(2, picker.getValue());
        picker.setValue(4);
        confirm(images);
        assertEquals(500, PreferenceStore.getOneTouchSaveCountImage(settings));
        // The image count is stored apart from the video count, so the earlier 10 is untouched.
        assertEquals(10, PreferenceStore.getOneTouchSaveCount(settings));
    }

    @Test
    public void resolutionChoiceIsMatchedAgainstTheStoredTiers() {
        // The tiers are stored as Gson JSON of an array: a 16:9 tier with 1920x1080 as largest and
        // 1280x720 as middle, then an ETC tier with no sizes set.
        ResolutionTier wide = new ResolutionTier(ResolutionTier.LEVEL_16_9);
        wide.largest = new ResolutionSize(1920, 1080);
        wide.middle = new ResolutionSize(1280, 720);
        PreferenceStore.setAvailableResolution(app, new Gson().toJson(new ResolutionTier[]{wide, new ResolutionTier(ResolutionTier.LEVEL_ETC)}));
        PreferenceStore.setValueResolution(app, "1280x720");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A stored plain size is shown as it stands.
        assertEquals("1280x720", text(settings, R.id.tv_video_resolution));

        DialogFragment dialog = open(settings, R.id.lin_video_resolution, ResolutionDialogFragment.TAG);
        RadioGroup group = dialog.requireView().findViewById(R.id.radiogroup);
        // The group holds six children, and the first is the 16:9 heading rather than a choice.
        assertEquals(6, group.getChildCount());
        assertEquals(app.getString(R.string.string_resolution_ratio_16_to_9), ((TextView) group.getChildAt(0)).getText().toString());
        // Exactly the option whose text equals the stored value starts checked.
        assertTrue(option(dialog, "1280x720").isChecked());
        assertFalse(option(dialog, "1920x1080").isChecked());

        // AUTO and MAINTAIN are stored as tokens and shown by their labels
        String maintain = app.getString(R.string.string_resolution_etc_maintain);
        option(dialog, maintain).performClick();
        confirm(dialog);
        assertEquals("MAINTAIN", PreferenceStore.getValueResolution(app));
        assertEquals(maintain, text(settings, R.id.tv_video_resolution));
        dialog = open(settings, R.id.lin_video_resolution, ResolutionDialogFragment.TAG);
        assertTrue(option(dialog, maintain).isChecked());
        assertFalse(option(dialog, "1280x720").isChecked());
        // After MAINTAIN, picking a size stores the size text itself rather than a token.
        option(dialog, "1920x1080").performClick();
        confirm(dialog);
        assertEquals("1920x1080", PreferenceStore.getValueResolution(app));
    }

    @Test
    public void helpButtonPrefersTheEventLinkThenTheHelpVideo() {
        // no link: no help button
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With neither a help video nor an event link stored, the button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.btn_help_video).getVisibility());

        // both links: the event link opens in the browser
        PreferenceStore.setHelpVideoUrl(app, "https://www.youtube.com/watch?v=abc");
        PreferenceStore.setEventWebLink(app, "https://example.org/event");
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_help_video).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // When both links are stored, the event link wins and opens as a plain ACTION_VIEW.
        assertEquals("https://example.org/event", opened.getDataString());

        // the help video alone: its video id goes to the video app
        PreferenceStore.setEventWebLink(app, "");
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_help_video).performClick();
        // The id after "v=" in the help video's URL is sent under the vnd.youtube scheme.
        assertEquals("vnd.youtube:abc", shadowOf(settings).getNextStartedActivity().getDataString());

        // offline: a warning and nothing opens
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.btn_help_video).performClick();
        // Offline, nothing opens and a toast with the network-disabled message is shown instead.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_string_network_disable), ShadowToast.getTextOfLatestToast());
    }
}
