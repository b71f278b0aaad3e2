/*
 * Static helpers that Device calls from its worker thread. They inflate list items off the UI
 * thread and post them wrapped in UpdateUi through runOnUiThread. showDtc also looks up code names
 * in the database and returns HTML table rows for the shared report.
 */
package com.ralrovan.obdlogiclite.errors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Ecu;
import com.ralrovan.obdlogiclite.main.Main;

import java.util.ArrayList;

class Items {

    /**
     * Only posts UpdateUi(main) to the UI thread.
     */
    public static void removeAllViews(Main main) {
        main.runOnUiThread(new UpdateUi(main));
    }


    /**
     * dtcType and message are both string resource ids.
     */
    public static void showMessage(Main main, int dtcType, int message) {

        // The item is inflated here on the caller's thread and attached by the posted UpdateUi.
        LinearLayout llErrors = main.findViewById(R.id.llErrors);
        View item = main.getLayoutInflater().inflate(R.layout.errors_item, llErrors, false);

        ((TextView) item.findViewById(R.id.tvDtcType)).setText(App.getAppString(dtcType));
        ((TextView) item.findViewById(R.id.tvDtcDescription)).setText(App.getAppString(message));

        main.runOnUiThread(new UpdateUi(main, item));
    }


    /**
     * Looks up all non-message codes with one query, fills in their names and descriptions, then
     * inflates and posts one item per code. It returns the matching HTML rows. An empty list
     * returns "", and a failure part way returns only the rows built so far.
     */
    public static String showDtc(Main main, int dtcType, ArrayList<Code> codes) {

        String out = "";

        if (codes.size() == 0) {
            return out;
        }

        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {

            LinearLayout llErrors = main.findViewById(R.id.llErrors);

            LayoutInflater inflater = main.getLayoutInflater();

            String query = "select code, name, description from codes where";
            ArrayList<String> queryArgs = new ArrayList<String>();
            String storedCode = App.getAppString(R.string.tvStoredCode);
            String pendingCode = App.getAppString(R.string.tvPendingCode);
            String clearedCode = App.getAppString(R.string.tvClearedCode);
            String typeDtc = App.getAppString(dtcType);
            String possibleCauses = App.getAppString(R.string.tvPossibleCauses);

            // Check codes in the database
            for (Code code : codes) {
                if (!code.code.isEmpty()) {
                    query = App.f("%s code = ? or", query);
                    queryArgs.add(code.code);
                }
            }

            database = new DBHelper(main).getWritableDatabase();
            // Drops the trailing "or", so "... where code = ? or" becomes "... where code = ? ".
            // Message entries alone leave nothing to look up.
            cursor = queryArgs.isEmpty() ? null : database.rawQuery(query.substring(0, query.length() - 2), queryArgs.toArray(new String[0]));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each cursor row is matched against every entry, so duplicate codes all
                    // receive the same name.
                    for (Code code : codes) {
                        if (code.code.equals(cursor.getString(0))) {
                            code.name = cursor.getString(1);

                            String description = cursor.getString(2);
                            // Descriptions of 3 characters or fewer are dropped, which leaves "".
                            // The first letter is lowered when the second letter is already
                            // lowercase: "Faulty sensor" becomes "faulty sensor", while "EGR
                            // valve" stays as it is.
                            if (cursor.getString(2).length() > 3) {
                                if (description.substring(1, 2).equals(description.substring(1, 2).toLowerCase())) {
                                    description = App.f("%s%s", description.substring(0, 1).toLowerCase(), description.substring(1));
                                }
                                code.description = description;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }

            // Display the result
            for (Code code : codes) {

                View item = inflater.inflate(R.layout.errors_item, llErrors, false);

                TextView tvDtcType = item.findViewById(R.id.tvDtcType);
                TextView tvDtcDescription = item.findViewById(R.id.tvDtcDescription);

                // Literal backslash-n sequences become <br> for the HTML; the on-screen text uses
                // the unconverted description.
                String ecu = Ecu.getEcuDescription(code.ecu).replace("\\n", "<br>");

                if (code.isMessage) {
                    out = App.f("%s<tr><td>%s<br><small>%s</small></td><td>%s</td><td></td></tr>",
                            out, typeDtc, ecu, code.description);

                    // Uses the setText overload that takes a string resource id.
                    tvDtcType.setText(dtcType);
                    tvDtcDescription.setText(App.f("%s\n\n%s", Ecu.getEcuDescription(code.ecu), code.description));
                }
                else {
                    // The stored and cleared headings pick their labels. Any other heading,
                    // including the erase one, labels the code as pending.
                    out = App.f("%s<tr><td>%s %s<br><small>%s</small></td><td>%s</td><td>%s %s</td></tr>",
                                out,
                                (dtcType == R.string.tvReadingStoredCodes)
                                        ? storedCode
                                        : ((dtcType == R.string.tvReadingClearedCodes)
                                                ? clearedCode
                                                : pendingCode),
                                code.code,
                                ecu,
                                code.name,
                                (code.description.isEmpty()) ? "" : possibleCauses,
                                code.description);

                    // The prefix is added only after the HTML row has used the bare description.
                    if (!code.description.isEmpty()) {
                        code.description = App.f(" %s %s", possibleCauses, code.description);
                    }

                    tvDtcType.setText(App.f("%s %s",
                            (dtcType == R.string.tvReadingStoredCodes) ? storedCode : ((dtcType == R.string.tvReadingClearedCodes) ? clearedCode : pendingCode), code.code));

                    tvDtcDescription.setText(App.f("%s\n\n%s%s", Ecu.getEcuDescription(code.ecu), code.name, code.description));
                }

                main.runOnUiThread(new UpdateUi(main, item));
            }

        }
        catch (Exception e) {
            App.e(e);
        }
        finally {
            if (database != null) {
                database.close();
            }
            if(cursor != null) {
                cursor.close();
            }
        }

        return out;
    }


    /**
     * Device passes true as it starts a request and false in its finally.
     */
    public static void setUpdateIconStatus(Main main, boolean status) {
        main.runOnUiThread(new UpdateUi(main, status));
    }
}
