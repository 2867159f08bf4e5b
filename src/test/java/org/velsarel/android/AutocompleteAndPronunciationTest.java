/*
 * Tests the search box's suggestion list and the playing of pronunciation clips, each on the
 * activity that ActivityTestCase starts. The first test types a Russian prefix and waits for the
 * background lookup. It checks that the drop-down still opens when the box is pushed down near the
 * bottom of the visible frame, and how each suggestion row is formatted. It then checks that a
 * longer text is answered at once and that choosing a suggestion runs a search. The second test
 * has Robolectric's media player record what the shared cache file holds each time a clip is
 * loaded, then taps pronunciation rows one at a time and both together.
 */
package org.velsarel.android;

import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.velsarel.android.dictionary.Language;
import org.velsarel.android.util.Files;
import org.velsarel.android.view.SearchBox;
import org.velsarel.android.view.TranslationPronunciation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutocompleteAndPronunciationTest extends ActivityTestCase {

  /**
   * Inflates a fresh row for the position with no recycled view and no parent, and returns its
   * child with the given id.
   */
  private static TextView row(ListAdapter adapter, int position, int id) {
    return (TextView) adapter.getView(position, null, null).findViewById(id);
  }

  @Test
  public void typingSuggestsWordsThenAnswersLongerTextFromTheCacheAndChoosingSearches() {
    spinner(R.id.sourceLanguage).selectLanguage(Language.forCode("ru"));
    SearchBox box = searchBox();
    ListAdapter adapter = box.getAdapter();
    // Unlike the setText(text, false) used by the search helper, this one-argument form starts
    // filtering, which fetches suggestions in the background.
    box.setText("do");
    waitFor(() -> adapter.getCount() == 3);
    box.showDropDown();
    assertTrue(box.isPopupShowing());
    // With the keyboard open, less room than the list's bottom margin is left below the box.
    Rect frame = new Rect();
    box.getWindowVisibleDisplayFrame(frame);
    int[] at = new int[2];
    box.getLocationOnScreen(at);
    // Moves the box so that its bottom ends 100 pixels above the frame's bottom; with frame.bottom
    // 800, a top of 200 and a height of 50, the shift is 800 - 200 - 50 - 100 = 450, putting the
    // bottom at 750.
    box.setTranslationY(frame.bottom - at[1] - box.getHeight() - 100);
    box.showDropDown();
    assertTrue(box.isPopupShowing());
    // Puts the box back so that the rows read below are built for its normal place.
    box.setTranslationY(0);
    assertEquals("дом (dom)", row(adapter, 0, R.id.autocomplete_text).getText().toString());
    Spanned text = (Spanned) row(adapter, 0, R.id.autocomplete_text).getText();
    // The first colour span covers only the transliteration in brackets, not the Cyrillic word.
    ForegroundColorSpan grey = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
    assertEquals("(dom)", text.subSequence(text.getSpanStart(grey), text.getSpanEnd(grey)).toString());
    TextView count = row(adapter, 0, R.id.autocomplete_translation_count);
    assertEquals("1", count.getText().toString());
    // A word with translations keeps the normal colour, while the third suggestion, which has
    // none, shows 0 in light grey.
    assertTrue(count.getCurrentTextColor() != Color.LTGRAY);
    count = row(adapter, 2, R.id.autocomplete_translation_count);
    assertEquals("0", count.getText().toString());
    assertEquals(Color.LTGRAY, count.getCurrentTextColor());

    // Answered at once from the three words that "do" brought, with no request.
    box.setText("doma");
    // No waitFor comes before this, so the one match must already be in the adapter when setText
    // returns.
    assertEquals(1, adapter.getCount());
    assertEquals("дома (doma)", row(adapter, 0, R.id.autocomplete_text).getText().toString());

    box.showDropDown();
    // waitFor with a condition that is already true still idles the main looper once, which lets
    // the popup's posted work run before the row is selected.
    waitFor(() -> true);
    box.setListSelection(0);
    waitFor(() -> true);
    // Completion replaces the text with the chosen word alone, without its transliteration, and
    // starts a search; the second TextView of the page is the first translation.
    box.performCompletion();
    assertEquals("дома", box.getText().toString());
    assertEquals("houses", texts(shownPage()).split("\n")[1]);
  }

  @Test
  public void tappingAPronunciationPlaysItsClipFromTheCache() throws Exception {
    // The provider below reads this file when the player is given a source, so each recorded
    // string is what the file held at that moment.
    final File clip = new File(activity.getCacheDir(), "sound.mp3");
    final List<String> played = new ArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      try {
        played.add(Files.readStream(new FileInputStream(clip)));
      } catch (IOException e) {
        throw new AssertionError(e);
      }
      // A duration of 1000 ms and no preparation delay, so the clip is prepared as soon as it is
      // asked for.
      return new ShadowMediaPlayer.MediaInfo(1000, 0);
    });
    search("house", "en", "ru");
    List<TranslationPronunciation> rows = views(shownPage(), TranslationPronunciation.class);
    // The translation дом has one row, the pronunciation section one with a clip and one without.
    assertEquals(3, rows.size());
    // The second row, which has a clip, shows its play icon, and the third, which has none, hides
    // it.
    assertEquals(View.VISIBLE, rows.get(1).findViewWithTag("play").getVisibility());
    assertEquals(View.GONE, rows.get(2).findViewWithTag("play").getVisibility());

    // The translation row plays clip 20, and the first pronunciation row plays clip 1.
    assertTrue(rows.get(0).performClick());
    waitFor(() -> played.size() == 1);
    assertTrue(played.get(0), played.get(0).endsWith("/clips/20.mp3"));
    assertTrue(rows.get(1).performClick());
    waitFor(() -> played.size() == 2);
    assertTrue(played.get(1), played.get(1).endsWith("/clips/1.mp3"));

    // Tapped together, the two clips take the one player and its cache file in turn. As on a
    // device, the player refuses a call made in the wrong state.
    shadowOf((MediaPlayer) field(AudioPlayer.class, "player").get(null))
        .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    // Both taps are made before the looper runs, so the second clip is requested while the first
    // may still be loading into the same player.
    assertTrue(rows.get(0).performClick());
    assertTrue(rows.get(1).performClick());
    waitFor(() -> played.size() == 4);
    Set<String> clips = new HashSet<>();
    // These are the last two plays, and they are compared as a set because they may finish in
    // either order; the substring keeps, for example, "/clips/20.mp3".
    for (String sound : played.subList(2, 4)) {
      clips.add(sound.substring(sound.lastIndexOf("/clips/")));
    }
    assertEquals(Set.of("/clips/20.mp3", "/clips/1.mp3"), clips);
  }
}
