/*
 * Lists media items in a two-column grid that the user selects, keeps a header of selected count
 * and sizes in step with the selection, and starts saving or backing up the selection. A loader
 * keyed by the stored file type fills the adapter. Every change to selection or filter goes
 * through onScanFinished, which recomputes all size texts, the float button, the empty state and
 * the select-all state. The float button leads to the delete-source dialog; processSourceFiles
 * then waits in the background for the working manager, passes it the selected items, opens
 * WorkingActivity and finishes this screen. The backup path asks for GET_ACCOUNTS (request 101),
 * signs in to Google Drive and, on success, calls processSourceFiles(true).
 */
package com.cyrono.gomsaver;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PermissionCallback;
import com.cyrono.gomsaver.app.PermissionHelper;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.base.BaseMediaActivity;
import com.cyrono.gomsaver.cloud.gdrive.AuthCallback;
import com.cyrono.gomsaver.cloud.gdrive.GoogleDriveService;
import com.cyrono.gomsaver.data.FilterAdapter;
import com.cyrono.gomsaver.data.MediaAdapter;
import com.cyrono.gomsaver.data.SortOrder;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.Logger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

/**
 * Receives grid item clicks, button and dim clicks, and Google Drive sign-in results. The scroll
 * fields descriptionHeight, scrollOffset and simpleDescriptionShown together decide how far the
 * full header slides up and when the compact header appears.
 */
public class MediaListActivity extends BaseMediaActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, AuthCallback {
    private static final String TAG = "MediaListActivity";

    private LinearLayout descriptionLayout, descriptionEmptyLayout;
    private LinearLayout simpleDescriptionLayout, simpleDescriptionEmptyLayout;
    private FrameLayout simpleDescriptionFrame;
    private RelativeLayout floatButtonLayout;
    private RelativeLayout emptyLayout, bottomSheetLayout;
    private TextView floatButtonText, descriptionText;
    private TextView totalSizeText, totalSizeSimpleText;
    private TextView expectedTotalSizeText, expectedTotalSizeSimpleText;
    private ImageButton backButton, filterButton, selectAllButton;
    private RecyclerView recyclerView, bottomRecyclerView;
    private RecyclerView.LayoutManager gridLayoutManager, linearLayoutManager;
    private MediaAdapter mediaAdapter;
    private FilterAdapter bottomFilterAdapter;
    private Animation showAnimation, hideAnimation;
    private View bottomSheetDim;
    private BottomSheetBehavior bottomSheetBehavior;
    private PermissionHelper permissionHelper;
    /**
     * descriptionHeight stays 0 until it is measured after the first layout, and while it is 0 the
     * scroll listener does not move the header. scrollOffset is a running sum of scroll dy values,
     * so every programmatic jump to the top must also set it back to 0.
     */
    private int descriptionHeight, scrollOffset;
    /**
     * True while the compact header is shown or animating in; each animation starts only when this
     * flag flips.
     */
    private boolean simpleDescriptionShown;

    /**
     * Static, so one wait task is shared by all instances of this activity; processSourceFiles
     * detaches and cancels any earlier task before it starts a new one.
     */
    private static ServiceWaitTask preloadTask;

    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // Only request 101 acts here. onActivityResult also calls this with 101, so the
            // permission is checked again before signing in.
            if (requestCode == 101) {
                if (PermissionHelper.hasPermission(MediaListActivity.this, Manifest.permission.GET_ACCOUNTS)) {
                    // The Drive client is created on first use and reused after that. Passing this
                    // as the callback routes results to onAuthSuccess or onAuthResult.
                    if (driveClient == null) {
                        driveClient = new GoogleDriveService();
                    }

                    driveClient.signIn(MediaListActivity.this, MediaListActivity.this);
                }
            }
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            Toast.makeText(MediaListActivity.this, getString(R.string.permission_toast_warning), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Filter sheet rows: position 0 shows every item and position 1 shows only unsaved ones; any
     * position is stored as the preference and closes the sheet.
     */
    private AdapterView.OnItemClickListener filterItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            PreferenceStore.setMediaListFilter(view.getContext(), position);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            bottomSheetDim.setVisibility(View.GONE);
            // Redraws the sheet rows after the stored filter changes.
            bottomFilterAdapter.notifyDataSetChanged();

            if (position == 0) {
                mediaAdapter.showAll();
                mediaAdapter.notifyDataSetChanged();
            } else if (position == 1) {
                mediaAdapter.showUnsavedOnly();
                mediaAdapter.notifyDataSetChanged();
            }

            // The visible set has changed, so the list goes back to the top, the offset is reset
            // to match, and the totals are recomputed.
            recyclerView.scrollToPosition(0);
            scrollOffset = 0;
            onScanFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_list);
        initViews();

