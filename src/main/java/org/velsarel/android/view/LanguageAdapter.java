/*
 * Adapts a language list for a spinner whose drop-down separates languages with non-negative
 * relevance from the rest by a divider row. setLanguages records the position of the last relevant
 * entry and appends Language.NULL so the count includes the extra row. getItem then shifts later
 * positions back by one, and getDropDownView draws the divider at the position this frees.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.velsarel.android.R;
import org.velsarel.android.dictionary.Language;

/**
 * An adapter that draws languages as views.
 */
public class LanguageAdapter extends ArrayAdapter<Language> {

  private int dropDownViewResourceId;
  private final int textViewResourceId;
  private final LayoutInflater inflater;

  /**
   * Equals the number of languages with relevance >= 0, minus one. A value of -1 means none are
   * relevant, so no divider is added.
   */
  private int relevanceTreshold;

  public LanguageAdapter(Context context, int textViewResourceId, List<Language> languages) {
    // The adapter starts with its own empty list, so clear and add in setLanguages never modify
    // the caller's list.
    super(context, textViewResourceId, new ArrayList<Language>());
    this.textViewResourceId = textViewResourceId;
    this.inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    setLanguages(languages);
  }

  public void setLanguages(List<Language> languages) {
    clear();
    int i = -1;
    for (Language l : languages) {
      if (l.getRelevance() >= 0) {
        i++;
      }
      add(l);
    }
    relevanceTreshold = i;

    // Add an extra item to make room for the divider if a threshold exists.
    if (relevanceTreshold != -1) {
      add(Language.NULL);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(textViewResourceId, parent, false);
    }
    final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
    textView.setText(getItem(position).getName(getContext().getResources().getConfiguration().locale));
    return convertView;
  }

  @Override
  public Language getItem(int position) {
    // With relevances [1, 0, -1, -1] the threshold is 1, and the five positions map to items 0, 1,
    // 1, 2, 3. Position 2 is the divider in the drop-down.
    if (relevanceTreshold != -1 && position > relevanceTreshold) {
      return super.getItem(position - 1);
    } else {
      return super.getItem(position);
    }
  }

  @Override
  public void setDropDownViewResource(int dropDownViewResourceId) {
    super.setDropDownViewResource(dropDownViewResourceId);
    // Stored because getDropDownView inflates this layout itself; it must be set before any
    // drop-down rows are requested.
    this.dropDownViewResourceId = dropDownViewResourceId;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    final View view;
    if (relevanceTreshold != -1 && position == relevanceTreshold + 1) {
      view = inflater.inflate(R.drawable.linear_separator_thick, parent, false);
      view.setTag("divider");
    } else {
      // Only views tagged "language" are reused, so a divider view is never recycled as a language
      // row.
      if (convertView == null || !convertView.getTag().toString().equals("language")) {
        view = inflater.inflate(dropDownViewResourceId, parent, false);
        view.setTag("language");
      } else {
        view = convertView;
      }
      final TextView textView = (TextView) view.findViewById(android.R.id.text1);
      textView.setText(getItem(position).getName(getContext().getResources().getConfiguration().locale));
    }
    return view;
  }
}
