/*
 * Decodes the raw replies to the three vehicle-information requests into display text. Each method
 * rejects an empty or "nodata" first line and groups the reply by key through Ecu.getLines. It
 * takes an error code from any line starting "7f" and walks the payload of lines with its own
 * response prefix two hex digits at a time. When nothing decodes, it returns the text for the last
 * failure code seen, or else the method's default message.
 */
package com.ralrovan.obdlogiclite.vehicle;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Ecu;

import java.util.Locale;
import java.util.Map;

class Values {

    /**
     * raw needs at least one element; Device calls this only after checking that raw[0] is not
     * empty.
     */
    public static String getVin(String[] raw) {
        String vin;
        int error = R.string.messageNoVin;
        if (raw[0].isEmpty() || raw[0].startsWith("nodata")) {
            vin = App.getAppString(error);
        } else {
            vin = "";
            Map<String, String> answers = Ecu.getLines(raw, false);
            actions:
            {
                for (Map.Entry<String, String> item : answers.entrySet()) {
                    String data = item.getValue();

                    if (data.startsWith("7f")) {
                        // A "7f" line shorter than six characters throws here, outside the inner
                        // try, so the exception reaches Device.run's catch and the VIN item is not
                        // shown.
                        error = Ecu.getResponseFailureCode(data.substring(4, 6));
                        continue;
                    }
                    if (data.startsWith("4902")) {
                        // Every matching line restarts vin from empty, so a later line replaces an
                        // earlier partial result.
                        data = data.substring(4);
                        int size = data.length();
                        vin = "";
                        int i = 0;
                        while (true) {
                            try {
                                if ((i + 2) <= size) {
                                    int value = Integer.parseInt(data.substring(i, i + 2), 16);
                                    // Bytes below 32 and the byte 255 are dropped; for example,
                                    // payload "0141" skips 01 and adds "A".
                                    if ((value >= 32) && (value != 255)) {
                                        vin += String.valueOf((char) value);
                                    }
                                    i += 2;
                                } else if (vin.length() == 17) {
                                    break actions;
                                } else {
                                    break;
                                }
                            } catch (Exception e) {
                                // A pair that is not hex stops this line and keeps what was
                                // decoded so far.
                                App.e(e);
                                break;
                            }
                        }
                    }
                }
            }
            // Only results of 17 characters or more are returned; shorter ones become the error
            // text.
            if (vin.length() <= 16) {
                vin = App.getAppString(error);
            }
        }
        return vin;
    }

    /**
     * Each "4904" line becomes a block of the key's ECU description and "ID: " followed by its
     * parts, where zero bytes split the payload into parts. For example, "4142004344" gives "AB,
     * CD".
     */
    public static String getCid(String[] raw) {
        String data, cid;
        int error = R.string.messageNoCid;
        if (raw[0].isEmpty() || raw[0].startsWith("nodata")) {
            cid = App.getAppString(error);
        } else {
            cid = "";
            Map<String, String> answers = Ecu.getLines(raw, false);
            for (Map.Entry<String, String> item : answers.entrySet()) {
                data = item.getValue();
                if (data.startsWith("7f")) {
                    error = Ecu.getResponseFailureCode(data.substring(4, 6));
                    continue;
                }
                if (data.startsWith("4904")) {
                    data = data.substring(4);
                    int size = data.length();
                    String id = "";
                    String name;
                    int i = 0;
                    while (true) {
                        try {
                            if ((i + 2) <= size) {
                                int value = Integer.parseInt(data.substring(i, i + 2), 16);
                                // A zero byte becomes a newline so that the split below can use it
                                // as a separator; two zeros in a row leave an empty part that the
                                // loop drops.
                                if (value == 0) {
                                    value = 0x0A;
                                    id += String.valueOf((char) value);
                                } else if ((value >= 32) && (value != 255)) {
                                    id += String.valueOf((char) value);
                                }
                                i += 2;
                            } else {
                                String[] names = id.split("\\n");
                                id = "";
                                for (String part : names) {
                                    if (!part.isEmpty()) {
                                        id += App.f("%s, ", part);
                                    }
                                }
                                if (!id.isEmpty()) {
                                    name = Ecu.getEcuDescription(item.getKey());
                                    // Cuts the trailing ", " left by the join loop.
                                    id = id.substring(0, id.length() - 2);
                                    cid += App.f("%s\nID: %s\n\n", name, id);
                                }
                                break;
                            }
                        } catch (Exception e) {
                            App.e(e);
                            break;
                        }
                    }
                }
            }
            // With no block built, the last failure code's text or messageNoCid is returned.
            if (cid.isEmpty()) {
                cid = App.getAppString(error);
            } else {
                cid = cid.trim();
                if (cid.endsWith(",")) {
                    cid = cid.substring(0, cid.length() - 2);
                }
            }
        }
        return cid;
    }

    /**
     * Each "4906" line becomes its ECU description followed by the payload bytes in upper-case
     * hex, with every "00" byte left out; for example, "1a00ff" gives "1A FF".
     */
    public static String getCvn(String[] raw) {
        String data, cvn;
        int error = R.string.messageNoCvn;
        if (raw[0].isEmpty() || raw[0].startsWith("nodata")) {
            cvn = App.getAppString(error);
        } else {
            cvn = "";
            Map<String, String> answers = Ecu.getLines(raw, false);
            for (Map.Entry<String, String> item : answers.entrySet()) {
                data = item.getValue();
                if (data.startsWith("7f")) {
                    error = Ecu.getResponseFailureCode(data.substring(4, 6));
                    continue;
                }
                if (data.startsWith("4906")) {
                    data = data.substring(4);
                    int size = data.length();
                    String answer = "";
                    String name;
                    int i = 0;
                    while (true) {
                        try {
                            if ((i + 2) <= size) {
                                // Pairs are compared as text and not parsed, so a pair that is not
                                // hex is kept as it is, and only an exact "00" is dropped.
                                String hex = data.substring(i, i + 2).toUpperCase(Locale.US);
                                if (!hex.equals("00")) {
                                    answer += App.f("%s ", hex);
                                }
                                i += 2;
                            } else {
                                if (!answer.isEmpty()) {
                                    name = Ecu.getEcuDescription(item.getKey());
                                    cvn += App.f("%s\n%s\n\n", name, answer.trim());
                                }
                                break;
                            }
                        } catch (Exception e) {
                            App.e(e);
                            break;
                        }
                    }
                }
            }
            if (cvn.isEmpty()) {
                cvn = App.getAppString(error);
            }
        }
        return cvn;
    }
}
