package com.ralrovan.obdlogiclite.main;

import android.util.SparseArray;

import com.ralrovan.obdlogiclite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All the methods used for getting values from ECUs are saved here.
 */

public class Ecu {


	/**
	 * Returns the ECU description by its code. If the ECU is not known,
	 * a default name is used.
	 *
	 * @param code ECU code for requesting DTCs
	 * @return String containing ECU name and address
	 */
	public static String getEcuDescription(String code) {
		// A null code throws here.
		int length = code.length();
		String physicalAddress = App.getContext()
				.getString(R.string.tvPhysicalAddress);
		// Output looks like "<name>\n<physical address label> $7E8". A 3-character code is looked
		// up in Preferences.units, and a 2-character code is mapped by hex range.
		if (code.isEmpty()) {
			return code;
		} else if (length == 3) {
			String ecuName;
			if (Preferences.units.containsKey(code)) {
				ecuName = App.getContext().getString(Preferences.units.get(code));
			} else {
				ecuName = App.getContext().getString(R.string.ecuDefault);
			}
			return App.f("%s\n%s $%s", ecuName, physicalAddress, code.toUpperCase(Locale.US));
		} else if (length == 2) {
			int res;
			// For example "10" gives 16 (PCM) and "c9" gives 201. Non-hex input throws
			// NumberFormatException, which is not caught here.
			int intCode = Integer.parseInt(code, 16);
			if      (intCode >= 0   && intCode <= 15  ) res = R.string.ecuPowertrainController;    /* = 0x00-0x0F; */
			else if (intCode >= 16  && intCode <= 23  ) res = R.string.ecuPcm;			            /* = 0x10-0x17; - PCM */
			else if (intCode >= 24  && intCode <= 31  ) res = R.string.ecuTcm;		                /* = 0x18-0x1F; - TCM */
			else if (intCode >= 32  && intCode <= 39  ) res = R.string.ecuChassisController;		/* = 0x20-0x27; - Chassis controller */
			else if (intCode >= 40  && intCode <= 47  ) res = R.string.ecuBrakeModule;		        /* = 0x28-0x2F; */
			else if (intCode >= 48  && intCode <= 55  ) res = R.string.ecuSteeringController;		/* = 0x30-0x37; */
			else if (intCode >= 56  && intCode <= 63  ) res = R.string.ecuSuspensionController;	    /* = 0x38-0x3F; */
			else if (intCode >= 64  && intCode <= 87  ) res = R.string.ecuBodyController;          /* = 0x40-0x57; */
			else if (intCode >= 88  && intCode <= 95  ) res = R.string.ecuRestraintsModule;		/* = 0x58-0x5F; */
			else if (intCode >= 96  && intCode <= 111 ) res = R.string.ecuInformationController;	/* = 0x60-0x6F; */
			else if (intCode >= 112 && intCode <= 127 ) res = R.string.ecuInformationController;	/* = 0x70-0x7F; */
			else if (intCode >= 128 && intCode <= 143 ) res = R.string.ecuAudio;		            /* = 0x80-0x8F; */
			else if (intCode >= 144 && intCode <= 151 ) res = R.string.ecuCommunicationController;	/* = 0x90-0x97; */
			else if (intCode >= 152 && intCode <= 159 ) res = R.string.ecuClimateControl;		    /* = 0x98-0x9F; */
			else if (intCode >= 160 && intCode <= 191 ) res = R.string.ecuConvenienceModule;	    /* = 0xA0-0xBF; */
			else if (intCode >= 192 && intCode <= 199 ) res = R.string.ecuSecurityModule;		    /* = 0xC0-0xC7; */
			else if (intCode == 200                   ) res = R.string.ecuUtilityConnectionModule;	/* = 0xC8; */
			else if (intCode == 201                   ) res = R.string.ecuAcAcConverter;	        /* = 0xC9; - AC v to AC v */
			else if (intCode == 202                   ) res = R.string.ecuAcDcConverter;	        /* = 0xCA; - AC v to DC v */
			else if (intCode == 203                   ) res = R.string.ecuEnergyStorageModule;	    /* = 0xCB; */
			else res = R.string.ecuDefault;
			return App.f("%s\n%s $%s", App.getContext().getString(res), physicalAddress, code.toUpperCase(Locale.US));
		}
		// Codes of any other length are returned unchanged.
		return code;
	}

