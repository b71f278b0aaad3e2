/*
 * Reads every row of the devices table on a worker thread and inflates one list item per device.
 * Each item is handed to the UI thread through UpdateUi. The first UpdateUi to run clears
 * llDevices, so the old contents stay until new ones arrive. An empty table posts a single
 * devices_empty view instead. Each item's clear icon is tagged with its row id so that Devices can
 * delete that row.
 */
package com.ralrovan.obdlogiclite.devices;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

class LoadDevices implements Runnable {

    private final Main main;
    private final LinearLayout llDevices;
    /**
     * Set by the first UpdateUi. It is read and written only on the UI thread.
     */
    private boolean removeAllViews = false;

    LoadDevices(Main main) {
        this.main = main;
        // Looked up in the constructor, which runs on the caller's thread, not inside run.
        this.llDevices = this.main.findViewById(R.id.llDevices);
    }

    @Override
    public void run() {

        Cursor cursor = null;
        SQLiteDatabase database = null;

        try {

            LayoutInflater inflater = this.main.getLayoutInflater();

            database = new DBHelper(this.main).getWritableDatabase();

            cursor = database.rawQuery("select id, connection, name, description, address, port from devices", null);

            if (cursor.moveToFirst()) {
                do {

                    // Inflated without attaching, off the UI thread; UpdateUi adds it to the
                    // layout later.
                    View item = inflater.inflate(R.layout.devices_item, this.llDevices, false);

                    int id = cursor.getInt(0);

                    // Any value other than 2 keeps the icon set in the layout.
                    if (cursor.getInt(1) == DBHelper.CONNECTION_BLUETOOTH) {
                        ((ImageView)item.findViewById(R.id.ivConnectionType)).setImageResource(R.drawable.ic_device_bluetooth);
                    }

                    ((TextView)item.findViewById(R.id.tvDeviceName)).setText(cursor.getString(2));
                    ((TextView)item.findViewById(R.id.tvDeviceDescription)).setText(cursor.getString(3));
                    ((TextView)item.findViewById(R.id.tvDeviceAddress)).setText(cursor.getString(4));

                    // For example, row 12 gives the tag "iv12", which Devices.DeleteDevice strips
                    // back to "12".
                    item.findViewById(R.id.ivClear).setTag(App.f("iv%d", id));

                    this.main.runOnUiThread(new UpdateUi(item));

                } while (cursor.moveToNext());
            }
            else {

                this.main.runOnUiThread(
                        new UpdateUi(inflater.inflate(R.layout.devices_empty, this.llDevices, false)));
            }
        }
        catch (Exception e) {
            App.e(e);
        }
        finally {
            // Both are closed whether the query succeeded or threw.
            if (database != null) {
                database.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Adds one inflated view to llDevices on the UI thread.
     */
    class UpdateUi implements Runnable {

        final View item;

        UpdateUi(View item) {
            this.item = item;
        }

        @Override
        public void run() {
            // With three rows, three runnables run in the order they were posted: the first clears
            // and adds, and the next two only add.
            if (!removeAllViews) {
                llDevices.removeAllViews();
                removeAllViews = true;
            }

            llDevices.addView(this.item);
        }
    }
}
