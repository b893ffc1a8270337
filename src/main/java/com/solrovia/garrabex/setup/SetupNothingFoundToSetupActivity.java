/*
 * Shown when setup found nothing to set up. Its button starts a search: a modal progress dialog
 * appears while a background thread checks WifiSetupController's saved networks once a second for
 * up to five seconds. The thread then posts to ActivityHandler, which calls navigateByDeviceCount
 * on the main thread. With one saved network the flow goes to the one-device screen, with several
 * to the multiple-device screen, and with none it stays here. For certain brands, two links open
 * SetupPromptActivity with a boolean extra. Back restarts setup, and result code 4001 from a child
 * is passed on to this screen's caller.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import garrabex.setup.WifiSetupController;

import java.lang.ref.WeakReference;

public class SetupNothingFoundToSetupActivity extends GarraBexAppCompatActivityWithOptions {

    //Logging Variables
    private final String appPackage = "com.solrovia.garrabex";
    private final String logTag = "SetupNothingFoundToSetupActivity - ";

    private WifiSetupController deviceManager;

    private ActivityHandler handler;

    private ProgressDialog progressDialog;
    private View anchorView;

    /**
     * Set to true when a search starts and back to false when a check finds a saved network.
     */
    boolean searching;

    /**
     * The activity is held through a WeakReference, so a queued message does not keep a destroyed
     * screen alive; if the activity has been collected, the message is dropped. The handler is
     * created in onCreate with no Looper argument, so it uses the main thread's looper and
     * handleMessage runs on the UI thread.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference activityRef;

        @Override
        public void handleMessage(Message msg) {
            SetupNothingFoundToSetupActivity activity = (SetupNothingFoundToSetupActivity) activityRef.get();
            if (activity != null) {
                activity.navigateByDeviceCount();
            }
        }

        private ActivityHandler(SetupNothingFoundToSetupActivity activity) {
            activityRef = new WeakReference(activity);
        }
    }

    /**
     * With a count of 0 nothing happens and the user stays on this screen. A count of 1 or more
     * first disconnects every active zone at indices 0 to 15 and resets the zones, then opens the
     * matching screen.
     */
    private void navigateByDeviceCount() {

        int deviceCount = deviceManager.getSavedNetworks().size();

        if (deviceCount == 1) {

            for (int i = 0; i < 16; i++) {
                ZoneId activeZone = ApplicationSingleton.getInstance().getZoneAt(i);
                if (zoneManager.isZoneActive(activeZone)) zoneManager.disconnectZone(activeZone);
            }

            zoneManager.resetZones();

            // FLAG_ACTIVITY_FORWARD_RESULT sends the next screen's result to this screen's caller,
            // and finish() removes this screen, so Back skips it. anchorView is set by the search
            // thread before the message is sent, and only its context is used.
            Intent intent = new Intent(anchorView.getContext(), SetupOneDeviceDetectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);

            finish();

        } else if (deviceCount > 1) {

            for (int i = 0; i < 16; i++) {
                ZoneId activeZone = ApplicationSingleton.getInstance().getZoneAt(i);
                if (zoneManager.isZoneActive(activeZone)) zoneManager.disconnectZone(activeZone);
            }

            zoneManager.resetZones();

            Intent intent = new Intent(anchorView.getContext(), SetupMultipleDevicesDetectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);

            finish();
        }
    }


    /**
     * The link on the prompt text passes true and the alternate link passes false. The value
     * travels as a boolean extra under the fixed key below, and the screen opens with a zoom-in
     * transition.
     */
    private void openPromptActivity(boolean openToExtendedSetup) {

        Bundle dataBundle = new Bundle();

        dataBundle.putBoolean("com.solrovia.garrabex.speaker.ui.startup.show_dish_setup", openToExtendedSetup);

        ActivityTransitions.startActivityWithExtras(this, SetupPromptActivity.class,
                ActivityTransitions.TransitionType.ZOOM_IN, dataBundle);
    }


    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void searchForDevices(final View v) {
        // The dialog is built once and reused. It is set back to null after each dismiss, so the
        // next search builds a new one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);

            progressDialog.setTitle("");
            progressDialog.setMessage(getString(StringResourceIds.searching_for_devices));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // The dialog cannot be cancelled. This listener also consumes the first press of the
            // search key (repeat count 0); every other key returns false and is handled as usual.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                        return true;
                    return false;
                }
            });
        }

        progressDialog.show();

        searching = true;

        new Thread(new Runnable() {

            int seconds = 0;

            @Override
            public void run() {

                //poll the saved device count once a second for up to 5 seconds.
                while (seconds < 5) {
                    try {
                        Thread.sleep(1000);
                        seconds++;
                    } catch (InterruptedException ex) {
                    }

                    int savedDevicesCount = deviceManager.getSavedNetworks().size();
                    if (savedDevicesCount > 0) {
                        // Dismiss if dialog exists
                        if (!isFinishing() && progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // anchorView must be set before the message is sent, because
                        // navigateByDeviceCount reads it to build its Intent.
                        anchorView = v;

                        Message msg = handler.obtainMessage();
                        handler.sendMessage(msg);

                        searching = false;
                        return;
                    }
                }

                //If no device found after 5 sec.
                // Dismiss if dialog exists
                if (!isFinishing() && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // After five checks the message is still sent. navigateByDeviceCount reads the
                // count again: if a network was saved after the last check it still moves on, and
                // otherwise the user stays here and can search again.
                anchorView = v;

                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The controller restarts setup before the back transition runs and the screen closes.
        deviceManager.restartSetup();

        onBackNavigation();

        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {

        try {
            super.onCreate(icicle);
        } catch (NullPointerException npe) {
            throw npe;
        }
        setContentView(ResourceIdsSetOne.setup_nothing_found_to_setup);

        setupToolbar();

        setupActionBar();

        deviceManager = WifiSetupController.getInstance();

        // Builds whose package name starts with the prefix below show the alternate message
        // instead of the layout's text.
        if (getPackageName().startsWith("com.wren")) {
            TextView detailTextView = (TextView) findViewById(ViewIds.nothing_found_text);
            detailTextView.setText(StringResourceIds.nothing_found_alternate_message);
        }

        handler = new ActivityHandler(this);
        progressDialog = null;

        Button searchButton = (Button) findViewById(ViewIds.primary_button);
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchForDevices(v);
            }
        });

        // For the listed brands, the links container is shown and each link view's whole text
        // becomes one clickable span. LinkMovementMethod is what lets a ClickableSpan receive
        // taps. The null checks let a layout leave out either link view.
        if (BrandConstants.brand == Brand.DISH || BrandConstants.brand == Brand.DTS
                || BrandConstants.brand == Brand.PHILIPS || BrandConstants.brand == Brand.POLK_OMNI) {
            View separator = findViewById(ViewIds.setup_links_container);
            separator.setVisibility(View.VISIBLE);

            TextView textView = (TextView) findViewById(ViewIds.setup_prompt_link);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setVisibility(View.VISIBLE);
                Spannable spannableText = new SpannableString(textView.getText());
                spannableText.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openPromptActivity(true);
                    }
                }, 0, textView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableText);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            textView = (TextView) findViewById(ViewIds.alternate_setup_link);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setVisibility(View.VISIBLE);
                Spannable spannableText = new SpannableString(textView.getText());
                spannableText.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openPromptActivity(false);
                    }
                }, 0, textView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableText);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog that is still showing is dismissed here, so it is not left attached to the
        // destroyed screen's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
