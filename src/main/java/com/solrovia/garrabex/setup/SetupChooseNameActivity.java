/*
 * Lets the user pick one of nineteen preset names, or open a custom-name screen, for one device,
 * then applies the name by one of two paths chosen once in onCreate. When remote rename is
 * supported, a loader renames the device behind a wait dialog, and its Boolean result decides
 * between finishing and an error dialog. Otherwise the name is sent as a command and, unless the
 * screen was opened from the volume page, a background thread polls the device list each second
 * and posts to a handler that confirms the name or reports a timeout. During setup, a second
 * polling thread first waits for a connection; it requests a remove once and gives up with a
 * timeout dialog. The threads and the UI thread share pendingName, timedOut and removePending.
 */
package com.solrovia.garrabex.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.RenameDeviceLoader;

import garrabex.setup.WifiSetupController;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SetupChooseNameActivity extends GarraBexAppCompatActivityWithOptions {
    /**
     * Twenty placeholder entries back the adapter; only their count matters, because getView and
     * the click listener choose each row's text by position alone.
     */
    private ArrayList optionNames;
    private ApplicationSingleton appSession;
    private WifiSetupController sessionService;
    /**
     * Read from the intent extra; when true, the name polling and the connection wait are skipped
     * and the activity finishes with result 4002.
     */
    private boolean renameFromVolume = false;
    /**
     * Id taken from the intent; it selects the device in onCreate and is passed on to the rename
     * command and to the custom-name screen.
     */
    private String deviceId;
    /**
     * Name last sent on the polling path; NameCheckThread and checkRenameComplete compare the
     * device's reported name against it.
     */
    private String pendingName;
    private NameOptionAdapter nameAdapter;
    private ProgressDialog progressDialog;
    /**
     * Written by either polling thread when it gives up and read on the UI thread by the handler
     * callbacks; handleConnectionResult clears it before showing the timeout dialog.
     */
    private boolean timedOut = false;
    /**
     * Set by ConnectionWaitThread so that the next handleConnectionResult sends a remove command
     * instead of checking the connection.
     */
    private boolean removePending = false;
    /**
     * Built lazily by showWaitDialog and set back to null by dismissWaitDialogNow, so each loader
     * rename gets a fresh dialog.
     */
    private ProgressDialog waitDialog;
    private ConnectionHandler connectionHandler;
    private DeviceListHandler listHandler;
    /**
     * The device whose first or second id equals deviceId, found in onCreate; it stays null when
     * there are no extras or no id matches.
     */
    private DeviceGroup device;
    /**
     * Both fields are set when a loader rename starts; renamePending goes back to false once the
     * loader reports.
     */
    private String requestedName;
    private boolean renamePending = false;
    // Set once in onCreate(): rename through the rename loader instead of the polling path.
    private boolean remoteRenameSupported = false;

    /**
     * Twenty rows: positions 0 to 18 are preset names and position 19 opens the custom-name
     * screen, matching both switches below.
     */
    private void initNameOptions() {
        optionNames = new ArrayList();

        for (int i = 0; i < 20; i++) {
            optionNames.add("Unknown");
        }

        setupNameList();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * The shared progress dialog stays up until handleConnectionResult hides it, either because
     * the connection came up or because the wait timed out.
     */
    private void startConnectionWait() {
        ConnectionWaitThread currThread = new ConnectionWaitThread();
        currThread.start();

        progressDialog.show();
    }

    /**
     * If a loader with id 2022 already exists, initLoader reuses it without calling
     * onCreateLoader. The destroyLoader call in onLoadFinished is therefore what lets a later
     * rename build a new loader with the new name.
     */
    private void renameDeviceRemote(final String name, final DeviceGroup device) {
        new StringBuilder().append("renameDeviceRemote - name: ").append(name).append(", device: ").append(device.getDisplayName());
        requestedName = name;
        renamePending = true;

        getSupportLoaderManager().initLoader(2022, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", device: ")
                        .append(device.getDisplayName());
                // The wait dialog is shown only when a new loader is created; onLoadFinished
                // dismisses it whatever the result.
                showWaitDialog();

                return new RenameDeviceLoader(SetupChooseNameActivity.this, name, device, ZoneId.ZONE_0, true);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                // Finishes only when the loader reports success; otherwise the error dialog is shown.
                dismissWaitDialogNow();
                renamePending = false;
                // The loader is destroyed before the result is acted on, so a retry starts a new
                // loader instead of replaying this one.
                getSupportLoaderManager().destroyLoader(2022);
                if (Boolean.TRUE.equals(data)) {
                    finishWithResult();
                } else {
                    showErrorDialog();
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    /**
     * Called from a list click. On the polling path pendingName is stored before the command is
     * sent, so NameCheckThread always compares against the current name. From the volume page the
     * activity finishes right after sending, without waiting for confirmation.
     */
    private void applyName(String name) {
        if (remoteRenameSupported) {
            renameDeviceRemote(name, device);
            return;
        }

        pendingName = name;

        // Sends the rename along with the device and its id; the command's return value is not
        // used on this path.
        zoneManager.dispatchCommand(4000001, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, name, deviceId);

        if (!renameFromVolume)
        {
            NameCheckThread nameCheckThread = new NameCheckThread();
            nameCheckThread.start();

            progressDialog.show();
        }
        else
        {
            setResult(4002);
            finish();
        }

    }

    /**
     * Announces the return to the startup flow through a local broadcast, then finishes with the
     * exit transition; used instead of a plain finish while setup is active.
     */
    private void returnToStartup() {
        Intent ourIntent = new Intent();
        ourIntent.setAction("com.solrovia.garrabex.startup.startup_permission_fragment");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(ourIntent);

        finishAfterTransition();
    }

    /**
     * Returns early while the activity is finishing. The dialog cannot be cancelled, so OK is the
     * only way out: it returns to startup while setup is active, and otherwise sets result 4002
     * and finishes.
     */
    private void showTimeoutDialog()
    {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(activityContext);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setIcon(ResourceIds.ic_error_black_24dp);
        dialogBuilder.setTitle(StringResourceIds.connection_timeout);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (appSession.isSetupActive())
                {
                    returnToStartup();
                }
                else
                {
                    setResult(4002);
                    finish();
                }
            }
        });
        dialogBuilder.show();
    }

    private Context activityContext;

    /**
     * Same flow as showTimeoutDialog but with the rename-timeout title; reached from a failed
     * loader rename or from checkRenameComplete after the name poll timed out.
     */
    private void showErrorDialog()
    {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(activityContext);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setIcon(ResourceIds.ic_error_black_24dp);
        dialogBuilder.setTitle(StringResourceIds.rename_timeout);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (appSession.isSetupActive())
                {
                    returnToStartup();
                }
                else
                {
                    setResult(4002);
                    finish();
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Reuses the dialog while the field still holds one. The key listener consumes a first press
     * of the search key and passes every other key on.
     */
    private void showWaitDialog()
    {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setIndeterminate(true);
            waitDialog.setCancelable(false);
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            waitDialog.setMessage(getString(StringResourceIds.progress_message));
        }

        waitDialog.show();
    }

    /**
     * Polls every second after the rename command. The rename counts as done when the first listed
     * device reports pendingName for deviceId; the thread then posts to listHandler and stops. The
     * UI thread reads the outcome from timedOut.
     */
    private class NameCheckThread extends Thread
    {
        int iThreadRunning = 1;
        int timesCheckedDevice = 0;

        public void stopPolling()
        {
            iThreadRunning = 0;
        }

        @Override
        public void run()
        {
            iThreadRunning = 1;

            timedOut = false;
            timesCheckedDevice = 0;

            while (iThreadRunning == 1)
            {
                try {
                    final long msToSleep = 1000;
                    Thread.sleep(msToSleep);
                } catch (InterruptedException e) {
                    // Nothing to do
                }

                // Only the first device in the list is examined; an empty or null list just counts
                // as a check without a match.
                List<DeviceGroup> deviceList = zoneManager.getDevices();

                DeviceGroup masterDevice = null;
                if (deviceList != null && deviceList.size() > 0)
                    masterDevice = deviceList.get(0);

                if (masterDevice != null)
                {
                    // Done once the device reports the name that was requested.
                    String currDeviceName = masterDevice.getNameForId(deviceId);
                    if (currDeviceName.contentEquals(pendingName))
                    {
                        Message msg = listHandler.obtainMessage();
                        listHandler.sendMessage(msg);

                        stopPolling();
                    }
                }

                // The counter is tested before it is incremented, so this branch first runs on the
                // eleventh pass, about eleven seconds in. Passes 1 to 10 see 0 to 9, and pass 11
                // sees 10. If the name matched in the same pass, polling has already stopped and
                // the loop breaks without flagging a timeout.
                if (timesCheckedDevice >= 10)
                {
                    if (iThreadRunning != 1)
                        break;

                    timedOut = true;

                    Message msg = listHandler.obtainMessage();
                    listHandler.sendMessage(msg);

                    stopPolling();
                }

                timesCheckedDevice ++;
            }
        }
    };

    /**
     * Polls once a second until connected, posting to connectionHandler. Without a connection,
     * passes 1 to 5 raise timesInSetupModeAfterChecked to 5. Pass 6 sees retryCount 0, requests a
     * remove and sets retryCount to 1. Later passes raise it until pass 21 leaves it at 16. Pass
     * 22 then sees 16 > 15 and times out, about 22 seconds in. A connection at any pass posts once
     * and stops.
     */
    private class ConnectionWaitThread extends Thread
    {
        int iThreadRunning = 1;
        int timesInSetupModeAfterChecked = 0;
        int retryCount = 0;

        public void stopPolling()
        {
            iThreadRunning = 0;
        }

        @Override
        public void run()
        {
            iThreadRunning = 1;

            retryCount = 0;
            timesInSetupModeAfterChecked = 0;
            timedOut = false;

            while (iThreadRunning == 1)
            {
                try {
                    final long msToSleep = 1000;
                    Thread.sleep(msToSleep);
                } catch (InterruptedException e) {
                    // Nothing to do
                }

                if (zoneManager.isConnected()) {
                    Message msg = connectionHandler.obtainMessage();
                    connectionHandler.sendMessage(msg);

                    stopPolling();
                } else {
                    if (retryCount > 15) {
                        // Setup is cancelled and cleared before the UI is told, so the timeout
                        // dialog appears after the setup state has been reset.
                        zoneManager.cancelSetup();

                        zoneManager.clearSetup();

                        timedOut = true;

                        Message msg = connectionHandler.obtainMessage();
                        connectionHandler.sendMessage(msg);

                        stopPolling();
                    } else if (timesInSetupModeAfterChecked >= 5) {
                        // Request a remove once, after five checks without a connection.
                        if (retryCount == 0) {
                            // The flag is set before posting, so handleConnectionResult sees it
                            // when the message arrives and takes the remove branch.
                            removePending = true;

                            Message msg = connectionHandler.obtainMessage();
                            connectionHandler.sendMessage(msg);
                        }

                        retryCount ++;
                    } else {
                        timesInSetupModeAfterChecked++;
                    }
                }
            }
        }
    };

    /**
     * Built with no explicit looper in onCreate on the main thread, so handleConnectionResult runs
     * on the UI thread. The message itself carries no data; the callback reads the shared flags
     * instead.
     */
    private static class ConnectionHandler extends Handler
    {
        // Weak reference so a pending message does not keep the activity alive.
        private final WeakReference activityWeakRef;

        private ConnectionHandler(SetupChooseNameActivity activity)
        {
            super();
            activityWeakRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            SetupChooseNameActivity refToActivity = (SetupChooseNameActivity) activityWeakRef.get();
            if (refToActivity != null) {
                refToActivity.handleConnectionResult();
            }
        }
    };

    /**
     * Also created on the main thread in onCreate; every message, whether a match or a timeout,
     * leads to checkRenameComplete, which tells the two apart by timedOut.
     */
    private static class DeviceListHandler extends Handler
    {
        // Weak reference so a pending message does not keep the activity alive.
        private final WeakReference activityWeakRef;

        private DeviceListHandler(SetupChooseNameActivity activity)
        {
            super();
            activityWeakRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            SetupChooseNameActivity refToActivity = (SetupChooseNameActivity) activityWeakRef.get();
            if (refToActivity != null) {
                refToActivity.checkRenameComplete();
            }
        }
    };

    /**
     * Shared exit after a confirmed rename on either path: volume-page runs, and runs outside
     * setup, end with result 4002, while setup runs return to startup.
     */
    private void finishWithResult()
    {
        if (renameFromVolume)
        {
            setResult(4002);
            finish();
        }
        else
        {
            // Return to startup while setup is active, just finish otherwise
            if (appSession.isSetupActive())
            {
                returnToStartup();
            }
            else
            {
                setResult(4002);
                finish();
            }
        }
    }

    /**
     * Setting the field to null makes the next showWaitDialog build a new dialog.
     */
    private void dismissWaitDialogNow()
    {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Runs on the UI thread for each NameCheckThread message. It checks the first device's display
     * name against pendingName, whereas the thread used getNameForId. A match hides the progress
     * dialog and finishes. A timeout message shows the error dialog, which returns early if the
     * activity is already finishing.
     */
    private void checkRenameComplete()
    {
        List<DeviceGroup> deviceList = zoneManager.getDevices();

        if (deviceList != null && deviceList.size() > 0
                && deviceList.get(0).getDisplayName().contentEquals(pendingName)) {
            progressDialog.hide();

            finishWithResult();
        }

        if (timedOut)
        {
            showErrorDialog();
        }
    }

    /**
     * Branch order matters. A pending remove is handled first and leaves the progress dialog up,
     * because polling continues. A timeout clears the flag and replaces the progress dialog with
     * the timeout dialog. Otherwise the dialog is hidden only if the connection is up.
     */
    private void handleConnectionResult()
    {
        if (removePending) {
            zoneManager.dispatchCommand(4000000, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device);

            removePending = false;
        } else if (timedOut) {
            timedOut = false;

            progressDialog.hide();
            showTimeoutDialog();
        } else if (zoneManager.isConnected()) {
            progressDialog.hide();
        }
    }

    /**
     * The items passed in are ignored for display; each row's label and arrow depend only on its
     * position.
     */
    private class NameOptionAdapter extends ArrayAdapter {

        Context context;
        View cachedRow;
        private int layoutResId;
        LayoutInflater inflater;

        NameOptionAdapter(Context c, int layout, ArrayList items) {
            super(c, layout, items);

            context = c;
            layoutResId = layout;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given; otherwise a new row is inflated with no
            // parent. cachedRow is overwritten on every call, so it holds only the latest row.
            cachedRow = convertView;

            if (convertView == null) {
                // Inflater is looked up lazily on first use
                if (inflater == null)
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                cachedRow = inflater.inflate(layoutResId, null);
            }

            TextView labelText = cachedRow.findViewById(ViewIds.row_label);
            TextView descText = cachedRow.findViewById(ViewIds.row_description);

            // The description line is hidden on every row.
            descText.setVisibility(View.GONE);

            ImageView arrowImage = cachedRow.findViewById(ViewIds.row_arrow);

            // Rows 0 to 18 show a preset name with the arrow set to INVISIBLE, which keeps its
            // space in the layout. Only row 19 shows the arrow, marking it as the entry that opens
            // another screen.
            switch (pos) {
                case 0:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_1));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_2));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_3));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_4));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_5));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_6));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_7));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 7:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_8));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 8:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_9));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 9:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_10));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 10:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_11));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 11:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_12));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 12:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_13));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 13:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_14));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 14:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_15));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 15:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_16));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 16:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_17));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 17:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_18));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 18:
                    labelText.setText(getResources().getString(StringResourceIds.preset_name_19));
                    arrowImage.setVisibility(View.INVISIBLE);
                    break;
                case 19:
                    labelText.setText(getResources().getString(StringResourceIds.custom_name));
                    arrowImage.setImageResource(ResourceIds.ic_row_arrow);
                    arrowImage.setVisibility(View.VISIBLE);
                    break;
            }

            return cachedRow;
        }
    }

    /**
     * The adapter is created once and reused if this runs again; it is then attached to the
     * layout's list view.
     */
    private void setupNameList() {
        if (nameAdapter == null) {
            nameAdapter = new NameOptionAdapter(this, ResourceIdsSetOne.setup_choose_name_row, optionNames);
        }

        ListView nameList = ((ListView)findViewById(android.R.id.list));

        // Take the list adapter and add it to the list view
        nameList.setAdapter(nameAdapter);

        AdapterView.OnItemClickListener nameListener =  new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Each position applies the same string that getView shows in that row, so the
                // list and the applied name stay in step.
                switch (position)
                {
                    case 0: applyName(getResources().getString(StringResourceIds.preset_name_1)); break;
                    case 1: applyName(getResources().getString(StringResourceIds.preset_name_2)); break;
                    case 2: applyName(getResources().getString(StringResourceIds.preset_name_3)); break;
                    case 3: applyName(getResources().getString(StringResourceIds.preset_name_4)); break;
                    case 4: applyName(getResources().getString(StringResourceIds.preset_name_5)); break;
                    case 5: applyName(getResources().getString(StringResourceIds.preset_name_6)); break;
                    case 6: applyName(getResources().getString(StringResourceIds.preset_name_7)); break;
                    case 7: applyName(getResources().getString(StringResourceIds.preset_name_8)); break;
                    case 8: applyName(getResources().getString(StringResourceIds.preset_name_9)); break;
                    case 9: applyName(getResources().getString(StringResourceIds.preset_name_10)); break;
                    case 10: applyName(getResources().getString(StringResourceIds.preset_name_11)); break;
                    case 11: applyName(getResources().getString(StringResourceIds.preset_name_12)); break;
                    case 12: applyName(getResources().getString(StringResourceIds.preset_name_13)); break;
                    case 13: applyName(getResources().getString(StringResourceIds.preset_name_14)); break;
                    case 14: applyName(getResources().getString(StringResourceIds.preset_name_15)); break;
                    case 15: applyName(getResources().getString(StringResourceIds.preset_name_16)); break;
                    case 16: applyName(getResources().getString(StringResourceIds.preset_name_17)); break;
                    case 17: applyName(getResources().getString(StringResourceIds.preset_name_18)); break;
                    case 18: applyName(getResources().getString(StringResourceIds.preset_name_19)); break;
                    // Row 19 opens the custom-name screen with request code 0, passing on the
                    // volume-page flag and the device id; the outcome returns through
                    // onActivityResult.
                    case 19:
                        // Launch new activity for this one
                        //
                        Intent setupCustomNameIntent = new Intent(view.getContext(), SetupCustomNameActivity.class);
                        if (renameFromVolume)
                            setupCustomNameIntent.putExtra("renameSpeakersFromVolumePage", true);
                        setupCustomNameIntent.putExtra("theIDOfTheDeviceToRename", deviceId);
                        startActivityForResult(setupCustomNameIntent, 0);
                        break;
                }
            }
        };

        nameList.setOnItemClickListener(nameListener);
    }

    /**
     * Result codes 4001 and 4002 from the custom-name screen are passed on as this activity's
     * result, and the activity finishes; any other code leaves the list open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        StringBuilder stringBuilder = new StringBuilder()
                .append("onActivityResult called ")
                .append(resultCode);

        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == 4001)
        {
            setResult(4001);
            finish();
        }
        else if (resultCode == 4002)
        {
            setResult(4002);
            finish();
        }
    }

    /**
     * From the volume page, or when no setup is active, back simply finishes. During setup a
     * confirmation dialog is shown instead: its negative button abandons setup and returns to the
     * main menu, and its positive cancel button only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        if (renameFromVolume || !appSession.isSetupActive()) {
            finish();
        } else {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
            builder.setIcon(ResourceIds.ic_info_outline_black_24dp);
            builder.setTitle(StringResourceIds.exit_setup_prompt);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            builder.setNegativeButton(StringResourceIds.exit_setup_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Abort setup and go back to the main menu.
                    sessionService.restartSetup();
                    // Setup is restarted on the controller, then cancelled and cleared, before the
                    // main menu is asked to reset.
                    zoneManager.cancelSetup();
                    zoneManager.clearSetup();
                    Bundle startMainMenuBundle = new Bundle();
                    startMainMenuBundle.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
                    returnToMainMenu(startMainMenuBundle);
                    finish();
                }
            });
            builder.setPositiveButton(android.R.string.cancel, null);

            builder.show();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. The handlers exist before any thread can post to them, and the device is
     * looked up from the intent before it is passed to the capability query and to later rename
     * calls.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (final NullPointerException ex) {
            ex.getMessage();
        }

        setContentView(ResourceIdsSetOne.activity_setup_choose_name);

        setupToolbar();

        setupActionBar();
        connectionHandler = new ConnectionHandler(this);
        listHandler = new DeviceListHandler(this);

        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null)
        {
            renameFromVolume = intentBundle.getBoolean("renameSpeakersFromVolumePage");
            deviceId = intentBundle.getString("theIDOfTheDeviceToRename");
            List<DeviceGroup> currDeviceList = zoneManager.getDevices();
            if (currDeviceList != null) {
                // A device matches when its first or its second id equals deviceId; the first
                // matching device in list order wins.
                for (int i = 0; i < currDeviceList.size(); i++) {
                    List<String> currDeviceIDList = currDeviceList.get(i).getIds();
                    if (currDeviceIDList.size() > 0 && currDeviceIDList.get(0).contentEquals(deviceId)) {
                        device = currDeviceList.get(i);
                        break;
                    } else if (currDeviceIDList.size() > 1 && currDeviceIDList.get(1).contentEquals(deviceId)) {
                        device = currDeviceList.get(i);
                        break;
                    }
                }
            }
        }
        else
            renameFromVolume = false;
        appSession = ApplicationSingleton.getInstance();
        sessionService = WifiSetupController.getInstance();
        timedOut = false;
        removePending = false;
        activityContext = this;

        // A single progress dialog is shared by the connection wait and the name poll, and each
        // path hides it when it finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getText(StringResourceIds.progress_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        initNameOptions();

        // The query result, cast to Boolean, fixes the rename path for the whole life of the
        // activity.
        remoteRenameSupported = (Boolean) zoneManager.dispatchCommand(4000013, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device);
        new StringBuilder().append("mbRemoteRenameSupported: ").append(remoteRenameSupported);

        // Only wait for a connection during setup and when the polling rename path is used.
        if (!renameFromVolume && !remoteRenameSupported) {
            maybeStartConnectionWait();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The shared progress dialog is dismissed with the activity, because a dialog still
        // showing after its activity is destroyed would leak its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called only from onCreate, and only on the polling path outside the volume page; when
     * already connected, no thread or dialog is started.
     */
    private void maybeStartConnectionWait() {
        // Wait for a connection only while setup is active and not yet connected.
        if (appSession.isSetupActive() && !zoneManager.isConnected()) {
            startConnectionWait();
        }
    }
}
