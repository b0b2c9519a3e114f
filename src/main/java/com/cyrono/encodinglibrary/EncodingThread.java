/*
 * Reads the first video track and the first audio track of inFile with MediaExtractor and decodes
 * the video in a MediaCodec decoder. Each decoded frame is copied into a packed I420 array, scaled
 * by nearest neighbour when the chosen output size differs, and fed to an H.264 MediaCodec encoder
 * whose output goes to a MediaMuxer. The output size is the source size, a parsed WxH box, or the
 * largest size from the JSON tiers that matches the source's aspect ratio, depending on the resize
 * mode. transcode sets up every component, then transcodeVideo loops decoder feed, decoder drain
 * and encoder drain until the encoder signals end of stream. The muxer starts on the encoder's
 * format change, and only after the video is finished are the audio samples copied. All working
 * state lives in fields used by run's thread alone, and release tears it down whatever the
 * outcome.
 */
package com.cyrono.encodinglibrary;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import com.cyrono.encodinglibrary.resolution.ResolutionSize;
import com.cyrono.encodinglibrary.resolution.ResolutionTier;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Re-encodes one video file to H.264 in an MP4 container, optionally scaled down, and copies its
 * audio track unchanged. Decoded frames travel through ByteBuffers (or flexible YUV Images where
 * the codec offers them); no Surface or GL is used.
 *
 * <p>Listeners are called on this thread. onResult is called exactly once, after all
 * codecs are released; on failure or cancel the partial output file is deleted first.
 */
public class EncodingThread extends Thread {
    /**
     * Also used as the thread's name through super(TAG).
     */
    private static final String TAG = "EncodingThread";

    private static final String OUTPUT_MIME = "video/avc";
    private static final String MODE_AUTO = "AUTO";
    private static final String MODE_MAINTAIN = "MAINTAIN";
    /**
     * matches() must cover the whole string, so "1280 x 720" and "1280X720" are accepted while
     * "1280x720p" is not.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("(\\d+)\\s*[xX]\\s*(\\d+)");

    /**
     * Requested from both codecs so that getOutputImage and getInputImage can return YUV_420_888
     * Images; isPlanar also counts this value as planar when a format reports it for a raw buffer.
     */
    private static final int COLOR_FLEXIBLE = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    /**
     * Microseconds passed to each dequeue call, so one wait lasts at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    // Loops in a row in which no codec moved a buffer before the job is given up.
    private static final int MAX_IDLE_LOOPS = 1000;
    /**
     * Used when the track has no KEY_FRAME_RATE or reports a value of zero or less; it also feeds
     * defaultBitrate.
     */
    private static final int DEFAULT_FRAME_RATE = 30;
    /**
     * Seconds between key frames requested from the encoder.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * 262144 bytes, the lower bound for the audio copy buffer; a larger KEY_MAX_INPUT_SIZE on the
     * track raises it.
     */
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 256 * 1024;
    // How far a source's aspect ratio may be from a tier's ratio for AUTO to use that tier.
    private static final double AUTO_RATIO_TOLERANCE = 0.03;
    // Below this difference a size is used as given instead of being fitted to the source ratio.
    private static final double EXACT_RATIO_TOLERANCE = 0.01;

    private final File inFile;
    private final File outFile;
    /**
     * Cleared in run just before its single call, so onResult fires at most once.
     */
    private OnResultListener listener;
    private OnProgressListener progressListener;
    /**
     * The default of 0 means the bitrate is derived from the output size in transcode.
     */
    private int bitrate;
    private String resizeMode = MODE_AUTO;
    private String resolutionJson;
    /**
     * Volatile so that a cancel() call from another thread is seen by checkCancelled on this
     * thread.
     */
    private volatile boolean cancelled;

    // Working state below is only touched by this thread.
    private MediaExtractor extractor;
    private MediaExtractor audioExtractor;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * True from muxer.start until stop; release only calls stop while it is set.
     */
    private boolean muxerStarted;
    /**
     * Stays null when the source has no audio track, which tells startMuxer to add only the video
     * track.
     */
    private MediaFormat audioFormat;
    /**
     * Latest format from INFO_OUTPUT_FORMAT_CHANGED; readBuffer asks the decoder directly while it
     * is still null.
     */
    private MediaFormat decoderOutputFormat;
    /**
     * Read once after the encoder starts; its stride, slice height and color format shape
     * writeBuffer's layout.
     */
    private MediaFormat encoderInputFormat;
    /**
     * -1 until startMuxer adds the track.
     */
    private int videoTrackOut = -1;
    private int audioTrackOut = -1;
    /**
     * These three flags turn true in order: extractor input ends, then the decoder's end of stream
     * is passed on, then the encoder emits end of stream.
     */
    private boolean inputDone;
    private boolean decoderDone;
    private boolean encoderDone;
    private int videoWidth;
    private int videoHeight;
    private int outWidth;
    private int outHeight;
    /**
     * Stays 0 when the track has no duration, which turns off percentage reports until the final
     * 100.
     */
    private long durationUs;
    /**
     * Starts at -1 so that a first report of 0 passes publishProgress's strictly-greater check.
     */
    private int lastPercent = -1;
    /**
     * Reused for every dequeue; each dequeueOutputBuffer call overwrites its fields.
     */
    private final MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();

