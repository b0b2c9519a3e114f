/*
 * Persists the app's settings and a few timers through static getters and setters over one private
 * SharedPreferences file named com.cyrono.gomsaver.GPreferences. Every method looks the file up by
 * name from the given Context, so the class keeps no state of its own. Each setter writes one key
 * and commits it synchronously, and each getter returns a fixed default when its key is absent.
 * The rate-this-app and daily-notification keys hold future deadlines in epoch milliseconds, which
 * the should-show methods compare with the clock. Per-dialog flags and times use keys built from a
 * caller's prefix.
 */
package com.cyrono.gomsaver.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrono.gomsaver.data.SortOrder;

/**
 * The key strings are what sits on disk: changing one leaves the old value stored under the old
 * name and makes its getter fall back to the default.
 */
public class PreferenceStore {
    /**
     * Holds a long deadline in epoch milliseconds: an absent key means never armed (-1 from the
     * getter), and Long.MAX_VALUE means disabled.
     */
    private static final String PREF_KEY_RATE_THIS_APP = "show_rate_this_app";
    /**
     * Holds the epoch-millisecond time of the last setGommixShowTime call.
     */
    private static final String PREF_KEY_SHOW_GOMMIX_TIME = "PREF_KEY_SHOW_GOMMIX_TIME";
    /**
     * Holds the epoch-millisecond time after which the daily notification may show again.
     */
    private static final String PREF_KEY_NOTIFICATION_ONCE_A_DAY = "show_notification_once_a_day";

    /**
     * Stores a sort expression string; the getter's default is the expression of
     * SortOrder.DATE_ADDED_ASC.
     */
    private static final String PREF_KEY_SORT_ORDER = "com.cyrono.gomsaver.sort.order";
    private static final String PREF_KEY_MEDIA_LIST_FILTER = "com.cyrono.gomsaver.media.list.filter";
    private static final String PREF_KEY_ONE_TOUCH_SAVE_COUNT = "com.cyrono.gomsaver.one.touch.save.count";
    private static final String PREF_KEY_ONE_TOUCH_SAVE_COUNT_IMAGE = "com.cyrono.gomsaver.one.touch.save.count.image";
    private static final String PREF_KEY_OUTPUT_QUALITY = "com.cyrono.gomsaver.output.quality";
    private static final String PREF_KEY_OUTPUT_QUALITY_IMAGE = "com.cyrono.gomsaver.output.quality.image";
    private static final String PREF_KEY_DELETE_SRC_FILE = "com.cyrono.gomsaver.delete.src.file";
    private static final String PREF_KEY_MAINTAIN_ORIGINAL_DATE = "com.cyrono.gomsaver.maintain.original.date";
    private static final String PREF_KEY_MAINTAIN_ORIGINAL_DIRECTORY = "com.cyrono.gomsaver.maintain.original.directory";
    private static final String PREF_KEY_SHOW_TUTORIAL = "com.cyrono.gomsaver.show.tutorial";
    private static final String PREF_KEY_FILE_TYPE = "com.cyrono.gomsaver.file.type";
    private static final String PREF_KEY_CAMERA_NOTIFICATION = "com.cyrono.gomsaver.camera.notification";
    /**
     * Because the flag is persisted, it outlives the process: a true left behind stays true until
     * setRunningEncodingService(false) is called.
     */
    private static final String PREF_KEY_RUNNING_ENCODING_SERVICE = "com.cyrono.gomsaver.running.encoding.service";
    private static final String PREF_KEY_EVENT_WEB_LINK = "com.cyrono.gomsaver.event.web.link";
    private static final String PREF_KEY_GOOGLE_DRIVE_ACCOUNT = "com.cyrono.gomsaver.google.drive.account";
    private static final String PREF_KEY_HELP_VIDEO_URL = "com.cyrono.gomsaver.help.video.url";
    private static final String PREF_KEY_FIRST_PERFECT_SUCCESS = "com.cyrono.gomsaver.first.perfect.success";
    private static final String PREF_KEY_UPLOAD_USING_MOBILE_NETWORK = "com.cyrono.gomsaver.upload.using.mobile.network";
    private static final String PREF_KEY_VALUE_RESOLUTION = "com.cyrono.gomsaver.value.resolution";
    private static final String PREF_KEY_SHOW_NEW_PICTURE_NOTIFICATION = "com.cyrono.gomsaver.show.new.picture.notification";
    private static final String PREF_KEY_VIDEO_QUALITY_NOTICE = "com.cyrono.gomsaver.video.quality.notice";
    /**
     * Resolution settings are plain strings: the chosen value defaults to "AUTO" and the available
     * list to an empty string, and neither is parsed or checked here.
     */
    private static final String PREF_KEY_AVAILABLE_RESOLUTION = "com.cyrono.gomsaver.available.resolution";