	/**
	 *
	 * Returns a failure agent in human-readable form. Used to process 0x7F
	 * failure responses and converts its failure agent into useful message
	 *
	 * @param reason failure agent
	 * @return Code (used for looking up the needed message value)
	 */
	public static int getResponseFailureCode(String reason) {
		// Only the reason bytes 10, 11 and 22 have their own messages. Anything else maps to the
		// generic error.
		if (reason.equals("10")) {
			return R.string.messageServiceIsRejected;
		} else if (reason.equals("11")) {
			return R.string.messageServiceNotSupported;
		} else if (reason.equals("22")) {
			return R.string.messageConditionNotCorrect;
		} else {
			return R.string.messageError;
		}
	}

	/**
	 * Determines the answer type (CAN or J1850) by the first line and calls
	 * the appropriate method to group the answer lines by ECU.
	 *
	 * @param answer lines of the answer from ECU
	 * @param isFrameWithoutOrder true if the multi-frame message without sequence
	 *                            identifier and length byte received
	 * @return Map containing all header as keys and lines as values
	 */
	public static Map<String, String> getLines(String[] answer, boolean isFrameWithoutOrder) {
		// The format is chosen from the first line only, and a null first line throws. CAN is
		// either 29-bit "18daf1..." or 11-bit 7e8-7ef followed by a frame-type nibble 0-3.
		// Matching is lowercase only.
		if (answer[0].isEmpty()) {
			return new HashMap<>();
		} else if (answer[0].startsWith("18daf1") || answer[0].matches("^7e[89a-f][0-3].*?")) {
			return getLinesFromCan(answer);
		} else {
			return getLinesFromJ1850(answer, isFrameWithoutOrder);
		}
	}

	/**
	 * Get the lines which consist of (and must consist only of) 'expected' lines (according to header).
	 *
	 * @param answer lines received from ECU
	 * @return Map containing all header as keys and lines as values
	 */
	private static Map<String, String> getLinesFromCan(String[] answer) {
		Map<String, ArrayList<String>> units = new HashMap<>();
		Map<String, String> answers = new HashMap<>();
		for (String s : answer) {
			// Lines shorter than 7 characters are skipped.
			if (!s.isEmpty() && s.length() >= 7) {
				String ecu;
				String message;
				if (s.startsWith("18daf1")) {
					// 29-bit: the ECU is the source byte, e.g. "18daf110..." gives "10". The
					// message starts at the frame-type byte.
					ecu = s.substring(6,8);
					message = s.substring(8);
				} else if (s.matches("^7e[89a-f][0-3].*?")) {
					// 11-bit: the ECU is the header itself, e.g. "7e8".
					ecu = s.substring(0,3);
					message = s.substring(3);
				} else {
					continue;
				}
				if (!units.containsKey(ecu)) {
					units.put(ecu, new ArrayList<String>());
				}
				units.get(ecu).add(message);
			}
		}
		for (Map.Entry<String, ArrayList<String>> ecuLine : units.entrySet()) {
			SparseArray<String> frameNumbers = new SparseArray<>();
			int key;
			String result = "";
			for (String s : ecuLine.getValue()) {
				// A message needs at least 4 characters, and 8 when it carries 7f, otherwise it
				// throws. The pending code 78 follows the length, 7f and the service byte.
				if (!s.substring(2,4).equals("7f") || !s.substring(6,8).equals("78")) { //7E8 04 7F 28 78
					// Frame type 0 is a single frame (type plus length skipped). Type 1 is a first
					// frame (type plus 12-bit length skipped). Type 2 is a consecutive frame whose
					// second nibble is the sequence key.
					if (s.startsWith("0")) {
						frameNumbers.put(0, s.substring(2));
					} else if (s.startsWith("1")) {
						frameNumbers.put(0, s.substring(4));
					} else if (s.startsWith("2")) {
						key = Integer.parseInt(s.substring(1, 2), 16);
						frameNumbers.put(key, s.substring(2));
					}
				}
			}
			// Keys are read from 0 to size-1, so this assumes consecutive frames numbered 1..n
			// without gaps or wraparound.
			int count = frameNumbers.size();
			for (int i=0; i<count; i++) {
				result = result.concat(frameNumbers.get(i, ""));
			}
			// Keys are uppercased, e.g. "7E8". An ECU whose frames were all skipped maps to "".
			answers.put(ecuLine.getKey().toUpperCase(Locale.US), result);
			App.d("--------> Can >  ecu: $" + ecuLine.getKey().toUpperCase(Locale.US)
				+ "        " + result);
		}
		return answers;
	}

