/*
 * Exercises NewPictureJob, the job service that reacts to new media store rows, through its
 * trigger, its reminder notification and its schedule. Each test gets fresh external storage, a
 * registered media store stub and read-storage permission. Pictures are written as real JPEGs so
 * the stub gives them rows, and runJob hands the rows' URIs to the job as its content trigger. It
 * then waits for the threads the job spawned. The tests read the shadow notification manager and
 * the scheduler's pending job with id 1, which exists before any test schedules anything and is
 * cancelled when the notification setting is turned off.
 */
package com.cyrono.gomsaver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.widget.RadioGroup;

import com.cyrono.gomsaver.MainActivity;
import com.cyrono.gomsaver.MediaFiles;
import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.SettingActivity;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.db.DatabaseHelper;
import com.cyrono.gomsaver.receiver.CameraEventReceiver;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.dialog.RadioButtonDialogFragment;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 12: a new picture in the media store gives a reminder that opens the app; boot and settings keep the job's schedule. */
@RunWith(RobolectricTestRunner.class)
public class NewPictureJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Camera folder under the storage root that freshStorage returns, set anew before each test.
     */
    private File camera;

    @Before
    public void phone() throws Exception {
        camera = new File(MediaFiles.freshStorage(), "DCIM/Camera");
        MediaStoreProvider.register();
        // Granted before any job runs, so the tests observe the job with storage access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A picture the camera just wrote, as the media store's URI for its new row. */
    private Uri newPicture(File file) throws Exception {
        // A 64x48 JPEG; the media store stub is then asked for that file's row.
        MediaFiles.jpeg(file, 64, 48);
        return rowUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file);
    }

    /** The media store's URI for that file's row in that table. */
    private Uri rowUri(Uri table, File file) {
        // Matches the row whose _data column equals the file's path; the file must already have a
        // row, as getLong reads the first one. For _id 7 the result is the table URI with /7
        // appended.
        try (Cursor row = app.getContentResolver().query(table, new String[]{"_id"}, "_data=?", new String[]{file.getPath()}, null)) {
            row.moveToFirst();
            return ContentUris.withAppendedId(table, row.getLong(0));
        }
    }

    /** Runs the job as the system does when its content trigger fires, and lets its work end. */
    private NewPictureJob runJob(Uri... triggered) throws Exception {
        NewPictureJob job = Robolectric.buildService(NewPictureJob.class).create().get();
        // JobParameters has no public constructor, so it is built by reflection: job id 1, empty
        // extras, the triggered URIs with the media store authority, and null, 0 or false for the
        // rest. The argument list must match the platform constructor of the SDK Robolectric runs.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 1), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, triggered),
                ClassParameter.from(String[].class, new String[]{MediaStore.AUTHORITY}),
                ClassParameter.from(Network.class, null));
        // Snapshots the live threads so only those started by onStartJob with the default Thread-
        // name are joined, each for up to 10 s.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // true means the job's work continues off the main thread and reports finishing later.
        assertTrue(job.onStartJob(params));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        // A short idle delivers anything the job's threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return job;
    }

    /**
     * JobScheduler only runs a service guarded by BIND_JOB_SERVICE, so the scheduled component's
     * declared permission must be that one.
     */
    private void assertNamesTheDeclaredJobService(JobInfo job) throws Exception {
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
    }

    @Test
    public void aNewPictureGivesOneReminderADayThatOpensTheAppAndTheJobWaitsAgain() throws Exception {
        JobInfo scheduled = scheduler.getPendingJob(1);
        assertNamesTheDeclaredJobService(scheduled);
        // With the setting at 2, the first new picture gives exactly one notification and the
        // second, run right after, gives none.
        PreferenceStore.setCameraNotification(app, 2);

        NewPictureJob job = runJob(newPicture(new File(camera, "IMG_1.jpg")));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.camera_notification_context_text), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(job).getIsJobFinished());
        // Content-triggered jobs fire once, so a different pending JobInfo shows the job scheduled
        // itself again, still naming the declared service.
        assertNotSame(scheduled, scheduler.getPendingJob(1));
        assertNamesTheDeclaredJobService(scheduler.getPendingJob(1));

        // Clearing the earlier notification makes the zero count below reflect only the second
        // picture.
        notifications.cancelAll();
        runJob(newPicture(new File(camera, "IMG_2.jpg")));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aPictureAlreadySavedGivesNoReminder() throws Exception {
        PreferenceStore.setCameraNotification(app, 1);
        File saved = new File(camera, "IMG_3.jpg");
        Uri uri = newPicture(saved);
        ContentValues row = new ContentValues();
        // The picture's path stored in the app's database marks it as already saved, and no
        // notification follows.
        row.put(DatabaseHelper.F_SRC_DATA, saved.getPath());
        MediaDatabase.saveOrUpdate(app, row);

        runJob(uri);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // a new picture changed together with a saved video still gives its reminder
        File video = MediaFiles.mp4(new File(camera, "VID_1.mp4"), 1280, 720, 10000, 20_000_000L);
        // Reuses the same values with the video's path, saving the video too.
        row.put(DatabaseHelper.F_SRC_DATA, video.getPath());
        MediaDatabase.saveOrUpdate(app, row);
        // Two trigger URIs in one run: the unsaved IMG_5 and the saved video together give one
        // notification.
        runJob(newPicture(new File(camera, "IMG_5.jpg")), rowUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void bootReschedulesAndTheSettingTurnedOffCancels() throws Exception {
        // Clearing job 1 first means its return after the boot broadcast comes from the boot
        // handling.
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNamesTheDeclaredJobService(scheduler.getPendingJob(1));

        // from API 24 on the job does the camera broadcast's work
        new CameraEventReceiver().onReceive(app, new Intent("android.hardware.action.NEW_PICTURE",
                newPicture(new File(camera, "IMG_4.jpg"))));
        // Calling the receiver directly runs no job, and no notification appears.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Turns the setting off through the UI: tap the notification row, check the radio button
        // whose view id is 2, then confirm with the right button.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.lin_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RadioButtonDialogFragment dialog = (RadioButtonDialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(RadioButtonDialogFragment.TAG_NOTIFICATION);
        ((RadioGroup) dialog.getView().findViewById(R.id.radiogroup)).check(2);
        dialog.getView().findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming cancels job 1 and stores the new-picture notification flag as false.
        assertNull(scheduler.getPendingJob(1));
        assertFalse(PreferenceStore.getShowNewPictureNotification(app));

        // A later boot does not bring the job back while the setting is off.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(1));
    }
}
