/*
 * Holds the settings screen's radio groups and buttons, looked up once through Main, and moves
 * values between them and SharedPreferences. setValuesToViews checks the button that matches each
 * stored code. setListeners attaches one shared RadioGroupListener to all four groups, and
 * disableListeners detaches it. The listener compares groups and button ids against the
 * package-private fields here.
 */
package com.ralrovan.obdlogiclite.settings;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;
import com.ralrovan.obdlogiclite.main.Preferences;

class Views {

    final RadioGroup rgConnectionType;
    final RadioGroup rgDebugMode;
    final RadioGroup rgTemperatureUnits;
    final RadioGroup rgSpeedUnits;

    private final SharedPreferences preferences;
    private final RadioButton rbBluetooth;
    /**
     * Package-private buttons are the ones RadioGroupListener compares checked ids against; the
     * private ones are only checked from preferences in setValuesToViews.
     */
    final RadioButton rbWiFi;
    final RadioButton rbDebugModeEnable;
    private final RadioButton rbDebugModeDisable;
    final RadioButton rbCelsius;
    private final RadioButton rbFahrenheit;
    final RadioButton rbKmh;
    private final RadioButton rbMiles;
    private final Main main;

    /**
     * Every lookup goes through the activity, so the settings layout must already be in Main's
     * view tree. A missing id leaves its field null, and setListeners or disableListeners then
     * throw, which their catch passes to App.e.
     */
    Views(Main main) {

        this.main = main;
        preferences = main.preferences;

        // Radio groups
        rgConnectionType = (RadioGroup) v(R.id.rgConnectionType);
        rgDebugMode = (RadioGroup) v(R.id.rgDebugMode);
        rgTemperatureUnits = (RadioGroup) v(R.id.rgTemperatureUnits);
        rgSpeedUnits = (RadioGroup) v(R.id.rgSpeedUnits);

        // Radio buttons
        rbBluetooth = (RadioButton) v(R.id.rbBluetooth);
        rbWiFi = (RadioButton) v(R.id.rbWiFi);
        rbDebugModeEnable = (RadioButton) v(R.id.rbDebugModeEnable);
        rbDebugModeDisable = (RadioButton) v(R.id.rbDebugModeDisable);
        rbCelsius = (RadioButton) v(R.id.rbCelsius);
        rbFahrenheit = (RadioButton) v(R.id.rbFahrenheit);
        rbKmh = (RadioButton) v(R.id.rbKmh);
        rbMiles = (RadioButton) v(R.id.rbMiles);
    }

    private View v(int id) {
        return main.findViewById(id);
    }

    void setListeners() {
        try {
            // A single instance serves all four groups; onCheckedChanged tells them apart by the
            // group it receives.
            RadioGroupListener radioGroupListener = new RadioGroupListener(main, this);

            // Radio groups
            rgConnectionType.setOnCheckedChangeListener(radioGroupListener);
            rgDebugMode.setOnCheckedChangeListener(radioGroupListener);
            rgTemperatureUnits.setOnCheckedChangeListener(radioGroupListener);
            rgSpeedUnits.setOnCheckedChangeListener(radioGroupListener);
        } catch (Exception e) {
            App.e(e);
        }
    }

    void disableListeners() {
        try {
            // Radio groups
            rgConnectionType.setOnCheckedChangeListener(null);
            rgDebugMode.setOnCheckedChangeListener(null);
            rgTemperatureUnits.setOnCheckedChangeListener(null);
            rgSpeedUnits.setOnCheckedChangeListener(null);
        } catch (Exception e) {
            App.e(e);
        }
    }

    /**
     * A missing key falls back to Bluetooth (2), debug off, Celsius (1) and km/h (1). Any stored
     * code other than 1 selects the second button, so a stored 3 shows Bluetooth, Fahrenheit or
     * miles. One setChecked per group is enough because the group unchecks its other button.
     */
    void setValuesToViews() {

        // Set connection type
        int connectionType = preferences.getInt(Preferences.CONNECTION_TYPE, 2);
        (connectionType == 1 ? rbWiFi : rbBluetooth).setChecked(true);

        // Set debug mode
        boolean debugMode = preferences.getBoolean(Preferences.DEBUG_MODE, false);
        (debugMode ? rbDebugModeEnable : rbDebugModeDisable).setChecked(true);

        // Set temperature unit
        int temperatureUnit = preferences.getInt(Preferences.TEMPERATURE_UNIT, 1);
        (temperatureUnit == 1 ? rbCelsius : rbFahrenheit).setChecked(true);

        // Set speed unit
        int speedUnit = preferences.getInt(Preferences.SPEED_UNIT, 1);
        (speedUnit == 1 ? rbKmh : rbMiles).setChecked(true);
    }
}
