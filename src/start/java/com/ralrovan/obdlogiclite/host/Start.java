package com.ralrovan.obdlogiclite.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in Robolectric from its launcher activity and prints the screen, then performs
 * the taps of -Dtaps (comma-separated), printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        Host host = new Host();
        host.giveWifi();
        host.launch();
        host.run(3000);
        System.out.println(host.screen());
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            System.out.println("> tap " + tap.trim());
            host.tap(tap.trim());
            host.run(3000);
            System.out.println(host.screen());
        }
    }
}
