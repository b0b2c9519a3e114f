/*
 * Shows the progress and final results of an encoding run held by the application's working
 * manager. Progress and result broadcasts arrive through a local receiver that is registered in
 * onCreate and unregistered in onDestroy. Both kinds of broadcast feed updateProgress, which
 * switches between the in-progress layout and a completed summary with saved and failed counts,
 * saved size, save location and time. Back, close and cancel all go through onBackPressed, which
 * asks for confirmation while work runs and may offer a rating dialog once it is done. A share
 * action snapshots the root view on the UI thread, writes it to a PNG in a background task and
 * sends it through a chooser, deleting the file when the chooser returns.
 */
package com.cyrono.gomsaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.app.StoragePaths;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.dialog.RateDialogFragment;
import com.cyrono.gomsaver.service.RemoteServiceWrapper;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Only the confirm button of the back-press dialog calls cancel on the service; finishing, hiding
 * or sharing leave the service alone.
 */
public class WorkingActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * VIEW START
     */

    private LinearLayout graphicLayout;
    private FrameLayout frameRoot;
    private LinearLayout completedLayout;
    private LinearLayout incompletedLayout;
    private TextView titleText;
    private TextView messageProcessText;
    private TextView messageFileTitleText;
    private TextView savePathText;
    private TextView successCountText;
    private TextView failCountText;
    private TextView savedSizeText;
    private TextView currentDateText;
    private ImageView animationView;

    private Button showFileButton;
    private Button closeButton;
    private Button hideButton;
    private Button cancelButton;

    private LinearLayout shareScreenLayout;
    private LinearLayout loadingCaptureLayout;

    /**
     * VIEW END
     */


    /**
     * VARIABLE START
     */

    private final int shareRequestCode = 1000;

    private final int progressStart = 0;
    private final int progressComplete = 100;

    /**
     * When set from the launch intent, updateProgress shows the completed summary and
     * onBackPressed skips the confirm dialog, whatever the progress value.
     */
    private boolean showCompleted;
    private boolean completed;
    /**
     * Highest percent accepted so far, starting at 0; updateProgress drops lower values, and
     * onBackPressed needs 100 here before it will leave without confirmation.
     */
    private int lastProgress;

    /**
     * Written by the share task's background thread and read in onPostExecute and
     * onActivityResult; each share reuses the same file name.
     */
    private File tempFile;
    private ShareImageTask shareTask;

    /**
     * Source of the progress, status message, file name, counts and items shown here, and the
     * target of cancel.
     */
    private RemoteServiceWrapper encodingService;

    /**
     * VARIABLE END
     */


    /**
     * RECEIVER START
     */

    private EncodingReceiver progressReceiver = new EncodingReceiver();

    /**
     * These action strings must match the ones tested in EncodingReceiver.onReceive; a single
     * receiver is registered for both filters.
     */
    private IntentFilter progressFilter = new IntentFilter("action.encodingservice.send.broadcast.progress");
    private IntentFilter resultFilter = new IntentFilter("action.encodingservice.send.broadcast.result");

    public WorkingActivity() {
        super();
    }

    /**
     * RECEIVER END
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to false, which leaves the choice of layout to the progress
        // value.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("key.show.completed.working.activity", false)) {
                showCompleted = true;
            }
            getIntent().getBooleanExtra("key.show.interstitial.ad", false);
        }

        // Must be set before bindViews, because bindViews ends by drawing the service's current
        // progress.
        encodingService = GApplication.getInstance().getWorkingManager();

        setContentView(R.layout.activity_working);

        bindViews();

        try {

            // The single unregisterReceiver call in onDestroy removes this receiver under both
            // filters.
            LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, progressFilter);
            LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, resultFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        encodingService = GApplication.getInstance().getWorkingManager();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Because && binds tighter than ||, this reads as (progress 100, service present and not
        // running) or showCompleted; only then does back fall through to the rating check and the
        // normal back action.
        if (lastProgress == 100
                && encodingService != null
                && !encodingService.isRunning() || showCompleted) {

        } else {
            // While the run is unfinished, back opens a confirm dialog instead of leaving; its tag
            // lets dismissCancelDialog find and close it once the run completes.
            MessageDialog dialog = new MessageDialog();
            Bundle args = new Bundle();
            args.putInt("ARG_TITLE", R.string.general_string_notification);
            args.putInt("ARG_MESSAGE", R.string.dialog_back_pressed_message);
            args.putBoolean("ARG_CANCELABLE", true);
            args.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
            args.putInt("ARG_BUTTON_LEFT_TEXT", R.string.general_string_cancel);
            args.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_suspend_or_confirm);
            dialog.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFinishing()) {
                        return;
                    }
                    dialog.dismiss();
                }
            });

            dialog.setRightClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isFinishing()) {
                        return;
                    }

                    dialog.dismiss();

                    // Confirm both leaves this screen and stops the service; the left button only
                    // closes the dialog and lets the run continue.
                    finish();
                    if (encodingService != null) {
                        encodingService.cancel();
                    }
                }

            });
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "GDialogFragment_CancelEncoding");

            return;
        }

        // The stored flag is read before this press writes it below, so the write only affects
        // later presses; when the rating dialog shows, the return keeps the activity open until
        // the next back press.
        if (PreferenceStore.isFirstPerfectSuccess(this)) {
            if (null != encodingService) {
                if (encodingService.getUnsavedCount() == 0) {
                    if (PreferenceStore.shouldShowRateThisApp(this)) {
                        new RateDialogFragment().show(getSupportFragmentManager(), "RateDialogFragment");
                        return;
                    }
                }
            }

        }
        // Zero unsaved items counts as a perfect run and is stored for later presses.
        if (null != encodingService
                && encodingService.getUnsavedCount() == 0) {
            PreferenceStore.setFirstPerfectSuccess(this, true);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Close and cancel both go through onBackPressed to get the same confirmation and rating
        // logic; hide sends the user to the home screen and leaves this activity and the run in
        // place.
        if (v.getId() == R.id.btn_show_file) {
            openWorkingDetail();
        } else if (v.getId() == R.id.btn_close) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_hide) {
            AppUtils.launchHomeScreen(this);
        } else if (v.getId() == R.id.btn_cancel) {
            onBackPressed();
        } else if (v.getId() == R.id.lin_share_screen) {
            // A share still running is cancelled before a new one starts; the new task's
            // constructor captures the screen at once on the UI thread, and the loading overlay
            // stays up until onPostExecute hides it.
            if (shareTask != null) {
                shareTask.cancel(true);
            }

            shareTask = new ShareImageTask();
            shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            loadingCaptureLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums the savings of the service's items; a null list gives 0.
     */
    private String formatSavedSize(List<MediaItem> items) {
        long saved = 0;
        if (items != null) {
            for (MediaItem item : items) {
                // Only saved items that have written bytes count; an item of 100 MB with 30 MB
                // written adds 70 MB.
                if (item.saved
                        && item.bytesWritten != 0) {
                    saved += item.size - item.bytesWritten;
                }
            }
        }

        // The clamp acts on the total, not on each item: an item saving 40 and one losing 60 give
        // -20, which is shown as 0.
        return AppUtils.formatFileSize(saved >= 0 ? saved : 0, false);
    }

    private void updateProgress(int progress) {
        // Updates below the last accepted percent are ignored, except that 100 is always accepted;
        // with lastProgress at 40, a 35 is dropped and a 40 is drawn again.
        if (progress == progressComplete || progress >= lastProgress) {
            lastProgress = progress;

            // Completion needs both 100 percent and a service that reports it is no longer
            // running, so a 100 that arrives while it still runs keeps the progress layout up;
            // showCompleted overrides both conditions.
            if ((lastProgress == progressComplete
                    && null != encodingService
                    && !encodingService.isRunning())
                    || showCompleted) {

                graphicLayout.setVisibility(View.GONE);
                completedLayout.setVisibility(View.VISIBLE);
                incompletedLayout.setVisibility(View.GONE);

                // With the maintain-original-directory preference on, a fixed label replaces the
                // path; otherwise the save directory for the preferred file type is shown.
                if (PreferenceStore.getMaintainOriginalDirectory(this)) {
                    savePathText.setText(getString(R.string.string_maintain_original_save_to_location));
                } else {
                    savePathText.setText(AppUtils.getSaveDirectory(PreferenceStore.getFileType(this)));
                }

                successCountText.setText(String.valueOf(encodingService.getSavedCount()));
                // The fail count is the same getUnsavedCount value that onBackPressed treats as zero
                // failures.
                failCountText.setText(String.valueOf(encodingService.getUnsavedCount()));

                savedSizeText.setText(formatSavedSize(encodingService.getItems()));

                currentDateText.setText(getCurrentDate());

                // Closes a back-press confirm dialog that is still open, since it would otherwise
                // offer to cancel a run that has already finished.
                dismissCancelDialog();

                completed = true;

            } else {
                graphicLayout.setVisibility(View.VISIBLE);
                completedLayout.setVisibility(View.GONE);
                incompletedLayout.setVisibility(View.VISIBLE);

                // Shows the raw percent, so 42 becomes "42%".
                titleText.setText(String.valueOf(progress) + "%");

                if (null != encodingService) {

                    String message = encodingService.getStatusMessage();
                    // An empty message keeps the previous text; the saving message turns aqua, any
                    // message containing the uploading text turns white, and others keep their
                    // current color.
                    if (!TextUtils.isEmpty(message)) {
                        messageProcessText.setText(message);
                        if (TextUtils.equals(message, getString(R.string.message_string_saving))) {
                            messageProcessText.setTextColor(ContextCompat.getColor(this, R.color.aqua_100_00e9fe));
                        } else if (message.contains(getString(R.string.message_string_uploading))) {
                            messageProcessText.setTextColor(ContextCompat.getColor(this, R.color.white_100_ffffff));
                        }
                    }

                    String fileTitle = encodingService.getFileName();
                    // An empty name keeps the file name shown last.
                    if (!TextUtils.isEmpty(fileTitle)) {
                        messageFileTitleText.setText(fileTitle);
                    }
                }
            }
        }
    }

    private String getCurrentDate() {
        // Four-digit year, then dot-separated month and day, then 24-hour hours and minutes, in
        // the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        Date resultDate = new Date(System.currentTimeMillis());
        return sdf.format(resultDate);
    }

    private void dismissCancelDialog() {
        try {
            // Looks the dialog up by the same tag that onBackPressed used; any exception here is
            // caught and only printed.
            MessageDialog dialog = (MessageDialog) getSupportFragmentManager().findFragmentByTag("GDialogFragment_CancelEncoding");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each clickable view reports to this activity's onClick, which dispatches on the view id.
     */
    private void bindViews() {
        frameRoot = findViewById(R.id.frm_root);
        graphicLayout = findViewById(R.id.lin_gra);
        completedLayout = findViewById(R.id.lin_completed);
        incompletedLayout = findViewById(R.id.lin_incompleted);
        titleText = findViewById(R.id.tv_title);
        messageProcessText = findViewById(R.id.tv_message_process);
        messageFileTitleText = findViewById(R.id.tv_message_file_title);
        savePathText = findViewById(R.id.tv_save_path);
        successCountText = findViewById(R.id.tv_success_count);
        failCountText = findViewById(R.id.tv_fail_count);
        savedSizeText = findViewById(R.id.tv_message_saved_size);
        currentDateText = findViewById(R.id.tv_current_date);
        animationView = findViewById(R.id.iv_anim);

        shareScreenLayout = findViewById(R.id.lin_share_screen);
        shareScreenLayout.setOnClickListener(this);

        loadingCaptureLayout = findViewById(R.id.lin_loading_capture);
        // The capture overlay starts hidden and is shown only while a share task runs.
        loadingCaptureLayout.setVisibility(View.GONE);

        showFileButton = findViewById(R.id.btn_show_file);
        showFileButton.setOnClickListener(this);
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        hideButton = findViewById(R.id.btn_hide);
        hideButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        // Draws the current state right away, so a screen opened mid-run or after completion is
        // correct before the next broadcast arrives.
        if (null != encodingService) updateProgress(encodingService.getProgressPercent());
    }

    private void openWorkingDetail() {
        Intent intent = new Intent(this, WorkingDetailActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the share chooser's return is handled; the snapshot is deleted whatever the result
        // code is.
        if (requestCode == shareRequestCode) {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation starts once the window is attached and stops on detach, so it runs only
        // while shown; the cast needs the iv_anim background to be an AnimationDrawable.
        AnimationDrawable boxAnimation = (AnimationDrawable) animationView.getBackground();
        boxAnimation.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AnimationDrawable boxAnimation = (AnimationDrawable) animationView.getBackground();
        boxAnimation.stop();
    }

    /**
     * Local broadcasts are delivered on the main thread, so this receiver can update views
     * directly.
     */
    private class EncodingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                if (intent.getAction().equals("action.encodingservice.send.broadcast.progress")) {
                    // -1 marks a missing extra and is filtered out below.
                    int progress = intent.getIntExtra("key.encodingservice.send.broadcast.progress", -1);
                    Logger.debug("WorkingActivity", "onReceive ACTION_SEND_BROADCAST_PROGRESS:" + progress);
                    if (null != encodingService) {
                        if (progress > -1) {
                            updateProgress(progress);
                        }
                    }
                } else if (intent.getAction().equals("action.encodingservice.send.broadcast.result")) {
                    // The percent is not read from this broadcast; the service is asked for its
                    // current one, which lets updateProgress check again whether the service is
                    // still running.
                    if (null != encodingService) {
                        Logger.debug("WorkingActivity", "onReceive ACTION_SEND_BROADCAST_RESULT:" + encodingService.getProgressPercent());

                        updateProgress(encodingService.getProgressPercent());
                    }
                }
            }
        }
    }

    private class ShareImageTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        /**
         * The constructor runs where the task is created, in onClick on the UI thread, so the view
         * snapshot is taken there; only encoding and file writing happen in the background.
         */
        public ShareImageTask() {
            frameRoot.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(frameRoot.getDrawingCache());
            frameRoot.setDrawingCacheEnabled(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The whole image is encoded in memory first and then written out in one call.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            try {
                // Creates the image directory on first use; the fixed file name means each share
                // overwrites the previous snapshot.
                File file = new File(StoragePaths.imageDir);
                if (!file.exists()) {
                    file.mkdirs();
                }

                tempFile = new File(StoragePaths.imageDir, "temp.png");
                FileOutputStream fos = new FileOutputStream(tempFile);
                try {
                    fos.write(stream.toByteArray());
                } finally {
                    fos.close();
                }

                // The bitmap is freed once it is encoded; this step is skipped if an earlier step
                // in the try threw.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri contentUri = null;
            // On Android N and later, a FileProvider content URI is used and read/write access is
            // granted to each package found for the send intent; older versions pass a plain file
            // URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(
                        GApplication.getInstance(),
                        "com.cyrono.gomsaver.provider", tempFile);

                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                List<ResolveInfo> resInfoList = GApplication.getInstance().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    GApplication.getInstance().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                contentUri = Uri.fromFile(tempFile);
            }
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Started for result with shareRequestCode, so onActivityResult can delete the temp
            // file when the chooser returns.
            startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.general_string_share)), shareRequestCode);

            loadingCaptureLayout.setVisibility(View.GONE);
        }


    }

}
