/*
 * Lists the controller's home theater setups sorted by name and rebuilds the list whenever the
 * polling thread sends a message to its handler. The thread starts in onResume and is stopped and
 * released in onPause and in onDestroy. onAttach fetches the handler, controller, resolver and
 * broadcaster, so it must run before polling starts. User actions become local broadcasts. A row
 * tap sends edit, and the add button sends soundbar selection when Wi-Fi is up and a suitable
 * device exists. Context menu items either disband, after a confirm or missing-speakers dialog, or
 * rename. Both dialog flags are written out with the list's saved state.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui3.SoundbarUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the configured home theater setups and lets the user add, edit, rename or disband them.
 */
public class AlleRenListFragment extends BaseStaticListFragment {
    
    /**
     * Also used as the data key returned by getDataKey.
     */
    private static final String LOG_TAG = "AlleRenListFragment";
    
    private static final String IS_DIALOG_SHOWING = "IsDialogShowing";
    
    private static final String IS_MISSING_DISBAND_DIALOG_SHOWING = "IsMissingDisbandDialogShowing";
    
    /**
     * Built once in the static block and shared by every instance; getDummyItems passes it
     * unchanged to getDrawableWithRules for each setup, so changing an entry changes the drawable,
     * status and caret results for all setups.
     */
    private static final Map ruleFlags = new HashMap();
    
    static {
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }
    
    /**
     * Non-null only while polling. Both stop paths null it, so onResume creates a fresh thread the next
     * time.
     */
    private PollingThread refreshThread;
    
    /**
     * The polling thread is given this handler. It is set in onAttach, so onAttach must have run before onResume
     * creates the thread.
     */
    private ListHandler handler;
    
    private UpdateManager updateManager;
    
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster;
    
    private SpeakerStatusResolver speakerIconProvider;
    
    /**
     * Public and assigned in onAttach; getDummyItems and onFabClick both dereference it, so they
     * need onAttach to have run first.
     */
    public GarraBexController deviceManager;
    
    /**
     * Saved with the instance state so onCreate can show the info dialog again.
     */
    private boolean dialogShowing = false;
    
    /**
     * True while the missing-speakers dialog is open; either button clears it, and saveResultSet
     * stores it under IS_MISSING_DISBAND_DIALOG_SHOWING.
     */
    private boolean missingDisbandDialogShowing = false;
    
    /**
     * A single stateless comparator reused for every sort in getDummyItems.
     */
    private final NameComparator nameComparator = new NameComparator();
    
