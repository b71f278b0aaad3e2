/*
 * Hosts the trouble code screen. Each onStart builds a new Menu on the current activity's views
 * and attaches its listeners. Each onStop detaches them, which also dismisses Menu's dialog and
 * shuts down its executor.
 */
package com.ralrovan.obdlogiclite.errors;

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

public class Errors extends Fragment {

    private Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.errors, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new Menu is needed on every start, because onStop shut down the previous one's
        // executor.
        this.menu = new Menu((Main)this.getActivity());
        this.menu.setListeners(true);

        Tracker tracker = ((App) this.getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Errors");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();

        this.menu.setListeners(false);

    }
}
