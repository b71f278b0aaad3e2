/*
 * Stand-in for Google Analytics' Tracker: send logs each hit (tag "Analytics") instead of
 * sending it to the tracking service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> logged = new HashMap<>(hit);
        if (screenName != null) logged.put("screen", screenName);
        Log.i("Analytics", logged.toString());
    }
}
