/*
 * Replacement for the posting-service library's application base: onCreate asks the app for its
 * service settings.
 */
package jp.co.vellato.android.funpicty;

import android.app.Application;

public abstract class FunpictyApp extends Application {
    public abstract void initializeFunpictyConfig();

    @Override
    public void onCreate() {
        super.onCreate();
        initializeFunpictyConfig();
    }
}
