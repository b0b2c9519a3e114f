/*
 * Robolectric tests that drive the app's SD card flow: before each test the storage is reset, a
 * media store stub and the encoding service host are registered, both storage permissions are
 * granted and a free-space figure is given. The main screen's SD button, the SdCardActivity screen
 * and the system folder picker's answer are then replayed by hand, so the card's tree URI ends up
 * in StorageUtils and the enabled flag in PreferenceStore. Scanning and saving go through helpers
 * shared with the other job tests (MainScanTest, SavingTest). The assertions check where the
 * smaller copy lands, whether the source is gone and which error code the saved item carries.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.service.RemoteServiceWrapper;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;
import com.cyrono.gomsaver.stubs.SdCard;
import com.cyrono.gomsaver.stubs.ServiceHost;
import com.cyrono.gomsaver.stubs.VideoCodecs;
import com.cyrono.gomsaver.util.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Job 10: the SD card is connected from the main screen, saved to and deleted on, and disconnected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdCardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // These stubs must be registered before any screen opens, since every test scans or saves
        // through them.
        MediaFiles.freshStorage();
        MediaStoreProvider.register();
        ServiceHost.encodingService();
        // Both permissions are granted up front so no test has to answer a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives the external storage 8 << 20 (8,388,608) blocks in total, with 2 << 20 (2,097,152)
        // free and available, so any free-space check sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 2 << 20, 2 << 20);
        // Stored before any screen is built, so the first scan already runs with this file type.
        PreferenceStore.setFileType(app, 1);
    }

    /**
     * Builds the main screen through to resumed, then drains the main looper so work posted during
     * startup has run before the caller asserts on the views.
     */
    private static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Serves as the request key for receiveResult and is matched with filterEquals, which compares
     * action, data, type, component and categories but not extras.
     */
    private static final Intent PICKER = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

    /** Taps the SD button, opens the screen it asks for and taps its button, which opens the folder picker. */
    private static SdCardActivity tapSdButton(MainActivity main) {
        main.findViewById(R.id.btn_sdcard).performClick();
        // The main screen starts SdCardActivity for a result; its intent is reused below to build
        // that screen, so anything the intent carries reaches it.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SdCardActivity.class.getName(), open.getComponent().getClassName());
        SdCardActivity screen = Robolectric.buildActivity(SdCardActivity.class, open).setup().get();
        screen.findViewById(R.id.sd_card_select_button).performClick();
        assertTrue(PICKER.filterEquals(shadowOf(screen).getNextStartedActivityForResult().intent));
        return screen;
    }

    @Test
    public void connectedCardGetsTheSmallerCopyBesideTheSourceWhichIsDeletedThere() throws Exception {
        // Mounting the card first is what makes the SD button visible when the main screen opens.
        File card = SdCard.mount();
        File source = MediaFiles.jpeg(new File(card, "DCIM/Camera/trip.jpg"), 800, 700);
        long sourceLength = source.length();
        PreferenceStore.setMaintainOriginalDirectory(app, true);
        PreferenceStore.setDeleteSrcFile(app, true);

        MainActivity main = openMain();
        // Before connecting, the button shows but is not selected, and the card's photo is not
        // listed yet.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sdcard).getVisibility());
        assertFalse(main.findViewById(R.id.btn_sdcard).isSelected());
        assertEquals(0, main.getAdapter().getItemCount());
        // the system's folder picker answers with the card's top folder
        SdCardActivity screen = tapSdButton(main);
        // All three grant flags are sent because the screen persists the permission, which the
        // assertion on the persisted URI permissions checks below.
        shadowOf(screen).receiveResult(PICKER, Activity.RESULT_OK, new Intent().setData(SdCard.treeUri(""))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertTrue(screen.isFinishing());
        assertTrue(PreferenceStore.isSdCardEnabled(app));
        assertEquals(SdCard.ID, StorageUtils.getSdCardName(app));
        assertEquals(SdCard.treeUri("").toString(), StorageUtils.getSdCardTreeUri(app));
        assertEquals(SdCard.treeUri(""), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The screen's result code is handed back to the main screen under an intent naming
        // SdCardActivity, which matches the pending request by component.
        shadowOf(main).receiveResult(new Intent(app, SdCardActivity.class), shadowOf(screen).getResultCode(), null);
        // Once the card is connected the rescan must list exactly the one photo on it.
        MainScanTest.waitForScan(main, 1);
        assertEquals(source.getPath(), main.getAdapter().getItem(0).path);
        // Empties the started-activity queue so the save helper starts with nothing left over from
        // connecting.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens opened so far are done with
        }

        RemoteServiceWrapper manager = SavingTest.saveFromMainScreen(app);

        // With maintain-original-directory set, the copy takes the _GOMSaver suffix and lands in
        // the source's own folder on the card.
        File copy = new File(card, "DCIM/Camera/trip_GOMSaver.jpg");
        assertTrue(copy.isFile() && copy.length() > 0 && copy.length() < sourceLength);
        assertFalse(source.exists());
        // No copy may be left behind in the temp folder after it is moved onto the card.
        assertFalse(new File(StoragePaths.tempDir, copy.getName()).exists());
        assertEquals(ErrorCode.NONE.getCode(), manager.getItems().get(0).errorCode);
    }

    @Test
    public void cardVideoGetsItsSmallerCopyBesideTheSourceWhichIsDeletedThere() throws Exception {
        File card = SdCard.mount();
        File source = MediaFiles.mp4(new File(card, "DCIM/Camera/party.mp4"), 640, 480, 8000, 5 << 20);
        VideoCodecs.install(source);
        // Connects by storing the tree URI and the enabled flag directly, skipping the screens
        // replayed in the first test.
        StorageUtils.saveSdCardTree(app, SdCard.treeUri(""));
        PreferenceStore.setSdCardEnabled(app, true);
        PreferenceStore.setMaintainOriginalDirectory(app, true);
        PreferenceStore.setDeleteSrcFile(app, true);

        RemoteServiceWrapper manager = SavingTest.saveFromMainScreen(MainScanTest.scan(app, 0));

        File copy = new File(card, "DCIM/Camera/party_GOMSaver.mp4");
        // 5 << 20 is 5,242,880 bytes, the same figure that was passed to MediaFiles.mp4.
        assertTrue(copy.isFile() && copy.length() > 0 && copy.length() < 5 << 20);
        assertFalse(source.exists());
        assertEquals(ErrorCode.NONE.getCode(), manager.getItems().get(0).errorCode);
    }

    @Test
    public void cancelledPickerStoresNothingWhileDisconnectAndARemovedCardClearTheSettings() throws Exception {
        // settings left from a card that is no longer in the phone
        StorageUtils.saveSdCardTree(app, SdCard.treeUri(""));
        PreferenceStore.setSdCardEnabled(app, true);
        MainActivity main = openMain();
        // With no card mounted, opening the main screen hides the button and clears the stored
        // settings.
        assertEquals(View.GONE, main.findViewById(R.id.btn_sdcard).getVisibility());
        assertFalse(PreferenceStore.isSdCardEnabled(app));
        assertEquals("", StorageUtils.getSdCardTreeUri(app));

        SdCard.mount();
        SdCardActivity screen = tapSdButton(openMain());
        // A cancelled picker passes RESULT_CANCELED straight on and stores neither the flag nor a
        // URI.
        shadowOf(screen).receiveResult(PICKER, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(PreferenceStore.isSdCardEnabled(app));
        assertEquals("", StorageUtils.getSdCardTreeUri(app));

        StorageUtils.saveSdCardTree(app, SdCard.treeUri(""));
        PreferenceStore.setSdCardEnabled(app, true);
        main = openMain();
        // A connected card shows as a selected button; tapping it asks for confirmation in a
        // dialog instead of opening the picker.
        assertTrue(main.findViewById(R.id.btn_sdcard).isSelected());
        main.findViewById(R.id.btn_sdcard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("GDialogFragment_SdCard");
        // The dialog's right button confirms the disconnect, which clears the flag, the tree URI
        // and the card name.
        dialog.getDialog().findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceStore.isSdCardEnabled(app));
        assertEquals("", StorageUtils.getSdCardTreeUri(app));
        assertEquals("", StorageUtils.getSdCardName(app));
    }

    @Test
    public void failedDeletionOnTheCardKeepsTheSourceAndReportsTheCard() throws Exception {
        File card = SdCard.mount();
        File source = MediaFiles.jpeg(new File(card, "DCIM/Camera/trip.jpg"), 800, 700);
        // the user picked the card's DCIM folder instead of its top folder
        StorageUtils.saveSdCardTree(app, SdCard.treeUri("DCIM"));
        PreferenceStore.setSdCardEnabled(app, true);
        PreferenceStore.setDeleteSrcFile(app, true);

        RemoteServiceWrapper manager = SavingTest.saveFromMainScreen(app);

        // The source stays, no copy appears in the image folder, and the item reports
        // NOT_SUPPORT_SD_CARD.
        assertTrue(source.isFile());
        assertFalse(new File(StoragePaths.imageDir, "trip_GOMSaver.jpg").exists());
        assertEquals(ErrorCode.NOT_SUPPORT_SD_CARD.getCode(), manager.getItems().get(0).errorCode);
    }
}
