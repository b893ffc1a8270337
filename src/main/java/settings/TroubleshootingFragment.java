/*
 * Shows a two-item troubleshooting list: one item broadcasts a request to open the FAQ, the other
 * starts a loader that pairs with a device when needed and then restarts all devices. While the
 * loader runs, a non-cancelable progress dialog is shown; when it finishes, the dialog is
 * dismissed, the loader destroyed, and either a failure toast shown or an exit broadcast sent.
 * Whether the dialog was showing and whether the loader was started are saved with the list state,
 * so a recreated fragment can show the dialog again and reconnect to or restart the loader.
 */
package settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.webserver.WebServerManager;

import java.util.ArrayList;
import java.util.List;

public class TroubleshootingFragment extends BaseStaticListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Integer> {

    /**
     * Sends the FAQ and exit actions as local broadcasts; it is set in onAttach, so clicks and
     * results depend on the fragment having been attached.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager navigator;
    private ProgressDialog progressDialog;
    /**
     * True from the restart click until a result is handled; saved so restoreResultSet knows
     * whether to reattach the loader.
     */
    private boolean loaderInitialized;

    private static final int REQUEST_CODE_LOADER = 1001;

    @Override
    protected String getDataKey() {
        return "TroubleshootingFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigator = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        loaderInitialized = false;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getTitleColor() {
        return StringIds.stringIdLowerB2;
    }

