/*
 * Shows the Wi-Fi setup screen and sends a one-time completion broadcast once the device reports a
 * Wi-Fi connection. onResume checks straight away and starts a PollingThread that is given the
 * WeakHandler and a 1000 ms period. Each message the handler receives runs the same check. The
 * polling is stopped in onPause and onDestroy. The searching layout gives way to the connected
 * layout after 5 seconds, or at once when the arguments mark the launch as coming from startup.
 * The expansion-file check either broadcasts a dialog action directly or runs a loader behind a
 * please-wait dialog, and its state is saved across recreation.
 */
package app.devicesetup2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.BaseFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.update.ExpansionFileChecker;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A fragment that provides a UI for Wi-Fi setup.
 */
public class WifiSetupFragment extends BaseFragment {
    /**
     * Singleton queried for isWifiConnected on every check.
     */
    private ApplicationSingleton helper;
    /**
     * Reset in onAttach, so at most one completion broadcast is sent per attach.
     */
    private boolean completionSent;
    private LocalBroadcastManager router;

    private RelativeLayout connectedLayout;
    private RelativeLayout searchingLayout;
    /**
     * Created in onResume only when null. onPause and onDestroy stop it and set it back to null,
     * so each resume starts a new thread.
     */
    private PollingThread pollTimer;
    /**
     * Built in onAttach, before onResume hands it to the PollingThread.
     */
    private WeakHandler handler;
    private boolean loaderInitialized;
    private ProgressDialog pleaseWaitDialog;
    /**
     * Read from the arguments in onAttach, before createContentView2 decides how to switch
     * layouts.
     */
    private boolean isFromStartup = false;

    /**
     * Static main-looper handler shared by every instance; pending switches are removed by
     * reference in onDestroyView.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the posted switch so that onDestroyView can cancel it.
     */
    private Runnable layoutSwitchRunnable;

    /**
     * Complete setup if already connected to a Wi-Fi network.
     */
    private synchronized void completeSetupIfConnected() {
        // Called from onResume and from polled messages. synchronized together with the flag means
        // only the first connected check sends the broadcast; for example, three polls made while
        // connected produce one broadcast.
        if (helper.isWifiConnected() && !completionSent) {
            completionSent = true;
            Intent startupIntent = new Intent();
            startupIntent.setAction("com.solrovia.garrabex.speaker.startup.wifi_fragment_complete");
            router.sendBroadcast(startupIntent);
        }
    }

    private void dismissPleaseWaitDialog() {
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    private void onWifiSettingsClicked(View v) {
        openWifiSettings();
    }

    private void onCheckExpansionClicked(View v) {
        checkExpansionFiles();
    }

    /**
     * Same loader flow as the search screen: the flag is set before initLoader, and onLoadFinished
     * clears it, destroys loader 4000 and broadcasts the dialog action whatever the result.
     */
    private void startExpansionLoader() {
        loaderInitialized = true;
        LoaderManager.LoaderCallbacks<Boolean> loaderCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {

                showPleaseWaitDialog();

                Loader<Boolean> result;

                boolean bIsUsingExpansionFile = false;
                try {
                    //Try to find the ExpansionFile for this app - @bool/isGarraBexUsingExpansion
                    final int mExpResID = getDefaultLimit().getResources().getIdentifier("isGarraBexUsingExpansion", "bool", getDefaultLimit().getPackageName());
                    bIsUsingExpansionFile = getDefaultLimit().getResources().getBoolean(mExpResID);
                } catch (Exception e) {
                    bIsUsingExpansionFile = false;
                }

                int iExpansionVersion;
                try {
                    // This resource is required whatever isGarraBexUsingExpansion says: if it is
                    // absent, onCreateLoader throws IllegalStateException.
                    final int mPatchExpResID = getDefaultLimit().getResources().getIdentifier("patch_expansion_file_version", "integer", getDefaultLimit().getPackageName());
                    iExpansionVersion = getDefaultLimit().getResources().getInteger(mPatchExpResID);
                } catch (Exception e) {
                    throw new IllegalStateException("Play-Fi - R.bool.isGarraBexUsingExpansion is TRUE but R.integer.patch_expansion_file_version does not exist!");
                }

                result = new ExpansionFileChecker(getDefaultLimit(), getDefaultLimit().getAssets(), getDefaultLimit().getPackageName(), bIsUsingExpansionFile, iExpansionVersion);

                return result;
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean value) {
                // The loader's Boolean result is not read; only its completion matters here.
                dismissPleaseWaitDialog();

                loaderInitialized = false;
                getLoaderManager().destroyLoader(4000);

                Intent startupIntent = new Intent();
                startupIntent.setAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");
                getLastTaskReason().sendBroadcast(startupIntent);
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        };
        getLoaderManager().initLoader(4000, null, loaderCallback);
    }

    /**
     * Reuses an existing dialog. The key listener consumes the first Search key press, and
     * setCancelable(false) blocks back.
     */
    private void showPleaseWaitDialog() {
        if (pleaseWaitDialog == null) {
            pleaseWaitDialog = new ProgressDialog(getActivity());
            pleaseWaitDialog.setIndeterminate(true);
            pleaseWaitDialog.setCancelable(false);
            pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            pleaseWaitDialog.setMessage(getString(StringResourceIds.please_wait));
        }

        pleaseWaitDialog.show();
    }

    /**
     * Holds the fragment through a weak reference, so a queued message does not keep a destroyed
     * fragment reachable; once it is collected, messages are ignored. The no-argument Handler
     * constructor binds to the looper of the thread that calls onAttach.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference activityRef;

        private WeakHandler(WifiSetupFragment zoneFragment) {
            super();
            activityRef = new WeakReference<>(zoneFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast is needed because activityRef is declared as a raw WeakReference.
            WifiSetupFragment fragment = (WifiSetupFragment) activityRef.get();
            if (fragment != null) {
                fragment.completeSetupIfConnected();
            }
        }
    }

    /**
     * Both files are looked up under external storage at Android/data/<package name>/; if either
     * is missing, the loader runs instead.
     */
    public void checkExpansionFiles() {
        boolean videoExists = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getDefaultLimit().getPackageName() + "/garrabex_video.mp4").exists();
        boolean imageExists = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getDefaultLimit().getPackageName() + "/garrabex_image.png").exists();

