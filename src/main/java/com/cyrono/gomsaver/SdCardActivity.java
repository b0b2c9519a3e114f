package com.cyrono.gomsaver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.util.StorageUtils;

/**
 * Explains how to grant access to the SD card, then asks for the card's root folder with the
 * system folder picker. On success the tree URI, card name and enabled flag are stored and the
 * screen finishes with RESULT_OK; otherwise it finishes with RESULT_CANCELED and stores nothing.
 */
public class SdCardActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SdCardActivity";
    private static final int REQUEST_OPEN_DOCUMENT_TREE = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_card);
        findViewById(R.id.sd_card_select_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sd_card_select_button) {
            openDocumentTree();
        }
    }

    private void openDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, REQUEST_OPEN_DOCUMENT_TREE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no folder picker", e);
            Toast.makeText(this, R.string.sd_card_activity_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OPEN_DOCUMENT_TREE) {
            return;
        }

        Uri tree = data != null ? data.getData() : null;
        if (resultCode == RESULT_OK && tree != null && saveTree(tree, data.getFlags())) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Keeps read/write access to the tree across reboots and stores it as the SD card.
     * Returns false, storing nothing, when the permission cannot be taken.
     */
    private boolean saveTree(Uri tree, int resultFlags) {
        int flags = resultFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getContentResolver().takePersistableUriPermission(tree, flags);
        } catch (SecurityException e) {
            Log.w(TAG, "takePersistableUriPermission failed: " + tree, e);
            Toast.makeText(this, R.string.sd_card_activity_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        StorageUtils.saveSdCardTree(getApplicationContext(), tree);
        PreferenceStore.setSdCardEnabled(getApplicationContext(), true);
        Log.d(TAG, "SD card tree saved: " + tree);
        return true;
    }
}
