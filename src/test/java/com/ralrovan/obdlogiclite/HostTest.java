package com.ralrovan.obdlogiclite;

import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.connection.ConnectionService;
import com.ralrovan.obdlogiclite.host.Host;
import com.ralrovan.obdlogiclite.main.Main;
import com.ralrovan.stubs.Elm327;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric through the host; most tests start past the welcome screen. The
 * adapter stand-in answers from the example state, changed by "key=value" (an empty value
 * removes the key).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;
    protected Properties vehicle;
    protected Elm327 adapter;
    private ServerSocket server;

    protected void adapter(String... changes) throws IOException {
        vehicle = Elm327.load("stubs/elm327/vehicle.properties");
        for (String change : changes) {
            String[] pair = change.split("=", 2);
            if (pair[1].isEmpty()) vehicle.remove(pair[0]);
            else vehicle.setProperty(pair[0], pair[1]);
        }
        adapter = new Elm327(vehicle);
        server = adapter.listen(35000);
    }

    @After
    public void close() throws IOException {
        host.close();
        if (server != null) server.close();
    }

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

    protected void useWifi() {
        preferences().edit().putInt("connectionType", 1).commit();
        host.giveWifi();
    }

    /** Main past the welcome screen, connected over Wi-Fi to the adapter stand-in. */
    protected Main openConnected(String... taps) {
        useWifi();
        Main main = openMain(taps);
        until(() -> text(R.id.tvStatus).startsWith("Connected"));
        return main;
    }

    /** Gives the app a service that sends this first command alone; every other write fails. */
    protected void failWritesAfter(String first) {
        Main main = (Main) host.activity;
        ConnectionService connected = main.service;
        main.service = new ConnectionService() {
            @Override
            public boolean writeToSocket(String command) {
                return command.equals(first) && connected.writeToSocket(command);
            }

            @Override
            public String[] getRawAnswer() {
                return connected.getRawAnswer();
            }
        };
    }

    /** Taps the read icon and gives the rows that the read shows in the list. */
    protected String read(int list) {
        ViewGroup rows = host.activity.findViewById(list);
        rows.removeAllViews();
        host.tap("ivRead");
        until(() -> rows.getChildCount() > 0 && !((SwipeRefreshLayout) rows.getParent().getParent()).isRefreshing());
        return rows(list);
    }

    /** Runs the host until the condition holds, for ten seconds at the most. */
    protected void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            host.run(50);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The texts of a list's rows, each row's views joined by " | ". */
    protected String rows(int list) {
        StringBuilder text = new StringBuilder();
        ViewGroup rows = host.activity.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                text.append(((TextView) row.getChildAt(j)).getText()).append(j + 1 < row.getChildCount() ? " | " : "\n");
            }
        }
        return text.toString();
    }

    protected int icon(int id) {
        return shadowOf(((ImageView) host.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }
}
