/*
 * Drives the app by hand under Robolectric. Creating a Host builds the ConnectionService and
 * registers its binder; a caller then gives Wi-Fi or Bluetooth, launches, and calls run or settle.
 * settle is the pump: it recreates the service when the app stops it, sends startCommand once per
 * instance, and opens each activity intent of the app's own package through start, which replaces
 * the current controller. tap and screen act on whatever activity and dialog are current. close
 * must be called at the end so the service's timers stop.
 */
package com.ralrovan.obdlogiclite.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.connection.ConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for the start and the tests: it launches the activities that
 * the app starts, creates the service that it starts and hands its binder to bindService, runs the
 * main looper, gives Wi-Fi (gateway 127.0.0.1) and paired Bluetooth devices, and prints the screen.
 */
public class Host {
    /**
     * Its shadow queues the started and stopped service intents and the activity intents that
     * settle drains.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;
    /**
     * Null before launch and after an activity finishes inside its own onCreate; activity may
     * still refer to that finished activity.
     */
    public ActivityController<? extends Activity> controller;
    public ServiceController<ConnectionService> service;
    /**
     * started records whether the current service instance has had its startCommand, and stopped
     * whether it has been destroyed; createService resets both for each new instance.
     */
    private boolean started, stopped;

    public Host() {
        // A phone's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        createService();
    }

    private void createService() {
        // create() runs only onCreate; onStartCommand waits for settle. Every bindService call by
        // the app receives this instance's binder until the next createService replaces it.
        service = Robolectric.buildService(ConnectionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), service.get().onBind(null));
        started = false;
        stopped = false;
    }

    /** Ends the service's work; its timers would otherwise outlive the run. */
    public void stopService() {
        // The guard keeps a close after an earlier stop, or a second close, from destroying the
        // service twice.
        if (!stopped) service.destroy();
        stopped = true;
    }

    /** Pauses and destroys the shown activity and stops the service. */
    public void close() {
        // activity is read only when controller is set; an activity that is already destroyed is
        // left as it is.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        stopService();
    }

    /** Starts the launcher activity and settles. */
    public void launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public void giveWifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Reports an active, connected Wi-Fi network, so the app's connectivity checks pass.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Bluetooth on, with one paired device per name; their sockets reach the adapter stand-in. */
    public void giveBluetooth(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // LinkedHashSet keeps the bonded devices in the order the names were given.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            // Addresses differ only in the last byte, which is the index in hex: with names
            // ("Phone", "My OBDII") the second device gets 00:11:22:33:44:01.
            BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i));
            shadowOf(device).setName(names[i]);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
    }

    /** Runs the main looper, the started service and activities for about this long. */
    public void run(long millis) {
        // Each pass advances the looper clock by 25 ms and then sleeps 25 ms of real time for the
        // socket threads. At least one pass runs, and a final settle follows the deadline.
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            sleep(25);
        } while (System.currentTimeMillis() < end);
        settle();
    }

    public void settle() {
        // idleFor moves the main looper clock forward 25 ms and runs the messages that fall due,
        // so delayed posts make progress on every pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        Intent intent;
        // When the app stops ConnectionService, the instance is destroyed and a fresh one is built
        // and bound. Stop intents for other services are drained and dropped.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (isService(intent)) {
                stopService();
                createService();
            }
        }
        // Robolectric lists bound intents among the started ones: the first after a (re)creation
        // starts the service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Start intents for other services, and repeated ones for an instance that has already
            // started, are consumed without being delivered.
            if (isService(intent) && !started) {
                started = true;
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        // Peeking first leaves intents for other packages queued, where Start reads them; an app
        // intent queued behind one of those also waits.
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            start(shadowOf(app).getNextStartedActivity());
        }
        // Runs whatever the starts and launches posted for the current time, without moving the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isService(Intent intent) {
        return intent.getComponent().getClassName().equals(ConnectionService.class.getName());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // The previous activity is paused and stopped, as it would be under a new one, and
        // destroyed only if it called finish.
        if (controller != null) {
            controller.pause().stop();
            if (activity.isFinishing()) controller.destroy();
        }
        try {
            controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            // An unknown activity class name in the intent ends the run with
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        activity = controller.get();
        controller.create();
        if (activity.isFinishing()) {
            // finish() in onCreate: Android destroys the activity without starting it.
            controller.destroy();
            controller = null;
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        // Launches anything the new activity started in its lifecycle, through a nested start,
        // before this call returns.
        settle();
    }

    /**
     * A showing dialog's button or item by its text, a drawer entry's id, or a view id of the
     * app.
     */
    public void tap(String name) {
        // Lookup order is the showing dialog's buttons, then its list items (both matched
        // case-insensitively by text), then a resource id name. A name that matches both a button
        // and an id hits the button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null && name.equalsIgnoreCase(dialog.getButton(which).getText().toString())) {
                    dialog.getButton(which).performClick();
                    settle();
                    return;
                }
            }
            // Items are read only when the dialog has a list view; a plain message dialog
            // contributes none.
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (name.equalsIgnoreCase(items[i].toString())) {
                    shadowOf(dialog).clickOnItem(i);
                    settle();
                    return;
                }
            }
        }
        // getIdentifier returns 0 for an unknown name, so tap("nosuch") throws here. An id in the
        // drawer menu runs its menu action even while the drawer is closed; any other id needs a
        // view in the current activity.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no such view, entry or button: " + name);
        NavigationView navigation = activity.findViewById(com.ralrovan.obdlogiclite.R.id.nav_view);
        if (navigation != null && navigation.getMenu().findItem(id) != null) {
            navigation.getMenu().performIdentifierAction(id, 0);
        } else {
            View view = activity.findViewById(id);
            if (view == null) throw new IllegalArgumentException("not on the screen: " + name);
            view.performClick();
        }
        settle();
    }

    /** The text that the screen shows: views in sight, then a showing dialog. */
    public String screen() {
        StringBuilder text = new StringBuilder("=== " + activity.getClass().getSimpleName() + " ===\n");
        // The decor view is walked depth-first, so lines come out in layout order.
        print(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("--- dialog ---\n");
            line(text, shadowOf(dialog).getTitle());
            line(text, shadowOf(dialog).getMessage());
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) line(text, "* " + items[i]);
            // The dialog shows each button that has a text.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
                    line(text, "[" + dialog.getButton(which).getText() + "]");
                }
            }
        }
        return text.toString();
    }

    private void print(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // CompoundButton is tested before TextView because it extends TextView; a checked box
        // prints as "(x) label".
        if (view instanceof CompoundButton) {
            line(text, (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            line(text, ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            line(text, "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children wholly left of scrollX or right of the visible width are skipped. With
                // width 1080 and scrollX 1080, a child at 0..1080 is skipped and one at 1080..2160
                // prints. A group with width 0 (not yet measured) prints all its children.
                View child = group.getChildAt(i);
                // Pages and drawers out of sight are left out.
                if (group.getWidth() > 0 && (child.getRight() <= group.getScrollX()
                        || child.getLeft() >= group.getScrollX() + group.getWidth())) continue;
                print(child, text);
            }
        }
    }

    private static void line(StringBuilder text, CharSequence line) {
        // Null, empty or whitespace-only text adds no line, so a dialog without a title prints
        // nothing for it.
        if (line != null && line.toString().trim().length() > 0) text.append(line).append('\n');
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep only ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
