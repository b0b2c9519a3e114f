/*
 * Reports, per request code, whether requested permissions were granted or denied.
 */
package com.cyrono.gomsaver.app;

public interface PermissionCallback {
    void onPermissionGranted(int requestCode);
    void onPermissionDenied(int requestCode);
}