    /**
     * Get the lines which consist of (and must consist only of) 'expected' lines (according to header).
     *
     * @param answer lines received from ECU
     * @return Map containing all header as keys and lines as values
     */
    private static Map<String, String> getLinesFromJ1850(String[] answer, boolean isFrameWithoutOrder) {
        Map<String, String> answers = new HashMap<>();
        Map<String, ArrayList<String>> units = new HashMap<>();

        for (String s : answer) {
            // The third header byte is taken as the ECU, e.g. "486b1043..." gives "10" and data
            // "43...". Lines shorter than 8 characters are skipped.
            if (!s.isEmpty() && s.length() >= 8) {
                String ecu = s.substring(4,6);
                if (!units.containsKey(ecu)) {
                    units.put(ecu, new ArrayList<String>());
                }
                units.get(ecu).add(s.substring(6));
            }
        }

        for (Map.Entry<String, ArrayList<String>> ecuLine : units.entrySet()) {
            SparseArray<String> frameNumbers = new SparseArray<>();
            String result = "";
            String key;
            ArrayList<String> valuesToProcess = new ArrayList<>();
            for (String s : ecuLine.getValue()) {
                // A later final negative response overwrites an earlier one. Any ordinary frames
                // below override it.
                if (s.startsWith("7f")) {
                    if (s.length() > 5 && !s.substring(4, 6).equals("78")) {
                        result = s;    // “7f xx 78” response is not the final, another value is expected
                    }
                } else {
                    valuesToProcess.add(s);
                }
            }
            if (!valuesToProcess.isEmpty()) {
                String startHeader = valuesToProcess.get(0);
                if (valuesToProcess.size() == 1) {
                    // single frame: drop the trailing checksum byte
                    if (isFrameWithoutOrder) {
                        // Inserts "01" after the mode byte so getDtc reads a count. For example
                        // "430133" plus the checksum gives "43010133", which is P0133.
                        result = App.f("%s01%s", startHeader.substring(0,2),
                                startHeader.substring(2, startHeader.length() - 2));
                    } else {
                        result = startHeader.substring(0, startHeader.length() - 2);
                    }
                } else if (valuesToProcess.size() > 1 && isFrameWithoutOrder) {
                    // Each frame loses its mode byte and checksum. For example frames "430133.."
                    // and "430100.." give "430101330100".
                    result = startHeader.substring(0,2).concat("01");
                    for (String s : valuesToProcess) {
                        result = result.concat(s.substring(2, s.length()-2));
                    }
                } else if (valuesToProcess.size() > 1) {    //if more than 1 value remains (response contains multiline values)
                    // Chars 4-6 of each frame are its number (01, 02... in mode 09). Frames are
                    // joined in the order of their numbers.
                    result = startHeader.substring(0,4);
                    for (String s : valuesToProcess) {
                        key = s.substring(4,6);
                        //in SparseArray values are sorted by key; the trailing checksum byte is dropped
                        frameNumbers.put(Integer.parseInt(key, 16), s.substring(6, s.length() - 2));
                    }
                    int count = frameNumbers.size();
                    for (int i = 0; i < count; i++) {
                        result = result.concat(frameNumbers.valueAt(i));
                    }
                }
            }
            // An ECU that sent only pending responses maps to "".
            answers.put(ecuLine.getKey(), result);
            App.d(">>>> result " + result);
        }
        return answers;
    }

	/**
	 *
	 * @param responseByte response byte as 2 hex characters
	 * @return true if the ecu response is normal
	 */
	public static boolean isEcuResponseOk(String responseByte) {
		// A positive reply is the service byte plus 0x40, so lowercase "40"-"4f". "7f" and
		// uppercase "4A" do not match.
		return responseByte.matches("^4[0-9a-f]$");
	}


	/**
	 *	Joins all the lines received from the ECU to a single string.
	 * 	All letters are switched to uppercase
	 *
	 * @param lines All lines received from the ECU
	 * @return A String containing all lines print outs
	 */
	public static String rawAnswerToString(String[] lines) {
		String result = "";
		for (String s : lines) {
			// Every line is followed by a newline, and trim() removes the last one. Case
			// conversion uses the default locale.
			result = App.f("%s%s\n", result, s);
		}
		return result.toUpperCase().trim();
	}
}
