/*
 * Runs one vehicle-information read on a background thread. It clears the shown list, checks that
 * the service is connected and idle, then sends three requests and shows each decoded answer as an
 * item. write stores the reply in the answer field and checkAnswer consumes it right after, so
 * each write must be followed by its checkAnswer before the next write. Commands and raw replies
 * outside the VIN exchange collect in debugReport, which is sent when the run ends.
 */
package com.ralrovan.obdlogiclite.vehicle;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Ecu;
import com.ralrovan.obdlogiclite.main.Main;
import com.ralrovan.obdlogiclite.main.Preferences;

class Device implements Runnable {

    private final Main main;
    private String[] answer;
    private String debugReport;

    Device(Main main) {
        this.main = main;
        answer = new String[0];
        debugReport = "";
    }

    @Override
    public void run() {
        try {
            // Clear old answers
            Items.removeAllViews(main);

            // Either refusal adds one error item and returns; the finally block still turns the
            // refresh spinner off.
            if (main.service == null || main.service.isConnecting()) {
                Items.showMessage(main, R.string.messageError, R.string.messageNotConnected);
                return;
            }
            if (main.service.isBusy()) {
                Items.showMessage(main, R.string.messageError, R.string.messageDeviceIsBusy);
                return;
            }

            Items.setUpdateIconStatus(main, true);

            // Write VIN request
            write("0902");
            // The requests run in this order on the same thread, and an exception skips every
            // request after it.
            checkAnswer(R.string.vehicleVin);

            // Write CID request
            write("0904");
            checkAnswer(R.string.vehicleCid);

            // Write CVN request
            write("0906");
            checkAnswer(R.string.vehicleCvn);
        } catch (Exception e) {
            App.e(e);
        } finally {
            Items.setUpdateIconStatus(main, false);

            // Two command prefixes alone ("> 0904> 0906") make exactly 12 characters, so a report
            // is sent only once some reply text has been appended.
            if (debugReport.length() > 12) {
                App.sendReportToServer(debugReport, Preferences.TYPE_OBD_RESPONSE);
            }
        }
    }

    private void write(String cmd) {
        // Clearing first means a failed write leaves null, which checkAnswer reports as a wrong
        // answer instead of reusing the previous reply.
        answer = null;
        if (main.service.writeToSocket(cmd)) {
            answer = main.service.getRawAnswer();
            // The VIN command is kept out of debugReport, matching checkAnswer, which appends no
            // raw text for the VIN.
            if (!cmd.equals("0902")) {
                debugReport = App.f("%s> %s", debugReport, cmd);
            }
        }
    }

    private void checkAnswer(int dataType) {
        String data = "";
        // Null, empty or empty-first-line answers all show the wrong-answer message under the
        // item's title.
        if (answer != null && answer.length != 0 && !answer[0].isEmpty()) {
            // A reply starting with "unable" is shown as the ignition-off message and is neither
            // decoded nor logged.
            if (answer[0].startsWith("unable")) {
                data = App.getAppString(R.string.messageIgnitionOff);
            } else {
                if (dataType != R.string.vehicleVin) {
                    debugReport = App.f("%s\n%s\n\n", debugReport, Ecu.rawAnswerToString(answer));
                }
                if (dataType == R.string.vehicleVin) {
                    data = Values.getVin(answer);
                } else if (dataType == R.string.vehicleCid) {
                    data = Values.getCid(answer);
                } else if (dataType == R.string.vehicleCvn) {
                    data = Values.getCvn(answer);
                }
            }
        } else {
            data = App.getAppString(R.string.messageWrongAnswer);
        }
        Items.showMessage(main, dataType, data);
    }
}