    /**
     * The three SD card keys are independent: enabling the card does not require a root URI, and
     * clearing the URI does not turn the flag off.
     */
    private static final String PREF_KEY_SD_CARD_ENABLED = "com.cyrono.gomsaver.sd.card.enabled";
    private static final String PREF_KEY_SD_CARD_ROOT_URI = "com.cyrono.gomsaver.sd.card.root.uri";
    private static final String PREF_KEY_SD_CARD_DISPLAY_NAME = "com.cyrono.gomsaver.sd.card.display.name";


    /**
     * commit() writes to disk synchronously on the calling thread before returning; its boolean
     * result is not read, and every setter in this class repeats that pattern.
     */
    public static void setSortOrder(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_SORT_ORDER, value);
        editor.commit();
    }

    /**
     * The stored string is returned without being checked against SortOrder; the default
     * expression is computed on every call, even when a value is stored.
     */
    public static String getSortOrder(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_SORT_ORDER, SortOrder.DATE_ADDED_ASC.getExpression());
    }

    /**
     * Any int is stored and returned as given; a fresh install reads 0.
     */
    public static int getMediaListFilter(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_MEDIA_LIST_FILTER, 0);
    }

    public static void setMediaListFilter(Context context, int mediaListFilter) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_MEDIA_LIST_FILTER, mediaListFilter);
        editor.commit();
    }

    /**
     * A fresh install reads 5 for this count and 300 for the image count below; the setters take
     * any int, including zero or negative, with no range check.
     */
    public static int getOneTouchSaveCount(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_ONE_TOUCH_SAVE_COUNT, 5);
    }

    public static void setOneTouchSaveCount(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ONE_TOUCH_SAVE_COUNT, value);
        editor.commit();
    }


    public static int getOneTouchSaveCountImage(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_ONE_TOUCH_SAVE_COUNT_IMAGE, 300);
    }

    public static void setOneTouchSaveCountImage(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_ONE_TOUCH_SAVE_COUNT_IMAGE, value);
        editor.commit();
    }


    /**
     * Video and image quality use separate keys, both defaulting to 1, so changing one never
     * affects the other.
     */
    public static int getOutputQuality(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_OUTPUT_QUALITY, 1);
    }

    public static void setOutputQuality(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_OUTPUT_QUALITY, value);
        editor.commit();
    }


    public static int getOutputQualityImage(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_OUTPUT_QUALITY_IMAGE, 1);
    }

    public static void setOutputQualityImage(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_OUTPUT_QUALITY_IMAGE, value);
        editor.commit();
    }


    /**
     * Defaults to true, unlike the false defaults of the two maintain-original flags below, so a
     * fresh install reads true here before any setter has run.
     */
    public static boolean getDeleteSrcFile(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_DELETE_SRC_FILE, true);
    }

    public static void setDeleteSrcFile(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_DELETE_SRC_FILE, value);
        editor.commit();
    }

    public static boolean getMaintainOriginalDate(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_MAINTAIN_ORIGINAL_DATE, false);
    }

    public static void setMaintainOriginalDate(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_MAINTAIN_ORIGINAL_DATE, value);
        editor.commit();
    }

    public static boolean getMaintainOriginalDirectory(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_MAINTAIN_ORIGINAL_DIRECTORY, false);
    }

    public static void setMaintainOriginalDirectory(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_MAINTAIN_ORIGINAL_DIRECTORY, value);
        editor.commit();
    }

    /**
     * Defaults to false, so a fresh install reads false until setShowTutorial(true) is stored.
     */
    public static boolean getShowTutorial(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_SHOW_TUTORIAL, false);
    }

    public static void setShowTutorial(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_SHOW_TUTORIAL, value);
        editor.commit();
    }

    /**
     * Fresh installs read 0 here and 2 for the camera notification value below; the int codes are
     * stored as given.
     */
    public static int getFileType(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_FILE_TYPE, 0);
    }

    public static void setFileType(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_FILE_TYPE, value);
        editor.commit();
    }

    public static int getCameraNotification(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_CAMERA_NOTIFICATION, 2);
    }

    public static void setCameraNotification(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_CAMERA_NOTIFICATION, value);
        editor.commit();
    }

    public static boolean isRunningEncodingService(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_RUNNING_ENCODING_SERVICE, false);
    }

    public static void setRunningEncodingService(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_RUNNING_ENCODING_SERVICE, value);
        editor.commit();
    }


    /**
     * Passing null to putString removes the key, after which getEventWebLink again returns the
     * empty default.
     */
    public static void setEventWebLink(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_EVENT_WEB_LINK, value);
        editor.commit();
    }

    public static String getEventWebLink(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_EVENT_WEB_LINK, "");
    }

    /**
     * Like the other URL and account strings, an absent key reads back as an empty string rather
     * than null.
     */
    public static void setHelpVideoUrl(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_HELP_VIDEO_URL, value);
        editor.commit();
    }

    public static String getHelpVideoUrl(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_HELP_VIDEO_URL, "");
    }

    /**
     * An empty string is what the getter returns when no account has been stored; the account
     * string itself is saved as given.
     */
    public static void setGoogleDriveAccount(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_GOOGLE_DRIVE_ACCOUNT, value);
        editor.commit();
    }

    public static String getGoogleDriveAccount(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_GOOGLE_DRIVE_ACCOUNT, "");
    }

    /**
     * Stays false on a fresh install; once set to true it remains true until the setter writes
     * false, since nothing here clears it.
     */
    public static void setFirstPerfectSuccess(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_FIRST_PERFECT_SUCCESS, value);
        editor.commit();
    }

    public static boolean isFirstPerfectSuccess(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_FIRST_PERFECT_SUCCESS, false);
    }

    /**
     * Defaults to false, so a fresh install reads the mobile-network option as off.
     */
    public static void setUploadUsingMobileNetwork(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_UPLOAD_USING_MOBILE_NETWORK, value);
        editor.commit();
    }

    public static boolean getUploadUsingMobileNetwork(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_UPLOAD_USING_MOBILE_NETWORK, false);
    }

    /**
     * The stored value replaces "AUTO" as what the getter returns; storing null removes the key
     * and brings back "AUTO".
     */
    public static void setValueResolution(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_VALUE_RESOLUTION, value);
        editor.commit();
    }

    public static String getValueResolution(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_VALUE_RESOLUTION, "AUTO");
    }

    /**
     * The available list is saved as one opaque string; any structure inside it is left to the
     * caller.
     */
    public static void setAvailableResolution(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_AVAILABLE_RESOLUTION, value);
        editor.commit();
    }

    public static String getAvailableResolution(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_AVAILABLE_RESOLUTION, "");
    }

    /**
     * Both this flag and the video quality notice flag below default to true on a fresh install.
     */
    public static void setShowNewPictureNotification(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_SHOW_NEW_PICTURE_NOTIFICATION, value);
        editor.commit();
    }

    public static boolean getShowNewPictureNotification(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_SHOW_NEW_PICTURE_NOTIFICATION, true);
    }

    public static void setVideoQualityNotice(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_VIDEO_QUALITY_NOTICE, value);
        editor.commit();
    }

    public static boolean getVideoQualityNotice(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_VIDEO_QUALITY_NOTICE, true);
    }

    /**
     * On the first call the key is absent, so the method arms a deadline three days ahead and
     * returns true at once. Later calls only compare: armed at time T, a call at T plus one day
     * returns false, a call after T plus 259,200,000 ms returns true, and it keeps returning true
     * until postponeRateThisApp or disableRateThisApp writes a new value.
     */
    public static boolean shouldShowRateThisApp(Context context) {
        if (getRateThisAppTime(context) == -1) {
            SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            // 1000 * 60 * 60 * 24 * 3 is int arithmetic giving 259,200,000, below
            // Integer.MAX_VALUE, and is widened only when added to the long time; a product past
            // 24 days, such as 25 days at 2,160,000,000, would overflow int.
            editor.putLong(PREF_KEY_RATE_THIS_APP, System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3); // after 3 days
            editor.commit();

            return true;
        } else {
            // Strictly greater: a call at exactly the stored millisecond still returns false.
            return System.currentTimeMillis() > getRateThisAppTime(context);
        }
    }

    /**
     * Rewrites the deadline as now plus three days, whatever was stored before, including a
     * disabled Long.MAX_VALUE.
     */
    public static void postponeRateThisApp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong(PREF_KEY_RATE_THIS_APP, System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3); // after 3 days
        editor.commit();
    }

    /**
     * No currentTimeMillis value exceeds Long.MAX_VALUE, so shouldShowRateThisApp returns false
     * from now on unless postponeRateThisApp writes a real deadline.
     */
    public static void disableRateThisApp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong(PREF_KEY_RATE_THIS_APP, Long.MAX_VALUE);
        editor.commit();
    }

    /**
     * -1 is the never-armed sentinel that shouldShowRateThisApp tests for.
     */
    public static long getRateThisAppTime(Context context) {
        return context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE).getLong(PREF_KEY_RATE_THIS_APP, -1);
    }


    /**
     * Same scheme as the rate-this-app timer with a one-day step of 86,400,000 ms: the first call
     * returns true and arms the deadline, and later calls return true only once it has passed.
     * After that first call, only postponeNotificationOnceADay moves the deadline on.
     */
    public static boolean shouldShowNotificationOnceADay(Context context) {
        if (getNotificationOnceADayTime(context) == -1) {
            SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putLong(PREF_KEY_NOTIFICATION_ONCE_A_DAY, System.currentTimeMillis() + 1000 * 60 * 60 * 24);
            editor.commit();

            return true;
        } else {
            return System.currentTimeMillis() > getNotificationOnceADayTime(context);
        }
    }

    /**
     * Sets the next allowed time to now plus one day, regardless of the old value.
     */
    public static void postponeNotificationOnceADay(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putLong(PREF_KEY_NOTIFICATION_ONCE_A_DAY, System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        editor.commit();
    }

    /**
     * -1 is the never-armed sentinel that shouldShowNotificationOnceADay tests for.
     */
    public static long getNotificationOnceADayTime(Context context) {
        return context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE).getLong(PREF_KEY_NOTIFICATION_ONCE_A_DAY, -1);
    }


    /**
     * The real key is dialogKey followed by this suffix with no separator, so "m1" and "m1x"
     * give distinct keys. Each distinct dialogKey adds a key, and this class never removes them.
     * A null dialogKey concatenates as "null".
     */
    private static final String PREF_KEY_DO_NOT_LOOK_AGAIN_MONTH = "com.cyrono.gomsaver.do.not.look.again.month";

    /**
     * With dialogKey "event" the flag lives under
     * "eventcom.cyrono.gomsaver.do.not.look.again.month". The flag holds no time, so it stays set
     * until the setter writes false.
     */
    public static void setDoNotLookAgainMonth(Context context, String dialogKey, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(dialogKey + PREF_KEY_DO_NOT_LOOK_AGAIN_MONTH, value);
        editor.commit();
    }

    /**
     * Returns false for any dialogKey never stored.
     */
    public static boolean isDoNotLookAgainMonth(Context context, String dialogKey) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(dialogKey + PREF_KEY_DO_NOT_LOOK_AGAIN_MONTH, false);
    }



    /**
     * Uses a different suffix from the do-not-look-again key, so the flag and the time for one
     * dialogKey never share a key.
     */
    private static final String PREF_KEY_LAST_VIEW_TIME = "com.cyrono.gomsaver.last.view.time";

    /**
     * Keyed per dialogKey in the same way as the do-not-look-again flags. The getter returns -1
     * for a month never stored.
     */
    public static void setLastViewTime(Context context, String dialogKey, long value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putLong(dialogKey + PREF_KEY_LAST_VIEW_TIME, value);
        editor.commit();
    }

    /**
     * The value is whatever long the caller stored; no unit or range is applied here.
     */
    public static long getLastViewTime(Context context, String dialogKey) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getLong(dialogKey + PREF_KEY_LAST_VIEW_TIME, -1);
    }

    /**
     * Takes no value and stamps the current clock reading.
     */
    public static void setGommixShowTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putLong(PREF_KEY_SHOW_GOMMIX_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * With the -1 default, now minus this value comes out as now plus 1 ms, a very large elapsed
     * time.
     */
    public static long getGommixShowTime(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getLong(PREF_KEY_SHOW_GOMMIX_TIME, -1);
    }


    /**
     * Defaults to false, so a fresh install reads the SD card as disabled whatever URI may be
     * stored.
     */
    public static boolean isSdCardEnabled(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_SD_CARD_ENABLED, false);
    }

    public static void setSdCardEnabled(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_SD_CARD_ENABLED, value);
        editor.commit();
    }


    /**
     * The root URI is kept as a string, and the empty default marks that none has been stored;
     * parsing it is left to callers.
     */
    public static String getSdCardRootUri(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_SD_CARD_ROOT_URI, "");
    }

    public static void setSdCardRootUri(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_SD_CARD_ROOT_URI, value);
        editor.commit();
    }


    public static String getSdCardDisplayName(Context context) {
        return context
                .getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_SD_CARD_DISPLAY_NAME, "");
    }

    /**
     * The display name is stored separately from the URI, so updating one leaves the other
     * unchanged.
     */
    public static void setSdCardDisplayName(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.cyrono.gomsaver.GPreferences", Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(PREF_KEY_SD_CARD_DISPLAY_NAME, value);
        editor.commit();
    }
}