        setDeleteSourceFlag(true);

        permissionHelper = new PermissionHelper(this, permissionCallback);
        // If storage is not granted yet, the loader is not started here. It starts later in
        // onActivityResult when request 100 returns RESULT_OK.
        permissionHelper.requestPermissions(100,
                R.string.permission_dialog_allow_storage, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The loader id equals the file type. Destroying both ids first makes initLoader
            // create a fresh loader instead of reusing a retained one.
            getSupportLoaderManager().destroyLoader(0);
            getSupportLoaderManager().destroyLoader(1);

            getSupportLoaderManager().initLoader(PreferenceStore.getFileType(this), null, this);

            Intent intent = getIntent();
            if (intent != null) {
                int mediaType = intent.getIntExtra("key.media.type", -1);
                // Example: the stored type is 0 and the extra is 1, so the stored type becomes 1
                // and loader 1 restarts. The extra value itself is never stored; the type only
                // moves to the next one.
                if (mediaType != -1 && mediaType != PreferenceStore.getFileType(this)) {
                    // switch to the next file type, wrapping around after type 1
                    PreferenceStore.setFileType(this, PreferenceStore.getFileType(this) != 1
                            ? PreferenceStore.getFileType(this) + 1 : 0);
                    getSupportLoaderManager().restartLoader(PreferenceStore.getFileType(this), null, this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * init views and recyclerview.
     */
    private void initViews() {
        descriptionLayout = findViewById(R.id.lin_description);
        descriptionEmptyLayout = findViewById(R.id.lin_description_empty);
        simpleDescriptionLayout = findViewById(R.id.lin_description_simple);
        simpleDescriptionEmptyLayout = findViewById(R.id.lin_description_simple_empty);
        simpleDescriptionFrame = findViewById(R.id.frm_description_simple);
        floatButtonLayout = findViewById(R.id.rel_float_btn);
        emptyLayout = findViewById(R.id.rel_empty);
        bottomSheetLayout = findViewById(R.id.rel_bottom_sheet);
        floatButtonText = findViewById(R.id.tv_float_btn);
        descriptionText = findViewById(R.id.tv_description);
        totalSizeText = findViewById(R.id.tv_total_size);
        totalSizeSimpleText = findViewById(R.id.tv_total_size_simple);
        expectedTotalSizeText = findViewById(R.id.tv_expected_total_size);
        expectedTotalSizeSimpleText = findViewById(R.id.tv_expected_total_size_simple);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        filterButton = findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(this);
        selectAllButton = findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.design_top_slide_in);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The compact frame becomes visible at the start of the slide-in.
                simpleDescriptionFrame.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.design_top_slide_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // clearAnimation before a show can end a running hide. This check keeps that late
                // end from hiding a frame that is being shown again; INVISIBLE keeps its space in
                // the layout.
                if (!simpleDescriptionShown) {
                    simpleDescriptionFrame.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        recyclerView = findViewById(R.id.recyclerview);
        // This is the first manager for the grid, so setupRecyclerView scrolls to position 0.
        gridLayoutManager = new GridLayoutManager(this.getBaseContext(), 2);
        setupRecyclerView(recyclerView, gridLayoutManager);

        mediaAdapter = new MediaAdapter(this.getBaseContext());
        mediaAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mediaAdapter);

        // Runs after layout, so the header height is known. The grid's top padding is set to that
        // height so the first row starts below the overlaid header; for example, a 300 px header
        // gives 300 px of padding.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                descriptionHeight = descriptionLayout.getHeight();
                recyclerView.setPadding(recyclerView.getPaddingLeft(), descriptionHeight,
                        recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

                recyclerView.scrollToPosition(0);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset += dy;

                if (descriptionHeight != 0) {
                    // The header moves up by the offset, capped at its height. Example: height 300
                    // and offset 120 give a translation of -120; offset 500 gives -300, fully out
                    // of view.
                    descriptionLayout.setTranslationY(-Math.min(scrollOffset, descriptionHeight));
                    descriptionEmptyLayout.setTranslationY(-Math.min(scrollOffset, descriptionHeight));

                    // Once the offset reaches the header height, the compact header slides in.
                    // Scrolling back below that height slides it out. clearAnimation stops any
                    // opposite animation first.
                    if (isScrolledPastDescription()) {
                        if (!simpleDescriptionShown) {
                            simpleDescriptionShown = true;
                            simpleDescriptionFrame.clearAnimation();
                            simpleDescriptionFrame.startAnimation(showAnimation);
                        }
                    } else {
                        if (simpleDescriptionShown) {
                            simpleDescriptionShown = false;
                            simpleDescriptionFrame.clearAnimation();
                            simpleDescriptionFrame.startAnimation(hideAnimation);
                        }
                    }
                }
            }
        });

        floatButtonLayout.setOnClickListener(this);

        // ============================= Bottom Sheet ================================
        bottomSheetDim = findViewById(R.id.bottom_sheet_dim);
        bottomSheetDim.setOnClickListener(this);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // The sheet starts hidden. The dim follows its settled states; dragging and settling leave
        // the dim as it is.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    case BottomSheetBehavior.STATE_EXPANDED:
                        bottomSheetDim.setVisibility(View.VISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        bottomSheetDim.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // BottomSheetBehavior reports 1 when fully expanded and -1 when hidden.
                if (slideOffset == 1.0f) {
                    bottomSheetDim.setVisibility(View.VISIBLE);
                } else if (slideOffset == -1.0f) {
                    bottomSheetDim.setVisibility(View.GONE);
                }
            }
        });

