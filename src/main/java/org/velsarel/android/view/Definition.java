/*
 * Turns a definition string with inline markup into styled, tappable text. setStyledText walks the
 * matches of FORMATTING_PATTERN and copies the plain gaps between them with stray markers
 * stripped. It renders <em>…</em> as italics and [[id|label]] as a Link span over the label. When
 * a Link is tapped, onClick passes the span to definitionLinkClicked, which reads the word id and
 * target language back through the getters.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velsarel.android.VelsarelActivity;
import org.velsarel.android.dictionary.Language;

/**
 * Draws a text view suitable for presenting word translations.
 */
public class Definition extends TextView {

  /**
   * Groups are the opening token, the body and the closing token. The lazy body stops at the first
   * closing token of either kind, so "<em>x [[3|y]]</em>" matches only up to "]]" with mismatched
   * tokens. The mismatched branch then yields "x y", and the leftover "</em>" is stripped as gap
   * text.
   */
  private static final Pattern FORMATTING_PATTERN =
      Pattern.compile("(<em>|\\[\\[)(.*?)(</em>|\\]\\])");

  public Definition(Context context) {
    super(context);
  }

  public Definition(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setStyledText(String s, Language from, Language to) {
    // Without LinkMovementMethod, taps on ClickableSpan ranges are not delivered to Link.onClick.
    setMovementMethod(LinkMovementMethod.getInstance());

    // Convert HTML-style tags to Spannable styles.
    final SpannableStringBuilder sb = new SpannableStringBuilder();
    final Matcher m = FORMATTING_PATTERN.matcher(s);
    // prevEnd is the end of the previous match in s; the text between it and the next match holds
    // no complete pair and is copied as plain text.
    int prevEnd = 0;
    while (m.find()) {
      final String startToken = m.group(1);
      final String text = m.group(2);
      if (m.start() != prevEnd) {
        String temp = s.subSequence(prevEnd, m.start()).toString();
        if (temp.contains("[[") || temp.contains("em>") || temp.contains("]]")) {
          temp = temp.replaceAll("(\\[\\[[0-9]+\\||</em>|<em>|\\]\\])", "");
        }
        sb.append(temp);
      }
      // startIndex is measured in sb, not s, because removed markers make sb shorter than s; each
      // branch that appends something other than the raw body resets endIndex to match.
      final int startIndex = sb.length();
      int endIndex = startIndex + text.length();
      prevEnd = m.end();
      CharacterStyle style = null;
      if (startToken.equals("<em>") && m.group(3).equals("</em>")) {
        // Italics
        sb.append(text);
        style = new StyleSpan(Typeface.ITALIC);
      } else if (startToken.equals("[[") && m.group(3).equals("]]")) {
        // Internal link
        int splitIndex = text.indexOf('|');
        String id = text.substring(0, splitIndex);
        String label = text.substring(splitIndex + 1);
        endIndex = startIndex + label.length();
        sb.append(label);
        style = new Link(Integer.parseInt(id), to);
      } else {
        // Append as-is
        String temp = text;
        if (temp.contains("[[") || temp.contains("em>") || temp.contains("]]")) {
          temp = temp.replaceAll("(\\[\\[[0-9]+\\||</em>|<em>|\\]\\])", "");
          endIndex = startIndex + temp.length();
        }
        sb.append(temp);
      }
      sb.setSpan(style, startIndex, endIndex, 0);
    }
    // Text after the last match, or all of s when nothing matched, gets the same marker stripping.
    if (prevEnd != s.length()) {
      String temp = s.subSequence(prevEnd, s.length()).toString();
      if (temp.contains("[[") || temp.contains("em>") || temp.contains("]]")) {
        temp = temp.replaceAll("(\\[\\[[0-9]+\\||</em>|<em>|\\]\\])", "");
      }
      sb.append(temp);
    }
    super.setText(sb, BufferType.SPANNABLE);
  }

  /**
   * The tapped view's context must be a VelsarelActivity, or onClick throws ClassCastException.
   */
  public static class Link extends ClickableSpan {
    private final int wordId;
    private final Language targetLanguage;

    public Link(int wordId, Language targetLanguage) {
      this.wordId = wordId;
      this.targetLanguage = targetLanguage;
    }

    @Override
    public void onClick(View widget) {
      ((VelsarelActivity) widget.getContext()).definitionLinkClicked(this);
    }

    public int getWordId() {
      return wordId;
    }

    public Language getTargetLanguage() {
      return targetLanguage;
    }
  }
}
