/*
 * Watches the media store for new images and videos through a JobScheduler content-trigger job and
 * notifies about new camera files. scheduleJob registers job ID 1. When a trigger fires,
 * onStartJob turns the changed URIs into row IDs, queries the image and video tables for their
 * file paths, keeps those under DCIM and hands them to processImagePaths on a new thread. That
 * thread notifies for each path MediaDatabase does not hold. A handler-posted runnable then
 * re-registers the job and ends the run; onStopJob removes that runnable.
 */
package com.cyrono.gomsaver.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.cyrono.gomsaver.app.PermissionHelper;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(24)
public class NewPictureJob extends JobService {

    /**
     * Root of the media provider, registered as a trigger without FLAG_NOTIFY_FOR_DESCENDANTS, so
     * only changes reported on this exact URI fire it.
     */
    static final Uri mediaUri = Uri.parse("content://media/");
    /**
     * A URI naming one image row has exactly one segment more than this list, the row ID;
     * onStartJob uses this to tell row URIs from table URIs.
     */
    static final List<String> imageSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
    static final List<String> videoSegments = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPathSegments();
    /**
     * Column 1 is the file path that onStartJob reads with getString(1); the same two columns are
     * used for the video query.
     */
    static final String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
    /**
     * Only paths that start with this prefix are kept, so media saved outside DCIM never leads to
     * a notification.
     */
    static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    static final JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(NewPictureJob.class.getPackage().getName(), "NewPictureJob"))
            .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(new JobInfo.TriggerContentUri(mediaUri, 0))
            .build();

    JobParameters jobParams;
    /**
     * The type whose triggered IDs are being queried: image IDs in the image table, then video IDs
     * in the video table.
     */
    int mediaType;
    /**
     * Created on the thread that constructs the service, so finishRunnable runs on that thread's
     * looper.
     */
    final Handler handler = new Handler();

    /**
     * A content-trigger job fires once per schedule, so the job is scheduled again before this run
     * is finished with no retry.
     */
    final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleJob(NewPictureJob.this);
            jobFinished(jobParams, false);
        }
    };

    int videoType = 1;
    int imageType = 2;

    /**
     * Uses the same ID 1 that scheduleJob registers.
     */
    public static void cancelJob(Context context) {
        Logger.debug("NewPictureJob", "cancelJob");
        context.getSystemService(JobScheduler.class).cancel(1);
    }

    /**
     * Reports whether a job with ID 1 is among the pending jobs; a null list counts as not
     * scheduled.
     */
    public static boolean isScheduled(Context context) {
        Logger.debug("NewPictureJob", "isScheduled");
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobList = jobScheduler.getAllPendingJobs();
        if (jobList == null) {
            return false;
        }
        for (int i = 0; i < jobList.size(); i++) {
            JobInfo jobInfo = jobList.get(i);
            if (jobInfo.getId() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the thread started by onStartJob. If job 1 is no longer pending, for example after
     * cancelJob, nothing is shown. An exception for one path is printed, and the loop moves on to
     * the next path.
     */
    private void processImagePaths(final List<String> paths) {

        boolean isScheduled = isScheduled(this);

        Logger.debug("NewPictureJob", "processImagePaths scheduled:" + isScheduled);

        if (!isScheduled) {
            return;
        }

        for (String path : paths) {

            try {

                if (PreferenceStore.getShowNewPictureNotification(getApplicationContext())) {

                    // Paths already recorded in MediaDatabase produce no notification.
                    if (MediaDatabase.hasEntry(getApplicationContext(), path)) {

                    } else {
                        // Mode 2 shows at most one notification per day, as in
                        // CameraEventReceiver; any other mode notifies for every new path.
                        int notificationMode = PreferenceStore.getCameraNotification(getApplicationContext());
                        if (notificationMode == 2) {
                            if (PreferenceStore.shouldShowNotificationOnceADay(getApplicationContext())) {
                                NotificationHelper.getInstance().showNotification(path);
                                PreferenceStore.postponeNotificationOnceADay(getApplicationContext());
                            }
                        } else {
                            NotificationHelper.getInstance().showNotification(path);
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Scheduling with an ID that is already scheduled replaces that job, so repeated calls leave
     * one job watching both media tables and their descendant row URIs.
     */
    public static void scheduleJob(Context context) {
        Logger.debug("NewPictureJob", "scheduleJob");
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(context, NewPictureJob.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(mediaUri, 0))
                .build();
        jobScheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.debug("NewPictureJob", "onStartJob params:" + params);
        Cursor cursor;
        jobParams = params;
        final List<String> paths = new ArrayList<>();
        // Without read permission, or with null trigger lists, no paths are gathered, but the run
        // is still finished and rescheduled below.
        if (PermissionHelper.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE") && params.getTriggeredContentAuthorities() != null && params.getTriggeredContentUris() != null) {
            List<String> segments;
            cursor = null;
            ArrayList<String> imageIds = new ArrayList<>();
            ArrayList<String> videoIds = new ArrayList<>();
            for (Uri uri : params.getTriggeredContentUris()) {
                segments = uri.getPathSegments();
                if (!(segments == null || segments.size() != imageSegments.size() + 1)) {
                    if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                        imageIds.add(segments.get(segments.size() - 1));
                    }
                }
            }
            for (Uri uri : params.getTriggeredContentUris()) {
                segments = uri.getPathSegments();
                if (!(segments == null || segments.size() != videoSegments.size() + 1)) {
                    if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                        videoIds.add(segments.get(segments.size() - 1));
                    }
                }
            }
            // mediaType is chosen by reference identity, so the first pass queries images and the
            // second queries videos. For IDs 42 and 57 the selection is "_id=? OR _id=?" with
            // arguments 42 and 57.
            for (ArrayList<String> ids : Arrays.asList(imageIds, videoIds)) {
                mediaType = ids == imageIds ? imageType : videoType;
                if (ids.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ids.size(); i++) {
                        if (sb.length() > 0) {
                            sb.append(" OR ");
                        }
                        sb.append("_id");
                        sb.append("=?");
                    }
                    String selection = sb.toString();
                    String[] selectionArgs = ids.toArray(new String[0]);
                    try {
                        if (mediaType == imageType) {
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                        } else if (mediaType == videoType) {
                            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                        }
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String path = cursor.getString(1);

                                if (path != null && path.startsWith(dcimPath)) {
                                    paths.add(path);
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        // A SecurityException from a query is logged, and that table gives no
                        // paths.
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        // The finish callback is posted even if starting the thread throws. Returning true keeps
        // the run open until finishRunnable calls jobFinished.
        try {
            if (paths.size() > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processImagePaths(paths);
                    }
                }).start();
            }
        } finally {
            // The 1 ms delay makes the finish run on the handler's looper after onStartJob has
            // returned; it does not wait for processImagePaths.
            handler.postDelayed(finishRunnable, 1);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug("NewPictureJob", "onStopJob params:" + params);
        // With the pending finish removed, this run does not call scheduleJob, and returning false
        // asks the system not to retry.
        handler.removeCallbacks(finishRunnable);
        return false;
    }
}
