/*
 * Static helpers that give the current time in whole epoch seconds and format the current time or
 * a given time as text.
 */
package com.ralrovan.obdlogiclite.main;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Time {
    public static int now() {
        // Milliseconds are divided down to seconds and cast to int, so the value wraps once
        // seconds exceed Integer.MAX_VALUE.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String date() {
        long datetime = System.currentTimeMillis();
        Date date = new Date(datetime);
        SimpleDateFormat formatter;

        // changes the format of time according to locale
        if (Locale.getDefault() == Locale.US) {
            formatter = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.US);
            formatter.setTimeZone(TimeZone.getDefault());
        } else {
            formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());
        }

        return formatter.format(date);
    }

    public static String getTime(long millisecond, int format) {
        String time = "";
        Date date = new Date(millisecond);
        SimpleDateFormat formatter;

        // Format 1 gives local time with seconds in the default locale; format 2 gives a US
        // month-name date in GMT. Any other value returns the empty string.
        if (format == 1) {
            formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());
            time = formatter.format(date);
        } else if (format == 2) {
            formatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            time = formatter.format(date);
        }

        return time;
    }
}