    // Decoded frame (I420, tightly packed) and its scaled copy.
    private byte[] srcFrame;
    private int srcFrameWidth;
    private int srcFrameHeight;
    /**
     * Reused across frames as long as its length still equals i420Size(outWidth, outHeight).
     */
    private byte[] dstFrame;

    /**
     * Does no I/O; null files are only rejected inside transcode, so they end in onResult(false,
     * ...).
     */
    public EncodingThread(File in, File out) {
        super(TAG);
        this.inFile = in;
        this.outFile = out;
    }

    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    public void setProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Video bitrate in bits per second. 0 or less picks one from the output size.
     */
    public void setBitrate(int bitsPerSecond) {
        this.bitrate = bitsPerSecond;
    }

    /**
     * "WxH" (a ResolutionSize string, e.g. "1280x720"), "AUTO" or "MAINTAIN". Null or empty
     * means AUTO.
     */
    public void setResizeMode(String mode) {
        this.resizeMode = mode;
    }

    /**
     * The JSON array of ResolutionTier written by ResolutionSelector; used by AUTO.
     */
    public void setResolutionJson(String json) {
        this.resolutionJson = json;
    }

    /**
     * Stops the conversion soon; the result is then reported as failed.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * transcode failures, including OutOfMemoryError, only set success to false. release runs in
     * finally before the listener is told anything, so codecs, extractors and the muxer are
     * already freed when onResult fires.
     */
    @Override
    public void run() {
        boolean success = false;
        try {
            transcode();
            success = true;
        } catch (CancelledException e) {
            Log.i(TAG, "Cancelled: " + inFile);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "Encoding failed: " + inFile, e);
        } finally {
            release();
        }
        // A cancel that lands after transcode has returned still turns the result into a failure,
        // and the output file is then deleted below.
        if (cancelled) {
            success = false;
        }
        if (!success && outFile != null && outFile.exists() && !outFile.delete()) {
            Log.w(TAG, "Could not delete " + outFile);
        }
        // Makes sure 100 is reported even when the last frame's timestamp falls short of the
        // duration; publishProgress drops it if 100 was already sent.
        if (success) {
            publishProgress(100);
        }
        // The listener is read and cleared before the call, so a listener that throws or calls
        // back into this thread is not called twice.
        OnResultListener resultListener = listener;
        listener = null;
        if (resultListener != null) {
            resultListener.onResult(success, inFile, outFile);
        }
    }

    /**
     * Any exception thrown here after setup has begun leaves partially created objects in fields
     * for release to clean up.
     */
    private void transcode() throws IOException {
        if (inFile == null || outFile == null) {
            throw new IOException("Input or output file missing");
        }
        extractor = new MediaExtractor();
        extractor.setDataSource(inFile.getAbsolutePath());
        int videoTrack = -1;
        int audioTrack = -1;
        // Takes the first track whose mime starts with "video/" and the first with "audio/";
        // tracks without a mime and any other kinds are ignored.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }
            if (videoTrack < 0 && mime.startsWith("video/")) {
                videoTrack = i;
            } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                audioTrack = i;
            }
        }
        if (videoTrack < 0) {
            throw new IOException("No video track in " + inFile);
        }

        MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
        // These are the coded dimensions before rotation; computeOutputSize works on them too.
        videoWidth = getInt(videoFormat, MediaFormat.KEY_WIDTH, 0);
        videoHeight = getInt(videoFormat, MediaFormat.KEY_HEIGHT, 0);
        if (videoWidth <= 0 || videoHeight <= 0) {
            throw new IOException("Unknown video size " + videoWidth + "x" + videoHeight);
        }
        // Normalises into 0..359, e.g. -90 gives ((-90 % 360) + 360) % 360 = 270.
        int rotation = ((getInt(videoFormat, MediaFormat.KEY_ROTATION, 0) % 360) + 360) % 360;
        int frameRate = getInt(videoFormat, MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
        if (frameRate <= 0) {
            frameRate = DEFAULT_FRAME_RATE;
        }
        durationUs = getLong(videoFormat, MediaFormat.KEY_DURATION, 0);

        // The pixels are never rotated; rotation is carried only by the muxer's orientation hint
        // below.
        int[] size = computeOutputSize(videoWidth, videoHeight);
        outWidth = size[0];
        outHeight = size[1];
        // For example, 1280x720 at 30 fps gives 1280 * 720 * 30 / 6 = 4,608,000 bits per second.
        int videoBitrate = bitrate > 0 ? bitrate : defaultBitrate(outWidth, outHeight, frameRate);
        Log.i(TAG, "Encoding " + inFile + " " + videoWidth + "x" + videoHeight + " -> " + outWidth + "x"
                + outHeight + " bitrate " + videoBitrate + " fps " + frameRate + " rotation " + rotation);

        // Only the video track is selected on this extractor; audio is read through its own
        // extractor further down.
        extractor.selectTrack(videoTrack);
        // Asks the decoder for flexible YUV so it can hand out Images; with a null Surface the
        // frames come back as buffers or Images.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FLEXIBLE);
        decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(videoFormat, null, null, 0);
        decoder.start();

        MediaFormat encoderFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, outWidth, outHeight);
        encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FLEXIBLE);
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
        encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // Read after start; writeBuffer falls back to a packed layout for any key this format
        // lacks.
        encoderInputFormat = encoder.getInputFormat();

        // The muxer is created here but only started in startMuxer, once the encoder has reported
        // its output format.
        muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Only right angles are set as a hint; any other rotation value is written without one.
        if (rotation == 90 || rotation == 180 || rotation == 270) {
            muxer.setOrientationHint(rotation);
        }

        // A second extractor, so audio can be read independently of the video track.
        if (audioTrack >= 0) {
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(inFile.getAbsolutePath());
            audioExtractor.selectTrack(audioTrack);
            audioFormat = audioExtractor.getTrackFormat(audioTrack);
        }

        // The video is written completely before any audio. copyAudio needs the muxer already
        // started, which happens inside transcodeVideo when the encoder reports its format.
        transcodeVideo();
        copyAudio();
        // A cancel that arrives during the audio copy stops the job here, before the file is
        // finalised.
        checkCancelled();
        // Cleared before stop so that release does not call stop a second time if this one throws.
        muxerStarted = false;
        muxer.stop();
    }

    private void transcodeVideo() {
        // Each pass does at most one decoder feed and one decoder drain, followed by a full
        // encoder drain. A stage only blocks with TIMEOUT_US once the stage before it has
        // finished, so earlier stages keep getting turns.
        int idleLoops = 0;
        while (!encoderDone) {
            checkCancelled();
            boolean worked = false;
            if (!inputDone) {
                worked = feedDecoder();
            }
            if (!decoderDone) {
                worked |= drainDecoder(inputDone ? TIMEOUT_US : 0);
            }
            worked |= drainEncoder(decoderDone ? TIMEOUT_US : 0);
            if (worked) {
                idleLoops = 0;
            } else if (++idleLoops > MAX_IDLE_LOOPS) {
                throw new IllegalStateException("Codecs stalled");
            }
        }
    }

    /** Moves one sample from the extractor to the decoder. Returns true if a buffer was used. */
    private boolean feedDecoder() {
        // Waits up to TIMEOUT_US for a free input buffer; returning false counts towards the
        // caller's idle limit.
        int index = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = decoder.getInputBuffer(index);
        buffer.clear();
        int size = extractor.readSampleData(buffer, 0);
        // A negative size means the track has ended; end of stream goes in as an empty buffer, and
        // inputDone stops further feeding.
        if (size < 0) {
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
        } else {
            // The extractor's sample time becomes the presentation time that travels through the
            // decoder to the encoder and the muxer.
            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
        }
        return true;
    }

    /** Takes one decoded frame, scales it and hands it to the encoder. */
    private boolean drainDecoder(long timeoutUs) {
        // Blocks only after input has ended; before that the timeout is 0 so feeding is not held
        // up.
        int index = decoder.dequeueOutputBuffer(decoderInfo, timeoutUs);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        }
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            decoderOutputFormat = decoder.getOutputFormat();
            Log.d(TAG, "Decoder output format " + decoderOutputFormat);
            return true;
        }
        if (index < 0) {
            // INFO_OUTPUT_BUFFERS_CHANGED: buffers are fetched by index, nothing to do.
            return true;
        }
        // The end-of-stream buffer may still carry a frame, so the frame is handled first and end
        // of stream forwarded afterwards.
        boolean endOfStream = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        boolean hasFrame = decoderInfo.size > 0;
        long ptsUs = decoderInfo.presentationTimeUs;
        if (hasFrame) {
            // The copy has to be taken before releaseOutputBuffer, since the buffer or Image is no
            // longer valid after the release.
            readDecodedFrame(index, decoderInfo.offset, decoderInfo.size);
        }
        // Released before encoding so the decoder can reuse the buffer while this thread waits on
        // the encoder; the pixels are already in srcFrame.
        decoder.releaseOutputBuffer(index, false);

        if (hasFrame) {
            // queueEncoderFrame may block in dequeueEncoderInput, draining encoder output while it
            // waits.
            queueEncoderFrame(scaleFrame(), ptsUs);
            reportProgress(ptsUs);
        }
        if (endOfStream) {
            // End of stream reaches the encoder as an empty input buffer; after decoderDone,
            // drainEncoder waits up to TIMEOUT_US per call.
            int inputIndex = dequeueEncoderInput();
            encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            decoderDone = true;
        }
        return true;
    }

    /** Writes encoded output to the muxer until the encoder has nothing more for now. */
    private boolean drainEncoder(long timeoutUs) {
        // The first dequeue waits up to timeoutUs; once anything has been returned the wait drops
        // to 0, so all ready output is drained without blocking. Format changes also count as
        // work.
        boolean worked = false;
        while (!encoderDone) {
            int index = encoder.dequeueOutputBuffer(encoderInfo, worked ? 0 : timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            worked = true;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Adds the tracks using this format, which holds the codec-specific data, then
                // starts the muxer.
                startMuxer(encoder.getOutputFormat());
                continue;
            }
            if (index < 0) {
                // Other negative codes, such as buffers changed, need no action because buffers
                // are fetched by index.
                continue;
            }
            ByteBuffer data = encoder.getOutputBuffer(index);
            if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // SPS/PPS already reached the muxer through the output format.
                encoderInfo.size = 0;
            }
            if (encoderInfo.size > 0) {
                if (!muxerStarted) {
                    // Sample data must never reach the muxer before addTrack and start; this
                    // enforces that order.
                    throw new IllegalStateException("Encoder output before its format");
                }
                data.position(encoderInfo.offset);
                data.limit(encoderInfo.offset + encoderInfo.size);
                muxer.writeSampleData(videoTrackOut, data, encoderInfo);
            }
            encoder.releaseOutputBuffer(index, false);
            // Checked after the release so the last buffer is returned to the encoder; this ends
            // both this loop and transcodeVideo.
            if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                encoderDone = true;
            }
        }
        return worked;
    }

    private void startMuxer(MediaFormat videoFormat) {
        // MediaMuxer takes no new tracks after start, so every track, audio included, is added
        // here in one go even though the audio samples come later. A second format change throws.
        if (muxerStarted) {
            throw new IllegalStateException("Encoder output format changed twice");
        }
        videoTrackOut = muxer.addTrack(videoFormat);
        if (audioFormat != null) {
            audioTrackOut = muxer.addTrack(audioFormat);
        }
        muxer.start();
        muxerStarted = true;
    }

    /** Copies the audio samples to the muxer unchanged. */
    private void copyAudio() {
        // Returns at once when the source has no audio track.
        if (audioExtractor == null) {
            return;
        }
        if (!muxerStarted) {
            throw new IllegalStateException("Muxer not started");
        }
        // The larger of the track's maximum sample size and 262144 bytes; a track reporting 8192
        // still gets 262144.
        int bufferSize = Math.max(getInt(audioFormat, MediaFormat.KEY_MAX_INPUT_SIZE, 0), DEFAULT_AUDIO_BUFFER_SIZE);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            checkCancelled();
            buffer.clear();
            int size = audioExtractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            // The extractor's sync flag is passed on as the muxer's key-frame flag.
            int flags = (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // Offset 0 because readSampleData writes starting at position 0 of the cleared buffer.
            info.set(0, size, audioExtractor.getSampleTime(), flags);
            // Empty samples are not written, but the loop still advances past them.
            if (size > 0) {
                muxer.writeSampleData(audioTrackOut, buffer, info);
            }
            // advance returns false at the end of the track, which ends the copy.
            if (!audioExtractor.advance()) {
                break;
            }
        }
    }

    /** Waits for a free encoder input buffer, draining encoder output meanwhile. */
    private int dequeueEncoderInput() {
        // Drains encoder output between attempts, since an encoder holding finished output may
        // have no free input buffer; the idle count resets whenever that drain did any work.
        int idleLoops = 0;
        while (true) {
            checkCancelled();
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                return index;
            }
            if (drainEncoder(0)) {
                idleLoops = 0;
            } else if (++idleLoops > MAX_IDLE_LOOPS) {
                throw new IllegalStateException("Encoder input stalled");
            }
        }
    }

    // ---- frame transfer ----

    /** Copies the decoder output buffer at index into srcFrame as I420. */
    private void readDecodedFrame(int index, int offset, int size) {
        // Prefers the Image view, which describes its own strides; when getOutputImage throws or
        // yields null the raw buffer is read using the output format's layout.
        Image image = null;
        try {
            image = decoder.getOutputImage(index);
        } catch (RuntimeException e) {
            Log.w(TAG, "getOutputImage failed, using the output buffer", e);
        }
        if (image != null) {
            try {
                readImage(image);
            } finally {
                image.close();
            }
            return;
        }
        ByteBuffer buffer = decoder.getOutputBuffer(index);
        if (buffer == null) {
            throw new IllegalStateException("No decoder output buffer " + index);
        }
        readBuffer(buffer, offset, size);
    }

    /**
     * Only YUV_420_888 is accepted, and its crop rectangle sets the frame size copied into
     * srcFrame.
     */
    private void readImage(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalStateException("Unsupported decoder image format " + image.getFormat());
        }
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        ensureSrcFrame(width, height);
        // Chroma dimensions round up, so a width of 1279 gives 640 chroma columns.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        Image.Plane[] planes = image.getPlanes();
        // Start of the Y, U and V planes in srcFrame; for 1280x720 they are 0, 921600 and 1152000.
        int[] offsets = {0, width * height, width * height + chromaWidth * chromaHeight};
        for (int i = 0; i < 3; i++) {
            ByteBuffer plane = planes[i].getBuffer();
            // A shift of 1 halves the crop origin for the subsampled chroma planes.
            int shift = i == 0 ? 0 : 1;
            // The plane's own row and pixel strides let the same copy read planar chroma (pixel
            // stride 1) and interleaved chroma (pixel stride 2).
            copyPlaneIn(plane, 0, plane.limit(), planes[i].getRowStride(), planes[i].getPixelStride(),
                    crop.left >> shift, crop.top >> shift,
                    i == 0 ? width : chromaWidth, i == 0 ? height : chromaHeight, srcFrame, offsets[i]);
        }
    }

    /**
     * Reads a planar (I420) or semi-planar (NV12) ByteBuffer laid out as the decoder's output
     * format says. Flexible and planar formats are read as I420, all others as NV12.
     */
    private void readBuffer(ByteBuffer buffer, int offset, int size) {
        // Missing width or height keys fall back to the track's coded size.
        MediaFormat format = decoderOutputFormat != null ? decoderOutputFormat : decoder.getOutputFormat();
        int width = getInt(format, MediaFormat.KEY_WIDTH, videoWidth);
        int height = getInt(format, MediaFormat.KEY_HEIGHT, videoHeight);
        // Stride and slice height are never below width and height; missing keys default to those
        // values.
        int stride = Math.max(getInt(format, MediaFormat.KEY_STRIDE, width), width);
        int sliceHeight = Math.max(getInt(format, MediaFormat.KEY_SLICE_HEIGHT, height), height);
        // crop-right and crop-bottom are inclusive, so left 0 and right 1919 give a frame width of
        // 1920.
        int left = getInt(format, "crop-left", 0);
        int top = getInt(format, "crop-top", 0);
        int right = getInt(format, "crop-right", width - 1);
        int bottom = getInt(format, "crop-bottom", height - 1);
        int frameWidth = right - left + 1;
        int frameHeight = bottom - top + 1;
        // Any crop that is negative, empty or outside the coded size is replaced by the full
        // frame.
        if (left < 0 || top < 0 || frameWidth <= 0 || frameHeight <= 0
                || right >= width || bottom >= height) {
            left = 0;
            top = 0;
            frameWidth = width;
            frameHeight = height;
        }
        ensureSrcFrame(frameWidth, frameHeight);

        // Reads never go past the valid output region given by offset and size.
        int limit = Math.min(buffer.limit(), offset + size);
        int chromaWidth = (frameWidth + 1) / 2;
        int chromaHeight = (frameHeight + 1) / 2;
        int ySize = frameWidth * frameHeight;
        // Chroma starts after stride * sliceHeight luma bytes; a stride of 1920 with slice height
        // 1088 puts it at offset + 2,088,960.
        int chromaBase = offset + stride * sliceHeight;
        copyPlaneIn(buffer, offset, limit, stride, 1, left, top, frameWidth, frameHeight, srcFrame, 0);
        if (isPlanar(getInt(format, MediaFormat.KEY_COLOR_FORMAT, COLOR_FLEXIBLE))) {
            // Planar chroma rows take half the luma stride, and V follows a U plane of
            // chromaStride * ceil(sliceHeight / 2) bytes.
            int chromaStride = (stride + 1) / 2;
            int vBase = chromaBase + chromaStride * ((sliceHeight + 1) / 2);
            copyPlaneIn(buffer, chromaBase, limit, chromaStride, 1, left / 2, top / 2,
                    chromaWidth, chromaHeight, srcFrame, ySize);
            copyPlaneIn(buffer, vBase, limit, chromaStride, 1, left / 2, top / 2,
                    chromaWidth, chromaHeight, srcFrame, ySize + chromaWidth * chromaHeight);
        } else {
            // Semi-planar chroma is interleaved UV at the full stride, so U is read from even
            // bytes and V from odd bytes with pixel stride 2.
            copyPlaneIn(buffer, chromaBase, limit, stride, 2, left / 2, top / 2,
                    chromaWidth, chromaHeight, srcFrame, ySize);
            copyPlaneIn(buffer, chromaBase + 1, limit, stride, 2, left / 2, top / 2,
                    chromaWidth, chromaHeight, srcFrame, ySize + chromaWidth * chromaHeight);
        }
    }

    /** Fills a free encoder input buffer with an I420 frame of outWidth x outHeight. */
    private void queueEncoderFrame(byte[] frame, long ptsUs) {
        // The frame must be outWidth x outHeight I420, as returned by scaleFrame.
        int index = dequeueEncoderInput();
        Image image = null;
        try {
            image = encoder.getInputImage(index);
        } catch (RuntimeException e) {
            Log.w(TAG, "getInputImage failed, using the input buffer", e);
        }
        int size;
        // The Image path is used only for YUV_420_888; otherwise the raw buffer is written in the
        // layout of encoderInputFormat.
        if (image != null && image.getFormat() == ImageFormat.YUV_420_888) {
            writeImage(frame, image);
            // The packed I420 size is queued, e.g. 1280x720 gives 1,382,400 bytes.
            size = outWidth * outHeight * 3 / 2;
        } else {
            ByteBuffer buffer = encoder.getInputBuffer(index);
            if (buffer == null) {
                throw new IllegalStateException("No encoder input buffer " + index);
            }
            // clear resets position and limit, so copyPlaneOut's limit becomes the full capacity.
            buffer.clear();
            size = writeBuffer(frame, buffer);
        }
        encoder.queueInputBuffer(index, 0, size, ptsUs, 0);
    }

    /**
     * Each plane's row and pixel strides decide where bytes go, so planar and interleaved Images
     * are both filled from the same I420 frame.
     */
    private void writeImage(byte[] frame, Image image) {
        int chromaWidth = (outWidth + 1) / 2;
        int chromaHeight = (outHeight + 1) / 2;
        Image.Plane[] planes = image.getPlanes();
        int[] offsets = {0, outWidth * outHeight, outWidth * outHeight + chromaWidth * chromaHeight};
        for (int i = 0; i < 3; i++) {
            copyPlaneOut(frame, offsets[i], i == 0 ? outWidth : chromaWidth, i == 0 ? outHeight : chromaHeight,
                    planes[i].getBuffer(), 0, planes[i].getRowStride(), planes[i].getPixelStride());
        }
    }

    /**
     * Writes the frame in the layout of the encoder's input format and returns the byte count to
     * queue.
     */
    private int writeBuffer(byte[] frame, ByteBuffer buffer) {
        // Missing stride or slice-height keys default to the output size, i.e. a tightly packed
        // layout.
        int stride = Math.max(getInt(encoderInputFormat, MediaFormat.KEY_STRIDE, outWidth), outWidth);
        int sliceHeight = Math.max(getInt(encoderInputFormat, MediaFormat.KEY_SLICE_HEIGHT, outHeight), outHeight);
        boolean planar = isPlanar(getInt(encoderInputFormat, MediaFormat.KEY_COLOR_FORMAT, COLOR_FLEXIBLE));
        int chromaWidth = (outWidth + 1) / 2;
        int chromaHeight = (outHeight + 1) / 2;
        int ySize = outWidth * outHeight;
        int chromaBase = stride * sliceHeight;
        // Planar chroma rows use half the stride; semi-planar rows use the full stride with U and
        // V interleaved, V starting one byte after U.
        int chromaStride = planar ? (stride + 1) / 2 : stride;
        int chromaPlaneSize = chromaStride * ((sliceHeight + 1) / 2);
        int vBase = planar ? chromaBase + chromaPlaneSize : chromaBase + 1;
        // For 1280x720 planar with stride 1280 and slice height 720: chromaBase is 921600, each
        // chroma plane 640 * 360 = 230400, total 1,382,400.
        int total = planar ? chromaBase + 2 * chromaPlaneSize : chromaBase + chromaPlaneSize;
        // End of the last byte actually written.
        int needed = planar ? vBase + (chromaHeight - 1) * chromaStride + chromaWidth
                : chromaBase + (chromaHeight - 1) * chromaStride + chromaWidth * 2;
        // The check uses the end of the last byte written rather than total, so padding rows past
        // the last chroma row need not fit.
        if (buffer.capacity() < needed) {
            throw new IllegalStateException("Encoder input buffer too small: " + buffer.capacity() + " < " + needed);
        }
        int pixelStride = planar ? 1 : 2;
        copyPlaneOut(frame, 0, outWidth, outHeight, buffer, 0, stride, 1);
        copyPlaneOut(frame, ySize, chromaWidth, chromaHeight, buffer, chromaBase, chromaStride, pixelStride);
        copyPlaneOut(frame, ySize + chromaWidth * chromaHeight, chromaWidth, chromaHeight,
                buffer, vBase, chromaStride, pixelStride);
        // Clipped to the capacity so the queued size never exceeds what the buffer holds.
        return Math.min(total, buffer.capacity());
    }

    /** Returns the frame to encode: srcFrame itself or a nearest-neighbour scaled copy. */
    private byte[] scaleFrame() {
        // When the decoded frame already has the output size, srcFrame is encoded as it is,
        // without a copy.
        if (srcFrameWidth == outWidth && srcFrameHeight == outHeight) {
            return srcFrame;
        }
        int size = i420Size(outWidth, outHeight);
        if (dstFrame == null || dstFrame.length != size) {
            dstFrame = new byte[size];
        }
        int srcChromaWidth = (srcFrameWidth + 1) / 2;
        int srcChromaHeight = (srcFrameHeight + 1) / 2;
        int dstChromaWidth = (outWidth + 1) / 2;
        int dstChromaHeight = (outHeight + 1) / 2;
        int srcY = srcFrameWidth * srcFrameHeight;
        int dstY = outWidth * outHeight;
        // Each plane is scaled on its own, the chroma planes using their own rounded-up dimensions
        // in both frames.
        scalePlane(srcFrame, 0, srcFrameWidth, srcFrameHeight, dstFrame, 0, outWidth, outHeight);
        scalePlane(srcFrame, srcY, srcChromaWidth, srcChromaHeight,
                dstFrame, dstY, dstChromaWidth, dstChromaHeight);
        scalePlane(srcFrame, srcY + srcChromaWidth * srcChromaHeight, srcChromaWidth, srcChromaHeight,
                dstFrame, dstY + dstChromaWidth * dstChromaHeight, dstChromaWidth, dstChromaHeight);
        return dstFrame;
    }

    /**
     * Reallocates whenever the size changes, so a crop change in the middle of the stream gets a
     * new array and scaleFrame sees the new size.
     */
    private void ensureSrcFrame(int width, int height) {
        if (srcFrame == null || width != srcFrameWidth || height != srcFrameHeight) {
            srcFrame = new byte[i420Size(width, height)];
            srcFrameWidth = width;
            srcFrameHeight = height;
        }
    }

    /**
     * Luma plus two chroma planes rounded up; 5x3 gives 15 + 2 * 3 * 2 = 27 bytes.
     */
    private static int i420Size(int width, int height) {
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /**
     * Every color format not listed here is treated as semi-planar NV12 by readBuffer and
     * writeBuffer.
     */
    @SuppressWarnings("deprecation")
    private static boolean isPlanar(int colorFormat) {
        return colorFormat == COLOR_FLEXIBLE
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
    }

    /**
     * Copies a width x height block starting at pixel (x0, y0) of one plane into dst. Bytes past
     * limit are left as they were.
     */
    private static void copyPlaneIn(ByteBuffer src, int base, int limit, int rowStride, int pixelStride,
                                    int x0, int y0, int width, int height, byte[] dst, int dstOffset) {
        // Rows that lie fully inside the limit with pixel stride 1 use one bulk get; others are
        // copied byte by byte, skipping any byte outside the range. The bulk path moves src's
        // position.
        limit = Math.min(limit, src.limit());
        for (int row = 0; row < height; row++) {
            int pos = base + (y0 + row) * rowStride + x0 * pixelStride;
            int out = dstOffset + row * width;
            if (pixelStride == 1 && pos >= 0 && pos + width <= limit) {
                src.position(pos);
                src.get(dst, out, width);
                continue;
            }
            for (int col = 0; col < width; col++) {
                int p = pos + col * pixelStride;
                if (p >= 0 && p < limit) {
                    dst[out + col] = src.get(p);
                }
            }
        }
    }

    /** Writes a width x height plane from src into dst; bytes past dst's limit are skipped. */
    private static void copyPlaneOut(byte[] src, int srcOffset, int width, int height,
                                     ByteBuffer dst, int base, int rowStride, int pixelStride) {
        // Like copyPlaneIn in reverse: bulk put for fully fitting rows with pixel stride 1,
        // otherwise absolute puts, with bytes past the limit dropped.
        int limit = dst.limit();
        for (int row = 0; row < height; row++) {
            int pos = base + row * rowStride;
            int in = srcOffset + row * width;
            if (pixelStride == 1 && pos + width <= limit) {
                dst.position(pos);
                dst.put(src, in, width);
                continue;
            }
            for (int col = 0; col < width; col++) {
                int p = pos + col * pixelStride;
                if (p < limit) {
                    dst.put(p, src[in + col]);
                }
            }
        }
    }

    /**
     * Samples each destination pixel at the source pixel under its centre: index = ((2x + 1) *
     * srcWidth) / (2 * dstWidth), computed in long. From 1920 to 1280 wide, x = 0 maps to 0, x = 1
     * to 2 and x = 1279 to 1919.
     */
    private static void scalePlane(byte[] src, int srcOffset, int srcWidth, int srcHeight,
                                   byte[] dst, int dstOffset, int dstWidth, int dstHeight) {
        int[] xMap = new int[dstWidth];
        for (int x = 0; x < dstWidth; x++) {
            xMap[x] = (int) ((2L * x + 1) * srcWidth / (2L * dstWidth));
        }
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = srcOffset + (int) ((2L * y + 1) * srcHeight / (2L * dstHeight)) * srcWidth;
            int dstRow = dstOffset + y * dstWidth;
            for (int x = 0; x < dstWidth; x++) {
                dst[dstRow + x] = src[srcRow + xMap[x]];
            }
        }
    }

    // ---- output size ----

    /** Output size for a source of width x height (coded, before rotation). */
    private int[] computeOutputSize(int width, int height) {
        // Mode names compare case-insensitively after trimming; a size string that fails to parse
        // keeps the source size, just like MAINTAIN.
        String mode = resizeMode == null ? "" : resizeMode.trim();
        int[] target;
        if (MODE_MAINTAIN.equalsIgnoreCase(mode)) {
            target = null;
        } else if (mode.isEmpty() || MODE_AUTO.equalsIgnoreCase(mode)) {
            target = pickAutoSize(width, height);
        } else {
            target = parseSize(mode);
            if (target == null) {
                Log.w(TAG, "Unknown resize mode " + mode + ", keeping the source size");
            }
        }
        if (target == null) {
            // even rounds down, so a 1081-line source is encoded at 1080.
            return new int[]{even(width), even(height)};
        }
        return fitSize(width, height, target[0], target[1]);
    }

    /**
     * Scales width x height down into the box targetWidth x targetHeight (turned to the source's
     * orientation), keeping the source's aspect ratio. Never upscales.
     */
    private static int[] fitSize(int width, int height, int targetWidth, int targetHeight) {
        // The box is turned to the source's orientation first, so a 720x1280 portrait source with
        // a 1280x720 target uses a 720x1280 box. A square source or a square box is never turned.
        if ((width < height && targetWidth > targetHeight) || (width > height && targetWidth < targetHeight)) {
            int swap = targetWidth;
            targetWidth = targetHeight;
            targetHeight = swap;
        }
        double scale = Math.min((double) targetWidth / width, (double) targetHeight / height);
        // A scale of 1 or more means the source already fits inside the box, so it keeps its size.
        if (scale >= 1.0) {
            return new int[]{even(width), even(height)};
        }
        double sourceRatio = (double) width / height;
        double targetRatio = (double) targetWidth / targetHeight;
        // A near-match in ratio uses the box itself, e.g. 1920x1080 into 1280x720 gives exactly
        // 1280x720.
        if (Math.abs(sourceRatio - targetRatio) / targetRatio < EXACT_RATIO_TOLERANCE) {
            return new int[]{even(targetWidth), even(targetHeight)};
        }
        // Otherwise both sides are scaled and rounded: 1920x1200 into 1280x720 uses min(0.667,
        // 0.6) = 0.6, giving 1152x720.
        return new int[]{even((int) Math.round(width * scale)), even((int) Math.round(height * scale))};
    }

    /**
     * The largest tier size of the source's aspect ratio that is not larger than the source, or
     * null if there is none.
     */
    private int[] pickAutoSize(int width, int height) {
        // Works on long and short sides, so orientation plays no part. Every tier within 3% of the
        // source ratio is searched, e.g. 1920x1080 (1.778) matches 16:9. The result still goes
        // through fitSize.
        ResolutionTier[] tiers = parseTiers();
        if (tiers == null) {
            return null;
        }
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        double ratio = (double) longSide / shortSide;
        ResolutionSize best = null;
        for (ResolutionTier tier : tiers) {
            double tierRatio = tier == null ? 0 : ratioOf(tier.level);
            if (tierRatio <= 0 || Math.abs(ratio - tierRatio) / tierRatio > AUTO_RATIO_TOLERANCE) {
                continue;
            }
            for (ResolutionSize size : new ResolutionSize[]{tier.largest, tier.middle, tier.smallest}) {
                if (size == null || size.width <= 0 || size.height <= 0) {
                    continue;
                }
                // Long side is compared with long side and short with short, so a size listed in
                // either orientation can match.
                boolean fits = Math.max(size.width, size.height) <= longSide
                        && Math.min(size.width, size.height) <= shortSide;
                // Areas are compared in long; the largest fitting size across all matching tiers
                // wins.
                if (fits && (best == null || (long) size.width * size.height > (long) best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best == null ? null : new int[]{best.width, best.height};
    }

    private ResolutionTier[] parseTiers() {
        // Runs once per transcode; empty or malformed JSON yields null, and AUTO then keeps the
        // source size.
        if (TextUtils.isEmpty(resolutionJson)) {
            return null;
        }
        try {
            return new Gson().fromJson(resolutionJson, ResolutionTier[].class);
        } catch (RuntimeException e) {
            Log.w(TAG, "Bad resolution JSON", e);
            return null;
        }
    }

    /**
     * Levels not listed here give 0, which pickAutoSize skips.
     */
    private static double ratioOf(int level) {
        switch (level) {
            case ResolutionTier.LEVEL_16_9:
                return 16.0 / 9.0;
            case ResolutionTier.LEVEL_4_3:
                return 4.0 / 3.0;
            case ResolutionTier.LEVEL_1_1:
                return 1.0;
            default:
                return 0;
        }
    }

    /** Parses "WxH" as written by ResolutionSize.toString(); null if it is not one. */
    private static int[] parseSize(String text) {
        // Digits too large for an int make parseInt throw, and that also returns null.
        Matcher matcher = SIZE_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        try {
            int width = Integer.parseInt(matcher.group(1));
            int height = Integer.parseInt(matcher.group(2));
            return width > 0 && height > 0 ? new int[]{width, height} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int even(int value) {
        // Clears the low bit with a floor of 2: 721 gives 720, while 1 and 0 both give 2.
        return Math.max(value & ~1, 2);
    }

    private static int defaultBitrate(int width, int height, int frameRate) {
        // Roughly one bit for every six pixels per second, computed in long and capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) width * height * frameRate / 6);
    }

    // ---- progress, format helpers, cleanup ----

    private void reportProgress(long ptsUs) {
        // Percent of the duration, truncated and clamped to 0..100; a frame at 15 s of 60 s
        // reports 25.
        if (durationUs <= 0) {
            return;
        }
        publishProgress((int) Math.max(0, Math.min(100, ptsUs * 100 / durationUs)));
    }

    private void publishProgress(int percent) {
        // Only strictly increasing values are passed on, so repeats and timestamps that go
        // backwards are dropped.
        if (percent <= lastPercent) {
            return;
        }
        lastPercent = percent;
        if (progressListener != null) {
            progressListener.onProgress(percent, inFile);
        }
    }

    private static int getInt(MediaFormat format, String key, int defaultValue) {
        // Values stored as floats are rounded, so a frame rate of 29.97 is read as 30; any other
        // type gives the default.
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            return format.getInteger(key);
        } catch (RuntimeException e) {
            try {
                return Math.round(format.getFloat(key));
            } catch (RuntimeException notFloat) {
                return defaultValue;
            }
        }
    }

    private static long getLong(MediaFormat format, String key, long defaultValue) {
        // Values stored as ints are read through getInt, with the default narrowed to int for that
        // path.
        if (format == null || !format.containsKey(key)) {
            return defaultValue;
        }
        try {
            return format.getLong(key);
        } catch (RuntimeException e) {
            return getInt(format, key, (int) defaultValue);
        }
    }

    private void checkCancelled() {
        // Unchecked, so it passes out through any loop here to run, which logs it as a cancel
        // rather than an error.
        if (cancelled) {
            throw new CancelledException();
        }
    }

    private void release() {
        // Every field is null-checked, so this also runs when transcode failed during setup; the
        // muxer is stopped only when it was started.
        releaseCodec(decoder);
        decoder = null;
        releaseCodec(encoder);
        encoder = null;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                try {
                    muxer.stop();
                } catch (RuntimeException e) {
                    Log.w(TAG, "Muxer stop failed", e);
                }
                muxerStarted = false;
            }
            try {
                muxer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "Muxer release failed", e);
            }
            muxer = null;
        }
    }

    private static void releaseCodec(MediaCodec codec) {
        // release is attempted whether or not stop succeeded.
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (RuntimeException e) {
            // not started
        }
        try {
            codec.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "Codec release failed", e);
        }
    }

    /**
     * A RuntimeException so checkCancelled can be called from methods that declare no exceptions.
     */
    private static final class CancelledException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
