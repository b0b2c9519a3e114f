package com.cyrono.gomsaver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import android.graphics.Bitmap;

import com.cyrono.gomsaver.service.NewPictureJob;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Makes real media files for the tests: noisy JPEGs and MP4 files with a movie and a video track header. */
public final class MediaFiles {

    private static File storage;

    private MediaFiles() {
    }

    /**
     * Points the device's external storage and its public folders at one folder for the whole run
     * and empties it: the app keeps its storage paths for the life of its process, as on a phone,
     * while Robolectric would give each test folders of its own. The folder is the one holding the
     * DCIM the app saw first (the new-picture job keeps it from the app's start).
     * It also readies the native graphics runtime on this, the main, thread: the runtime sets its JNI
     * constants up at their first use, which two threads can't do at once: two of the app's background
     * threads (Glide's decoders) doing it together abort the process ("Class not found: java/nio/...").
     */
    public static File freshStorage() throws IOException {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        if (storage == null) {
            storage = new File((String) ReflectionHelpers.getStaticField(NewPictureJob.class, "dcimPath")).getParentFile();
        }
        delete(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        return storage;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A JPEG of the given size at a camera's high quality; noise keeps it large (over 1 byte a pixel). */
    public static File jpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(width * 31L + height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.95f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
        return file;
    }

    /** An MP4 whose header gives the size and duration, padded with media data to the given length. */
    public static File mp4(File file, int width, int height, long durationMs, long length) throws IOException {
        file.getParentFile().mkdirs();
        byte[] mvhd = box("mvhd", out -> {
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt((int) durationMs);
        });
        byte[] tkhd = box("tkhd", out -> {
            out.writeInt(0);
            out.write(new byte[72]);
            out.writeInt(width << 16);
            out.writeInt(height << 16);
        });
        byte[] hdlr = box("hdlr", out -> {
            out.writeInt(0);
            out.writeInt(0);
            out.writeBytes("vide");
            out.write(new byte[12]);
        });
        byte[] moov = box("moov", out -> {
            out.write(mvhd);
            out.write(box("trak", trak -> {
                trak.write(tkhd);
                trak.write(box("mdia", mdia -> mdia.write(hdlr)));
            }));
        });
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(box("ftyp", ftyp -> ftyp.writeBytes("isom")));
            out.write(moov);
            long mdat = Math.max(8, length - out.getFilePointer());
            out.writeInt((int) mdat);
            out.writeBytes("mdat");
            out.setLength(out.getFilePointer() - 8 + mdat);
        }
        return file;
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.write(new DataOutputStream(content));
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(box);
        out.writeInt(8 + content.size());
        out.writeBytes(type);
        content.writeTo(out);
        return box.toByteArray();
    }
}
