package com.cyrono.gomsaver.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's video codec (Robolectric has none): it configures Robolectric's media
 * shadows as the device's H.264 hardware. {@link #install(File...)} puts an AVC encoder that takes
 * sizes up to 1920x1088 into the codec list (ShadowMediaCodecList), registers an H.264 decoder and
 * encoder (ShadowMediaCodec) sized for the largest frame of the given videos, and makes each given
 * MP4 file readable by MediaExtractor (ShadowMediaExtractor): a video track with the width, height
 * and duration of the file's header at 30 frames a second, each sample taken from the file's bytes,
 * and an AAC track of 16 kB a second of them. The decoder turns a sample into a raw YUV 4:2:0 frame
 * of the track's size (luma from the sample's bytes), the encoder turns a frame into as many bytes
 * as its bitrate gives a frame; ShadowMediaMuxer writes the samples to the output file as they come
 * (no MP4 boxes). Extractor samples carry no times (the shadow has none), so progress moves at the end.
 */
public final class VideoCodecs {

    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int SAMPLE_SIZE = 1024;
    private static final int AUDIO_BYTES_PER_SECOND = 16000;

    private static MediaFormat encoderFormat;

    private VideoCodecs() {
    }

    /** The device's H.264 codecs and codec list, and the given MP4 files as the extractor reads them. */
    public static void install(File... videos) throws IOException {
        ShadowMediaCodecList.reset();
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, AVC);
        caps.setString("size-range", "16x16-1920x1088");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps)
                        .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());

        int frame = 16 * 16 * 3 / 2;
        for (File video : videos) {
            long[] facts = MediaStoreProvider.readMp4(video);
            int width = (int) facts[0];
            int height = (int) facts[1];
            frame = Math.max(frame, width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2));
            DataSource source = DataSource.toDataSource(video.getAbsolutePath());
            MediaFormat track = MediaFormat.createVideoFormat(AVC, width, height);
            track.setLong(MediaFormat.KEY_DURATION, facts[2] * 1000);
            track.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            ShadowMediaExtractor.addTrack(source, track,
                    read(video, Math.max(1, (int) (facts[2] * FRAME_RATE / 1000)), SAMPLE_SIZE));
            MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
            audio.setLong(MediaFormat.KEY_DURATION, facts[2] * 1000);
            ShadowMediaExtractor.addTrack(source, audio,
                    read(video, 1, (int) Math.max(1, facts[2] * AUDIO_BYTES_PER_SECOND / 1000)));
        }
        ShadowMediaCodec.addDecoder(AVC, new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, frame, new Decoder()));
        ShadowMediaCodec.addEncoder(AVC, new ShadowMediaCodec.CodecConfig(frame, frame / 4, new Encoder()));
    }

    /** The format the H.264 encoder was last configured with (its width and height are the output's). */
    public static MediaFormat encoderFormat() {
        return encoderFormat;
    }

    /** count pieces of the given size from evenly spaced places in the file. */
    private static byte[] read(File file, int count, int size) throws IOException {
        byte[] data = new byte[count * size];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < count; i++) {
                long at = in.length() * i / count;
                in.seek(at);
                in.read(data, i * size, (int) Math.min(size, in.length() - at));
            }
        }
        return data;
    }

    /** Makes a frame of the configured size from each sample: luma repeats the sample's bytes, chroma is grey. */
    private static final class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private volatile int width;
        private volatile int height;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int length = in.remaining();
            if (length == 0) {
                return;
            }
            for (int i = 0; i < width * height; i++) {
                out.put(in.get(in.position() + i % length));
            }
            for (int i = 2 * ((width + 1) / 2) * ((height + 1) / 2); i > 0; i--) {
                out.put((byte) 128);
            }
        }
    }

    /** Keeps as many bytes of each frame as the configured bitrate gives a frame. */
    private static final class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        private volatile int bytesPerFrame;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            encoderFormat = format;
            bytesPerFrame = Math.max(1, format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / format.getInteger(MediaFormat.KEY_FRAME_RATE));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int count = Math.min(in.remaining(), Math.min(out.remaining(), bytesPerFrame));
            for (int i = 0; i < count; i++) {
                out.put(in.get(in.position() + (int) ((long) i * in.remaining() / count)));
            }
        }
    }
}
