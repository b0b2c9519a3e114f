/*
 * Fetches an XML update descriptor over HTTP on an AsyncTask and reports the outcome to a
 * callback. doInBackground opens the connection, and parseUpdateInfo walks the children of the
 * root element, using readText for known tags and skipElement for others. onPostExecute then calls
 * onUpdateFound with the parsed info, or onUpdateUnavailable on any failure or incomplete
 * document. A task instance runs only once, as AsyncTask allows.
 */
package com.cyrono.gomsaver.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import com.cyrono.gomsaver.app.GApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateChecker {

  public interface UpdateCallback {
    void onUpdateFound(UpdateCheckTask.UpdateInfo info);

    void onUpdateUnavailable();
  }

  /**
   * Built once when the class initializes, so GApplication.getInstance() must already return the
   * application by then.
   */
  private static final String AUTH_QUERY = "auth.gom?apptype=4&ostype=0&devicemodel=android&market=playstore&bundleid="
      + GApplication.getInstance().getPackageName();
  /**
   * Passed as a null namespace to require, which then matches any namespace, and as a null
   * encoding to setInput, which lets the parser detect the encoding.
   */
  private static final String NONE = null;

  public static class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
    UpdateInfo info;
    UpdateCallback callback;

    public UpdateCheckTask(UpdateCallback cb) {
      callback = cb;
    }

    private UpdateInfo parseUpdateInfo(XmlPullParser parser)
        throws IOException, XmlPullParserException {
      parser.require(XmlPullParser.START_TAG, NONE, "root");

      String maxVer = null;
      String minVer = null;
      String appLink = null;
      String overview = null;
      String eventLink = null;

      // Each known child is consumed through its end tag, so the next END_TAG seen at this level
      // is the root's own; whitespace text between children is ignored.
      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String name = parser.getName();

          if (name.equals("max_ver")) {
            parser.require(XmlPullParser.START_TAG, NONE, "max_ver");
            maxVer = readText(parser);
            parser.require(XmlPullParser.END_TAG, NONE, "max_ver");
          } else if (name.equals("min_ver")) {
            parser.require(XmlPullParser.START_TAG, NONE, "min_ver");
            minVer = readText(parser);
            parser.require(XmlPullParser.END_TAG, NONE, "min_ver");
          } else if (name.equals("app_link")) {
            parser.require(XmlPullParser.START_TAG, NONE, "app_link");
            appLink = readText(parser);
            parser.require(XmlPullParser.END_TAG, NONE, "app_link");
          } else if (name.equals("overview_video")) {
            parser.require(XmlPullParser.START_TAG, NONE, "overview_video");
            overview = readText(parser);
            parser.require(XmlPullParser.END_TAG, NONE, "overview_video");
          } else if (name.equals("event_web_link")) {
            parser.require(XmlPullParser.START_TAG, NONE, "event_web_link");
            eventLink = readText(parser);
            parser.require(XmlPullParser.END_TAG, NONE, "event_web_link");
          } else {
            skipElement(parser);
          }
        }
      }

      // max_ver, min_ver and app_link must all be present and non-empty; the video and event links
      // stay null when absent.
      if (TextUtils.isEmpty(maxVer) || TextUtils.isEmpty(minVer) || TextUtils.isEmpty(appLink))
        return null;

      return new UpdateInfo(maxVer, minVer, appLink, overview, eventLink);
    }

    /**
     * For <min_ver>1.0</min_ver> this returns 1.0 and leaves the parser on the end tag; an empty
     * element returns an empty string, with the parser already on its end tag.
     */
    private String readText(XmlPullParser parser)
        throws IOException, XmlPullParserException {
      String result = "";
      if (parser.next() == XmlPullParser.TEXT) {
        result = parser.getText();
        parser.nextTag();
      }
      return result;
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        throw new IllegalStateException();
      }
      // Counts nesting: for <a><b/></a> the start of b raises depth to 2, its end drops it to 1,
      // and the end of a reaches 0 and stops the loop.
      int depth = 1;
      while (depth != 0) {
        switch (parser.next()) {
          case XmlPullParser.START_TAG:
            depth++;
            break;
          case XmlPullParser.END_TAG:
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
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, NONE);
        // Moves to the root start tag, the position parseUpdateInfo requires.
        parser.nextTag();

        info = parseUpdateInfo(parser);
      } catch (Exception e) {
        // Connection, timeout, HTTP and parse errors all end as false.
        return false;
      } finally {
        if (httpConn != null) {
          httpConn.disconnect();
        }
      }
      // A reachable server whose reply lacks a required field also yields false.
      if (info == null) {
        return false;
      }
      return true;
    }

    /**
     * Runs on the main thread after doInBackground; when the callback is null the result is
     * dropped.
     */
    @Override
    protected void onPostExecute(Boolean updateAvailable) {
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