        bottomRecyclerView = findViewById(R.id.bottom_recyclerview);
        linearLayoutManager = new LinearLayoutManager(this.getBaseContext());
        setupRecyclerView(bottomRecyclerView, linearLayoutManager);

        bottomFilterAdapter = new FilterAdapter(this.getBaseContext());
        bottomFilterAdapter.setOnItemClickListener(filterItemClickListener);
        bottomRecyclerView.setAdapter(bottomFilterAdapter);

        // The order of these rows must match positions 0 and 1 handled in filterItemClickListener.
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.string_filter_show_all));
        items.add(getString(R.string.string_filter_show_uncompleted));

        bottomFilterAdapter.setItems(items);
        bottomFilterAdapter.notifyDataSetChanged();
    }

    /**
     * @return true if bottomSheetDim is visible, false otherwise
     */
    private boolean isDimVisible() {
        // A visible dim is taken to mean the filter sheet is open.
        return bottomSheetDim.getVisibility() == View.VISIBLE;
    }

    /**
     * update UI visibility depending on the item count and the selected count
     */
    private void updateEmptyState() {
        if (mediaAdapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            selectAllButton.setEnabled(false);
        } else {
            emptyLayout.setVisibility(View.GONE);
            selectAllButton.setEnabled(true);
        }

        // With nothing selected, both headers switch to their empty variants. INVISIBLE rather
        // than GONE keeps the swapped layouts at their size.
        if (mediaAdapter.getSelectedCount() == 0) {
            descriptionLayout.setVisibility(View.INVISIBLE);
            descriptionEmptyLayout.setVisibility(View.VISIBLE);
            simpleDescriptionLayout.setVisibility(View.INVISIBLE);
            simpleDescriptionEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionEmptyLayout.setVisibility(View.INVISIBLE);
            simpleDescriptionLayout.setVisibility(View.VISIBLE);
            simpleDescriptionEmptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * hide float button if no item is selected and update its size text
     */
    private void updateFloatButton(long savableSize) {
        if (mediaAdapter.getSelectedCount() == 0) {
            floatButtonLayout.setVisibility(View.GONE);
        } else {
            floatButtonLayout.setVisibility(View.VISIBLE);
        }

        // Shrinks the unit suffix: the last four characters when the text contains "byte",
        // otherwise the last two. For example, "12.5 MB" (length 7) gives start 5, and "MB" is
        // drawn at 0.66 size.
        String formattedText = AppUtils.formatFileSize(savableSize, false);
        int start;

        if (formattedText.toLowerCase().contains("byte")) {
            start = formattedText.length() - 4;
        } else {
            start = formattedText.length() - 2;
        }

        SpannableStringBuilder sb = AppUtils.createRelativeSizeText(formattedText, start, formattedText.length(), 0.66f);
        floatButtonText.setText(sb);
    }

    /**
     * pass the selected items and the Wi-Fi-only backup flag to the bound service, if any.
     */
    private void updateService(boolean wifiOnly) {
        // Sends the current selection and the Wi-Fi-only flag. Once the wait task reports the
        // service ready, service has been assigned just before this call.
        if (service != null) {
            service.saveItems(mediaAdapter.getSelectedItems(), wifiOnly);
        }
    }

    /**
     * update expected file total text.
     */
    private void updateExpectedSize(long expectedTotalFileSize) {
        // Same suffix rule as the float button, at 0.71 size. The compact header gets the plain
        // text.
        String formattedText = AppUtils.formatFileSize(expectedTotalFileSize, false);
        int start;

        if (formattedText.toLowerCase().contains("byte")) {
            start = formattedText.length() - 4;
        } else {
            start = formattedText.length() - 2;
        }

        SpannableStringBuilder sb = AppUtils.createRelativeSizeText(formattedText, start, formattedText.length(), 0.71f);
        expectedTotalSizeText.setText(sb);
        expectedTotalSizeSimpleText.setText(formattedText);
    }

    /**
     * update file total text.
     */
    private void updateTotalSize(long totalFileSize) {
        String formattedText = AppUtils.formatFileSize(totalFileSize, false);
        int start;

        if (formattedText.toLowerCase().contains("byte")) {
            start = formattedText.length() - 4;
        } else {
            start = formattedText.length() - 2;
        }

        SpannableStringBuilder sb = AppUtils.createRelativeSizeText(formattedText, start, formattedText.length(), 0.71f);
        totalSizeText.setText(sb);

        // The compact header shows "<size> (<count>)" with the color running from the first "(" to
        // the end. For example, "1.2 GB" plus count text X gives "1.2 GB (X)", colored from index
        // 7.
        formattedText = formattedText.concat(" ");

        String fileCount = String.format(getString(R.string.string_one_touch_save_file_count_format), mediaAdapter.getSelectedCount());
        formattedText = formattedText.concat("(").concat(fileCount).concat(")");
        sb = AppUtils.createColoredText(formattedText, formattedText.indexOf("("), formattedText.length(),
                ContextCompat.getColor(this, R.color.aqua_100_00e9fe));

        totalSizeSimpleText.setText(sb);
    }

    /**
     * @return true if current scroll offset is greater than or equal to description layout height. false otherwise.
     */
    private boolean isScrolledPastDescription() {
        // At equality the full header is completely scrolled away, so the compact one is shown.
        return scrollOffset >= descriptionHeight;
    }

    /**
     * Open working Activity.
     */
    private void openWorkingActivity() {
        Intent intent = new Intent(MediaListActivity.this, WorkingActivity.class);
        intent.putExtra("key.show.completed.working.activity", false);
        intent.putExtra("key.show.interstitial.ad", true);
        startActivity(intent);
    }

    /**
     * The button is selected only when every item is selected. An empty list leaves its state
     * unchanged, and updateEmptyState disables it.
     */
    private void updateSelectAllState() {
        if (mediaAdapter != null && mediaAdapter.getItemCount() > 0) {
            if (mediaAdapter.getSelectedCount() == mediaAdapter.getItemCount()) {
                selectAllButton.setSelected(true);
            } else {
                selectAllButton.setSelected(false);
            }
        }
    }

    /**
     * Keeps the first visible position when a manager is replaced. The cast covers
     * GridLayoutManager too, because it extends LinearLayoutManager; with no earlier manager it
     * scrolls to 0.
     */
    public void setupRecyclerView(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager) {
        int position = 0;

        if (recyclerView.getLayoutManager() != null) {
            position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void refreshList() {
        // The list and the offset are reset together so the header translation matches the scroll
        // position.
        recyclerView.scrollToPosition(0);
        scrollOffset = 0;
    }

    @Override
    public MediaAdapter getAdapter() {
        return mediaAdapter;
    }

    @Override
    public SortOrder getSortSetting() {
        return SortOrder.fromExpression(PreferenceStore.getSortOrder(this));
    }

    @Override
    public void processSourceFiles(final boolean wifiOnly) {
        // The service is started and bound, then polled. The wait only finishes once the working
        // manager exists or the 10 second timeout passes.
        GApplication.getInstance().startEncodingService();
        GApplication.getInstance().bindEncodingService();

        // cancel a previous wait task
        if (preloadTask != null) {
            // The listener is detached before cancelling, so the old task can no longer call into
            // this activity.
            preloadTask.setListener(null);
            preloadTask.cancel(true);
            preloadTask = null;
        }

        preloadTask = new ServiceWaitTask();
        preloadTask.setListener(new OnServiceReadyListener() {
            @Override
            public void onResult(boolean isReady) {
                // On timeout (false) nothing happens, and the screen stays open with its
                // selection.
                if (isReady) {
                    service = GApplication.getInstance().getWorkingManager();
                    updateService(wifiOnly);
                    openWorkingActivity();
                    finish();
                }
            }
        });

        // The thread pool is used so the polling loop does not hold up other AsyncTasks on the
        // serial executor.
        preloadTask.executeOnExecutor(ServiceWaitTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onScanFinished() {
        Logger.debug(TAG, "updateViews");

        long selectedFileSize = mediaAdapter.getSelectedSize();
        long selectedExpectedSize = mediaAdapter.getSelectedExpectedSize();
        // The float button shows the difference between the selected size and the expected size.
        // Example: 1000 selected and 400 expected show 600.
        long savableSize = selectedFileSize - selectedExpectedSize;

        descriptionText.setText(String.format(getString(R.string.string_top_description),
                mediaAdapter.getSelectedCount(), AppUtils.formatFileSize(selectedFileSize, false),
                AppUtils.formatFileSize(selectedExpectedSize, false)));

        updateTotalSize(selectedFileSize);
        updateExpectedSize(selectedExpectedSize);
        updateFloatButton(savableSize);
        updateEmptyState();
        updateSelectAllState();
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void backupSourceFiles() {
        // The backup flow starts from the permission request. The helper reports the grant to
        // permissionCallback, which then signs in.
        if (permissionHelper != null) {
            permissionHelper.requestPermissions(101,
                    R.string.permission_dialog_allow_accounts, Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    public void onAuthResult(boolean needPermission) {
        Logger.info(TAG, "onAuthError needPermission:" + needPermission);

        // When no permission is needed, the result is only logged.
        if (needPermission) {
            if (permissionHelper != null) {
                permissionHelper.requestPermissions(101,
                        R.string.permission_dialog_allow_accounts, Manifest.permission.GET_ACCOUNTS);
            }
        }
    }

    @Override
    public void onAuthSuccess() {
        Logger.info(TAG, "onAuthComplete");

        // When isMobileUploadBlocked returns true, only the mobile-network toast appears and
        // processing does not start. Otherwise processing starts with source deletion.
        if (isMobileUploadBlocked()) {
            Toast.makeText(this, getString(R.string.error_string_mobile_network), Toast.LENGTH_LONG).show();
        } else {
            // The backup path always sets the Wi-Fi-only flag.
            processSourceFiles(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        // Storage granted on the permission screen (100) starts the list's loader. A 101 result
        // with RESULT_OK reruns the grant path, which checks the permission itself before signing
        // in. Results for 201 go to the helper.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            getSupportLoaderManager().initLoader(PreferenceStore.getFileType(this), null, this);
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            permissionCallback.onPermissionGranted(101);
        } else if (requestCode == 201) {
            if (permissionHelper != null) {
                permissionHelper.onActivityResult(this, requestCode, resultCode, data);
            }
        }

        // Every result, whatever its code, also goes to the Drive client once one exists, so
        // sign-in results reach it.
        if (driveClient != null) {
            driveClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open filter sheet before leaving the screen.
        if (isDimVisible()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            bottomSheetDim.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            onBackPressed();
        } else if (view.getId() == R.id.rel_float_btn) {
            // Free space is checked against the largest expected size of a single selected item,
            // not the sum of all of them.
            if (!AppUtils.hasEnoughExternalSpace(mediaAdapter.getLargestSelectedExpectedSize())) {
                Toast.makeText(this, getString(R.string.general_string_not_available_memory), Toast.LENGTH_SHORT).show();
                return;
            }

            showDeleteSourceDialog(PreferenceStore.getDeleteSrcFile(this));
        } else if (view.getId() == R.id.btn_select_all) {
            mediaAdapter.toggleSelectAll();
            onScanFinished();
        } else if (view.getId() == R.id.btn_filter) {
            // The dim is shown at once rather than waiting for the sheet's state callback.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetDim.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.bottom_sheet_dim) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            bottomSheetDim.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult requestCode:" + requestCode);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionHelper != null) {
            // The helper decides between grant and denial and calls permissionCallback.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ignores clicks whose adapter position is no longer valid.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The id argument is compared with a view id. The preview button on the thumbnail opens a
        // preview; any other part toggles selection.
        if (id == R.id.btn_preview) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra("key.data.path.preview.activity", mediaAdapter.getItem(position).path);
            startActivity(intent);
        } else {
            // Flips one item's selection, redraws only that row and recomputes all totals.
            mediaAdapter.getItem(position).setSelected(!mediaAdapter.getItem(position).selected);
            mediaAdapter.notifyItemChanged(position);
            onScanFinished();
        }
    }

    /**
     * Waits up to ten seconds for the working manager to become available.
     */
    private static class ServiceWaitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Polls getWorkingManager in a loop until it is non-null or 10000 ms have passed, then
         * reports whether it exists. For example, a manager that appears after 2 s gives true; one
         * that never appears gives false after 10 s.
         */
        final int timeoutMillis = 10 * 1000;
        OnServiceReadyListener listener;

        @Override
        protected Boolean doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();

            while (GApplication.getInstance().getWorkingManager() == null
                    && System.currentTimeMillis() - startTime < timeoutMillis) {

            }

            return GApplication.getInstance().getWorkingManager() != null;
        }

        @Override
        protected void onPostExecute(Boolean isReady) {
            // Runs on the main thread. The listener may be null because processSourceFiles clears
            // it before cancelling.
            super.onPostExecute(isReady);
            if (listener != null) {
                listener.onResult(isReady);
            }
        }

        void setListener(OnServiceReadyListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Receives whether the working manager became available.
     */
    private interface OnServiceReadyListener {
        /**
         * isReady is false when the manager did not appear before the timeout.
         */
        void onResult(boolean isReady);
    }
}
