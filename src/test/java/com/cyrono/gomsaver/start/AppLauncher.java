package com.cyrono.gomsaver.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyrono.gomsaver.MediaFiles;
import com.cyrono.gomsaver.service.IEncodingService;
import com.cyrono.gomsaver.stubs.DriveServer;
import com.cyrono.gomsaver.stubs.GooglePlayServices;
import com.cyrono.gomsaver.stubs.MediaStoreProvider;
import com.cyrono.gomsaver.stubs.SdCard;
import com.cyrono.gomsaver.stubs.ServiceHost;
import com.cyrono.gomsaver.stubs.UpdateServer;
import com.cyrono.gomsaver.stubs.VideoCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The start: does a launcher's part under Robolectric. It asks the PackageManager for the app's
 * launch intent, starts that activity, follows every activity the app opens, prints each screen
 * (activity and visible texts) and writes a PNG of it. The system property {@code steps} names,
 * comma-separated, what a user does in turn: a view id or a shown text to tap ({@code btn_start}), a view id
 * followed by {@code >} to swipe that pager to its next page ({@code pager>}, also the next number
 * of a picker or the next option of a radio group; a view below the fold is scrolled to first), {@code allow} or
 * {@code deny} to answer the system's permission dialog, {@code back} for the back key, {@code open:EventActivity} to
 * start that screen as a link would, {@code account:NAME} to pick that account in the system's account
 * chooser. The update server's
 * stand-in answers with the values given as system properties {@code update.min_ver} and the like;
 * the files named in {@code media} are placed in the device's DCIM/Camera folder, which the media
 * store's stand-in serves (MP4s also to the video codec's stand-in). {@code picture} has the camera take
 * a picture (the system then runs the app's job waiting on new media), {@code notification} taps the
 * app's latest notification. The phone is on Wi-Fi; the Google Drive replacement keeps its files in
 * {@code drive.dir} (target/drive) with a quota of {@code drive.quota} bytes, and {@code drive.account}
 * is a Google account on the phone.
 * {@code sdcard} mounts an SD card holding the files it names; {@code tree} answers the system's folder
 * picker with the card's top folder (the card's MP4s go to the video codec's stand-in too), and the card's
 * files are listed at the end. {@code wait} lets the phone run on until the app's saving has ended.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {GooglePlayServices.Availability.class, GooglePlayServices.Token.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private Intent systemIntent;
    private Activity systemCaller;
    private IEncodingService saving;
    private File card;
    private int shot;
    private int toasts;

    @Test
    public void launch() throws Exception {
        File driveDir = new File(System.getProperty("drive.dir", "target/drive"));
        try (Stream<Path> old = driveDir.exists() ? Files.walk(driveDir.toPath()) : Stream.<Path>empty()) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        try (UpdateServer updates = new UpdateServer(UpdateServer.fromSystemProperties());
             DriveServer drive = new DriveServer(driveDir, Long.getLong("drive.quota", 15L << 30))) {
            System.setProperty("gomsaver.update.url", updates.url());
            System.setProperty("gomsaver.drive.url", drive.url());
            walk();
            System.out.println("== Google Drive (" + driveDir + "), " + drive.usage() + " bytes used");
            listFiles(driveDir);
            if (card != null) {
                System.out.println("== SD card (" + card + ")");
                listFiles(card);
            }
        }
    }

    /** Prints each file under the folder with its size. */
    private static void listFiles(File dir) throws Exception {
        try (Stream<Path> held = Files.walk(dir.toPath())) {
            held.filter(Files::isRegularFile).forEach(path -> System.out.println("  " + dir.toPath().relativize(path) + " " + path.toFile().length()));
        }
    }

    /** Copies the files named (comma-separated) into the folder; the MP4s among the copies go to videos. */
    private static void place(String names, File folder, List<File> videos) throws Exception {
        folder.mkdirs();
        for (String path : names.split(",")) {
            if (!path.trim().isEmpty()) {
                File copy = new File(folder, new File(path.trim()).getName());
                Files.copy(new File(path.trim()).toPath(), copy.toPath());
                if (copy.getName().toLowerCase().endsWith(".mp4")) {
                    videos.add(copy);
                }
            }
        }
    }

    private void walk() throws Exception {
        // On a phone the public folders (DCIM, Pictures, Movies) lie on the external storage.
        MediaFiles.freshStorage();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        List<File> videos = new ArrayList<>();
        place(System.getProperty("media", ""), camera, videos);
        // an SD card in the phone, holding the files named in sdcard in its DCIM/Camera folder
        if (System.getProperty("sdcard") != null) {
            card = SdCard.folder();
            place(System.getProperty("sdcard"), new File(card, "DCIM/Camera"), videos);
        }
        // the phone's video codec, there before the app's process starts
        VideoCodecs.install(videos.toArray(new File[0]));
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.register();
        saving = (IEncodingService) ServiceHost.encodingService().onBind(new Intent(IEncodingService.class.getName()));
        // the phone's storage: 32 GiB, 8 GiB of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 2 << 20, 2 << 20);
        // the phone is on Wi-Fi and has the Google account named in drive.account
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        if (System.getProperty("drive.account") != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("drive.account"), "com.google"));
        }
        if (card != null) {
            SdCard.mount();
        }
        File shots = new File(System.getProperty("shots", "target/screens"));
        shots.mkdirs();
        for (File old : shots.listFiles()) {
            old.delete();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = follow(app, start(launch));
        show(current, shots);

        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            if (step.equals("allow") || step.equals("deny")) {
                answerPermissions(app, current, step.equals("allow"));
            } else if (step.equals("back")) {
                back(current);
            } else if (step.equals("tree") && systemIntent != null) {
                // the system's folder picker: the user opens the SD card and picks its top folder
                deliver(systemCaller, systemIntent, Activity.RESULT_OK, new Intent().setData(SdCard.treeUri("")).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
                systemIntent = null;
            } else if (step.equals("wait")) {
                // the phone runs on until the app's saving has ended, ten minutes at most
                long end = System.currentTimeMillis() + 600_000;
                while (saving.isRunning() && System.currentTimeMillis() < end) {
                    settle();
                }
            } else if (step.equals("picture")) {
                takePicture(app, camera);
            } else if (step.equals("notification")) {
                NotificationManager manager = app.getSystemService(NotificationManager.class);
                StatusBarNotification[] shown = manager.getActiveNotifications();
                if (shown.length == 0) {
                    System.out.println("  no notification");
                } else {
                    StatusBarNotification tapped = shown[shown.length - 1];
                    tapped.getNotification().contentIntent.send();
                    if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        manager.cancel(tapped.getTag(), tapped.getId());
                    }
                }
            } else if (step.startsWith("account:") && systemIntent != null) {
                // the system's account chooser: the user picks that account
                deliver(systemCaller, systemIntent, Activity.RESULT_OK, new Intent()
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, step.substring(8)).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
                systemIntent = null;
            } else if (step.startsWith("open:")) {
                current = start(new Intent().setClassName(app, app.getPackageName() + "." + step.substring(5)));
            } else {
                boolean swipe = step.endsWith(">");
                String name = swipe ? step.substring(0, step.length() - 1) : step;
                int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
                View view = find(current, id != 0 ? v -> v.getId() == id
                        : v -> v instanceof TextView && ((TextView) v).getText().toString().equals(name));
                // a tap lands on the nearest view that takes clicks
                while (view != null && !swipe && !view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                if (view == null && id != 0) {
                    view = scrollTo(current, id);
                }
                if (view == null) {
                    System.out.println("  no visible view with id or text " + name);
                } else if (swipe && view instanceof ViewPager) {
                    ViewPager pager = (ViewPager) view;
                    pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                } else if (swipe && view instanceof NumberPicker) {
                    ((NumberPicker) view).setValue(((NumberPicker) view).getValue() + 1);
                } else if (swipe && view instanceof RadioGroup) {
                    RadioGroup group = (RadioGroup) view;
                    int i = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1;
                    while (i < group.getChildCount() && !(group.getChildAt(i) instanceof RadioButton)) {
                        i++;
                    }
                    if (i < group.getChildCount()) {
                        group.getChildAt(i).performClick();
                    }
                } else {
                    view.performClick();
                }
            }
            settle();
            current = follow(app, current);
            show(current, shots);
        }
    }

    /** The system's permission dialog: the user allows or denies what the app asked for last. */
    private void answerPermissions(Application app, Activity current, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request == null || request == answered) {
            System.out.println("  the app asked for no permission");
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The camera takes a picture: a new JPEG in DCIM/Camera gets its media store row, and the system
     * runs each pending job that waits on new media with the new row's URI.
     */
    private void takePicture(Application app, File camera) throws Exception {
        File picture = MediaFiles.jpeg(new File(camera, "IMG_" + System.currentTimeMillis() + ".jpg"), 640, 480);
        Uri uri;
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{picture.getPath()}, null)) {
            row.moveToFirst();
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
        System.out.println("  new picture " + uri);
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getTriggerContentUris() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends JobService> cls = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
                Robolectric.buildService(cls).create().get().onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
                        ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                        ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                        ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                        ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                        ClassParameter.from(Uri[].class, new Uri[]{uri}),
                        ClassParameter.from(String[].class, new String[]{MediaStore.AUTHORITY}),
                        ClassParameter.from(Network.class, null)));
            }
        }
    }

    /** The back key: leaves a system screen the app opened, else goes to the screen's top dialog or the screen. */
    private void back(Activity current) {
        List<Dialog> dialogs = dialogs(current);
        if (systemIntent != null) {
            deliver(systemCaller, systemIntent, Activity.RESULT_CANCELED, null);
            systemIntent = null;
        } else if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else {
            current.onBackPressed();
        }
    }

    private void deliver(Activity caller, Intent request, int resultCode, Intent data) {
        try {
            shadowOf(caller).receiveResult(request, resultCode, data);
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
    }

    /** Builds, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        settle();
        return controller.get();
    }

    /** Lets posted work, delayed messages and background tasks run, as time passes on a phone. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /**
     * Opens the activity the app started last, if any; hands a closing screen's result to the
     * screen that opened it and goes back there.
     */
    private Activity follow(Application app, Activity current) throws Exception {
        // A screen that is closing is given time to hand over, as its background work ends.
        for (int i = 0; i < 10 && current.isFinishing() && shadowOf(app).peekNextStartedActivity() == null; i++) {
            settle();
        }
        Intent next = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            next = started;
        }
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app.getPackageName())) {
            Activity opened = start(next);
            callers.put(opened, current);
            requests.put(opened, next);
            return follow(app, opened);
        }
        if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            System.out.println("  the app asked the system for: " + next + " (step back returns)");
            systemIntent = next;
            systemCaller = current;
        }
        if (current.isFinishing()) {
            Activity caller = callers.get(current);
            if (caller != null && !caller.isFinishing()) {
                deliver(caller, requests.get(current), shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                settle();
                return follow(app, caller);
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request != null && request != answered) {
            System.out.println("  the app asks for " + Arrays.toString(request.requestedPermissions) + " (step allow or deny)");
        }
        return current;
    }

    /** The view that a user sees (by id or text): on the screen's top dialog first, then on the screen. */
    private View find(Activity activity, Predicate<View> id) {
        List<Dialog> dialogs = dialogs(activity);
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = find(dialogs.get(i).getWindow().getDecorView(), id);
            if (view != null) {
                return view;
            }
        }
        return find(activity.getWindow().getDecorView(), id);
    }

    /** A view below the fold of the screen: the user scrolls until it shows. */
    private View scrollTo(Activity activity, int id) {
        View view = activity.getWindow().getDecorView().findViewById(id);
        if (view != null && view.isShown()) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        return find(activity, v -> v.getId() == id);
    }

    private View find(View view, Predicate<View> id) {
        if (!visible(view)) {
            return null;
        }
        if (id.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The dialogs showing on the activity's screen. */
    private List<Dialog> dialogs(Activity activity) {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** Prints the screen's texts and writes it as a PNG. */
    private void show(Activity activity, File dir) throws Exception {
        System.out.println("== screen " + (++shot) + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  -- notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = dialogs(activity);
        for (Dialog dialog : dialogs) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }

        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : dialogs) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        File file = new File(dir, String.format("screen-%02d-%s.png", shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + file.getPath() + ")");
    }

    private void print(View view, String indent) {
        if (!visible(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // ids the app sets in code (not resources) have no name
            String id = view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
            System.out.println(indent + id + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view.getId() != View.NO_ID && view.isClickable() && view.getId() > 0x7f000000) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "] (button)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
