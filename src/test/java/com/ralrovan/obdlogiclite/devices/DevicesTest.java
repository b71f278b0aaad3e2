/*
 * Drives the devices screen through the host harness. Adapter rows are written straight into the
 * devices table, and the test expects each to appear in the list with a Wi-Fi or Bluetooth icon
 * chosen by its connection value. The clear icon removes a row only after the dialog's OK, and an
 * empty table shows the no-devices message in place of rows. The tests also check that deleting
 * still works after the activity is recreated. They check that visiting the screens that talk to
 * the adapter leaves no new pool worker thread alive.
 */
package com.ralrovan.obdlogiclite.devices;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;

import org.junit.Test;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DevicesTest extends HostTest {

    @Test
    public void listsSavedAdaptersAndDeletesOneAfterAskingThenShowsTheEmptyView() {
        SQLiteDatabase db = new DBHelper(host.app).getWritableDatabase();
        db.execSQL("insert into devices (connection, name, description, address, port) values (1, 'ELM327 v1.5', 'Wi-Fi box', 'localhost', 35000)");
        db.execSQL("insert into devices (connection, name, description, address, port) values (2, 'OBDII', 'BT dongle', '00:11:22:33:44:00', 0)");
        db.close();
        openMain("menuDevices");
        LinearLayout list = host.activity.findViewById(R.id.llDevices);
        until(() -> list.getChildCount() == 2);
        assertEquals(2, list.getChildCount());
        assertEquals("BT dongle", ((TextView) list.getChildAt(1).findViewById(R.id.tvDeviceDescription)).getText());
        int[] icons = {R.drawable.ic_device_wifi, R.drawable.ic_device_bluetooth};
        for (int i = 0; i < 2; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.ivConnectionType);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        list.getChildAt(0).findViewById(R.id.ivClear).performClick();
        // After settling, the row is still there: the click alone only opens the confirmation
        // dialog.
        host.settle();
        assertEquals(2, list.getChildCount());
        host.tap("OK");
        until(() -> list.getChildCount() == 1);
        assertEquals("OBDII", ((TextView) list.getChildAt(0).findViewById(R.id.tvDeviceName)).getText());

        list.getChildAt(0).findViewById(R.id.ivClear).performClick();
        host.tap("OK");
        // Once the table is empty, the list's only child is a plain TextView holding the message,
        // which is how the wait tells it from a device row.
        until(() -> list.getChildAt(0) instanceof TextView);
        assertEquals(1, list.getChildCount());
        assertNull(list.getChildAt(0).findViewById(R.id.tvDeviceName));
        assertEquals(host.app.getString(R.string.messageNoDevices), ((TextView) list.getChildAt(0)).getText());
    }

    @Test
    public void deleteAsksOnTheListRestoredAfterRotation() {
        SQLiteDatabase db = new DBHelper(host.app).getWritableDatabase();
        db.execSQL("insert into devices (connection, name, description, address, port) values (1, 'ELM327 v1.5', 'Wi-Fi box', 'localhost', 35000)");
        db.close();
        openMain("menuDevices");
        // recreate builds a new activity, so the reference is replaced before any view is looked
        // up. The wait below also requires the clear icon, so the click lands on the restored row.
        host.controller.recreate();
        host.activity = host.controller.get();
        LinearLayout list = host.activity.findViewById(R.id.llDevices);
        until(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.ivClear) != null);
        list.getChildAt(0).findViewById(R.id.ivClear).performClick();
        host.tap("OK");
        until(() -> list.getChildAt(0) instanceof TextView);
        assertEquals(host.app.getString(R.string.messageNoDevices), ((TextView) list.getChildAt(0)).getText());
    }

    private boolean noWorkerLeft(Set<Thread> before) {
        // A thread counts as left behind only if it was absent from the snapshot and its name
        // starts with pool-, the prefix of default executor threads.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-"));
    }

    @Test
    public void screensLeaveNoWorkerThreadBehind() throws Exception {
        adapter();
        openConnected();
        // The snapshot is taken after connecting, so threads started by the connection itself are
        // not counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        read(R.id.llErrors);
        host.tap("menuVehicle");
        read(R.id.llVehicleInfo);
        host.tap("menuDevices");
        until(() -> ((LinearLayout) host.activity.findViewById(R.id.llDevices)).getChildCount() == 1);
        host.tap("menuAbout");
        until(() -> noWorkerLeft(before));
        assertTrue(noWorkerLeft(before));
    }
}
