/*
 * Loads the language list once at process start, before any activity is created.
 */
package org.velsarel.android;

import android.app.Application;

import org.velsarel.android.dictionary.Language;

public class VelsarelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Language.loadLanguages(getApplicationContext());
    }
}
