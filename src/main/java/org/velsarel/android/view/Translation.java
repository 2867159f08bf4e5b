/*
 * A table layout for one translated word: setWord writes into the child view tagged "word" a bold
 * word, an optional transliteration in parentheses, and an optional gender in braces colored
 * GENDER_COLOR. The target language is kept separately through its own setter; setWord does not
 * set it. The tagged child must exist before setWord is called, which means after inflation.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TextView;

import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.Word;

public class Translation extends TableLayout {

	public static final int GENDER_COLOR = Color.rgb(0, 103, 0);
	private Word word;
	private Language targetLanguage;

	public Translation(Context context) {
		super(context);
	}

	public Translation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Word getWord() {
		return word;
	}
	
	public void setWord(Word word) {
		this.word = word;
		TextView word_view = (TextView)findViewWithTag("word");
        
		String current = word.getText();
		
		if (word.getTransliteration() != null) {
			current += " (" + word.getTransliteration() + ")";
		}
		
		String genderString = null;
		if (word.getGender() != null) {
			// The gender is appended last, so its span can be found from the end. "Haus" with
			// gender "n" gives "Haus {n}", with bold on 0 to 4 and color on 8 minus 4 to 8.
			genderString = " {" + word.getGender() + "}";
			current += genderString;
		}
		SpannableString r = new SpannableString(current);
		r.setSpan(new StyleSpan(Typeface.BOLD), 0, word.getText().length(), 0);
		
		if (genderString != null) {
			r.setSpan(new ForegroundColorSpan(GENDER_COLOR), current.length() - genderString.length(), current.length(), 0);
		}
		word_view.setText(r, TextView.BufferType.SPANNABLE);
	}

	public Language getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(Language targetLanguage) {
		this.targetLanguage = targetLanguage;
	}
}
