/*
 * Turns a change of checked radio button on the settings screen into a stored preference. The
 * group that fired is matched by identity against the groups held in Views, the checked button id
 * is mapped to a code, and the code is written with apply(). Only the connection type is also
 * pushed to the service, and only when Main has one.
 */
package com.ralrovan.obdlogiclite.settings;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

import com.ralrovan.obdlogiclite.main.Main;
import com.ralrovan.obdlogiclite.main.Preferences;

class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {

    private final SharedPreferences preferences;
    private final Views views;
    private final Main main;

    RadioGroupListener(Main main, Views viewsHolder) {
        preferences = main.preferences;
        views = viewsHolder;
        this.main = main;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == views.rgConnectionType) {
            // Any id other than the Wi-Fi button, the Bluetooth one included, stores 2.
            // Views.setValuesToViews reads the same 1/2 codes back, so the two mappings must
            // change together.
            int connectionType = (checkedId == views.rbWiFi.getId()) ? 1 : 2;
            preferences.edit().putInt(Preferences.CONNECTION_TYPE, connectionType).apply();
            // With no service, the new type is only saved in preferences; nothing here pushes it
            // later.
            if (main.service != null) {
                main.service.setConnectionType(connectionType);
            }
        } else if (group == views.rgDebugMode) {
            boolean debugMode = (checkedId == views.rbDebugModeEnable.getId());
            preferences.edit().putBoolean(Preferences.DEBUG_MODE, debugMode).apply();
        } else if (group == views.rgTemperatureUnits) {
            int temperatureUnit = (checkedId == views.rbCelsius.getId()) ? 1 : 2;
            preferences.edit().putInt(Preferences.TEMPERATURE_UNIT, temperatureUnit).apply();
        } else if (group == views.rgSpeedUnits) {
            int speedUnit = (checkedId == views.rbKmh.getId()) ? 1 : 2;
            preferences.edit().putInt(Preferences.SPEED_UNIT, speedUnit).apply();
        }
    }
}
