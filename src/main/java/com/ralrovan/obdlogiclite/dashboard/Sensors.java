/*
 * Keeps one on/off flag per dashboard gauge, indexed by the SENSOR_ constants 0 to 5, all on at
 * construction. setSensor can only switch a flag off, so a disabled gauge stays off for the life
 * of the instance.
 */
package com.ralrovan.obdlogiclite.dashboard;

import java.util.Arrays;

class Sensors {

    static final int SENSOR_SPEEDOMETER = 0;
    static final int SENSOR_TACHOMETER = 1;
    static final int SENSOR_ENGINE_TEMP = 2;
    static final int SENSOR_VOLTAGE = 3;
    static final int SENSOR_THROTTLE_POSITION = 4;
    static final int SENSOR_FUEL_LEVEL = 5;

    private final boolean[] sensors = new boolean[6];


    Sensors() {
        Arrays.fill(sensors, true);
    }


    // check whether the sensor is still enabled for collecting data

    boolean getSensor(int id) {
        return sensors[id];
    }


    // disable sensor

    void setSensor(int id) {
        sensors[id] = false;
    }
}
