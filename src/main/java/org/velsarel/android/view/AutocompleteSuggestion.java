/*
 * Holds one autocomplete entry and decides whether it fits the typed query.
 */
package org.velsarel.android.view;

import org.velsarel.android.util.Text;

class AutocompleteSuggestion {

  private final String text, transliteration;
  private final int translationCount;

  public AutocompleteSuggestion(String text, String transliteration, int translationCount) {
    this.text = text;
    this.transliteration = transliteration;
    this.translationCount = translationCount;
  }

  /**
   * The query passes through Text.trimLeft, then must be a case-sensitive prefix of the text or,
   * when present, of the transliteration.
   */
  public boolean matches(String query) {
    query = Text.trimLeft(query);
    return text.startsWith(query) || (transliteration != null && transliteration.startsWith(query));
  }

  public String getText() {
    return text;
  }

  public String getTransliteration() {
    return transliteration;
  }

  public int getTranslationCount() {
    return translationCount;
  }

  /**
   * ArrayAdapter shows this string in each row.
   */
  @Override
  public String toString() {
    if(transliteration == null) {
      return text;
    }
    return text + " (" + transliteration + ")";
  }
}
