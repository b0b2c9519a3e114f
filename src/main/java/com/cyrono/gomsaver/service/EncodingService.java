/*
 * Runs a bound Android service that converts a client's list of MediaItem videos and images one at
 * a time under a foreground notification. startEncoding starts an EncodingThread or
 * ImageProcessThread for the item at currentIndex, and the result listener records the outcome,
 * may delete the source, scans the new file, writes a history row and calls startEncoding with the
 * next index. In Wi-Fi-only mode each source is first uploaded through GoogleDriveService, whose
 * callbacks lock the item and revisit the same index to convert it. A connectivity receiver aborts
 * the rest of the queue, and clients follow progress through the binder and local broadcasts.
 */
package com.cyrono.gomsaver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrono.encodinglibrary.EncodingThread;
import com.cyrono.encodinglibrary.OnProgressListener;
import com.cyrono.encodinglibrary.OnResultListener;
import com.cyrono.gomsaver.MainActivity;
import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.cloud.gdrive.AuthCallback;
import com.cyrono.gomsaver.cloud.gdrive.GoogleDriveService;
import com.cyrono.gomsaver.cloud.gdrive.TaskListener;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.db.DatabaseHelper;
import com.cyrono.gomsaver.db.MediaDatabase;
import com.cyrono.gomsaver.listener.SaveListener;
import com.cyrono.gomsaver.util.ExpectedSizeComparator;
import com.cyrono.gomsaver.util.DateStampMediaScanner;
import com.cyrono.gomsaver.util.FileCopyThread;
import com.cyrono.gomsaver.util.ImageProcessThread;
import com.cyrono.gomsaver.util.Logger;
import com.cyrono.gomsaver.util.MediaScanHelper;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.StorageUtils;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service is also the auth, task and upload progress listener of its own GoogleDriveService,
 * so upload outcomes arrive here through onAuthSuccess, progressChanged, onSuccess and onError.
 */
public class EncodingService extends Service implements AuthCallback, TaskListener, MediaHttpUploaderProgressListener {

    /**
     * Number of media scans started by scanMediaFile that have not yet reported completion;
     * saveItems resets it to 0, and each completion that brings it back to 0 sends a result
     * broadcast.
     */
    private int pendingScans;

    /**
     * True from startForegroundNotification until closeNotification; the binder reports it through
     * isRunning, and updateNotification posts nothing while it is false.
     */
    private boolean running;
    /**
     * Position in mediaItems of the item being worked on. onResult, the SD-card copy listener and
     * onError move it forward by one, while the upload callbacks keep it so the same item
     * continues. Once it reaches mediaItems.size(), getCurrentItem returns null.
     */
    private int currentIndex;

    /**
     * Both locks are created in onCreate, taken in startForegroundNotification and released in
     * closeNotification, so they span a whole batch.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private WifiManager wifiManager;
    private PowerManager powerManager;
    private NotificationManager notificationManager;

    /**
     * Set per batch by saveItems. When true, every item not yet locked goes through the upload
     * step before conversion, and getTotalProgress splits each item's share between conversion and
     * upload.
     */
    private boolean wifiOnly;
    /**
     * Set by the binder's cancel and cleared by saveItems; while true, reaching the end of the
     * queue closes the notification without posting the completed one.
     */
    private boolean stopRequested;
    /**
     * Sum of all item durations, filled by computeTotalDuration and used as the denominator of
     * each video's share in getTotalProgress.
     */
    private long totalDuration;

    /**
     * True from the auth token request until the upload reaches 100 percent, succeeds or fails; in
     * Wi-Fi-only mode it switches the status text from saving to the Google Drive upload message.
     */
    private boolean uploadPending;
    private GoogleDriveService driveUploader;

    /**
     * At most one of these workers is kept, because startEncoding and closeNotification cancel and
     * clear all three through releaseEncoders.
     */
    private EncodingThread videoEncoder;
    private ImageProcessThread imageProcessor;
    private FileCopyThread sdCardCopyTask;
    /**
     * Full scale for both progress and uploadProgress of an item; an item set to this value counts
     * as finished in getTotalProgress.
     */
    private final int maxProgress = 100;

    /**
     * The queue being processed. The binder's getItems hands this same list to clients, so they
     * see each progress, error and saved change made here.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Set by isNetworkBlocked when it finds the network unusable and cleared only by saveItems;
     * once set, later connectivity broadcasts and Wi-Fi-only items call cancelAll, and onError
     * leaves the item alone.
     */
    private boolean pausedByNetwork;

    /**
     * The isHeld check keeps repeated calls from stacking acquisitions; the lock has no timeout
     * and stays held until releaseWakeLock. Any exception from the platform is printed and
     * swallowed so the batch can go on.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            try {
                wakeLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases only when held, so calling it from closeNotification more than once, or before any
     * acquire, does nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same guard as acquireWakeLock, applied to the WIFI_MODE_FULL lock made in onCreate.
     */
    private void acquireWifiLock() {
        if (wifiLock != null && !wifiLock.isHeld()) {
            try {
                wifiLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            try {
                wifiLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // network status monitoring
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Any connectivity change is checked; when isNetworkBlocked reports a block, or an
                // earlier check already paused the queue, all remaining items are aborted.
                if (isNetworkBlocked() || pausedByNetwork) {
                    cancelAll();
                }
            }
        }
    };

    /**
     * Registered once in onCreate and removed in onDestroy, so the receiver lives as long as the
     * service instance.
     */
    private void registerConnectivityReceiver() {
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    private void unregisterConnectivityReceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered; that exception is
            // ignored so onDestroy always reaches super.onDestroy.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignore) {
        }
    }

