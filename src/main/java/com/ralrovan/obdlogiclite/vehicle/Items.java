/*
 * Static helpers that let Device, running off the UI thread, change the vehicle screen. Each posts
 * an UpdateUi task through Main.runOnUiThread, so clearing, spinner changes and added items take
 * effect on the UI thread in the order Device requests them.
 */
package com.ralrovan.obdlogiclite.vehicle;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

class Items {

    public static void removeAllViews(Main main) {
        main.runOnUiThread(new UpdateUi(main));
    }

    public static void setUpdateIconStatus(Main main, boolean status) {
        main.runOnUiThread(new UpdateUi(main, status));
    }

    public static void showMessage(Main main, int name, int message) {
        showMessage(main, name, App.getAppString(message));
    }

    /**
     * The item is inflated and filled on the calling thread but not attached. With attachToRoot
     * false, llErrors only supplies layout parameters, and UpdateUi later adds the item to
     * llVehicleInfo.
     */
    public static void showMessage(Main main, int name, String message) {
        LinearLayout llErrors = main.findViewById(R.id.llErrors);
        View item = main.getLayoutInflater().inflate(R.layout.errors_item, llErrors, false);
        ((TextView) item.findViewById(R.id.tvDtcType)).setText(App.getContext().getString(name));
        ((TextView) item.findViewById(R.id.tvDtcDescription)).setText(message);

        main.runOnUiThread(new UpdateUi(main, item));
    }
}