        if (videoExists && imageExists) {
            Intent startupIntent = new Intent();
            startupIntent.setAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");
            getLastTaskReason().sendBroadcast(startupIntent);
        } else {
            startExpansionLoader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks once before any poll, so returning from the settings screen already connected
        // completes without waiting a polling interval.
        completeSetupIfConnected();

        if (pollTimer == null) {
            pollTimer = new PollingThread(handler, 1000L, "WifiFragment Thread");
            pollTimer.start();
        }
    }

    public void openWifiSettings() {
        final String TRACKING_TAG = getStartAction();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // When the controller reports useWirelessSettings, the general wireless settings screen
        // replaces the Wi-Fi one.
        intent = GarraBexController.getInstance().useWirelessSettings() ? new Intent(Settings.ACTION_WIRELESS_SETTINGS) : intent;
        // Coming back from settings resumes the fragment, and onResume then checks the connection
        // again.
        startActivityForResult(intent, 0);
    }

    @Override
    protected View createContentView2(Context context, ViewGroup viewGroup, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(ResourceIdsSetOne.fragment_wifi_setup, viewGroup, false);
        Button wifiSettings = v.findViewById(ViewIds.primary_button);
        wifiSettings.setOnClickListener((View view) -> onWifiSettingsClicked(view));
        Button checkExpansion = v.findViewById(ViewIds.secondary_button);
        checkExpansion.setOnClickListener((View view) -> onCheckExpansionClicked(view));

        connectedLayout = v.findViewById(ViewIds.connected_layout);
        searchingLayout = v.findViewById(ViewIds.searching_layout);

        // With saved state, no layout switch is scheduled; only the loader and the dialog are
        // restored.
        if (savedInstanceState != null) {
            loaderInitialized = savedInstanceState.getBoolean("loader_initialized");

            if (loaderInitialized) {
                startExpansionLoader();
            }

            boolean pleaseWaitDialogShowing = savedInstanceState.getBoolean("please_wait_dialog");
            if (pleaseWaitDialogShowing) {
                showPleaseWaitDialog();
            }
        } else {
            if (!isFromStartup) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        // Guards against the fields being cleared before the delayed run.
                        if (searchingLayout == null || connectedLayout == null) return;
                        searchingLayout.setVisibility(View.GONE);
                        connectedLayout.setVisibility(View.VISIBLE);
                    }
                };
                //Allow 5 seconds for the searching_layout to display before switching to connected_layout
                layoutSwitchRunnable = runnable;
                // Runs 5000 ms later on the shared main handler unless onDestroyView removes it
                // first.
                mainHandler.postDelayed(runnable, 5000);
            } else {
                // Launched from startup, the connected layout is shown at once with no delay.
                searchingLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.VISIBLE);
            }
        }

        //Hide the expansion file button
        checkExpansion.setVisibility(View.GONE);

        //Hide the wifi settings button if the device does not contain the setting action
        Intent menuIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Hides the button when canHandleIntent reports false for the Wi-Fi settings action.
        if (!canHandleIntent(menuIntent)) {
            wifiSettings.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each attach starts with completion not yet sent and a fresh WeakHandler bound to this
        // instance.
        completionSent = false;
        helper = ApplicationSingleton.getInstance();
        router = LocalBroadcastManager.getInstance(context);
        handler = new WeakHandler(this);
        Bundle mFragArgsBundle = getArguments();

        if (mFragArgsBundle != null) {
            if (mFragArgsBundle.getBoolean("isFromStartup", false)) {
                isFromStartup = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Polling is stopped here as well as in onPause, and the field is nulled so no later code
        // uses a stopped thread.
        if (pollTimer != null) {
            pollTimer.stopPolling();
            pollTimer = null;
        }

        super.onDestroy();

        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Removes a switch still pending, so it cannot act on the layouts of a view being torn
        // down.
        if (layoutSwitchRunnable != null) {
            mainHandler.removeCallbacks(layoutSwitchRunnable);
            layoutSwitchRunnable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the loader flag and the dialog visibility are saved; the layout switch is not.
        outState.putBoolean("loader_initialized", loaderInitialized);

        if (pleaseWaitDialog != null) {
            outState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getDataKey() {
        return true;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.setup_style;
    }

    @Override
    protected String getStartAction() {
        return "WifiFragment";
    }

    @Override
    protected Drawable cancelBackgroundTask() {
        return ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.setup_background);
    }

    @Override
    public void onPause() {
        // Stops polling while the fragment is paused; onResume creates a new thread because the
        // field is set back to null here.
        if (pollTimer != null) {
            pollTimer.stopPolling();
            pollTimer = null;
        }

        super.onPause();
    }
}
