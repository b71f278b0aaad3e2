/*
 * Feeds a pager five welcome pages, each built by Fragments.newInstance from its position, so the
 * count must match the five-entry tables in Fragments and Listener.
 */
package com.ralrovan.obdlogiclite.welcome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class Adapter extends FragmentPagerAdapter {
  public Adapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  @Override
  public Fragment getItem(int position) {
    return Fragments.newInstance(position);
  }

  @Override
  public int getCount() {
    return 5;
  }
}
