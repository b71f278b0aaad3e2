/*
 * Checks the main activity's drawer, back stack and status header. Each drawer entry must show a
 * screen, recognised by one of its views, and a toolbar title from the string named like the
 * entry. Back returns through earlier screens and keeps the errors screen at the bottom. Status
 * broadcasts on the package's own action set the header text, icon and icon alpha. Header and
 * bound service must survive recreation, and the launcher shortcut must be installed only once
 * across launches.
 */
package com.ralrovan.obdlogiclite.main;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.host.Host;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends HostTest {

    @Test
    public void drawerEntriesShowTheirScreenAndTitle() {
        Main main = openMain();
        assertNotNull(main.findViewById(R.id.llErrors));
        // The two arrays are parallel, so each entry's screen is recognised by the view at the
        // same index. Errors comes last, so it is also opened from another screen.
        String[] entries = {"menuDashboard", "menuVehicle", "menuDevices", "menuSettings", "menuAbout", "menuErrors"};
        int[] views = {R.id.tvSpeedometer, R.id.llVehicleInfo, R.id.llDevices, R.id.rgConnectionType, R.id.tvAboutInfo, R.id.llErrors};
        for (int i = 0; i < entries.length; i++) {
            host.tap(entries[i]);
            // The expected title is the string resource whose name equals the entry id.
            int title = host.app.getResources().getIdentifier(entries[i], "string", host.app.getPackageName());
            assertEquals(host.app.getString(title), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
            assertNotNull(entries[i], main.findViewById(views[i]));
        }
    }

    @Test
    public void backShowsThePreviousScreenWhoseEntryOpensItAgainAndKeepsTheFirst() {
        Main main = openMain("menuVehicle");
        // Android's back pops the fragment back stack first (Robolectric's only finishes).
        assertTrue(main.getFragmentManager().popBackStackImmediate());
        // The errors screen is the first one shown, so back returns to it.
        assertNotNull(main.findViewById(R.id.llErrors));
        host.tap("menuVehicle");
        assertNotNull(main.findViewById(R.id.llVehicleInfo));
        assertTrue(main.getFragmentManager().popBackStackImmediate());
        // The first screen is not on the back stack, so a second pop finds nothing.
        assertFalse(main.getFragmentManager().popBackStackImmediate());
        assertNotNull(main.findViewById(R.id.llErrors));
    }

    private void status(int id, String message, int connectionType) {
        // The action is the package name. id, message and connectionType are the extras the header
        // reads.
        host.app.sendBroadcast(new Intent(host.app.getPackageName()).putExtra("id", id)
                .putExtra("message", message).putExtra("connectionType", connectionType));
        host.settle();
    }

    private int alpha() {
        ImageView icon = host.activity.findViewById(R.id.ivStatus);
        // The top byte of the filter colour is its alpha: 255 for connected and 170 for a status
        // such as Bluetooth disabled.
        return ((PorterDuffColorFilter) icon.getColorFilter()).getColor() >>> 24;
    }

    private long shortcuts() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
    }

    @Test
    public void headerShowsStatusBroadcastsAndKeepsThemAndTheServiceOnRotation() {
        Main main = openMain();
        // The service's own broadcasts stop, so that only these reach the header.
        host.stopService();
        assertEquals(1, shortcuts());

        status(R.string.messageConnected, "Connected to ELM327 v1.5", 1);
        assertEquals("Connected to ELM327 v1.5", text(R.id.tvStatus));
        assertEquals(R.drawable.ic_device_wifi, icon(R.id.ivStatus));
        assertEquals(255, alpha());

        // With a null message, the header shows the string of the id instead.
        status(R.string.messageBluetoothDisabled, null, 2);
        assertEquals(host.app.getString(R.string.messageBluetoothDisabled), text(R.id.tvStatus));
        assertEquals(R.drawable.ic_device_bluetooth, icon(R.id.ivStatus));
        assertEquals(170, alpha());

        Object service = main.service;
        assertNotNull(service);
        host.controller.recreate();
        host.activity = host.controller.get();
        host.settle();
        assertEquals(host.app.getString(R.string.messageBluetoothDisabled), text(R.id.tvStatus));
        // assertSame checks that the recreated activity holds the very same service object, not a
        // new binding's.
        assertSame(service, ((Main) host.activity).service);

        // Back from the background after the rotation, the service is started again, not only
        // bound (Robolectric lists both as started).
        host.controller.pause().stop();
        host.settle();
        host.controller.restart().resume();
        int intents = 0;
        while (shadowOf(host.app).getNextStartedService() != null) intents++;
        assertEquals(2, intents);

        host.close();
        host = new Host();
        openMain();
        // The count stays at one after a fresh launch, so the shortcut is not installed twice.
        assertEquals(1, shortcuts());
    }
}
