/*
 * Shows live vehicle readings by polling the adapter once per second. onStart builds a Panel bound
 * to the activity's views and a fresh Sensors set with every gauge enabled, then schedules
 * GetVehicleInfo on a thread pool that onStop cancels. On each tick, if the service exists and is
 * not busy, it sends one command per still-enabled sensor in a fixed order. Each reply is parsed
 * with Values into Panel's fields on the worker thread, then a Runnable is posted to copy them
 * into text views on the UI thread. A sensor that answers "nodata" stays disabled until the next
 * onStart.
 */
package com.ralrovan.obdlogiclite.dashboard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Dashboard extends Fragment {

    private Main main;
    private Panel panel;
    private Sensors sensors;

    private ScheduledThreadPoolExecutor exec;
    private ScheduledFuture<?> updateDashboard;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.main = (Main) getActivity();
        this.panel = new Panel(main);
        this.sensors = new Sensors();
        this.panel.setAllValuesToDefault();
        this.exec = new ScheduledThreadPoolExecutor(3);
        // The first run starts at once, then every second; at a fixed rate, a run that overruns
        // delays the next one instead of overlapping it.
        this.updateDashboard = exec.scheduleAtFixedRate(new GetVehicleInfo(), 0, 1, TimeUnit.SECONDS);

        // Google Analytics
        Tracker t = ((App)getActivity().getApplication()).getDefaultTracker();
        t.setScreenName("Dashboard");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();

        if (updateDashboard != null) {
            // true interrupts a run in progress; the pool is shut down so no more ticks start, and
            // a later onStart builds a new one.
            updateDashboard.cancel(true);
            updateDashboard = null;
            exec.shutdown();
            exec = null;
        }
    }

    public class GetVehicleInfo implements Runnable {

        /**
         * Last reply from write; the checks below and the Values patterns only match lowercase
         * text without spaces, such as "nodata" or "410d32".
         */
        String answer;
        /**
         * String resource id of the latest status message; 0 means none has been set yet, which
         * UpdateUiInMainThread skips.
         */
        private int message;

        @Override
        public void run() {
            try {
                // A tick that finds the service missing or busy does nothing and waits for the
                // next one.
                if (main.service != null && !main.service.isBusy()) {
                    /**** Voltage ****/
                    if (sensors.getSensor(Sensors.SENSOR_VOLTAGE)) {
                    // A failed write ends the whole tick, so the remaining sensors are not polled
                    // until the next second; the same holds for every write below.
                    if (write("atrv")) { return; }
                      if (answer.startsWith("nodata")) {
                        sensors.setSensor(Sensors.SENSOR_VOLTAGE);
                        panel.volts = -1;
                      } else {
                        panel.volts = Values.getVoltage(answer);
                      }
                      updateUi(Sensors.SENSOR_VOLTAGE);
                    }

                    /**** Speedometer ****/
                    if (sensors.getSensor(Sensors.SENSOR_SPEEDOMETER)) {
                        if (write("010d")) { return; }
                        // A reply starting with "unable" shows the ignition-off message and ends
                        // the tick without updating the speed or polling the rest.
                        if (answer.startsWith("unable")) {
                            showMessage(R.string.messageIgnitionOff);
                            return;
                        } else if (answer.startsWith("nodata")) {
                            // The sensor is disabled before -1 is posted, so the gauge shows the
                            // empty text once and this command is not sent again until the next
                            // onStart.
                            sensors.setSensor(Sensors.SENSOR_SPEEDOMETER);
                            panel.speed = -1;
                        } else {
                            panel.speed = Values.getSpeed(answer);
                            // Every good speed reading posts the receiving-data message again; it
                            // is only redrawn when it differs from what Panel already shows.
                            showMessage(R.string.messageReceivingData);
                        }
                        updateUi(Sensors.SENSOR_SPEEDOMETER);
                    }

                    /**** Tachometer ****/
                    if (sensors.getSensor(Sensors.SENSOR_TACHOMETER)) {
                        if (write("010c")) { return; }
                        if (answer.startsWith("nodata")) {
                            sensors.setSensor(Sensors.SENSOR_TACHOMETER);
                            panel.rpm = -1;
                        } else {
                            panel.rpm = Values.getRpm(answer);
                        }
                        updateUi(Sensors.SENSOR_TACHOMETER);
                    }

                    /**** Temperature ****/
                    if (sensors.getSensor(Sensors.SENSOR_ENGINE_TEMP)) {
                        if (write("0105")) { return; }
                        if (answer.startsWith("nodata")) {
                            sensors.setSensor(Sensors.SENSOR_ENGINE_TEMP);
                            panel.temp = -1;
                        } else {
                            panel.temp = Values.getEngineTemp(answer);
                        }
                        updateUi(Sensors.SENSOR_ENGINE_TEMP);
                    }

                    /**** Throttle Position ****/
                    if (sensors.getSensor(Sensors.SENSOR_THROTTLE_POSITION)) {
                        if (write("0111")) { return; }
                        if (answer.startsWith("nodata")) {
                            sensors.setSensor(Sensors.SENSOR_THROTTLE_POSITION);
                            panel.throttle = -1;
                        } else {
                            panel.throttle = Values.getThrottlePosition(answer);
                        }
                        updateUi(Sensors.SENSOR_THROTTLE_POSITION);
                    }

                    /**** Fuel Level ****/
                    if (sensors.getSensor(Sensors.SENSOR_FUEL_LEVEL)) {
                        if (write("012f")) { return; }
                        if (answer.startsWith("nodata")) {
                            sensors.setSensor(Sensors.SENSOR_FUEL_LEVEL);
                            panel.fuel = -1;
                        } else {
                            panel.fuel = Values.getFuelLevel(answer);
                        }
                        updateUi(Sensors.SENSOR_FUEL_LEVEL);
                    }
                }
            } catch (Exception e) { App.e(e); }
        }

        // write to the socket, returns true on failure

        boolean write(String command) {
            // Returns true on failure so callers can write "if (write(...)) return;"; the answer
            // is cleared then so stale text is never parsed.
            if (main.service.writeToSocket(command)) {
                answer = main.service.getAnswer();
                return false;
            }
            answer = "";
            return true;
        }


        // set the message in log

        void showMessage(int id) {
            // Set before posting; the Runnable reads message when it runs on the UI thread, so it
            // shows whatever id is current at that moment.
            message = id;
            main.runOnUiThread(new UpdateUiInMainThread(-1));
        }


        // update the UI in main thread

        void updateUi(int sensor) {
            main.runOnUiThread(new UpdateUiInMainThread(sensor));
        }

        class UpdateUiInMainThread implements Runnable {

            private final int sensor;

            UpdateUiInMainThread(int sensor) {
                this.sensor = sensor;
            }

            @Override
            public void run() {
                if (sensor != -1) panel.setValues(sensor);
                // A sensor of -1 means a message-only update. The log is rewritten only for a real
                // id (above 0) that differs from the one shown, and setLog records it in
                // panel.message.
                if (panel.message != message && message > 0) panel.setLog(message);
            }
        }
    }
}
