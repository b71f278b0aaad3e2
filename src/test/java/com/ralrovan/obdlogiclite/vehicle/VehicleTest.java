package com.ralrovan.obdlogiclite.vehicle;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VehicleTest extends HostTest {

    @Test
    public void readShowsVinCalibrationIdsAndCvns() throws Exception {
        adapter();
        openConnected("menuVehicle");
        assertEquals("VIN | 1HGCM82633A004352\n"
                + "Calibration IDs | Engine control module\nAddress $7E8\nID: JMB*36761500, CALID2ABCDEFGH\n"
                + "Calibration verification numbers | Engine control module\nAddress $7E8\n02 17 91 BC 82 16 E0 62 BE\n\n\n", read(R.id.llVehicleInfo));
    }

    @Test
    public void readShowsItsMessages() throws Exception {
        adapter("vin=", "calid=", "refuse.0906=22");
        openConnected("menuVehicle");
        assertEquals("VIN | No VIN\nCalibration IDs | No calibration ID\n"
                + "Calibration verification numbers | Conditions not correct for the request\n", read(R.id.llVehicleInfo));
        vehicle.setProperty("ignition", "off");
        String off = " | No answer from the vehicle: is the ignition on?\n";
        assertEquals("VIN" + off + "Calibration IDs" + off + "Calibration verification numbers" + off, read(R.id.llVehicleInfo));
    }
}
