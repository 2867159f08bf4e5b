/*
 * Holds the language list behind Language's lookups, filling it first from a cached or bundled
 * languages.json and then refreshing it from a web service. load reads the cache file when
 * present, otherwise the bundled asset, into the default list, and starts a download unless the
 * cache is under a day old. A finished download replaces the list, notifies the registered
 * listeners and rewrites the cache, which restarts the one-day freshness window for the next load.
 */
package org.velsarel.android.dictionary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velsarel.android.util.DownloadJSON;
import org.velsarel.android.util.Files;

public class LanguageSource {

  /**
   * Null until a download succeeds; while it is null, getLanguages serves DEFAULT_VALUES.
   */
  private List<Language> VALUES;
  private final List<Language> DEFAULT_VALUES = new ArrayList<>();
  private List<OnLanguagesChangedListener> listeners = new ArrayList<>();

  /**
   * Returns the list of supported languages.
   */
  public Iterable<Language> getLanguages() {
    // A new iterator picks the current list on each call, so a loop started before a download
    // keeps walking the old list while later loops see the new one.
    return new Iterable<Language>() {
      @Override
      public Iterator<Language> iterator() {
        Iterator<Language> iterator = (VALUES == null ? DEFAULT_VALUES : VALUES).iterator();
        // skip the first entry
        if(iterator.hasNext()) {
          iterator.next();
        }
        return iterator;
      }
    };
  }

  public void load(Context context) {
    boolean shouldDownload = true;
    try {
      File f = new File(context.getCacheDir(), "languages.json");
      InputStream stream;
      if(f.exists()) {
        Log.d("languages", "Language cache exists");
        stream = new FileInputStream(f);
        // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. An older cache is still read,
        // but a download is also started.
        if(System.currentTimeMillis() - f.lastModified() < 1000 * 60 * 60 * 24) {
          Log.d("languages", "Language cache is fresh");
          shouldDownload = false;
        }
      }
      else {
        stream = context.getAssets().open("languages.json");
      }
      JSONObject json = new JSONObject(Files.readStream(stream));
      DEFAULT_VALUES.addAll(fromJSON(json));
      stream.close();
    } catch(Exception e) {
      Log.e("languages", "Failed to load languages", e);
    }
    if(shouldDownload) {
      download(context);
    }
  }

  private void download(final Context context) {
    Log.d("languages", "Download languages");
    new DownloadJSON() {
      @Override
      protected void onPostExecute(JSONObject jsonObject) {
        try {
          setValues(context, jsonObject);
        }
        catch(Exception e) {
          Log.e("languages", "failed to download languages: " + e.getMessage(), e);
        }
      }
    }.execute("https://service.dictionary.example/languages");
  }

  protected void setValues(Context context, JSONObject json) throws JSONException {
    Log.d("languages", "Languages downloaded");
    // fromJSON runs before the assignment, so a malformed response throws and leaves the list, the
    // listeners and the cache untouched.
    VALUES = fromJSON(json);
    for(OnLanguagesChangedListener l : listeners) {
      l.languagesChanged(getLanguages());
    }

    try {
      File file = new File(context.getCacheDir(), "languages.json");
      Files.writeString(file, json.toString());
    } catch (IOException e) {
      Log.e("languages", "failed to store languages: " + e.getMessage(), e);
    }
  }

  /**
   * Every entry needs id, code, transliterated and a names object; a missing one throws and drops
   * the whole response. Relevance is optional and defaults to -1.
   */
  private static List<Language> fromJSON(JSONObject json) throws JSONException {
    JSONArray languagesJson = json.getJSONArray("languages");
    List<Language> languages = new ArrayList<>();
    for(int i = 0; i < languagesJson.length(); i++) {
      JSONObject o = languagesJson.getJSONObject(i);
      Map<String, String> names = new HashMap<>();
      Iterator<String> iterator = o.getJSONObject("names").keys();
      while(iterator.hasNext()) {
        String key = iterator.next();
        names.put(key, o.getJSONObject("names").getString(key));
      }
      languages.add(new Language(
          o.getInt("id"),
          o.getString("code"),
          o.getBoolean("transliterated"),
          o.optInt("relevance", -1),
          names
      ));
    }
    return languages;
  }

  public void addOnLanguagesChangedListener(OnLanguagesChangedListener listener) {
    listeners.add(listener);
  }

  public void removeOnLanguagesChangedListener(OnLanguagesChangedListener listener) {
    listeners.remove(listener);
  }
}
