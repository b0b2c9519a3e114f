/*
 * Shows the media items held by the application's service wrapper in a RecyclerView and turns
 * clicks on a row's share button or thumbnail into share or open intents. onCreate fetches the
 * wrapper from GApplication before initViews, which copies its items into the adapter once; if the
 * service is not yet connected the wrapper is null and the list stays empty. Before acting, a
 * click checks that the item's file exists, then builds a URI whose form depends on the SDK level
 * and whether the path is on the SD card. Videos go through playVideo, which prefers one named
 * player activity and falls back to any video viewer.
 */
package com.cyrono.gomsaver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.data.MediaItem;
import com.cyrono.gomsaver.data.WorkingDetailAdapter;
import com.cyrono.gomsaver.service.RemoteServiceWrapper;
import com.cyrono.gomsaver.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkingDetailActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageButton backButton;
    private WorkingDetailAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * May be null when the service is disconnected; only initViews reads it, so later changes in
     * the service do not reach the adapter from this class.
     */
    private RemoteServiceWrapper workingManager;

    /**
     * Set before super.onPause and cleared after super.onResume; only the share branch of
     * onItemClick reads it.
     */
    boolean isPaused = false;

    /**
     * Must run after setContentView, so the views exist, and after workingManager is assigned in
     * onCreate, because it reads that field.
     */
    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerview);
        // Must be created before restoreScrollPosition, which installs this field on the
        // RecyclerView; on this first call the view has no manager yet, so the position starts at
        // 0.
        layoutManager = new LinearLayoutManager(getBaseContext());
        // 레이아웃, 스크롤 위치 설정.
        restoreScrollPosition();

        adapter = new WorkingDetailAdapter(getBaseContext());
        adapter.setOnItemClickListener(this);

        recyclerView.setAdapter(adapter);

        if (workingManager != null && workingManager.getItems() != null) {
            // The items are copied into a new ArrayList, so the adapter holds its own list rather
            // than the wrapper's.
            adapter.setItems(new ArrayList<MediaItem>(workingManager.getItems()), false);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * uriPermit is true when the caller found the item on the SD card and path is a file path;
     * false means path is parsed as a URI string. On N and later with uriPermit the file is
     * exposed through the FileProvider as a content URI; below N it becomes a file URI.
     */
    private void playVideo(boolean uriPermit, String path) {

        Intent intent = null;

        boolean isInstalledGPlayerKo = false;
        // getApplicationInfo throws when the package is not installed; the empty catch then leaves
        // isInstalledGPlayerKo false, which selects the generic viewer path.
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo("com.gretech.gomplayerko", PackageManager.GET_META_DATA);
            if (appInfo != null) {
                isInstalledGPlayerKo = true;
            }
        } catch (Exception e) {

        }

        if (isInstalledGPlayerKo) {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                // Targets one activity by class name, so no MIME type is set here, unlike both
                // fallback intents.
                intent.setClassName("com.gretech.gomplayerko", "com.cyrono.gomplayer.player.GPlayerActivity");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uriPermit) {
                    Uri contentUri = FileProvider.getUriForFile(GApplication.getInstance(), "com.cyrono.gomsaver.provider", new File(path));
                    intent.setData(contentUri);

                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Every package that resolves the intent gets read and write access to the
                    // content URI before startActivity.
                    List<ResolveInfo> resInfoList = GApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        GApplication.getInstance().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else if (uriPermit) {
                    intent.setData(Uri.fromFile(new File(path)));
                } else {
                    intent.setData(Uri.parse(path));
                }

                startActivity(intent);
            } catch (ActivityNotFoundException e) {

                intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uriPermit) {
                    Uri contentUri = FileProvider.getUriForFile(GApplication.getInstance(), "com.cyrono.gomsaver.provider", new File(path));
                    intent.setDataAndType(contentUri, "video/*");

                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    List<ResolveInfo> resInfoList = GApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        GApplication.getInstance().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else if (uriPermit) {
                    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                } else {
                    intent.setDataAndType(Uri.parse(path), "video/*");
                }

                startActivity(intent);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uriPermit) {
                Uri contentUri = FileProvider.getUriForFile(GApplication.getInstance(), "com.cyrono.gomsaver.provider", new File(path));
                intent.setDataAndType(contentUri, "video/*");

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                List<ResolveInfo> resInfoList = GApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    GApplication.getInstance().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else if (uriPermit) {
                intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
            } else {
                intent.setDataAndType(Uri.parse(path), "video/*");
            }

            startActivity(intent);
        }
    }

    /**
     * Reads the first visible position from the current manager, installs layoutManager, then
     * scrolls back to it. If item 12 was first visible, the list shows item 12 after the swap;
     * with no manager yet it scrolls to 0. The cast assumes the current manager is a
     * LinearLayoutManager.
     */
    public void restoreScrollPosition() {
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position.
        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this activity as its click listener.
        if (v.getId() == R.id.btn_back) {

            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_working_detail);
        // Fetched before initViews because initViews reads it.
        workingManager = GApplication.getInstance().getWorkingManager();
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Stays false for any click that fails the checks below or is on another view.
        boolean uriPermit = false;
        // Items with an empty alternatePath skip the existence checks and keep uriPermit false.
        if (view.getId() == R.id.btn_share || view.getId() == R.id.rel_overlay_thumb) {
            MediaItem item = adapter.getItem(position);
            if (item != null && !TextUtils.isEmpty(item.alternatePath)) {
                // An SD card item has its thumbnailPath checked for existence; any other item has
                // its alternatePath checked. Either missing file shows a toast and ends the click.
                uriPermit = AppUtils.isSdCardPath(item.alternatePath);
                if (!uriPermit) {
                    if (!new File(item.alternatePath).exists()) {
                        Toast.makeText(this, getString(R.string.general_string_not_found_file), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    if (!new File(item.thumbnailPath).exists()) {
                        Toast.makeText(this, getString(R.string.general_string_not_found_file), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

            }
        }

        if (view.getId() == R.id.btn_share) {
            // Ignore share clicks while the activity is paused.
            if (isPaused) {
                return;
            }

            MediaItem item = adapter.getItem(position);
            if (item != null && !TextUtils.isEmpty(item.thumbnailPath)) {
                // mediaType 0 is shared as video/mp4 and 1 as image/jpeg; any other value shares
                // nothing.
                if (item.mediaType == 0) {

                    Intent share = new Intent(Intent.ACTION_SEND);

                    // Same three URI forms as playVideo, placed in EXTRA_STREAM instead of the
                    // data field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uriPermit) {
                        Uri contentUri = FileProvider.getUriForFile(GApplication.getInstance(), "com.cyrono.gomsaver.provider", new File(item.thumbnailPath));
                        share.setType("video/mp4");
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);

                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Every app that accepts this ACTION_SEND gets the grant before the
                        // chooser opens, since the chooser hands the wrapped intent on to
                        // whichever app the user picks.
                        List<ResolveInfo> resInfoList = GApplication.getInstance().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            GApplication.getInstance().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else if (uriPermit) {
                        Uri contentUri = Uri.fromFile(new File(item.thumbnailPath));
                        share.setType("video/mp4");
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    } else {
                        Uri contentUri = Uri.parse(item.thumbnailPath);
                        share.setType("video/mp4");
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    }

                    // The chooser lets the user pick the target app instead of a default handler.
                    startActivity(Intent.createChooser(share, getString(R.string.general_string_share)));
                } else if (item.mediaType == 1) {

                    Intent share = new Intent(Intent.ACTION_SEND);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uriPermit) {
                        Uri contentUri = FileProvider.getUriForFile(GApplication.getInstance(), "com.cyrono.gomsaver.provider", new File(item.thumbnailPath));
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        List<ResolveInfo> resInfoList = GApplication.getInstance().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            GApplication.getInstance().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else if (uriPermit) {
                        Uri contentUri = Uri.fromFile(new File(item.thumbnailPath));
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    } else {
                        Uri contentUri = Uri.parse(item.thumbnailPath);
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    }

                    startActivity(Intent.createChooser(share, getString(R.string.general_string_share)));
                }
            }
        } else if (view.getId() == R.id.rel_overlay_thumb) {
            MediaItem item = adapter.getItem(position);
            if (item != null && !TextUtils.isEmpty(item.thumbnailPath)) {
                if (item.mediaType == 0) {
                    playVideo(uriPermit, item.thumbnailPath);
                } else if (item.mediaType == 1) {
                    // Any exception here, including no image viewer being found, is printed and
                    // swallowed, so the click just does nothing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uriPermit) {
                            Uri contentUri = FileProvider.getUriForFile(GApplication.getInstance(), "com.cyrono.gomsaver.provider", new File(item.thumbnailPath));
                            intent.setDataAndType(contentUri, "image/*");

                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            List<ResolveInfo> resInfoList = GApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                GApplication.getInstance().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        } else if (uriPermit) {
                            intent.setDataAndType(Uri.fromFile(new File(item.thumbnailPath)), "image/*");
                        } else {
                            intent.setDataAndType(Uri.parse(item.thumbnailPath), "image/*");
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }
}
