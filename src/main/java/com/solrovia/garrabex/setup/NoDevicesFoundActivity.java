/*
 * Polls on a background thread until the device list becomes non-empty, then leaves setup for the
 * main menu. PollingThread posts an empty message every 500 ms to ActivityHandler, which runs
 * checkDeviceReady on the thread that created it, the main thread in onCreate. The first check
 * that sees at least one device stops polling, sets navigated, restarts the setup session and goes
 * either through returnToMainMenu with an update flag or straight to MainActivity. The user can
 * also retry the search, open troubleshooting help, or confirm leaving through the back dialog.
 */
package com.solrovia.garrabex.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import androidx.appcompat.app.AlertDialog;

import app.update.state.UpdateAvailability;

import java.lang.ref.WeakReference;
import java.util.List;

import garrabex.setup.WifiSetupController;

public class NoDevicesFoundActivity extends GarraBexAppCompatActivityWithOptions {

    // ********************************************************************************************
    // PRIVATE FINAL VARIABLES
    // ********************************************************************************************

    /**
     * Base package name of the application.
     */
    private final String basePackage = "com.solrovia.garrabex";

    /**
     * The tag to denote the application calling the log
     */
    private final String logTag = "NoDevicesFoundActivity - ";

    // ********************************************************************************************
    // PRIVATE VARIABLES
    // ********************************************************************************************

    private WifiSetupController setupSession;

    // ********************************************************************************************
    // PRIVATE VARIABLES
    // ********************************************************************************************

    private Button retryButton;

    /**
     * Created and started in onCreate; stopped once a device is found, and stopped and cleared in
     * onDestroy.
     */
    private PollingThread pollingThread;

    /**
     * Stops navigation from running twice: messages already queued when polling stops still reach
     * checkDeviceReady, and this flag turns them into no-ops.
     */
    private boolean navigated;

    /**
     * Receives the polling thread's messages; it is built in onCreate, so its handleMessage runs
     * on the main thread.
     */
    private ActivityHandler handler;

    // ********************************************************************************************
    // PRIVATE METHODS
    // ********************************************************************************************

    private void checkDeviceReady() {
        // zoneManager comes from the superclass; a null or empty list means no device yet, and the
        // next poll tries again.
        final List devices = zoneManager.getDevices();

        if (!navigated && devices != null && devices.size() > 0) {
            if (pollingThread != null) {
                pollingThread.stopPolling();
            }

            // Set before leaving, so any later poll message does nothing.
            navigated = true;

            // The setup session is restarted on both exit paths below, as it is on the back-dialog
            // confirm path.
            setupSession.restartSetup();

            // Any availability other than NO_UPDATE, including an unknown state, takes the update
            // path.
            if (UpdateManager.getInstance().getUpdateSession(null) != UpdateAvailability.NO_UPDATE) {
                final Bundle args = new Bundle();
                args.putBoolean("com.solrovia.garrabex.UpdateAvailable", true);
                returnToMainMenu(args);
                this.finish();
            } else {
                final Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the
                // front and removes the activities above it, instead of stacking a new instance.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // If this activity was started for a result, that result is owed by MainActivity
                // instead.
                i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(i);

                this.finish();
            }
        }
    }

    /**
     * Used to configure this activity's ActionBar to remove various unnecessary elements.
     */
    private void configureActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Replaces this screen with the search screen, passing on any pending result; polling stops
     * when onDestroy runs after finish.
     */
    private void openSearching(View view) {
        Intent i = new Intent(getApplicationContext(), SetupSearchingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(i);
        this.finish();
    }

    // ********************************************************************************************
    // PUBLIC METHODS
    // ********************************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append(logTag + "onActivityResult called ").append(resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        // A child ending with 4001 makes this activity also end with 4001, so that code passes
        // back up through each setup screen in the chain.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; the user must confirm in this dialog.
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setIcon(ResourceIds.backDialogIcon);
        builder.setTitle(StringResourceIds.backDialogText);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the search key on its first press, with no repeat, is consumed. All other keys
                // get the dialog's default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // The negative button carries the confirm action; the positive button is Cancel, and its
        // null listener only dismisses the dialog.
        builder.setNegativeButton(StringResourceIds.backDialogConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setupSession.restartSetup();

                final Bundle args = new Bundle();
                args.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
                returnToMainMenu(args);
                NoDevicesFoundActivity.this.finish();
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call to the parent onCreate, rethrowing a NullPointerException thrown there.
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            new StringBuilder().append(logTag).append(e.getMessage());
            throw e;
        }

        // Set the content view here so that we can tie up our variables to the UI elements from the layout
        setContentView(ResourceIdsSetOne.noDevicesFoundLayout);

        // ensure toolbar is set up
        setupToolbar();

        // Hides the app icon and shows the up arrow.
        configureActionBar();

        setupSession = WifiSetupController.getInstance();

        // Must exist before the polling thread starts, since the thread sends to it on its first
        // loop.
        handler = new ActivityHandler(this);

        retryButton = findViewById(ViewIds.primaryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearching(view);
            }
        });

        // Reset on each creation, so a new instance can navigate once.
        navigated = false;

        // The first device check happens about 500 ms after this, following the thread's first
        // sleep.
        pollingThread = new PollingThread(handler);
        pollingThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check lets a second call do nothing.
        if (pollingThread != null) {
            pollingThread.stopPolling();
            pollingThread = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void troubleshootButtonClicked(View v) {
        // Send the user to the troubleshooting page of the website
        ApplicationSingleton.openUri(this, Uri.parse("https://www.speaker-vendor.example/support/trouble_shooting_1.html"));

        // Closing after opening the help page also stops polling through onDestroy.
        finish();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; once it has been collected, messages are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference activityRef;

        private ActivityHandler(NoDevicesFoundActivity a) {
            activityRef = new WeakReference<NoDevicesFoundActivity>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            NoDevicesFoundActivity a = (NoDevicesFoundActivity) activityRef.get();
            if (a != null) {
                a.checkDeviceReady();
            }
        }
    }

    private class PollingThread extends Thread {
        /**
         * 1 means keep polling; volatile makes the 0 written from the main thread visible to the
         * loop. The loop only checks this at the top, so one more message can be sent after
         * stopPolling.
         */
        volatile int running;
        Handler handler;

        PollingThread(Handler h) {
            handler = h;
            running = 1;
        }

        public void stopPolling() {
            running = 0;
        }

        @Override
        public void run() {
            while (running == 1) {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                // The message carries no data; its arrival is the signal to check.
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        }
    }
}
