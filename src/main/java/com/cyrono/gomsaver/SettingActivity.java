/*
 * Settings screen that reads each option from PreferenceStore, shows it, and writes back changes
 * made through toggle rows and picker dialogs. Every tap goes to onClick. It either flips a
 * boolean preference or opens a dialog whose confirm listener maps the chosen label back to a
 * stored value, saves it and calls refreshViews to redraw every row from storage. Only one dialog
 * is tracked, in activeDialog, and it is dismissed on pause, on state restore and before another
 * one opens. Drive connection goes through a GET_ACCOUNTS request under code 101, then the
 * permission listener, then sign-in, then the AuthCallback methods. On back, RESULT_OK is set when
 * any of five snapshotted values has changed.
 */
package com.cyrono.gomsaver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.cyrono.gomsaver.app.PermissionCallback;
import com.cyrono.gomsaver.app.PermissionHelper;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.cloud.gdrive.AuthCallback;
import com.cyrono.gomsaver.cloud.gdrive.GoogleDriveService;
import com.cyrono.gomsaver.data.SortOrder;
import com.cyrono.gomsaver.dialog.FileCountDialog;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.dialog.RadioButtonDialogFragment;
import com.cyrono.gomsaver.dialog.ResolutionDialogFragment;
import com.cyrono.gomsaver.service.NewPictureJob;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.Logger;

