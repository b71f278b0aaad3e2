/*
 * Checks the dashboard parsers on single hex answers. Each one reads its own PID whether or not a
 * header comes first, and gives -1 when that PID is missing. Voltage gives -1 for a long or empty
 * answer. The RPM case works as a sample: bytes 1A F8 make 6904, and a quarter of that is the
 * expected 1726.
 */
package com.ralrovan.obdlogiclite.dashboard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ValuesTest {

    @Test
    public void parsersReadTheirPidAndGiveMinusOneWithoutIt() {
        assertEquals(60, Values.getSpeed("7e803410d3c"));
        assertEquals(1726, Values.getRpm("7e804410c1af8"));
        assertEquals(50, Values.getEngineTemp("41055a"));
        assertEquals(50, Values.getThrottlePosition("411180"));
        assertEquals(100, Values.getFuelLevel("412fff"));
        assertEquals(-1, Values.getSpeed("nodata"));
        assertEquals(-1, Values.getRpm("410c1a"));
        assertEquals(-1, Values.getFuelLevel("4111ff"));
    }

    @Test
    public void voltageTakesOnlyShortAnswers() {
        assertEquals(12.4f, Values.getVoltage("12.4v"), 0.001);
        assertEquals(13.85f, Values.getVoltage("13.85v"), 0.001);
        // The seven-character 113.85v is refused, while the six-character 13.85v is read.
        assertEquals(-1f, Values.getVoltage("113.85v"), 0.001);
        assertEquals(-1f, Values.getVoltage(""), 0.001);
        assertEquals(-1f, Values.getVoltage("nodata"), 0.001);
    }
}
