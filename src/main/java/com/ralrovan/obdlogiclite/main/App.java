/*
 * Keeps the application context in a static field, formats strings, writes log entries and reports
 * exceptions to a remote server. onCreate must run first: it stores the context that getContext,
 * getAppString and the report upload depend on, and it installs a handler that reports each
 * uncaught exception before passing it on. Caught exceptions go through e, which URL-encodes the
 * stack trace and hands it to sendReportToServer, and the uncaught handler does the same;
 * sendReportToServer then builds a form body and posts it with GetPage.
 */
package com.ralrovan.obdlogiclite.main;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.internet.GetPage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Used to define and use context, provide logging methods and show toasts
 */
public class App extends Application {
    /**
     * Null until onCreate runs; it is static so the static helpers can reach resources and system
     * services without a Context argument.
     */
    private static Context context;
    private Tracker tracker;

    @Override
    public void onCreate() {
        App.context =  getApplicationContext();
        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionTracker());
        super.onCreate();
    }

    /**
     * Displays a log entry with tag "ol".
     * @param message A string with a message
     */
    public static void d(String message) {
        Log.d("ol", message);
    }

    public static void t(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A shorter version of String.format() method
     * @param format String to format
     * @param args formatting arguments
     * @return formatted string
     */
    public static String f(String format, Object... args) {
        // Locale.US keeps number formatting, as in %d, the same whatever the device language.
        return String.format(Locale.US, format, args);
    }

    /**
     * Created on the first call; synchronized so concurrent first calls end up sharing one
     * tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public class ExceptionTracker implements Thread.UncaughtExceptionHandler {
        /**
         * Initialized while the handler is constructed in onCreate, before
         * setDefaultUncaughtExceptionHandler replaces it, so it holds the previously installed
         * handler, or null if there was none.
         */
        final Thread.UncaughtExceptionHandler oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                StringWriter report = new StringWriter();
                e.printStackTrace(new PrintWriter(report));
                // The thread description and trace are encoded here, so the trace field reaches
                // the request body already encoded.
                sendReportToServer(URLEncoder.encode(App.f("%s\n%s", t.toString(), report.toString()),
                        Preferences.UTF8), Preferences.TYPE_UNCAUGHT_EXCEPTION);
            } catch (Exception ex) {
                App.e(ex);
            }

            // pass the exception on to the previously installed handler
            if (oldHandler != null)
                oldHandler.uncaughtException(t, e);
        }
    }

    public static void e(Exception e) {
        try {
            e.printStackTrace();
            StringWriter report = new StringWriter();
            e.printStackTrace(new PrintWriter(report));
            // Failures while reporting are only printed, so e never throws back into the caller's
            // catch block.
            sendReportToServer(URLEncoder.encode(report.toString(), Preferences.UTF8), Preferences.TYPE_CAUGHT_EXCEPTION);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void sendReportToServer(String report, int type) {
        try {
            if (!report.isEmpty()) {
                // Allows network calls on the calling thread, which may be the main thread,
                // because GetPage makes the request synchronously; the policy stays in force on
                // that thread afterwards.
                StrictMode.ThreadPolicy policy = new StrictMode
                        .ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                String postOptions;
                if (type == Preferences.TYPE_OBD_RESPONSE) {
                    // Only this branch encodes the report; exception reports arrive already
                    // encoded from e and the uncaught handler.
                    postOptions = f("action=response&app=%s&version=%s&message=%s", getAppString(R.string.appType),
                            "2.0", URLEncoder.encode(report, Preferences.UTF8));
                } else {
                    String device = URLEncoder.encode(f(
                            "Vendor: %s\nModel: %s\n" +
                                    "Display: %s x %s\nLocale: %s\n" +
                                    "App version: %s\nBuilt: %s\n" +
                                    "API: %s\nS/W version: %s\n" +
                                    "Name: %s",
                            Build.MANUFACTURER, Build.MODEL,
                            Resources.getSystem().getDisplayMetrics().widthPixels,
                            Resources.getSystem().getDisplayMetrics().heightPixels,
                            Locale.getDefault().getLanguage(),
                            "2.0", Time.getTime(1473891139518L, 1),
                            Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.CODENAME), Preferences.UTF8);
                    postOptions = f("action=exception&app=%s&type=%d&device=%s&trace=%s",
                            getAppString(R.string.appType), type, device, report);
                }
                GetPage getPage = new GetPage(App.getContext());
                getPage.setUrl("http://reports.example/exceptions/");
                getPage.setPost(postOptions);
                // GetPage sends nothing when no network is connected, and the server's answer is
                // not read here.
                getPage.getPage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {return context; }


    public static String getAppString(int resId) {
        // Throws if called before onCreate, while the context is still null.
        return getContext().getString(resId);
    }
}
