/*
 * Shows the setup screen for when expected speakers were not found, and offers two ways to look
 * again. The retry button polls the shared setup controller for up to thirty seconds and then
 * passes control through DeviceCountHandler to navigateByDeviceCount, which picks the next naming
 * screen from completed versus expected device counts. The help button polls saved networks for up
 * to five seconds and then goes through ProceedHandler to checkWifiAndProceed, which routes by
 * Wi-Fi band and password need. Both buttons first check Wi-Fi through isNetworkReadyForRetry and
 * offer system Wi-Fi settings if it fails. The background polls share one progressDialog field,
 * and child screens can end the whole chain with result 4001.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.lang.ref.WeakReference;
import java.util.List;

import garrabex.setup.RouterInformation;
import garrabex.setup.SetupState;
import garrabex.setup.WifiBand;
import garrabex.setup.WifiNetwork;
import garrabex.setup.WifiSetupController;

/**
 * Activity that does its waiting on plain background threads, which report back through two static
 * Handler subclasses; each handler holds this activity only weakly.
 */
public class SetupDevicesNotFoundActivity extends GarraBexAppCompatActivityWithOptions {

    private final String appPackage = "com.solrovia.garrabex";
    private final String logTag = "SetupDevicesNotFoundActivity - ";
    private ApplicationSingleton garraBexController;
    /**
     * Process-wide setup controller from WifiSetupController.getInstance(); both poll threads and
     * every navigation decision read its device lists.
     */
    private WifiSetupController setupSession;
    private Context hostContext;
    private TextView messageView;
    private Button retryButton;
    private Button helpButton;
    private int accentColorId;
    /**
     * Created lazily by startSearch or waitForSpeakers and set back to null after dismiss, so the
     * next wait builds a fresh dialog; both waits share this one field.
     */
    private ProgressDialog progressDialog;
    private ProceedHandler proceedHandler;
    private DeviceCountHandler countHandler;
    /**
     * Cached after the first showWifiSettingsDialog call so repeated failed checks reuse one
     * dialog instead of stacking new ones.
     */
    private AlertDialog wifiDialog;

    /**
     * A null list counts as zero; otherwise only entries whose setup state is COMPLETED are
     * counted, e.g. states COMPLETED, other, COMPLETED give 2.
     */
    private int countCompletedDevices(List<WifiNetwork> devices) {
        int result = 0;
        if (devices != null) {
            for (int index = 0; index < devices.size(); index++) {
                if (devices.get(index).getSetupState() == SetupState.COMPLETED) {
                    result += 1;
                }
            }
        }
        return result;
    }

