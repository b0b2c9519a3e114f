/*
 * Builds and posts the single new-picture notification, with a large icon downsampled toward 350
 * by 350 pixels. One lazily created instance holds the NotificationManager obtained from
 * GApplication. showNotification picks the builder and the decode route by platform level: from
 * Android 7.0 the string is decoded as a file path, and below that it is read as a content URI.
 * This matches the strings that NewPictureJob and CameraEventReceiver pass in.
 */
package com.cyrono.gomsaver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyrono.gomsaver.MainActivity;
import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class NotificationHelper {

    private static NotificationHelper instance;

    /**
     * The method is already synchronized, so the inner check runs under the class lock as well,
     * and at most one instance is created.
     */
    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    private NotificationManager notificationManager;

    private NotificationHelper() {
        this.notificationManager = (NotificationManager) GApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Halves both sides while both halves still reach the target, so the result is a power of two.
     * For 4000x3000 and 350x350: 2000x1500 gives 2, 1000x750 gives 4, 500x375 gives 8, then 250 is
     * below 350, so 8 is returned. Failed bounds decoding leaves -1 sizes, which gives 1.
     */
    public int computeSampleSize(BitmapFactory.Options options,
                                 int targetWidth, int targetHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        try {
            while (true) {
                if (width / 2 >= targetWidth
                        && height / 2 >= targetHeight) {
                    width /= 2;
                    height /= 2;
                    inSampleSize *= 2;
                } else
                    break;
            }
        } catch (Exception e) {
        }

        return inSampleSize;
    }

    /**
     * The first decode reads only the image size into opts. The second decodes pixels at the
     * computed sample size and returns null if the file cannot be decoded.
     */
    public Bitmap decodeFileSampled(ContentResolver cr, String path,
                                    int targetWidth, int targetHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = computeSampleSize(opts, targetWidth, targetHeight);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * A stream consumed by the bounds pass cannot be reused, so the URI is opened a second time
     * for the pixel decode. Open or close failures propagate as IOException.
     */
    public Bitmap decodeUriSampled(ContentResolver cr, Uri uri,
                                   int targetWidth, int targetHeight) throws IOException {

        InputStream is = cr.openInputStream(uri);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opts);
        is.close();

        opts.inSampleSize = computeSampleSize(opts, targetWidth, targetHeight);
        opts.inJustDecodeBounds = false;

        is = cr.openInputStream(uri);
        Bitmap resized = BitmapFactory.decodeStream(is, null, opts);
        is.close();

        return resized;
    }

    public void showNotification(String uri) {
        Logger.debug("GNotificationManager", "showNotification");
        Context context = GApplication.getInstance();
        // A fixed ID serves as the channel ID, the PendingIntent request code and the notification
        // ID, so each new notification replaces the previous one.
        int notificationId = 100;

        Intent intent = new Intent(GApplication.getInstance(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = PendingIntent.FLAG_MUTABLE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat the previous PendingIntent with request code 100 is cancelled and a new
            // one is created for each notification.
            flags |= PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags |= PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent mainPendingIntent = PendingIntent.getActivity(GApplication.getInstance(), notificationId, intent, flags);

        /* Android O and above need a notification channel */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationId), context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
            // Creating a channel whose ID already exists does not add a second channel, so this
            // call is repeated on every notification.
            notificationManager.createNotificationChannel(notificationChannel);
            try {
                Notification notification = new Notification.Builder(context, String.valueOf(notificationId))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(decodeFileSampled(context.getContentResolver(), uri, 350, 350))
                        .setContentTitle(context.getString(R.string.camera_notification_context_text))
                        .setContentText(context.getString(R.string.camera_notification_context_text_completed))
                        .setContentIntent(mainPendingIntent)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .build();
                notificationManager.notify(notificationId, notification);
            } catch (Exception err) {
                // A failed decode or post is only printed, and then no notification appears.
                err.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Notification notification = new NotificationCompat.Builder(context, String.valueOf(notificationId))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setLargeIcon(decodeFileSampled(context.getContentResolver(), uri, 350, 350))
                            .setContentTitle(context.getString(R.string.camera_notification_context_text))
                            .setContentText(context.getString(R.string.camera_notification_context_text_completed))
                            .setContentIntent(mainPendingIntent)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .build();
                    notificationManager.notify(notificationId, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Below Android 7.0 the string is parsed as a content URI, as
                    // CameraEventReceiver supplies.
                    Notification notification = new NotificationCompat.Builder(context, String.valueOf(notificationId))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setLargeIcon(decodeUriSampled(context.getContentResolver(), Uri.parse(uri), 350, 350))
                            .setContentTitle(context.getString(R.string.camera_notification_context_text))
                            .setContentText(context.getString(R.string.camera_notification_context_text_completed))
                            .setContentIntent(mainPendingIntent)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .build();
                    notificationManager.notify(notificationId, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
