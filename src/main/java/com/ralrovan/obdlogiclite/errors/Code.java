/*
 * Holds one trouble code, or one message, for an ECU. A real code starts with an empty name and
 * description, which Items.showDtc fills from the codes table. A message entry has an empty code,
 * a description resolved from a string resource, and isMessage set.
 */
package com.ralrovan.obdlogiclite.errors;

import com.ralrovan.obdlogiclite.main.App;

class Code {

    final String code;
    final String ecu;
    String name;
    String description;
    boolean isMessage;

    Code(String code, String ecu) {
        this.code = code;
        this.name = "";
        this.description = "";
        this.ecu = ecu;
    }

    Code(int message, String ecu) {
        this.code = "";
        this.name = "";
        this.description = App.getAppString(message);
        this.ecu = ecu;
        this.isMessage = true;
    }
}
