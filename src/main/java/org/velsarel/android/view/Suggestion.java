/*
 * A text view for one suggested word: it keeps the word and a target language for callers to read
 * back, and shows the word's text. setRelevance turns a relevance score into a color from light
 * gray to black, and makes the text bold for high scores.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.Word;

public class Suggestion extends TextView {

    private Word word;
    private Language targetLanguage;

    public Suggestion(Context context) {
        super(context);
    }

    public Suggestion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Word getWord() {
        return word;
    }

    public void setWord(Word word) {
        this.word = word;
        setText(word.getText());
    }

    public void setRelevance(double r) {
        // The thresholds run from lightest to darkest. For example, 0.05 is light gray, 0.2 is mid
        // gray and 0.6 is dark gray. 0.6 also passes the bold test below, while 0.5 exactly does
        // not.
        if (r < 0.1) {
            setTextColor(0xffA6A6A6);
        } else if (r < 0.3) {
            setTextColor(0xff868686);
        } else if (r < 0.7) {
            setTextColor(0xff363636);
        } else {
            setTextColor(Color.BLACK);
        }
        if (r > 0.5) {
            setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

	public Language getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(Language targetLanguage) {
		this.targetLanguage = targetLanguage;
	}
}