    /**
     * Any earlier dialog is dismissed first, so a restore followed by onCreateLoader, which both
     * call this, still leaves a single dialog on screen.
     */
    private void showProgressDialog() {
        dismissProgressDialog();

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(StringResourceIds.stringPleaseWait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so back does not close it; only dismissProgressDialog or onDestroy
        // remove it.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key so it cannot interrupt the dialog
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        this.progressDialog = progressDialog;
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The dialog flag is written only when a dialog exists; restoreResultSet reads it with a
     * default of false, so no dialog means none is shown again.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
        outState.putBoolean("loader_initialized", loaderInitialized);
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String key) {
        if (savedState.getBoolean("please_wait_dialog", false)) {
            showProgressDialog();
        }
        loaderInitialized = savedState.getBoolean("loader_initialized");
        if (loaderInitialized) {
            // A loader still held by the loader manager is reattached without reloading, so its
            // running work and eventual result carry over; only a loader that had to be created
            // anew is forced to load, which runs the whole restart sequence again.
            boolean isNewLoader = getLoaderManager().getLoader(REQUEST_CODE_LOADER) == null;
            androidx.loader.content.Loader<Integer> loader = getLoaderManager().initLoader(REQUEST_CODE_LOADER, null, this);
            if (isNewLoader) {
                loader.forceLoad();
            }
        }
    }

    @Override
    protected String getSubtitle() {
        return getResources().getString(StringResourceIds.stringSubtitle);
    }

    @Override
    protected Drawable getNavigationIcon() {
        // Resolves the icon from a theme attribute, then mutates it before tinting so the tint
        // does not spread to other drawables sharing the same state.
        int resourceId = ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.attrIdLowerJ);
        Drawable navIcon = androidx.core.graphics.drawable.DrawableCompat.wrap(
                ApplicationSingleton.combineResources(getResources(), resourceId, ResourceIds.resourceId2131231267).mutate());

        int tintColor = androidx.core.content.ContextCompat.getColor(requireContext(), StringIds.stringIdLowerT0);
        androidx.core.graphics.drawable.DrawableCompat.setTint(navIcon, tintColor);

        return navIcon;
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> items = new ArrayList<>();

        // The payloads are the keys onListItemClick switches on: 0 for the FAQ item and 1 for the
        // restart item.
        ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
        item.setTitle(getString(StringResourceIds.stringFaqTitle));
        item.setPayload(0);
        items.add(item);

        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
        item.setTitle(getString(StringResourceIds.stringExitTitle));
        item.setPayload(1);
        items.add(item);

        return items;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item) {
        int payload = (Integer) item.getPayload();
        switch (payload) {
            case 0: // FAQ
                Intent faqIntent = new Intent();
                faqIntent.setAction("com.solrovia.garrabex.settings.faq");
                navigator.sendBroadcast(faqIntent);
                break;
            case 1: // RESTART DEVICES
                // The flag is set before the loader starts so state saved mid-restart records it;
                // forceLoad is what starts the work, since initLoader alone does not load an
                // AsyncTaskLoader, and it also reloads a loader that already exists.
                loaderInitialized = true;
                getLoaderManager().initLoader(REQUEST_CODE_LOADER, null, this).forceLoad();
                break;
            // Payload 100 asks the web server manager to log its hosted files and reads the icon
            // URL of every music service type.
            case 100:
                ApplicationSingleton app = ApplicationSingleton.getInstance();

                WebServerManager.getInstance().logHostedFiles();

                for (ApplicationSingleton.MusicServiceType instance : ApplicationSingleton.MusicServiceType.values()) {
                    new StringBuilder().append("WebServerApp - ").append(app.getServiceIconUrl(instance));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public androidx.loader.content.Loader<Integer> onCreateLoader(int id, Bundle args) {
        // Called only when initLoader finds no loader under this id, so the dialog appears when
        // the work is first created.
        showProgressDialog();

        return new RestartDevicesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Integer> loader, Integer result) {
        handleRebootResult(loader, result);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Integer> loader) {
        // do nothing
    }

    /**
     * Destroying the loader after each result means the next restart click creates a fresh one,
     * and a later restore, with the flag now false, does not reattach it. Results 1 and 2 show the
     * same failure toast through the application context, 0 broadcasts the exit action, and any
     * other value only closes the dialog.
     */
    public void handleRebootResult(androidx.loader.content.Loader<Integer> loader, Integer result) {
        dismissProgressDialog();
        loaderInitialized = false;
        getLoaderManager().destroyLoader(REQUEST_CODE_LOADER);

        Context context = getActivity();
        switch (result) {
            case 1:
                Toast.makeText(context.getApplicationContext(), StringResourceIds.stringRebootFailed,
                        Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(context.getApplicationContext(), StringResourceIds.stringRebootFailed,
                        Toast.LENGTH_SHORT).show();
                break;
            case 0:
                Intent exitIntent = new Intent();
                exitIntent.setAction("com.solrovia.garrabex.settings.exit_application");
                navigator.sendBroadcast(exitIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Holds the controller singleton fetched at construction; its work blocks the loader's worker
     * thread with sleeps while it pairs and restarts devices.
     */
    private static class RestartDevicesLoader extends androidx.loader.content.AsyncTaskLoader<Integer> {

        private GarraBexController controller;

        RestartDevicesLoader(Context context) {
            super(context);
            controller = GarraBexController.getInstance();
        }

        // Result: 0 devices restarted, 1 pairing for reboot failed, 2 nothing could be restarted
        @Override
        public Integer loadInBackground() {
            int iReturn = 0;

            // When not connected, the result is 2 and no device is touched.
            if (controller.isConnected()) {
                if (!controller.weArePaired()) {
                    List<DeviceGroup> zoneDeviceList = controller.getDevices();
                    if (zoneDeviceList != null && zoneDeviceList.size() > 0) {
                        new StringBuilder().append("Restarting ").append(zoneDeviceList.size()).append(" devices");
                        DeviceGroup ideaDevice = null;
                        // Picks the first group that is not a speaker needing an update. Example:
                        // for a speaker needing an update followed by one that does not, the
                        // second is chosen; if every group is a speaker needing an update, none is
                        // chosen and the result is 2.
                        for (DeviceGroup deviceItem : zoneDeviceList) {
                            if (!(deviceItem.getDeviceType() == DeviceRole.SPEAKER && controller.checkUpdateRequired(deviceItem))) {
                                ideaDevice = deviceItem;
                                break;
                            }
                        }
                        if (ideaDevice != null) {
                            new StringBuilder().append("Pairing for reboot to ").append(ideaDevice.getSelectedName());
                            controller.pairWithDevice(4000000, "<reboot-passcode>", ideaDevice);
                            // Wait up to 20 seconds for the pairing to complete
                            for (int i = 0; i < 20; i++) {
                                try {
                                    new StringBuilder().append("i - ").append(i);
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                                if (controller.weArePaired()) {
                                    new StringBuilder().append("weArePaired for reboot - ").append(i);
                                    break;
                                }
                            }
                            // Pairing is checked once more after the wait, so a pairing that
                            // completes during the last sleep still counts; on success every
                            // listed group is restarted, not only the one used for pairing, and
                            // the result returns after a further 2000 ms sleep.
                            if (controller.weArePaired()) {
                                controller.restartDevices(zoneDeviceList);
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                iReturn = 1;
                            }
                        } else {
                            iReturn = 2;
                        }
                    } else {
                        // There are no devices to update.
                        iReturn = 2;
                    }
                } else {
                    // Already paired, so the pairing step is skipped and all listed groups are
                    // restarted directly.
                    List<DeviceGroup> zoneDeviceList = controller.getDevices();
                    if (zoneDeviceList != null && zoneDeviceList.size() > 0) {
                        new StringBuilder().append("Restarting ").append(zoneDeviceList.size()).append(" devices");
                        controller.restartDevices(zoneDeviceList);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // There are no devices to update.
                        iReturn = 2;
                    }
                }
            } else {
                iReturn = 2;
            }

            return iReturn;
        }
    }
}
