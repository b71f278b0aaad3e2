/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), a tracking
 * service that is not rebuilt here: it only hands out Trackers that log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** The configuration resource is taken as given; the tracker only logs. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
