/*
 * On platforms before Android 7.0, shows a new-picture notification for a camera broadcast's data
 * URI, passing the URI string to NotificationHelper, which reads it through the ContentResolver
 * there.
 */
package com.cyrono.gomsaver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.service.NotificationHelper;
import com.cyrono.gomsaver.util.Logger;

public class CameraEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent data) {
        Logger.debug("CameraEventReceiver", "onReceive");
        // From Android 7.0 new media is handled by NewPictureJob, so this broadcast is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        } else if (PreferenceStore.getShowNewPictureNotification(context) && data != null && data.getData() != null) {
            final int notificationMode = PreferenceStore.getCameraNotification(context);
            // Mode 2 allows one notification per day: it shows only when the store permits, then
            // the window is pushed forward.
            if (notificationMode == 2) {
                if (PreferenceStore.shouldShowNotificationOnceADay(context)) {
                    NotificationHelper.getInstance().showNotification(data.getData().toString());
                    PreferenceStore.postponeNotificationOnceADay(context);
                }
            } else {
                NotificationHelper.getInstance().showNotification(data.getData().toString());
            }
        }
    }
}
