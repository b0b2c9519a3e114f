/*
 * Reads the video capabilities of every H.264 encoder in the regular codec list, then fills each
 * aspect-ratio tier by trying its candidate sizes against those encoders. populateTiers clears and
 * rebuilds the shared tier list. A ratio tier is added only when at least one of its slots found a
 * supported size, and the level 4 tier is appended last. getTiers hands out a copy of the list. A
 * failure while reading the codec list or checking a size is logged and counts as unsupported, so
 * with no encoders found the result holds just the level 4 tier.
 */
package com.cyrono.encodinglibrary.resolution;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the resolution tiers offered to the user from what the device's H.264 encoders support.
 */
public class ResolutionSelector {
    private static final String TAG = "ResolutionSelector";
    private static final String MIME_AVC = "video/avc";

    // Candidates per slot (largest, middle, smallest); the first supported one fills the slot.
    private static final int[][][] SIZES_16_9 = {
            {{1920, 1080}},
            {{1280, 720}},
            {{854, 480}, {640, 360}}};
    private static final int[][][] SIZES_4_3 = {
            {{1440, 1080}, {1024, 768}},
            {{960, 720}},
            {{640, 480}}};
    private static final int[][][] SIZES_1_1 = {
            {{1080, 1080}},
            {{720, 720}},
            {{480, 480}}};

    /**
     * Cleared and refilled by populateTiers; callers only ever get copies from getTiers, so their
     * lists do not change on a later rebuild.
     */
    private final List<ResolutionTier> tiers = new ArrayList<>();

    public ResolutionSelector() {
    }

    /**
     * Rebuilds the tiers: 16:9, 4:3 and 1:1 (each only when at least one of its sizes is
     * supported), then always the level 4 tier last.
     */
    public void populateTiers() {
        // Clearing first keeps a repeated call from appending a second set of tiers.
        tiers.clear();
        // The capabilities are read once and shared by all three ratios, instead of querying the
        // codec list for every slot.
        List<MediaCodecInfo.VideoCapabilities> capabilities = findEncoderCapabilities();
        addTier(ResolutionTier.LEVEL_16_9, SIZES_16_9, capabilities);
        addTier(ResolutionTier.LEVEL_4_3, SIZES_4_3, capabilities);
        addTier(ResolutionTier.LEVEL_1_1, SIZES_1_1, capabilities);
        // Added unconditionally, so the list is never empty after a rebuild, even on a device with
        // no H.264 encoder.
        tiers.add(new ResolutionTier(ResolutionTier.LEVEL_ETC));
    }

    /**
     * The tiers built by the last populateTiers() call (empty before it).
     */
    public List<ResolutionTier> getTiers() {
        // A shallow copy: callers cannot add or remove tiers here, but the tier objects themselves
        // are shared.
        return new ArrayList<>(tiers);
    }

    /**
     * Each slot is filled independently; a device that supports 1280x720 but not 1920x1080 gets a
     * 16:9 tier whose largest is null and whose middle is 1280x720.
     */
    private void addTier(int level, int[][][] slots, List<MediaCodecInfo.VideoCapabilities> capabilities) {
        ResolutionTier tier = new ResolutionTier(level);
        tier.largest = pickSize(slots[0], capabilities);
        tier.middle = pickSize(slots[1], capabilities);
        tier.smallest = pickSize(slots[2], capabilities);
        if (tier.largest != null || tier.middle != null || tier.smallest != null) {
            tiers.add(tier);
        }
    }

    /**
     * Candidates form the outer loop and encoders the inner one, so an earlier candidate wins if
     * any encoder supports it. For the 4:3 largest slot, 1440x1080 is taken if any encoder accepts
     * it, and 1024x768 only if none does. Returns null when no candidate is supported or the list
     * is empty.
     */
    private static ResolutionSize pickSize(int[][] candidates, List<MediaCodecInfo.VideoCapabilities> capabilities) {
        for (int[] size : candidates) {
            for (MediaCodecInfo.VideoCapabilities caps : capabilities) {
                try {
                    if (caps.isSizeSupported(size[0], size[1])) {
                        return new ResolutionSize(size[0], size[1]);
                    }
                } catch (RuntimeException e) {
                    // Only this encoder is skipped for this size; the loop goes on with the next
                    // encoder.
                    Log.w(TAG, "isSizeSupported failed", e);
                }
            }
        }
        return null;
    }

    private static List<MediaCodecInfo.VideoCapabilities> findEncoderCapabilities() {
        List<MediaCodecInfo.VideoCapabilities> result = new ArrayList<>();
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    // Codecs may report the type in any case, so the comparison ignores case.
                    if (!MIME_AVC.equalsIgnoreCase(type)) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    // Skipped when no video capabilities are reported, so pickSize never sees
                    // null.
                    if (caps != null) {
                        result.add(caps);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Capabilities collected before the failure are kept and returned.
            Log.w(TAG, "Could not read the codec list", e);
        }
        return result;
    }
}
