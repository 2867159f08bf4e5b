/*
 * Runs one dictionary lookup, either by word id or by text, and renders the JSON reply as a stack
 * of section views inside a LinearLayout whose parent is an ObservableScrollView. perform builds
 * the request URL and downloads the reply through DownloadJSON, or reuses a reply it has already
 * cached. It then hands the reply to showResult, which clears the container and calls the show
 * methods in a fixed order. Those methods share the inflater, mainWord, the hasCollapsibles
 * padding flag and the set of open section titles. Parceling saves the query, the languages, the
 * scroll offset and the open sections but not the reply, so a restored Search downloads again on
 * its first perform.
 */
package org.velsarel.android;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.Word;
import org.velsarel.android.util.DownloadJSON;
import org.velsarel.android.view.Collapsible;
import org.velsarel.android.view.Definition;
import org.velsarel.android.view.Example;
import org.velsarel.android.view.Inflection;
import org.velsarel.android.view.InfoBox;
import org.velsarel.android.view.ObservableScrollView;
import org.velsarel.android.view.Relation;
import org.velsarel.android.view.Suggestion;
import org.velsarel.android.view.Synonym;
import org.velsarel.android.view.Translation;
import org.velsarel.android.view.TranslationPronunciation;

public class Search implements Parcelable {
    /**
     * Null when the search is by text. It picks the wordId or text query parameter in perform and
     * sets the presence byte written by writeToParcel.
     */
    private final Integer id;
    private       String  text;
    private       Language source;
    private       Language target;

    public Integer getId() {
        return id;
    }

    /**
     * Rebuilds a Search through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Search createFromParcel(Parcel in) {
            return new Search(in);
        }

        public Search[] newArray(int size) {
            return new Search[size];
        }
    };

    /**
     * Set only after a reply without an error, so a later perform redraws from it with no network
     * call. It is not parceled.
     */
    private JSONObject       result;
    /**
     * The word from the reply's "word" object. showVariants uses it for its title and
     * showRelations for each relation; it keeps its old value when a reply has no "word".
     */
    private Word             mainWord;
    /**
     * False until the first block that should not get extra top padding has been added.
     * createCollapsible and showInfo double the top padding of whichever block comes first while
     * it is still false.
     */
    private boolean          hasCollapsibles = false;
    /**
     * Stored by perform and used by every show method. perform must therefore run before any
     * rendering.
     */
    private LayoutInflater   inflater;
    /**
     * Title string resource ids of the sections the user has open. These ids survive redraws and
     * parceling, so the same sections reopen when views are rebuilt.
     */
    private final Set<Integer> openCollapsibles = new HashSet<>();

    private OnCompleteListener onCompleteListener;

    /**
     * Lookup by word id; text stays null, so getText returns null for this kind of search.
     */
    public Search(int word_id, Language source, Language target, VelsarelActivity context) {
        this.id = word_id;
        this.text = null;
        this.source = source;
        this.target = target;
    }

    /**
     * Lookup by free text; id stays null, so the request uses the text parameter.
     */
    public Search(String text, Language source, Language target, VelsarelActivity context) {
        this.id = null;
        this.text = text;
        this.source = source;
        this.target = target;
    }

