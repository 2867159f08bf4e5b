/*
 * Tests the info box of a result page and the activity that it opens. Touching the box records an
 * intent, and ShowInfoActivity is built from that intent so that it gets the search's data. The
 * license text is shown at once, while the source list is filled in the background and holds two
 * entries. Clicking the second entry starts a view intent for its address, and the back button
 * finishes the activity.
 */
package org.velsarel.android;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.velsarel.android.view.InfoBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowInfoActivityTest extends ActivityTestCase {

  @Test
  public void infoBoxShowsTheLicenseAndTheSourcesOfTheSearch() {
    search("house", "en", "fi");
    InfoBox box = views(shownPage(), InfoBox.class).get(0);
    touch(box);
    // Robolectric records the intent instead of starting the activity.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(ShowInfoActivity.class.getName(), opened.getComponent().getClassName());

    ShowInfoActivity info = Robolectric.buildActivity(ShowInfoActivity.class, opened).setup().get();
    assertTrue(((TextView) info.findViewById(R.id.license_text)).getText().toString()
        .startsWith("The dictionary entries come from the sources listed below"));
    ListView sources = (ListView) info.findViewById(R.id.source_list);
    // The list has no adapter until the background loading of the sources has finished.
    waitFor(() -> sources.getAdapter() != null);
    assertEquals(2, sources.getAdapter().getCount());
    View link = sources.getAdapter().getView(1, null, sources);
    assertEquals("https://sources.example/finnish/talo", ((TextView) link).getText().toString());

    // Clicking position 1 starts a view intent for the same address that the row shows.
    sources.performItemClick(link, 1, 1);
    Intent view = shadowOf(info).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://sources.example/finnish/talo", view.getDataString());

    ArrayList<View> back = new ArrayList<>();
    info.getWindow().getDecorView().findViewsWithText(back, info.getString(R.string.back), View.FIND_VIEWS_WITH_TEXT);
    // The back button is found by its text.
    back.get(0).performClick();
    assertTrue(info.isFinishing());
  }
}
