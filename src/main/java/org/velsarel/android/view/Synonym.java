/*
 * A text view that shows a synonym and an optional translation as "word (transl)", with the word
 * in bold and the translation part in italics. build stores the word and target language for the
 * getters and sets the styled text in one step.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.Word;

public class Synonym extends TextView {

    private Word word;
	private Language targetLanguage;

    public Synonym(Context context) {
        super(context);
    }

    public Synonym(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void build(Word word, Language targetLanguage, String transl) {
    	this.word = word;
    	this.targetLanguage = targetLanguage;
        String current = word.getText();
        if (transl != null) {
            current += " (" + transl + ")";
        }
        SpannableString r = new SpannableString(current);
        // Span offsets come from the word's length. For example, "casa" with "house" gives "casa
        // (house)" with bold on 0 to 4 and italics on 4 to 12, including the space and
        // parentheses.
        r.setSpan(new StyleSpan(Typeface.BOLD), 0, word.getText().length(), 0);
        if (transl != null) {
            r.setSpan(new StyleSpan(Typeface.ITALIC), word.getText().length(), current.length(), 0);
        }
        setText(r, BufferType.SPANNABLE);
    }

    public Word getWord() {
    	return word;
    }

    public Language getTargetLanguage() {
    	return targetLanguage;
    }
}