    // only blocks in Wi-Fi-only mode; marks the queue as paused by the network
    private boolean isNetworkBlocked() {
        boolean blocked = !AppUtils.hasActiveNetwork(this);
        boolean allowMobileData = PreferenceStore.getUploadUsingMobileNetwork(this);
        if (wifiOnly) {
            // With Wi-Fi-only on, the network counts as blocked when none is active, or when a
            // mobile network is connected and the mobile-data upload preference is off; for
            // example, mobile connected with the preference off gives true. Outside Wi-Fi-only
            // mode the result is false. A blocked result also sets pausedByNetwork, so this call
            // is not a pure check.
            if ((blocked) || (!allowMobileData && AppUtils.isMobileNetworkConnected(this))) {
                blocked = true;
                pausedByNetwork = true;
            } else {
                blocked = false;
            }
        } else {
            blocked = false;
        }
        return blocked;
    }

    private void cancelAll() {
        Logger.debug("EncodingService", "cancelAll");
        // Only the current and later items are marked, and finished items keep their own result.
        // Upload progress and progress at maxProgress make the aborted items count as complete in
        // getTotalProgress.
        for (int i = currentIndex; i < mediaItems.size(); i++) {
            MediaItem item = mediaItems.get(i);
            if (item != null) {
                item.setErrorCode(ErrorCode.NOT_AVAILIABLE_CONNECTION_ABORT.getCode());
                item.setUploadProgress(maxProgress);
                item.setProgress(maxProgress);
            }
        }
        // closeNotification tears the service down before the result broadcast, so clients
        // reacting to it already see isRunning false and no running workers.
        closeNotification();
        sendResultBroadcast();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the system not to recreate the service after killing it; work
        // starts only through the binder's saveItems, so there is nothing to resume from an
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("EncodingService", "onBind intent:" + intent);
        // Only a bind whose action is the IEncodingService class name gets the binder. Any other
        // bind gets null.
        if (IEncodingService.class.getName().equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("EncodingService", "onUnbind intent:" + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("EncodingService", "onCreate");
        // System handles, locks and the Drive uploader are built once per service instance; the
        // receiver registered at the end pairs with the unregister in onDestroy.
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EncodingServiceWakeLock");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "EncodingServiceWifiLock");
        // Registering this service for auth, task and upload progress callbacks is what lets the
        // Wi-Fi-only upload step come back into startEncoding.
        driveUploader = new GoogleDriveService();
        driveUploader.setAuthCallback(this);
        driveUploader.setListener(this);
        driveUploader.setUploadProgressListener(this);
        registerConnectivityReceiver();
    }

    /**
     * Depending on the item and the settings, it starts a worker, hands the item to the upload
     * step, reports a failure through onResult so the queue moves on, aborts through cancelAll, or
     * ends the batch when the index is past the list.
     */
    private void startEncoding(int requestedIndex) {
        Logger.info("EncodingService", "startEncoding position:" + requestedIndex);
        // Any earlier worker is cancelled first; this also covers the revisit of the same index
        // from the upload callbacks.
        releaseEncoders();
        // An index equal to the list size means every item has been handled. closeNotification
        // runs before the completed notification because it cancels all notifications, which would
        // otherwise remove the new one.
        if (!isValidIndex(requestedIndex)) {
            closeNotification();
            if (!stopRequested) {
                showCompletedNotification();
            }
            return;
        }
        // mediaType 0 goes to the video encoder and 1 to the image processor; any other value
        // starts nothing and leaves currentIndex where it is.
        int type = mediaItems.get(requestedIndex).mediaType;
        if (type == 0) {
            if (isValidIndex(requestedIndex)) {
                File inputFile = new File(mediaItems.get(requestedIndex).path);
                String folderName = "";
                // With the original-directory preference on, the source's parent folder name, such
                // as "Camera" for /x/DCIM/Camera/a.mp4, is handed to createOutputFile; otherwise
                // an empty name is passed.
                if (PreferenceStore.getMaintainOriginalDirectory(this)) {
                    File parent = inputFile.getParentFile();
                    if (parent != null) {
                        folderName = parent.getName();
                    }
                }
                boolean isExternalSdCard = AppUtils.isSdCardPath(inputFile.getAbsolutePath());
                File outputFile = AppUtils.createOutputFile(this, type, inputFile, folderName, isExternalSdCard);
                // For an SD-card source, the failure goes through onResult(false, ...), so
                // the item gets its error and the queue moves to the next index.
                if (outputFile == null) {
                    if (isExternalSdCard) {
                        if (getCurrentItem() != null) {
                            getCurrentItem().setErrorCode(ErrorCode.NOT_SUPPORT_SD_CARD.getCode());
                            getCurrentItem().setUploadProgress(maxProgress);
                            getCurrentItem().setProgress(maxProgress);
                            getCurrentItem().setLocked(true);
                        }
                        encodingResultListener.onResult(false, inputFile, null);
                    }
                    return;
                }
                // Storing the output path lets updateMediaPath later match the scanned output back
                // to this item.
                mediaItems.get(requestedIndex).setAlternatePath(outputFile.getAbsolutePath());
                // When keeping the original directory for an SD-card source, room is needed on
                // both the SD card and external storage, since onResult later copies the
                // output to the SD card. Otherwise only external storage is checked.
                if ((PreferenceStore.getMaintainOriginalDirectory(this) &&
                        AppUtils.isSdCardPath(mediaItems.get(requestedIndex).path)) ?
                        (!AppUtils.hasEnoughSdCardSpace(this, mediaItems.get(requestedIndex).expectedSize)
                                || !AppUtils.hasEnoughExternalSpace(mediaItems.get(requestedIndex).expectedSize)) :
                        !AppUtils.hasEnoughExternalSpace(mediaItems.get(requestedIndex).expectedSize)) {
                    if (getCurrentItem() != null) {
                        // The error code is set before onResult(false, ...). That method
                        // keeps any code other than NONE, so NOT_AVAILIABLE_MEMORY is not replaced
                        // by NOT_SUPPORT_MEDIA_FILE.
                        getCurrentItem().setErrorCode(ErrorCode.NOT_AVAILIABLE_MEMORY.getCode());
                        getCurrentItem().setUploadProgress(maxProgress);
                        getCurrentItem().setProgress(maxProgress);
                        getCurrentItem().setLocked(true);
                    }
                    encodingResultListener.onResult(false, inputFile, outputFile);
                    return;
                }
                // Wi-Fi-only items go through upload before conversion. locked marks items whose
                // upload is done or which already failed, so the revisit after the upload skips
                // this branch and converts.
                if (wifiOnly && !mediaItems.get(requestedIndex).locked) {
                    // A blocked network, an earlier network pause or an empty Google Drive account
                    // aborts the whole remaining queue, not just this item.
                    if (isNetworkBlocked() || pausedByNetwork || TextUtils.isEmpty(PreferenceStore.getGoogleDriveAccount(this))) {
                        cancelAll();
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        return;
                    }
                    // uploadPending switches the status text to the upload message. The upload
                    // continues in the auth and upload callbacks, which call startEncoding again
                    // for this index.
                    uploadPending = true;
                    driveUploader.fetchAuthToken();
                    // Conversion waits for the revisit, so any file already at this output path is
                    // removed now; the revisit asks createOutputFile for a path again.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    return;
                }
                videoEncoder = new EncodingThread(inputFile, outputFile);
                videoEncoder.setListener(encodingResultListener);
                videoEncoder.setProgressListener(encodingProgressListener);
                // The bitrate comes from the item's width and height and the output quality
                // preference; resize mode and the available-resolution JSON also come from
                // preferences.
                videoEncoder.setBitrate(AppUtils.getMaxBitrate(mediaItems.get(requestedIndex).width, mediaItems.get(requestedIndex).height, PreferenceStore.getOutputQuality(EncodingService.this)));
                videoEncoder.setResizeMode(PreferenceStore.getValueResolution(EncodingService.this));
                videoEncoder.setResolutionJson(PreferenceStore.getAvailableResolution(EncodingService.this));
                // Only videos get a progress listener; their notification updates come from
                // onProgress, while images refresh it in onResult.
                videoEncoder.start();
                return;
            } else {
                closeNotification();
                if (!stopRequested) {
                    showCompletedNotification();
                }
                return;
            }
        } else if (type == 1) {
            if (isValidIndex(requestedIndex)) {
                File inputFile = new File(mediaItems.get(requestedIndex).path);
                String folderName = "";
                if (PreferenceStore.getMaintainOriginalDirectory(this)) {
                    File parent = inputFile.getParentFile();
                    if (parent != null) {
                        folderName = parent.getName();
                    }
                }
                boolean isExternalSdCard = AppUtils.isSdCardPath(inputFile.getAbsolutePath());
                File outputFile = AppUtils.createOutputFile(this, type, inputFile, folderName, isExternalSdCard);
                if (outputFile == null) {
                    if (isExternalSdCard) {
                        if (getCurrentItem() != null) {
                            getCurrentItem().setErrorCode(ErrorCode.NOT_SUPPORT_SD_CARD.getCode());
                            getCurrentItem().setUploadProgress(maxProgress);
                            getCurrentItem().setProgress(maxProgress);
                            getCurrentItem().setLocked(true);
                        }
                        encodingResultListener.onResult(false, inputFile, null);
                    }
                    return;
                }
                mediaItems.get(requestedIndex).setAlternatePath(outputFile.getAbsolutePath());
                if ((PreferenceStore.getMaintainOriginalDirectory(this) &&
                        AppUtils.isSdCardPath(mediaItems.get(requestedIndex).path)) ?
                        (!AppUtils.hasEnoughSdCardSpace(this, mediaItems.get(requestedIndex).expectedSize)
                                || !AppUtils.hasEnoughExternalSpace(mediaItems.get(requestedIndex).expectedSize)) :
                        !AppUtils.hasEnoughExternalSpace(mediaItems.get(requestedIndex).expectedSize)) {
                    if (getCurrentItem() != null) {
                        getCurrentItem().setErrorCode(ErrorCode.NOT_AVAILIABLE_MEMORY.getCode());
                        getCurrentItem().setUploadProgress(maxProgress);
                        getCurrentItem().setProgress(maxProgress);
                        getCurrentItem().setLocked(true);
                    }
                    encodingResultListener.onResult(false, inputFile, outputFile);
                    return;
                }
                if (wifiOnly && !mediaItems.get(requestedIndex).locked) {
                    if (isNetworkBlocked() || pausedByNetwork || TextUtils.isEmpty(PreferenceStore.getGoogleDriveAccount(this))) {
                        cancelAll();
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        return;
                    }
                    uploadPending = true;
                    driveUploader.fetchAuthToken();
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    return;
                }
                imageProcessor = new ImageProcessThread();
                // The processor receives the item's stored width, height and orientation along
                // with the image quality preference.
                imageProcessor.configure(inputFile, outputFile, mediaItems.get(requestedIndex).width, mediaItems.get(requestedIndex).height, mediaItems.get(requestedIndex).orientation, PreferenceStore.getOutputQualityImage(EncodingService.this));
                imageProcessor.setListener(encodingResultListener);
                // No progress listener is set, so an image goes from 0 to maxProgress only when
                // onResult runs.
                imageProcessor.start();
                return;
            } else {
                closeNotification();
                if (!stopRequested) {
                    showCompletedNotification();
                }
                return;
            }
        }
    }

    /**
     * Called when the copy started in onResult ends. This listener, not onResult,
     * then advances the queue.
     */
    private SaveListener sdCardCopyListener = new SaveListener() {
        @Override
        public void onSaveFinished(boolean success, File originalFile, File copiedFile, File convertedFile) {
            Logger.info("EncodingService", "sdCardCopyListener onResult success:" + success);
            if (convertedFile != null) {
                // The converted file itself is deleted. Only its name is kept, joined to the
                // source's directory, as the item's thumbnail path.
                convertedFile.delete();
            }
            // The item is found by comparing its source path with originalFile; on a match its
            // alternatePath moves to the copy on the SD card.
            MediaItem foundItem = null;
            if (mediaItems.size() > 0) {
                for (MediaItem item : mediaItems) {
                    if (TextUtils.equals(item.path, originalFile.getAbsolutePath())) {
                        foundItem = item;
                        foundItem.setAlternatePath(copiedFile.getAbsolutePath());
                        if (convertedFile != null) {
                            // The thumbnail path keeps the source directory up to its last slash
                            // and adds the converted name: /sd/DCIM/clip.mp4 with converted file
                            // thumb.jpg gives /sd/DCIM/thumb.jpg.
                            foundItem.setThumbnailPath(originalFile.getAbsolutePath().substring(0, originalFile.getAbsolutePath().lastIndexOf("/") + 1).concat(convertedFile.getName()));
                        }
                        break;
                    }
                }
            }
            if (foundItem != null) {
                if (success) {
                    if (PreferenceStore.getDeleteSrcFile(EncodingService.this)) {
                        // With delete-source on, a source that cannot be removed makes the copy be
                        // deleted and the item be marked unsaved with no bytes written and
                        // NOT_SUPPORT_SD_CARD.
                        if (StorageUtils.deleteFile(EncodingService.this, originalFile)) {
                            // The removed source is scanned without a date stamp. The new file is
                            // scanned with the item's date taken.
                            scanMediaFile(originalFile, false, -1);
                            scanMediaFile(copiedFile, true, foundItem.dateTaken);
                            long now = System.currentTimeMillis();
                            saveEncodingRecord(foundItem, originalFile, copiedFile, now);
                        } else {
                            StorageUtils.deleteFile(EncodingService.this, copiedFile);
                            foundItem.setSaved(false);
                            foundItem.setBytesWritten(0);
                            foundItem.setErrorCode(ErrorCode.NOT_SUPPORT_SD_CARD.getCode());
                        }
                    } else {
                        scanMediaFile(copiedFile, true, foundItem.dateTaken);
                        long now = System.currentTimeMillis();
                        saveEncodingRecord(foundItem, originalFile, copiedFile, now);
                    }
                } else {
                    // A failed copy makes whatever reached the SD card be deleted.
                    StorageUtils.deleteFile(EncodingService.this, copiedFile);
                }
            }
            // currentIndex moves on before the broadcast, so clients reading the binder then
            // already see the next item. Once the last item closes the service, running is false
            // and updateNotification posts nothing.
            startEncoding(++currentIndex);
            sendResultBroadcast();
            if ((foundItem != null) && (foundItem.mediaType == 1)) {
                updateNotification();
            }
        }
    };

    /**
     * Receives the end of each conversion from the video and image workers, and also direct calls
     * from startEncoding for SD-card and storage failures, so both kinds of outcome take one path.
     */
    private OnResultListener encodingResultListener = new OnResultListener() {

        @Override
        public void onResult(boolean success, File inputFile, File outputFile) {
            Logger.info("EncodingService", "onResult success:" + success);
            // Items are matched by source path and the first match wins, so with duplicate paths
            // only the first item gets the result.
            MediaItem foundItem = null;
            if (mediaItems.size() > 0) {
                for (MediaItem item : mediaItems) {
                    if (TextUtils.equals(item.path, inputFile.getAbsolutePath())) {
                        foundItem = item;
                        break;
                    }
                }
            }
            if (foundItem != null) {
                // saved is set to the success flag, and countSaved counts the items where it is
                // true.
                foundItem.setSaved(success);
                foundItem.setProgress(maxProgress);
                if (success) {
                    // bytesWritten is the size of the output on disk at the moment the worker
                    // reports success.
                    if (outputFile != null) {
                        foundItem.setBytesWritten(outputFile.length());
                    }
                } else {
                    // A code already set, such as NOT_AVAILIABLE_MEMORY from startEncoding, is
                    // kept; only an item still at NONE gets the generic unsupported-file code.
                    if (foundItem.errorCode == ErrorCode.NONE.getCode()) {
                        foundItem.setErrorCode(ErrorCode.NOT_SUPPORT_MEDIA_FILE.getCode());
                    }
                }
                // start copying converted file to original location(SD card)
                if ((PreferenceStore.getMaintainOriginalDirectory(EncodingService.this)) && (success) && (AppUtils.isSdCardPath(foundItem.path))) {
                    // The copy runs on its own worker, and its listener finishes the item,
                    // including source deletion, scanning, the history row and advancing
                    // currentIndex, which is why this path returns early.
                    sdCardCopyTask = new FileCopyThread();
                    sdCardCopyTask.setSource(success, inputFile, outputFile);
                    sdCardCopyTask.setListener(sdCardCopyListener);
                    sdCardCopyTask.setMediaType(foundItem.mediaType);
                    sdCardCopyTask.setContext(EncodingService.this);
                    sdCardCopyTask.setDateTaken(foundItem.dateTaken);
                    sdCardCopyTask.start();
                    return;
                }
            }
            if (foundItem != null) {
                if (success) {
                    if (PreferenceStore.getDeleteSrcFile(EncodingService.this)) {
                        // Sources under the external storage root are removed with File.delete;
                        // other locations, such as SD-card paths, go through
                        // StorageUtils.deleteFile.
                        if (inputFile.getAbsolutePath().startsWith(StoragePaths.externalStorageRoot)) {
                            if (inputFile.delete()) {
                                scanMediaFile(inputFile, false, -1);
                                scanMediaFile(outputFile, true, foundItem.dateTaken);
                                long now = System.currentTimeMillis();
                                saveEncodingRecord(foundItem, inputFile, outputFile, now);
                            }
                        } else if (StorageUtils.deleteFile(EncodingService.this, inputFile)) {
                            scanMediaFile(inputFile, false, -1);
                            scanMediaFile(outputFile, true, foundItem.dateTaken);
                            long now = System.currentTimeMillis();
                            saveEncodingRecord(foundItem, inputFile, outputFile, now);
                        } else {
                            if (outputFile != null) {
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }
                            }
                            foundItem.setSaved(false);
                            foundItem.setBytesWritten(0);
                            foundItem.setErrorCode(ErrorCode.NOT_SUPPORT_SD_CARD.getCode());
                        }
                    } else {
                        scanMediaFile(outputFile, true, foundItem.dateTaken);
                        long now = System.currentTimeMillis();
                        saveEncodingRecord(foundItem, inputFile, outputFile, now);
                    }
                } else {
                    // On failure any output file left at the path is deleted.
                    if (outputFile != null) {
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                    }
                }
            }
            // Each result, success or failure, moves the queue on by one; after the last item,
            // startEncoding closes the service.
            startEncoding(++currentIndex);
            sendResultBroadcast();
            // Images have no progress listener, so their notification is refreshed here; videos
            // refresh it in onProgress.
            if ((foundItem != null) && (foundItem.mediaType == 1)) {
                updateNotification();
            }
        }

    };

    private OnProgressListener encodingProgressListener = new OnProgressListener() {
        @Override
        public void onProgress(int progress, File progressSource) {
            Logger.info("EncodingService", "onProgress encodingProgress:" + progress);
            if (mediaItems.size() > 0) {
                // Every item whose source path matches gets the progress, not just the first; each
                // report then broadcasts the recomputed total and refreshes the notification.
                for (MediaItem item : mediaItems) {
                    if (TextUtils.equals(item.path, progressSource.getAbsolutePath())) {
                        item.setProgress(progress);
                    }
                }
            }
            sendProgressBroadcast();
            updateNotification();
        }
    };

    /**
     * Writes one history row per converted item. The source's size is the item's, as the source
     * may already be deleted; the output's is read from disk when this is called.
     */
    private void saveEncodingRecord(MediaItem inputFileItem, File inputFile, File outputFile, long createdAt) {
        // A null item writes nothing. createdAt is the wall-clock time in milliseconds taken at
        // each call site.
        if (inputFileItem != null) {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.F_MEDIA_ID, inputFileItem.mediaId);
            values.put(DatabaseHelper.F_SRC_DATA, inputFileItem.path);
            values.put(DatabaseHelper.F_DES_DATA, outputFile.getAbsolutePath());
            values.put(DatabaseHelper.F_DATE, createdAt);
            values.put(DatabaseHelper.F_SRC_SIZE, inputFileItem.size);
            values.put(DatabaseHelper.F_DES_SIZE, outputFile.length());
            MediaDatabase.saveOrUpdate(this, values);
        }
    }

