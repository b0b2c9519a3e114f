/*
 * Shows one file full screen, taking its path from the launching intent. A file whose extension
 * maps to a video MIME type plays in the VideoView; anything else is loaded into the ImageView
 * through Glide. With no path, the screen finishes at once. The VideoView is kept in a field so
 * onDestroy can stop playback, and the close button finishes the screen.
 */
package com.cyrono.gomsaver;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Full-screen preview of one media file, given by path in "key.data.path.preview.activity".
 * Videos play in a VideoView, anything else is shown as an image.
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PreviewActivity";
    private static final String EXTRA_PATH = "key.data.path.preview.activity";

    /**
     * Stays null when onCreate returns early, which is why onDestroy checks it.
     */
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        findViewById(R.id.preview_close_button).setOnClickListener(this);

        // Guards against a null intent as well as a missing extra.
        String path = getIntent() != null ? getIntent().getStringExtra(EXTRA_PATH) : null;
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "no path to preview");
            finish();
            // finish() does not end onCreate, so the return keeps the code from touching views
            // with no path.
            return;
        }

        ImageView imageView = findViewById(R.id.preview_image);
        videoView = findViewById(R.id.preview_video);

        String mimeType = getMimeType(path);
        // An unknown type (null) falls into the image branch; for example, "clip.mp4" resolves to
        // "video/mp4" and plays as video.
        if (mimeType != null && mimeType.startsWith("video/")) {
            // Only the view that is used stays visible, so the two never overlap.
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(path);
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this).load(new File(path)).into(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.preview_close_button) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * MIME type from the file's extension, or null when it is unknown.
     */
    private static String getMimeType(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Requires a dot that is not the last character: "a." and "a" go straight to the fallback,
        // while "a.MP4" is lowercased to "mp4" before the lookup. Using getName means dots in
        // folder names are ignored.
        if (dot >= 0 && dot < name.length() - 1) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        // Fallback lookup by name; this may also return null, which the caller treats as an image.
        return URLConnection.guessContentTypeFromName(name);
    }
}
