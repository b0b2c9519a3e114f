/*
 * Runs the main screen, which sums up how much storage the selected media could save and starts
 * the encoding and backup work. onCreate builds the MediaAdapter and the views, then asks for
 * storage permission. A grant (request code 100) starts a loader whose ID is the stored file type,
 * 0 for video and 1 for image. onScanFinished redraws the donut, the size texts and the buttons
 * from the adapter's selection. Starting or resuming work passes through the static
 * ServiceWaitTask, which waits for the application's WorkingManager before the selection is handed
 * over and WorkingActivity opens. A backup first asks for the accounts permission (code 101), then
 * signs in through GoogleDriveService, whose success runs the same encoding path with the
 * Wi-Fi-only flag set.
 */
package com.cyrono.gomsaver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PermissionCallback;
import com.cyrono.gomsaver.app.PermissionHelper;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.base.BaseMediaActivity;
import com.cyrono.gomsaver.cloud.gdrive.AuthCallback;
import com.cyrono.gomsaver.cloud.gdrive.GoogleDriveService;
import com.cyrono.gomsaver.data.MediaAdapter;
import com.cyrono.gomsaver.data.SortOrder;
import com.cyrono.gomsaver.dialog.AdDialogFragment;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.Logger;
import com.cyrono.gomsaver.util.StorageUtils;
import com.cyrono.gomsaver.view.DonutProgress;

import java.util.Calendar;

