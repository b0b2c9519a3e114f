/*
 * Checks the tutorial's last page: its start button either marks the tutorial seen and opens the
 * main screen, or, when opened with the key.from.setting extra, only closes. startButtonOnLastPage
 * jumps the pager to the last of its six pages. It idles the main looper so the pages are built,
 * then returns the start button that is visible among the pager's children.
 */
package com.cyrono.gomsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cyrono.gomsaver.app.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the tutorial's last page starts the app and marks the tutorial as seen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * ViewPager keeps neighbouring pages as children too, so every child page must hold btn_start,
     * and the loop keeps the last visible one; with none visible it returns null and the caller's
     * click throws.
     */
    private static View startButtonOnLastPage(TutorialActivity tutorial) {
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // Index 5 below is the last page only while the count is 6, so this fails first if the
        // page count changes.
        assertEquals(6, pager.getAdapter().getCount());
        // false skips the smooth-scroll animation so the page switch happens at once.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_start);
            if (button.getVisibility() == View.VISIBLE) {
                shown = button;
            }
        }
        return shown;
    }

    @Test
    public void startOnTheLastPageMarksTutorialSeenAndOpensMain() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        startButtonOnLastPage(tutorial).performClick();

        // A true flag after the tap is the value with which StartTest sees MainActivity opened
        // instead of the tutorial.
        assertTrue(PreferenceStore.getShowTutorial(tutorial));
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void fromSettingsTheStartButtonOnlyCloses() {
        Intent intent = new Intent().putExtra("key.from.setting", true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // Opened from settings, no fragment with the permission dialog's tag is showing.
        assertNull(tutorial.getSupportFragmentManager().findFragmentByTag("GDialogFragment_Tutorial_Permission"));

        startButtonOnLastPage(tutorial).performClick();
        // Nothing is started here; the activity only finishes.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        assertTrue(tutorial.isFinishing());
    }
}
