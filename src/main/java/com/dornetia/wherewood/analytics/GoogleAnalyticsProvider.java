package com.dornetia.wherewood.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dornetia.wherewood.R;

/**
 * Holds one tracker for the whole process.
 */
public class GoogleAnalyticsProvider {

    // instance
    private static Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for the application of the given activity.
     * @return tracker
     */
    synchronized public static Tracker getDefaultTracker(Activity act) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(act.getApplication());

            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }

    /**
     * Returns null until the activity overload has run once.
     */
    synchronized public static Tracker getDefaultTracker() {
        return mTracker;
    }

}
