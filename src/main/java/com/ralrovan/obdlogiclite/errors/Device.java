/*
 * Runs one OBD request on Menu's executor. It clears the error list, then stops with a message if
 * the service is missing, still connecting or busy. Otherwise it sends the mode commands through
 * the service. Each write stores the raw answer, and the checkAnswer call after it turns that
 * answer into a message or into codes shown by Items. Code rows are appended as HTML to
 * menu.results, and a debug dump of commands and answers is reported afterwards.
 */
package com.ralrovan.obdlogiclite.errors;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Ecu;
import com.ralrovan.obdlogiclite.main.Main;
import com.ralrovan.obdlogiclite.main.Preferences;
import com.ralrovan.obdlogiclite.main.Time;

import java.util.ArrayList;

class Device implements Runnable {

    /**
     * run acts only on the read and erase types; share and full-version are used by Menu's dialog
     * listener.
     */
    static final int TYPE_READ_DTC = 1;
    static final int TYPE_ERASE_DTC = 2;
    static final int TYPE_SHARE_DTC = 3;
    static final int TYPE_TRY_FULL_VERSION = 4;

    private final Menu menu;
    private final Main main;
    private final int type;
    /**
     * Lines of the last raw answer. write sets it and the following checkAnswer reads it.
     */
    private String[] answer;
    private String debugDump;

    Device(Menu menu, int type) {
        this.menu = menu;
        this.main = menu.main;
        this.type = type;
        this.debugDump = "";
    }

    @Override
    public void run() {

        try {

            Items.removeAllViews(this.main);

            // An early return still runs finally, which turns the update icon off. The dump is
            // still empty then, so no report is sent.
            if (this.main.service == null || this.main.service.isConnecting()) {
                Items.showMessage(this.main, R.string.messageError, R.string.messageNotConnected);
                return;
            }

            if (this.main.service.isBusy()) {
                Items.showMessage(this.main, R.string.messageError, R.string.messageDeviceIsBusy);
                return;
            }

            // The report is restarted on each run with a dated header row; checkAnswer appends
            // code rows to it.
            this.menu.results = App.f("<p>Vehicle checked %s</p><table><tr><th>Code</th><th>Name</th><th>Possible causes</th></tr>", Time.date());

            Items.setUpdateIconStatus(this.main, true);

            // The reads run in the order pending, stored, permanent, and each one shows its
            // results under its own heading.
            if (this.type == TYPE_READ_DTC) {

                // Pending codes
                write("07");
                checkAnswer(R.string.tvReadingPendingCodes);

                // Stored codes
                write("03");
                checkAnswer(R.string.tvReadingStoredCodes);

                // Permanent codes
                write("0A");
                checkAnswer(R.string.tvReadingClearedCodes);

            }
            else if (this.type == TYPE_ERASE_DTC) {

                write("04");
                checkAnswer(R.string.tvClearDtc);

            }
        }
        catch (Exception e) {
            App.e(e);
        }
        finally {
            Items.setUpdateIconStatus(this.main, false);
            // Each successful write adds 5 characters, such as "> 07". Three writes whose answers
            // all fail the checks give exactly 12, so nothing is sent; a decoded answer appended
            // by checkAnswer pushes the length past 12.
            if (this.debugDump.length() > 12) {
                App.sendReportToServer(this.debugDump, Preferences.TYPE_OBD_RESPONSE);
            }
        }
    }

    /**
     * A failed write leaves no answer, so checkAnswer shows it as a wrong answer; debugDump changes
     * only when the write succeeds.
     */
    private void write(String command) {
        this.answer = null;
        if (this.main.service.writeToSocket(command)) {
            this.answer = this.main.service.getRawAnswer();
            this.debugDump = App.f("%s> %s", this.debugDump, command);
        }
    }

    /**
     * type is the heading string resource id. It is also compared with tvClearDtc to tell the
     * erase command from the reads.
     */
    private void checkAnswer(int type) {

        // Only the first answer line is tested: a line starting "unable" shows the ignition-off
        // message and "nodata" shows the not-supported message.
        if (this.answer == null || this.answer.length == 0 || this.answer[0].isEmpty()) {
            Items.showMessage(this.main, type, R.string.messageWrongAnswer);
        }
        else if (this.answer[0].startsWith("unable")) {
            Items.showMessage(this.main, type, R.string.messageIgnitionOff);
        }
        else if (this.answer[0].startsWith("nodata")) {
            Items.showMessage(this.main, type, R.string.messageServiceNotSupported);
        }
        else {

            // Only answers that get this far add the decoded text to the dump.
            this.debugDump = App.f("%s\n%s\n\n", this.debugDump, Ecu.rawAnswerToString(this.answer));

            // The flag passed is false only for the erase command.
            ArrayList<Code> codes = Values.getDtc(this.answer, type != R.string.tvClearDtc);

            if (codes.size() == 0) {
                Items.showMessage(this.main, type, R.string.messageNoCodesFound);
            }
            else {

                // Returns the HTML rows for these codes; an empty string adds nothing to the
                // report.
                String results = Items.showDtc(this.main, type, codes);

                if (!results.isEmpty()) {
                    this.menu.results = this.menu.results.concat(results);
                }
            }
        }
    }
}
