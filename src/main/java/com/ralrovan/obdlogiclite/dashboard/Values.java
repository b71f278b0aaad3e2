/*
 * Parses adapter replies into gauge numbers, returning -1 when a reply doesn't match, which Panel
 * shows as no data. The PID parsers look for "41" plus the command's PID followed by hex digits,
 * all lowercase with no spaces, and use the first match.
 */
package com.ralrovan.obdlogiclite.dashboard;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Values {

  // gets a value for speedometer

  static int getSpeed(String answer) {
    int output = -1;
    final Pattern pattern = Pattern.compile("410d([a-f0-9]{2})");
    Matcher matcher = pattern.matcher(answer);
    if (matcher.find()) {
      try {
        // For example "410d32" gives 0x32 = 50.
        output = Integer.parseInt(matcher.group(1), 16);
      } catch (Exception ignore) {}
    }
    return output;
  }


  // gets a value for tachometer

  static int getRpm(String answer) {
    int output = -1;
    final Pattern pattern = Pattern.compile("410c([a-f0-9]{4})");
    Matcher matcher = pattern.matcher(answer);
    if (matcher.find()) {
      try {
        // Two bytes divided by four; for example "410c1af8" gives 0x1af8 = 6904, and 6904 / 4 =
        // 1726 rpm.
        output = Integer.parseInt(matcher.group(1), 16) / 4;
      } catch (Exception ignore) {}
    }
    return output;
  }


  // gets a value for engine temperature gauge

  static int getEngineTemp(String answer) {
    int output = -1;
    final Pattern pattern = Pattern.compile("4105([a-f0-9]{2})");
    Matcher matcher = pattern.matcher(answer);
    if (matcher.find()) {
      try {
        // Offset of 40; for example "41055a" gives 90 − 40 = 50. A byte of 0x27 gives -1, the same
        // value as the no-match result.
        output = Integer.parseInt(matcher.group(1), 16) - 40;
      } catch (Exception ignore) {}
    }
    return output;
  }


  // gets a value from adapter

  static float getVoltage(String answer) {
    float output = -1;
    try {
      // Only replies of up to six characters, such as "12.6V", are parsed: whitespace and v are
      // stripped to give 12.6; longer text returns -1.
      if (!answer.isEmpty() && answer.length() <= 6) {
        output = Float.parseFloat(answer.replaceAll("\\s", "").toLowerCase(Locale.US).replace("v", ""));
      }
    } catch (Exception ignore) {}
    return output;
  }


  // gets a value for throttle position gauge

  static int getThrottlePosition(String answer) {
    int output = -1;
    final Pattern pattern = Pattern.compile("4111([a-f0-9]{2})");
    Matcher matcher = pattern.matcher(answer);
    if (matcher.find()) {
      try {
        // Integer scaling of one byte to 0 to 100; for example 0x80 = 128 gives 12800 / 255 = 50,
        // and 0xff gives 100.
        output = Integer.parseInt(matcher.group(1), 16) * 100 / 255;
      } catch(Exception ignore) {}
    }
    return output;
  }


  // gets a value for fuel level gauge

  static int getFuelLevel(String answer) {
    int output = -1;
    final Pattern pattern = Pattern.compile("412f([a-f0-9]{2})");
    Matcher matcher = pattern.matcher(answer);
    if (matcher.find()) {
      try {
        output = Integer.parseInt(matcher.group(1), 16) * 100 / 255;
      } catch(Exception ignore) {}
    }
    return output;
  }


}