/**
 * Serves as the click listener for every row and button wired in initViews, and as the sign-in
 * callback passed to GoogleDriveService.signIn, so Drive results come back through onAuthResult
 * and onAuthSuccess.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener, AuthCallback {

    private static final String TAG = "SettingActivity";

    private ImageButton backButton, helpVideoButton;

    /**
     * Row containers that take the taps; each gets this activity as listener in initViews, and
     * onClick tells them apart by view id.
     */
    private LinearLayout deleteSrcLayout, maintainDirectoryLayout, maintainDateLayout,
            huvleServiceLayout, fileCountLayout, fileCountImageLayout,
            outputQualityLayout, outputQualityImageLayout, videoResolutionLayout, sortLayout, supportCenterLayout,
            cloudGoogleDriveLayout, mobileNetworkLayout, versionInfoLayout, helpLayout, notificationLayout;
    /**
     * Their checked state is set only in refreshViews, from PreferenceStore; row clicks change the
     * stored value and then redraw, rather than toggling the box itself.
     */
    private CheckBox deleteSrcCheck, maintainDirectoryCheck, maintainDateCheck, mobileNetworkCheck;
    private TextView fileCountText, fileCountImageText, outputQualityText, outputQualityImageText, videoResolutionText, sortByText, versionInfoText,
            googleDriveText, googleDriveAccountText, googleDriveConnectText;
    private TextView mobileNetworkText, notificationText;

    /**
     * Read once in initViews and written to the version row on every refresh.
     */
    private String versionName;

    /**
     * Snapshot taken in onCreate after the views are built. onBackPressed compares these five
     * values with the stored ones to decide whether to report RESULT_OK.
     */
    private int initialFileCount;
    private int initialFileCountImage;
    private int initialQuality;
    private int initialQualityImage;
    private String initialSortOrder;

    /**
     * The one dialog this screen tracks. Each show method and the Drive logout branch dismiss it
     * first and store the new dialog after show; onPause and onRestoreInstanceState dismiss it and
     * set it to null.
     */
    private DialogFragment activeDialog;

    /**
     * Both helpers are created in onCreate before initViews; the callbacks still test them for
     * null before each use.
     */
    private GoogleDriveService driveManager;
    private PermissionHelper permissionHelper;
    /**
     * Handles outcomes reported by PermissionHelper. A denial under any request code shows a short
     * warning toast. A grant is acted on only for code 101, and only after re-checking that
     * GET_ACCOUNTS is actually held; it then starts Drive sign-in with this activity as both the
     * context and the AuthCallback.
     */
    private PermissionCallback permissionListener = new PermissionCallback() {

        @Override
        public void onPermissionDenied(int requestCode) {
            Toast.makeText(SettingActivity.this,
                    getString(R.string.permission_toast_warning),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPermissionGranted(int requestCode) {
            // 101: GET_ACCOUNTS request from the settings screen
            if (requestCode == 101) {
                // Get Account Permission granted
                if (PermissionHelper.hasPermission(SettingActivity.this, Manifest.permission.GET_ACCOUNTS)) {
                    if (driveManager != null)
                        driveManager.signIn(SettingActivity.this, SettingActivity.this);
                }
            }
        }
    };

    /**
     * Binds every view, attaches this activity as click listener, hides the help button when both
     * links are empty, and then draws the current values. refreshViews must come last:
     * setOnClickListener makes a view clickable again, so wiring listeners after it would undo the
     * setClickable(false) that refreshViews applies to the Drive and mobile-network rows.
     */
    private void initViews() {
        fileCountText = findViewById(R.id.tv_one_touch_save_file_count);
        fileCountImageText = findViewById(R.id.tv_one_touch_save_file_count_image);

        outputQualityText = findViewById(R.id.tv_output_quality);
        outputQualityImageText = findViewById(R.id.tv_output_quality_image);
        videoResolutionText = findViewById(R.id.tv_video_resolution);
        sortByText = findViewById(R.id.tv_sort_by);
        versionInfoText = findViewById(R.id.tv_version_info);
        googleDriveText = findViewById(R.id.tv_google_drive);
        googleDriveAccountText = findViewById(R.id.tv_google_drive_account);
        googleDriveConnectText = findViewById(R.id.tv_google_drive_connect_or_disconnect);
        mobileNetworkText = findViewById(R.id.tv_mobile_network_3g4g);
        notificationText = findViewById(R.id.tv_notification);

        deleteSrcCheck = findViewById(R.id.chk_delete_src_file);
        maintainDirectoryCheck = findViewById(R.id.chk_maintain_original_directory);
        maintainDateCheck = findViewById(R.id.chk_maintain_original_date);
        mobileNetworkCheck = findViewById(R.id.chk_mobile_network_3g4g);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        helpVideoButton = findViewById(R.id.btn_help_video);
        helpVideoButton.setOnClickListener(this);
        // The help button stays visible if either the video URL or the event link is set; onClick
        // prefers the event link when both are present.
        if (TextUtils.isEmpty(PreferenceStore.getHelpVideoUrl(this))
                && TextUtils.isEmpty(PreferenceStore.getEventWebLink(this))) {
            helpVideoButton.setVisibility(View.GONE);
        }

        deleteSrcLayout = findViewById(R.id.lin_delete_src_file);
        deleteSrcLayout.setOnClickListener(this);

        maintainDirectoryLayout = findViewById(R.id.lin_maintain_original_directory);
        maintainDirectoryLayout.setOnClickListener(this);

        maintainDateLayout = findViewById(R.id.lin_maintain_original_date);
        maintainDateLayout.setOnClickListener(this);

        huvleServiceLayout = findViewById(R.id.lin_huvle_service);
        huvleServiceLayout.setOnClickListener(this);

        mobileNetworkLayout = findViewById(R.id.lin_mobile_network_3g4g);
        mobileNetworkLayout.setOnClickListener(this);

        notificationLayout = findViewById(R.id.lin_notification);
        notificationLayout.setOnClickListener(this);

        versionInfoLayout = findViewById(R.id.lin_version_info);
        versionInfoLayout.setOnClickListener(this);

        helpLayout = findViewById(R.id.lin_help);
        helpLayout.setOnClickListener(this);

        fileCountLayout = findViewById(R.id.lin_one_touch_save_file_count);
        fileCountLayout.setOnClickListener(this);

        fileCountImageLayout = findViewById(R.id.lin_one_touch_save_file_count_image);
        fileCountImageLayout.setOnClickListener(this);

        outputQualityLayout = findViewById(R.id.lin_output_quality);
        outputQualityLayout.setOnClickListener(this);

        outputQualityImageLayout = findViewById(R.id.lin_output_quality_image);
        outputQualityImageLayout.setOnClickListener(this);

        videoResolutionLayout = findViewById(R.id.lin_video_resolution);
        videoResolutionLayout.setOnClickListener(this);

        sortLayout = findViewById(R.id.lin_sort);
        sortLayout.setOnClickListener(this);

        supportCenterLayout = findViewById(R.id.lin_support_center);
        supportCenterLayout.setOnClickListener(this);

        cloudGoogleDriveLayout = findViewById(R.id.lin_cloud_google_drive);
        cloudGoogleDriveLayout.setOnClickListener(this);

        versionName = AppUtils.getAppVersionName(this);

        refreshViews();
    }

    /**
     * The account counts as connected exactly when the stored Drive account name is non-empty;
     * refreshViews and the Drive row click both rely on this one test.
     */
    private boolean hasGoogleAccount() {
        return (!TextUtils.isEmpty(PreferenceStore.getGoogleDriveAccount(this)));
    }

    /**
     * Opens a share chooser for a plain-text support message. The subject is the app name in
     * brackets followed by the support label. The body starts with device details for the reply:
     * OS release with the SDK level in parentheses, the device model, the app version name and
     * code, then a separator line and blank space for the user to write in.
     */
    private void sendSupportEmail() {
        String osInfo = "Android OS : " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        osInfo += "\nDevice : " + Build.MODEL;

        PackageInfo pi = AppUtils.getAppPackageInfo(this);

        // Package info may be null; the version line is then left out, but the separator is still
        // appended so the body keeps its shape.
        if (pi != null) {
            osInfo += "\nver. " + pi.versionName + " (" + pi.versionCode + ")";
        }

        osInfo += "\n------------------------------------------------\n\n\n";

        Intent email = new Intent(Intent.ACTION_SEND);
        email.addCategory(Intent.CATEGORY_DEFAULT);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "] " + getString(R.string.string_child_support_center));
        email.putExtra(Intent.EXTRA_TEXT, osInfo);

        // EXTRA_EMAIL takes a String array, so the single recipient is wrapped in a one-element
        // array.
        String[] address = new String[1];
        address[0] = "support@mail.example";

        email.putExtra(Intent.EXTRA_EMAIL, address);

        startActivity(Intent.createChooser(email, getString(R.string.string_child_support_center)));
    }

    /**
     * Radio picker for image output quality. Stored values 0, 1 and 2 map to indexes 0, 1 and 2 of
     * low, normal and high, and any other stored value leaves ARG_SELECTED_VALUE unset so nothing
     * is preselected. Confirm maps the selected label back by comparing its text with the same
     * three strings, and saves only when one of them matches.
     */
    private void showImageQualityDialog() {
        // Only one dialog is tracked at a time: any earlier one goes through dismiss and the field is
        // cleared before a new dialog is built.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final RadioButtonDialogFragment dialog = new RadioButtonDialogFragment();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.string_select_video_quality);

        int selectedIndex = -1;
        int selectedValue = PreferenceStore.getOutputQualityImage(this);
        if (selectedValue == 0) {
            selectedIndex = 0;
        } else if (selectedValue == 1) {
            selectedIndex = 1;
        } else if (selectedValue == 2) {
            selectedIndex = 2;
        }

        if (selectedIndex >= 0) {
            args.putInt("ARG_SELECTED_VALUE", selectedIndex);
        }

        args.putStringArray("ARG_DISPLAYED_VALUES",
                new String[]{
                        getString(R.string.string_video_quality_low),
                        getString(R.string.string_video_quality_normal),
                        getString(R.string.string_video_quality_high)
                });

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Listeners can fire while the activity is finishing; returning early skips the
                // dismiss and any preference write. Every dialog listener in this class uses the
                // same guard.
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                dialog.dismiss();

                int newQuality = -1;
                // The lookup depends on these strings matching ARG_DISPLAYED_VALUES exactly. If no
                // label matches, newQuality stays -1 and nothing is saved or redrawn.
                if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_video_quality_low))) {
                    newQuality = 0;
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_video_quality_normal))) {
                    newQuality = 1;
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_video_quality_high))) {
                    newQuality = 2;
                }

                if (newQuality >= 0) {
                    PreferenceStore.setOutputQualityImage(SettingActivity.this, newQuality);
                    refreshViews();
                }
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), RadioButtonDialogFragment.TAG_IMAGE_QUALITY);
        // Stored only after show, so the next show call, onPause or onRestoreInstanceState can
        // dismiss it.
        activeDialog = dialog;
    }

    /**
     * Information-only dialog with a single close button. onClick shows it right after the
     * keep-original-date option is switched on, and it changes no preference.
     */
    private void showMaintainDateDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.general_string_notification);
        args.putInt("ARG_MESSAGE", R.string.string_maintain_original_date_description);
        args.putBoolean("ARG_CANCELABLE", true);
        args.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
        args.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_close);

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "GDialogFragment_Maintain_Date");
        activeDialog = dialog;
    }

    /**
     * Stored notification values run from 1 to 3, one higher than the radio index. For example, 1
     * (always) selects index 0, 2 (once a day) selects index 1 and 3 (none) selects index 2. A
     * stored value outside 1 to 3, such as 0, preselects nothing.
     */
    private void showNotificationDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final RadioButtonDialogFragment dialog = new RadioButtonDialogFragment();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.string_notification);

        int selectedIndex = -1;
        int selectedValue = PreferenceStore.getCameraNotification(this);
        if (selectedValue == 1) {
            selectedIndex = 0;
        } else if (selectedValue == 2) {
            selectedIndex = 1;
        } else if (selectedValue == 3) {
            selectedIndex = 2;
        }

        if (selectedIndex >= 0) {
            args.putInt("ARG_SELECTED_VALUE", selectedIndex);
        }

        args.putStringArray("ARG_DISPLAYED_VALUES",
                new String[]{
                        getString(R.string.string_notification_option_always),
                        getString(R.string.string_notification_option_once_day),
                        getString(R.string.string_notification_option_none)
                });

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                dialog.dismiss();

                // If no label matches, newNotification stays -1 and none of the save, schedule or
                // cancel branches run.
                int newNotification = -1;
                if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_notification_option_always))) {
                    newNotification = 1;
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_notification_option_once_day))) {
                    newNotification = 2;
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_notification_option_none))) {
                    newNotification = 3;
                }

                if (newNotification >= 0) {
                    PreferenceStore.setCameraNotification(SettingActivity.this, newNotification);
                    refreshViews();
                }

                // Options 1 and 2 both set the new-picture flag, and option 3 clears it. The job
                // is scheduled or cancelled only on API 24 (N) and above, so older devices get
                // only the flag change. These steps run after refreshViews, so the screen already
                // shows the new choice.
                if (newNotification == 1 || newNotification == 2) {
                    // Show new notification
                    PreferenceStore.setShowNewPictureNotification(SettingActivity.this, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // JobService
                        NewPictureJob.scheduleJob(SettingActivity.this);
                    }

                } else if (newNotification == 3) {
                    // No notification
                    PreferenceStore.setShowNewPictureNotification(SettingActivity.this, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // JobService
                        NewPictureJob.cancelJob(SettingActivity.this);
                    }
                }
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), RadioButtonDialogFragment.TAG_NOTIFICATION);
        activeDialog = dialog;
    }

    private void showFileCountDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final FileCountDialog dialog = new FileCountDialog();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.string_one_touch_save_file_count);
        // The stored count goes in unchanged as the preselection, unlike the radio pickers, which
        // are given an index.
        args.putInt("ARG_SELECTED_VALUE", PreferenceStore.getOneTouchSaveCount(this));
        // 0: video files
        args.putInt("ARG_FILE_TYPE", 0);

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                dialog.dismiss();

                // The value is saved only when the dialog reports oneTouchCountKey, the tag passed
                // to show below. Renaming one without the other stops saving silently. The refresh
                // runs either way.
                if (TextUtils.equals(dialog.getTag(), FileCountDialog.oneTouchCountKey)) {
                    PreferenceStore.setOneTouchSaveCount(SettingActivity.this, dialog.getSelectedCount(SettingActivity.this));
                }

                refreshViews();
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), FileCountDialog.oneTouchCountKey);
        activeDialog = dialog;
    }

    /**
     * Same flow as the video count dialog, but it reads and writes the image count and passes file
     * type 1. The title resource is shared between the two.
     */
    private void showFileCountImageDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final FileCountDialog dialog = new FileCountDialog();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.string_one_touch_save_file_count);
        args.putInt("ARG_SELECTED_VALUE", PreferenceStore.getOneTouchSaveCountImage(this));
        // 1: image files
        args.putInt("ARG_FILE_TYPE", 1);

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                dialog.dismiss();

                // This is the same tag check as the video count, using oneTouchCountImageKey.
                if (TextUtils.equals(dialog.getTag(), FileCountDialog.oneTouchCountImageKey)) {
                    PreferenceStore.setOneTouchSaveCountImage(SettingActivity.this, dialog.getSelectedCount(SettingActivity.this));
                }

                refreshViews();
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), FileCountDialog.oneTouchCountImageKey);
        activeDialog = dialog;
    }

    /**
     * Video output quality picker, using the same 0 to 2 mapping as the image picker, plus an
     * optional notice when the value changes.
     */
    private void showOutputQualityDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final RadioButtonDialogFragment dialog = new RadioButtonDialogFragment();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.string_select_video_quality);

        int selectedIndex = -1;
        int selectedValue = PreferenceStore.getOutputQuality(this);
        if (selectedValue == 0) {
            selectedIndex = 0;
        } else if (selectedValue == 1) {
            selectedIndex = 1;
        } else if (selectedValue == 2) {
            selectedIndex = 2;
        }

        if (selectedIndex >= 0) {
            args.putInt("ARG_SELECTED_VALUE", selectedIndex);
        }

        args.putStringArray("ARG_DISPLAYED_VALUES",
                new String[]{
                        getString(R.string.string_video_quality_low),
                        getString(R.string.string_video_quality_normal),
                        getString(R.string.string_video_quality_high)
                });

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                dialog.dismiss();

                int newQuality = -1;
                if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_video_quality_low))) {
                    newQuality = 0;
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_video_quality_normal))) {
                    newQuality = 1;
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_video_quality_high))) {
                    newQuality = 2;
                }

                // The notice check must run before setOutputQuality, because it compares the
                // choice with the value still stored. For example, with 1 stored, choosing 2 shows
                // the notice and choosing 1 does not. Saving first would make the two values equal
                // every time. After the user picks do-not-show, getVideoQualityNotice returns
                // false and the check is skipped.
                if (PreferenceStore.getVideoQualityNotice(SettingActivity.this)) {
                    if (PreferenceStore.getOutputQuality(SettingActivity.this) != newQuality) {
                        // showQualityNoticeDialog replaces activeDialog with the notice; this
                        // listener then goes on to save the new quality below.
                        showQualityNoticeDialog();
                    }
                }

                if (newQuality >= 0) {
                    PreferenceStore.setOutputQuality(SettingActivity.this, newQuality);
                    refreshViews();
                }
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), RadioButtonDialogFragment.TAG_VIDEO_QUALITY);
        activeDialog = dialog;
    }

    /**
     * Six sort options. The stored sort expression is compared with each SortOrder expression to
     * find an index from 0 to 5, in the order date ascending, date descending, title ascending,
     * title descending, size ascending and size descending. The displayed array must keep that
     * same order, or the preselection will point at the wrong label.
     */
    private void showSortDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final RadioButtonDialogFragment dialog = new RadioButtonDialogFragment();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.string_sort_by);

        int selectedIndex = -1;
        String selectedValue = PreferenceStore.getSortOrder(this);
        if (TextUtils.equals(selectedValue, SortOrder.DATE_ADDED_ASC.getExpression())) {
            selectedIndex = 0;
        } else if (TextUtils.equals(selectedValue, SortOrder.DATE_ADDED_DESC.getExpression())) {
            selectedIndex = 1;
        } else if (TextUtils.equals(selectedValue, SortOrder.TITLE_ASC.getExpression())) {
            selectedIndex = 2;
        } else if (TextUtils.equals(selectedValue, SortOrder.TITLE_DESC.getExpression())) {
            selectedIndex = 3;
        } else if (TextUtils.equals(selectedValue, SortOrder.SIZE_ASC.getExpression())) {
            selectedIndex = 4;
        } else if (TextUtils.equals(selectedValue, SortOrder.SIZE_DESC.getExpression())) {
            selectedIndex = 5;
        }

        if (selectedIndex >= 0) {
            args.putInt("ARG_SELECTED_VALUE", selectedIndex);
        }

        args.putStringArray("ARG_DISPLAYED_VALUES",
                new String[]{
                        getString(R.string.string_sort_by_date_asc),
                        getString(R.string.string_sort_by_date_desc),
                        getString(R.string.string_sort_by_title_asc),
                        getString(R.string.string_sort_by_title_desc),
                        getString(R.string.string_sort_by_size_asc),
                        getString(R.string.string_sort_by_size_desc)
                });

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFinishing()) return;

                dialog.dismiss();

                // An empty string marks no match, and this method never saves an empty sort order.
                String newSortBy = "";
                if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_sort_by_date_asc))) {
                    newSortBy = SortOrder.DATE_ADDED_ASC.getExpression();
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_sort_by_date_desc))) {
                    newSortBy = SortOrder.DATE_ADDED_DESC.getExpression();
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_sort_by_title_asc))) {
                    newSortBy = SortOrder.TITLE_ASC.getExpression();
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_sort_by_title_desc))) {
                    newSortBy = SortOrder.TITLE_DESC.getExpression();
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_sort_by_size_asc))) {
                    newSortBy = SortOrder.SIZE_ASC.getExpression();
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_sort_by_size_desc))) {
                    newSortBy = SortOrder.SIZE_DESC.getExpression();
                }

                if (!TextUtils.isEmpty(newSortBy)) {
                    PreferenceStore.setSortOrder(SettingActivity.this, newSortBy);
                    refreshViews();
                }
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), RadioButtonDialogFragment.TAG_SORT_BY);
        activeDialog = dialog;
    }

    /**
     * The left, do-not-show button turns off the notice preference that showOutputQualityDialog
     * checks, so the notice is not offered again. The right button only closes the dialog. Neither
     * button touches the quality itself, which the caller saves after this method returns.
     */
    private void showQualityNoticeDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.general_string_notification);
        args.putInt("ARG_MESSAGE", R.string.dialog_message_video_quality_notice);
        args.putBoolean("ARG_CANCELABLE", true);
        args.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
        args.putInt("ARG_BUTTON_LEFT_TEXT", R.string.general_string_do_not_show);
        args.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_confirm);

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();

                PreferenceStore.setVideoQualityNotice(SettingActivity.this, false);
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "GDialogFragment_Output_Quality_Notice");
        activeDialog = dialog;
    }

    /**
     * Unlike the radio pickers, this method passes only a title and no preselection or option
     * list; the selected label is read back through getSelectedText.
     */
    private void showResolutionDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final ResolutionDialogFragment dialog = new ResolutionDialogFragment();

        Bundle args = new Bundle();

        args.putInt("ARG_TITLE", R.string.string_resolution);

        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();
            }
        });

        dialog.setRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isFinishing()) return;

                dialog.dismiss();

                // The two localized special labels are stored as the fixed tokens AUTO and
                // MAINTAIN, so the saved value does not depend on the display language. Any other
                // non-empty label is saved as its own text; a label reading 720p, for example, is
                // stored as 720p and shown back unchanged by refreshViews. An empty selection
                // saves nothing.
                String resolution = "";
                if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_resolution_etc_auto))) {
                    resolution = "AUTO";
                } else if (TextUtils.equals(dialog.getSelectedText(), getString(R.string.string_resolution_etc_maintain))) {
                    resolution = "MAINTAIN";
                } else if (!TextUtils.isEmpty(dialog.getSelectedText())) {
                    resolution = dialog.getSelectedText();
                }

                if (!TextUtils.isEmpty(resolution)) {
                    PreferenceStore.setValueResolution(SettingActivity.this, resolution);
                    refreshViews();
                }
            }
        });

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), ResolutionDialogFragment.TAG);
        activeDialog = dialog;
    }

    /**
     * Rebuilds every row from PreferenceStore rather than from dialog results, so any path that
     * saves a preference only has to call this afterwards. A quality, sort or notification value
     * that matches no option leaves that text as it was, while an unmatched resolution is shown as
     * the raw stored string.
     */
    private void refreshViews() {
        fileCountText.setText(String.format(getString(R.string.string_one_touch_save_file_count_format),
                PreferenceStore.getOneTouchSaveCount(this)));
        fileCountImageText.setText(String.format(getString(R.string.string_one_touch_save_file_count_format),
                PreferenceStore.getOneTouchSaveCountImage(this)));

        int quality = PreferenceStore.getOutputQuality(this);
        if (quality == 0) {
            outputQualityText.setText(getString(R.string.string_video_quality_low));
        } else if (quality == 1) {
            outputQualityText.setText(getString(R.string.string_video_quality_normal));
        } else if (quality == 2) {
            outputQualityText.setText(getString(R.string.string_video_quality_high));
        }

        int qualityImage = PreferenceStore.getOutputQualityImage(this);
        if (qualityImage == 0) {
            outputQualityImageText.setText(getString(R.string.string_video_quality_low));
        } else if (qualityImage == 1) {
            outputQualityImageText.setText(getString(R.string.string_video_quality_normal));
        } else if (qualityImage == 2) {
            outputQualityImageText.setText(getString(R.string.string_video_quality_high));
        }

        String resolution = PreferenceStore.getValueResolution(this);
        if (TextUtils.equals(resolution, "AUTO")) {
            videoResolutionText.setText(getString(R.string.string_resolution_etc_auto));
        } else if (TextUtils.equals(resolution, "MAINTAIN")) {
            videoResolutionText.setText(getString(R.string.string_resolution_etc_maintain));
        } else {
            videoResolutionText.setText(resolution);
        }

        String sortValue = PreferenceStore.getSortOrder(this);
        if (TextUtils.equals(sortValue, SortOrder.DATE_ADDED_ASC.getExpression())) {
            sortByText.setText(getString(R.string.string_sort_by_date_asc));
        } else if (TextUtils.equals(sortValue, SortOrder.DATE_ADDED_DESC.getExpression())) {
            sortByText.setText(getString(R.string.string_sort_by_date_desc));
        } else if (TextUtils.equals(sortValue, SortOrder.TITLE_ASC.getExpression())) {
            sortByText.setText(getString(R.string.string_sort_by_title_asc));
        } else if (TextUtils.equals(sortValue, SortOrder.TITLE_DESC.getExpression())) {
            sortByText.setText(getString(R.string.string_sort_by_title_desc));
        } else if (TextUtils.equals(sortValue, SortOrder.SIZE_ASC.getExpression())) {
            sortByText.setText(getString(R.string.string_sort_by_size_asc));
        } else if (TextUtils.equals(sortValue, SortOrder.SIZE_DESC.getExpression())) {
            sortByText.setText(getString(R.string.string_sort_by_size_desc));
        }

        int notification = PreferenceStore.getCameraNotification(this);
        if (notification == 1) {
            notificationText.setText(getString(R.string.string_notification_option_always));
        } else if (notification == 2) {
            notificationText.setText(getString(R.string.string_notification_option_once_day));
        } else if (notification == 3) {
            notificationText.setText(getString(R.string.string_notification_option_none));
        }

        versionInfoText.setText(versionName);

        // The boxes are set before enabled is read below. enabled comes from the delete-source
        // box, so it reflects the stored preference just loaded.
        deleteSrcCheck.setChecked(PreferenceStore.getDeleteSrcFile(this));
        maintainDirectoryCheck.setChecked(PreferenceStore.getMaintainOriginalDirectory(this));
        maintainDateCheck.setChecked(PreferenceStore.getMaintainOriginalDate(this));
        mobileNetworkCheck.setChecked(PreferenceStore.getUploadUsingMobileNetwork(this));

        // When connected, the row shows the account name and the disconnect label. Otherwise the
        // account line is hidden and the connect label shown.
        if (hasGoogleAccount()) {
            // Logged in
            googleDriveAccountText.setVisibility(View.VISIBLE);
            googleDriveAccountText.setText(PreferenceStore.getGoogleDriveAccount(this));

            googleDriveConnectText.setText(R.string.general_string_disconnect);

        } else {
            // Not logged in
            googleDriveAccountText.setVisibility(View.GONE);

            googleDriveConnectText.setText(R.string.general_string_connect);
        }

        // The Drive and mobile-network rows depend on delete-source being on. When it is off, they
        // stop taking taps and their texts switch to the white_20 color, but their stored values
        // are left as they are.
        boolean enabled = deleteSrcCheck.isChecked();
        cloudGoogleDriveLayout.setClickable(enabled);
        mobileNetworkLayout.setClickable(enabled);

        googleDriveText.setTextColor(
                enabled?
                        ContextCompat.getColor(this, R.color.white_100_ffffff) :
                        ContextCompat.getColor(this, R.color.white_20_ffffff)
        );
        googleDriveAccountText.setTextColor(
                enabled?
                        ContextCompat.getColor(this, R.color.white_50_ffffff) :
                        ContextCompat.getColor(this, R.color.white_20_ffffff)
        );
        googleDriveConnectText.setTextColor(
                enabled?
                        ContextCompat.getColor(this, R.color.dodger_blue_100_277aff) :
                        ContextCompat.getColor(this, R.color.white_20_ffffff)
        );
        mobileNetworkText.setTextColor(
                enabled?
                        ContextCompat.getColor(this, R.color.white_100_ffffff) :
                        ContextCompat.getColor(this, R.color.white_20_ffffff)
        );
        // When the rows are enabled, the switch uses the normal drawable. When they are disabled,
        // it uses switch_on_d if the box is checked and the normal drawable if not.
        int drawableId = enabled?
                R.drawable.drawable_btn_switch :
                mobileNetworkCheck.isChecked() ? R.drawable.switch_on_d : R.drawable.drawable_btn_switch ;
        mobileNetworkCheck.setBackground(ContextCompat.getDrawable(this, drawableId));


    }

    /**
     * A sign-in that failed for want of the accounts permission leads to a GET_ACCOUNTS request
     * under code 101. Any other failure does nothing, and the screen is not refreshed here.
     */
    @Override
    public void onAuthResult(boolean needPermission) {
        if (needPermission) {
            if (permissionHelper != null) {
                permissionHelper.requestPermissions(101,
                        R.string.permission_dialog_allow_accounts,
                        Manifest.permission.GET_ACCOUNTS);
            }
        }
    }

    /**
     * Redraws all rows; the Drive row then shows whatever account PreferenceStore now holds, with
     * the matching connect or disconnect label.
     */
    @Override
    public void onAuthSuccess() {
        refreshViews();
    }

    /**
     * Code 101 with RESULT_OK is treated as a permission grant and routed through
     * permissionListener, which re-checks GET_ACCOUNTS before signing in. Code 201 is handed to
     * permissionHelper. Every result, these included, is then passed to driveManager, so sign-in
     * results reach it whatever their code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        if ((requestCode == 101) && (resultCode == RESULT_OK)) {
            permissionListener.onPermissionGranted(101);

        } else if (requestCode == 201) {
            if (permissionHelper != null) {
                permissionHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        }

        if (driveManager != null) {
            driveManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only the two counts, the two qualities and the sort order are compared with the onCreate
     * snapshot; checkbox toggles, resolution and notification changes leave the result unset. For
     * example, a count stored as 5 at start and changed to 10 gives RESULT_OK, while changing it
     * to 10 and back to 5 sets no result. The back button in the layout reaches this method
     * through onClick.
     */
    @Override
    public void onBackPressed() {
        if (initialFileCount != PreferenceStore.getOneTouchSaveCount(this)
                || initialFileCountImage != PreferenceStore.getOneTouchSaveCountImage(this)
                || initialQuality != PreferenceStore.getOutputQuality(this)
                || initialQualityImage != PreferenceStore.getOutputQualityImage(this)
                || !TextUtils.equals(initialSortOrder, PreferenceStore.getSortOrder(this))) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * Requires an active network; without one it shows a toast and returns. A URL with a v query
     * parameter is opened as a video, first through the vnd.youtube scheme (so ?v=abc becomes
     * vnd.youtube:abc), and if starting that throws, through the web watch URL with the same id.
     * Any other URL goes to a generic VIEW intent, and a failure there is ignored.
     */
    public void openHelpUrl(String url) {
        if (!AppUtils.hasActiveNetwork(SettingActivity.this)) {
            Toast.makeText(SettingActivity.this,
                    getString(R.string.error_string_network_disable),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // getQueryParameter returns null when v is absent, and TextUtils.isEmpty treats null and
        // empty alike, so both cases take the generic branch.
        String videoId = Uri.parse(url).getQueryParameter("v");
        if (!TextUtils.isEmpty(videoId)) {
            Uri appUri = Uri.parse("vnd.youtube:" + videoId);

            Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));

            try {
                startActivity(intent);
            } catch(Exception e) {
                startActivity(webIntent);
            }

        } else {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {}
        }
    }

    /**
     * Dispatches on view id. Boolean rows flip the stored value and redraw, picker rows open their
     * dialog, and the Drive row either confirms sign-out or starts the permission and sign-in
     * chain.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_back) {
            onBackPressed();

        } else if (v.getId() == R.id.btn_help_video) {
            // The event link takes priority over the help video and is opened directly, without
            // the network check that openHelpUrl applies.
            if (!TextUtils.isEmpty(PreferenceStore.getEventWebLink(SettingActivity.this))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(PreferenceStore.getEventWebLink(SettingActivity.this)));
                startActivity(intent);

            } else {
                openHelpUrl(PreferenceStore.getHelpVideoUrl(this));
            }

        } else if (v.getId() == R.id.lin_delete_src_file) {
            // Switching delete-source off makes the redraw that follows disable the Drive and
            // mobile-network rows.
            PreferenceStore.setDeleteSrcFile(SettingActivity.this, !PreferenceStore.getDeleteSrcFile(this));
            refreshViews();

        } else if (v.getId() == R.id.lin_maintain_original_directory) {
            PreferenceStore.setMaintainOriginalDirectory(SettingActivity.this, !PreferenceStore.getMaintainOriginalDirectory(this));
            refreshViews();

        } else if (v.getId() == R.id.lin_maintain_original_date) {
            // The value is read back after the toggle, so the explanatory dialog appears only when
            // the option has just been turned on.
            PreferenceStore.setMaintainOriginalDate(SettingActivity.this, !PreferenceStore.getMaintainOriginalDate(this));
            refreshViews();
            if (PreferenceStore.getMaintainOriginalDate(this)) {
                showMaintainDateDialog();
            }

        } else if (v.getId() == R.id.lin_huvle_service) {

        } else if (v.getId() == R.id.lin_one_touch_save_file_count) {
            showFileCountDialog();

        } else if (v.getId() == R.id.lin_one_touch_save_file_count_image) {
            showFileCountImageDialog();

        } else if (v.getId() == R.id.lin_output_quality) {
            showOutputQualityDialog();

        } else if (v.getId() == R.id.lin_output_quality_image) {
            showImageQualityDialog();

        } else if (v.getId() == R.id.lin_video_resolution) {
            showResolutionDialog();

        } else if (v.getId() == R.id.lin_sort) {
            showSortDialog();

        } else if (v.getId() == R.id.lin_support_center) {
            sendSupportEmail();

        } else if (v.getId() == R.id.lin_cloud_google_drive) {
            // While connected, tapping the row asks for confirmation before signing out; cancel
            // only closes the dialog.
            if (hasGoogleAccount()) {
                // Logout
                if (activeDialog != null) {
                    activeDialog.dismiss();
                    activeDialog = null;
                }

                final MessageDialog dialog = new MessageDialog();

                Bundle args = new Bundle();

                args.putInt("ARG_TITLE", R.string.general_string_notification);
                args.putInt("ARG_MESSAGE", R.string.dialog_message_logout);
                args.putBoolean("ARG_CANCELABLE", true);
                args.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
                args.putInt("ARG_BUTTON_LEFT_TEXT", R.string.general_string_cancel);
                args.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_confirm);

                dialog.setLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (isFinishing()) return;

                        dialog.dismiss();
                    }
                });

                dialog.setRightClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (isFinishing()) return;

                        dialog.dismiss();

                        // Sign-out happens only on confirm; the redraw after it updates the Drive
                        // row from what PreferenceStore then holds.
                        if (driveManager != null)
                            driveManager.signOut();

                        refreshViews();
                    }
                });

                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "GDialogFragment_Logout");
                activeDialog = dialog;

            } else {
                // While not connected, the chain starts with the accounts permission request under
                // code 101. A grant through permissionListener, or a RESULT_OK under 101 in
                // onActivityResult, then calls signIn.
                if (permissionHelper != null) {
                    permissionHelper.requestPermissions(101,
                            R.string.permission_dialog_allow_accounts,
                            Manifest.permission.GET_ACCOUNTS);
                }
            }

            // This redraw runs at once for both branches, before the user answers any dialog or
            // permission prompt, so it still shows the state from before that choice.
            refreshViews();

        } else if (v.getId() == R.id.lin_mobile_network_3g4g) {
            // Taps reach this branch only while delete-source is on, because refreshViews makes
            // the row unclickable otherwise.
            PreferenceStore.setUploadUsingMobileNetwork(SettingActivity.this, !PreferenceStore.getUploadUsingMobileNetwork(this));
            refreshViews();

        } else if (v.getId() == R.id.lin_version_info) {

        } else if (v.getId() == R.id.lin_help) {
            // Starts the tutorial with the boolean extra key.from.setting set to true.
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("key.from.setting", true);
            startActivity(intent);

        } else if (v.getId() == R.id.lin_notification) {
            showNotificationDialog();
        }
    }

    /**
     * The helpers are created first, because the click handlers and callbacks reached from the
     * views use them. The snapshot is taken after initViews, which only reads preferences. Each
     * time the activity is created, for example after a configuration change, a new snapshot is
     * taken, so changes made earlier in the session no longer count in onBackPressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        permissionHelper = new PermissionHelper(this, permissionListener);
        driveManager = new GoogleDriveService();

        initViews();

        initialFileCount = PreferenceStore.getOneTouchSaveCount(this);
        initialFileCountImage = PreferenceStore.getOneTouchSaveCountImage(this);
        initialQuality = PreferenceStore.getOutputQuality(this);
        initialQualityImage = PreferenceStore.getOutputQualityImage(this);
        initialSortOrder = PreferenceStore.getSortOrder(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Runs on every pause, so a dialog that is open when the user leaves is gone on return and
        // its pending choice is dropped.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult requestCode:" + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are handed to permissionHelper after the superclass call; any grant or denial
        // that helper reports goes to permissionListener, which was passed to it in onCreate.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Applies the same rule as onPause after a restore: any dialog still tracked in
        // activeDialog is dismissed and the field cleared.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
