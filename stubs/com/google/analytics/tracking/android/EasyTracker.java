/*
 * Stand-in for the analytics library's EasyTracker: it logs the calls it gets and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    static final String TAG = "EasyTracker";
    private static final EasyTracker sInstance = new EasyTracker();
    private static final Tracker sTracker = new Tracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    /**
     * Only logs the context, whereas the analytics library keeps it and reads its settings from
     * the app's resources.
     */
    public void setContext(Context context) {
        Log.d(TAG, "setContext " + context);
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
    }
}
