/*
 * Checks AppUtils.isVersionAtLeast under Robolectric: segments compare as numbers, so 10 beats 9;
 * a version with more segments wins whatever the values; and an empty version or a null minimum
 * gives false.
 */
package com.cyrono.gomsaver.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void versionCompareIsNumericPerSegmentAndCountsSegmentsFirst() {
        assertTrue(AppUtils.isVersionAtLeast("1.10", "1.9"));
        assertTrue(AppUtils.isVersionAtLeast("2.0.1", "2.0.1"));
        assertFalse(AppUtils.isVersionAtLeast("1.0.9", "1.1.0"));
        // Four segments beat three even though the first segment, 1, is below 9.
        assertTrue(AppUtils.isVersionAtLeast("1.0.0.1", "9.0.0"));
        assertFalse(AppUtils.isVersionAtLeast("9.0", "1.0.0"));
        assertFalse(AppUtils.isVersionAtLeast("", "1.0.0"));
        assertFalse(AppUtils.isVersionAtLeast("1.0.0", null));
    }
}
