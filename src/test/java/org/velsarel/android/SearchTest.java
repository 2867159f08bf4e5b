/*
 * Tests searching from end to end: the download and one-day cache of the language list, every
 * section of a result page, searching by tapping a word, back navigation, the limit on how often
 * searches can be made, collapsible sections, and the history that comes back after the activity
 * is recreated or restored from a parcel. Each search goes through the search helper and adds one
 * page to the pager after the home page at position 0. shownPage waits until the current page has
 * its content. The checks read the page as the texts of its TextViews, one per line. A section is
 * found by its title string id, and it counts as open when its content is taller than its title
 * row.
 */
package org.velsarel.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.LanguageSource;
import org.velsarel.android.util.Files;
import org.velsarel.android.view.Collapsible;
import org.velsarel.android.view.Definition;
import org.velsarel.android.view.Inflection;
import org.velsarel.android.view.LanguageSpinner;
import org.velsarel.android.view.Relation;
import org.velsarel.android.view.Suggestion;
import org.velsarel.android.view.Synonym;
import org.velsarel.android.view.Translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends ActivityTestCase {

  /**
   * The file where the downloaded language list is cached.
   */
  private File cache() {
    return new File(activity.getCacheDir(), "languages.json");
  }

  /** The texts shown, in order, must hold each expected text in this order. */
  private static void assertShowsInOrder(View view, String... expected) {
    // All the texts are joined one per line, and the search for each expected text starts where
    // the previous match ended.
    String shown = texts(view);
    int from = 0;
    for (String text : expected) {
      int at = shown.indexOf(text, from);
      assertTrue("'" + text + "' after " + from + " in:\n" + shown, at >= 0);
      // Moving past the match means a repeated text must appear again later; for example, the
      // second "houses" must come after "Inflections".
      from = at + text.length();
    }
  }

  @Test
  @Config(qualifiers = "fi")
  public void startDownloadsTheLanguagesAndKeepsTheSelection() throws Exception {
    // Waits until the background download has written the cache file, which then holds the Russian
    // entry.
    waitFor(() -> cache().exists());
    assertTrue(Files.readStream(new FileInputStream(cache())).contains("\"ru\""));
    for (int id : new int[] {R.id.sourceLanguage, R.id.targetLanguage}) {
      for (int i = 0; i < spinner(id).getCount(); i++) {
        Language shown = (Language) spinner(id).getItemAtPosition(i);
        // Each spinner item is the very object that the current list returns for its id, so the
        // spinners show the downloaded languages and not older copies.
        assertSame(Language.forId(shown.getId()), shown);
      }
    }
    assertEquals("fi", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals("en", spinner(R.id.targetLanguage).getLanguage().getCode());
  }

  @Test
  public void aCacheYoungerThanADayIsUsedWithoutADownload() throws Exception {
    waitFor(() -> cache().exists());
    // Replaces the cache with a two-language list; the file has just been written, so it is
    // younger than a day.
    Files.writeString(cache(), "{\"languages\": [{\"id\": 0, \"code\": \"null\", \"transliterated\": false,"
        + " \"names\": {}}, {\"id\": 7, \"code\": \"et\", \"transliterated\": false, \"names\": {\"en\": \"Estonian\"}}]}");
    List<Runnable> downloads = new ArrayList<>();
    // AsyncTask work is collected instead of run, so the list's size is the number of downloads
    // started.
    ShadowPausedAsyncTask.overrideExecutor(downloads::add);

    // Clears the loaded list so that loadLanguages has to read the cache again.
    forgetLanguages();
    Language.loadLanguages(activity.getApplicationContext());
    assertEquals("et", Language.forId(7).getCode());
    assertEquals(0, downloads.size());
    // Estonian has no relevance, so no divider goes before it.
    LanguageSpinner spinner = new LanguageSpinner(activity, null);
    assertEquals("language", spinner.getAdapter().getDropDownView(0, null, spinner).getTag());

    // 25 * 60 * 60 * 1000 = 90,000,000 ms, which is more than the 86,400,000 ms of a day, so
    // loading still serves Estonian from the cache but also starts one download.
    cache().setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
    forgetLanguages();
    Language.loadLanguages(activity.getApplicationContext());
    assertEquals("et", Language.forId(7).getCode());
    assertEquals(1, downloads.size());
  }

  @Test
  public void searchButtonShowsEverySectionOfTheAnswer() {
    search("house", "en", "fi");
    ViewGroup page = shownPage();
    assertShowsInOrder(page, "House", "Results for house", "noun", "talo", "building, dwelling", "koti",
        "verb", "majoittaa", "house: a kind of building", "houses", "horse",
        "Definitions", "1. A building where people live, a home.", "2. A family line.", "1. To give shelter to.",
        "Synonyms", "home (where one lives)", "dwelling", "Abbreviations", "hse",
        "Alternative spellings", "howse (archaic)",
        "Examples", "This house is old. = Tämä talo on vanha.", "They built a house.", "He rakensivat talon.",
        "Pronunciation", "UK", "haʊs", "US", "Inflections", "houses", "plural", "Sources and license");
    // The first related word is marked with a bold span that covers only "building".
    Spanned relation = (Spanned) views(page, Relation.class).get(0).getText();
    StyleSpan bold = relation.getSpans(0, relation.length(), StyleSpan.class)[0];
    assertEquals(Typeface.BOLD, bold.getStyle());
    assertEquals("building", relation.subSequence(relation.getSpanStart(bold), relation.getSpanEnd(bold)).toString());
  }

  @Test
  public void keyboardSearchOfAWordInTheOtherLanguageSwitchesTheLanguages() {
    // The source stays at its default, en; the Russian word in the box is what makes the search
    // switch to ru to en.
    spinner(R.id.targetLanguage).selectLanguage(Language.forCode("fi"));
    searchBox().setText("дом", false);
    // IME_ACTION_SEARCH is the action of the keyboard's search key.
    searchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertShowsInOrder(shownPage(), "house", "Transliteration: dom", "Gender: m", "Pronunciation", "dom");
    assertEquals("ru", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals("en", spinner(R.id.targetLanguage).getLanguage().getCode());
  }

  @Test
  public void anUnknownWordShowsTheServicesError() {
    search("qqqq", "en", "fi");
    // The whole page is one TextView holding the service's message.
    assertEquals("No results for \"qqqq\"\n", texts(shownPage()));
  }

  @Test
  public void tappingAWordOfTheResultSearchesItById() {
    search("house", "en", "fi");
    ViewGroup page = shownPage();
    List<View> taps = new ArrayList<>();
    // Each tapped view belongs to the first result page, which stays in the page variable while
    // new pages are added.
    taps.add(views(page, Translation.class).get(1));
    taps.add(views(page, Relation.class).get(0));
    taps.add(views(page, Suggestion.class).get(1));
    taps.add(views(page, Synonym.class).get(1));
    taps.add(views(page, Inflection.class).get(0));
    String[] words = {"talo", "building", "horse", "dwelling", "houses"};
    for (int i = 0; i < taps.size(); i++) {
      assertTrue(taps.get(i).performClick());
      // The home page, the house page and one new page for each tap give i + 3 pages, and the
      // tapped word is put in the search box.
      assertEquals(i + 3, pager().getAdapter().getCount());
      assertShowsInOrder(shownPage(), "Sources and license");
      assertEquals(words[i], searchBox().getText().toString());
    }
    Definition definition = views(page, Definition.class).get(0);
    Spanned text = (Spanned) definition.getText();
    // The link span is clicked directly, since performClick on the view would not reach a span
    // inside its text.
    text.getSpans(0, text.length(), Definition.Link.class)[0].onClick(definition);
    assertShowsInOrder(shownPage(), "noun", "koti");
    assertEquals("home", searchBox().getText().toString());
  }

  @Test
  public void aDefinitionDropsStrayMarkupAndLinksIdLabelPairs() {
    Definition definition = new Definition(activity);
    // The em tags and the unpaired "]]" are dropped, and "[[3|c]]" becomes the label c linked to
    // word id 3 in the target language.
    definition.setStyledText("<em>a]] b [[3|c]] d</em>", Language.forCode("en"), Language.forCode("fi"));
    Spanned text = (Spanned) definition.getText();
    assertEquals("a b c d", text.toString());
    Definition.Link link = text.getSpans(0, text.length(), Definition.Link.class)[0];
    assertEquals("c", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
    assertEquals(3, link.getWordId());
    assertEquals("fi", link.getTargetLanguage().getCode());
  }

  @Test
  public void backGoesToThePreviousPageThenHomeThenLeaves() {
    search("house", "en", "fi");
    shownPage();
    search("talo", "fi", "en");
    shownPage();
    // Each back press goes one page back and restores that page's query and languages; the home
    // page clears the box, and only a back press from home finishes the activity.
    activity.onBackPressed();
    assertEquals(1, pager().getCurrentItem());
    assertEquals("house", searchBox().getText().toString());
    assertEquals("en", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals("fi", spinner(R.id.targetLanguage).getLanguage().getCode());
    activity.onBackPressed();
    assertEquals(0, pager().getCurrentItem());
    assertEquals("", searchBox().getText().toString());
    assertEquals("en", spinner(R.id.targetLanguage).getLanguage().getCode());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void moreThanTenSearchesInFifteenSecondsAreRefused() {
    // The eleven searches run with no looper idling in between, and none of them shows a toast.
    for (int i = 0; i < 11; i++) {
      search("house", "en", "fi");
    }
    assertNull(ShadowToast.getTextOfLatestToast());
    search("house", "en", "fi");
    // The twelfth is refused with the loading toast and adds no page, so the pager holds the home
    // page and eleven results.
    assertEquals(activity.getString(R.string.loading), ShadowToast.getTextOfLatestToast());
    assertEquals(12, pager().getAdapter().getCount());
  }

  /**
   * Returns the first section whose title string id matches, and fails if the page has none.
   */
  private static Collapsible section(ViewGroup page, int title) {
    for (Collapsible collapsible : views(page, Collapsible.class)) {
      if (collapsible.getTitle() == title) {
        return collapsible;
      }
    }
    throw new AssertionError("no section " + title);
  }

  /** Taps the section's title, then draws frames as a device would while it animates. */
  private static void tap(Collapsible section) {
    View title = section.findViewWithTag("top_row");
    touch(title);
    // 100 frames of 16 ms each give 1.6 s of animation time, and every frame is drawn so that the
    // animation advances as it would on a screen.
    Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    for (int frame = 0; frame < 100; frame++) {
      section.draw(canvas);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  private static boolean open(Collapsible section) {
    // A closed section's content is at most one pixel taller than its title row.
    return section.getContent().getHeight() > section.findViewWithTag("top_row").getHeight() + 1;
  }

  @Test
  public void aSectionOpensClosesAndStaysOpenWhenThePageIsRebuilt() {
    search("house", "en", "fi");
    Collapsible definitions = section(shownPage(), R.string.definitions);
    assertFalse(open(definitions));
    tap(definitions);
    assertTrue(open(definitions));
    tap(definitions);
    assertFalse(open(definitions));
    // Three taps leave the section open.
    tap(definitions);

    // Rebuilding the pages must keep definitions open and leave synonyms, which were never tapped,
    // closed.
    pager().getAdapter().notifyDataSetChanged();
    assertTrue(open(section(shownPage(), R.string.definitions)));
    assertFalse(open(section(shownPage(), R.string.synonyms)));
  }

  /**
   * Leaves three pages, home, house with its examples open, and talo, with talo shown.
   */
  private void searchHouseOpenItsExamplesThenSearchTalo() {
    search("house", "en", "fi");
    tap(section(shownPage(), R.string.examples));
    search("talo", "fi", "en");
    shownPage();
  }

  @Test
  public void recreatingTheActivityBringsBackHistoryPageSectionsAndLanguages() throws Exception {
    searchHouseOpenItsExamplesThenSearchTalo();
    // Goes back to the house page, so position 1 is current when the activity is recreated.
    activity.onBackPressed();

    controller.recreate();
    activity = controller.get();
    // Only the new screen's two spinners still follow the language list.
    assertEquals(2, ((List<?>) field(LanguageSource.class, "listeners").get(Language.getLanguageSource())).size());
    // The three pages, the current position and the open examples section all survive the
    // recreation.
    assertEquals(3, pager().getAdapter().getCount());
    assertEquals(1, pager().getCurrentItem());
    assertTrue(open(section(shownPage(), R.string.examples)));
    assertEquals("house", searchBox().getText().toString());
    assertEquals("en", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals("fi", spinner(R.id.targetLanguage).getLanguage().getCode());
  }

  @Test
  public void theHistoryComesBackFromAParcelAsWhenTheProcessHadEnded() {
    searchHouseOpenItsExamplesThenSearchTalo();
    Bundle state = new Bundle();
    activity.onSaveInstanceState(state);
    Parcel parcel = Parcel.obtain();
    // Writing the state to a parcel and reading it back sends it through marshalling, as when the
    // process ends; the class loader lets the app's own classes in the bundle be read.
    state.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
    restored.setClassLoader(VelsarelActivity.class.getClassLoader());

    // setup(restored) hands the bundle to the new activity as its saved state.
    activity = Robolectric.buildActivity(VelsarelActivity.class).setup(restored).get();
    assertEquals(3, pager().getAdapter().getCount());
    // The talo page, which was current when the state was saved, comes back first.
    assertShowsInOrder(shownPage(), "substantiivi", "house");
    activity.onBackPressed();
    // Back shows the house page with the state its sections had when saved: examples open and
    // definitions closed.
    assertTrue(open(section(shownPage(), R.string.examples)));
    assertFalse(open(section(shownPage(), R.string.definitions)));
  }
}
