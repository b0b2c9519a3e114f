/*
 * Runs Android runtime permission requests for an activity and reports each outcome to a
 * PermissionCallback under the caller's request code. requestPermissions answers at once when all
 * permissions are already granted or the device predates API 23. Otherwise a PermissionActivity
 * host shows the system dialog itself, and any other host launches PermissionActivity for a
 * result. The host must forward onRequestPermissionsResult and onActivityResult to the same helper
 * instance, because the rationale state saved during requestPermissions decides whether a denial
 * is reported or app settings are opened. Coming back from settings re-checks the permission and
 * reports under the original code.
 */
package com.cyrono.gomsaver.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyrono.gomsaver.PermissionActivity;

// Request codes: 100 storage, 101 accounts; 200 and 201 are the matching app settings screens.
public class PermissionHelper {
    /**
     * Host used for checks, for launching screens and for the rationale query after a denial;
     * onActivityResult uses its own Activity argument instead.
     */
    private AppCompatActivity activity;
    private PermissionCallback callback;
    /**
     * True when, just before the last dialog, no requested permission would show a rationale. Only
     * requestPermissions writes it, so onRequestPermissionsResult must run on the same instance
     * after it.
     */
    private boolean rationaleNotShown = false;

    public PermissionHelper(AppCompatActivity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Permissions are granted at install time below API 23, so older devices report true without a
     * check.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * The request code travels both as the "key.request.code" extra and as the result code, so the
     * outcome comes back to the host's onActivityResult under the same number.
     */
    private void startPermissionActivity(int requestCode, int messageResId) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra("key.request.code", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns without launching anything, and so without any callback, if the host is finishing.
     * The code passed, 200 or 201, comes back through onActivityResult, which maps it to 100 or
     * 101.
     */
    private void openAppSettings(int requestCode) {
        if (activity.isFinishing()) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * An empty permissions list leaves hasAllPermissions true and reports granted at once.
     * Otherwise the rationale flag is recorded before any dialog appears, so
     * onRequestPermissionsResult can compare against it later.
     */
    public void requestPermissions(int requestCode, int messageResId, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onPermissionGranted(requestCode);
            }
        } else {
            boolean hasAllPermissions = true;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }

            if (hasAllPermissions) {
                if (callback != null) {
                    callback.onPermissionGranted(requestCode);
                }
            } else {
                boolean shouldShowRequestPermissionRationale = false;
                for(String permission:permissions) {
                    // OR across all permissions: a single permission that would show a rationale
                    // makes the whole request count as rationale-shown.
                    shouldShowRequestPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }

                rationaleNotShown = !shouldShowRequestPermissionRationale;

                // Inside PermissionActivity the requested set comes from requestCode, not from the
                // varargs; any code other than 100 or 101 requests nothing and no callback fires.
                if(activity instanceof PermissionActivity) {
                    if(requestCode == 100) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    } else if(requestCode == 101) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
                    }
                } else {
                    startPermissionActivity(requestCode, messageResId);
                }
            }
        }
    }

    /**
     * resultCode and data are not read; the real permission state is re-checked instead. For 200
     * only READ_EXTERNAL_STORAGE is tested, so that one permission decides the storage result.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode == 201) {
            boolean hasAllPermissions = true;
            if(hasPermission(activity, Manifest.permission.GET_ACCOUNTS) == false) {
                hasAllPermissions = false;
            }

            if(hasAllPermissions) {
                if(callback != null) {
                    callback.onPermissionGranted(101);
                }
            } else {
                if(callback != null) {
                    callback.onPermissionDenied(101);
                }
            }
        } else if(requestCode == 200) {
            boolean hasAllPermissions = true;
            if(hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
                hasAllPermissions = false;
            }

            if (hasAllPermissions) {
                if (callback != null) {
                    callback.onPermissionGranted(100);
                }
            } else {
                if (callback != null) {
                    callback.onPermissionDenied(100);
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasAllPermissions = true;
        if(grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }
        }

        if(hasAllPermissions) {
            if(callback != null) {
                callback.onPermissionGranted(requestCode);
            }
        } else {
            boolean shouldShowRequestPermissionRationale = false;
            for(String permission:permissions) {
                shouldShowRequestPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            // A denial is reported when a rationale shows now or already showed before the
            // request. If the rationale was false before the request and is false again after the
            // denial, the user is sent to app settings instead; for example, request 101 denied
            // this way opens settings with 201.
            if(shouldShowRequestPermissionRationale || !rationaleNotShown) {
                if(callback != null) {
                    callback.onPermissionDenied(requestCode);
                }
            } else {
                if(requestCode == 100) {
                    openAppSettings(200);
                } else if(requestCode == 101) {
                    openAppSettings(201);
                }
            }
        }
    }
}
