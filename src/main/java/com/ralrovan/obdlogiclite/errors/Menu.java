/*
 * Wires the error screen's read, share and delete icons and its pull-to-refresh. Reads and erases
 * are queued as Device runs on a one-thread executor, so they run one after another. Share offers
 * saving the HTML report in results as a file or mailing it. Delete either asks for the full
 * version or confirms an erase. The expected order is construction, then setListeners(true), then
 * setListeners(false); after that the executor is shut down and Errors builds a new Menu.
 */
package com.ralrovan.obdlogiclite.errors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

class Menu {

    /**
     * Lets inner listeners pass this Menu to Device.
     */
    private final Menu menu = this;
    final Main main;
    /**
     * Has a single thread, so a swipe and a tap queue their runs one after another instead of
     * running them in parallel.
     */
    private final ScheduledThreadPoolExecutor exec;
    private final ImageView ivRead;
    private final ImageView ivShare;
    private final ImageView ivDelete;
    private final SwipeRefreshLayout swipeLayout;
    /**
     * The HTML report built by Device. It is empty until a run sets it.
     */
    String results = "";
    /**
     * Holds the last dialog shown, so it can be dismissed when the listeners are detached.
     */
    private AlertDialog dialog;
    private final MenuListener menuListener;


    Menu(Main main) {

        this.main = main;

        this.ivRead = main.findViewById(R.id.ivRead);
        this.ivShare = main.findViewById(R.id.ivShare);
        this.ivDelete = main.findViewById(R.id.ivDelete);
        this.swipeLayout = main.findViewById(R.id.slErrors);

        // One listener serves all three icons and tells them apart by view.
        this.menuListener = new MenuListener();

        this.exec = new ScheduledThreadPoolExecutor(1);

    }

    /**
     * true attaches every listener. false detaches them, dismisses any open dialog and shuts the
     * executor down, so its thread ends after the queued runs.
     */
    void setListeners(boolean isStarting) {

        try {

            this.ivRead.setOnClickListener(isStarting ? this.menuListener : null);

            this.ivShare.setOnClickListener(isStarting ? this.menuListener : null);

            this.ivDelete.setOnClickListener(isStarting ? this.menuListener : null);

            this.swipeLayout.setOnRefreshListener(isStarting ? new SwipeListener() : null);

            if (this.dialog != null && !isStarting) {
                this.dialog.dismiss();
            }

            if (!isStarting) {
                this.exec.shutdown();
            }
        }
        catch (Exception e) {
            App.e(e);
        }

    }

    /**
     * type selects the action. For share, which is the index picked from R.array.buttonsShare: 0
     * saves, 1 mails, and any other value does nothing.
     */
    private class DialogListener implements DialogInterface.OnClickListener {

        final int type;

        DialogListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            try {

                Tracker tracker = ((App) main.getApplication()).getDefaultTracker();

                if (this.type == Device.TYPE_SHARE_DTC) {

                    // The name has minute resolution, so two saves in the same minute produce the
                    // same name. Locale.US keeps the digits in ASCII.
                    String fileName = App.f("trouble_codes_%s.html", new SimpleDateFormat("yy-MM-dd_HH-mm", Locale.US)
                            .format(System.currentTimeMillis()));

                    // Save
                    if (which == 0) {

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Save results to local storage")
                                .build());

                        menu.dialog = new AlertDialog.Builder(main)
                                .setTitle(R.string.messageShareDtc)
                                .setMessage((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Values.exportDtcToFile(main, menu.results, fileName))
                                        ? R.string.messageFileSaved : R.string.messageErrorSavingFile)
                                .setPositiveButton(R.string.buttonOk, null)
                                .create();

                        menu.dialog.show();

                    // Send via the mail
                    }
                    else if(which == 1) {

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Send results via mail")
                                .build());

                        // Written before the mail intent so the attachment exists; a failed save
                        // sends no mail. The attachment path assumes the file lands in "RalroVan"
                        // under external storage.
                        if (Values.exportDtcToFile(main, menu.results, fileName))
                            main.startActivity(new Intent(android.content.Intent.ACTION_SEND)
                                .setType("plain/text")
                                .putExtra(android.content.Intent.EXTRA_EMAIL, "")
                                .putExtra(android.content.Intent.EXTRA_SUBJECT, "Errors and messages")
                                .putExtra(android.content.Intent.EXTRA_TEXT, "Errors and messages")
                                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(App.f("%s/RalroVan", Environment.getExternalStorageDirectory()), fileName))));
                    }

                }
                else if (this.type == Device.TYPE_ERASE_DTC) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Erase DTC")
                            .build());

                    // The erase waits behind any read already queued on the same executor.
                    menu.exec.execute(new Device(menu, Device.TYPE_ERASE_DTC));

                }
                else if (this.type == Device.TYPE_TRY_FULL_VERSION) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Try full version")
                            .build());

                    // The market link is tried first. If starting it throws, for example when no
                    // app handles market links, the web store page is opened instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.f("market://details?id=%s", "com.ralrovan")));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        main.startActivity(intent);
                    }
                    catch (Exception e) {
                        main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.f("http://play.google.com/store/apps/details?id=%s", "com.ralrovan"))));
                    }
                }
            }
            catch (Exception e) {
                App.e(e);
            }
        }
    }

    private class SwipeListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Pull-to-refresh starts the same read as the read icon.
            exec.execute(new Device(menu, Device.TYPE_READ_DTC));
        }

    }

    private class MenuListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.equals(ivRead)) {

                exec.execute(new Device(menu, Device.TYPE_READ_DTC));

            }
            else if (v.equals(ivShare)) {

                dialog = new AlertDialog.Builder(main)
                        .setTitle(R.string.messageShareDtc)
                        .setItems(R.array.buttonsShare, new DialogListener(Device.TYPE_SHARE_DTC))
                        .setNegativeButton(R.string.buttonCancel, null)
                        .create();
                dialog.show();

            }
            else if (v.equals(ivDelete)) {

                // The lite build is detected by the value of this string resource and only gets
                // the full-version prompt.
                if (App.getAppString(R.string.appPreferences).equals("obdlogiclite")) {

                    dialog = new AlertDialog.Builder(main)
                            .setMessage(R.string.messageFullRequired)
                            .setPositiveButton(R.string.buttonOk, new DialogListener(Device.TYPE_TRY_FULL_VERSION))
                            .setNegativeButton(R.string.buttonCancel, null)
                            .create();
                    dialog.show();

                }
                else {

                    // This check runs only when a service exists; Device checks the connection and
                    // busy state again when it runs.
                    if (main.service != null && main.service.isBusy()) {
                        App.t(main, App.getAppString(R.string.messagePleaseWait));
                    }
                    else {
                        dialog = new AlertDialog.Builder(main)
                                .setMessage(R.string.messageClearDtc)
                                .setPositiveButton(R.string.buttonOk, new DialogListener(Device.TYPE_ERASE_DTC))
                                .setNegativeButton(R.string.buttonCancel, null)
                                .create();
                        dialog.show();
                    }
                }
            }
        }
    }
}
