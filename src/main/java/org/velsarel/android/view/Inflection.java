/*
 * Holds the word, target language and type shown by an inflection table and fills in its header.
 * build expects child TextViews tagged "word" and "type" in the layout, sets their text and
 * tightens their padding. The getters return what build stored, so they are null until build has
 * run.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TextView;

import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.Word;

/**
 * An inflection is defined as a table that shows all inflections available for a given word.
 */
public class Inflection extends TableLayout {

  private Word word;
  private Language targetLanguage;
  private String type;

  public Inflection(Context context) {
    super(context);
  }

  public Inflection(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void build(final Word word, final Language targetLanguage, final String type) {
    this.word = word;
    this.targetLanguage = targetLanguage;
    this.type = type;

    final TextView wordView = (TextView) findViewWithTag("word");
    wordView.setText(word.getText());
    // Each call halves the current top padding again; the word view's bottom padding is set to
    // zero.
    wordView.setPadding(wordView.getPaddingLeft(), wordView.getPaddingTop() / 2,
        wordView.getPaddingRight(), 0);

    final TextView typeView = (TextView) findViewWithTag("type");
    typeView.setText(type);
    typeView.setPadding(typeView.getPaddingLeft(), typeView.getPaddingTop() / 2,
        typeView.getPaddingRight(), typeView.getPaddingBottom() / 2);
  }

  public Word getWord() {
    return word;
  }

  public Language getTargetLanguage() {
    return targetLanguage;
  }

  public String getType() {
    return type;
  }
}
