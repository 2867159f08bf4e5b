/*
 * Sets text with bold ranges taken from JSON span lists, either for one string or for a pair
 * joined as "s1 = s2". Each spans entry is a two-int array of start and end offsets into its own
 * string. A null list means no bold ranges for that string.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Draws a text view suitable for presenting examples views.
 */
public class Example extends TextView {

  public Example(Context context) {
    super(context);
  }

  public Example(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setStyledText(String s, JSONArray spans) throws JSONException {
    SpannableString sb = new SpannableString(s);

    if (spans != null) {
      for (int i = 0; i < spans.length(); ++i) {
        sb.setSpan(new StyleSpan(Typeface.BOLD),
            spans.getJSONArray(i).getInt(0),
            spans.getJSONArray(i).getInt(1), 0);
      }
    }

    super.setText(sb, BufferType.SPANNABLE);
  }

  public void setStyledText(String s1, String s2, JSONArray spans1, JSONArray spans2)
      throws JSONException {
    SpannableString sb = new SpannableString(s1 + " = " + s2);

    if (spans1 != null) {
      for (int i = 0; i < spans1.length(); ++i) {
        sb.setSpan(new StyleSpan(Typeface.BOLD),
            spans1.getJSONArray(i).getInt(0),
            spans1.getJSONArray(i).getInt(1), 0);
      }
    }

    // Spans for s2 are shifted past s1 and the three-character " = " separator. With s1 "cat" the
    // offset is 6, so the entry [0,3] in spans2 bolds 6..9 of the combined text.
    final int offset = s1.length() + 3;
    if (spans2 != null) {
      for (int i = 0; i < spans2.length(); ++i) {
        sb.setSpan(new StyleSpan(Typeface.BOLD),
            offset + spans2.getJSONArray(i).getInt(0),
            offset + spans2.getJSONArray(i).getInt(1), 0);
      }
    }

    super.setText(sb, BufferType.SPANNABLE);
  }
}
