/*
 * Hosts the settings layout as a fragment. Each start reports a screen view to Google Analytics
 * and builds a fresh Views over the activity's widgets. setValuesToViews runs before setListeners,
 * so checking the saved buttons does not fire RadioGroupListener and write the same values back.
 */
package com.ralrovan.obdlogiclite.settings;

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

public class Settings extends Fragment {

    private Views views;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Send view to Google Analytics
        Tracker tracker = ((App) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Settings");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Set listeners
        Main main = (Main) getActivity();
        // Views looks its widgets up through the activity, so it is built here, once the
        // fragment's layout is attached, and the host activity must be Main.
        views = new Views(main);
        views.setValuesToViews();
        views.setListeners();
    }

    @Override
    public void onStop() {
        // Listeners are removed on stop, and onStart attaches them again through a new Views.
        super.onStop();

        // Unset listeners
        views.disableListeners();
    }
}