    /**
     * Builds the request URL, then renders either a fresh download or the cached reply. For
     * example, id 42 with language ids 1 and 2 and a locale printing as en_US gives
     * "...action=search&wordId=42&sourceLanguage=1&targetLanguage=2&locale=en_US". The completion
     * listener fires on the success path and on the error path alike.
     */
    public void perform(final ViewGroup container, LayoutInflater inflater) {
        this.inflater = inflater;

        StringBuilder searchUrl = new StringBuilder("https://api.wordbook.example/?action=search&");
        // Only the id or the text is sent, never both. The text is URI-encoded so spaces and
        // reserved characters survive.
        if (id != null) {
            searchUrl.append("wordId=");
            searchUrl.append(Uri.encode(String.valueOf(id)));
        } else {
            searchUrl.append("text=");
            searchUrl.append(Uri.encode(text));
        }

        searchUrl.append("&sourceLanguage=");
        searchUrl.append(source.getId());
        searchUrl.append("&targetLanguage=");
        searchUrl.append(target.getId());
        Locale locale = container.getContext().getResources().getConfiguration().locale;
        searchUrl.append("&locale=");
        searchUrl.append(locale);

        // A cached reply skips the loading indicator and the download entirely.
        if (result == null) {
            showLoadingIndicator(container);

            // The container's context is cast to Activity, so the container must belong to an
            // Activity.
            new DownloadJSON((Activity) container.getContext()) {
                protected void onPostExecute(JSONObject result) {
                    // The reply is cached only when getError finds no error, so a failed search
                    // goes back to the network on the next perform.
                    String error = getError(result);
                    if (error == null) {
                        Search.this.result = result;
                        Search.this.showResult(searchUrl.toString(), result, (LinearLayout) container);
                    } else {
                        // resetContainer removes the throbber before the error text is added in
                        // its place.
                        Search.this.resetContainer((LinearLayout) container);
                        TextView errorIndicator = (TextView) inflater.inflate(R.drawable.search_error, null);
                        errorIndicator.setText(error);
                        container.addView(errorIndicator);
                    }

                    if (onCompleteListener != null)
                        onCompleteListener.onComplete();
                }

                // Returns null for success and otherwise the text to show. A null reply or one
                // with no "status" gets the generic resource message. A "status" of "error" uses
                // "errorText" when present and the generic message otherwise. Any other status
                // counts as success. A missing resource or a JSON failure falls back to a fixed
                // English sentence.
                private String getError(JSONObject result) {
                    String error_text;

                    try {
                        if (result == null || !result.has("status")) {
                            error_text = container.getResources().getString(R.string.search_error_description);
                        } else if (result.getString("status").equals("error")) {
                            if (result.has("errorText")) {
                                error_text = result.getString("errorText");
                            } else {
                                error_text = container.getResources().getString(R.string.search_error_description);
                            }
                        } else {
                            error_text = null;
                        }
                    } catch (Resources.NotFoundException e) {
                        error_text = "An error occurred";
                    } catch (JSONException e) {
                        error_text = "An error occurred";
                    }

                    return error_text;
                }
            }.execute(searchUrl.toString());
        } else {
            showResult(searchUrl.toString(), result, (LinearLayout) container);
            if (onCompleteListener != null)
                onCompleteListener.onComplete();
        }
    }

    /**
     * The throbber becomes the container's child at index 0, which is the child resetContainer
     * stops animating.
     */
    private void showLoadingIndicator(ViewGroup container) {
        if (container == null) return;

        ImageView throbber = (ImageView) inflater.inflate(R.drawable.throbber, null);
        Animation rotation = AnimationUtils.loadAnimation(container.getContext(), R.anim.rotate);
        throbber.startAnimation(rotation);
        container.addView(throbber);
    }