    /**
     * Runs on the main thread when a search ends. It compares completed Wi-Fi setups with the
     * number of device groups the controller expects, and only an exact, non-zero match leads to
     * naming.
     */
    private void navigateByDeviceCount() {
        int completedDevices = countCompletedDevices(setupSession.getWifiNetworks());
        List<DeviceGroup> targetSpeakers = setupSession.getSolroviaNetworks();
        int expectedCount = targetSpeakers.size();
        // An expected count of zero always lands here, even with completed devices, so nothing is
        // expected means no navigation.
        if ((expectedCount == 0) || (completedDevices != expectedCount)) {
            // Only a surplus moves on, e.g. 2 expected and 3 completed opens
            // SetupSomeDetectedActivity, while 3 expected and 2 completed leaves the user on this
            // screen; this branch does not finish the activity.
            if ((expectedCount > 0) && (expectedCount < completedDevices)) {
                Intent moreDevicesIntent = new Intent(getApplicationContext(), SetupSomeDetectedActivity.class);
                moreDevicesIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(moreDevicesIntent);
            }
        } else {
            // Exactly one match goes straight to the rename screen for that group; a group with no
            // names passes an empty string as the device id.
            if (expectedCount == 1) {
                DeviceGroup theSpeaker = targetSpeakers.get(0);
                String theSpeakerName = "";
                List<String> speakerNames = theSpeaker.getAllNames();
                if (speakerNames.size() > 0) {
                    theSpeakerName = speakerNames.get(0);
                }
                // Marks setup as in progress before the rename screen opens; the multi-device
                // branch below does not set this flag.
                garraBexController.setSetupInProgress(true);
                Intent intent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
                intent.putExtra("renameSpeakersFromVolumePage", false);
                intent.putExtra("theIDOfTheDeviceToRename", theSpeakerName);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            } else {
                // Two or more matching devices go to the screen that names several devices;
                // FLAG_ACTIVITY_FORWARD_RESULT hands that screen's result to this activity's
                // caller.
                Intent intent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Built in onCreate on the main thread, so its messages are handled on the main looper, where
     * navigation and UI calls are allowed.
     */
    private static class DeviceCountHandler extends Handler {

        /**
         * Weak so that a queued message does not keep a finished activity reachable; if the
         * activity was collected, the message is dropped.
         */
        private final WeakReference activityRef;

        @Override
        public void handleMessage(Message msg) {
            SetupDevicesNotFoundActivity activity = (SetupDevicesNotFoundActivity) activityRef.get();
            if (activity != null) {
                activity.navigateByDeviceCount();
            }
        }

        private DeviceCountHandler(SetupDevicesNotFoundActivity activity) {
            activityRef = new WeakReference(activity);
        }
    }

    /**
     * Shows a modal progress dialog, then polls on a new thread once a second for up to 30
     * seconds. It posts one message to doneHandler either when all expected devices have completed
     * or when time runs out.
     */
    private void startSearch(final Handler doneHandler) {
        // Reuses a dialog still held from an earlier wait; the key listener swallows a first
        // SEARCH key press and lets every other key through.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(StringResourceIds.progressMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        // Stop the default search behavior
                        return true;
                    }
                    // Perform default behavior
                    return false;
                }
            });
        }
        progressDialog.show();

        // One thread per call; every call to this method starts another poll loop.
        new Thread(new Runnable() {
            int seconds = 0;
            public void run() {
                // An interrupted sleep skips the increment, so the loop counts only full
                // one-second sleeps, not attempts.
                seconds = 0;
                while (seconds < 30) {
                    try {
                        Thread.sleep(1000);
                        seconds++;
                    } catch (InterruptedException e) {
                    }

                    int completedDevices = countCompletedDevices(setupSession.getWifiNetworks());
                    List<DeviceGroup> targetSpeakers = setupSession.getSolroviaNetworks();
                    int expectedCount = targetSpeakers.size();
                    // Equality includes zero expected and zero completed, so that case ends the
                    // wait after the first second.
                    if (completedDevices == expectedCount) {
                        // Found all of them
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // A timeout sends the same empty message below, so navigateByDeviceCount
                        // cannot tell success from timeout and re-checks the counts itself.
                        Message doneMsg = doneHandler.obtainMessage();
                        doneHandler.sendMessage(doneMsg);
                        return;
                    }
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                Message doneMsg = doneHandler.obtainMessage();
                doneHandler.sendMessage(doneMsg);
            }
        }).start();
    }

    /**
     * Same weak-reference pattern as DeviceCountHandler, but each message runs
     * checkWifiAndProceed.
     */
    private static class ProceedHandler extends Handler {

        private final WeakReference activityRef;

        @Override
        public void handleMessage(Message msg) {
            SetupDevicesNotFoundActivity activity = (SetupDevicesNotFoundActivity) activityRef.get();
            if (activity != null) {
                activity.checkWifiAndProceed();
            }
        }

        private ProceedHandler(SetupDevicesNotFoundActivity activity) {
            activityRef = new WeakReference(activity);
        }
    }

    /**
     * Same dialog and poll pattern as startSearch, but for at most 5 seconds, and it stops as soon
     * as the setup controller reports at least one saved network. Every outcome ends in a
     * ProceedHandler message.
     */
    private void waitForSpeakers() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(StringResourceIds.progressMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        // Stop the default search behavior
                        return true;
                    }
                    // Perform default behavior
                    return false;
                }
            });
        }
        progressDialog.show();

        // The seconds counter starts at zero with each new Runnable, so every button press gets a
        // full five-second window.
        new Thread(new Runnable() {
            int seconds = 0;
            public void run() {
                while (seconds < 5) {
                    try {
                        Thread.sleep(1000);
                        seconds++;
                    } catch (InterruptedException e) {
                    }

                    List<WifiNetwork> savedNetworks = setupSession.getSavedNetworks();
                    int connectedDevices = savedNetworks.size();
                    // One saved network is enough; checkWifiAndProceed re-reads the list and
                    // decides from it.
                    if (connectedDevices > 0) {
                        // Found one
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        Message doneMsg = proceedHandler.obtainMessage();
                        proceedHandler.sendMessage(doneMsg);
                        return;
                    }
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                Message doneMsg = proceedHandler.obtainMessage();
                proceedHandler.sendMessage(doneMsg);
            }
        }).start();
    }

    /**
     * Opens the password-entry screen only when the router needs one, clearing the zone flag
     * first; otherwise it opens the no-password screen. Both use request code 0, so their results
     * come back through onActivityResult.
     */
    private void navigateForPassword(RouterInformation targetSpeaker) {
        if (targetSpeaker.getPasswordRequired()) {
            garraBexController.setZoneFlag(false);
            startActivityForResult(new Intent(getApplicationContext(), SetupEnterPasswordActivity.class), 0);
        } else {
            startActivityForResult(new Intent(getApplicationContext(), SetupNoPasswordActivity.class),0);
        }
    }

    /**
     * GHZ_2_4 opens 2.4 GHz network selection, GHZ_5 opens the no-5 GHz notice, and any other band
     * does nothing.
     */
    private void navigateForBand(WifiBand band) {
        switch (band) {
            case GHZ_2_4 :
                startActivityForResult(new Intent(getApplicationContext(), SetupSelect2_4GHzNetworkActivity.class), 0);
                break;
            case GHZ_5 :
                // DO NOT use the FLAG_ACTIVITY_CLEAR_TOP.
                startActivityForResult(new Intent(getApplicationContext(), SetupNo5GHzDetectedActivity.class), 0);
                break;
            default :
                break;
        }
    }

    /**
     * Replaces the default back action with a confirmation dialog, so back never leaves setup
     * without the user choosing to.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder backPressedDialog = DialogHelper.createDialogBuilder(this);
        backPressedDialog.setIcon(ResourceIds.exitSetupDialogIcon);
        backPressedDialog.setTitle(StringResourceIds.exitSetupTitle);
        backPressedDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    // Stop the default search behavior
                    return true;
                }
                // Perform default behavior
                return false;
            }
        });
        // The exit choice sits on the negative button. It clears the session state before going
        // home, so the next setup starts from the beginning.
        backPressedDialog.setNegativeButton(StringResourceIds.exitSetup, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reset to beginning of setup.
                setupSession.restartSetup();

                // Navigate home
                Bundle options = new Bundle();
                options.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
                returnToMainMenu(options);
                finish();
            }
        });
        // A null listener means Cancel only closes the dialog and the user stays on this screen.
        backPressedDialog.setPositiveButton(android.R.string.cancel, null);
        backPressedDialog.show();
    }

    /**
     * Decides the next screen once saved networks are known. With none it shows a toast. Otherwise
     * a completed setup or an unconnected selected speaker leads to a Wi-Fi settings prompt, and a
     * connected speaker is routed by band type.
     */
    private void checkWifiAndProceed() {
        List<WifiNetwork> savedNetworks = setupSession.getSavedNetworks();
        int connectedDevices = savedNetworks.size();
        // A count is never negative, so the else branch below covers every non-empty list.
        if (connectedDevices == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), StringResourceIds.noNetworksFound, Toast.LENGTH_SHORT);
            toast.show();
        } else if (connectedDevices > 0) {
            // Update the band type, since this may have changed since starting the setup operation
            List<RouterInformation> discoveredDevices = setupSession.getBroadcastDevices();
            // Looks up the speaker picked earlier among the currently broadcasting devices; null
            // when it is not among them.
            RouterInformation theSpeaker = garraBexController.findSelectedSpeaker(discoveredDevices);
            // Folds a missing speaker into not connected, so the final else branch always has a
            // non-null speaker.
            boolean speakerConnected = (theSpeaker != null) && theSpeaker.getCurrentlyConnected();

            // Checked before connection state: a finished setup always gets this dialog, whatever
            // the speaker is doing.
            if (setupSession.isSetupComplete()) {
                AlertDialog.Builder startOverDialog = DialogHelper.createDialogBuilder(hostContext);
                startOverDialog.setMessage(getApplicationContext().getText(StringResourceIds.setupCompleteMessage));
                startOverDialog.setCancelable(false);
                startOverDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (ApplicationSingleton.getInstance().useWirelessSettings()) {
                            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        }
                        startActivityForResult(intent, 0);
                    }
                });
                startOverDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do here.  Dialog is dismissed automatically
                    }
                });
                startOverDialog.show();
            } else if (!speakerConnected) {
                // Here the speaker is missing or not currently connected; OK opens the system
                // wireless or Wi-Fi settings, as the app setting chooses, with request code 0.
                AlertDialog.Builder devicesNotFoundDialog = DialogHelper.createDialogBuilder(hostContext);
                devicesNotFoundDialog.setMessage(getApplicationContext().getText(StringResourceIds.connectToWifiMessage));

                devicesNotFoundDialog.setCancelable(false);
                devicesNotFoundDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (ApplicationSingleton.getInstance().useWirelessSettings()) {
                            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                        }
                        startActivityForResult(intent, 0);
                    }
                });
                devicesNotFoundDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do here.  Dialog is dismissed automatically
                    }
                });
                devicesNotFoundDialog.show();
            } else {
                // The band type is worked out from the saved networks, and the speaker is stored
                // as selected before routing, so later screens read it from the application
                // singleton.
                List<WifiNetwork> setupNetworks = setupSession.getSavedNetworks();
                ApplicationSingleton.WifiBandType bandType = garraBexController.getBandType(setupNetworks);
                garraBexController.setSelectedSpeaker(theSpeaker);

                // Each case stores the band type. UNKNOWN stops with a toast; single- and
                // mixed-band setups send a 5 GHz speaker to 2.4 GHz network selection, while
                // dual-band goes straight to the password step for either band.
                switch (bandType) {
                    case UNKNOWN:
                        garraBexController.setBandType(bandType);

                        Toast toast = Toast.makeText(getApplicationContext(), StringResourceIds.noNetworksFound, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    case SINGLE_BAND:
                        garraBexController.setBandType(bandType);

                        if (theSpeaker.getBand() == WifiBand.GHZ_2_4) {
                            navigateForPassword(theSpeaker);
                        } else if (theSpeaker.getBand() == WifiBand.GHZ_5) {
                            // A 5 GHz speaker on a single-band setup is sent to pick a 2.4 GHz
                            // network instead of asking for a password.
                            navigateForBand(WifiBand.GHZ_2_4);
                        }
                        break;
                    case DUAL_BAND:
                        garraBexController.setBandType(bandType);

                        // Dual band accepts either band as it is, so both branches go to the
                        // password step.
                        if (theSpeaker.getBand() == WifiBand.GHZ_2_4) {
                            navigateForPassword(theSpeaker);
                        } else if (theSpeaker.getBand() == WifiBand.GHZ_5) {
                            navigateForPassword(theSpeaker);
                        }
                        break;

                    case MIXED_BAND:
                        garraBexController.setBandType(bandType);

                        if (theSpeaker.getBand() == WifiBand.GHZ_2_4) {
                            navigateForPassword(theSpeaker);
                        } else if (theSpeaker.getBand() == WifiBand.GHZ_5) {
                            navigateForBand(WifiBand.GHZ_2_4);
                        }
                        break;
                    // Any other band type changes nothing and leaves the user on this screen.
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Every child screen is started with request code 0, so only the result code matters here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append(logTag).append("onActivityResult called ").append(resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Result 4001 is passed up and this screen finishes, so a chain of setup screens closes
        // one after another back to the one that started them.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    private void configureActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Returns true only when the app reports Wi-Fi enabled, the platform reports Wi-Fi connected
     * or connecting, and setup is not already complete. A complete setup therefore sends the user
     * to the Wi-Fi settings dialog.
     */
    private boolean isNetworkReadyForRetry() {
        boolean ready = false;

        //Check wifi
        ConnectivityManager theConnections = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = theConnections.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean nativeWifiConnected =  wifi.isConnected();
        boolean nativeWifiConnecting =  wifi.isConnectedOrConnecting();
        try {
            // The single bar evaluates both flags; with booleans the result equals a logical or.
            if (ApplicationSingleton.getInstance().isWifiEnabled() && (nativeWifiConnecting | nativeWifiConnected)) {
                ready = false;
                if (!setupSession.isSetupComplete()) {
                    ready = true;
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException from any call in the try block still allows the retry.
            ready = true;
        }

        return ready;
    }

    /**
     * Prompts the user to connect to Wi-Fi; Open settings chooses the wireless or Wi-Fi settings
     * screen from the app setting, and Cancel only dismisses.
     */
    private void showWifiSettingsDialog() {
        if (wifiDialog == null) {
            AlertDialog.Builder wifiSettingsDialog = DialogHelper.createDialogBuilder(this);
            wifiSettingsDialog.setIcon(ResourceIds.wifiSettingsDialogIcon);
            wifiSettingsDialog.setTitle(StringResourceIds.connectToWifiMessage);
            wifiSettingsDialog.setMessage(StringResourceIds.wifiSettingsMessage);
            wifiSettingsDialog.setPositiveButton(StringResourceIds.openSettings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    if (ApplicationSingleton.getInstance().useWirelessSettings()) {
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    }
                    startActivityForResult(intent, 0);
                }
            });
            wifiSettingsDialog.setNegativeButton(android.R.string.cancel, null);
            wifiDialog = wifiSettingsDialog.create();
        }
        wifiDialog.show();
    }

    /**
     * Stores the resource id the theme gives for the accent attribute, not a color value; onCreate
     * turns it into a color with getColor.
     */
    private void resolveAccentColor() {
        TypedValue accentValue = new TypedValue();
        this.getTheme().resolveAttribute(AttrIds2.accentColor, accentValue, true);
        accentColorId = accentValue.resourceId;
    }

    /**
     * Order matters here: the layout and toolbar come first, then the accent color, singletons and
     * handlers, and only then the message and button listeners, which use all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            new StringBuilder().append(logTag).append(e.getMessage());
            throw e;
        }

        // The base onCreate may have finished the activity already; stopping here skips building
        // the UI.
        if (isFinishing()) {
            return;
        }

        setContentView(ResourceIdsSetOne.activitySetupDevicesNotFound);
        setupToolbar();
        configureActionBar();
        resolveAccentColor();

        garraBexController = ApplicationSingleton.getInstance();
        setupSession = WifiSetupController.getInstance();
        hostContext = this;

        // The handlers must exist before any button click, since both poll threads post to them.
        proceedHandler = new ProceedHandler(this);
        countHandler = new DeviceCountHandler(this);

        String theName = "";
        // The name shown comes from element index 1 of the selected-device list while a device is
        // being selected; otherwise it is the selected speaker's SSID, or "AP" when no speaker is
        // stored.
        if (garraBexController.isSelectingDevice()) {
            theName = (String) garraBexController.getSelectedDeviceList().get(1);
        } else {
            RouterInformation theDevice = garraBexController.getSelectedSpeaker();
            if (theDevice != null) {
                theName = theDevice.getSsid();
            } else {
                theName = "AP";
            }
        }

        messageView = (TextView)findViewById(ViewIds.devicesNotFoundMessage);
        String setupMessageString = getString(StringResourceIds.devicesNotFoundMessage);
        // The message is rendered as HTML below, where plain newlines would collapse into spaces,
        // so they become line breaks first.
        setupMessageString = setupMessageString.replace("\n", "<br />");
        int fontAccentColor = getResources().getColor(accentColorId);
        // The name is escaped so it is shown as text, not parsed as markup
        String tempAllRedString = "<font color=\"" + fontAccentColor + "\"><b>" + TextUtils.htmlEncode(theName) + "</b></font>";
        // The resource string must contain one format specifier; the escaped name, bold and
        // colored with the accent color's integer value, is put in its place.
        String tempString = String.format(setupMessageString, tempAllRedString);
        messageView.setText(Html.fromHtml(tempString));

        retryButton = (Button)findViewById(ViewIds.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Retry waits up to 30 seconds for all expected devices and then lets
                // navigateByDeviceCount choose the screen.
                if (isNetworkReadyForRetry()) {
                    startSearch(countHandler);
                    // We can retry
                } else {
                    showWifiSettingsDialog();
                }
            }
        });

        helpButton = (Button)findViewById(ViewIds.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Help waits up to 5 seconds for a saved network and then runs
                // checkWifiAndProceed.
                if (isNetworkReadyForRetry()) {
                    // Wait a few seconds to see if the SDK detects the devices
                    waitForSpeakers();
                } else {
                    showWifiSettingsDialog();
                }
            }
        });
    }

    /**
     * Public and taking a View, the form a layout onClick attribute calls; it opens the
     * troubleshooting web page through ApplicationSingleton.openUri.
     */
    public void troubleshootButtonClicked(View view) {
        ApplicationSingleton.openUri(this, Uri.parse("https://www.vendor.example/support/trouble_shooting_3.html"));
    }
}
