/*
 * Shows the controller's speaker groups as a list and lets the user create, rename, edit and
 * delete them. getDummyItems reads the groups from the controller and builds one row per group,
 * with the group as the row payload; click and menu handlers read that payload and start the other
 * screens through local broadcasts. Deleting goes from a confirmation dialog to startDeleteLoader,
 * whose loader 2002 shows a wait dialog and, when it finishes, rebuilds the list and broadcasts a
 * change. While the fragment is resumed, a polling thread posts to a weakly held handler that
 * refreshes the list. The group list, the pending delete and whichever dialog is open are saved
 * and restored through the base class's result-set hooks. onAttach must run first, because it sets
 * the controller and handler that later calls use.
 */
package app.group.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.speaker.group.GroupDeleteLoader;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupsFragment extends BaseStaticListFragment {
    /**
     * Shared controller fetched in onAttach. getDummyItems and onFabClick dereference it, so they
     * only work after attach.
     */
    private GarraBexController controller;
    /**
     * True from startDeleteLoader until handleDeleteComplete. It is saved so that a restored
     * fragment can restart a delete that was still running.
     */
    private boolean loaderInitialized;
    /**
     * Last group list read by getDummyItems. It is also what saveResultSet stores and what
     * onFabClick checks against the limit of 20. It stays null until the first getDummyItems or
     * restore.
     */
    private ArrayList groups;
    private ProgressDialog pleaseWaitDialog;
    private AlertDialog maximumGroupsDialog;
    private AlertDialog deleteGroupDialog;
    /**
     * Group chosen for deletion, set by showDeleteConfirmation and startDeleteLoader and carried
     * across state saves.
     */
    private SpeakerGroup groupToDelete;
    /**
     * Created in onAttach and handed to every polling thread made in onResume.
     */
    private GroupsHandler handler;
    /**
     * Non-null only between onResume and the next onPause.
     */
    private PollingThread pollingThread;

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.groups_theme;
    }

    @Override
    protected String getDataKey() {
        return "GarraBexGroupsFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        // mutate gives this drawable its own state, so the tint does not change other users of the
        // same resource.
        Drawable fabIcon = DrawableCompat.wrap(ContextCompat.getDrawable(requireContext(), ResourceIds.fab_icon).mutate());
        DrawableCompat.setTint(fabIcon, ContextCompat.getColor(requireContext(), StringIds.fab_icon_tint));
        setFabImageDrawable(fabIcon);
        return view;
    }

    @Override
    protected final boolean shouldShowFab() {
        return true;
    }

    @Override
    protected List getDummyItems() {
        // Rows are rebuilt from scratch on every call, and the groups field is overwritten with
        // the controller's current list.
        ArrayList items = new ArrayList();
        groups = (ArrayList) controller.getGroups();
        int index = 0;
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
            SpeakerGroup group = (SpeakerGroup) iter.next();
            ListItemConfig config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_NUMBER_TEXT_SUBTEXT_CONTEXT_MENU);
            config.setTitle(group.getName());
            List<DeviceGroup> devices = group.getDevices();
            // Comma-separated names of the devices in the group
            String members;
            // Joins device names in order. For example, devices Kitchen and Hall give "Kitchen",
            // then "Kitchen, Hall". A group with no devices gets an empty string and the caption
            // "0".
            if (devices.size() > 0) {
                members = "".concat(devices.get(0).getSelectedName());
                for (int i = 1; i < devices.size(); i++) {
                    members = members.concat(", " + devices.get(i).getSelectedName());
                }
            } else {
                members = "";
            }
            config.setKey(members);
            // index counts only group rows, so the icon colours rotate by list position.
            config.setIcon(createGroupIcon(index));
            config.setCaption("" + group.getDevices().size());
            config.setContextMenuRes(ResourceIdsSetTwo.group_item_menu);
            // Click and menu handlers read the group back from the payload. The spacer row's null
            // payload makes them ignore it.
            config.setPayload(group);
            items.add(config);
            index++;
        }
        // Empty trailing item so the last group is not hidden behind the FAB
        if (groups.size() > 0) {
            ListItemConfig fabSpacer = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            fabSpacer.setTitle("");
            fabSpacer.setCheckable(false);
            fabSpacer.setPayload(null);
            items.add(fabSpacer);
        }
        return items;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu labelType, MenuItem menuItem, ListItemConfig item, int position) {
        // A null payload means the spacer row. Returning false reports the menu item as unhandled.
        SpeakerGroup group = (SpeakerGroup) item.getPayload();
        if (group == null) {
            return false;
        }
        // Rename sends the same action that onFabClick sends with a null group, but here the extra
        // carries this group.
        if (menuItem.getItemId() == ViewIds.menu_rename_group) {
            Intent renameIntent = new Intent();
            renameIntent.setAction("com.solrovia.garrabex.speaker.garrabex_group_name_fragment");
            renameIntent.putExtra("com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg", group);
            getLocalBroadcastManager().sendBroadcast(renameIntent);
            return true;
        } else if (menuItem.getItemId() == ViewIds.menu_delete_group) {
            // Nothing is deleted here; the delete starts only from the dialog's positive button.
            showDeleteConfirmation(group);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        // The title is the group name set in getDummyItems.
        String name = item.getTitle().toString();
        SpeakerGroup group = (SpeakerGroup) item.getPayload();
        // Skips the spacer row, which has no group.
        if (group != null) {
            Intent editIntent = new Intent();
            editIntent.setAction("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment");
            editIntent.putExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg", name);
            editIntent.putExtra("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg", group);
            getLocalBroadcastManager().sendBroadcast(editIntent);
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceIdsSetOne.empty_text_view, null, false);
        ((TextView) view).setText(StringResourceIds.groups_empty);
        return view;
    }

    @Override
    protected void onFabClick(View view) {
        // There are three outcomes. If the controller refuses, a toast is shown. With 20 or more
        // groups, the limit dialog is shown, so 20 groups shows it and 19 continues. Otherwise the
        // name screen is requested with no group. If groups is still null, the limit check is
        // skipped.
        if (!controller.canCreateGroups()) {
            Context context = getActivity();
            // getActivity returns null when the fragment is detached, and then no toast is shown.
            if (context != null) {
                Toast.makeText(context.getApplicationContext(), StringResourceIds.group_creation_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else if (groups != null && groups.size() >= 20) {
            showMaximumGroupsDialog();
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.garrabex_group_name_fragment");
            // The cast picks the putExtra overload that takes a Serializable, so the extra is
            // present with a null value.
            intent.putExtra("com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg", (Serializable) null);
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pollingThread != null) {
            // The field is cleared so that onResume starts a fresh thread.
            pollingThread.stopPolling();
            pollingThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, because groups may have changed while the fragment
        // was paused.
        setItems2(getDummyItems());
        // The null check keeps to one thread per resumed period, because onPause clears the field.
        if (pollingThread == null) {
            pollingThread = new PollingThread(handler, 1000L, "MainPollingThread");
            pollingThread.start();
        }
    }

    @Override
    protected Drawable getNavigationIcon() {
        // Resolves the theme attribute to a resource, combines it with the default icon, then
        // mutates it so the tint stays local.
        Drawable icon = ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.navigation_icon_attr), ResourceIds.navigation_icon).mutate();
        Drawable tinted = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(tinted, ContextCompat.getColor(requireContext(), StringIds.navigation_icon_tint));
        return tinted;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.groups_subtitle);
    }

    @Override
    protected int getTitleColor() {
        return StringIds.title_color;
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String key) {
        // A fresh list replaces whatever groups held before.
        ArrayList copy = new ArrayList();
        // Keeps only SpeakerGroup entries. A missing key or a value that is not an ArrayList
        // leaves an empty list.
        copyGroups(savedState.getSerializable(key), copy);
        groups = copy;
        groupToDelete = (SpeakerGroup) savedState.getSerializable("group_to_delete");
        loaderInitialized = savedState.getBoolean("loader_initialized");
        // Restarts a delete that was in progress when the state was saved. initLoader with id 2002
        // reuses a loader that still exists; otherwise onCreateLoader builds a new one and shows
        // the wait dialog.
        if (loaderInitialized && groupToDelete != null) {
            new StringBuilder().append("onRestoreDataSet - DELETE for ").append(groupToDelete.getName());
            startDeleteLoader(groupToDelete);
        }
        boolean showPleaseWait = savedState.getBoolean("please_wait_dialog", false);
        boolean showMax = savedState.getBoolean("maximum_groups_dialog", false);
        boolean showDelete = savedState.getBoolean("delete_group_dialog", false);
        // At most one dialog is shown again, in priority order: wait, then limit, then delete. The
        // delete dialog also needs the restored group.
        if (showPleaseWait) {
            showPleaseWaitDialog();
        } else if (showMax) {
            showMaximumGroupsDialog();
        } else if (showDelete && groupToDelete != null) {
            showDeleteConfirmation(groupToDelete);
        }
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        controller = GarraBexController.getInstance();
        handler = new GroupsHandler(this);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // groups may be null here. restoreResultSet then finds no ArrayList and leaves an empty
        // list.
        outState.putSerializable(key, groups);
        outState.putSerializable("group_to_delete", groupToDelete);
        outState.putBoolean("loader_initialized", loaderInitialized);
        // A dialog's flag is written only if that dialog was ever created. A missing key reads
        // back as false on restore.
        if (pleaseWaitDialog != null) {
            outState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }
        if (maximumGroupsDialog != null) {
            outState.putBoolean("maximum_groups_dialog", maximumGroupsDialog.isShowing());
        }
        if (deleteGroupDialog != null) {
            outState.putBoolean("delete_group_dialog", deleteGroupDialog.isShowing());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each open dialog is dismissed and its field cleared, so no dialog window stays attached
        // once the fragment is destroyed.
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
        if (maximumGroupsDialog != null) {
            maximumGroupsDialog.dismiss();
            maximumGroupsDialog = null;
        }
        if (deleteGroupDialog != null) {
            deleteGroupDialog.dismiss();
            deleteGroupDialog = null;
        }
    }

    // Copies only the group entries of a restored list into target
    private final void copyGroups(Serializable source, ArrayList target) {
        // instanceof is false for null, so a missing key adds nothing.
        if (source instanceof ArrayList) {
            List list = (List) source;
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (item instanceof SpeakerGroup) {
                    target.add(item);
                }
            }
        }
    }

    private final void showMaximumGroupsDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setIcon(ResourceIds.maximum_groups_icon);
        builder.setTitle(StringResourceIds.maximum_groups_title);
        builder.setMessage(StringResourceIds.maximum_groups_message);
        // Not cancelable, so back presses and outside taps do not close it; only OK does.
        builder.setCancelable(false);
        // Swallow the search key so it does not dismiss the dialog
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press is consumed; repeat events are not.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null);
        maximumGroupsDialog = builder.create();
        maximumGroupsDialog.show();
    }

    private final void showDeleteConfirmation(SpeakerGroup group) {
        // Stored before the dialog is built, so the positive button and saveResultSet both see
        // this group.
        groupToDelete = group;
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.delete_group_title);
        // The group name is formatted into the localized message.
        builder.setMessage(String.format(getString(StringResourceIds.delete_group_message), group.getName()));
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // Cancel closes the dialog with no other effect. groupToDelete keeps its value until the
        // next delete request.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(StringResourceIds.delete_group_confirm, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Reads the field rather than the parameter; both hold the same group unless the
                // field changes while the dialog is open.
                startDeleteLoader(groupToDelete);
            }
        });
        deleteGroupDialog = builder.create();
        deleteGroupDialog.show();
    }

    private final Drawable createGroupIcon(int index) {
        // Each row gets its own mutated copy, so tinting one icon does not recolour the others.
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(requireContext(), ResourceIds.group_icon).mutate());
        List<Integer> iconIds = SpeakerStatusResolver.speakerTypeIdsView;
        // The modulo cycles through the colour list. For example, with 4 colours, index 5 uses
        // colour 1.
        int pos = index % iconIds.size();
        int tintColor = ContextCompat.getColor(requireContext(), iconIds.get(pos));
        DrawableCompat.setTint(icon, tintColor);
        return icon;
    }

    private final void showPleaseWaitDialog() {
        // Any earlier wait dialog is closed first, so the field never loses track of a dialog that
        // is still showing.
        dismissProgressDialog();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(StringResourceIds.please_wait));
        // 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner with no progress value.
        dialog.setProgressStyle(0);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        pleaseWaitDialog = dialog;
        dialog.show();
    }

    private final void dismissProgressDialog() {
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    private final void startDeleteLoader(SpeakerGroup group) {
        // Set before initLoader, so a state save taken during the delete records it as running.
        loaderInitialized = true;
        groupToDelete = group;
        // Id 2002 links this call to destroyLoader in handleDeleteComplete. initLoader creates a
        // loader only if none with that id exists.
        getLoaderManager().initLoader(2002, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public void onLoadFinished(Loader loader, Object data) {
                handleDeleteComplete(loader, (Boolean) data);
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }

            @Override
            public final Loader onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - group: ").append(group.getName());
                // The wait dialog appears only when a new loader is created, not when an existing
                // one is reused.
                showPleaseWaitDialog();
                return new GroupDeleteLoader(getActivity(), group);
            }

            // Runs when the loader delivers its result. It closes the wait dialog, clears the
            // flag, destroys loader 2002, reloads the groups from the controller and broadcasts
            // the group created or deleted action.
            public final void handleDeleteComplete(Loader loader, Boolean result) {
                dismissProgressDialog();
                loaderInitialized = false;
                // Without this call, the next initLoader with 2002 would reuse the finished loader
                // instead of starting a new delete.
                getLoaderManager().destroyLoader(2002);
                List list = getDummyItems();
                setItems2(list);
                Intent refreshIntent = new Intent();
                refreshIntent.setAction("com.solrovia.garrabex.speaker.action.garrabex_group_created_deleted_intent_action");
                getLocalBroadcastManager().sendBroadcast(refreshIntent);
            }
        });
    }

    private final void refreshGroups() {
        // Called from GroupsHandler on each polling message.
        List items = getDummyItems();
        setItems2(items);
    }

    // Refreshes the list on each polling tick without leaking the fragment
    private static final class GroupsHandler extends Handler {
        /**
         * A weak reference lets the fragment be garbage-collected while the polling thread still
         * holds the handler.
         */
        private final WeakReference fragmentRef;

        @Override
        public void handleMessage(Message message) {
            // get returns null once the fragment has been collected, and the message is then
            // ignored.
            GroupsFragment fragment = (GroupsFragment) fragmentRef.get();
            if (fragment != null) {
                fragment.refreshGroups();
            }
        }

        /**
         * Only onAttach creates the handler, passing the current fragment.
         */
        private GroupsHandler(GroupsFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }
    }
}
