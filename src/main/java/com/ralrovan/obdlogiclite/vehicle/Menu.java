/*
 * Wires the vehicle screen's read icon and pull-to-refresh gesture to a single-thread executor
 * that runs a new Device per request, so reads never overlap and instead wait in a queue.
 * setListeners(true) attaches the listeners. setListeners(false) detaches them and shuts the
 * executor down, after which this Menu can start no more reads.
 */
package com.ralrovan.obdlogiclite.vehicle;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

import java.util.concurrent.ScheduledThreadPoolExecutor;

class Menu {

    private final Main main;
    private final ImageView ivRead;
    private final ImageView ivShare;
    private final SwipeRefreshLayout swipeLayout;
    private final MenuListener menuListener;
    private final ScheduledThreadPoolExecutor exec;

    Menu(Main main) {
        this.main = main;
        ivRead = (ImageView) v(R.id.ivRead);
        ivShare = (ImageView) v(R.id.ivShare);
        swipeLayout = (SwipeRefreshLayout) v(R.id.slVehicle);
        menuListener = new MenuListener();
        // With one thread, a second tap while a read runs waits in the queue; Device then checks
        // the service's busy flag itself.
        exec = new ScheduledThreadPoolExecutor(1);
    }

    private View v(int id) {
        return main.findViewById(id);
    }

    void setListeners(boolean set) {
        try {
            ivRead.setOnClickListener(set ? menuListener : null);
            ivShare.setOnClickListener(set ? menuListener : null);
            // Clearing the listeners before the shutdown below means no later tap or swipe can
            // reach the stopped executor.
            swipeLayout.setOnRefreshListener(set ? new SwipeListener() : null);
            // Unset, the executor's thread ends after the queued reads.
            if (!set) exec.shutdown();
        } catch (Exception e) {
            App.e(e);
        }
    }

    private class SwipeListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Each refresh queues a new Device, so no answer state carries over between reads.
            exec.execute(new Device(main));
        }
    }

    private class MenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(ivRead)) {
                exec.execute(new Device(main));
            }
        }
    }
}
