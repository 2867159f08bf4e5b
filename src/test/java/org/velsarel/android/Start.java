package org.velsarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velsarel.android.view.LanguageSpinner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric, the app's host here, creates VelsarelApplication and the
 * launcher activity from the manifest, and this prints what the main screen shows.
 * Run it with: mvn test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Application: " + app.getClass().getName());
    System.out.println("Activity: " + activity.getClass().getName());
    System.out.println("Source language: " + ((LanguageSpinner) activity.findViewById(R.id.sourceLanguage)).getLanguage());
    System.out.println("Target language: " + ((LanguageSpinner) activity.findViewById(R.id.targetLanguage)).getLanguage());
    System.out.println("Home page: " + ((TextView) activity.findViewById(R.id.privacyPolicy)).getText());
  }
}
