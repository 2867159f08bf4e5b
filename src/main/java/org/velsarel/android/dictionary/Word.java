/*
 * Holds one dictionary entry's text with its language and its optional pronunciation,
 * transliteration and gender, built from a JSON object by fromJSON.
 */
package org.velsarel.android.dictionary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Word {

  /**
   * One shared empty array stands in for a missing or empty pronunciation, so every such word
   * returns the same instance and callers must not modify it.
   */
  private final static JSONArray EMPTY_PRONUNCIATION = new JSONArray();

  private final int id;
  private final Language language;
  private final String text;
  private final JSONArray pronunciation;
  private final String transliteration;
  private final String gender;

  public Word(int id, Language language, String text, JSONArray pronunciation, String transliteration, String gender) {
    this.id = id;
    this.language = language;
    this.text = text;
    this.pronunciation = pronunciation;
    this.transliteration = transliteration;
    this.gender = gender;
  }

  public int getId() {
    return id;
  }

  public Language getLanguage() {
    return language;
  }

  public String getText() {
    return text;
  }

  public JSONArray getPronunciation() {
    return pronunciation;
  }

  public String getTransliteration() {
    return transliteration;
  }

  public String getGender() {
    return gender;
  }

  /**
   * Requires id, language and text; the optional keys come back as null, except pronunciation. The
   * language id is resolved through Language.forId, so an unknown id, or one read before languages
   * are loaded, gives Language.NULL.
   */
  public static Word fromJSON(JSONObject object) throws JSONException {
    JSONArray pronunciation = object.has("pronunciation") && object.getJSONArray("pronunciation").length() > 0
        ? object.getJSONArray("pronunciation")
        : EMPTY_PRONUNCIATION;
    String transliteration = object.has("transliteration") ? object.getString("transliteration") : null;
    String gender = object.has("gender") ? object.getString("gender") : null;
    return new Word(
        object.getInt("id"),
        Language.forId(object.getInt("language")),
        object.getString("text"),
        pronunciation,
        transliteration,
        gender);
  }

}
