/*
 * A spinner of languages from the shared language source, sorted for the device locale and shown
 * through a LanguageAdapter. The constructor builds the adapter and registers a listener that
 * rebuilds the list whenever the source reports a change, keeping the current selection by id.
 * onDetachedFromWindow unregisters that listener. Across state saving, the selection is kept as a
 * language id in SavedState and restored by searching the items for that id.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.OnLanguagesChangedListener;

public class LanguageSpinner extends Spinner {

  /**
   * Registered with the shared language source, which outlives the screen; removed when the
   * spinner leaves its window.
   */
  private OnLanguagesChangedListener languagesChangedListener;

  public LanguageSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);

    final List<Language> languages =
        buildLanguages(context.getResources().getConfiguration().locale,
            Language.getLanguageSource().getLanguages());

    final LanguageAdapter adapter = new LanguageAdapter(
        getContext(), android.R.layout.simple_spinner_item, languages);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    setAdapter(adapter);

    Language.getLanguageSource()
        .addOnLanguagesChangedListener(languagesChangedListener = new OnLanguagesChangedListener() {
          @Override
          public void languagesChanged(Iterable<Language> languages) {
            // The selection is captured before setLanguages clears and refills the adapter,
            // because item positions may shift; it is then found again by id.
            final Language selected = getLanguage();
            final List<Language> newLanguages =
                buildLanguages(getContext().getResources().getConfiguration().locale,
                    Language.getLanguageSource().getLanguages());
            adapter.setLanguages(newLanguages);
            adapter.notifyDataSetChanged();
            selectLanguage(selected);
          }
        });
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Language.getLanguageSource().removeOnLanguagesChangedListener(languagesChangedListener);
  }

  private static List<Language> buildLanguages(Locale locale, Iterable<Language> languages) {
    final List<Language> sortedLanguages = new ArrayList<Language>();
    for (Language l : languages) {
      sortedLanguages.add(l);
    }
    // Both the constructor and the change listener go through this copy-and-sort, so the order
    // follows Language.Comparator for the current locale.
    Collections.sort(sortedLanguages, new Language.Comparator(locale));
    return sortedLanguages;
  }

  public void selectLanguage(int languageId) {
    // Scans adapter positions in order, and the first item with the id wins. An id that matches no
    // item leaves the selection unchanged.
    for (int i = 0; i < getCount(); i++) {
      Language language = (Language) getItemAtPosition(i);
      if (language.getId() == languageId) {
        setSelection(i);
        break;
      }
    }
  }

  public void selectLanguage(Language language) {
    selectLanguage(language.getId());
  }

  public Language getLanguage() {
    return (Language) getSelectedItem();
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState savedState = new SavedState(superState);
    // Only the id is stored, not a position, so restoring still finds the language if the list
    // order has changed by then.
    savedState.selectedLanguageId = getLanguage().getId();
    return savedState;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // The state must be the SavedState produced by onSaveInstanceState, or this cast throws
    // ClassCastException.
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());

    selectLanguage(savedState.selectedLanguageId);

    requestLayout();
  }

  static class SavedState extends View.BaseSavedState {
    int selectedLanguageId;

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      selectedLanguageId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      // The id is written after the superclass state and read back in the same order by the Parcel
      // constructor.
      super.writeToParcel(out, flags);
      out.writeInt(selectedLanguageId);
    }

    @Override
    public String toString() {
      return "LanguageSpinner.SavedState{"
          + Integer.toHexString(System.identityHashCode(this))
          + " selectedLanguageId=" + selectedLanguageId + "}";
    }

    /**
     * The framework uses CREATOR to rebuild SavedState from a Parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
