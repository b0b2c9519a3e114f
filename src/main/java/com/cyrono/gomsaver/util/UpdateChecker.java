package com.cyrono.gomsaver.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import com.cyrono.gomsaver.app.GApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches version info from the update server and reports through UpdateCallback on the main
 * thread.
 */
public class UpdateChecker {

  public interface UpdateCallback {
    void onUpdateFound(UpdateCheckTask.UpdateInfo info);

    void onUpdateUnavailable();
  }

  /**
   * Built when the class loads, so the application instance must exist before UpdateChecker is
   * first used.
   */
  private static final String AUTH_QUERY = "auth.gom?apptype=4&ostype=0&devicemodel=android&market=playstore&bundleid="
      + GApplication.getInstance().getPackageName();
  /**
   * Used as namespace and encoding: null skips the namespace check in require and lets the parser
   * detect the input encoding.
   */
  private static final String DEFAULT_URL = null;

  public static class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
    UpdateInfo info;
    UpdateCallback callback;

    public UpdateCheckTask(UpdateCallback cb) {
      callback = cb;
    }

    /**
     * Expects the parser on root. Reads the known children and skips the rest. Returns null when
     * max_ver, min_ver or app_link is missing or empty; overview_video and event_web_link may stay
     * null. A repeated child overwrites the earlier value.
     */
    private UpdateInfo parseUpdateInfo(org.xmlpull.v1.XmlPullParser parser)
        throws IOException, XmlPullParserException {
      parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, DEFAULT_URL, "root");

      String maxVer = null;
      String minVer = null;
      String appLink = null;
      String overview = null;
      String eventLink = null;

      // Stops at root's end tag, since each child is consumed through its own end tag.
      while (parser.next() != org.xmlpull.v1.XmlPullParser.END_TAG) {
        if (parser.getEventType() == org.xmlpull.v1.XmlPullParser.START_TAG) {
          String name = parser.getName();

          if (name.equals("max_ver")) {
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, DEFAULT_URL, "max_ver");
            maxVer = readText(parser);
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, DEFAULT_URL, "max_ver");
          } else if (name.equals("min_ver")) {
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, DEFAULT_URL, "min_ver");
            minVer = readText(parser);
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, DEFAULT_URL, "min_ver");
          } else if (name.equals("app_link")) {
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, DEFAULT_URL, "app_link");
            appLink = readText(parser);
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, DEFAULT_URL, "app_link");
          } else if (name.equals("overview_video")) {
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, DEFAULT_URL, "overview_video");
            overview = readText(parser);
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, DEFAULT_URL, "overview_video");
          } else if (name.equals("event_web_link")) {
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, DEFAULT_URL, "event_web_link");
            eventLink = readText(parser);
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, DEFAULT_URL, "event_web_link");
          } else {
            skipElement(parser);
          }
        }
      }

      if (TextUtils.isEmpty(maxVer) || TextUtils.isEmpty(minVer) || TextUtils.isEmpty(appLink))
        return null;

      return new UpdateInfo(maxVer, minVer, appLink, overview, eventLink);
    }

    /**
     * Returns an empty string for an element with no text, leaving the parser on its end tag;
     * after text it also moves to the end tag, so the caller's require holds. A nested element
     * here makes that require fail.
     */
    private String readText(org.xmlpull.v1.XmlPullParser parser)
        throws IOException, XmlPullParserException {
      String result = "";
      if (parser.next() == org.xmlpull.v1.XmlPullParser.TEXT) {
        result = parser.getText();
        parser.nextTag();
      }
      return result;
    }

    private void skipElement(org.xmlpull.v1.XmlPullParser parser) throws IOException, XmlPullParserException {
      if (parser.getEventType() != org.xmlpull.v1.XmlPullParser.START_TAG) {
        throw new IllegalStateException();
      }
      // Example: for a containing an empty b, starting at a the depth goes 1, 2, 1, 0 and stops on
      // a's end tag.
      int depth = 1;
      while (depth != 0) {
        switch (parser.next()) {
          case org.xmlpull.v1.XmlPullParser.START_TAG:
            depth++;
            break;
          case org.xmlpull.v1.XmlPullParser.END_TAG:
            depth--;
            break;
        }
      }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      HttpURLConnection httpConn = null;
      try {
        // The system property gomsaver.update.url points the check at another server.
        URL url = new URL(System.getProperty("gomsaver.update.url", "https://api.update-server.example/auth/") + AUTH_QUERY);
        httpConn = (HttpURLConnection)url.openConnection();

        // network connection timeouts
        httpConn.setConnectTimeout(3000);
        httpConn.setReadTimeout(3000);
        BufferedInputStream in = new BufferedInputStream(httpConn.getInputStream());
        org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, DEFAULT_URL);
        parser.nextTag();

        info = parseUpdateInfo(parser);
      } catch (Exception e) {
        return false;
      } finally {
        if (httpConn != null) {
          httpConn.disconnect();
        }
      }
      if (info == null) {
        return false;
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean updateAvailable) {
      // info is non-null whenever updateAvailable is true.
      if (callback != null) {
        if (updateAvailable) {
          callback.onUpdateFound(info);
        } else {
          callback.onUpdateUnavailable();
        }
      }
    }

    public static class UpdateInfo {
      public final String maxVersion;
      public final String minVersion;
      public final String appLink;
      public final String overviewVideo;
      public final String eventWebLink;

      private UpdateInfo(String max, String min, String link, String overview, String eventWebLink) {
        maxVersion = max;
        minVersion = min;
        appLink = link;
        overviewVideo = overview;
        this.eventWebLink = eventWebLink;
      }
    }
  }
}
