/*
 * Re-registers the new-picture job when this broadcast arrives. Jobs scheduled without persistence
 * are dropped on reboot, so this restores the watch.
 */
package com.cyrono.gomsaver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.service.NewPictureJob;
import com.cyrono.gomsaver.util.Logger;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Schedules the NewPictureJob again after a reboot
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.debug("BootReceiver", "onReceive");
        // Content-trigger jobs exist only from Android 7.0, so older platforms and a disabled
        // preference schedule nothing.
        if (PreferenceStore.getShowNewPictureNotification(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NewPictureJob.scheduleJob(context);
        }
    }
}