    /**
     * Returns null once currentIndex is past the end, for example after the last item or after
     * cancel clears the list; callers check for null before use.
     */
    private MediaItem getCurrentItem() {
        if (isValidIndex(currentIndex)) {
            return mediaItems.get(currentIndex);
        }
        return null;
    }

    /**
     * Only the upper bound is checked; indices here start at 0 and only grow. An empty list makes
     * every index invalid.
     */
    private boolean isValidIndex(int index) {
        return mediaItems.size() > 0 && mediaItems.size() > index;
    }

    private void scanMediaFile(File scanFile, boolean needDateStamp, long dateSeconds) {
        // The counter goes up before the scan starts, so it already covers this scan when a
        // completion callback runs.
        pendingScans++;
        // With the maintain-original-date preference on and a stamp requested,
        // DateStampMediaScanner gets dateSeconds; otherwise MediaScanHelper scans without a date.
        if (PreferenceStore.getMaintainOriginalDate(this) && needDateStamp) {
            DateStampMediaScanner scanner = new DateStampMediaScanner(this, scanFile, new MediaScannerConnection.MediaScannerConnectionClient() {

                @Override
                public void onMediaScannerConnected() {
                    Log.d("EncodingService", "onMediaScannerConnected");
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("EncodingService", "onScanCompeted path:" + path + " uri:" + uri);
                    // A completed scan with a path and a URI stores the URI on the matching item;
                    // then the counter drops, and at 0 a result broadcast tells clients that all
                    // scans are done.
                    if (!TextUtils.isEmpty(path) && uri != null) {
                        updateMediaPath(path, uri.toString());
                    }
                    pendingScans--;
                    if (pendingScans == 0) {
                        sendResultBroadcast();
                    }
                }

            }, dateSeconds);
        } else {
            MediaScanHelper scanHelper = new MediaScanHelper(this, scanFile, new MediaScannerConnection.MediaScannerConnectionClient() {

                @Override
                public void onMediaScannerConnected() {
                    Log.d("EncodingService", "onMediaScannerConnected");
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("EncodingService", "onScanCompeted path:" + path + " uri:" + uri);
                    if (!TextUtils.isEmpty(path) && uri != null) {
                        updateMediaPath(path, uri.toString());
                    }
                    pendingScans--;
                    if (pendingScans == 0) {
                        sendResultBroadcast();
                    }
                }

            });
        }
    }

