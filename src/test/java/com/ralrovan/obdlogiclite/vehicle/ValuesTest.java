/*
 * Checks the vehicle parsers on raw answer lines: the VIN from five numbered J1850 frames, and
 * calibration IDs and CVNs grouped under their ECU. It also covers the message each gives for no
 * answer, an incomplete answer or a 7F refusal.
 */
package com.ralrovan.obdlogiclite.vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    @Test
    public void vinFromJ1850FramesAndItsMessages() {
        assertEquals("1HGCM82633A004352", Values.getVin(new String[]{"486b1049020100000031aa", "486b104902024847434daa",
                "486b1049020338323633aa", "486b1049020433413030aa", "486b1049020534333532aa"}));
        assertEquals("No VIN", Values.getVin(new String[]{"nodata"}));
        // This single frame holds only part of a VIN, so the result is No VIN.
        assertEquals("No VIN", Values.getVin(new String[]{"7e805490201314847"}));
        assertEquals("The request was rejected", Values.getVin(new String[]{"7e8037f0910"}));
    }

    @Test
    public void calibrationIdsAndCvnsByEcu() {
        // Bytes 41 42 00 43 show as AB, C: a zero byte starts a new ID after a comma.
        assertEquals("Engine control module\nAddress $7E8\nID: AB, C",
                Values.getCid(new String[]{"7e80749040141420043"}));
        assertEquals("Conditions not correct for the request", Values.getCid(new String[]{"7e8037f0922"}));
        // Zero bytes are left out, so 01 1A 00 FF 00 shows as 01 1A FF.
        assertEquals("Engine control module\nAddress $7E8\n01 1A FF\n\n", Values.getCvn(new String[]{"7e8074906011a00ff00"}));
        assertEquals("No CVN", Values.getCvn(new String[]{"nodata"}));
    }
}
