/*
 * Robolectric tests for the splash's update check against a local stub UpdateServer. serve builds
 * the server's answer and points the check at it through the gomsaver.update.url system property.
 * runSplash then polls until either the update dialog is found or an activity has been started.
 * The tests cover four outcomes: a required update blocking the user, an answer that arrives while
 * the splash is stopped, a current version storing the links and routing to TutorialActivity, and
 * incomplete or unreachable answers clearing the links.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.stubs.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Job 1: the splash asks the update server, then blocks on a required update or routes on. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until serve runs, and is closed after each test so the next test starts a fresh
     * server.
     */
    private UpdateServer updates;

    @After
    public void stopUpdateServer() {
        if (updates != null) {
            updates.close();
        }
    }

    private void serve(String minVersion, String appLink) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        // max_ver stays at 3.0.0 while min_ver varies: the tests show that 2.0.0 forces the update
        // and 1.0.0 does not.
        values.put("max_ver", "3.0.0");
        values.put("min_ver", minVersion);
        values.put("app_link", appLink);
        values.put("overview_video", "https://video.example/help");
        values.put("event_web_link", "https://event.example/now");
        updates = new UpdateServer(values);
        // Makes the splash's check ask the stub server instead of the real one.
        System.setProperty("gomsaver.update.url", updates.url());
    }

    /** Runs the splash until its update check has answered. */
    private SplashActivity runSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls up to 100 times, each round sleeping 20 ms and advancing the looper by 100 ms.
        // peek leaves any started activity queued so the test can take it with
        // getNextStartedActivity.
        for (int i = 0; i < 100 && splash.getSupportFragmentManager().findFragmentByTag("GDialogFragment_Update") == null
                && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return splash;
    }

    @Test
    public void requiredUpdateBlocksAndConfirmOpensTheAppLink() throws Exception {
        serve("2.0.0", "https://store.example/app");
        SplashActivity splash = runSplash();

        DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("GDialogFragment_Update");
        // A required update cannot be dismissed, and the splash routes nowhere while the dialog is
        // up.
        assertFalse(dialog.isCancelable());
        assertNull(shadowOf(app).peekNextStartedActivity());

        dialog.getDialog().findViewById(R.id.btn_right).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/app", view.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aRequiredUpdateAnsweredWhileTheSplashIsStoppedShowsWhenItReturns() throws Exception {
        serve("2.0.0", "https://store.example/app");
        List<Runnable> checks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the update check can be started at a
        // chosen moment: after the splash is paused, has saved its state and is stopped.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().saveInstanceState(new Bundle()).stop();
        // The first queued task runs on its own thread and is joined, so the network answer is
        // complete before its result is delivered on the looper.
        Thread check = new Thread(checks.get(0));
        check.start();
        check.join();
        shadowOf(Looper.getMainLooper()).idle();

        splash.start().resume();
        DialogFragment dialog = (DialogFragment) splash.get().getSupportFragmentManager().findFragmentByTag("GDialogFragment_Update");
        // The dialog must be showing once the splash is back in the foreground, and no route may
        // have been taken.
        assertTrue(dialog.getDialog().isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void currentVersionStoresTheLinksAndRoutesOn() throws Exception {
        serve("1.0.0", "https://store.example/app");
        // With min_ver 1.0.0 nothing is required, so the splash routes to the tutorial and stores
        // both links.
        runSplash();

        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://video.example/help", PreferenceStore.getHelpVideoUrl(app));
        assertEquals("https://event.example/now", PreferenceStore.getEventWebLink(app));
    }

    @Test
    public void noUpdateInformationClearsTheLinksAndRoutesOn() throws Exception {
        PreferenceStore.setHelpVideoUrl(app, "https://old.example/video");
        PreferenceStore.setEventWebLink(app, "https://old.example/event");
        // a server missing a required field (app_link) gives no update information
        serve("2.0.0", null);
        runSplash();
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceStore.getHelpVideoUrl(app));
        assertEquals("", PreferenceStore.getEventWebLink(app));

        // an unreachable server routes on too
        updates.close();
        PreferenceStore.setEventWebLink(app, "https://old.example/event");
        runSplash();
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceStore.getEventWebLink(app));
    }
}
