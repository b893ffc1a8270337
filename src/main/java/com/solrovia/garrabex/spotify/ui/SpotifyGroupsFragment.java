/*
 * Lists the controller's Spotify content sources as rows showing each group's name and its device
 * names, and lets the user open, rename, create or delete a group. Row clicks, the rename menu
 * item and the floating button send local broadcasts that carry the group. Delete goes through a
 * warning dialog, then startDeleteGroup runs loader 1002, whose background call to the controller
 * removes the group while a spinner is shown; the result either refreshes the list or opens one of
 * two failure dialogs. The group list, the pending group, the loader flag and which dialogs are
 * open are saved to the bundle; restoring them restarts a pending delete and reopens the dialogs.
 * The list is rebuilt on resume, and again whenever the controller reports a Spotify change while
 * the listener is registered between onResume and onPause.
 */
package com.solrovia.garrabex.spotify.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ContentSource;
import com.solrovia.garrabex.sdk.controller.ContentSource.ContentSourceType;
import com.solrovia.garrabex.sdk.controller.ContentSourceListener;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.NegotiationResultEnum;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.ui.DataLoader;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

/**
 * Fragment that displays a list of Spotify groups to edit them (rename them) or delete them.
 */
public class SpotifyGroupsFragment extends DummyWidgetFragment implements ContentSourceListener {

    /**
     * The last list the controller returned for Spotify sources. It is replaced on every
     * getDummyItems call and saved with the instance state.
     */
    private ArrayList<ContentSource> groups;
    /**
     * Shared controller fetched in onAttach. getDummyItems and the listener calls depend on it, so
     * they need onAttach to have run first.
     */
    private GarraBexController controller;
    /**
     * Spinner shown while a delete runs; null when none is open.
     */
    private ProgressDialog progressDialog;
    /**
     * Each dialog is kept in a field so that a new show can dismiss the old one first, and so
     * saveResultSet can record whether it is showing.
     */
    private AlertDialog deleteWarningDialog;
    private AlertDialog deleteFailedDialog;
    private AlertDialog deleteFailedRetryDialog;

    /**
     * The group the warning or retry dialog was last built for. It is saved under
     * dialog_service_group so that dialog can be rebuilt after a restore.
     */
    private ContentSource serviceGroup;
    /**
     * The group whose delete was last started. It is not cleared when the result arrives, so only
     * loaderInitialized tells whether the delete is still pending.
     */
    private ContentSource groupToDelete;
    /**
     * True from startDeleteGroup until the loader result arrives. restoreResultSet uses it to
     * decide whether to restart the delete.
     */
    private boolean loaderInitialized;

    /**
     * Shows the delete failed dialog.
     */
    private void showDeleteFailedDialog() {
        // Dismissing any earlier instance keeps at most one failed dialog open, and the field
        // never refers to a dialog that is no longer shown.
        if (deleteFailedDialog != null) {
            deleteFailedDialog.dismiss();
            deleteFailedDialog = null;
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setTitle(StringResourceIds.deleteFailedTitle);
        dialogBuilder.setMessage(StringResourceIds.deleteFailedMessage);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the first press of the search key so it goes no further;
                // every other key is left to the dialog's default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // A null listener means OK only closes the dialog.
        dialogBuilder.setPositiveButton(StringResourceIds.ok, null);
        this.deleteFailedDialog = dialogBuilder.create();
        this.deleteFailedDialog.show();
    }

    /**
     * Shows the delete failed retry dialog for the {@code group}.
     * @param group
     *            {@link ContentSource} to retry delete for.
     */
    private void showDeleteFailedRetryDialog(final ContentSource group) {
        // Same single-instance rule as the other dialogs: the previous retry dialog is closed
        // before a new one is built.
        if (deleteFailedRetryDialog != null) {
            deleteFailedRetryDialog.dismiss();
            deleteFailedRetryDialog = null;
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setTitle(StringResourceIds.deleteRetryTitle);
        dialogBuilder.setMessage(StringResourceIds.deleteRetryMessage);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        dialogBuilder.setNegativeButton(StringResourceIds.cancel, null);
        // Retry runs the whole delete flow again for the group captured when this dialog was
        // built.
        dialogBuilder.setPositiveButton(StringResourceIds.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                startDeleteGroup(group);
            }
        });
        // Recorded so saveResultSet can store the group and a restore can rebuild this dialog for
        // it.
        this.serviceGroup = group;
        this.deleteFailedRetryDialog = dialogBuilder.create();
        this.deleteFailedRetryDialog.show();
    }

