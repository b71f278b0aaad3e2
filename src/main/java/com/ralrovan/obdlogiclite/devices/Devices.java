/*
 * Shows the saved OBD devices and lets the user delete one. onStart queues a LoadDevices run on a
 * one-thread executor, and that run fills the list from the devices table and posts its rows to
 * the UI thread. deleteDevice receives the clear icon of a row and shows a confirmation dialog. On
 * OK, DeleteDevice reads the row id from the icon's tag, deletes that row and queues a fresh
 * LoadDevices so the list shows the change. The dialog field is shared so that onStop can dismiss
 * whatever dialog is open.
 */
package com.ralrovan.obdlogiclite.devices;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Devices extends Fragment implements Main.XmlClickable {

    /**
     * Set in onStart; DeleteDevice uses it as the Context for the database and for reloading the
     * list.
     */
    private Main main;
    /**
     * Holds the last dialog shown, so onStop can dismiss it.
     */
    private AlertDialog dialog;
    private Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.devices, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.main = (Main)getActivity();

        // Cleared on each start so that onStop only dismisses a dialog opened since then.
        this.dialog = null;

        this.tracker = ((App) this.getActivity().getApplication()).getDefaultTracker();
        this.tracker.setScreenName("Devices");
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The query runs on its own single-thread executor so the database stays off the UI
        // thread; shut down, its thread ends after the query. LoadDevices posts its views back
        // itself.
        ScheduledThreadPoolExecutor loader = new ScheduledThreadPoolExecutor(1);
        loader.execute(new LoadDevices(this.main));
        loader.shutdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (this.dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            App.e(e);
        }
    }


    /**
     * v is the row's clear icon, tagged "iv" plus the row id by LoadDevices. Nothing is deleted
     * until the user presses OK.
     */
    @Override
    public void deleteDevice(View v) {

        this.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Delete device")
                .build());

        this.dialog = new AlertDialog.Builder(this.main)
                .setMessage(R.string.messageDeleteDevice)
                .setPositiveButton(R.string.buttonOk, new DeleteDevice(v))
                .setNegativeButton(R.string.buttonCancel, null)
                .create();
        this.dialog.show();

    }

    /**
     * Runs when OK is pressed and deletes the device row named by the tagged view.
     */
    class DeleteDevice implements DialogInterface.OnClickListener {

        final View item;

        DeleteDevice(View item) {
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            SQLiteDatabase database = null;

            try {

                database = new DBHelper(main).getWritableDatabase();

                // A view without a tag throws a NullPointerException here, which the catch below
                // logs.
                String deleteDeviceId = this.item.getTag().toString();

                // Only tags that start with "iv" are acted on. For example, "iv7" becomes "7" and
                // row 7 is deleted; any other tag changes nothing.
                if (deleteDeviceId != null && deleteDeviceId.length() >= 2 && deleteDeviceId.substring(0, 2).equals("iv")) {

                    deleteDeviceId = deleteDeviceId.substring(2);

                    database.execSQL(App.f("delete from devices where id = %s", deleteDeviceId));

                    // A new LoadDevices starts with its clear flag unset, so the first row it
                    // posts removes the old list, including the deleted row.
                    ScheduledThreadPoolExecutor loader = new ScheduledThreadPoolExecutor(1);
                    loader.execute(new LoadDevices(main));
                    loader.shutdown();
                }
            }
            catch (Exception e) {
                App.e(e);
            }
            finally {
                // The database is closed whether or not the delete succeeded.
                if (database != null) {
                    database.close();
                }
            }
        }
    }
}
