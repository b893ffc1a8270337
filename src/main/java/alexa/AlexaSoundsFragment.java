/*
 * Shows a settings list of three sound toggles for an Alexa device group and writes each change
 * back to the device. On attach it takes the group and an optional member index from the
 * arguments. getDummyItems then reads each setting through the shared controller to build checkbox
 * items. A click on a checkable item maps its payload tag to one of three setters. Each setter
 * runs a background loader behind a blocking progress dialog, and on success the whole list is
 * rebuilt by reading the device again, so after a successful write the checkboxes show the state
 * read back rather than the click.
 */
package alexa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import alexa.loader.AlexaSetNotificationSoundsAsyncTaskLoader;
import alexa.loader.AlexaSetRequestSoundEndAsyncTaskLoader;
import alexa.loader.AlexaSetRequestSoundStartAsyncTaskLoader;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

public class AlexaSoundsFragment extends DummyWidgetFragment {

    //<editor-fold desc="Private Members">
    private LocalBroadcastManager navigator;
    /**
     * Controller singleton used for the settings reads in getDummyItems; the write paths hand the
     * group and index to the loaders instead of calling it here.
     */
    private GarraBexController deviceController;
    /**
     * Member index within a stereo-paired group, or -1 when the arguments carry none; -1 routes
     * every read to the group-wide query.
     */
    private int deviceIndex;
    /**
     * Group taken from the arguments; each of the three setters refuses to start a loader while it
     * is null.
     */
    private DeviceGroup device;

    /**
     * Created lazily by showProgressDialog and set back to null on dismiss, so null means no
     * dialog is showing; one instance is shared by all three loaders.
     */
    private ProgressDialog progressDialog;
    //</editor-fold>

    //<editor-fold desc="Private Helpers">
    private void dismissProgressDialog() {
        // A no-op when no dialog is up; clearing the field makes the next showProgressDialog build
        // a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks whatever receiver is registered on the same LocalBroadcastManager for the main-menu
     * action to leave this screen.
     */
    private void navigateToMainMenu() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
        navigator.sendBroadcast(intent);
    }

    /**
     * Rebuilds the list from fresh device reads; it is called only after a write reports success.
     */
    private void populateItems() {
        setItems2(getDummyItems());
    }

    /**
     * Formats the numeric code into the shared error message; for example, a failed
     * notification-sounds write shows code 3000.
     */
    private void showErrorToast(int errorCode) {
        Context applicationContext = getActivity().getApplicationContext();
        String errorToast = getString(StringResourceIds.errorCodeMessage, errorCode);
        Toast.makeText(applicationContext, errorToast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the notification-sounds setting through loader 3000; the same number is shown in the
     * error toast if the write reports false.
     */
    private void setNotificationSounds(boolean enabled) {
        if (device != null) {
            // initLoader reuses an existing loader with the same ID and redelivers its last
            // result, so the ID has to be free for a new write to run.
            getLoaderManager().initLoader(3000, null, new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    // The dialog appears only when a new loader is created, not when an existing
                    // one is reattached.
                    showProgressDialog();
                    return new AlexaSetNotificationSoundsAsyncTaskLoader(getActivity(), device, deviceIndex, enabled);
                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                    dismissProgressDialog();

                    // Destroying the loader releases ID 3000; without this a second toggle would
                    // receive the cached result instead of running a new write.
                    getLoaderManager().destroyLoader(3000);

                    // On success the list is re-read from the device; on failure the list is left
                    // as it is and only the toast reports it.
                    if (data) {
                        populateItems();
                    } else {
                        AlexaSoundsFragment.this.showErrorToast(3000);
                    }

                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {
                }
            });
        } else {
            // No loader runs without a group; the failure is logged with a synthetic throwable and
            // reported with code 6000 rather than a loader ID.
            Throwable throwable = new Throwable("startSetNotificationSoundsTask() - mDevice was NULL!");
            DebugLogger.logException(throwable);

            showErrorToast(6000);
        }
    }

    /**
     * Same pattern as setNotificationSounds, using loader ID and error code 3002.
     */
    private void setRequestSoundEnd(boolean enabled) {
        if (device != null) {
            getLoaderManager().initLoader(3002, null, new LoaderManager.LoaderCallbacks<Boolean>() {

                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    showProgressDialog();
                    return new AlexaSetRequestSoundEndAsyncTaskLoader(getActivity(), device, deviceIndex, enabled);
                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                    dismissProgressDialog();

                    // Frees ID 3002 so the next toggle of this item starts a fresh loader.
                    getLoaderManager().destroyLoader(3002);

                    if (data) {
                        populateItems();
                    } else {
                        AlexaSoundsFragment.this.showErrorToast(3002);
                    }

                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {
                }
            });
        } else {
            Throwable throwable = new Throwable("startSetRequestSoundEndTask() - mDevice was NULL!");
            DebugLogger.logException(throwable);
            showErrorToast(6000);

        }
    }

    /**
     * Same pattern as setNotificationSounds, using loader ID and error code 3001.
     */
    private void setRequestSoundStart(boolean enabled) {
        if (device != null) {
            getLoaderManager().initLoader(3001, null, new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    showProgressDialog();
                    return new AlexaSetRequestSoundStartAsyncTaskLoader(getActivity(), device, deviceIndex, enabled);
                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                    dismissProgressDialog();

                    // Frees ID 3001 so the next toggle of this item starts a fresh loader.
                    getLoaderManager().destroyLoader(3001);

                    if (data) {
                        populateItems();
                    } else {
                        AlexaSoundsFragment.this.showErrorToast(3001);
                    }

                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {

                }
            });
        } else {
            Throwable throwable = new Throwable("startSetRequestSoundStartTask() - mDevice was NULL!");
            DebugLogger.logException(throwable);
            showErrorToast(6000);
        }
    }

