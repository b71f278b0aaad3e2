/*
 * Runs the welcome walkthrough. onCreate sets a full-screen layout that keeps the screen on. Each
 * onStart builds a new Listener and Adapter and attaches them to the pager, and onStop detaches
 * both. runApplication saves a preference so the welcome screen is not shown again, then opens
 * Main in a new task.
 */
package com.ralrovan.obdlogiclite.welcome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;
import com.ralrovan.obdlogiclite.main.Preferences;

public class Welcome extends FragmentActivity {
  private Listener listener;
  private ViewPager viewPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.welcome);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Created here, after onCreate has set the layout, so the Listener's dot lookups find their
    // views.
    listener = new Listener(this);
    viewPager = findViewById(R.id.vpWelcome);
    // A limit of 5 with only five pages keeps every page alive, so swiping never rebuilds them.
    viewPager.setOffscreenPageLimit(5);
    viewPager.setAdapter(new Adapter(getSupportFragmentManager()));
    viewPager.addOnPageChangeListener(listener);
  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      viewPager.setAdapter(null);
      viewPager.removeOnPageChangeListener(listener);
    } catch (Exception e) {
      App.e(e);
    }
  }
  public void runApplication(View view) {
    SharedPreferences sharedPreferences =
      getSharedPreferences(getString(R.string.appPreferences), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(Preferences.SHOW_WELCOME_SCREEN, false).apply();
    // NEW_TASK with CLEAR_TASK removes this task's activities, so Back cannot return to the
    // walkthrough.
    startActivity(new Intent(getApplicationContext(), Main.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    finish();
  }
}
