/*
 * Hosts the vehicle-information layout as a fragment. Each start reports a screen view to Google
 * Analytics and builds a new Menu whose listeners start reads. Each stop detaches them and shuts
 * that Menu's executor down.
 */
package com.ralrovan.obdlogiclite.vehicle;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

public class Vehicle extends Fragment {

    private Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vehicle, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Send view to Google Analytics
        Tracker tracker = ((App) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Vehicle");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Set listeners
        menu = new Menu((Main) getActivity());
        menu.setListeners(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        menu.setListeners(false);
    }
}
