/*
 * A UI-thread task that does one of three things, chosen by the constructor that built it: clear
 * llVehicleInfo, set the swipe spinner, or append a prepared item. run tests these in that order
 * and returns after the first match. It does nothing when the needed view lookup found no view.
 */
package com.ralrovan.obdlogiclite.vehicle;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

class UpdateUi implements Runnable {

    private boolean removeAllViews;
    private LinearLayout llVehicleInfo;
    private SwipeRefreshLayout swipeLayout;
    private boolean isRefreshing;
    private View item;

    UpdateUi(Main main) {
        removeAllViews = true;
        llVehicleInfo = main.findViewById(R.id.llVehicleInfo);
    }

    UpdateUi(Main main, boolean status) {
        isRefreshing = status;
        swipeLayout = main.findViewById(R.id.slVehicle);
    }

    UpdateUi(Main main, View item) {
        this.item = item;
        llVehicleInfo = main.findViewById(R.id.llVehicleInfo);
    }

    @Override
    public void run() {
        try {
            // Only the first constructor sets removeAllViews and only the second sets swipeLayout,
            // so the branches cannot collide. An isRefreshing of false from the second constructor
            // still reaches setRefreshing.
            if (removeAllViews && llVehicleInfo != null) {
                llVehicleInfo.removeAllViews();
                return;
            }
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(isRefreshing);
                return;
            }
            if (item != null && llVehicleInfo != null) {
                llVehicleInfo.addView(item);
            }
        } catch (Exception e) {
            App.e(e);
        }
    }
}
