package com.ralrovan.obdlogiclite.dashboard;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class DashboardTest extends HostTest {

    @Test
    public void showsTheAdaptersValuesInTheChosenUnits() throws Exception {
        adapter();
        useWifi();
        // Unit 2 for speed and temperature gives miles per hour and degrees Fahrenheit, as the
        // expected texts show.
        preferences().edit().putInt("speedUnit", 2).putInt("temperatureUnit", 2).commit();
        openMain("menuDashboard");
        // Waits for the fuel gauge, then reads all six gauges together.
        until(() -> text(R.id.tvFuelLevel).equals("80%"));
        int[] gauges = {R.id.tvSpeedometer, R.id.tvTachometer, R.id.tvEngineTemp, R.id.tvVoltage, R.id.tvThrottle, R.id.tvFuelLevel};
        String[] shown = {"37 mph", "1726 rpm", "194 °F", "12.6 V", "50%", "80%"};
        for (int i = 0; i < gauges.length; i++) assertEquals(shown[i], text(gauges[i]));
        assertEquals(host.app.getString(R.string.messageReceivingData), text(R.id.tvLog));

        // Paused without being stopped, as under a dialog, it goes on when it resumes.
        host.controller.pause();
        host.settle();
        host.controller.resume();
        vehicle.setProperty("speed", "100");
        until(() -> text(R.id.tvSpeedometer).equals("62 mph"));
        assertEquals("62 mph", text(R.id.tvSpeedometer));
    }

    @Test
    public void noDataTurnsAGaugeOffAndIgnitionOffShowsItsMessage() throws Exception {
        adapter("fuel=", "voltage=");
        useWifi();
        openMain("menuDashboard");
        until(() -> text(R.id.tvSpeedometer).equals("60 km/h"));
        host.run(2000);
        assertEquals("60 km/h", text(R.id.tvSpeedometer));
        assertEquals("90 °C", text(R.id.tvEngineTemp));
        String noData = host.app.getString(R.string.valueNoData);
        assertEquals(noData, text(R.id.tvFuelLevel));
        assertEquals(noData, text(R.id.tvVoltage));
        // Each missing value is asked for exactly once, even after two more seconds of running, so
        // a no-data gauge stops polling.
        assertEquals(1, Collections.frequency(adapter.received, "012f"));
        assertEquals(1, Collections.frequency(adapter.received, "atrv"));

        vehicle.setProperty("ignition", "off");
        until(() -> text(R.id.tvLog).equals(host.app.getString(R.string.messageIgnitionOff)));
        assertEquals(host.app.getString(R.string.messageIgnitionOff), text(R.id.tvLog));
    }
}
