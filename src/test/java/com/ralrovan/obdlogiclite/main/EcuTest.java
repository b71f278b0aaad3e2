package com.ralrovan.obdlogiclite.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EcuTest {
    private static final String VIN = "314847434d383236333341303034333532";

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void canLinesAreGroupedByEcuAndFramesJoined() {
        // 11-bit: a VIN in a first and two consecutive frames, beside another ECU's single frame.
        assertEquals(map("7E8", "490201" + VIN, "7E9", "410d3c"), Ecu.getLines(new String[]{"7e81014490201314847",
                "7e903410d3c", "7e821434d3832363333", "7e82241303034333532"}, false));
        // 29-bit: the source byte names the ECU.
        assertEquals(map("10", "410d3c"), Ecu.getLines(new String[]{"18daf11003410d3c"}, false));
        // 7F 78 (response pending) is not the answer; the one after it is.
        assertEquals(map("7E8", "43010133"), Ecu.getLines(new String[]{"7e8037f0378", "7e80443010133"}, true));
    }

    @Test
    public void j1850LinesWithAndWithoutFrameOrder() {
        // Mode 09 frames carry their number (from 01) and are joined in its order; the checksum goes.
        assertEquals(map("10", "4902000000" + VIN), Ecu.getLines(new String[]{"486b104902024847434daa",
                "486b1049020100000031aa", "486b1049020534333532aa", "486b1049020338323633aa", "486b1049020433413030aa"}, false));
        // Mode 03 frames have no number: a count is put in front of the codes.
        assertEquals(map("10", "4301" + "013301710300" + "042000000000"),
                Ecu.getLines(new String[]{"486b1043013301710300cc", "486b1043042000000000cc"}, true));
        // A final 7F answer stays; a 7F 78 is passed over.
        assertEquals(map("28", "7f0312cc"), Ecu.getLines(new String[]{"486b287f0378cc", "486b287f0312cc"}, true));
    }

    @Test
    public void ecuDescriptionsByHeaderAndAddress() {
        assertEquals("Engine control module\nAddress $7E8", Ecu.getEcuDescription("7E8"));
        assertEquals("ECU\nAddress $7EF", Ecu.getEcuDescription("7EF"));
        assertEquals("Transmission control module\nAddress $18", Ecu.getEcuDescription("18"));
        assertEquals("AC to AC converter\nAddress $C9", Ecu.getEcuDescription("c9"));
        assertEquals("ECU\nAddress $F1", Ecu.getEcuDescription("f1"));
        assertEquals("", Ecu.getEcuDescription(""));
        assertEquals("abcd", Ecu.getEcuDescription("abcd"));
    }
}
