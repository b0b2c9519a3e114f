/*
 * Checks where the app's launcher entry leads: with fresh preferences the splash opens the
 * tutorial, and once PreferenceStore's tutorial flag is set to true it opens the main screen. A
 * stub update server runs around each test, and its URL is handed to the app through a system
 * property before any activity is built. launch drives the splash under Robolectric and polls
 * until the splash starts its first activity.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

/** The start: the launcher's activity routes to the tutorial on first run, later to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Created fresh before each test and closed after it; the gomsaver.update.url property points
     * at it.
     */
    private UpdateServer updates;

    @Before
    public void startUpdateServer() throws Exception {
        updates = new UpdateServer(Collections.emptyMap());
        System.setProperty("gomsaver.update.url", updates.url());
    }

    @After
    public void stopUpdateServer() {
        updates.close();
    }

    @Test
    public void firstRunOpensTutorialThenMainOnceTutorialIsDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(TutorialActivity.class.getName(), launch(app).getComponent().getClassName());

        // Setting the flag to true is what turns the second launch from TutorialActivity to
        // MainActivity.
        PreferenceStore.setShowTutorial(app, true);
        assertEquals(MainActivity.class.getName(), launch(app).getComponent().getClassName());
    }

    /** Starts the launch intent's activity as a launcher does and returns the activity it opens. */
    static Intent launch(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // At most 100 rounds, each advancing the main looper by 100 ms of fake time and sleeping
        // 20 ms of real time so background threads can post: about 10 s simulated, 2 s real.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity takes the intent off the queue, so each launch returns only
            // what its own splash started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the splash opened nothing");
    }
}
