/*
 * Reads the vehicle info screen against the test adapter. It expects the VIN, calibration IDs and
 * CVNs, and the same text again after a pause without stop. It also checks the messages shown when
 * answers are empty or refused, the ignition is off, or writes fail.
 */
package com.ralrovan.obdlogiclite.vehicle;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.Main;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class VehicleTest extends HostTest {

    @Test
    public void readShowsVinCalibrationIdsAndCvns() throws Exception {
        adapter();
        openConnected("menuVehicle");
        String shown = "VIN | 1HGCM82633A004352\n"
                + "Calibration IDs | Engine control module\nAddress $7E8\nID: JMB*36761500, CALID2ABCDEFGH\n"
                + "Calibration verification numbers | Engine control module\nAddress $7E8\n02 17 91 BC 82 16 E0 62 BE\n\n\n";
        assertEquals(shown, read(R.id.llVehicleInfo));

        // Paused without being stopped, as under a dialog, it reads again once resumed.
        host.controller.pause();
        host.settle();
        host.controller.resume();
        // The second read waits until the service's tcpSocket is set again after the resume.
        until(() -> ReflectionHelpers.getField(((Main) host.activity).service, "tcpSocket") != null);
        assertEquals(shown, read(R.id.llVehicleInfo));
    }

    @Test
    public void readShowsItsMessages() throws Exception {
        // Empty VIN and calibration ID answers give No VIN and No calibration ID. Refusing 0906
        // with 22 gives Conditions not correct for the CVN row.
        adapter("vin=", "calid=", "refuse.0906=22");
        openConnected("menuVehicle");
        assertEquals("VIN | No VIN\nCalibration IDs | No calibration ID\n"
                + "Calibration verification numbers | Conditions not correct for the request\n", read(R.id.llVehicleInfo));
        vehicle.setProperty("ignition", "off");
        String off = " | No answer from the vehicle: is the ignition on?\n";
        assertEquals("VIN" + off + "Calibration IDs" + off + "Calibration verification numbers" + off, read(R.id.llVehicleInfo));

        // Writes fail after the 0902 request, so the VIN row keeps the ignition message while the
        // two later rows show a wrong answer.
        failWritesAfter("0902");
        String wrong = " | Wrong answer from the adapter\n";
        assertEquals("VIN" + off + "Calibration IDs" + wrong + "Calibration verification numbers" + wrong, read(R.id.llVehicleInfo));
    }
}
