package com.cyrono.encodinglibrary.resolution;

/**
 * One group of the resolution dialog. Levels 1-3 are aspect ratios holding up to three sizes
 * (a slot is null when no encoder supports it); level 4 is the "etc" group with the AUTO and
 * MAINTAIN choices and has no sizes. Plain fields so Gson can store it.
 */
public class ResolutionTier {
    public static final int LEVEL_16_9 = 1;
    public static final int LEVEL_4_3 = 2;
    public static final int LEVEL_1_1 = 3;
    public static final int LEVEL_ETC = 4;

    public int level;
    public ResolutionSize largest;
    public ResolutionSize middle;
    public ResolutionSize smallest;

    /** For Gson. */
    public ResolutionTier() {
    }

    public ResolutionTier(int level) {
        this.level = level;
    }
}
