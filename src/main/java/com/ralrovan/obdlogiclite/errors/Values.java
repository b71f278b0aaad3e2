package com.ralrovan.obdlogiclite.errors;

import android.os.Environment;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Ecu;
import com.ralrovan.obdlogiclite.main.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * This class contains methods connected with getting values and parsing them
 */

class Values {

	/**
	 * Get all DTCs received from an ECU.
	 *
	 * @param rawAnswer answer from ECU
	 * @param isFrameWithoutOrder true if the multi-frame message without sequence
	 *                            identifier and length byte received
	 * @return ArrayList containing all DTC values extracted from the response
	 */
	static ArrayList<Code> getDtc(String[] rawAnswer, boolean isFrameWithoutOrder) {
		// The result is never null. On a parse exception it keeps the codes collected before the
		// failure.
		final ArrayList<Code> codes = new ArrayList<>();
		try {
			// An empty first line gives an empty list, with no "no codes found" entries.
			if (rawAnswer[0] != null && !rawAnswer[0].isEmpty()) {
				Map<String, String> units = Ecu.getLines(rawAnswer, isFrameWithoutOrder);
				for (Map.Entry<String, String> item : units.entrySet()) {
					App.d("-> ecu: " + item.getKey() + "        response:  " + item.getValue()
							+ "    isFrameWithoutOrder    "+ isFrameWithoutOrder);
					String line = item.getValue();
					if (line.isEmpty()) {
						continue;
					}
					// A line shorter than 2 characters throws, and the catch below then stops
					// processing of the remaining ECUs.
					String checkBytes = line.substring(0, 2);
					String ecu = item.getKey();
					int sizeBefore = codes.size();
					if (checkBytes.equals("7f")) {
						// Negative response layout: 7f, service byte, reason byte at chars 4-6,
						// e.g. "7f0311" gives "11" (service not supported).
						codes.add(new Code(Ecu.getResponseFailureCode(
								line.substring(4, 6)), ecu));
					} else if (checkBytes.equals("44")) {
						codes.add(new Code(R.string.messageClearDtcOk, ecu));
					} else if (Ecu.isEcuResponseOk(checkBytes) && line.length() > 4) {
						// Chars 2-4 are the count byte and codes follow in 4-character groups. For
						// example "43020133 4123" gives P0133 and C0123. A trailing partial group
						// is ignored and "0000" padding is skipped.
						int linesCount = Integer.parseInt(line.substring(2, 4), 16);
						if (linesCount > 0) {
							line = line.substring(4);
							int lineLength = line.length();

							for (int i = 0; i + 4 <= lineLength; i += 4) {
								String code = line.substring(i, i + 4);
								if (!code.isEmpty() && !code.equals("0000")) {
									codes.add(new Code(convertCode(code), ecu));
								}
							}
						}
					}
					// Every ECU that answered gets at least one entry, even when its response was
					// not recognised.
					if (codes.size() == sizeBefore) {
						codes.add(new Code(R.string.messageNoCodesFound, ecu));
					}
				}
			}
		} catch (Exception e) {
			App.e(e);
		}
		return codes;
	}

	/**
	 * Converts the first hex digit of DTC to its actual prefix.
	 *
	 * @param code Raw DTC value retrieved from ECU
	 * @return DTC converted to the actual value
	 */
	private static String convertCode(String code) {
		String[] pid = {"P0","P1","P2","P3","C0","C1","C2","C3","B0","B1","B2","B3",
				"U0","U1","U2","U3"};
		// The first hex digit indexes the 16-entry table, e.g. "4123" gives 4, so "C0" + "123". A
		// non-hex digit throws NumberFormatException, which getDtc catches.
		int param = Integer.parseInt(code.substring(0, 1), 16);
		if (param >= 0 && param < 16) {
			return App.f("%s%s", pid[param], code.substring(1));
		} else {
			return code;
		}
	}

	/**
	 * Saves DTC values (as HTML) to a file
	 *
	 * @param m  Reference to the main activity
	 * @param html DTCs presented as HTML
	 * @param name report file name
	 * @return result true if operation is successful
	 */
	static boolean exportDtcToFile(Main m, String html, String name) {
		boolean result = false;
		String header = "";
		FileOutputStream outputStream = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					m.getResources().openRawResource(R.raw.letter)));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line breaks, so the header is joined without newlines.
				header = header.concat(line);
			}
			reader.close();

			File extStorage = Environment.getExternalStorageDirectory();
			File appDir = new File(extStorage, "RalroVan");
			// A failure to create the directory or delete the old file only shows a toast.
			// createNewFile below decides the result.
			if (!appDir.exists()) {
				if (!appDir.mkdirs()) {
					App.t(m, m.getString(R.string.messageErrorSavingFile));
				}
			}
			File file = new File(appDir, name);
			if (file.exists()) {
				if (!file.delete()) {
					App.t(m, m.getString(R.string.messageErrorSavingFile));
				}
			}
			if (!file.createNewFile()) return false;
			outputStream = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
			// Closing the writer flushes the UTF-8 text. The closing tags assume the header and
			// html opened the html and table.
			osw.append(App.f("%s%s</table></html>", header, html)).close();
			result = true;
		} catch (Exception e) {
			App.e(e);
		} finally {
			try {
				// Covers exceptions thrown before the writer was closed.
				if (outputStream != null) outputStream.close();
			} catch (Exception e) {
				App.e(e);
			}
		}
		return result;
	}
}
