/*
 * Explains one permission, chosen by the intent extra "key.request.code": 100 for storage and 101
 * for accounts. Confirm asks PermissionHelper for that permission. The helper's results come back
 * through onRequestPermissionsResult or onActivityResult (codes 200 and 201) and reach
 * permissionCallback. A grant that is confirmed by hasPermission returns RESULT_OK and finishes.
 * Cancel returns RESULT_CANCELED, and a denial only shows a toast and keeps the screen open.
 * MediaListActivity acts on RESULT_OK for these same two codes.
 */
package com.cyrono.gomsaver;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrono.gomsaver.app.PermissionCallback;
import com.cyrono.gomsaver.app.PermissionHelper;
import com.cyrono.gomsaver.util.Logger;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PermissionActivity";

    private Button cancelButton, confirmButton;
    private ImageView iconView;
    private TextView titleText, messageText;
    /**
     * Stays -1 without the extra; then no text is set and confirm does nothing, so only cancel
     * closes the screen.
     */
    private int requestCode;
    private PermissionHelper permissionHelper;

    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // The permission is checked again before finishing, so RESULT_OK is set only when it
            // is actually held.
            if (requestCode == 100) {
                if (PermissionHelper.hasPermission(PermissionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (requestCode == 101) {
                if (PermissionHelper.hasPermission(PermissionActivity.this, Manifest.permission.GET_ACCOUNTS)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            Toast.makeText(PermissionActivity.this, getString(R.string.permission_toast_warning), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        bindViews();
        setupContent();
    }

    /**
     * Set up views according to request code.
     */
    private void setupContent() {
        // The helper is created before the request code is read, so the callback exists before any
        // click.
        permissionHelper = new PermissionHelper(this, permissionCallback);

        if (getIntent() != null) {
            requestCode = getIntent().getIntExtra("key.request.code", -1);
        }

        if (requestCode == 100) {
            iconView.setImageResource(R.drawable.icon_save);
            titleText.setText(getString(R.string.permission_storage));
            messageText.setText(getString(R.string.permission_storage_message));
        } else if (requestCode == 101) {
            iconView.setImageResource(R.drawable.icon_address);
            titleText.setText(getString(R.string.permission_account));
            messageText.setText(getString(R.string.permission_account_message));
        }
    }

    /**
     * bind views.
     */
    private void bindViews() {
        cancelButton = findViewById(R.id.btn_cancel);
        confirmButton = findViewById(R.id.btn_confirm);
        iconView = findViewById(R.id.image);
        titleText = findViewById(R.id.tv_title);
        messageText = findViewById(R.id.tv_message);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        // Only codes 200 and 201 belong to the helper; other results are only logged.
        if (requestCode == 200 || requestCode == 201) {
            if (permissionHelper != null) {
                permissionHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_confirm) {
            // Confirm requests only the permission that matches the code shown on screen.
            if (requestCode == 100) {
                if (permissionHelper != null) {
                    permissionHelper.requestPermissions(100,
                            R.string.permission_dialog_allow_storage, Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            } else if (requestCode == 101) {
                if (permissionHelper != null) {
                    permissionHelper.requestPermissions(101,
                            R.string.permission_dialog_allow_accounts, Manifest.permission.GET_ACCOUNTS);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult requestCode:" + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