    /**
     * Clears the rotation on the first child, normally the throbber, before removing all views. It
     * then sets horizontal centering for the content that follows.
     */
    private void resetContainer(LinearLayout container) {
        if (container == null) return;

        if (container.getChildCount() != 0) {
            View anim = container.getChildAt(0);
            anim.setAnimation(null);
        }
        container.removeAllViews();
        container.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Updated by the scroll listener on every scroll and written to the parcel, so a redraw or a
     * restored instance returns to the same position.
     */
    int scrollOffset = 0;

    /**
     * Renders every section present in the reply in a fixed order, ending with the info box. Any
     * exception, such as a missing JSON key or a wrong cast, appends the error view after whatever
     * sections were already added and logs the failure.
     */
    private void showResult(String url, JSONObject result, LinearLayout container) {
        Word word;

        // Removes the throbber or the previous rendering before anything new is added.
        resetContainer(container);
        // A redrawn result's first block takes the doubled top padding again.
        hasCollapsibles = false;

        try {
            if (result.has("word")) {
                JSONObject jsonWord = result.getJSONObject("word");
                word = Word.fromJSON(jsonWord);

                // Set source and target languages properly
                if (word.getLanguage() != this.source) {
                    if (this.source == Language.NULL) {
                        this.source = word.getLanguage();
                    } else {
                        this.target = this.source;
                        this.source = word.getLanguage();
                    }
                }

                mainWord = word;
            } else {
                word = null;
            }

            // Runs before every other section, so when an ad block is added it sits at the top.
            showAd(container);

            if (result.has("variants")) {
                showVariants(container, result.getJSONArray("variants"));
            }
            if (result.has("groups")) {
                showTranslations(container, result.getJSONArray("groups"));
            }
            if (result.has("relations")) {
                showRelations(container, result.getJSONArray("relations"));
            }
            if (result.has("suggestions")) {
                showSuggestions(container, result.getJSONArray("suggestions"));
            }
            if (word != null && word.getTransliteration() != null) {
                showTransliteration(container, word);
            }
            if (word != null && word.getGender() != null) {
                showGender(container, word);
            }
            if (result.has("definitions")) {
                showDefinitions(container, result.getJSONArray("definitions"));
            }
            if (result.has("synonyms")) {
                showSynonyms(container, result.getJSONArray("synonyms"));
            }
            if (result.has("abbreviations")) {
                showAbbreviations(container, result.getJSONArray("abbreviations"));
            }
            if (result.has("alternative_spellings")) {
                showAlternativeSpellings(container, result.getJSONArray("alternative_spellings"));
            }
            if (result.has("examples")) {
                showExamples(container, result.getJSONArray("examples"));
            }
            // The pronunciation is a JSONArray, and this guard keeps showPronunciation from
            // building an empty section.
            if (word != null && word.getPronunciation().length() > 0) {
                showPronunciation(container, word.getPronunciation());
            }
            if (result.has("inflections")) {
                showInflections(container, result.getJSONArray("inflections"));
            }

            showInfo(container, url);

            // The container's parent must be an ObservableScrollView. Any other parent throws
            // here, and the catch below shows the error view.
            final ObservableScrollView scrollView = (ObservableScrollView) container.getParent();
            scrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
                public void onScrollChanged(ObservableScrollView source, int l, int t, int oldl, int oldt) {
                    scrollOffset = t;
                }
            });
            // Posting defers the scroll until after layout; otherwise the new content has no
            // height yet and the scroll would stop short.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, scrollOffset);
                }
            });
        } catch (Exception e) {
            inflater.inflate(R.drawable.search_error, container);
            Log.e("search", "Search failed", e);
        }
    }

    /**
     * Adds a gender line and marks hasCollapsibles, so later collapsibles keep their normal top
     * padding. Only the gender value is colored: with a label "Gender" and gender "m", the text
     * "Gender: m" has length 9, so the span covers index 8 to 9.
     */
    private void showGender(LinearLayout container, Word word) {
        hasCollapsibles = true;

        TextView genderView;
        genderView = (TextView) inflater.inflate(R.drawable.transliteration, container, false);

        String text = container.getContext().getString(R.string.gender) + ": " + word.getGender();

        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(Translation.GENDER_COLOR), text.length() - word.getGender().length(), text.length(), 0);
        genderView.setText(span);

        container.addView(genderView);
    }

    /**
     * Same row layout as gender and the same effect on hasCollapsibles, but with no color span.
     */
    private void showTransliteration(LinearLayout container, Word word) {
        hasCollapsibles = true;
        TextView transliteration;
        transliteration = (TextView) inflater.inflate(R.drawable.transliteration, container, false);
        transliteration.setText(container.getContext().getString(R.string.transliteration) + ": " + word.getTransliteration());
        container.addView(transliteration);
    }

    /**
     * Only for a UI language of "sv". Sizes convert dp to pixels with rounding: at density 1.5, 10
     * dp gives 10*1.5+0.5=15.5, truncated to 15 px, and 300 dp gives 450 px. The block is added in
     * the GONE state, followed by a separator.
     */
    private void showAd(LinearLayout container) {
        if (container.getContext().getResources().getConfiguration().locale.getLanguage().equals("sv")) {
            float density = container.getContext().getResources().getDisplayMetrics().density;

            int padding = (int) ((10 * density) + 0.5f);

            LinearLayout ad_container = new LinearLayout(container.getContext());
            ad_container.setLayoutParams(new LinearLayout.LayoutParams((int) ((300 * density) + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT));
            ad_container.setPadding(0, padding, 0, padding);
            ad_container.setOrientation(LinearLayout.VERTICAL);
            ad_container.setGravity(Gravity.CENTER);

            ad_container.setVisibility(View.GONE);

            container.addView(ad_container);
            inflater.inflate(R.drawable.linear_separator, container);
        }
    }

    /**
     * Takes the title view at index 1 out of the inflated list, adds a separator and one
     * Translation row per variant, each followed by a separator. It then appends the title and a
     * final separator, so the title ends up below the rows. Each row uses the current target
     * language.
     */
    private void showVariants(ViewGroup container, JSONArray variants) throws JSONException {
        if (variants.length() == 0) return;

        ViewGroup layout = (ViewGroup) inflater.inflate(R.drawable.variant_list, null);
        TextView title = (TextView) layout.getChildAt(1);
        title.setText(layout.getResources().getString(R.string.results_for_s, mainWord.getText()));
        layout.removeViewAt(1);
        inflater.inflate(R.drawable.linear_separator, layout);

        for (int i = 0; i < variants.length(); i++) {
            Translation translation;

            translation = (Translation) inflater.inflate(R.drawable.translation, null);
            translation.setWord(Word.fromJSON(variants.getJSONObject(i)));
            translation.setTargetLanguage(target);
            layout.addView(translation);

            inflater.inflate(R.drawable.linear_separator, layout);
        }

        layout.addView(title);
        inflater.inflate(R.drawable.linear_separator, layout);

        container.addView(layout);
    }

    /**
     * The group container is attached before it is filled. A group whose name equals that fixed
     * literal shows the localized "others or unknown" string instead. Each group gets a heading, a
     * separator only when it has translations, and a separator after every translation. These rows
     * are given the source language, unlike variants and suggestions.
     */
    private void showTranslations(ViewGroup container, JSONArray groups) throws JSONException {
        if (groups.length() == 0) return;

        LinearLayout group_container = (LinearLayout) inflater.inflate(R.drawable.translation_list, container, false);
        container.addView(group_container);

        for (int i = 0; i < groups.length(); i++) {
            String groupName = groups.getJSONObject(i).getString("name");
            if (groupName.equals("Muut/tuntemattomat"))
                groupName = container.getContext().getResources().getString(R.string.others_or_unknown);

            TextView group_heading = (TextView) inflater.inflate(R.drawable.translation_group_heading, null);
            group_heading.setText(groupName);
            group_container.addView(group_heading);

            JSONArray translations = groups.getJSONObject(i).getJSONArray("translations");
            if (translations.length() != 0)
                inflater.inflate(R.drawable.linear_separator, group_container);

            for (int j = 0; j < translations.length(); j++) {
                JSONObject word = translations.getJSONObject(j).getJSONObject("word");

                Translation translation = (Translation) inflater.inflate(R.drawable.translation, null);
                translation.setWord(Word.fromJSON(word));
                translation.setTargetLanguage(source);
                showTranslationPronunciation(translation);
                showTranslationContexts(translations.getJSONObject(j), translation);
                group_container.addView(translation);

                inflater.inflate(R.drawable.linear_separator, group_container);
            }
        }

        // Requests a new layout pass now that all the rows have been added.
        group_container.requestLayout();
    }

    /**
     * Adds one row per pronunciation to the table tagged "pronunciation" inside the translation
     * view. The first row's top padding and the last row's bottom padding are doubled. With three
     * rows, row 0 gets a doubled top and row 2 a doubled bottom; a single row gets both.
     */
    private void showTranslationPronunciation(Translation translation) throws JSONException {
        JSONArray pronunciations = translation.getWord().getPronunciation();
        if (pronunciations.length() > 0) {
            TableLayout container = (TableLayout) translation.findViewWithTag("pronunciation");

            for (int i = 0; i < pronunciations.length(); i++) {
                JSONObject pronunciation = pronunciations.getJSONObject(i);

                TranslationPronunciation row = (TranslationPronunciation) inflater.inflate(R.drawable.translation_pronunciation, null);
                // Missing dialect, ipa or mp3url keys are passed as null rather than throwing.
                row.setDialect(pronunciation.has("dialect") ? pronunciation.getString("dialect") : null);
                row.setIPA(pronunciation.has("ipa") ? pronunciation.getString("ipa") : null);
                row.setPadding(
                        row.getPaddingLeft(),
                        row.getPaddingTop() * (i == 0 ? 2 : 1),
                        row.getPaddingRight(),
                        row.getPaddingBottom() * (i == pronunciations.length() - 1 ? 2 : 1));
                row.setMp3url(pronunciation.has("mp3url") ? pronunciation.getString("mp3url") : null);
                container.addView(row);
            }

        }
    }

    /**
     * The first argument is the translation entry, not its inner word object, because "contexts"
     * sits beside "word". Contexts are joined with ", ", so ["a","b"] shows as "a, b", in a row
     * added to the table tagged "word_container". A missing or empty list adds nothing.
     */
    private void showTranslationContexts(JSONObject word, TableLayout word_view) throws JSONException {
        if (!word.has("contexts"))
            return;

        TableLayout contextContainer = (TableLayout) word_view.findViewWithTag("word_container");

        JSONArray contexts = word.getJSONArray("contexts");

        if (contexts.length() > 0) {
            TableRow row = (TableRow) inflater.inflate(R.drawable.translation_contexts, null);

            TextView contextView = (TextView) row.getChildAt(0);

            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < contexts.length(); k++) {
                if (k != 0)
                    sb.append(", ");

                sb.append(contexts.getString(k));
            }

            contextView.setText(sb.toString());
            contextContainer.addView(row);
        }
    }

    /**
     * A separator is placed before the first suggestion and after each one. Relevance must be
     * present as a number, or getDouble throws.
     */
    private void showSuggestions(ViewGroup container, JSONArray suggestions) throws JSONException {
        if (suggestions.length() == 0) return;

        LinearLayout layout = (LinearLayout) inflater.inflate(R.drawable.suggestion_list, container, false);
        container.addView(layout);

        inflater.inflate(R.drawable.linear_separator, layout);

        for (int i = 0; i < suggestions.length(); i++) {
            Suggestion suggestionBox;

            suggestionBox = (Suggestion) inflater.inflate(R.drawable.suggestion, null);
            suggestionBox.setWord(Word.fromJSON(suggestions.getJSONObject(i).getJSONObject("word")));
            suggestionBox.setRelevance(suggestions.getJSONObject(i).getDouble("relevance"));
            suggestionBox.setTargetLanguage(target);
            layout.addView(suggestionBox);

            inflater.inflate(R.drawable.linear_separator, layout);
        }
    }

    /**
     * The title resource id doubles as the key in openCollapsibles. A section the user had open is
     * reopened before the listener is attached, and the listener then keeps the set in step with
     * later toggles. If no earlier block cleared hasCollapsibles, this section gets a doubled top
     * padding and clears it.
     */
    private Collapsible createCollapsible(ViewGroup container, int title) {
        ScrollView scrollView = (ScrollView) container.getParent();
        // The scroll view is passed to the collapsible, which requires the container's parent to
        // be a ScrollView.
        Collapsible collapsible = (Collapsible) inflater.inflate(R.drawable.collapsible, null);
        collapsible.setTitle(title);
        collapsible.setScrollView(scrollView);

        if (openCollapsibles.contains(title)) {
            collapsible.toggle(false);
        }
        collapsible.setOnToggleListener(new Collapsible.OnToggleListener() {
            @Override
            public void onToggle(Collapsible collapsible, boolean opened) {
                if (opened)
                    openCollapsibles.add(collapsible.getTitle());
                else
                    openCollapsibles.remove(collapsible.getTitle());
            }
        });

        if (!hasCollapsibles) {
            collapsible.setPadding(
                    collapsible.getPaddingLeft(),
                    collapsible.getPaddingTop() * 2,
                    collapsible.getPaddingRight(),
                    collapsible.getPaddingBottom());

            hasCollapsibles = true;
        }

        return collapsible;
    }

    /**
     * Each group adds a heading and then its numbered definitions. Numbering restarts at 1 in
     * every group, so a group of two shows "1. ..." and "2. ...". The rendering time is logged
     * under the "profiler" tag. The section is attached only after it has been filled.
     */
    private void showDefinitions(ViewGroup container, JSONArray definitions) throws JSONException {
        if (definitions.length() == 0) return;

        long startTime = System.currentTimeMillis();

        Collapsible collapsible = createCollapsible(container, R.string.definitions);
        LinearLayout definition_list = collapsible.getContent();

        for (int i = 0; i < definitions.length(); i++) {
            JSONObject group = definitions.getJSONObject(i);
            JSONArray groupDefinitions = group.getJSONArray("definitions");


            TextView definition_group = (TextView) inflater.inflate(R.drawable.definition_group, null);
            String groupName = group.getString("group");
            if (groupName.equals("Muut/tuntemattomat"))
                groupName = container.getContext().getResources().getString(R.string.others_or_unknown);
            definition_group.setText(groupName);
            definition_list.addView(definition_group);

            for (int j = 0; j < groupDefinitions.length(); j++) {
                String text = groupDefinitions.getString(j);

                Definition definition = (Definition) inflater.inflate(R.drawable.definition, null);
                definition.setStyledText((j + 1) + ". " + text, source, target);
                definition_list.addView(definition);
            }
        }

        long endTime = System.currentTimeMillis();
        Log.d("profiler", "show definitions took " + (endTime-startTime) + "ms");

        container.addView(collapsible);
    }

    /**
     * Each entry is a word object with an optional "context", which is passed as null when absent.
     */
    private void showSynonyms(ViewGroup container, JSONArray synonyms) throws JSONException {
        if (synonyms.length() == 0) return;

        Collapsible collapsible = createCollapsible(container, R.string.synonyms);
        LinearLayout synonym_list = collapsible.getContent();

        for (int i = 0; i < synonyms.length(); i++) {
            JSONObject synonym_object = synonyms.getJSONObject(i);
            String context = synonym_object.has("context") ? synonym_object.getString("context") : null;

            Synonym synonym = (Synonym) inflater.inflate(R.drawable.synonym, null);
            synonym.build(Word.fromJSON(synonym_object), target, context);
            synonym_list.addView(synonym);
        }

        container.addView(collapsible);
    }

    /**
     * Uses the same Synonym view and the same entry shape as showSynonyms, under a different
     * title.
     */
    private void showAbbreviations(ViewGroup container, JSONArray abbreviations) throws JSONException {
        if (abbreviations.length() == 0) return;

        Collapsible collapsible = createCollapsible(container, R.string.abbreviations);
        LinearLayout abbreviation_list = collapsible.getContent();

        for (int i = 0; i < abbreviations.length(); i++) {
            JSONObject abbreviation_object = abbreviations.getJSONObject(i);
            String context = abbreviation_object.has("context") ? abbreviation_object.getString("context") : null;

            Synonym abbreviation = (Synonym) inflater.inflate(R.drawable.synonym, null);
            abbreviation.build(Word.fromJSON(abbreviation_object), target, context);
            abbreviation_list.addView(abbreviation);
        }

        container.addView(collapsible);
    }

    /**
     * Uses the same Synonym view and the same entry shape as showSynonyms, under a different
     * title.
     */
    private void showAlternativeSpellings(ViewGroup container, JSONArray spellings) throws JSONException {
        if (spellings.length() == 0) return;

        Collapsible collapsible = createCollapsible(container, R.string.alternative_spellings);
        LinearLayout spelling_list = collapsible.getContent();

        for (int i = 0; i < spellings.length(); i++) {
            JSONObject spelling_object = spellings.getJSONObject(i);
            String context = spelling_object.has("context") ? spelling_object.getString("context") : null;

            Synonym spelling = (Synonym) inflater.inflate(R.drawable.synonym, null);
            spelling.build(Word.fromJSON(spelling_object), target, context);
            spelling_list.addView(spelling);
        }

        container.addView(collapsible);
    }

    /**
     * When both phrases are non-empty, the required "equals" flag decides the layout. True puts
     * both phrases in one view. False puts the first phrase in its own view and the second in
     * another, whose left padding is doubled to indent it. With only a first phrase, just that
     * phrase is shown. Bold offsets are null when their keys are absent.
     */
    private void showExamples(ViewGroup container, JSONArray examples) throws JSONException {
        if (examples.length() == 0) return;

        Collapsible collapsible = createCollapsible(container, R.string.examples);
        LinearLayout example_list = collapsible.getContent();

        for (int i = 0; i < examples.length(); i++) {
            JSONObject example_object = examples.getJSONObject(i);

            Example example = (Example) inflater.inflate(R.drawable.example, null);

            String     first  = example_object.getString("first_phrase");
            String     second = example_object.has("second_phrase") ? example_object.getString("second_phrase") : "";
            JSONArray first_offsets = example_object.has("first_phrase_bold_offsets") ? example_object.getJSONArray("first_phrase_bold_offsets") : null;
            JSONArray second_offsets = example_object.has("second_phrase_bold_offsets") ? example_object.getJSONArray("second_phrase_bold_offsets") : null;

            if (first.length() > 0 && second.length() > 0) {
                if (example_object.getBoolean("equals")) {
                    example.setStyledText(first, second, first_offsets, second_offsets);
                } else {
                    example.setStyledText(first, first_offsets);
                    example_list.addView(example);

                    example = (Example) inflater.inflate(R.drawable.example, null);
                    example.setStyledText(second, second_offsets);
                    example.setPadding(
                            example.getPaddingLeft() * 2,
                            example.getPaddingTop(),
                            example.getPaddingRight(),
                            example.getPaddingBottom());
                }
            } else {
                example.setStyledText(first, first_offsets);
            }

            // Adds the last view built for this entry, which is the paired view, the indented
            // second phrase or the first phrase alone.
            example_list.addView(example);
        }

        container.addView(collapsible);
    }

    /**
     * Has no empty check of its own; showResult calls it only for a non-empty array. All rows
     * share one table so their columns line up.
     */
    private void showPronunciation(ViewGroup container, JSONArray pronunciations) throws JSONException {
        Collapsible collapsible = createCollapsible(container, R.string.pronunciation);
        LinearLayout pronunciation_list = collapsible.getContent();

        TableLayout table = (TableLayout) inflater.inflate(R.drawable.pronunciation, null);

        for (int i = 0; i < pronunciations.length(); i++) {
            JSONObject pronunciation_object = pronunciations.getJSONObject(i);
            TranslationPronunciation pronunciation_view = (TranslationPronunciation) inflater.inflate(R.drawable.pronunciation_row, null);

            pronunciation_view.setDialect(pronunciation_object.has("dialect") ? pronunciation_object.getString("dialect") : null);
            pronunciation_view.setIPA(pronunciation_object.has("ipa") ? pronunciation_object.getString("ipa") : null);
            pronunciation_view.setMp3url(pronunciation_object.has("mp3url") ? pronunciation_object.getString("mp3url") : null);
            table.addView(pronunciation_view);
        }

        pronunciation_list.addView(table);

        container.addView(collapsible);
    }

    /**
     * Each entry needs a "word" object and a "type" string; a missing key throws and ends
     * rendering in showResult.
     */
    private void showInflections(ViewGroup container, JSONArray inflections) throws JSONException {
        if (inflections.length() == 0) return;

        Collapsible collapsible = createCollapsible(container, R.string.inflections);
        LinearLayout inflection_list = collapsible.getContent();

        for (int i = 0; i < inflections.length(); i++) {
            JSONObject inflection_object = inflections.getJSONObject(i);

            Inflection inflection = (Inflection) inflater.inflate(R.drawable.inflection, null);
            Word           inflectedWord     = Word.fromJSON(inflection_object.getJSONObject("word"));
            String         readableType      = inflection_object.getString("type");

            inflection.build(inflectedWord, target, readableType);
            inflection_list.addView(inflection);
        }

        container.addView(collapsible);
    }

    /**
     * Always added last. It receives the exact request URL, and it gets the doubled top padding
     * only when no block before it has cleared hasCollapsibles.
     */
    private void showInfo(ViewGroup container, String url) {
        InfoBox infoBox = (InfoBox) inflater.inflate(R.drawable.info_box, null);

        if (!hasCollapsibles) {
            hasCollapsibles = true;
            infoBox.setPadding(
                    infoBox.getPaddingLeft(),
                    infoBox.getPaddingTop() * 2,
                    infoBox.getPaddingRight(),
                    infoBox.getPaddingBottom());
        }

        infoBox.setSearchUrl(url);
        container.addView(infoBox);
    }

    /**
     * Relation rows go straight into the container rather than into a collapsible. They still
     * clear hasCollapsibles, so the first collapsible after them keeps its normal padding. Each
     * row is built from mainWord and the related word.
     */
    private void showRelations(ViewGroup container, JSONArray relations) throws JSONException {
        if (relations.length() == 0) return;

        hasCollapsibles = true;

        for (int i = 0; i < relations.length(); i++) {
            Word word = Word.fromJSON(relations.getJSONObject(i) .getJSONObject("word"));

            String readable_relation = relations.getJSONObject(i).getString("type");

            Relation relation = (Relation) inflater.inflate(R.drawable.relation, container, false);
            relation.build(mainWord, word, readable_relation, target);
            container.addView(relation);
        }
    }

    /**
     * Can differ from the constructor value once showResult has realigned the languages to the
     * found word.
     */
    public Language getSource() {
        return source;
    }

    public Language getTarget() {
        return target;
    }

    public String getText() {
        return this.text;
    }

    public Word getMainWord() {
        return mainWord;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The layout is a presence byte, an id int (0 when the id is null), the text, the source and
     * target ids, the scroll offset and then the open titles. The Parcel constructor reads them in
     * the same order, so the two must change together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte) (id == null ? 0 : 1));
        out.writeInt(id != null ? id : 0);
        out.writeString(this.text);
        out.writeInt(this.source.getId());
        out.writeInt(this.target.getId());
        out.writeInt(this.scrollOffset);
        out.writeArray(this.openCollapsibles.toArray());
    }

    public Search(Parcel in) {
        // The id int is always read, even when the flag says null, so the fields that follow stay
        // aligned.
        if (in.readByte() == 1) id = in.readInt();
        else {
            id = null;
            in.readInt();
        }
        this.text = in.readString();
        // Languages come back through their ids, so Language.forId must accept every id that getId
        // can return.
        this.source = Language.forId(in.readInt());
        this.target = Language.forId(in.readInt());
        this.scrollOffset = in.readInt();
        // The array holds the Integer title ids written by writeToParcel, which makes the cast
        // back to Integer valid.
        for (Object title : in.readArray(Search.class.getClassLoader())) this.openCollapsibles.add((Integer) title);
    }


    /**
     * Called once per perform, after either the result or the error text has been added.
     */
    public interface OnCompleteListener {
        void onComplete();
    }
}
