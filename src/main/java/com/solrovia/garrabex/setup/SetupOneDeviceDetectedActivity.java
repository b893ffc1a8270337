/*
 * Setup screen whose three buttons drive the next step of the Wi-Fi setup flow. Continue opens WPS
 * setup when the controller reports a selected network. Next looks up the selected router among
 * the broadcast devices and, in order of precedence, offers the system Wi-Fi settings when setup
 * is complete or the router is not connected, or else branches on the band type of the saved
 * networks to a password, no-password or 2.4 GHz selection screen. Scan runs a background polling
 * thread behind a progress dialog, then hands off to the main thread, which leaves this screen
 * unless exactly one saved network exists. Child screens are started for result, and result code
 * 4001 is passed back up and closes this screen.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.util.List;

import garrabex.setup.RouterInformation;
import garrabex.setup.WifiNetwork;
import garrabex.setup.WifiBand;
import garrabex.setup.WifiSetupController;

public class SetupOneDeviceDetectedActivity extends GarraBexAppCompatActivityWithOptions {

    private final String packagePrefix = "com.solrovia.garrabex";

    private final String logTag = "SetupOneDeviceDetectedActivity - ";

    /**
     * Shared setup controller; the button handlers read saved and broadcast networks from it at
     * click time, not at creation.
     */
    private WifiSetupController wifiSetupController;

    private ApplicationSingleton setupManager;

    private Context context;

    /**
     * Written only by handleSelectedNetwork from the chosen router's password flag.
     */
    private boolean passwordRequired;

    private Button continueButton;

    private Button nextButton;

    private Button scanButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            throw e;
        }

        setContentView(ResourceIdsSetOne.setupOneDeviceDetected);

        super.setupToolbar();

        configureActionBar();

        setupManager = ApplicationSingleton.getInstance();

        wifiSetupController = WifiSetupController.getInstance();

        context = this;

        List<WifiNetwork> deviceList = wifiSetupController.getSavedNetworks();

        // Replaces the first saved network with the one createWifiNetwork builds from it with flag
        // true; the size check keeps get(0) from failing on an empty list.
        if(deviceList.size() > 0) {
            deviceList.set(0, wifiSetupController.createWifiNetwork(deviceList.get(0),true));
        }

        continueButton = (Button) this.findViewById(ViewIds.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on each click so the first entry reflects the saved networks as they are
                // when Continue is pressed.
                List<WifiNetwork> deviceList = wifiSetupController.getSavedNetworks();

                if(deviceList.size() > 0) {
                    deviceList.set(0, wifiSetupController.createWifiNetwork(deviceList.get(0),true));
                }

                // When no network is selected, the click does nothing.
                if(wifiSetupController.isNetworkSelected(null)) {
                    Intent myIntent = new Intent(v.getContext(), SetupWpsGarraBexActivity.class);

                    startActivityForResult(myIntent, 0);
                }
            }
        });


        nextButton = (Button) this.findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                List broadcastDeviceList = wifiSetupController.getBroadcastDevices();

                // A null result means no broadcast device matched and is treated below as not
                // connected.
                RouterInformation foundRouterInformation = setupManager.findSelectedSpeaker(broadcastDeviceList);
                boolean  networkIsConnected = false;

                if(foundRouterInformation == null) {
                    networkIsConnected = false;
                } else {
                    networkIsConnected = foundRouterInformation.getCurrentlyConnected();
                }

                boolean isSetupComplete = wifiSetupController.isSetupComplete();
                // Setup-complete is checked before connection state, so a completed setup with a
                // disconnected router still gets the setup-complete dialog.
                if(isSetupComplete) {
                    final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);

                    builder.setMessage(getApplicationContext().getText(StringResourceIds.setupCompleteMessage));
                    builder.setCancelable(false);

                    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Defaults to the Wi-Fi settings screen and switches to the wider
                            // wireless settings screen when the singleton's flag asks for it.
                            Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);

                            if (ApplicationSingleton.getInstance().useWirelessSettings()) {
                                myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            }

                            startActivityForResult(myIntent, 0);
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    builder.show();
                } else if(networkIsConnected == false) {
                    AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);

                    builder.setMessage(getApplicationContext().getText(StringResourceIds.notConnectedMessage));
                    builder.setCancelable(false);

                    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);

                            if (ApplicationSingleton.getInstance().useWirelessSettings()) {
                                myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            }

                            startActivityForResult(myIntent, 0);
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    builder.show();
                } else {
                    // Only reached with a non-null router that is connected, so the band checks
                    // below can call getBand safely.
                    List<WifiNetwork> deviceList = wifiSetupController.getSavedNetworks();

                    ApplicationSingleton.WifiBandType bandType = setupManager.getBandType(deviceList);

                    WifiBand selectedBand;

                    // Stored before any navigation so the screens opened below can read the
                    // selected router from the singleton.
                    setupManager.setSelectedSpeaker(foundRouterInformation);

                    switch(bandType) {
                        case UNKNOWN:
                            // An unknown band type shows a short message and records the type, but
                            // opens no screen.
                            Toast.makeText(getApplicationContext(), StringResourceIds.unknownBandMessage, Toast.LENGTH_SHORT).show();

                            setupManager.setBandType(bandType);
                            break;
                        case SINGLE_BAND:
                            setupManager.setBandType(bandType);

                            // On a single-band setup a 2.4 GHz router goes straight to password
                            // handling, while a 5 GHz router is sent to pick a 2.4 GHz network;
                            // any other band opens nothing.
                            if(foundRouterInformation.getBand() == WifiBand.GHZ_2_4) {
                                handleSelectedNetwork(v,foundRouterInformation);

                            } else if(foundRouterInformation.getBand() == WifiBand.GHZ_5) {
                                selectedBand = WifiBand.GHZ_2_4;

                                openBandSetup(v,selectedBand);
                            }
                            break;
                        case DUAL_BAND:
                            setupManager.setBandType(bandType);

                            // With dual band, either band is accepted as is.
                            if(foundRouterInformation.getBand() == WifiBand.GHZ_2_4) {
                                handleSelectedNetwork(v,foundRouterInformation);
                            } else if(foundRouterInformation.getBand() == WifiBand.GHZ_5) {
                                handleSelectedNetwork(v,foundRouterInformation);
                            }
                            break;
                        case MIXED_BAND:
                            setupManager.setBandType(bandType);

                            // Mixed band follows the single-band rule: 5 GHz routers are
                            // redirected to 2.4 GHz selection.
                            if(foundRouterInformation.getBand() == WifiBand.GHZ_2_4) {
                                handleSelectedNetwork(v,foundRouterInformation);
                            } else if(foundRouterInformation.getBand() == WifiBand.GHZ_5) {
                                selectedBand = WifiBand.GHZ_2_4;

                                openBandSetup(v,selectedBand);
                            }

                            break;
                        default:
                            break;
                    }
                }
            }
        });

        scanButton = (Button) this.findViewById(ViewIds.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Bound to the main looper so checkDeviceCount, which starts activities and
                // finishes this one, runs on the UI thread although the message comes from the
                // polling thread; the message content is ignored.
                final Handler mHandler = new Handler(Looper.getMainLooper()) {
                    /*
                     * handlemessage() defines the operations to perform when
                     * the Handler receives a new Message to process.
                     */
                    @Override
                    public void handleMessage(Message inputMessage) {

                        checkDeviceCount(v);

                    }
                };

                waitForDevices(v, mHandler);

            }
        });
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Branches on the child's result code, not the request code; 4001 is echoed to this
        // screen's caller so a chain of setup screens closes together.
        switch (resultCode) {
            case 4001:
                setResult(4001);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(SetupOneDeviceDetectedActivity.this);

        builder.setIcon(ResourceIds.cancelSetupIcon);

        builder.setTitle(StringResourceIds.exitSetupTitle);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the first press of the search key while the exit dialog is up;
                // repeats and all other keys pass through.
                if (
                        (keyCode == KeyEvent.KEYCODE_SEARCH) &&
                                (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        // The negative button carries the exit action: it restarts setup, asks for a return to the
        // main menu with the reset flag set, then closes this screen. The cancel button has no
        // listener and only dismisses the dialog.
        builder.setNegativeButton(StringResourceIds.exitSetupConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {


                wifiSetupController.restartSetup();

                Bundle myBundle = new Bundle();

                myBundle.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);

                returnToMainMenu(myBundle);

                finish();
            }
        });

        builder.setPositiveButton(android.R.string.cancel, null);

        builder.show();
    }

    private void configureActionBar() {
        // Hides the app icon and shows the up arrow in its place.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Routes on the saved-network count after a scan, e.g. 0 opens the nothing-found screen and 3
     * opens the multiple-devices screen, while exactly 1 keeps this screen.
     * FLAG_ACTIVITY_FORWARD_RESULT hands the new screen's result to this screen's caller, which
     * matters because this screen finishes right after.
     */
    private void checkDeviceCount(View v) {
        int deviceCount = wifiSetupController.getSavedNetworks().size();

        if(deviceCount == 0) {
            Intent myIntent = new Intent(v.getContext(), SetupNothingFoundToSetupActivity.class);

            myIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(myIntent);

            finish();
        } else if(deviceCount == 1) {
            // One device: stay on this screen
        } else if(deviceCount > 1) {
            Intent myIntent = new Intent(v.getContext(), SetupMultipleDevicesDetectedActivity.class);

            myIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(myIntent);

            finish();
        }
    }

    /**
     * Maps a band to its follow-up screen; values other than the two handled open nothing. The
     * Next handler only passes GHZ_2_4.
     */
    private void openBandSetup(View v, WifiBand selectedBand) {
        Intent myIntent;

        switch(selectedBand) {
            case GHZ_5:
                myIntent = new Intent(v.getContext(), SetupNo5GHzDetectedActivity.class);

                startActivityForResult(myIntent, 0);
                break;
            case GHZ_2_4:
                myIntent = new Intent(v.getContext(), SetupSelect2_4GHzNetworkActivity.class);

                startActivityForResult(myIntent, 0);
                break;
            default:
                break;
        }
    }

    private void handleSelectedNetwork(View v, RouterInformation foundRouterInformation) {
        Intent myIntent;
        passwordRequired = foundRouterInformation.getPasswordRequired();

        if (passwordRequired) {
            // Clears the verified flag before the password screen opens, so a password verified
            // earlier is not carried over.
            setupManager.setPasswordVerified(false);

            myIntent = new Intent(v.getContext(), SetupEnterPasswordActivity.class);

            startActivityForResult(myIntent, 0);
        } else {
            myIntent = new Intent(v.getContext(), SetupNoPasswordActivity.class);

            startActivityForResult(myIntent, 0);
        }
    }

    private void waitForDevices(final View v, final Handler mHandler) {

        // Indeterminate and not cancelable, so the user waits until the thread dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(StringResourceIds.scanProgressMessage), true, false);

        Thread thread = new Thread(new Runnable() {
            // Counts completed one-second sleeps; an interrupted sleep skips the increment, so
            // that second is retried.
            int time = 0;
            @Override
            public void run() {

                /*
                 * Delays the current thread by 1000
                 * milliseconds
                 */
                while (time < 5) {
                    try {
                        Thread.sleep(1000);
                        time++;
                    } catch (java.lang.InterruptedException e) {

                    }
                    // Stops early once any saved network appears: networks found after the second
                    // sleep dismiss the dialog after about two seconds. With none, the loop ends
                    // after five sleeps and the message is still sent, leading to the
                    // nothing-found screen.
                    if (wifiSetupController.getSavedNetworks().size() > 0) {
                        dialog.dismiss();

                        Message m = mHandler.obtainMessage();

                        mHandler.sendMessage(m);
                        return;
                    }
                }
                dialog.dismiss();

                Message m = mHandler.obtainMessage();

                mHandler.sendMessage(m);
            }
        });
        thread.start();

    }
}
