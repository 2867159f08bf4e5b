/*
 * Tests the main screen's two language spinners, the preferences that keep their choice, and the
 * swap, save, clear and search buttons. The locale comes from the Robolectric qualifiers, and it
 * decides which languages are listed as relevant and which one starts as the source. The
 * preferences are read directly and store language ids, which the assertions tie to codes: 1 for
 * en, 2 for fi and 5 for ru.
 */
package org.velsarel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.velsarel.android.dictionary.Language;
import org.velsarel.android.view.LanguageSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Native graphics, so that text is measured as drawn. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends ActivityTestCase {

  /**
   * The file the activity writes its language choice to; each value is a language id, not a list
   * position.
   */
  private SharedPreferences preferences() {
    return activity.getSharedPreferences("java.lang.Class", Context.MODE_PRIVATE);
  }

  /**
   * Collects the code of every spinner item, including the item at the divider's position.
   */
  private static List<String> codes(LanguageSpinner spinner) {
    List<String> codes = new ArrayList<>();
    for (int i = 0; i < spinner.getCount(); i++) {
      codes.add(((Language) spinner.getItemAtPosition(i)).getCode());
    }
    return codes;
  }

  @Test
  @Config(qualifiers = "fi")
  public void startListsTheLanguagesAndChoosesThemFromTheLocale() {
    for (int id : new int[] {R.id.sourceLanguage, R.id.targetLanguage}) {
      // English has relevance 0 by default, then the relevant ones, the divider, the rest by name.
      assertEquals(Arrays.asList("en", "fi", "sv", "sv", "de", "ru"), codes(spinner(id)));
      SpinnerAdapter adapter = spinner(id).getAdapter();
      assertEquals("divider", adapter.getDropDownView(3, null, spinner(id)).getTag());
      assertEquals("language", adapter.getDropDownView(4, null, spinner(id)).getTag());
      TextView shown = (TextView) spinner(id).getSelectedView();
      // The selected language's name must fit in the spinner's width minus its left and right
      // padding; with native graphics the measured width is the drawn one.
      assertTrue(shown.getText() + " is cut", shown.getPaint().measureText(shown.getText().toString())
          <= shown.getWidth() - shown.getTotalPaddingLeft() - shown.getTotalPaddingRight());
    }
    assertEquals("fi", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals("en", spinner(R.id.targetLanguage).getLanguage().getCode());
    // The choice made from the locale is saved at once, as ids 2 and 1.
    assertEquals(2, preferences().getInt("sourceLanguage", -1));
    assertEquals(1, preferences().getInt("targetLanguage", -1));
  }

  @Test
  @Config(qualifiers = "ja")
  public void startFallsBackToEnglishForALocaleWithoutItsLanguage() {
    // Japanese is not in the list, so English (id 1) is chosen and saved.
    assertEquals("en", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals(1, preferences().getInt("sourceLanguage", -1));
  }

  @Test
  public void savedLanguagesAreUsedAtTheNextStart() {
    // commit writes synchronously, so the activity built next reads ids 5 and 2, which are ru and
    // fi.
    preferences().edit().putInt("sourceLanguage", 5).putInt("targetLanguage", 2).commit();
    // The activity field is replaced, so the helpers look at the new screen, while the controller
    // still holds the first one.
    activity = Robolectric.buildActivity(VelsarelActivity.class).setup().get();
    assertEquals("ru", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals("fi", spinner(R.id.targetLanguage).getLanguage().getCode());
  }

  @Test
  public void swapSaveAndClearButtons() {
    // With no locale qualifier the source starts as en, so after the swap fi is the source and en
    // the target.
    spinner(R.id.targetLanguage).selectLanguage(Language.forCode("fi"));
    click(activity.getString(R.string.swap));
    assertEquals("fi", spinner(R.id.sourceLanguage).getLanguage().getCode());
    assertEquals("en", spinner(R.id.targetLanguage).getLanguage().getCode());

    click(activity.getString(R.string.save_defaults));
    assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
    // Saving stores the swapped pair, fi as id 2 and en as id 1.
    assertEquals(2, preferences().getInt("sourceLanguage", -1));
    assertEquals(1, preferences().getInt("targetLanguage", -1));

    searchBox().setText("talo", false);
    click(activity.getString(R.string.clear));
    assertEquals("", searchBox().getText().toString());
  }

  @Test
  public void searchWithAnEmptyBoxAsksForAWord() {
    // With an empty box, only a toast appears and the pager keeps just its home page.
    click(activity.getString(R.string.search));
    assertEquals(activity.getString(R.string.enter_search_word), ShadowToast.getTextOfLatestToast());
    assertEquals(1, pager().getAdapter().getCount());
  }
}
