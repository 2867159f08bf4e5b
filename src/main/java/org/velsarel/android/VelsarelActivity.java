/*
 * Runs the main screen: a search box, source and target language pickers, and a pager of results
 * built on a SearchHistory. Page 0 is the main page, and page i shows history entry i-1;
 * currentResultsPagerHistoryOffset tracks that entry. The word click handlers each build a Search
 * and pass it to performSearch, which limits the search rate, inserts the search after the current
 * page, moves the pager to it and updates the box and pickers. Default languages are kept in
 * shared preferences. The history and offset are saved in instance state, and the pager is rebuilt
 * from them on restore.
 */
package org.velsarel.android;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Locale;

import org.velsarel.android.dictionary.Language;
import org.velsarel.android.view.Definition;
import org.velsarel.android.view.Inflection;
import org.velsarel.android.view.LanguageSpinner;
import org.velsarel.android.view.Relation;
import org.velsarel.android.view.ResultsPager;
import org.velsarel.android.view.SearchBox;
import org.velsarel.android.view.SearchResultsPagerAdapter;
import org.velsarel.android.view.Suggestion;
import org.velsarel.android.view.Synonym;
import org.velsarel.android.view.Translation;
import org.velsarel.android.view.TranslationPronunciation;

public class VelsarelActivity extends FragmentActivity {

	/**
	 * This evaluates to the name of java.lang.Class itself, so the preferences file is named after
	 * that class and not after this activity.
	 */
	private final static String PREFERENCES_NAME = Class.class.getName();

	private ResultsPager resultsPager;
	private LanguageSpinner sourceLanguage;
	private LanguageSpinner targetLanguage;

