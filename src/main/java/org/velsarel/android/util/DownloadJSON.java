/*
 * Fetches a URL with an HTTP GET on an AsyncTask background thread and parses the body as a JSON
 * object, which subclasses receive in onPostExecute on the UI thread. Any failure to connect, read
 * or parse is logged and delivered as null, so every subclass must handle a null result.
 */
package org.velsarel.android.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class DownloadJSON extends AsyncTask<String, Integer, JSONObject> {

  /**
   * Shared by all instances and built at most once, by the first task created with an Activity;
   * tasks from the no-argument constructor send whatever value it then holds.
   */
  private static String userAgent;

  public DownloadJSON() {

  }

  public DownloadJSON(Activity activity) {
    // prepare user agent
    if(userAgent == null) {
      try {
        userAgent = "Mozilla/5.0 (Dictionary.example/Android/" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + "; " + Build.MANUFACTURER + "; " +  Build.DEVICE + "; " + Build.PRODUCT + ")";
      }
      catch(PackageManager.NameNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  protected JSONObject doInBackground(String... params) {
    // Only the first URL is fetched; further parameters are ignored.
    String url = params[0];
    Log.d("downloadjson", "HTTP GET: " + url);
    long t = System.currentTimeMillis();
    HttpURLConnection c;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
    }
    catch(IOException e) {
      Log.e("downloadjson", "HTTP GET error: " + url, e);
      return null;
    }
    c.setRequestProperty("User-Agent", userAgent);
    try {
      String content = Files.readStream(c.getInputStream());
      JSONObject object = new JSONObject(content);
      t = System.currentTimeMillis() - t;
      Log.d("downloadjson", "HTTP GET success (" + t + " ms): " + content);
      return object;
    }
    catch(Exception e) {
      Log.e("downloadjson", "HTTP GET error: " + url, e);
    }
    finally {
      try {
        c.disconnect();
      }
      catch(Exception e) {
        Log.e("downloadjson", "HTTP GET error: " + url, e);
      }
    }
    return null;
  }

  @Override
  abstract protected void onPostExecute(JSONObject jsonObject);
}
