/*
 * Holds the latest gauge values and writes them into the activity's text views. Values stay in the
 * units Values produces and are converted only when shown, using unit preferences read once in the
 * constructor, so a changed setting applies only to a new Panel. -1 in any value field marks no
 * data and shows the valueNoData text.
 */
package com.ralrovan.obdlogiclite.dashboard;

import android.view.View;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;
import com.ralrovan.obdlogiclite.main.Preferences;

class Panel {

  /**
   * Written by the polling thread and read by setValues on the UI thread; message mirrors the
   * resource id last shown in the log.
   */
  int speed, rpm, temp, throttle, fuel, message;
  float volts;

  private final Main main;
  private final TextView
    speedometer,
    tachometer,
    engineTemp,
    voltage,
    throttlePosition,
    fuelLevel,
    log;

  private final String
    empty,
    speedUnit,
    temperatureUnit;

  private final int
          speedPreference,
          temperaturePreference;


  Panel(Main main) {

    this.main = main;

    speed = 0;
    rpm = 0;
    temp = 0;
    throttle = 0;
    fuel = 0;
    message = 0;

    // panel
    this.speedometer = (TextView)v(R.id.tvSpeedometer);
    this.tachometer = (TextView)v(R.id.tvTachometer);
    this.engineTemp = (TextView)v(R.id.tvEngineTemp);
    this.voltage = (TextView) v(R.id.tvVoltage);
    this.throttlePosition = (TextView)v(R.id.tvThrottle);
    this.fuelLevel = (TextView)v(R.id.tvFuelLevel);

    // log
    this.log = (TextView)v(R.id.tvLog);

    // constants
    this.empty = main.getString(R.string.valueNoData);

    // get measurement units from application settings
    if (main.preferences.getInt(Preferences.SPEED_UNIT, 1) == 1) speedUnit = main.getString(R.string.tvUnitsKmh);
      else speedUnit = main.getString(R.string.tvUnitsMph);
    if (main.preferences.getInt(Preferences.TEMPERATURE_UNIT, 1) == 1) temperatureUnit = main.getString(R.string.tvUnitsC);
      else temperatureUnit = main.getString(R.string.tvUnitsF);

    // user's preferences from application settings
    speedPreference = main.preferences.getInt(Preferences.SPEED_UNIT, 1);
    temperaturePreference = main.preferences.getInt(Preferences.TEMPERATURE_UNIT, 1);

  }

  // Setters for Panel

  void setValues(int id) {
    try {
      if (id == Sensors.SENSOR_SPEEDOMETER) {
          int displayValue;
          if (speedPreference == 1) {
              displayValue = speed; // km/h
          } else {
              // For example 100 becomes (int)62.1 = 62 mph, since the cast truncates.
              displayValue = (int)(speed * 0.621); // mph
          }
        speedometer.setText(speed == -1 ? empty : App.f("%d %s", displayValue, speedUnit));
      } else if (id == Sensors.SENSOR_TACHOMETER) {
        tachometer.setText(rpm == -1 ? empty : App.f("%d rpm", rpm));
      } else if (id == Sensors.SENSOR_ENGINE_TEMP) {
          int displayValue;
          if (temperaturePreference == 1) {
              displayValue = temp; // Celsius
          } else {
              // For example 90 becomes 90 × 1.8 + 32 = 194 °F; the -1 check below tests the stored
              // value, before conversion.
              displayValue = (int)(temp * 1.8 + 32); // Fahrenheit
          }
        engineTemp.setText(temp == -1 ? empty : App.f("%d %s", displayValue, temperatureUnit));
      } else if (id == Sensors.SENSOR_VOLTAGE) {
          voltage.setText(volts == -1 ? empty : App.f("%.1f V", volts));
      } else if (id == Sensors.SENSOR_THROTTLE_POSITION) {
        throttlePosition.setText(throttle == -1 ? empty : App.f("%d%%", throttle));
      } else if (id == Sensors.SENSOR_FUEL_LEVEL) {
        fuelLevel.setText(fuel == -1 ? empty : App.f("%d%%", fuel));
      }
    } catch(Exception e) {App.e(e);}
  }


  // Set default values for all gauges

  void setAllValuesToDefault() {
    try {
      speedometer.setText(empty);
      tachometer.setText(empty);
      engineTemp.setText(empty);
      voltage.setText(empty);
      throttlePosition.setText(empty);
      fuelLevel.setText(empty);
    } catch (Exception e) { App.e(e); }
  }


  // Set log messages

  void setLog(int id) {
    try {
      // Also assigns message so Dashboard can skip posting the same id again.
      log.setText(main.getString(message=id));
    } catch(Exception e) {App.e(e);}
  }


    // Get View by its ID

    private View v(int id) {
        return main.findViewById(id);
    }

}
