/*
 * Serves media queries from an in-memory SQLite index that each query, update, delete, insert and
 * scan_file call first rescans against the files on disk, so rows come only from files and never
 * from callers. A provider instance starts with empty tables and keeps nothing after it is gone,
 * unlike the phone's persistent media store.
 */
package com.cyrono.gomsaver.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's media store (Robolectric has none): a ContentProvider for the "media"
 * authority that serves the videos and images on the device's external storage and SD card. Before each
 * query it brings its index up to date with the files there (new files get a row, vanished files
 * lose theirs) and reads each new file's facts: path, size and dates from the file, a JPEG's or
 * PNG's width and height (and a JPEG's EXIF orientation) from its header, an MP4's width, height
 * and duration from its container's boxes. Queries, selections and sort orders run in SQLite;
 * updates (such as a new date taken) are kept, and the media scanner's scan_file call answers the
 * scanned file's row. {@link #register()} installs it.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] VIDEO_EXTENSIONS = {"mp4", "m4v", "3gp", "mov"};
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png"};

    private SQLiteDatabase db;

    /** Registers the stand-in for the media authority in the running Robolectric app. */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"video", "images"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
                    + " date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER,"
                    + " duration INTEGER, orientation INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && segments.get(1).equals("video")) {
            return "video";
        }
        if (segments.size() >= 3 && segments.get(1).equals("images")) {
            return "images";
        }
        // Only the video and images collections are served here; audio, files and downloads URIs,
        // which the media store answers, throw instead.
        throw new IllegalArgumentException("Unknown media URI " + uri);
    }

    private static String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 4) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(segments.get(3));
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        sync(table);
        // Android's media store sorts with the UNICODE collation; plain SQLite here has only its own.
        String order = sortOrder == null ? null : sortOrder.replaceAll("(?i)COLLATE\\s+UNICODE", "");
        Cursor cursor = db.query(table, projection, withId(uri, selection), selectionArgs, null, null, order);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        sync(table);
        int count = db.update(table, values, withId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        sync(table);
        int count = 0;
        // Unlike the media store, which counts the rows it removes, this counts files actually
        // deleted from disk and leaves row removal to the second sync; a file that can't be
        // deleted keeps its row.
        try (Cursor cursor = db.query(table, new String[]{"_data"}, withId(uri, selection), selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(0)).delete()) {
                    count++;
                }
            }
        }
        sync(table);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        sync(table);
        // Unlike the media store, insert adds no row and ignores every value but _data: it answers
        // the URI of the row sync already made for a file at that path, or null when no such file
        // exists yet.
        try (Cursor cursor = db.query(table, new String[]{"_id"}, "_data = ?", new String[]{values.getAsString("_data")}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return ContentUris.withAppendedId(uri, cursor.getLong(0));
            }
        }
        return null;
    }

    /** The media scanner's call: indexes the file and answers its row's URI, as the media store does. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Bundle out = new Bundle();
        // Any other method name gets an empty bundle here, where the media store handles a number
        // of call methods.
        if ("scan_file".equals(method)) {
            for (Uri media : new Uri[]{MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI}) {
                String table = table(media);
                sync(table);
                try (Cursor row = db.query(table, new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null)) {
                    if (row.moveToFirst()) {
                        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(media, row.getLong(0)));
                    }
                }
            }
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // The media store answers a MIME type for its URIs; this stub answers null for every URI.
        return null;
    }

    /** Brings the table up to date with the files on external storage and a mounted SD card. */
    private void sync(String table) {
        boolean video = table.equals("video");
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), video ? VIDEO_EXTENSIONS : IMAGE_EXTENSIONS, files);
        // as the phone's media store indexes every volume, a mounted SD card's files too
        for (StorageVolume volume : getContext().getSystemService(StorageManager.class).getStorageVolumes()) {
            if (volume.isRemovable() && volume.getDirectory() != null) {
                collect(volume.getDirectory(), video ? VIDEO_EXTENSIONS : IMAGE_EXTENSIONS, files);
            }
        }

        List<String> known = new ArrayList<>();
        // a row added or removed is a change the media store tells its observers of
        boolean changed = false;
        try (Cursor cursor = db.query(table, new String[]{"_data"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (new File(path).isFile()) {
                    known.add(path);
                } else {
                    db.delete(table, "_data = ?", new String[]{path});
                    changed = true;
                }
            }
        }
        for (File file : files) {
            if (!known.contains(file.getAbsolutePath())) {
                db.insert(table, null, describe(file, video));
                changed = true;
            }
        }
        if (changed) {
            getContext().getContentResolver().notifyChange(
                    video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        }
    }

    private static void collect(File dir, String[] extensions, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, extensions, out);
            } else if (extension(child.getName(), extensions) != null) {
                out.add(child);
            }
        }
    }

    private static String extension(String name, String[] extensions) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (lower.endsWith("." + extension)) {
                return extension;
            }
        }
        return null;
    }

    private static ContentValues describe(File file, boolean video) {
        String name = file.getName();
        String extension = extension(name, video ? VIDEO_EXTENSIONS : IMAGE_EXTENSIONS);
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", name.substring(0, name.length() - extension.length() - 1));
        values.put("_size", file.length());
        // date_added is taken from the file's modification time, whereas the media store records
        // when it first indexed the file.
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        int[] size = {0, 0};
        try {
            if (video) {
                values.put("mime_type", extension.equals("3gp") ? "video/3gpp" : "video/mp4");
                long[] facts = readMp4(file);
                size = new int[]{(int) facts[0], (int) facts[1]};
                values.put("duration", facts[2]);
            } else if (extension.equals("png")) {
                values.put("mime_type", "image/png");
                size = readPngSize(file);
            } else {
                values.put("mime_type", "image/jpeg");
                size = readJpegSize(file);
                int exif = new ExifInterface(file.getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                values.put("orientation", exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            }
        } catch (IOException | RuntimeException unreadable) {
            // a file whose header can't be read keeps zero sizes, as on a phone
        }
        values.put("width", size[0]);
        values.put("height", size[1]);
        return values;
    }

    /** Width and height from a JPEG's start-of-frame segment. */
    static int[] readJpegSize(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(file)))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                throw new IOException("not a JPEG");
            }
            while (true) {
                int marker = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                boolean startOfFrame = marker >= 0xFFC0 && marker <= 0xFFCF
                        && marker != 0xFFC4 && marker != 0xFFC8 && marker != 0xFFCC;
                if (startOfFrame) {
                    in.readUnsignedByte();
                    int height = in.readUnsignedShort();
                    int width = in.readUnsignedShort();
                    return new int[]{width, height};
                }
                skip(in, length - 2);
            }
        }
    }

    /** Width and height from a PNG's IHDR chunk. */
    static int[] readPngSize(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            skip(in, 16);
            return new int[]{in.readInt(), in.readInt()};
        }
    }

    /**
     * Width, height and duration in milliseconds from an MP4 (ISO base media) file: the movie
     * header's timescale and duration, and the video track's header width and height.
     */
    static long[] readMp4(File file) throws IOException {
        long[] facts = new long[3];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            readBoxes(in, 0, in.length(), facts, new boolean[1]);
        }
        return facts;
    }

    private static void readBoxes(RandomAccessFile in, long start, long end, long[] facts, boolean[] videoTrack) throws IOException {
        long position = start;
        while (position + 8 <= end) {
            in.seek(position);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, StandardCharsets.ISO_8859_1);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < header) {
                return;
            }
            long body = position + header;
            switch (name) {
                case "moov":
                case "mdia":
                    readBoxes(in, body, position + size, facts, videoTrack);
                    break;
                case "trak": {
                    boolean[] isVideo = new boolean[1];
                    long[] track = new long[3];
                    readBoxes(in, body, position + size, track, isVideo);
                    if (isVideo[0] && facts[0] == 0) {
                        facts[0] = track[0];
                        facts[1] = track[1];
                    }
                    break;
                }
                case "mvhd": {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3);
                    long timescale;
                    long duration;
                    if (version == 1) {
                        in.skipBytes(16);
                        timescale = in.readInt() & 0xFFFFFFFFL;
                        duration = in.readLong();
                    } else {
                        in.skipBytes(8);
                        timescale = in.readInt() & 0xFFFFFFFFL;
                        duration = in.readInt() & 0xFFFFFFFFL;
                    }
                    facts[2] = timescale == 0 ? 0 : duration * 1000 / timescale;
                    break;
                }
                case "tkhd": {
                    int version = in.readUnsignedByte();
                    in.seek(body + (version == 1 ? 84 : 72) + 4);
                    facts[0] = (in.readInt() & 0xFFFFFFFFL) >> 16;
                    facts[1] = (in.readInt() & 0xFFFFFFFFL) >> 16;
                    break;
                }
                case "hdlr":
                    in.skipBytes(8);
                    byte[] handler = new byte[4];
                    in.readFully(handler);
                    videoTrack[0] = new String(handler, StandardCharsets.ISO_8859_1).equals("vide");
                    break;
                default:
                    break;
            }
            position += size;
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                throw new IOException("unexpected end of file");
            }
            count -= skipped;
        }
    }
}
