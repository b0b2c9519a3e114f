/*
 * Drives the app end to end under Robolectric to check the Google Drive backup that runs before
 * images are converted and their sources deleted. Each test makes JPEGs in DCIM/Camera, scans the
 * image tab, presses start and picks the backup button in the delete-source dialog, then waits for
 * WorkingActivity to open and the encoding service's queue to drain. Drive calls go to a local
 * DriveServer whose URL is passed in a system property and whose files land in a temporary folder,
 * so the tests can compare uploaded bytes and usage. The account comes either from a stubbed
 * system chooser or from PreferenceStore, and the settings screen's sign-out is checked
 * separately.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.service.RemoteServiceWrapper;
import com.cyrono.gomsaver.stubs.DriveServer;
import com.cyrono.gomsaver.stubs.GooglePlayServices;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;
import com.cyrono.gomsaver.stubs.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** Job 11: the sources are backed up to Google Drive before they are converted and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {GooglePlayServices.Availability.class, GooglePlayServices.Token.class})
public class GoogleDriveTest {

    // Added as a device account in setUp; the chooser result and the stored preference use the
    // same name.
    private static final String USER = "user@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File camera;
    // Temporary folder that DriveServer writes uploads into, under GOMSaver/Camera.
    private File driveDir;
    // Stays null in tests that never call startDrive, which is why tearDown checks it.
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        camera = new File(MediaFiles.freshStorage(), "DCIM/Camera");
        MediaStoreProvider.register();
        ServiceHost.encodingService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // Registers 8 << 20 = 8,388,608 total blocks and 2 << 20 = 2,097,152 free and available
        // blocks for external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 2 << 20, 2 << 20);
        shadowOf(AccountManager.get(app)).addAccount(new Account(USER, "com.google"));
        // the phone is on Wi-Fi
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The mobile network info is null, so Wi-Fi is the only network present.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        driveDir = tmp.newFolder("drive");
    }

    @After
    public void tearDown() {
        if (drive != null) {
            drive.close();
        }
        // Cleared so a later test cannot reach this test's closed server.
        System.clearProperty("gomsaver.drive.url");
    }

    private void startDrive(long quota) throws Exception {
        drive = new DriveServer(driveDir, quota);
        // The stub server's URL is handed over in this system property; tearDown clears it again.
        System.setProperty("gomsaver.drive.url", drive.url());
    }

    /** Presses start on the image tab and answers the delete-source dialog with its backup button. */
    private MainActivity confirmBackup() throws Exception {
        // File type 1 is the image tab, as MainScanTest's toggle shows.
        MainActivity main = MainScanTest.scan(app, 1);
        main.findViewById(R.id.btn_start).performClick();
        // Idles the main looper so the dialog fragment is added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("GDialogFragment_DeleteSrcFile");
        dialog.getDialog().findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits for the working screen to open and the service to finish its queue (at most 20 s). */
    private RemoteServiceWrapper waitForService() throws Exception {
        boolean working = false;
        // Polls up to 1000 times, 10 ms apart; getNextStartedActivity removes each intent it
        // returns, so every pass checks the next started activity.
        for (int i = 0; i < 1000 && !working; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            working = started != null && started.getComponent() != null && WorkingActivity.class.getName().equals(started.getComponent().getClassName());
            Thread.sleep(10);
        }
        assertTrue(working);
        RemoteServiceWrapper manager = GApplication.getInstance().getWorkingManager();
        // Polls isRunning up to 2000 times, 10 ms apart, idling the main looper each time so
        // callbacks the service posts are run.
        for (int i = 0; i < 2000 && manager.isRunning(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(manager.isRunning());
        return manager;
    }

    private static File output(File source) {
        // beach.jpg maps to beach_GOMSaver.jpg in StoragePaths.imageDir.
        return new File(StoragePaths.imageDir, source.getName().replace(".jpg", "_GOMSaver.jpg"));
    }

    @Test
    public void backupChoosesAnAccountUploadsEachSourceThenConvertsAndDeletesIt() throws Exception {
        // 15L << 30 is 16,106,127,360 bytes, far above both files.
        startDrive(15L << 30);
        File beach = MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        File park = MediaFiles.jpeg(new File(camera, "park.jpg"), 700, 800);
        // Read before the run because the sources are deleted once converted.
        byte[][] originals = {Files.readAllBytes(beach.toPath()), Files.readAllBytes(park.toPath())};

        MainActivity main = confirmBackup();
        // the system's account chooser: the user picks the account on the device
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 2000; answering it with the
        // account name and type stands in for the user's pick.
        assertEquals(2000, chooser.requestCode);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, USER).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        waitForService();

        assertEquals(USER, PreferenceStore.getGoogleDriveAccount(app));
        File[] sources = {beach, park};
        for (int i = 0; i < 2; i++) {
            File backup = new File(driveDir, "GOMSaver/Camera/" + sources[i].getName());
            assertArrayEquals(sources[i].getName(), originals[i], Files.readAllBytes(backup.toPath()));
            assertTrue(output(sources[i]).isFile() && output(sources[i]).length() < originals[i].length);
            assertFalse(sources[i].exists());
        }
        // Usage equal to the two originals' lengths added together shows each source was uploaded
        // once.
        assertEquals(originals[0].length + originals[1].length, drive.usage());
    }

    @Test
    public void tooSmallQuotaFailsThatItemAndTheQueueMovesOn() throws Exception {
        File big = MediaFiles.jpeg(new File(camera, "big.jpg"), 1000, 900);
        File small = MediaFiles.jpeg(new File(camera, "small.jpg"), 700, 800);
        // The quota is one byte above small.jpg's length; the test expects only big.jpg to fail
        // whichever order the queue takes.
        startDrive(small.length() + 1);
        // A stored account present on the device means no chooser is started here.
        PreferenceStore.setGoogleDriveAccount(app, USER);

        confirmBackup();
        RemoteServiceWrapper manager = waitForService();

        for (MediaItem item : manager.getItems()) {
            boolean isBig = item.path.equals(big.getPath());
            // big.jpg must carry the quota error code, every other item no error.
            assertEquals(item.path, isBig ? ErrorCode.NOT_AVAILIABLE_STORAGE_QUOTA.getCode() : ErrorCode.NONE.getCode(), item.errorCode);
        }
        // The failed item keeps its source, gets no output and has no backup.
        assertTrue(big.exists() && !output(big).exists() && !new File(driveDir, "GOMSaver/Camera/big.jpg").exists());
        assertTrue(!small.exists() && output(small).isFile() && new File(driveDir, "GOMSaver/Camera/small.jpg").isFile());
    }

    @Test
    public void anAccountWithUnlimitedStorageBacksUp() throws Exception {
        File beach = MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        // A quota of -1 is passed; the test expects the upload to succeed.
        startDrive(-1);
        PreferenceStore.setGoogleDriveAccount(app, USER);

        confirmBackup();
        assertEquals(ErrorCode.NONE.getCode(), waitForService().getItems().get(0).errorCode);
        assertTrue(new File(driveDir, "GOMSaver/Camera/beach.jpg").isFile());
    }

    @Test
    public void storedAccountNoLongerOnTheDeviceIsClearedAndTheChooserOpens() throws Exception {
        MediaFiles.jpeg(new File(camera, "beach.jpg"), 800, 700);
        // This account was never added to the AccountManager in setUp.
        PreferenceStore.setGoogleDriveAccount(app, "gone@example.com");

        MainActivity main = confirmBackup();

        // The stored account is reset to an empty string and the chooser with request code 2000 is
        // started instead.
        assertEquals("", PreferenceStore.getGoogleDriveAccount(app));
        assertEquals(2000, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void settingsShowTheAccountAndSignOutClearsIt() {
        PreferenceStore.setGoogleDriveAccount(app, USER);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView account = settings.findViewById(R.id.tv_google_drive_account);
        assertEquals(USER, account.getText().toString());

        // Clicking the Google Drive row while an account is stored opens the logout dialog, whose
        // right button signs out.
        settings.findViewById(R.id.lin_cloud_google_drive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) settings.getSupportFragmentManager().findFragmentByTag("GDialogFragment_Logout");
        dialog.getDialog().findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", PreferenceStore.getGoogleDriveAccount(app));
        // After sign-out the account text is hidden and the button label reads connect.
        assertEquals(View.GONE, account.getVisibility());
        assertEquals(app.getString(R.string.general_string_connect),
                ((TextView) settings.findViewById(R.id.tv_google_drive_connect_or_disconnect)).getText().toString());
    }
}
