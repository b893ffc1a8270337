/*
 * Renames a list of devices one at a time after the user confirms, with a progress dialog while it
 * runs and a retry dialog if any device fails. processDeviceList starts a RenameDeviceLoader for
 * the current index, and the loader's result callback moves on to the next index, so renames never
 * overlap. Each loader shares one ID and is destroyed once it reports, and a timer reports failure
 * if no result arrives first. Only one dialog is tracked at a time, and each show method dismisses
 * the previous one.
 */
package rename;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import app.device.RenameDeviceLoader;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.ArrayList;

public class RenameDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * One ID serves every device. Because the loader is destroyed after each result, the next
     * initLoader call creates a new loader instead of returning the old one.
     */
    private static final int RENAME_LOADER_ID = 2000090;
    /**
     * Delay in milliseconds for Handler.postDelayed, so a rename may take up to 15 seconds.
     */
    private static final long TIMEOUT_DURATION = 15000L;

    /**
     * The dialog currently on screen; showDevicesDialog, showProgressDialog and
     * showRenameFailedDialog each replace it.
     */
    private AlertDialog dialog;

    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * The context must be an AppCompatActivity, because it is cast to one to get the
     * LoaderManager.
     */
    private void runRenameLoader(
        final Context context,
        final DeviceGroup device,
        final AlertDialog progressDialog,
        final ArrayList<DeviceGroup> devices,
        final ResultCallback callback
    ) {
        LoaderManager.getInstance((AppCompatActivity) context).initLoader(RENAME_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            // Created on the calling thread's Looper, so the timeout runs on that thread.
            private Handler handler = new Handler();
            // Set once a result arrives, so a later timeout does not report the same device a
            // second time.
            private boolean loadFinished = false;

            @Override
            public androidx.loader.content.Loader<Boolean> onCreateLoader(int id, Bundle arguments) {
                String name = lookupDeviceName(context, device);
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", device: ").append(device.getSelectedName());
                // Reports a failure if the loader has not finished in time.
                handler.postDelayed(() -> handleTimeout(context, device, callback), TIMEOUT_DURATION);
                return new RenameDeviceLoader(context, name, device, ApplicationSingleton.getInstance().getActiveZone(), false);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<Boolean> loader, Boolean result) {
                // Set before anything else so a pending timeout returns early.
                loadFinished = true;
                // Destroyed before the callback, because the callback starts the next device with
                // the same loader ID.
                LoaderManager.getInstance((AppCompatActivity) context).destroyLoader(RENAME_LOADER_ID);
                new StringBuilder().append("onLoadFinished called - ").append(result);
                callback.onResult(result);
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<Boolean> loader) {}

            private void handleTimeout(
                final Context context,
                final DeviceGroup device,
                final ResultCallback callback
            ) {
                // The loader already reported, so no second result is sent.
                if (loadFinished) return;
                new StringBuilder().append("Timeout reached for renaming device: ").append(device.getSelectedName());
                // Destroying the loader stops any late onLoadFinished; the false result counts the
                // device as failed and moves the chain on.
                LoaderManager.getInstance((AppCompatActivity) context).destroyLoader(RENAME_LOADER_ID);
                callback.onResult(false);
            }
        });
    }

    /**
     * Each result adds the device to renamedDevices or failedDevices and recurses with the next
     * index. For example, with three devices where the second times out, renamed holds the first
     * and third, failed holds the second, and the failed dialog is shown.
     */
    private void processDeviceList(
        final Context context,
        final ArrayList<DeviceGroup> devices,
        final int currentIndex,
        final AlertDialog progressDialog,
        final ArrayList<DeviceGroup> renamedDevices,
        final ArrayList<DeviceGroup> failedDevices
    ) {
        // Reached after the last device, or at once for an empty list.
        if (currentIndex >= devices.size()) {
            progressDialog.dismiss();
            if (!failedDevices.isEmpty()) {
                showRenameFailedDialog(context, failedDevices);
                return;
            }
            // Sent only when no device failed. The cancel buttons send the same event.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("open_start_panel_if_needed")
            );
            return;
        }

        DeviceGroup currentDevice = devices.get(currentIndex);

        runRenameLoader(context, currentDevice, progressDialog, devices, new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    renamedDevices.add(currentDevice);
                } else {
                    failedDevices.add(currentDevice);
                }
                processDeviceList(context, devices, currentIndex + 1, progressDialog, renamedDevices, failedDevices);
            }
        });
    }

    /**
     * Clears the reference only when the dialog is showing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Tries the custom name first, then the controller's device name, then the default string
     * resource. A literal "NULL" counts as missing. The result is trimmed, so a custom name of "
     * Kitchen " becomes "Kitchen".
     */
    private String lookupDeviceName(Context context, DeviceGroup device) {
        GarraBexController controller = GarraBexController.getInstance();
        String name = controller.hasCustomName(device) ? controller.getCustomName(device) : null;
        if (name == null || name.equals("NULL")) {
            name = controller.getDeviceName(device);
        }
        if (name == null || name.equals("NULL")) {
            name = context.getString(StringResourceIds.defaultDeviceName);
        }
        return name.trim();
    }

    /**
     * Starts a fresh run from index 0 with empty result lists.
     */
    private void onProcessPressed(Context context, ArrayList<DeviceGroup> devices, DialogInterface di, int index) {
        AlertDialog progressDialog = showProgressDialog(context);
        processDeviceList(context, devices, 0, progressDialog, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Called by the retry button with the failed list, so only the devices that failed are renamed
     * again.
     */
    private void onSkipPressed(Context context, ArrayList<DeviceGroup> devices, DialogInterface di, int index) {
        AlertDialog progressDialog = showProgressDialog(context);
        processDeviceList(context, devices, 0, progressDialog, new ArrayList<>(), new ArrayList<>());
    }

    public void showDevicesDialog(Context context, ArrayList<DeviceGroup> devices) {
        dismissDialog();
        StringBuilder message = new StringBuilder(context.getString(StringResourceIds.devicesDialogMessage));
        for (DeviceGroup device : devices) {
            // Each device name goes on its own line, starting with "- ".
            message.append("- ").append(device.getSelectedName()).append("\n");
        }

        AlertDialog.Builder builder = DialogHelper.createDialog(context, ResourceIdsSetSeven.dialogTheme);
        builder.setTitle(StringResourceIds.devicesDialogTitle);
        builder.setMessage(message.toString());
        builder.setCancelable(false);
        // Consumes the first press of the search key and lets all other keys through.
        builder.setOnKeyListener((di, keyCode, event) -> (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0));
        builder.setNegativeButton(StringResourceIds.devicesDialogCancelButton, (di, index) -> {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("open_start_panel_if_needed")
            );
        });
        builder.setPositiveButton(StringResourceIds.devicesDialogConfirmButton, (di, index) -> onProcessPressed(context, devices, di, index));
        dialog = builder.create();
        dialog.show();
    }

    public AlertDialog showProgressDialog(Context context) {
        dismissDialog();
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // Converts 12 dp to pixels and rounds. At density 2.0 this gives 24.5, which truncates to
        // 24.
        int margin = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5F);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(margin, margin, margin, margin);
        progressBar.setLayoutParams(layoutParams);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(progressBar);

        AlertDialog.Builder builder = DialogHelper.createDialog(context, ResourceIdsSetSeven.dialogTheme);
        builder.setTitle(StringResourceIds.progressDialogTitle);
        builder.setView(layout);
        // Cannot be cancelled; it stays up until processDeviceList dismisses it after the last
        // device.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
        // The returned dialog is the same object stored in the dialog field.
        return dialog;
    }

    public void showRenameFailedDialog(Context context, ArrayList<DeviceGroup> devices) {
        dismissDialog();
        AlertDialog.Builder builder = DialogHelper.createDialog(context, ResourceIdsSetSeven.dialogTheme);
        builder.setTitle(StringResourceIds.renameFailedTitle);
        builder.setMessage(StringResourceIds.renameFailedMessage);
        builder.setCancelable(false);
        builder.setOnKeyListener((di, keyCode, event) -> (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0));
        builder.setNegativeButton(StringResourceIds.renameFailedCancelButton, (di, index) -> {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("open_start_panel_if_needed")
            );
        });
        builder.setPositiveButton(StringResourceIds.renameFailedRetryButton, (di, index) -> onSkipPressed(context, devices, di, index));
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
