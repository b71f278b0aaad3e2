/*
 * Checks that clicking a settings radio button saves its choice at once and that the choices show
 * checked when the screen is opened again. It also checks that the chosen connection type is
 * broadcast in the connectionType extra.
 */
package com.ralrovan.obdlogiclite.settings;

import android.content.Intent;
import android.widget.RadioButton;

import com.ralrovan.obdlogiclite.HostTest;
import com.ralrovan.obdlogiclite.R;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends HostTest {
    /**
     * One button from each group. Their saved values are 1 for Wi-Fi, true for debug mode, and 2
     * for both Fahrenheit and miles.
     */
    private final int[] choices = {R.id.rbWiFi, R.id.rbDebugModeEnable, R.id.rbFahrenheit, R.id.rbMiles};

    @Test
    public void choicesAreSavedShownOnReopeningAndTheConnectionTypeReachesTheService() {
        openMain("menuSettings");
        for (int id : choices) host.activity.findViewById(id).performClick();
        assertEquals(1, preferences().getInt("connectionType", 0));
        assertTrue(preferences().getBoolean("debugMode", false));
        assertEquals(2, preferences().getInt("temperatureUnit", 0));
        assertEquals(2, preferences().getInt("speedUnit", 0));

        host.tap("menuAbout");
        host.tap("menuSettings");
        for (int id : choices) assertTrue(((RadioButton) host.activity.findViewById(id)).isChecked());

        host.run(3500);
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // Only the latest broadcast is checked, and it must carry the Wi-Fi value 1.
        assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("connectionType", 0));

        // Paused without being stopped, as under a dialog, it saves changes once resumed.
        host.controller.pause();
        host.settle();
        host.controller.resume();
        host.activity.findViewById(R.id.rbBluetooth).performClick();
        // Bluetooth is saved as 2, which shows the resumed screen saves again.
        assertEquals(2, preferences().getInt("connectionType", 0));
    }
}