    /**
     * Matches on alternatePath, which holds the output or SD-card copy path, and sets
     * thumbnailPath to the scanned content URI; every matching item is updated.
     */
    private void updateMediaPath(String path, String uri) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(uri)) {
            return;
        }
        int itemCount = mediaItems.size();
        for (int i = 0; i < itemCount; i++) {
            MediaItem item = mediaItems.get(i);
            if (TextUtils.equals(path, item.alternatePath)) {
                item.setThumbnailPath(uri);
            }
        }
    }

    /**
     * The result broadcast carries no extras, so receivers read counts and items through the
     * binder; LocalBroadcastManager keeps it inside the app process.
     */
    private void sendResultBroadcast() {
        Intent intent = new Intent();
        intent.setAction("action.encodingservice.send.broadcast.result");
        LocalBroadcastManager.getInstance(EncodingService.this).sendBroadcast(intent);
    }

    private void sendProgressBroadcast() {
        Intent intent = new Intent();
        intent.setAction("action.encodingservice.send.broadcast.progress");
        // The extra holds the same rounded 0 to 100 total that the binder's getProgressPercent
        // returns.
        intent.putExtra("key.encodingservice.send.broadcast.progress", getTotalProgress());
        LocalBroadcastManager.getInstance(EncodingService.this).sendBroadcast(intent);
    }

    /**
     * Channel id "10" and notification id 10 are shared with the progress and completed
     * notifications, so each one replaces the previous. On Android O and later the channel has to
     * exist before posting, so it is created here first.
     */
    private void startForegroundNotification() {
        // closeNotification sets this preference back to false.
        PreferenceStore.setRunningEncodingService(this, true);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = String.valueOf(10);
            String channelDescription = getString(R.string.notification_channel_name_encoding);
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.notification_channel_description_encoding));
            notificationManager.createNotificationChannel(channel);
            // setProgress(0, 0, false) shows no bar until updateNotification posts real progress.
            Notification notification = new Notification.Builder(EncodingService.this, String.valueOf(10)).setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_context_text)).setProgress(0, 0, false).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).build();
            startForeground(10, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(EncodingService.this, String.valueOf(10));
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_context_text))
                    .setProgress(0, 0, false)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis());
            startForeground(10, builder.build());
        }
        // The locks are taken once the service is in the foreground and stay held until
        // closeNotification.
        running = true;
        acquireWakeLock();
        acquireWifiLock();
    }

    /**
     * Both branches put a true boolean extra on the MainActivity intent; auto cancel removes the
     * notification when it is tapped.
     */
    private void showCompletedNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("key.show.completed.working.activity", true);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            Notification notification = new Notification.Builder(EncodingService.this, String.valueOf(10))
                    .setSmallIcon(R.drawable.ic_notification_completed)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_context_text_completed))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(10, notification);
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("key.show.completed.working.activity", true);
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(EncodingService.this, String.valueOf(10));
            Notification notification = builder.setSmallIcon(R.drawable.ic_notification_completed)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_context_text_completed))
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(10, notification);
        }
    }

    /**
     * Posts nothing when there is no current item or the service has stopped. The title shows the
     * total percent; the text shows position and status, so currentIndex 1 of 5 items gives
     * "[2/5]" followed by the saving message.
     */
    private void updateNotification() {
        if (!TextUtils.isEmpty(getStatusText()) && running) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new Notification.Builder(EncodingService.this, String.valueOf(10))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(String.valueOf(getTotalProgress()).concat("%"))
                        .setContentText(String.format("[%s/%s] %s", currentIndex + 1, mediaItems.size(), getStatusText()))
                        .setProgress(maxProgress, getTotalProgress(), false)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setOnlyAlertOnce(true)
                        .build();
                notificationManager.notify(10, notification);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(EncodingService.this, String.valueOf(10));
                Notification notification = builder.setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(String.valueOf(getTotalProgress()).concat("%"))
                        .setContentText(String.format("[%s/%s] %s", currentIndex + 1, mediaItems.size(), getStatusText()))
                        .setProgress(maxProgress, getTotalProgress(), false)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .build();
                notificationManager.notify(10, notification);
            }
        }
    }

    /**
     * Counts items whose saved flag is false. The binder's getUnsavedCount returns this value.
     */
    private int countUnsaved() {
        int total = 0;
        for (MediaItem item : mediaItems) {
            if (!item.saved) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts items whose saved flag is true, which onResult sets after a successful
     * conversion. The binder's getSavedCount returns this value.
     */
    private int countSaved() {
        int completed = 0;
        for (MediaItem item : mediaItems) {
            if (item.saved) {
                completed++;
            }
        }
        return completed;
    }

    /**
     * Weighting follows the file-type preference for the whole batch, not each item's mediaType: 0
     * weights items by duration, 1 weights them equally, any other value returns 0. Without
     * Wi-Fi-only only conversion counts, so 4 images at progress 100, 100, 50 and 0 give 62.5,
     * rounded to 63.
     */
    public int getTotalProgress() {
        double progress = 0;
        double videoConvert = 0;
        double videoUpload = 0;
        double imageResize = 0;
        double imageUpload = 0;
        if (PreferenceStore.getFileType(EncodingService.this) == 0) {
            if (wifiOnly) {
                for (MediaItem item : mediaItems) {
                    // Each item's share of the total is its duration over totalDuration. In
                    // Wi-Fi-only mode, conversion and upload each fill half of that share.
                    // Example: duration 300 of totalDuration 400 gives a 75-point share, and progress
                    // 100 with upload progress 50 adds 37.5 + 18.75 = 56.25.
                    videoConvert = (item.duration * 100.0 / totalDuration) * item.progress / (maxProgress * 2);
                    videoUpload = (item.duration * 100.0 / totalDuration) * item.uploadProgress / (maxProgress * 2);
                    progress += (videoConvert + videoUpload);
                }
            } else {
                for (MediaItem item : mediaItems) {
                    // Without upload, a video of duration 100 in a total of 400 at progress 50
                    // adds 25 * 50 / 100 = 12.5 points.
                    progress += (item.duration * 100.0 / totalDuration) * item.progress / maxProgress;
                }
            }
        } else if (PreferenceStore.getFileType(EncodingService.this) == 1) {
            if (wifiOnly) {
                for (MediaItem item : mediaItems) {
                    // Images all weigh the same. With 4 items in Wi-Fi-only mode, one item at
                    // progress 100 and upload progress 0 adds 100 / 4 / 2 = 12.5 points.
                    imageResize = (item.progress / (double) mediaItems.size()) / 2;
                    imageUpload = (item.uploadProgress / (double) mediaItems.size()) / 2;
                    progress += (imageResize + imageUpload);
                }
            } else {
                for (MediaItem item : mediaItems) {
                    imageResize = (item.progress / (double) mediaItems.size());
                    progress += imageResize;
                }
            }
        }
        // Math.round rounds halves up before the int cast, so 56.25 becomes 56 and 62.5 becomes
        // 63.
        return (int) Math.round(progress);
    }

    /**
     * Must run after mediaItems is replaced and before the first progress report, because
     * getTotalProgress divides each item's duration by this sum.
     */
    public void computeTotalDuration() {
        // Zero and repeated durations are simply summed; the result is stored in totalDuration,
        // not returned.
        long result = 0;
        for (MediaItem item : mediaItems) {
            result += item.duration;
        }
        totalDuration = result;
    }

    /**
     * Empty when no item is current, which updateNotification treats as nothing to show.
     */
    private String getStatusText() {
        if (getCurrentItem() == null) {
            return "";
        }
        return wifiOnly && uploadPending ? String.format("%s %s", getString(R.string.general_string_google_drive), getString(R.string.message_string_uploading)) : getString(R.string.message_string_saving);
    }

    /**
     * File name of the current item's source, or empty after the batch ends; exposed through the
     * binder's getFileName.
     */
    private String getCurrentFileName() {
        return getCurrentItem() != null ? AppUtils.getFileName(getCurrentItem().path) : "";
    }

    /**
     * Each worker is cancelled and its field cleared, so the next startEncoding starts with none
     * held.
     */
    private void releaseEncoders() {
        if (videoEncoder != null) {
            videoEncoder.cancel();
            videoEncoder = null;
        }
        if (imageProcessor != null) {
            imageProcessor.cancel();
            imageProcessor = null;
        }
        if (sdCardCopyTask != null) {
            sdCardCopyTask.cancel();
            sdCardCopyTask = null;
        }
    }

    /**
     * Only the uploader's tasks are cancelled; the uploader itself is kept, since onCreate creates
     * it once per service.
     */
    private void stopUpload() {
        if (driveUploader != null) {
            driveUploader.cancelTasks();
        }
    }

    /**
     * Shared teardown for normal completion and aborts: notifications are removed, the foreground
     * state is dropped, workers and uploads are cancelled, locks are released, both running flags
     * are cleared and the service asks to stop.
     */
    private void closeNotification() {
        Logger.debug("EncodingService", "closeNotification");
        notificationManager.cancelAll();
        stopForeground(true);
        releaseEncoders();
        stopUpload();
        running = false;
        releaseWakeLock();
        releaseWifiLock();
        PreferenceStore.setRunningEncodingService(this, false);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate is removed here and nowhere else.
        Logger.debug("EncodingService", "onDestroy");
        unregisterConnectivityReceiver();
        super.onDestroy();
    }

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        // getProgress() is a fraction from 0 to 1, truncated to a whole percent: 0.457 becomes 45.
        // uploadProgress holds this upload percent for getTotalProgress.
        int progress = (int) (uploader.getProgress() * 100);
        Logger.verbose("EncodingService", "progressChanged:" + progress);
        // Upload progress always goes to the item at currentIndex. At 100 percent the item is
        // locked and startEncoding runs for the same index, which now skips the upload branch and
        // converts.
        MediaItem currentItem = getCurrentItem();
        if (currentItem != null) {
            currentItem.setUploadProgress(progress);
            if (progress == maxProgress) {
                uploadPending = false;
                currentItem.setLocked(true);
                startEncoding(currentIndex);
            }
        }
        sendProgressBroadcast();
        updateNotification();
    }

    @Override
    public void onSuccess(int tag) {
        Logger.info("EncodingService", "onSuccess");
        // Ends the upload step the same way as a 100 percent progress report: upload progress
        // full, item locked, same index revisited for conversion.
        uploadPending = false;
        MediaItem currentItem = getCurrentItem();
        if (currentItem != null) {
            currentItem.setUploadProgress(maxProgress);
            currentItem.setLocked(true);
            startEncoding(currentIndex);
        }
    }

    @Override
    public void onError(int tag, ErrorCode error) {
        Logger.info("EncodingService", "onFailure errorCode:" + error);
        uploadPending = false;
        MediaItem currentItem = getCurrentItem();
        if (currentItem != null) {
            // With the network blocked or already paused by it, nothing changes here and the queue
            // does not move. Otherwise the Drive error is mapped through resolveError, the item is
            // marked finished and the queue moves on by one.
            if (!isNetworkBlocked() && !pausedByNetwork) {
                currentItem.setErrorCode(ErrorCode.resolveError(error).getCode());
                currentItem.setUploadProgress(maxProgress);
                currentItem.setProgress(maxProgress);
                startEncoding(++currentIndex);
                sendResultBroadcast();
            }
        }
    }

    @Override
    public void onAuthResult(boolean success) {
        // ignored
    }

    @Override
    public void onAuthSuccess() {
        // After authentication the current item's source file, not a converted output, is set for
        // upload, and the item's stored size goes to the quota check.
        MediaItem currentItem = getCurrentItem();
        if (currentItem != null) {
            File file = new File(currentItem.path);
            driveUploader.setLocalFile(file);
            driveUploader.checkQuota(currentItem.size);
        }
    }

    // binder handed to bound clients
    private IEncodingService.EncodingServiceStub binder = new IEncodingService.EncodingServiceStub() {

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public List<MediaItem> getItems() {
            // The live list is returned, not a copy, so clients see later changes and saveItems
            // replacing its contents.
            return mediaItems;
        }

        @Override
        public void clearNotifications() {
            cancelNotifications();
        }

        @Override
        public void cancel() {
            Logger.debug("EncodingService", "stopProcessing");
            // Clearing the list before closeNotification leaves getCurrentItem null and both
            // counts at 0; stopRequested keeps the completed notification from being posted.
            stopRequested = true;
            mediaItems.clear();
            closeNotification();
        }

        @Override
        public void saveItems(List<MediaItem> items, boolean useWifiOnly) {
            Logger.debug("EncodingService", "setMediaItems" + items);
            // Flags are reset before the list check, so even an empty call clears a previous
            // cancel and network pause.
            wifiOnly = useWifiOnly;
            stopRequested = false;
            pausedByNetwork = false;
            // Items are cloned where clone returns a copy; a null result falls back to the
            // caller's own object.
            List<MediaItem> safeCopyItems = new ArrayList<>(items.size());
            for (MediaItem item : items) {
                MediaItem copiedItem = item.clone();
                if (copiedItem != null) {
                    safeCopyItems.add(copiedItem);
                } else {
                    safeCopyItems.add(item);
                }
            }
            // An empty list changes only the flags: nothing is shown, sorted or started.
            if (safeCopyItems.size() > 0) {
                startForegroundNotification();
                Collections.sort(safeCopyItems, new ExpectedSizeComparator());
                // Reversing gives the opposite of ExpectedSizeComparator's order.
                Collections.reverse(safeCopyItems);
                // The queue is replaced in place, so a list handed out earlier by getItems shows
                // the new batch.
                mediaItems.clear();
                mediaItems.addAll(safeCopyItems);
                // currentIndex and pendingScans start again at 0 for the new batch.
                currentIndex = 0;
                pendingScans = 0;
                // Must come before startEncoding, because progress reports divide by totalDuration.
                computeTotalDuration();
                startEncoding(currentIndex);
            }
        }

        @Override
        public int getSavedCount() {
            return countSaved();
        }

        @Override
        public int getUnsavedCount() {
            return countUnsaved();
        }

        @Override
        public int getProgressPercent() {
            Logger.debug("EncodingService", "getTotalProgress:" + getTotalProgress());
            return getTotalProgress();
        }

        @Override
        public String getStatusMessage() {
            return getStatusText();
        }

        @Override
        public String getFileName() {
            return getCurrentFileName();
        }

    };

    /**
     * Removes posted notifications only, without touching the foreground state, workers or locks
     * the way closeNotification does.
     */
    private void cancelNotifications() {
        notificationManager.cancelAll();
    }

}
