/*
 * Builds one welcome page: newInstance stores the page index in the fragment's arguments, and
 * onCreateView reads it back to pick the icon and text at that index from two parallel five-entry
 * tables.
 */
package com.ralrovan.obdlogiclite.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;

public class Fragments extends Fragment {
  public static Fragments newInstance(int id) {
    Fragments fragments = new Fragments();
    Bundle bundle = new Bundle();
    // Held in the arguments bundle rather than a field, so the framework restores the index when
    // it recreates the fragment.
    bundle.putInt("id", id);
    fragments.setArguments(bundle);

    return fragments;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = getArguments().getInt("id");
    View view = inflater.inflate(R.layout.welcome_fragment, container, false);
    try {
      ImageView imageView = view.findViewById(R.id.ivIcon);
      TextView description = view.findViewById(R.id.tvDescription);
      int[] images = new int[]{
        R.drawable.welcome_ic_intro,
        R.drawable.welcome_ic_connect,
        R.drawable.welcome_ic_link,
        R.drawable.welcome_ic_obd,
        R.drawable.welcome_ic_dashboard
      };
      int[] descriptions = new int[]{
        R.string.welcomeFragment1,
        R.string.welcomeFragment2,
        R.string.welcomeFragment3,
        R.string.welcomeFragment4,
        R.string.welcomeFragment5
      };
      // Indexes 0 to 4 pick the same slot in both tables; any other index throws, is caught and
      // passed to App.e, and the page keeps its inflated defaults.
      imageView.setImageResource(images[id]);
      description.setText(getString(descriptions[id]));
    } catch (Exception e) {
      App.e(e);
    }
    return view;
  }
}
