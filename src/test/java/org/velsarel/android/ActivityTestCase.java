package org.velsarel.android;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.velsarel.android.dictionary.Language;
import org.velsarel.android.dictionary.LanguageSource;
import org.velsarel.android.view.LanguageSpinner;
import org.velsarel.android.view.ResultsPager;
import org.velsarel.android.view.SearchBox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts VelsarelActivity as the app does, against the dictionary service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestCase {

  protected ActivityController<VelsarelActivity> controller;
  protected VelsarelActivity activity;

  @Before
  public void startActivity() {
    controller = Robolectric.buildActivity(VelsarelActivity.class).setup();
    activity = controller.get();
  }

  /** Downloads still running finish while their activity lives, so no answer reaches the next test. */
  @After
  public void finishDownloads() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    assertTrue("downloads still running", done.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    forgetLanguages();
  }

  /** The language list lives once per process; the next test's application loads it anew. */
  protected void forgetLanguages() throws Exception {
    LanguageSource source = Language.getLanguageSource();
    for (String name : new String[] {"DEFAULT_VALUES", "listeners"}) {
      ((List<?>) field(LanguageSource.class, name).get(source)).clear();
    }
    field(LanguageSource.class, "VALUES").set(source, null);
  }

  protected static Field field(Class<?> type, String name) throws ReflectiveOperationException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Runs the main looper until the background work that it waits on has given the condition. */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    shadowOf(Looper.getMainLooper()).idle();
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  protected SearchBox searchBox() {
    return (SearchBox) activity.findViewById(R.id.searchText);
  }

  protected LanguageSpinner spinner(int id) {
    return (LanguageSpinner) activity.findViewById(id);
  }

  protected ResultsPager pager() {
    return (ResultsPager) activity.findViewById(R.id.resultsPager);
  }

  /** A finger put down on the view and lifted. */
  protected static void touch(View view) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
  }

  protected void click(String text) {
    ArrayList<View> views = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    assertTrue(text, views.get(0).performClick());
  }

  /** Types the text, picks the languages and presses the search button. */
  protected void search(String text, String source, String target) {
    spinner(R.id.sourceLanguage).selectLanguage(Language.forCode(source));
    spinner(R.id.targetLanguage).selectLanguage(Language.forCode(target));
    searchBox().setText(text, false);
    click(activity.getString(R.string.search));
  }

  /** The content of the result page shown, once its search has completed. */
  protected ViewGroup shownPage() {
    waitFor(() -> page() != null && page().getChildCount() > 0
        && !(page().getChildAt(0) instanceof ImageView));
    return page();
  }

  /** ViewPager keeps which page each child is in its package-private list of items. */
  private ViewGroup page() {
    try {
      for (Object item : (List<?>) field(ViewPager.class, "mItems").get(pager())) {
        if (field(item.getClass(), "position").getInt(item) == pager().getCurrentItem()) {
          return (ViewGroup) ((View) field(item.getClass(), "object").get(item)).findViewById(R.id.content);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return null;
  }

  /** Every view of the given class under the view, in order. */
  protected static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }

  /** The texts of every TextView under the view, one a line. */
  protected static String texts(View view) {
    StringBuilder text = new StringBuilder();
    for (TextView t : views(view, TextView.class)) {
      text.append(t.getText()).append('\n');
    }
    return text.toString();
  }
}
