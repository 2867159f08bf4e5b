/*
 * Shows one relation between two words as a single line built from the formatted_relation string,
 * with a bold section marked in that string. getWord returns the target word, not the source word.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import org.velsarel.android.R;
import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.Word;

public class Relation extends TextView {

  private Word word;
  private Language targetLanguage;

  private static final String BOLD_START = "<b>";
  private static final String BOLD_END = "</b>";

  public Relation(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void build(final Word word, final Word target, final String type, final Language targetLanguage) {
    this.word = target;
    this.targetLanguage = targetLanguage;

    String relation = getContext().getString(R.string.formatted_relation,
        word.getText(), type, target.getText());

    // The formatted string must contain literal <b> and </b> markers. <b> is removed first, so
    // boldEnd is already an index into the shortened text. For "x <b>y</b> z", boldStart is 2 and
    // boldEnd is 3, which bolds "y" in "x y z".
    int boldStart = relation.indexOf(BOLD_START);
    relation = relation.substring(0, boldStart) + relation.substring(boldStart + BOLD_START.length());

    int boldEnd = relation.indexOf(BOLD_END);
    relation = relation.substring(0, boldEnd) + relation.substring(boldEnd + BOLD_END.length());

    final SpannableString sb = new SpannableString(relation);
    sb.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldEnd, 0);

    setText(sb, BufferType.SPANNABLE);
  }

  public Word getWord() {
    return word;
  }

  public Language getTargetLanguage() {
    return targetLanguage;
  }

}