    /**
     * Opened by onFabClick when no device qualifies as a soundbar to add, and again by onCreate
     * after a restore.
     */
    private void showInfoDialog() {
        dialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.noRearChannelDeviceTitle,
                getString(StringResourceIds.noRearChannelDeviceMessage),
                StringResourceIds.noRearChannelDeviceButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before dismissing so a later state save does not reopen the
                        // dialog.
                        dialogShowing = false;
                        dialog.dismiss();
                    }
                }, -1, null);
    }
    
    /**
     * Passes the whole setup as a serializable extra under "AlleRenSetup", the same key the
     * edit action uses.
     */
    private void broadcastDisband(SpeakerLayout setup) {
        Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_disband");
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlleRenSetup", setup);
        intent.putExtras(bundle);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The list is rebuilt from scratch on each poll message, so each row reflects the controller's
     * current setups and their status.
     */
    private void refreshList() {
        setItems2(getDummyItems());
    }
    
    /**
     * The confirm button sends the same disband broadcast as showConfirmDialog, and the dismiss
     * button only closes the dialog.
     */
    private void showMissingDisbandDialog(final SpeakerLayout setup) {
        missingDisbandDialogShowing = true;
        SoundbarUtils.showDialog(getContext(), StringResourceIds.missingSpeakersDisbandTitle,
                getString(StringResourceIds.missingSpeakersDisbandMessage),
                StringResourceIds.missingSpeakersDisbandDismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        missingDisbandDialogShowing = false;
                        dialog.dismiss();
                    }
                }, StringResourceIds.missingSpeakersDisbandConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared before broadcasting, so a state saved after this
                        // click records the dialog as closed.
                        missingDisbandDialogShowing = false;
                        broadcastDisband(setup);
                    }
                });
    }
    
    /**
     * The message is formatted with the setup's selected name, so the user sees which setup will
     * be disbanded.
     */
    private void showConfirmDialog(final SpeakerLayout setup) {
        SoundbarUtils.showCustomDialog(getContext(), getString(StringResourceIds.disbandConfirmTitle),
                getString(StringResourceIds.disbandConfirmMessage, setup.getSelectedName()),
                StringResourceIds.confirmButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        broadcastDisband(setup);
                    }
                }, StringResourceIds.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
    }
    
    /**
     * Stops and drops the polling thread before super, so onResume starts a new one later instead of
     * reusing a stopped thread.
     */
    @Override
    public void onPause() {
        // Nulling the field lets onResume's null check create a new thread, so a stopped thread is
        // never restarted.
        if (null != refreshThread) {
            refreshThread.stopPolling();
            refreshThread = null;
        }
        
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Poll for device status
        if (null == refreshThread) {
            refreshThread = new PollingThread(handler, 2000L, "AlleRenListFragment Thread");
            refreshThread.start();
        }
    }
    
    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemConfig itemConfig,
            int position) {
        // The payload is the SpeakerLayout that getDummyItems stored on the row.
        final SpeakerLayout setup = (SpeakerLayout) itemConfig.getPayload();
        // Handle item selection
        switch (item.getItemId()) {
            case ViewIds.disbandMenuItem:
                new StringBuilder().append("AlleRenListFragment - setup.getNumberOfMissingSpeakers() - ")
                        .append(setup.countMainDevices());
                
                // A count of zero or less goes to the plain confirm dialog and returns true. For
                // example, a count of 2 falls through to the missing-speakers dialog and then to
                // the shared return false.
                if (setup.countMainDevices() <= 0) {
                    showConfirmDialog(setup);
                    return true;
                }
                
                showMissingDisbandDialog(setup);
                break;
            case ViewIds.renameMenuItem:
                // The rename screen gets the setup and a return tag, and this broadcast goes
                // through getLocalBroadcastManager() instead of the broadcaster field.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.speaker.ui.rename.rename_choose_name_fragment");
                intent.putExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", setup);
                intent.putExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra",
                        "AlleRenListFragmentTag");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            default:
                break;
        }
        return false;
    }
    
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }
    
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig itemConfig) {
        // A toast is shown only for a disabled row with a non-empty message. A disabled row
        // without a message falls through to the edit broadcast, like an enabled row.
        if (itemConfig.getDisabledMessage() != null && !itemConfig.getDisabledMessage().isEmpty()
                && itemConfig.isDisabled()) {
            Toast.makeText(getThemedContext(), itemConfig.getDisabledMessage(), Toast.LENGTH_LONG).show();
        } else {
            final SpeakerLayout setup = (SpeakerLayout) itemConfig.getPayload();
            
            Intent intent = new Intent("com.solrovia.garrabex.alleren.action.edit_home_theater");
            Bundle bundle = new Bundle();
            // Uses the "AlleRenSetup" key, the same one broadcastDisband uses, so both receivers
            // read the setup the same way.
            bundle.putSerializable("AlleRenSetup", setup);
            intent.putExtras(bundle);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    @Override
    protected boolean shouldShowFab() {
        return true;
    }
    
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.alleRenTheme;
    }
    
    @Override
    protected String getDataKey() {
        return LOG_TAG;
    }
    
    @Override
    protected void onFabClick(View fab) {
        // Without Wi-Fi a toast is shown and no device is checked.
        if (ApplicationSingleton.getInstance().isWifiConnected()) {
            // The first device that supports REAR_CHANNEL, is not in state C and is not itself a
            // SpeakerLayout starts soundbar selection and ends the method. The info dialog appears
            // only after the whole loop finds no such device.
            for (DeviceGroup device : deviceManager.getDevices()) {
                if ((device.supportsFeature(InputSource.REAR_CHANNEL)) && (!device.isStateC())
                        && !(device instanceof SpeakerLayout)) {
                    Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_select_soundbar");
                    broadcaster.sendBroadcast(intent);
                    return;
                }
            }
            
            showInfoDialog();
        } else {
            SoundbarUtils.showToast(getThemedContext(), getString(StringResourceIds.noWifiMessage));
        }
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        
        updateManager = UpdateManager.getInstance();
        deviceManager = GarraBexController.getInstance();
        speakerIconProvider = new SpeakerStatusResolver(activity);
        broadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
        setFabImageResource(AppResIds.addAlleRenFab);
        // The handler holds this fragment only weakly, and onResume hands it to the polling
        // thread.
        handler = new ListHandler(this);
    }
    
    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // The base class saves its data first, then both dialog flags are added to the same
        // bundle.
        super.saveResultSet(outState, key);
        outState.putBoolean(IS_DIALOG_SHOWING, dialogShowing);
        outState.putBoolean(IS_MISSING_DISBAND_DIALOG_SHOWING, missingDisbandDialogShowing);
    }
    
    @Override
    protected List getDummyItems() {
        ArrayList items = new ArrayList();
        
        // The controller's list is sorted in place by selected name before rows are built.
        List setups = deviceManager.getAlleRenSetups();
        Collections.sort(setups, nameComparator);
        
        // The index picks the fallback colour from speakerTypeIdsView by modulo and advances only
        // when a drawable is resolved. With three colours and setups A (drawable), B (null) and C
        // (drawable), A gets colour 0, and B and C both get colour 1.
        int index = 0;
        new StringBuilder().append("##### AlleRenListFragment - setupList -").append(setups);
        
        for (SpeakerLayout setup : (List<SpeakerLayout>) setups) {
            ListItemConfig itemConfig = new ListItemConfig(
                    ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CONTEXT_MENU);
            int imageSrcId = SpeakerStatusResolver.speakerTypeIdsView.get(index
                    % SpeakerStatusResolver.speakerTypeIdsView.size());
            // Out-parameters: getDrawableWithRules fills these flags and the status text for the
            // current setup.
            AtomicBoolean refreshIcon = new AtomicBoolean(false);
            AtomicBoolean useStatus = new AtomicBoolean(false);
            StringBuilder status = new StringBuilder();
            AtomicBoolean showCaret = new AtomicBoolean(false);
            AtomicBoolean useRedFont = new AtomicBoolean(false);
            boolean hasIcon = false;
            
            // Setups matching hasAnySOrB get a clickable row with a fixed subtext and the plain
            // speaker icon. They get no context menu and do not advance the colour index.
            if (setup.hasAnySOrB()) {
                itemConfig.setTitle(setup.getSelectedName());
                itemConfig.setClickable(true);
                itemConfig.setKey(getString(StringResourceIds.setupStatusSubtext));
                itemConfig.setIcon(getResources().getDrawable(AppResIds.speakerIcon));
            } else {
                final Drawable icon = speakerIconProvider.getDrawableWithRules(setup,
                        imageSrcId, refreshIcon, useStatus, status, showCaret, useRedFont,
                        ruleFlags);
                
                String subText = "";
                if (icon != null) {
                    Context context = getThemedContext();
                    index++;
                    
                    int color;
                    // hasIcon becomes true only when a drawable was resolved and the caret flag is
                    // set. The caret text is red when useRedFont is set and black otherwise.
                    if (showCaret.get()) {
                        if (useRedFont.get()) {
                            color = androidx.core.content.ContextCompat.getColor(context, android.R.color.holo_red_dark);
                        } else {
                            color = androidx.core.content.ContextCompat.getColor(context, android.R.color.black);
                        }
                        hasIcon = true;
                    } else {
                        color = -666;
                    }
                    // Highlighting is turned on only when no caret is shown, which is also the
                    // only case that uses the fixed colour value.
                    itemConfig.setHighlight(!showCaret.get(), color);
                    
                    if (useStatus.get())
                        subText = status.toString();
                }
                
                // Without a resolved icon the row shows the speaker icon tinted with imageSrcId's
                // colour, which is read as a colour resource.
                if (!hasIcon) {
                    itemConfig.setIcon(SpeakerViewUtils.tintDrawable(androidx.core.content.ContextCompat.getDrawable(getThemedContext(), AppResIds.speakerIcon),
                            androidx.core.content.ContextCompat.getColor(getThemedContext(), imageSrcId)));
                } else {
                    itemConfig.setIcon(icon);
                }
                
                int noOfMissingSpeakers = setup.countMainDevices();
                // A positive count replaces any status text with a plural string; for example, 2
                // selects the quantity form for 2 with 2 as its argument.
                if (noOfMissingSpeakers > 0) {
                    subText = getResources().getQuantityString(ResourceIdsSetThree.missingSpeakersCount, noOfMissingSpeakers,
                            noOfMissingSpeakers);
                }
                new StringBuilder().append("##### AlleRenListFragment - setup - ").append(setup.getSelectedName())
                        .append(" noOfMissingSpeakers - ").append(noOfMissingSpeakers);
                itemConfig.setTitle(setup.getSelectedName());
                itemConfig.setKey(subText);
                itemConfig.setHidden(true);
                // Only rows whose resolver result included a caret can be clicked.
                itemConfig.setClickable(hasIcon);
                itemConfig.setContextMenuRes(ResourceIdsSetTwo.alleRenItemMenu);
            }
            // Every row carries its SpeakerLayout, which the menu and click handlers cast back
            // from the payload.
            itemConfig.setPayload(setup);
            
            items.add(itemConfig);
        }
        
        return items;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only the info dialog is reopened here; the missing-speakers flag in the bundle is not
        // read.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(IS_DIALOG_SHOWING, false)) {
            showInfoDialog();
        }
    }
    
    @Override
    public void onDestroy() {
        // Stops polling if a thread is still held when the fragment is destroyed.
        if (null != refreshThread) {
            refreshThread.stopPolling();
            refreshThread = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.alleRenListSubtitle);
    }
    
    /**
     * Receives the polling thread's messages and refreshes the list for every message, whatever
     * its content.
     */
    private static class ListHandler extends Handler {
        /**
         * A weak reference, so a handler still held by the thread does not keep a discarded
         * fragment in memory; if the fragment has been collected, the message is ignored.
         */
        private final WeakReference fragmentRef;
        
        @Override
        public void handleMessage(Message msg) {
            AlleRenListFragment fragment = (AlleRenListFragment) fragmentRef.get();
            if (fragment != null) {
                fragment.refreshList();
            }
        }
        
        private ListHandler(AlleRenListFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }
    }
    
    private static class NameComparator implements Comparator {
        
        public int compareSetups(SpeakerLayout t1, SpeakerLayout t2) {
            // Uses String.compareTo, so ordering is by character code and case-sensitive; for
            // example, "Zed" sorts before "alpha".
            return t1.getSelectedName().compareTo(t2.getSelectedName());
        }
        
        @Override
        public int compare(Object t1, Object t2) {
            return compareSetups((SpeakerLayout) t1, (SpeakerLayout) t2);
        }
    }
}