	private AudioPlayer audioPlayer;
	private SearchHistory history = new SearchHistory();
	private SearchBox searchText;
	/**
	 * Holds the history index of the page shown, which is the page index minus one, so the main
	 * page gives -1. The page listener keeps it up to date.
	 */
	private int currentResultsPagerHistoryOffset;
	private InputMethodManager imm;
	Typeface ipaFont;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findAllViewsById();
		// Makes the volume keys adjust the music stream, which is the stream AudioPlayer plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setupResultsPager();
		searchText.initialize(this, sourceLanguage, targetLanguage);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ipaFont = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans.ttf");
		setDefaultLanguages();
	}

	private void setupResultsPager() {
		resultsPager.setAdapter(new SearchResultsPagerAdapter(this, history));
		resultsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int index) {
				// For example, page 0 gives -1 and page 3 gives history entry 2.
				currentResultsPagerHistoryOffset = index - 1;
				if (index != 0) { // 0 is reserved for direct swipe on main page.
					setLanguages(history.get(currentResultsPagerHistoryOffset));
					setSearchText(history.get(currentResultsPagerHistoryOffset));
				} else {
					setDefaultLanguages();
					searchText.setText("");
				}
				searchText.notifySearch();
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			public void onPageScrollStateChanged(int state) { }
		});
		// With an empty history this shows page 0. Otherwise it shows the page of the current
		// offset, which after a restore is the saved one.
		resultsPager.setCurrentItem(history.size() == 0 ? 0 : currentResultsPagerHistoryOffset + 1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		showNewsPopup();
	}

	private void showNewsPopup() {
		getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void findAllViewsById() {
		searchText = (SearchBox) findViewById(R.id.searchText);
		sourceLanguage = (LanguageSpinner) findViewById(R.id.sourceLanguage);
		targetLanguage = (LanguageSpinner) findViewById(R.id.targetLanguage);
		resultsPager = (ResultsPager) findViewById(R.id.resultsPager);
	}

	private void setDefaultLanguages() {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		Locale deviceLocale = getResources().getConfiguration().locale;
		Language defaultSource = Language.getDefaultSourceLanguage(deviceLocale);
		Language defaultTarget = Language.getDefaultTargetLanguage(deviceLocale);

		// On first run, if either key is missing, the locale defaults are selected and then stored
		// through setDefaultLanguages(null), which saves them without showing a toast.
		if (!settings.contains("sourceLanguage") || !settings.contains("targetLanguage")) {
			sourceLanguage.selectLanguage(defaultSource);
			targetLanguage.selectLanguage(defaultTarget);
			setDefaultLanguages(null);
		} else {
			sourceLanguage.selectLanguage(settings.getInt("sourceLanguage", defaultSource.getId()));
			targetLanguage.selectLanguage(settings.getInt("targetLanguage", defaultTarget.getId()));
		}
	}

	/**
	 * Saves the pickers' current languages as the defaults. Passing null skips the confirmation
	 * toast, which is how setDefaultLanguages() calls it.
	 */
	public void setDefaultLanguages(View source) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("sourceLanguage", sourceLanguage.getLanguage().getId());
		editor.putInt("targetLanguage", targetLanguage.getLanguage().getId());
		editor.commit();
		if (source == null) {
			return;
		}
		Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
	}

	public void setSearchText(Search search) {

		String text;

		// Prefers the text of the main word and falls back to the search text. A null or empty
		// result leaves the box unchanged.
		if (search.getMainWord() != null) {
			text = search.getMainWord().getText();
		} else {
			text = search.getText();
		}

		if (text == null || text.length() == 0) {
			return;
		}

		searchText.setText(text, false);
		// Moves the cursor to the end of the new text.
		searchText.setSelection(searchText.length());
	}

	public void setLanguages(Search search) {
		sourceLanguage.selectLanguage(search.getSource());
		targetLanguage.selectLanguage(search.getTarget());
	}

	public void search(View source) {
		if (searchText.getText().toString().length() == 0) {
			Toast.makeText(this, getString(R.string.enter_search_word), Toast.LENGTH_SHORT).show();
			return;
		}

		performSearch(new Search(searchText.getText().toString(),
				sourceLanguage.getLanguage(), targetLanguage.getLanguage(), this));
	}

	/**
	 * The translation, suggestion, synonym, relation and inflection handlers all work the same
	 * way. Each builds a Search from the clicked word's id and language plus the view's target
	 * language, and copies in the word's text so the box can show it right away.
	 */
	public void translationClicked(View source) {
		Translation translation = (Translation) source;
		Search search = new Search(translation.getWord().getId(),
				translation.getWord().getLanguage(),
				translation.getTargetLanguage(), this);
		search.setText(translation.getWord().getText());
		performSearch(search);
	}

	public void translationPronunciationClicked(View source) {
		TranslationPronunciation pronunciation = (TranslationPronunciation) source;

		// Created on the first tap and reused after that, although all AudioPlayer instances share
		// one MediaPlayer anyway.
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer();
		}
		audioPlayer.play(pronunciation.getMp3url(), this);
	}

	public void suggestionClicked(View source) {
		Suggestion suggestion = (Suggestion) source;
		Search search = new Search(suggestion.getWord().getId(),
				suggestion.getWord().getLanguage(),
				suggestion.getTargetLanguage(), this);
		search.setText(suggestion.getWord().getText());
		performSearch(search);
	}

	public void synonymClicked(View source) {
		Synonym synonym = (Synonym) source;
		Search search = new Search(synonym.getWord().getId(),
				synonym.getWord().getLanguage(),
				synonym.getTargetLanguage(), this);
		search.setText(synonym.getWord().getText());
		performSearch(search);
	}

	public void relationClicked(View source) {
		Relation relation = (Relation) source;
		Search search = new Search(relation.getWord().getId(),
				relation.getWord().getLanguage(),
				relation.getTargetLanguage(), this);
		search.setText(relation.getWord().getText());
		performSearch(search);
	}

	public void inflectionClicked(View source) {
		Inflection inflection = (Inflection) source;
		Search search = new Search(inflection.getWord().getId(),
				inflection.getWord().getLanguage(),
				inflection.getTargetLanguage(), this);
		search.setText(inflection.getWord().getText());
		performSearch(search);
	}

	public void definitionLinkClicked(Definition.Link link) {
		// A link carries only a word id and a target language, so the source is Language.NULL and
		// no text is set. The box is filled later by the completion listener added in
		// performSearch.
		Search search = new Search(link.getWordId(), Language.NULL, link.getTargetLanguage(), this);
		performSearch(search);
	}

	private void performSearch(final Search search) {
		// imm is assigned in onStart, so this method relies on onStart having run.
		imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
		// Search eligibility
		//  - at most 10 searches during the last 15 seconds if there are more than 10 searches in the search history
		//  - otherwise no timing restriction
		int now = (int) (System.currentTimeMillis() / 1000L);
		// For example, with 12 entries of which 11 fall within the last 15 seconds, the search is
		// refused and the loading toast is shown.
		int searchesInLast15s = history.getNumberOfSearches(now - 15);
		if (history.size() > 10 && searchesInLast15s > 10) {
			Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
			return;
		}
		// Once results arrive, this refreshes the pickers and box from the finished search, then
		// removes itself so it runs only once.
		search.setOnCompleteListener(new Search.OnCompleteListener() {
			public void onComplete() {
				setLanguages(search);
				setSearchText(search);
				search.setOnCompleteListener(null);
			}
		});
		// Inserts just after the current entry, and later entries shift right. From the main page
		// (offset -1) it inserts at 0. For example, at offset 2 the new search goes to index 3,
		// which is page 4.
		history.add(history.size() == 0 ? 0 : currentResultsPagerHistoryOffset + 1, search);
		// The adapter must be notified first so the pager knows about the new page before moving
		// to it.
		resultsPager.getAdapter().notifyDataSetChanged();
		// offset+2 is the page of the entry inserted at offset+1. The page listener then sets the
		// offset to that entry.
		resultsPager.setCurrentItem(currentResultsPagerHistoryOffset + 2);
		searchText.notifySearch();
		setSearchText(search);
		setLanguages(search);
	}

	public void clearSearchText(View source) {
		searchText.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchText, 0);
	}

	public void swapLanguages(View source) {
		Language sourceLang = sourceLanguage.getLanguage();
		Language targetLang = targetLanguage.getLanguage();
		sourceLanguage.selectLanguage(targetLang);
		targetLanguage.selectLanguage(sourceLang);
	}

	@Override
	public void onBackPressed() {
		// Only exit Velsarel if the history is empty or the "main page" is selected
		if (history.size() > 0 && currentResultsPagerHistoryOffset >= 0) {
			resultsPager.setCurrentItem(currentResultsPagerHistoryOffset);
			return;
		}
		super.onBackPressed();
	}

	public Typeface getIpaFont() {
		return ipaFont;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// Replaces the empty history created with the activity, so setupResultsPager builds a
			// new adapter on the restored history and moves to the saved page.
			history = savedInstanceState.getParcelable("history");
			currentResultsPagerHistoryOffset = savedInstanceState.getInt("currentResultsPagerHistoryOffset");
			setupResultsPager();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("history", history);
		outState.putInt("currentResultsPagerHistoryOffset", currentResultsPagerHistoryOffset);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
