/*
 * Receives the new language list after a download replaces it.
 */
package org.velsarel.android.dictionary;

public interface OnLanguagesChangedListener {
  void languagesChanged(Iterable<Language> languages);
}
