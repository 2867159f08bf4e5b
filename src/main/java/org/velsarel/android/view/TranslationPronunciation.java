/*
 * A table row showing one pronunciation: the dialect, IPA text in the activity's IPA font, and a
 * play icon for an mp3 address. Each setter looks up its child by tag, so the row's children must
 * be inflated first. A null value hides that child; the dialect is also hidden for "*". A null mp3
 * address also switches the row to the off background. Non-null values don't make a hidden child
 * visible again.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import org.velsarel.android.R;
import org.velsarel.android.VelsarelActivity;

/**
 * The context must be a VelsarelActivity, because both constructors cast it to get the IPA font.
 */
public class TranslationPronunciation extends TableRow {

	private final Typeface ipaFont;
	private String mp3url;

	public TranslationPronunciation(Context context) {
		super(context);
		// Same cast in both constructors: a context that is not a VelsarelActivity throws
		// ClassCastException.
		ipaFont = ((VelsarelActivity)context).getIpaFont();
	}

	public TranslationPronunciation(Context context, AttributeSet attrs) {
		super(context, attrs);
		ipaFont = ((VelsarelActivity)context).getIpaFont();
	}

	public void setDialect(String dialect) {
		TextView dialect_view = (TextView) findViewWithTag("dialect");
		if (dialect == null || dialect.equals("*")) {
			dialect_view.setVisibility(GONE);
		} else {
			dialect_view.setText(dialect);
		}
	}

	public void setIPA(String ipa) {
		TextView ipaView = (TextView) findViewWithTag("ipa");
		if (ipa == null) {
			ipaView.setVisibility(GONE);
		} else {
			ipaView.setTypeface(ipaFont);
			ipaView.setText(ipa);
		}
	}

	public String getMp3url() {
		return mp3url ;
	}

	public void setMp3url(String mp3url) {
		ImageView play = (ImageView) findViewWithTag("play");
		// The address is stored even when null, so getMp3url returns null for a row without audio.
		this.mp3url = mp3url ;
		if(mp3url==null) {
			play.setVisibility(GONE);
			setBackgroundResource(R.drawable.highlight_dark_off);
		}
	}
}
