/*
 * Checks the storage permission flow across MainActivity and PermissionActivity. The main screen
 * starts the permission screen with request code 100 and creates no loader. Once confirmed, the
 * permission screen asks the system, and the answer decides what comes next: finish with
 * RESULT_OK, show a warning, or open the app's settings screen with request code 200. The answer
 * helper stands in for the system dialog, and the permissions granted in Robolectric decide what
 * the screens find when they check again.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.cyrono.gomsaver.app.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the main screen asks for storage through the permission screen, which asks the system. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the permission screen from the given intent and presses confirm, which triggers the
     * system request.
     */
    private PermissionActivity confirmOnPermissionScreen(Intent request) {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        screen.findViewById(R.id.btn_confirm).performClick();
        return screen;
    }

    /**
     * Answers the last request as the system would, with the same result for every permission
     * asked, then drains the main looper so posted reactions run.
     */
    private static void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantingStorageOnThePermissionScreenStartsTheScan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(100, request.getIntExtra("key.request.code", -1));
        // No loader keyed by the current file type exists until storage is granted.
        assertNull(main.getSupportLoaderManager().getLoader(PreferenceStore.getFileType(main)));

        PermissionActivity screen = confirmOnPermissionScreen(request);
        assertTrue(java.util.Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Granted before the answer, so the state Robolectric reports matches the granted result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // RESULT_OK passed back to the main screen makes it create the loader for the current file
        // type.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertNotNull(main.getSupportLoaderManager().getLoader(PreferenceStore.getFileType(main)));
    }

    @Test
    public void denialWarnsAndDenialForGoodGoesThroughAppSettings() {
        Intent request = new Intent(app, PermissionActivity.class).putExtra("key.request.code", 100);

        // denied while the system would still explain it: a warning, the screen stays
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        PermissionActivity screen = confirmOnPermissionScreen(request);
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_toast_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // denied for good: the app's settings screen opens (request 200); coming back still denied warns
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        // Cleared, so the toast check after returning from settings sees only a newly raised
        // toast.
        ShadowToast.reset();
        screen = confirmOnPermissionScreen(request);
        answer(screen, PackageManager.PERMISSION_DENIED);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Request code 200 belongs to the settings screen, keeping its return apart from the
        // system request.
        assertEquals(200, settings.requestCode);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_toast_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // granted in the settings screen: coming back closes with RESULT_OK
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result code is RESULT_CANCELED both times and only the permission state differs, so
        // the screen's choice follows the permission, not the code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
