/*
 * Runs EncodingThread on generated MP4 files whose decoding and encoding are served by the
 * VideoCodecs stub under Robolectric, and checks what the thread reports and what it hands to the
 * encoder. Each run reports through two listeners that append to the progress and results lists,
 * and every test joins the thread before reading them. The encoder's format, read back through
 * VideoCodecs.encoderFormat, shows the bit rate and the width and height the thread chose for each
 * resolution setting. The last test compares the resolution tiers stored by the app with those
 * ResolutionSelector builds when no H.264 encoder is registered.
 */
package com.cyrono.encodinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.cyrono.encodinglibrary.resolution.ResolutionSelector;
import com.cyrono.gomsaver.MediaFiles;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.stubs.VideoCodecs;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5's video path: EncodingThread turns a video into a smaller H.264 file; the output size it picks and its failures. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EncodingThreadTest {

    /**
     * Fresh external storage root made in phone(); input clips go under DCIM/Camera and outputs
     * under GOMSaver.
     */
    private File storage;
    private final List<Integer> progress = new ArrayList<>();
    /**
     * One entry per finished run, formatted as "success inputName outputName", so several runs in
     * one test add up here.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        // the phone has its codecs before the app starts
        VideoCodecs.install();
        storage = MediaFiles.freshStorage();
    }

    private File video(String name, int width, int height) throws Exception {
        // Going by how MainScanTest's sizes add up, the last two arguments are duration in
        // milliseconds and file length in bytes.
        return MediaFiles.mp4(new File(storage, "DCIM/Camera/" + name), width, height, 100, 100_000);
    }

    private EncodingThread thread(File in, File out) {
        // Creates the GOMSaver folder so the thread can write the output file there.
        out.getParentFile().mkdirs();
        EncodingThread thread = new EncodingThread(in, out);
        thread.setProgressListener((percent, source) -> progress.add(percent));
        thread.setListener((success, input, output) -> results.add(success + " " + input.getName() + " " + output.getName()));
        return thread;
    }

    @Test
    public void videoIsEncodedToASmallerFile() throws Exception {
        File in = MediaFiles.mp4(new File(storage, "DCIM/Camera/clip.mp4"), 320, 240, 2000, 2_000_000);
        File out = new File(storage, "GOMSaver/clip_saved.mp4");
        VideoCodecs.install(in);
        EncodingThread thread = thread(in, out);
        thread.setBitrate(800_000);
        thread.start();
        // join waits for the thread's run to end before the lists are read.
        thread.join();

        assertEquals(Arrays.asList("true clip.mp4 clip_saved.mp4"), results);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(800_000, VideoCodecs.encoderFormat().getInteger(MediaFormat.KEY_BIT_RATE));
        // The output must be non-empty and under a fifth of the input; for the 2,000,000-byte clip
        // made here that means under 400,000 bytes.
        assertTrue(out.length() > 0 && out.length() < in.length() / 5);
    }

    @Test
    public void cancelOrAnUnreadableVideoFailsWithoutOutput() throws Exception {
        File in = video("clip.mp4", 320, 240);
        File out = new File(storage, "GOMSaver/clip_saved.mp4");
        VideoCodecs.install(in);
        EncodingThread thread = thread(in, out);
        // the user cancels once the output has been started
        thread.setProgressListener((percent, source) -> thread.cancel());
        thread.start();
        thread.join();
        assertEquals(Arrays.asList("false clip.mp4 clip_saved.mp4"), results);
        assertFalse(out.exists());

        results.clear();
        // Unlike clip.mp4, broken.mp4 is never passed to VideoCodecs.install; the test expects the
        // thread to report failure and leave no output.
        EncodingThread unreadable = thread(video("broken.mp4", 320, 240), new File(storage, "GOMSaver/broken_saved.mp4"));
        unreadable.start();
        unreadable.join();
        assertEquals(Arrays.asList("false broken.mp4 broken_saved.mp4"), results);
        assertFalse(new File(storage, "GOMSaver/broken_saved.mp4").exists());
    }

    /** The output's width x height for the resolution setting. */
    private String outputSize(File in, String mode) throws Exception {
        // The output keeps the input's name, so each call writes GOMSaver/<input name>.
        EncodingThread thread = thread(in, new File(storage, "GOMSaver/" + in.getName()));
        thread.setResizeMode(mode);
        // Gives the thread the same tier JSON that tiersComeFromTheEncoderAndEndWithLevel4 reads
        // from PreferenceStore.
        thread.setResolutionJson(PreferenceStore.getAvailableResolution(RuntimeEnvironment.getApplication()));
        thread.start();
        thread.join();
        MediaFormat format = VideoCodecs.encoderFormat();
        return format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Test
    public void resolutionSettingChoosesTheOutputSize() throws Exception {
        File wide = video("wide.mp4", 1000, 562);
        File portrait = video("portrait.mp4", 540, 960);
        File odd = video("odd.mp4", 900, 300);
        VideoCodecs.install(wide, portrait, odd);

        // AUTO: the largest tier of the source's ratio that the source fills, else the source's size
        assertEquals("854x480", outputSize(wide, "AUTO"));
        assertEquals("900x300", outputSize(odd, "AUTO"));
        // a chosen size is turned to the source's orientation
        assertEquals("360x640", outputSize(portrait, "640x360"));
        assertEquals("1000x562", outputSize(wide, "MAINTAIN"));
        // results holds one entry for each of the four runs above, so no run may have failed.
        assertFalse(results.toString().contains("false"));
    }

    @Test
    public void tiersComeFromTheEncoderAndEndWithLevel4() {
        // stored by the app at its start, read by the resolution dialog
        assertEquals("[{\"level\":1,\"largest\":{\"width\":1920,\"height\":1080},\"middle\":{\"width\":1280,\"height\":720},"
                        + "\"smallest\":{\"width\":854,\"height\":480}},"
                        + "{\"level\":2,\"largest\":{\"width\":1440,\"height\":1080},\"middle\":{\"width\":960,\"height\":720},"
                        + "\"smallest\":{\"width\":640,\"height\":480}},"
                        + "{\"level\":3,\"largest\":{\"width\":1080,\"height\":1080},\"middle\":{\"width\":720,\"height\":720},"
                        + "\"smallest\":{\"width\":480,\"height\":480}},"
                        + "{\"level\":4}]",
                PreferenceStore.getAvailableResolution(RuntimeEnvironment.getApplication()));

        // a phone without an H.264 encoder gets only the AUTO / MAINTAIN group
        ShadowMediaCodecList.reset();
        ResolutionSelector selector = new ResolutionSelector();
        selector.populateTiers();
        // Serialized with Gson so the shape matches the stored JSON, where level 4 carries no
        // sizes.
        assertEquals("[{\"level\":4}]", new Gson().toJson(selector.getTiers()));
    }
}
