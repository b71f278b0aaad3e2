/*
 * Moves the highlight between five page-indicator dots as the pager's selected page changes. The
 * dots are looked up in the activity's layout when the listener is built, so it must be created
 * after the content view is set. Each selection resets the dot at the stored position and then
 * marks the new one.
 */
package com.ralrovan.obdlogiclite.welcome;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ralrovan.obdlogiclite.R;

class Listener implements ViewPager.OnPageChangeListener {
  private final Activity activity;
  private int position;
  private final ImageView[] dots;

  Listener(Activity activity) {
    this.activity = activity;
    // Assumes the pager starts on page 0, so the first selection resets that dot.
    position = 0;
    dots = new ImageView[]{
      findImageView(R.id.ivStatus1),
      findImageView(R.id.ivStatus2),
      findImageView(R.id.ivStatus3),
      findImageView(R.id.ivStatus4),
      findImageView(R.id.ivStatus5)
    };
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    dots[this.position].setImageResource(R.drawable.welcome_dot_unselected);
    dots[position].setImageResource(R.drawable.welcome_dot_selected);
    this.position = position;
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  private ImageView findImageView(int id) {
    return activity.findViewById(id);
  }
}
