package com.ralrovan.obdlogiclite.connection;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.host.BridgedBluetoothDevice;
import com.ralrovan.obdlogiclite.host.Host;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends HostTest {

    /**
     * Waits up to ten seconds for the exact status, then closes the host so the service's timers
     * stop. On a timeout it returns the status actually shown, which the assertion then reports.
     */
    private String statusAfterStart(String expected) {
        openMain();
        until(() -> text(R.id.tvStatus).equals(expected));
        String status = text(R.id.tvStatus);
        host.close();
        return status;
    }

    private String devicesRows() {
        // Reads the table directly, leaving out the id, so rows compare by content; each row ends
        // with ';' and an empty table gives "".
        SQLiteDatabase db = new DBHelper(host.app).getReadableDatabase();
        Cursor c = db.rawQuery("select connection, name, description, address, port from devices", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(Arrays.asList(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4))).append(';');
        }
        c.close();
        db.close();
        return rows.toString();
    }


    @Test
    public void wifiConnectsToTheGatewayRunsTheInitAndStoresTheAdapter() throws Exception {
        adapter();
        useWifi();
        assertEquals("Connected to ELM327 v1.5", statusAfterStart("Connected to ELM327 v1.5"));
        assertEquals(R.drawable.ic_device_wifi, icon(R.id.ivStatus));
        assertEquals(Arrays.asList("atws", "ate0", "atl0", "at@1", "atsp0", "ath1"), adapter.received.subList(0, 6));
        assertEquals("[1, ELM327 v1.5, OBDII to RS232 Interpreter, localhost, 35000];", devicesRows());
    }

    @Test
    public void aSecondStartClosesTheLinkAndReplacesItsTaskAndReceiver() throws Exception {
        adapter();
        useWifi();
        openMain();
        until(() -> text(R.id.tvStatus).startsWith("Connected"));
        // Private fields read by reflection; renaming them in ConnectionService breaks this test.
        Socket link = ReflectionHelpers.getField(host.service.get(), "tcpSocket");
        Future<?> task = ReflectionHelpers.getField(host.service.get(), "updateConnection");
        // A second start, with id 2, must close the old socket, cancel the old task and leave
        // exactly one ConnectionReceiver registered.
        host.service.startCommand(0, 2);
        assertTrue(link.isClosed());
        assertTrue(task.isCancelled());
        assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof ConnectionService.ConnectionReceiver).count());
    }

    @Test
    public void wifiDisabledNoNetworkAndRefusedShowTheirMessages() {
        // No Wi-Fi is given here, so the first start sees Wi-Fi disabled.
        preferences().edit().putInt("connectionType", 1).commit();
        WifiManager wifi = host.app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        assertEquals(host.app.getString(R.string.messageWiFiDisabled), statusAfterStart(host.app.getString(R.string.messageWiFiDisabled)));
        wifi.setWifiEnabled(true);
        host = new Host();
        assertEquals(host.app.getString(R.string.messageNotConnected), statusAfterStart(host.app.getString(R.string.messageNotConnected)));
        host = new Host();
        host.giveWifi();
        assertEquals(host.app.getString(R.string.messageConnectionRefused), statusAfterStart(host.app.getString(R.string.messageConnectionRefused)));
    }

    @Test
    public void bluetoothTriesTheObdDeviceFirst() throws Exception {
        adapter();
        // tried is static and shared between tests, so it is cleared first.
        BridgedBluetoothDevice.tried.clear();
        // No connectionType is saved, so the service goes over Bluetooth.
        host.giveBluetooth("Phone", "My OBDII");
        assertEquals("Connected to ELM327 v1.5", statusAfterStart("Connected to ELM327 v1.5"));
        assertEquals(R.drawable.ic_device_bluetooth, icon(R.id.ivStatus));
        // Only the device named "My OBDII", whose address ends in 01, is asked for a socket; the
        // phone is skipped.
        assertEquals(Collections.singletonList("00:11:22:33:44:01"), BridgedBluetoothDevice.tried);
        // The Bluetooth row stores connection type 2 and port 0.
        assertEquals("[2, ELM327 v1.5, OBDII to RS232 Interpreter, 00:11:22:33:44:01, 0];", devicesRows());
    }

    @Test
    public void bluetoothDisabledAndNoPairedDevicesShowTheirMessages() {
        assertEquals(host.app.getString(R.string.messageBluetoothDisabled), statusAfterStart(host.app.getString(R.string.messageBluetoothDisabled)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host = new Host();
        // Bluetooth enabled but with no bonded devices gives its own message.
        assertEquals(host.app.getString(R.string.messageNoPairedDevices), statusAfterStart(host.app.getString(R.string.messageNoPairedDevices)));
    }

    private Object connect() {
        // Builds a ConnectionManager over the stored devices and tries one Wi-Fi connect; null
        // means the connect or the init failed.
        return new ConnectionManager(host.app, ObdDevices.getDevicesFromDb(host.app), 1).connectOverWiFi();
    }

    @Test
    public void initFailsOnAWrongAnswerAndAKnownAdapterIsNotStoredTwice() throws Exception {
        // A different adapter name in the answer makes the init fail.
        adapter("name=OBDLink MX");
        host.giveWifi();
        assertNull(connect());
        for (String description : new String[]{"UNABLE TO CONNECT", "NO DATA"}) {
            vehicle.setProperty("name", "ELM327 v2.1");
            vehicle.setProperty("description", description);
            assertNull(description, connect());
        }
        // Failed inits store no row.
        assertEquals("", devicesRows());
        vehicle.setProperty("description", "OBDII to RS232 Interpreter");
        assertNotNull(connect());
        // A second successful connect with the same adapter still leaves a single row.
        assertNotNull(connect());
        assertEquals("[1, ELM327 v2.1, OBDII to RS232 Interpreter, localhost, 35000];", devicesRows());
    }
}
