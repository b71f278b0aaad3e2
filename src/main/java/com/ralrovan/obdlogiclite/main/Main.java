/*
 * Hosts the app's main screen: a navigation drawer whose selection swaps one of six fragments into
 * the content area, plus a status line that shows the connection state. While the activity is in
 * the foreground, onResume starts and binds ConnectionService and registers ServiceReceiver, and
 * onPause undoes all three. ServiceReceiver writes each status broadcast into the shared Status
 * object and redraws the icon and text from it. Across a configuration change, Status is handed to
 * the new instance as the retained non-configuration instance. A saved boolean tells the next
 * onResume that the service is still running, so it only binds and registers again.
 */
package com.ralrovan.obdlogiclite.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.about.About;
import com.ralrovan.obdlogiclite.connection.ConnectionService;
import com.ralrovan.obdlogiclite.connection.ConnectionServiceBinder;
import com.ralrovan.obdlogiclite.dashboard.Dashboard;
import com.ralrovan.obdlogiclite.devices.Devices;
import com.ralrovan.obdlogiclite.errors.Errors;
import com.ralrovan.obdlogiclite.settings.Settings;
import com.ralrovan.obdlogiclite.vehicle.Vehicle;
import com.ralrovan.obdlogiclite.welcome.Welcome;

public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public SharedPreferences preferences;
    /**
     * Filled by ServiceConnectionBinder once binding completes and set back to null on disconnect,
     * so any use must check for null first, as onSaveInstanceState does.
     */
    public ConnectionService service;
    private ServiceConnectionBinder serviceConnection;
    private ServiceReceiver receiver;
    private Intent intent;
    private DrawerLayout dlMenuDrawer;
    private Toolbar toolbar;
    /**
     * Each one pairs a fragment instance with the title that selectFragment puts on the toolbar.
     */
    private Fragments dashboard, errors, vehicle, devices, settings, about;
    private TextView tvStatus;
    private ImageView ivStatus;
    /**
     * True only for an instance restored from state saved during a configuration change; onResume
     * clears it after its first use.
     */
    private boolean isChangingConfigurations;
    /**
     * The same object moves from one instance to the next across rotations through
     * onRetainCustomNonConfigurationInstance.
     */
    private Status status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be opened before showWelcomeScreen, which reads it.
        preferences = getSharedPreferences(getString(R.string.appPreferences), Context.MODE_PRIVATE);
        // If this starts the welcome screen and calls finish(), the rest of onCreate still runs,
        // because finish() does not return early.
        showWelcomeScreen();

        setContentView(R.layout.main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // New instances are built on every onCreate, so after a rotation the fragment the manager
        // restored is never one of these. Picking its menu entry again therefore replaces it with
        // the new instance.
        dashboard = new Fragments(new Dashboard(), getString(R.string.menuDashboard));
        errors = new Fragments(new Errors(), getString(R.string.menuErrors));
        vehicle = new Fragments(new Vehicle(), getString(R.string.menuVehicle));
        devices = new Fragments(new Devices(), getString(R.string.menuDevices));
        settings = new Fragments(new Settings(), getString(R.string.menuSettings));
        about = new Fragments(new About(), getString(R.string.menuAbout));

        toolbar = findViewById(R.id.toolbar);
        dlMenuDrawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        tvStatus = findViewById(R.id.tvStatus);
        ivStatus = findViewById(R.id.ivStatus);

        setSupportActionBar(toolbar);
        // Links the drawer to the toolbar's navigation icon; syncState makes the icon match
        // whether the drawer is open now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, dlMenuDrawer, toolbar, R.string.appName, R.string.appName);
        toggle.syncState();

        if (navigationView != null)
            navigationView.setNavigationItemSelectedListener(this);
        dlMenuDrawer.addDrawerListener(toggle);

        // Sends the shortcut broadcast only once, governed by a stored flag.
        addShortcutToDesktop(this);

        serviceConnection = new ServiceConnectionBinder();
        receiver = new ServiceReceiver();
        intent = new Intent(this, ConnectionService.class);

        // Null on a fresh start; after a rotation it is the previous instance's Status, and its
        // message is redrawn at once because the views are new.
        status = (Status) getLastCustomNonConfigurationInstance();
        if (status == null)
            status = new Status();
        else
            setStatusMessage();

        // Only a fresh start picks Errors; on a restore the fragment manager puts back the
        // fragment that was shown.
        if (savedInstanceState == null)
            selectFragment(R.id.menuErrors);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag comes from the saved state and holds for the first resume only. After a
        // configuration change the service is already running, so only binding and registering are
        // repeated.
        if (!isChangingConfigurations)
            startService(intent);
        isChangingConfigurations = false;
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
        // sets service.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Matches only broadcasts whose action is the package name, which is the same action
        // ServiceReceiver checks for.
        registerReceiver(receiver, new IntentFilter(getPackageName()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // This is the Activity method, not the field: during a rotation the service is left
            // running for the next instance.
            if (!isChangingConfigurations())
                stopService(new Intent(this, ConnectionService.class));
            unbindService(serviceConnection);
            unregisterReceiver(receiver);
        } catch (Exception exception) {
            App.e(exception);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return status;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onRestoreInstanceState reads back.
        boolean isChangingConfigurations = isChangingConfigurations();
        outState.putBoolean(Preferences.IS_CHANGING_CONFIGURATION, isChangingConfigurations);
        // Asks the bound service to close its sockets when the activity is about to be recreated.
        if (isChangingConfigurations && service != null)
            service.closeAllSockets();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs before onResume, so the flag is already set when onResume
        // decides whether to start the service.
        isChangingConfigurations = savedInstanceState.getBoolean(Preferences.IS_CHANGING_CONFIGURATION);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectFragment(item.getItemId());
        // Marks the entry so the drawer highlights the section being shown.
        item.setChecked(true);
        return true;
    }

    private void showWelcomeScreen() {
        // A missing key counts as true, so the welcome screen appears until that preference is
        // stored as false.
        if (preferences.getBoolean(Preferences.SHOW_WELCOME_SCREEN, true)) {
            // CLEAR_TASK together with NEW_TASK empties the task, so Back from the welcome screen
            // does not return to this activity.
            startActivity(new Intent(this, Welcome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    private void selectFragment(int itemId) {
        Fragments fragment;

        // Any id not matched below, including an unknown one, falls through to the dashboard.
        if (itemId == R.id.menuErrors)
            fragment = errors;
        else if (itemId == R.id.menuVehicle)
            fragment = vehicle;
        else if (itemId == R.id.menuDevices)
            fragment = devices;
        else if (itemId == R.id.menuSettings)
            fragment = settings;
        else if (itemId == R.id.menuAbout)
            fragment = about;
        else
            fragment = dashboard;

        Fragment shown = getFragmentManager().findFragmentById(R.id.rlMainContent);
        // An identity check: choosing the section already shown skips the transaction but still
        // closes the drawer and sets the title.
        if (fragment.fragment != shown) {
            // Each switch from a shown fragment is pushed on the back stack, so back returns to it.
            // commitAllowingStateLoss lets it go through even after state has been saved.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (shown != null)
                transaction.addToBackStack(null);
            transaction.replace(R.id.rlMainContent, fragment.fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
        }

        dlMenuDrawer.closeDrawer(GravityCompat.START);
        toolbar.setTitle(fragment.title);
    }

    private void addShortcutToDesktop(Context context) {
        // The flag is stored right after the broadcast whether or not a launcher acts on it, so
        // the request is sent only once.
        if (!preferences.getBoolean(Preferences.IS_SHORTCUT_INSTALLED, false)) {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context, Main.class).setAction(Intent.ACTION_MAIN));
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.appName));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));
            // Asks the launcher not to add a second icon if one already exists.
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(intent);
            preferences.edit().putBoolean(Preferences.IS_SHORTCUT_INSTALLED, true).apply();
        }
    }

    private void setStatusMessage() {
        try {
            ivStatus.setImageResource(status.icon);
            // The icon is tinted white: full opacity at alpha 255 when connected, dimmed at 170
            // otherwise.
            ivStatus.setColorFilter(Color.argb(status.alpha, 255, 255, 255));
            tvStatus.setText(status.message);
        } catch (Exception exception) {
            App.e(exception);
        }

    }

    /**
     * Implemented by the fragment that receives the XML onClick, which deleteDevice forwards to
     * it.
     */
    public interface XmlClickable {
        void deleteDevice(View v);
    }

    /**
     * Redraws only when the status id changes, so repeated broadcasts with the same id leave the
     * display untouched.
     */
    class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isStatus = action.equals(getPackageName());
            try {
                if (isStatus) {
                    // The id is a string resource id; a missing extra gives 0.
                    int id = intent.getIntExtra("id", 0);
                    if (status.id != id) {
                        status.id = id;
                        String message = intent.getStringExtra("message");
                        // For example, an empty message with id R.string.messageConnected shows
                        // that resource's text; an empty message with id 0 shows
                        // R.string.valueNoData.
                        status.message = message == null || message.length() <= 0 ? getString(id > 0 ? id : R.string.valueNoData) : message;
                        // A missing extra defaults to 1, which picks the Wi-Fi icon; any other
                        // value picks Bluetooth, matching the codes noted on
                        // Preferences.CONNECTION_TYPE.
                        status.icon = intent.getIntExtra("connectionType", 1) == 1 ? R.drawable.ic_device_wifi : R.drawable.ic_device_bluetooth;
                        // Full opacity only for the connected message; every other state is dimmed
                        // to 170.
                        status.alpha = status.id == R.string.messageConnected ? 255 : 170;
                        setStatusMessage();
                    }
                }
            } catch (Exception exception) {
                App.e(exception);
            }
        }
    }

    private class ServiceConnectionBinder implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only for the local binder that ConnectionService returns.
            service = ((ConnectionServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost unexpectedly, not on unbindService.
            service = null;
        }
    }

    /**
     * Target of an XML onClick. It forwards to the shown fragment (the devices list, also when
     * restored after a rotation), which must implement XmlClickable.
     */
    public void deleteDevice(View v) {
        ((XmlClickable) getFragmentManager().findFragmentById(R.id.rlMainContent)).deleteDevice(v);
    }
}