    @Override
    public void onAttach(final Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        // Fetched here so the controller is set before onResume registers the listener and builds
        // the list.
        controller = GarraBexController.getInstance();
    }

    /**
     * Shows the delete warning dialog for the {@code group}.
     * @param group
     *            {@link ContentSource} to show delete warning for.
     */
    private void showDeleteWarningDialog(final ContentSource group) {
        if (deleteWarningDialog != null) {
            deleteWarningDialog.dismiss();
            deleteWarningDialog = null;
        }

        Context context = getActivity();
        // The title is the delete label, a space, the group name and a question mark; for example,
        // label "Delete" and group "Kitchen" give "Delete Kitchen?".
        String message = context.getResources().getString(StringResourceIds.deleteLabel)+ " " + group.getName() + "?";
        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(context);
        dialogBuilder.setTitle(message);
        dialogBuilder.setMessage(StringResourceIds.deleteWarningMessage);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // Confirming starts the background delete for the group captured by this dialog.
        dialogBuilder.setPositiveButton(StringResourceIds.deleteLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface,
                                final int i) {
                startDeleteGroup(group);
            }
        });
        // Cancel has no listener, so it only closes the dialog.
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        this.serviceGroup = group;
        this.deleteWarningDialog = dialogBuilder.create();
        this.deleteWarningDialog.show();
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
        // Saved as the list returned by the controller and read back through addGroupsFrom.
        outState.putSerializable(dataKey, groups);
        // May be null when no delete has been started.
        outState.putSerializable("group_to_delete", groupToDelete);
        outState.putBoolean("loader_initialized", loaderInitialized);
        // A flag is written only when its dialog object exists; a missing key reads back as false
        // in restoreResultSet.
        if (deleteWarningDialog != null) {
            outState.putBoolean("delete_warning_dialog", deleteWarningDialog.isShowing());
            // The warning and retry dialogs both store serviceGroup under the same key, so
            // whichever is restored is rebuilt for that group.
            outState.putSerializable("dialog_service_group", serviceGroup);
        }
        if (deleteFailedDialog != null) {
            outState.putBoolean("delete_failed_dialog", deleteFailedDialog.isShowing());
        }
        if (this.deleteFailedRetryDialog != null) {
            outState.putBoolean("delete_failed_retry_dialog", deleteFailedRetryDialog.isShowing());
            outState.putSerializable("dialog_service_group", serviceGroup);
        }
        if (this.progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    /**
     * Copies only the ContentSource elements of the restored value into destSourceList. A null
     * value, a value that is not an ArrayList, or elements of other types add nothing instead of
     * causing a cast error.
     */
    private void addGroupsFrom(final Serializable sourceSeriazlizable, ArrayList<ContentSource> destSourceList) {
        if (sourceSeriazlizable instanceof ArrayList) {
            for (int index = 0; index < ((List) sourceSeriazlizable).size(); index++) {
                final Object object = ((List) sourceSeriazlizable).get(index);
                if (object instanceof ContentSource) {
                    destSourceList.add((ContentSource) object);
                }
            }
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {
        // A fresh list means groups is never null after a restore, even when nothing was saved
        // under dataKey.
        ArrayList<ContentSource> contentSources = new ArrayList<ContentSource>();
        addGroupsFrom(savedInstanceState.getSerializable(dataKey), contentSources);

        this.groups = contentSources;

        this.groupToDelete = (ContentSource) savedInstanceState.getSerializable("group_to_delete");
        this.loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        // A delete was still running when the state was saved. Calling startDeleteGroup again
        // reattaches to loader 1002, and the result is then handled by the new callbacks.
        if (this.loaderInitialized && this.groupToDelete != null) {
            new StringBuilder().append("onRestoreDataSet - DELETE for ").append(groupToDelete.getName());
            startDeleteGroup(groupToDelete);
        }
        // showPleaseWaitDialog replaces any spinner that onCreateLoader may already have opened,
        // so at most one is shown.
        if (savedInstanceState.getBoolean("please_wait_dialog", false)) {
            showPleaseWaitDialog();
        }
        if (savedInstanceState.getBoolean("delete_warning_dialog", false)) {
            ContentSource serviceGroup = (ContentSource) savedInstanceState.getSerializable("dialog_service_group");
            if (serviceGroup != null) {
                // Show warning dialog
                showDeleteWarningDialog(serviceGroup);
            }
        }

        if (savedInstanceState.getBoolean("delete_failed_dialog", false)) {
            // Show delete failed dialog
            showDeleteFailedDialog();
        }
        // The retry dialog is rebuilt for the saved dialog_service_group value.
        if (savedInstanceState.getBoolean("delete_failed_retry_dialog", false)) {
            // Show delete failed retry dialog
            showDeleteFailedRetryDialog((ContentSource) savedInstanceState.getSerializable("dialog_service_group"));
        }
    }

    /**
     * Helper method that starts the {@link SpotifyGroupDeleteLoader}.
     */
    private void startDeleteGroup(final ContentSource group) {
        // The flag and group are set before initLoader, so a state save during the delete records
        // that it is pending.
        this.loaderInitialized = true;
        this.groupToDelete = group;
        // With the fixed id 1002, initLoader creates a loader only if none with this id exists;
        // otherwise it keeps the existing loader and attaches these callbacks. This is why the
        // loader is destroyed once its result is handled.
        this.getLoaderManager().initLoader(1002, null, new LoaderManager.LoaderCallbacks() {

            @Override
            public androidx.loader.content.Loader onCreateLoader(final int loaderId, final Bundle args) {
                new StringBuilder().append("onCreateLoader called - group: ").append(group.getName());

                // show please wait dialog
                showPleaseWaitDialog();

                // The loader calls the controller's removeServiceGroup off the main thread and
                // delivers a NegotiationResultEnum to onLoadFinished.
                return new SpotifyGroupDeleteLoader(getActivity(), group);
            }

            @Override
            public void onLoadFinished(final androidx.loader.content.Loader loader, final Object negotiationResultEnumObj) {
                // The result object from the loader is cast to the enum that loadInBackground
                // returns.
                onNegotiationResult(loader, (NegotiationResultEnum) negotiationResultEnumObj);
            }

            @Override
            public void onLoaderReset(final androidx.loader.content.Loader loader) {
            }

            // Cleanup runs before the switch, so the spinner is closed and the pending flag
            // cleared whatever the outcome.
            public void onNegotiationResult(final androidx.loader.content.Loader loader, NegotiationResultEnum negotiationResult) {
                new StringBuilder().append("onLoadFinished called [").append(negotiationResult).append("]");

                // dismiss please wait dialog
                dismissPleaseWaitDialog();
                // clear loader
                initializeLoader(false);
                // Destroying loader 1002 makes the next startDeleteGroup create a fresh loader for
                // its own group instead of reusing this finished one.
                getLoaderManager().destroyLoader(1002);
                // Any result value without a case here only gets the cleanup above.
                switch (negotiationResult) {
                    case SUCCESS:
                        // On success the list is rebuilt from the controller, so the removed group
                        // no longer appears.
                        List<ListItemConfig> listItems = getDummyItems();
                        setItems2(listItems);
                        break;
                    // A connected failure offers Retry for the same group, while a not-connected
                    // failure only shows an OK dialog.
                    case FAIL_CONNECTED:
                        // show failed delete dialog
                        showDeleteFailedRetryDialog(group);
                        break;
                    case FAIL_NOT_CONNECTED:
                        // show failed delete dialog
                        showDeleteFailedDialog();
                        break;
                }
            }
        });
    }

    /**
     * Helper method to initialize/updated the {@code loaderInitialized} variable.
     * @param loaderInitialized
     *            boolean indicating whether the deleted loader has been initialized.
     */
    private void initializeLoader(boolean loaderInitialized) {
        this.loaderInitialized = loaderInitialized;
    }

    /**
     * Helper method to dismiss the please wait dialog.
     */
    private void dismissPleaseWaitDialog() {
        // Safe to call when no spinner is open; the field is nulled so a later show or onDestroy
        // does not dismiss it twice.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onContentSourceChanged(final ContentSourceType contentSourceType) {
        // Changes to other source types are ignored.
        if (contentSourceType == ContentSourceType.SPOTIFY) {
            setItems2(getDummyItems());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is refreshed before the listener is registered; onPause unregisters it, keeping
        // registration paired.
        setItems2(getDummyItems());
        controller.registerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no change callbacks
        // rebuild the list while the fragment is paused.
        controller.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every open dialog is closed and its field cleared, so none outlives the fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (deleteWarningDialog != null) {
            deleteWarningDialog.dismiss();
            deleteWarningDialog = null;
        }
        if (deleteFailedDialog != null) {
            deleteFailedDialog.dismiss();
            deleteFailedDialog = null;
        }
        if (deleteFailedRetryDialog != null) {
            deleteFailedRetryDialog.dismiss();
            deleteFailedRetryDialog = null;
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.subtitle);
    }

    @Override
    protected final boolean shouldShowFab() {
       return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected View getEmptyView2(final LayoutInflater inflater) {
        // The inflated layout root is cast to TextView, so emptyViewLayout must have a TextView as
        // its root.
        View view = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
        ((TextView) view).setText(StringResourceIds.emptyMessage);
        return view;
    }

    @Override
    protected String getDataKey() {
        // Key under which saveResultSet stores the groups list and restoreResultSet reads it back.
        return "SpotifyGroupsFragment";
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        FragmentActivity fragmentActivity = getActivity();
        // Only an AppCompat host has a support action bar; in any other case the view is returned
        // without action bar changes.
        if (fragmentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // The up indicator is built by ApplicationSingleton from the home icon resource
                // and the resource resolved from the theme's actionBarIconTint attribute.
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.actionBarIconTint), ResourceIds.actionBarHomeIcon));
            }
        }

        return view;
    }

    @Override
    protected List<ListItemConfig> getDummyItems() {
        ArrayList<ListItemConfig> items = new ArrayList<ListItemConfig>();
        // The controller's result is cast to ArrayList and replaces the groups field on every
        // call, including the refreshes from onResume, the change listener and a successful
        // delete.
        groups = (ArrayList<ContentSource>) controller.getSourcesOfType(ContentSourceType.SPOTIFY);

        // Each group becomes one text row with a subtext and a context menu, in the controller's
        // order.
        for (ContentSource group : groups) {
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
            listItem.setTitle(group.getName());

            List<DeviceGroup> devices = group.getDevices();
            // Device names are joined with ", "; for example, devices A, B and C give "A, B, C",
            // one device gives just its name, and no devices give an empty subtitle.
            String subTitle = "";
            if (devices.size() > 0) {
                subTitle += devices.get(0).getName();
                for (int i=1; i<devices.size(); i++) {
                    subTitle +=", "+devices.get(i).getName();
                }
            }
            listItem.setSubtitle(subTitle);
            // The group is stored as the row payload so the menu and click handlers get it back
            // without looking it up.
            listItem.setContextMenuRes(ResourceIdsSetTwo.groupTitleRes);
            listItem.setPayload(group);
            items.add(listItem);
        }
        return items;
    }

    @Override
    protected boolean onMenuItemSelected(final PopupMenu popupMenu, final MenuItem menuItem, final ListItemConfig listItem, final int position) {
        // If the row has no payload, neither menu action runs and false is returned.
        ContentSource group = (ContentSource) listItem.getPayload();

        if (group != null) {
            // Rename sends a local broadcast with the group attached under the rename extra.
            if (menuItem.getItemId() == ViewIds.renameItemId) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.spotify.spotify_group_name_fragment");
                intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_rename_serializable_arg", group);
                this.getLocalBroadcastManager().sendBroadcast(intent);
                return true;
            } else if (menuItem.getItemId() == ViewIds.deleteItemId) {
                // Delete first asks for confirmation; the delete starts only from the dialog's
                // positive button.
                showDeleteWarningDialog(group);
                return true;
            }
        }
        // False tells the caller that this menu item was not handled here.
        return false;
    }

    @Override
    protected void onListItemClick(final AdapterView parent, final View view, final int position, final long id,
            final ListItemConfig listItemConfig) {
        // The row title is sent as a String together with the group, so the receiving screen gets
        // both the name and the group.
        String title = listItemConfig.getTitle().toString();
        ContentSource group = (ContentSource) listItemConfig.getPayload();
        Intent intent = new Intent();
        // Selecting a row opens device selection for that group through a local broadcast.
        intent.setAction("com.solrovia.garrabex.spotify.spotify_group_select_device_fragment");
        intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_name_string_arg", title);
        intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_edit_serializable_arg", group);
        this.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onFabClick(final View v) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.spotify_group_name_fragment");
        // This uses the same action as rename but with a null group. The cast makes putExtra
        // resolve to its Serializable overload.
        intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_rename_serializable_arg", (Serializable)null);
        this.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void showPleaseWaitDialog() {
        // Any open spinner is closed first, so a restore and onCreateLoader never stack two of
        // them.
        dismissPleaseWaitDialog();

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(StringResourceIds.pleaseWaitMessage));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable: it closes only when the delete result arrives, in onDestroy, or when replaced.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // Stored before show so that dismissPleaseWaitDialog and onDestroy can close it.
        progressDialog = dialog;
        dialog.show();
    }

    /**
     * Loader implementation that deletes a Spotify group.
     */
    private static class SpotifyGroupDeleteLoader extends DataLoader {

        /**
         * The group to remove, fixed when the loader is created for one startDeleteGroup call.
         */
        private final ContentSource group;


        /**
         * Creates a {@link SpotifyGroupDeleteLoader} object.
         * @param context
         *            {@link Context} to create the loader with.
         * @param group
         *            {@link ContentSource} to be deleted.
         */
        private SpotifyGroupDeleteLoader(Context context, ContentSource group) {
            super(context);
            this.group = group;
        }

        @Override
        public String getLogTag() {
            return "SpotifyGroupDeleteAsyncTaskLoader";
        }

        @Override
        public NegotiationResultEnum loadInBackground() {
            // FAIL_NOT_CONNECTED is the default, so a ControllerException leads the fragment to
            // show the plain failed dialog rather than the retry dialog.
            NegotiationResultEnum negotiationResult = NegotiationResultEnum.FAIL_NOT_CONNECTED;
            try {
                // Runs on the loader's background thread. The controller's result is returned as
                // it is, with 30 passed through as the second argument.
                negotiationResult = GarraBexController.getInstance().removeServiceGroup(group, 30);
            } catch (DeviceGroup.ControllerException e) {
            }
            return negotiationResult;
        }
    }
}