    /**
     * Builds the dialog on first use and reshows the existing one afterwards; it is indeterminate
     * and not cancelable, so it stays up until onLoadFinished dismisses it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // Returning true consumes only the first search-key event; repeats and every other key
            // fall through to the default handling.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Swallows the hardware search key
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            progressDialog.setMessage(getString(StringResourceIds.progressMessage));

        }
        progressDialog.show();
    }

    //</editor-fold>

    //<editor-fold desc="DummyWidgetFragment Methods">
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig parsedWidget) {
        // Items marked non-checkable ignore clicks: this covers the header and any setting whose
        // read failed.
        if (!parsedWidget.isCheckable()) {
            return;
        }
        // The payload is the tag set in getDummyItems; an unknown tag falls to the default branch
        // and does nothing.
        String payloadTag = (String) parsedWidget.getPayload();
        // isSticky holds the value last read from the device, so the requested value is its
        // inverse; for example, an item read as true sends false.
        boolean oldValue = parsedWidget.isSticky();
        switch (payloadTag) {
            case "list_item_request_sound_end":
                setRequestSoundEnd(!oldValue);
                break;
            case "list_item_request_sound_start":
                setRequestSoundStart(!oldValue);
                break;
            case "list_item_notification_sounds":
                setNotificationSounds(!oldValue);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.alexaTheme;
    }

    @Override
    protected String getDataKey() {
        return "AlexaSoundsFragment";
    }
    //</editor-fold>

    //<editor-fold desc="BaseFragment Methods">

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The broadcast manager is looked up for the attaching context and is scoped to its
        // application, so the navigation broadcasts stay inside the app.
        this.navigator = LocalBroadcastManager.getInstance(context);
        this.deviceController = GarraBexController.getInstance();

        Bundle arguments = getArguments();
        // These argument keys are the same ones the splash screen reads and forwards.
        device = (DeviceGroup) arguments.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
        // Defaults to -1 when no index was passed, which makes every read in getDummyItems use the
        // group-wide query.
        deviceIndex = arguments.getInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
        // Without a group the user is told and sent to the main menu; the method still returns
        // normally after the broadcast.
        if (device == null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceMissingMessage, Toast.LENGTH_SHORT).show();
            navigateToMainMenu();
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.alexaSoundsTitle);
    }

    /**
     * Builds four items in this order: the notification-sounds toggle, an underlined header, then
     * the request-start and request-end toggles.
     */
    @Override
    protected List getDummyItems() {
        List listItems = new ArrayList();
        boolean earconToggleValue = false;
        boolean earconReadFailed = false;
        try {
            // Reads one member only when an index was passed, the group is a stereo pair and the
            // index is within the name list. For example, index 1 with two names reads member 1,
            // while index 2 with two names falls back to the group-wide read.
            if (deviceIndex != -1 && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() > deviceIndex) {
                earconToggleValue = deviceController.isNotificationSoundsEnabledAtIndex(device, deviceIndex);
            } else {
                earconToggleValue = deviceController.isNotificationSoundsEnabled(device);
            }
        } catch (DeviceGroup.ControllerException e) {
            DebugLogger.logException(e);
            earconReadFailed = true;
        }
        ListItemConfig earconToggleWidget = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        earconToggleWidget.setTitle(getString(StringResourceIds.notificationSoundsTitle));
        earconToggleWidget.setSubtitle(getString(StringResourceIds.notificationSoundsSummary));
        // Sticky stores the read value; onListItemClick inverts it to get the value to write.
        earconToggleWidget.setSticky(earconToggleValue);
        if (earconReadFailed) {
            earconToggleWidget.setCheckable(false);
        }
        // This tag must match the case label in onListItemClick, or clicks on the item do nothing.
        earconToggleWidget.setPayload("list_item_notification_sounds");
        listItems.add(earconToggleWidget);

        ListItemConfig headerWidget = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
        // The header is non-checkable, so onListItemClick returns early for it.
        headerWidget.setCheckable(false);
        String headerString = getString(StringResourceIds.requestSoundsHeader);
        // The header text is upper-cased with the default locale each time the list is built.
        headerWidget.setTitle(headerString.toUpperCase(Locale.getDefault()));
        listItems.add(headerWidget);

        boolean requestSoundStartValue = false;
        boolean requestSoundStartReadFailed = false;
        try {
            // Same per-member test as the notification read, repeated for this setting.
            if (deviceIndex != -1 && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() > deviceIndex) {
                requestSoundStartValue = deviceController.isRequestSoundStartEnabledAtIndex(device, deviceIndex);
            } else {
                requestSoundStartValue = deviceController.isRequestSoundStartEnabled(device);
            }
        } catch (DeviceGroup.ControllerException e) {
            DebugLogger.logException(e);
            requestSoundStartReadFailed = true;
        }

        // This item and the request-end item use the text-only checkbox type with no subtitle.
        ListItemConfig requestSoundStartWidget = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_CHECKBOX);
        requestSoundStartWidget.setTitle(getString(StringResourceIds.requestSoundStartTitle));
        requestSoundStartWidget.setSticky(requestSoundStartValue);
        if (requestSoundStartReadFailed) {
            requestSoundStartWidget.setCheckable(false);
        }
        requestSoundStartWidget.setPayload("list_item_request_sound_start");
        listItems.add(requestSoundStartWidget);

        boolean requestSoundEndValue = false;
        boolean requestSoundEndReadFailed = false;
        try {
            // Same per-member test again; a failure here affects only the request-end item.
            if (deviceIndex != -1 && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() > deviceIndex) {
                requestSoundEndValue = deviceController.isRequestSoundEndEnabledAtIndex(device, deviceIndex);
            } else {
                requestSoundEndValue = deviceController.isRequestSoundEndEnabled(device);
            }
        } catch (DeviceGroup.ControllerException e) {
            DebugLogger.logException(e);
            requestSoundEndReadFailed = true;
        }

        ListItemConfig requestSoundEndWidget = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_CHECKBOX);
        requestSoundEndWidget.setTitle(getString(StringResourceIds.requestSoundEndTitle));
        requestSoundEndWidget.setSticky(requestSoundEndValue);
        if (requestSoundEndReadFailed) {
            requestSoundEndWidget.setCheckable(false);
        }
        requestSoundEndWidget.setPayload("list_item_request_sound_end");
        listItems.add(requestSoundEndWidget);

        return listItems;
    }

    //</editor-fold>
}
