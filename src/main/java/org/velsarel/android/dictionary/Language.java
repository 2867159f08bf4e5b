/*
 * Models a dictionary language and resolves languages by id, code or locale against the shared
 * LanguageSource, whose list must be loaded through loadLanguages before lookups find anything but
 * the NULL sentinel. Each language keeps display names keyed by language code, with English as the
 * fallback, and a relevance rank where -1 means unranked. The nested Comparator orders languages
 * by that rank first and by localized name second.
 */
package org.velsarel.android.dictionary;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Language {

  private final static LanguageSource languageSource = new LanguageSource();

  /**
   * Sentinel that the lookups return when nothing matches; it is not part of the loaded list, so
   * callers compare against it by identity.
   */
  public static Language NULL = new Language(0, "null", false, 0,
      new HashMap<String, String>() {{
        put("en", "unknown language");
      }});

  private final int id;
  private final String code;
  private final boolean transliterated;
  private final int relevance;
  private final Map<String, String> names;

  protected Language(int id, String code, boolean transliterated, int relevance, Map<String, String> names) {
    this.id = id;
    this.code = code;
    this.transliterated = transliterated;
    // -1 is the value LanguageSource passes when the JSON has no relevance.
    if(code.equals("en") && relevance == -1) {
      // English is most relevant by default
      this.relevance = 0;
    }
    else {
      this.relevance = relevance;
    }
    this.names = names;
  }

  public static void loadLanguages(Context context) {
    languageSource.load(context);
  }

  public int getId() {
    return id;
  }

  public String getCode() {
    return code;
  }

  public int getRelevance() {
    return relevance;
  }

  public boolean isTransliterated() {
    return transliterated;
  }

  public String getName(Locale language) {
    return getName(language.getLanguage());
  }

  /**
   * An unknown code falls back to the English name, which is null if the entry has no "en" name
   * either.
   */
  public String getName(String languageCode) {
    String name = names.get(languageCode);
    if(name == null) {
      return names.get("en");
    }
    else return name;
  }

  /**
   * Linear scan over the loaded languages; an unknown id, or any id before loading, yields NULL.
   */
  public static Language forId(int id) {
    for(Language l : getLanguageSource().getLanguages()) {
      if(l.getId() == id) {
        return l;
      }
    }
    return NULL;
  }

  public static LanguageSource getLanguageSource() {
    return languageSource;
  }

  public static Language forLocale(Locale locale) {
    return forCode(locale.getLanguage());
  }

  public static Language forCode(String code) {
    for(Language l : getLanguageSource().getLanguages()) {
      if(l.getCode().equals(code)) {
        return l;
      }
    }
    return NULL;
  }

  /**
   * Uses the locale's language when the list has it, else English; if English is also missing, the
   * result is NULL.
   */
  public static Language getDefaultSourceLanguage(Locale locale) {
    Language language = forCode(locale.getLanguage());
    return language == Language.NULL ? forCode("en") : language;
  }

  public static Language getDefaultTargetLanguage(Locale locale) {
    // English is the default target language
    return forCode("en");
  }

  @Override
  public String toString() {
    return names.get("en");
  }

  public static class Comparator implements java.util.Comparator<Language> {
    private final Locale locale;

    public Comparator(Locale locale) {
      this.locale = locale;
    }

    /**
     * Lower relevance sorts first, and unranked (-1) sorts after every ranked language; equal
     * ranks sort by the name in the comparator's locale. Example: ranks 0 and 3 give -1, and rank
     * 3 against -1 also gives -1, so 3 comes first.
     */
    public int compare(Language a, Language b) {
      if(a.getRelevance() == b.getRelevance()) {
        // by name
        return a.getName(locale).compareTo(b.getName(locale));
      }
      else {
        if(a.getRelevance() == -1 || b.getRelevance() == -1) {
          if(a.getRelevance() != -1) {
            return -1;
          }
          if(b.getRelevance() != -1) {
            return 1;
          }
          // by name
          return a.getName(locale).compareTo(b.getName(locale));
        }
        else {
          return (a.getRelevance() < b.getRelevance()) ? -1 : 1;
        }
      }
    }
  }

}
