/*
 * Lists autocomplete suggestions, each row showing the suggestion text and its translation count,
 * with the transliteration dimmed and the count grayed when it is zero.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.velsarel.android.R;

class AutocompleteAdapter extends ArrayAdapter<AutocompleteSuggestion> {

  private final static int TRANSLATION_COUNT_COLOR = Color.rgb(0xA3, 0x4F, 0x0F);

  public AutocompleteAdapter(Context context, int resource, int textViewId) {
    super(context, resource, textViewId);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    AutocompleteSuggestion suggestion = getItem(position);

    TextView countView = (TextView) view.findViewById(R.id.autocomplete_translation_count);
    countView.setText(String.valueOf(suggestion.getTranslationCount()));

    // The base view already shows toString's "text (transliteration)". The span recolors from the
    // opening parenthesis to the end: "abc (xy)" has length 8, so 8 - 2 - 2 = 4, the index of "(".
    if(suggestion.getTransliteration() != null) {
      TextView textView = (TextView) view.findViewById(R.id.autocomplete_text);
      String s = suggestion.getText() + " (" + suggestion.getTransliteration() + ")";
      SpannableString t = new SpannableString(s);
      t.setSpan(
          new ForegroundColorSpan(Color.LTGRAY),
          s.length() - suggestion.getTransliteration().length() - 2,
          s.length(),
          0);
      textView.setText(t, TextView.BufferType.SPANNABLE);
    }
    // Both branches set a color because rows are recycled and would otherwise keep the previous
    // item's color.
    if(suggestion.getTranslationCount() == 0) {
      countView.setTextColor(Color.LTGRAY);
    }
    else {
      countView.setTextColor(TRANSLATION_COUNT_COLOR);
    }
    return view;
  }

}
