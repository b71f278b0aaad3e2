package com.ralrovan.obdlogiclite;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.host.Host;
import com.ralrovan.obdlogiclite.main.Main;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app in Robolectric through the host; most tests start past the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;

    @Before
    public void setUpHost() {
        host = new Host();
    }

    protected SharedPreferences preferences() {
        return host.app.getSharedPreferences("obdlogiclite", 0);
    }

    protected Main openMain(String... taps) {
        preferences().edit().putBoolean("showWelcomeScreen", false).commit();
        host.launch();
        for (String tap : taps) host.tap(tap);
        return (Main) host.activity;
    }

    protected String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }
}
