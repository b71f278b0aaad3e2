package com.ralrovan.obdlogiclite.host;

import android.content.Intent;

import com.ralrovan.stubs.Elm327;
import com.ralrovan.stubs.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric from its launcher activity and prints the screen, then performs
 * the taps of -Dtaps (comma-separated), printing the screen after each. The ELM327 stand-in
 * answers from stubs/elm327/vehicle.properties, over Wi-Fi and over a paired Bluetooth device;
 * the servers stand-in serves stubs/servers/codes.json and takes the reports. The analytics hits
 * and what the servers received are printed at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        try {
            new Elm327(Elm327.load("stubs/elm327/vehicle.properties")).listen(35000);
        } catch (BindException e) {
            System.out.println("(an adapter stand-in already listens on 35000)");
        }
        File log = new File("target/stubs/servers.log");
        Process servers = null;
        try {
            servers = Servers.start("stubs/servers/codes.json", log);
        } catch (IOException e) {
            System.out.println("(the servers stand-in did not start: ports 80 and 443 need root and must be free)");
        }
        try {
            Host host = new Host();
            host.giveWifi();
            host.giveBluetooth("OBDII");
            host.launch();
            host.run(3000);
            System.out.println(host.screen());
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.trim().isEmpty()) continue;
                System.out.println("> tap " + tap.trim());
                host.tap(tap.trim());
                host.run(3000);
                System.out.println(host.screen());
                Intent started;
                while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
                    System.out.println("(started elsewhere: " + started + " " + started.getExtras() + ")\n");
                }
            }
            System.out.println("--- analytics hits ---");
            for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Analytics")) System.out.println(hit.msg);
            if (servers != null) {
                System.out.println("--- servers stand-in ---\n" + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
        } finally {
            // A failed tap ends the run too; the servers stand-in is not left on its ports.
            if (servers != null) servers.destroy();
        }
    }
}