public class MainActivity extends BaseMediaActivity
        implements View.OnClickListener,
        Handler.Callback,
        AuthCallback,
        DonutProgress.OnProgressListener {

    /**
     * Static, so it is shared by every MainActivity instance. Each new wait cancels the previous
     * task and clears its listener first, so an older screen's callback never fires.
     */
    private static ServiceWaitTask waitTask;
    /**
     * Request codes that let onActivityResult tell results from SettingActivity and SdCardActivity
     * apart from the permission codes 100, 101, 200 and 201.
     */
    private final int settingRequestCode = 1002;
    private final int sdCardRequestCode = 1003;

    /**
     * Holds the pending one-second SD card refresh. onScanFinished cancels it and replaces it on
     * each scan, so only the newest refresh runs.
     */
    private DelayedRefreshTask refreshTask;

    private PermissionHelper permissionHelper;

    private MediaAdapter mediaAdapter;
    /**
     * Set to true when onScanFinished finds a non-empty selection and back to false in
     * onDataReset. While it is true, the file-type toggle click is ignored.
     */
    private boolean dataLoaded;

    private LinearLayout descriptionLayout;
    private DonutProgress donutProgress;
    private TextView fileCountText;
    private TextView totalSizeText;
    private TextView expectedSizeText;
    private TextView moreText;
    private TextView emptyDescriptionText;
    private ImageView toolbarChildImage;
    private ImageButton toggleFileTypeButton;
    private ImageButton startButton;
    private ImageButton mediaListButton;
    private ImageButton settingButton;
    private ImageButton sdCardButton;


    /**
     * Handles the storage grant (100) and the accounts grant (101). PermissionHelper calls it, and
     * onActivityResult also calls it directly when either code returns RESULT_OK.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionDenied(int requestCode) {
            Toast.makeText(MainActivity.this, getString(R.string.permission_toast_warning), Toast.LENGTH_SHORT).show();
            // A refused storage permission closes the screen, because nothing can be scanned. A
            // refused accounts permission only shows the toast.
            if (requestCode == 100) {
                finish();
            }
        }

        @Override
        public void onPermissionGranted(int requestCode) {
            if (requestCode == 100) {
                boolean isAllowed = PermissionHelper.hasPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (isAllowed) {
                    // Destroys the loaders for both file types so that only the loader for the
                    // current type, whose ID is the type itself, stays alive.
                    getSupportLoaderManager().destroyLoader(0);
                    getSupportLoaderManager().destroyLoader(1);

                    getSupportLoaderManager().initLoader(PreferenceStore.getFileType(MainActivity.this), null, MainActivity.this);

                    // If the stored flag says the encoding service is running, the activity waits
                    // for its WorkingManager and then jumps to the working screen when a job is in
                    // progress.
                    if (PreferenceStore.isRunningEncodingService(MainActivity.this)) {
                        // Detaching the listener before cancelling keeps an older wait from
                        // reacting once this one replaces it.
                        if (waitTask != null) {
                            waitTask.setListener(null);
                            waitTask.cancel(true);
                            waitTask = null;
                        }

                        waitTask = new ServiceWaitTask();
                        waitTask.setListener(new ServiceReadyListener() {
                            @Override
                            public void onReady(boolean success) {
                                if (success) {
                                    // service is an inherited field. Filling it here lets later
                                    // code, such as notifyServiceOption, reach the same manager.
                                    service = GApplication.getInstance().getWorkingManager();
                                    if (service != null) {
                                        service.clearNotifications();

                                        // 작업이 진행 중이면 작업 화면으로 이동
                                        if (service.isRunning()) {
                                            openWorkingActivity(false, false);
                                        }
                                    }
                                }
                            }
                        });
                        // The thread pool executor lets the wait run alongside other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            else if (requestCode == 101) {
                boolean isAllowed = PermissionHelper.hasPermission(MainActivity.this, Manifest.permission.GET_ACCOUNTS);
                if (isAllowed) {
                    // The drive client is created only once, on first use. signIn reports back
                    // through onAuthSuccess or onAuthResult on this activity.
                    if (driveClient == null) {
                        driveClient = new GoogleDriveService();
                    }
                    driveClient.signIn(MainActivity.this, MainActivity.this);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Media Data
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onScanFinished() {
        Logger.debug(getScreenName(), "updateViews");

        // Drops stored SD card settings when the card is gone, before the screen is redrawn from
        // them.
        StorageUtils.clearSdCardSettingsIfAbsent(MainActivity.this);

        // SD 카드 상태는 잠시 후 다시 확인해 갱신함
        if (StorageUtils.isSdkAtLeastLollipop()) {
            // Cancelling interrupts the sleeping task, so a stale refresh never reaches
            // onPostExecute.
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            refreshTask = new DelayedRefreshTask();
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Only 0 (video) and 1 (image) change the logo, the toggle, the donut label and its color.
        // Any other value leaves them as they are.
        int fileType = PreferenceStore.getFileType(MainActivity.this);
        if (fileType == 0) {
            toolbarChildImage.setImageResource(R.drawable.img_logo_video);
            toggleFileTypeButton.setImageResource(R.drawable.toggle_video);
            donutProgress.setBottomTextPrefix(getString(R.string.general_string_video));
            donutProgress.setInnerBackgroundColor(ContextCompat.getColor(this, R.color.deep_sky_blue_100_00aeff));
        } else if (fileType == 1) {
            toolbarChildImage.setImageResource(R.drawable.img_logo_img);
            toggleFileTypeButton.setImageResource(R.drawable.toggle_img);
            donutProgress.setBottomTextPrefix(getString(R.string.general_string_image));
            donutProgress.setInnerBackgroundColor(ContextCompat.getColor(this, R.color.summer_sky_100_26C0CC));
        }

        // 총 파일 개수가 0임.. 저장 버튼 비활성화
        if (mediaAdapter.getSelectedCount() == 0) {
            donutProgress.setEmpty(true);
            donutProgress.setProgress(0);
            startButton.setEnabled(false);

            setFileCountText();
            setTotalSizeText(0);
            setExpectedSizeText(0);

            if (fileType == 0) {
                mediaListButton.setImageResource(R.drawable.drawable_btn_media_list_video);
            } else if (fileType == 1) {
                mediaListButton.setImageResource(R.drawable.drawable_btn_media_list_image);
            }
            moreText.setVisibility(View.GONE);
            return;
        }

        // 총 파일 개수가 0이 아님.. Description 숨기고
        long totalSize = mediaAdapter.getSelectedSize();
        long expectedSize = mediaAdapter.getSelectedExpectedSize();

        setFileCountText();
        setTotalSizeText(totalSize);
        setExpectedSizeText(expectedSize);

        // The donut's center text is the saving, the total size minus the expected encoded size.
        donutProgress.setText(AppUtils.formatFileSize(totalSize - expectedSize, false));
        // 절약 가능한 용량 (totalSize - expectedSize) 을 뺀 나머지 비율
        donutProgress.setRealProgress(100 - ((totalSize - expectedSize) * 100) / totalSize);
        donutProgress.setRealTotalSize(totalSize);
        donutProgress.setEmpty(false);
        donutProgress.animateProgress();
        dataLoaded = true;

        descriptionLayout.setVisibility(View.GONE);
        emptyDescriptionText.setVisibility(View.VISIBLE);

        // The threshold is 100 MiB (104,857,600 bytes). Below it, video mode switches to the
        // "more" list button and shows moreText. Image mode never shows moreText.
        if ((totalSize - expectedSize) < 100 * 1024 * 1024) {
            if (fileType == 0) {
                mediaListButton.setImageResource(R.drawable.drawable_btn_media_list_video_more);
                moreText.setVisibility(View.VISIBLE);
            } else if (fileType == 1) {
                mediaListButton.setImageResource(R.drawable.drawable_btn_media_list_image);
                moreText.setVisibility(View.GONE);
            }
        } else {
            if (fileType == 0) {
                mediaListButton.setImageResource(R.drawable.drawable_btn_media_list_video);
            } else if (fileType == 1) {
                mediaListButton.setImageResource(R.drawable.drawable_btn_media_list_image);
            }
            moreText.setVisibility(View.GONE);
        }

        donutProgress.setShowText(true);
        startButton.setEnabled(true);
    }

    @Override
    public void refreshList() {
    }

    @Override
    public void onDataReset() {
        dataLoaded = false;
    }

    @Override
    public MediaAdapter getAdapter() {
        return mediaAdapter;
    }

    @Override
    public SortOrder getSortSetting() {
        // Reads the stored sort expression and turns it into a SortOrder on each call, so a
        // changed preference takes effect on the next query.
        return SortOrder.fromExpression(PreferenceStore.getSortOrder(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI Event
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 인코딩 서비스를 시작하고, WorkingManager 가 준비되면 선택된 파일을 넘긴 뒤 작업 화면으로 이동한다.
     *
     * @param wifiOnly
     */
    public void processSourceFiles(boolean wifiOnly) {
        // Starts the service and binds to it before the wait. The WorkingManager that the wait
        // polls for only appears after that.
        GApplication.getInstance().startEncodingService();
        GApplication.getInstance().bindEncodingService();

        // Any earlier wait is detached and cancelled, so only this request hands items to the
        // manager.
        if (waitTask != null) {
            waitTask.setListener(null);
            waitTask.cancel(true);
            waitTask = null;
        }

        waitTask = new ServiceWaitTask();
        waitTask.setListener(new ServiceReadyListener() {
            @Override
            public void onReady(boolean success) {
                if (success) {
                    service = GApplication.getInstance().getWorkingManager();
                    if (service != null) {
                        // The selection is saved into the manager before the working screen opens.
                        // The true second argument sets the interstitial extra, because this start
                        // came from this screen.
                        notifyServiceOption(wifiOnly);
                        openWorkingActivity(false, true);
                    }
                }
            }   // end onReady
        });
        waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing while service is still null, so the selection is dropped rather than queued.
     */
    private void notifyServiceOption(boolean wifiOnly) {
        if (service != null) {
            // Passes the current selection together with the Wi-Fi-only backup flag to the manager.
            service.saveItems(mediaAdapter.getSelectedItems(), wifiOnly);
        }
    }

    /**
     * Reverses what onScanFinished does for a non-empty selection: the description comes back and
     * the empty-state text hides.
     */
    public void showDescription() {
        descriptionLayout.setVisibility(View.VISIBLE);
        emptyDescriptionText.setVisibility(View.GONE);
    }

    @Override
    public void backupSourceFiles() {
        if (permissionHelper != null) {
            // The grant leads to the drive client's signIn, which answers through onAuthSuccess or
            // onAuthResult.
            permissionHelper.requestPermissions(101, R.string.permission_dialog_allow_accounts, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * When needPermission is true, the accounts permission is asked for again. Its grant returns
     * to signIn through permissionCallback code 101. When it is false, the result is only logged.
     */
    @Override
    public void onAuthResult(boolean needPermission) {
        Logger.info(getScreenName(), "onAuthError needPermission:" + needPermission);

        if (needPermission) {
            if (permissionHelper != null) {
                permissionHelper.requestPermissions(101, R.string.permission_dialog_allow_accounts, Manifest.permission.GET_ACCOUNTS);
            }
        }
    }

    @Override
    public void onAuthSuccess() {
        Logger.info(getScreenName(), "onAuthComplete");

        if (isMobileUploadBlocked()) {
            Toast.makeText(MainActivity.this, getString(R.string.error_string_mobile_network), Toast.LENGTH_LONG).show();
        } else {
            processSourceFiles(true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handler.Callback
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells the Handler that no message was handled here.
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity LifeCycle
    ///////////////////////////////////////////////////////////////////////////

    private void openSdCardActivity() {
        // Its RESULT_OK comes back under sdCardRequestCode, and onActivityResult restarts the
        // loader for the current file type.
        Intent intent = new Intent(this, SdCardActivity.class);
        startActivityForResult(intent, sdCardRequestCode);
    }

    /**
     * SDCard 사용을 해제
     */
    private void showSdCardDisconnectDialog() {
        // Any dialog already held in dialogFragment is passed to dismiss and dropped before a new one
        // takes its place.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }

        // The dialog reads its title, message, cancel behavior and button labels from these
        // argument keys. The key strings must match what MessageDialog expects.
        final MessageDialog messageDialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("ARG_TITLE", R.string.general_string_notification);
        args.putInt("ARG_MESSAGE", R.string.sd_card_disconnect);
        args.putBoolean("ARG_CANCELABLE", true);
        args.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
        args.putInt("ARG_BUTTON_LEFT_TEXT", R.string.general_string_cancel);
        args.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_confirm);

        messageDialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isFinishing check skips the dismiss while the activity is being torn down.
                if (isFinishing()) {
                    return;
                }

                messageDialog.dismiss();
            }
        });

        messageDialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }

                // Confirming clears the stored storage settings and restarts the loader, so the
                // list is scanned again without the card.
                messageDialog.dismiss();
                StorageUtils.clearStorageSettings(MainActivity.this);

                getSupportLoaderManager().destroyLoader(0);
                getSupportLoaderManager().destroyLoader(1);

                getSupportLoaderManager().restartLoader(PreferenceStore.getFileType(MainActivity.this), null, MainActivity.this);
            }
        });
        messageDialog.setArguments(args);
        messageDialog.show(getSupportFragmentManager(), "GDialogFragment_SdCard");
        // Kept in the inherited field so that the next call can dismiss this dialog before showing
        // another.
        dialogFragment = messageDialog;
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivityForResult(intent, settingRequestCode);
    }

    /**
     * completed selects the finished-work view. fromMainActivity is passed as the interstitial-ad
     * flag and is true only for starts from processSourceFiles.
     */
    private void openWorkingActivity(boolean completed, boolean fromMainActivity) {
        Intent intent = new Intent(this, WorkingActivity.class);
        intent.putExtra("key.show.completed.working.activity", completed);
        intent.putExtra("key.show.interstitial.ad", fromMainActivity);
        startActivity(intent);
    }

    private void requestStoragePermission() {
        if (permissionHelper != null) {
            // Does nothing until permissionHelper exists. The answer arrives at permissionCallback
            // under code 100.
            permissionHelper.requestPermissions(100, R.string.permission_dialog_allow_storage, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void initViews() {
        descriptionLayout = findViewById(R.id.lin_description);

        donutProgress = findViewById(R.id.donut_progress);
        donutProgress.setProgressListener(this);
        donutProgress.setInnerBottomText(getString(R.string.progress_string_available_save));

        fileCountText = findViewById(R.id.tv_file_count);
        setFileCountText();
        totalSizeText = findViewById(R.id.tv_total_size);
        expectedSizeText = findViewById(R.id.tv_expected_total_size);
        moreText = findViewById(R.id.tv_more);
        emptyDescriptionText = findViewById(R.id.tv_description_empty);

        toolbarChildImage = findViewById(R.id.iv_toolbar_child);
        toggleFileTypeButton = findViewById(R.id.btn_toggle_file_type);
        toggleFileTypeButton.setOnClickListener(this);
        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);
        mediaListButton = findViewById(R.id.btn_media_list);
        mediaListButton.setOnClickListener(this);
        settingButton = findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);

        sdCardButton = findViewById(R.id.btn_sdcard);
        sdCardButton.setOnClickListener(this);
        // The SD card button is shown only on Lollipop or later with a card present. Its selected
        // state mirrors the stored enabled flag, and DelayedRefreshTask repeats this check after
        // each scan.
        if (StorageUtils.isSdkAtLeastLollipop() && StorageUtils.hasSdCard(this)) {
            if (PreferenceStore.isSdCardEnabled(this)) {
                sdCardButton.setSelected(true);
            } else {
                sdCardButton.setSelected(false);
            }
            sdCardButton.setVisibility(View.VISIBLE);
        } else {
            sdCardButton.setVisibility(View.GONE);
        }

        // 초기 셋팅
        if (PreferenceStore.getFileType(this) == 0) {
            toolbarChildImage.setImageResource(R.drawable.img_logo_video);
            toggleFileTypeButton.setImageResource(R.drawable.toggle_video);
            donutProgress.setBottomTextPrefix(getString(R.string.general_string_video));
            donutProgress.setInnerBackgroundColor(ContextCompat.getColor(this, R.color.deep_sky_blue_100_00aeff));
        } else if (PreferenceStore.getFileType(this) == 1) {
            toolbarChildImage.setImageResource(R.drawable.img_logo_img);
            toggleFileTypeButton.setImageResource(R.drawable.toggle_img);
            donutProgress.setBottomTextPrefix(getString(R.string.general_string_image));
            donutProgress.setInnerBackgroundColor(ContextCompat.getColor(this, R.color.summer_sky_100_26C0CC));
        }
    }

    private void setFileCountText() {
        // The count is formatted into the resource string. The span colors the text from the last
        // "(" to the end.
        String prevText = String.format(getString(R.string.description_string_file_count), mediaAdapter.getSelectedCount());
        SpannableStringBuilder countString = AppUtils.createColoredText(prevText,
                prevText.lastIndexOf("("),
                prevText.length(),
                ContextCompat.getColor(this, R.color.aqua_100_00e9fe));

        fileCountText.setText(countString);
    }

    private void setTotalSizeText(long size) {

        String readSize = AppUtils.formatFileSize(size, false);

        // Shrinks the unit suffix to 64% size. It assumes a four-character unit when the text
        // contains "byte" (in any case) and a two-character unit otherwise. For "12.3 MB", the
        // length is 7 and the index is 5, so "MB" is shrunk.
        int sizeIndex;
        if (readSize.toLowerCase().contains("byte")) {
            sizeIndex = readSize.length() - 4;
        } else {
            sizeIndex = readSize.length() - 2;
        }

        SpannableStringBuilder sizeString = AppUtils.createRelativeSizeText(readSize, sizeIndex, readSize.length(), 0.64f);

        totalSizeText.setText(sizeString);
    }

    private void setExpectedSizeText(long size) {

        // Same layout rule as setTotalSizeText, applied to the expected-size view.
        String readSize = AppUtils.formatFileSize(size, false);

        int sizeIndex;
        if (readSize.toLowerCase().contains("byte")) {
            sizeIndex = readSize.length() - 4;
        } else {
            sizeIndex = readSize.length() - 2;
        }

        SpannableStringBuilder sizeString = AppUtils.createRelativeSizeText(readSize, sizeIndex, readSize.length(), 0.64f);

        expectedSizeText.setText(sizeString);
    }

    /**
     * 1초 후 SD 카드 버튼 상태를 다시 갱신한다.
     */
    private class DelayedRefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Waits one second. cancel(true) interrupts the sleep, the exception is swallowed, and a
         * cancelled task never gets onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // View updates are skipped while the screen finishes, but the SD card settings are
            // still cleared, using the application context.
            if (!isFinishing()) {
                if (StorageUtils.isSdkAtLeastLollipop() && StorageUtils.hasSdCard(GApplication.getInstance())) {
                    if (PreferenceStore.isSdCardEnabled(GApplication.getInstance())) {
                        sdCardButton.setSelected(true);
                    } else {
                        sdCardButton.setSelected(false);
                    }
                    sdCardButton.setVisibility(View.VISIBLE);
                } else {
                    sdCardButton.setVisibility(View.GONE);
                }
            }

            StorageUtils.clearSdCardSettingsIfAbsent(GApplication.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        // Every button except settings first needs the storage permission. Without it, the click
        // only asks for the permission.
        if (v.getId() == R.id.btn_start) {
            boolean isAllowed = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (isAllowed == false) {
                requestStoragePermission();
                return;
            }

            // Free external space is checked against the largest single expected output, not the
            // sum of all of them.
            boolean hasSpace = AppUtils.hasEnoughExternalSpace(mediaAdapter.getLargestSelectedExpectedSize());
            if (hasSpace == false) {
                Toast.makeText(MainActivity.this, getString(R.string.general_string_not_available_memory), Toast.LENGTH_SHORT).show();
                return;
            }
            // The stored delete-source preference is passed to the inherited dialog that carries
            // the start flow on.
            showDeleteSourceDialog(PreferenceStore.getDeleteSrcFile(this));
        } else if (v.getId() == R.id.btn_media_list) {
            boolean isAllowed = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (isAllowed == false) {
                requestStoragePermission();
                return;
            }

            startActivity(new Intent(this, MediaListActivity.class));
        } else if (v.getId() == R.id.btn_setting) {
            // 설정 화면으로 이동
            openSettings();
        } else if (v.getId() == R.id.btn_toggle_file_type) {
            boolean isAllowed = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (isAllowed == false) {
                requestStoragePermission();
                return;
            }

            // While a loaded selection is shown, the toggle does nothing.
            if (dataLoaded) {
                return;
            }

            // 동영상 <-> 이미지 전환
            PreferenceStore.setFileType(this, PreferenceStore.getFileType(this) == 1 ? 0 : PreferenceStore.getFileType(this) + 1);
            getSupportLoaderManager().destroyLoader(0);
            getSupportLoaderManager().destroyLoader(1);
            // Both loaders are destroyed first, so the restart under the new type ID begins a
            // fresh scan.
            getSupportLoaderManager().restartLoader(PreferenceStore.getFileType(this), null, this);
        } else if (v.getId() == R.id.btn_sdcard) {
            boolean isAllowed = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (isAllowed == false) {
                requestStoragePermission();
                return;
            }

            // With the SD card disabled, the click opens the card picker. With it enabled, the
            // click asks to disconnect the card.
            if (PreferenceStore.isSdCardEnabled(this) == false) {
                openSdCardActivity();
            } else {
                showSdCardDisconnectDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, "ᴡ ᴡ ᴡ . ғ ᴀ ʀ s ʀ ᴏ ɪ ᴅ . ᴄ ᴏ ᴍ", Toast.LENGTH_LONG).show();

        Logger.debug(getScreenName(), "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This must come before initViews, because setFileCountText there reads mediaAdapter.
        mediaAdapter = new MediaAdapter(getBaseContext());

        initViews();

        // Must be created before requestStoragePermission, which does nothing while the helper is
        // null.
        permissionHelper = new PermissionHelper(this, permissionCallback);

        requestStoragePermission();

        // set support action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // With no manager or no items, the ad dialog may appear. Otherwise, items that are present
        // plus the completed extra send the user straight to the finished working screen.
        if (service == null || service.getItems() == null) {
            Calendar calendar = Calendar.getInstance();
            long nowTimeMillis = calendar.getTimeInMillis();
            calendar.set(2023, 3, 1, 0, 0, 0);
            long limitTimeMillis = calendar.getTimeInMillis();
            // The ad is shown only before a fixed cutoff built from Calendar fields, compared in
            // milliseconds against the current time.
            if (nowTimeMillis < limitTimeMillis) {
                // 하루 한번만 보여주도록 한다.
                if (!DateUtils.isToday(PreferenceStore.getGommixShowTime(this))) {
                    showAdDialog();
                }
            }   // endif nowTime
        }   // endif service.getItems()
        else {
            // Pending items only count when the launching intent carries the completed flag. A
            // null intent skips the jump.
            if ((service.getItems().size() > 0)
                    && getIntent() != null
                    && getIntent().getBooleanExtra("key.show.completed.working.activity", false)) {
                // 전면 광고 X
                openWorkingActivity(true, false);
            }
        }
    }

    private void showAdDialog() {
        // The left button stores the show time, which the isToday check in onCreate reads to hide
        // the ad for the rest of the day. The right button only dismisses it.
        final AdDialogFragment adDialog = new AdDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_BUTTON_LEFT_TEXT", R.string.dlgbtn_stop_today);
        args.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_confirm);

        // 왼쪽 버튼
        adDialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }

                adDialog.dismiss();
                PreferenceStore.setGommixShowTime(MainActivity.this);
            }
        });

        adDialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }

                adDialog.dismiss();
            }
        });

        adDialog.setArguments(args);
        adDialog.show(getSupportFragmentManager(), "GOMMIX_AD_DIALOG_FRAGMENT_TAG");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(getScreenName(), "onNewIntent " + intent);
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see this one.
        setIntent(intent);
        // A running manager reopens the in-progress working screen. Otherwise, the completed flag
        // opens the finished view.
        if (GApplication.getInstance().getWorkingManager() != null && GApplication.getInstance().getWorkingManager().isRunning()) {
            openWorkingActivity(false, false);
        } else {
            if (intent != null && intent.getBooleanExtra("key.show.completed.working.activity", false)) {
                openWorkingActivity(true, false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug(getScreenName(), "onRequestPermissionsResult requestCode:" + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionHelper != null) {
            // Forwarding lets the helper decide between the onPermissionGranted and
            // onPermissionDenied calls on permissionCallback.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(getScreenName(), "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        // RESULT_OK under code 100 or 101 is treated as a grant and runs the same path as a
        // granted request.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            permissionCallback.onPermissionGranted(100);
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            permissionCallback.onPermissionGranted(101);
        } else if ((requestCode == 200
                || requestCode == 201)
                && permissionHelper != null) {
            // Codes 200 and 201 belong to the helper and are passed on with their data.
            permissionHelper.onActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == settingRequestCode && resultCode == Activity.RESULT_OK) {
            // Returning from settings or the SD card picker rescans the current file type, but
            // only if storage access is still granted.
            boolean isAllowed = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (isAllowed) {
                getSupportLoaderManager().destroyLoader(0);
                getSupportLoaderManager().destroyLoader(1);

                getSupportLoaderManager().restartLoader(PreferenceStore.getFileType(this), null, this);
            }
        } else if (requestCode == sdCardRequestCode && resultCode == Activity.RESULT_OK) {
            boolean isAllowed = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (isAllowed) {
                getSupportLoaderManager().destroyLoader(0);
                getSupportLoaderManager().destroyLoader(1);

                getSupportLoaderManager().restartLoader(PreferenceStore.getFileType(this), null, this);
            }
        }

        // Every result also reaches the drive client once it exists, including results already
        // handled above.
        if (driveClient != null) {
            driveClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public String getScreenName() {
        // Used as the log tag in this activity's Logger calls.
        return "MainActivity";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Working Activity
    ///////////////////////////////////////////////////////////////////////////

    private interface ServiceReadyListener {
        void onReady(boolean success);
    }

    /**
     * WorkingManager 가 생성될 때까지 최대 10초 대기한다.
     */
    private static class ServiceWaitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The wait gives up after 10,000 ms.
         */
        final int timeoutMillis = 10 * 1000;
        ServiceReadyListener listener;

        private ServiceWaitTask() {
        }

        void setListener(ServiceReadyListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();
            // Polls the manager in a tight loop with no sleep until it appears or the timeout
            // passes.
            while (GApplication.getInstance().getWorkingManager() == null) {
                long now = System.currentTimeMillis();
                if (now - startTime >= timeoutMillis) {
                    break;
                }
            }

            // 타임아웃이나, 또는 정상적인 WorkingManager 생성
            return GApplication.getInstance().getWorkingManager() != null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // onPostExecute runs on the main thread. A listener cleared by setListener(null) means
            // no callback is made.
            if (listener != null) {
                listener.onReady(aBoolean.booleanValue());
            }
        }
    }
}
