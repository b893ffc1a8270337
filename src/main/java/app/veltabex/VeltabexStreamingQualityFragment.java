/*
 * Shows a four-row, single-choice list of streaming qualities: MP3, CD, Hi-Res 96 and Hi-Res 192.
 * The "sticky" flag marks the chosen row. onAttach caches the VeltabexManager and the user login,
 * which getDummyItems and onListItemClick then use. getDummyItems sets the Hi-Res rows' flags from
 * the login's hi-res-purchase-streaming parameter and marks the current quality sticky. A click
 * moves the sticky flag to the clicked row, stores that row's quality and refreshes the list. For
 * the two Hi-Res rows, it may also broadcast an alert when the current zone plays STANDARD audio.
 */
package app.veltabex;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.veltabex.ui.VeltabexAlertDialogFragment;
import com.solrovia.garrabex.sdk.player.AudioQuality;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.veltabex.models.UserLogin;

import java.util.ArrayList;
import java.util.List;

public class VeltabexStreamingQualityFragment extends DummyWidgetFragment{
    /**
     * Set in onAttach. The list-building and click methods dereference it, so they must only run
     * after attach.
     */
    private VeltabexManager veltabexService;
    /**
     * A snapshot taken at attach time, so a later change of login is not seen until the fragment
     * is attached again.
     */
    private UserLogin userLogin;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        veltabexService = VeltabexManager.getInstance();
        userLogin = veltabexService.getUserLogin();
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected List getDummyItems() {
        List settingsItems = new ArrayList();

        // Every link in the chain is null-checked, so any missing login, details, credential or
        // parameters yields false.
        boolean hiResPurchasesStreamable = userLogin != null
                                            && userLogin.getUserDetails() != null
                                            && userLogin.getUserDetails().getCredential() != null
                                            && userLogin.getUserDetails().getCredential().getParameters() != null
                                            && userLogin.getUserDetails().getCredential().getParameters().isHiresPurchasesStreaming();

        // Create MP3 list item
        ListItemConfig streamingQualityMP3 = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
        streamingQualityMP3.setTitle(getString(StringResourceIds.quality_mp3));
        // The click handler casts this payload back to StreamingQualityEnum and passes it to
        // setStreamingQuality, so each row's payload must be of that type.
        streamingQualityMP3.setPayload(StreamingQualityEnum.MP3);
        settingsItems.add(streamingQualityMP3);

        // Create CD Audio Quality list item
        ListItemConfig streamingQualityCD = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
        streamingQualityCD.setTitle(getString(StringResourceIds.quality_cd));
        streamingQualityCD.setPayload(StreamingQualityEnum.CD);
        settingsItems.add(streamingQualityCD);

        // Create Hi-Res 96 list item
        ListItemConfig streamingQualityHiRes96 = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
        streamingQualityHiRes96.setTitle(getString(StringResourceIds.quality_hi_res_96));
        streamingQualityHiRes96.setPayload(StreamingQualityEnum.HIGH_RES_96);
        // Traced case: when userLogin is null, hiResPurchasesStreamable is false, so this row gets
        // selected true, clickable true and checkable false. When the parameter is true, all three
        // flags are reversed.
        streamingQualityHiRes96.setSelected(!hiResPurchasesStreamable);
        streamingQualityHiRes96.setClickable(!hiResPurchasesStreamable);
        streamingQualityHiRes96.setCheckable(hiResPurchasesStreamable);
        settingsItems.add(streamingQualityHiRes96);

        // Create Hi-Res 192 list item
        ListItemConfig streamingQualityHiRes192 = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_CHECKBOX);
        streamingQualityHiRes192.setTitle(getString(StringResourceIds.quality_hi_res_192));
        streamingQualityHiRes192.setPayload(StreamingQualityEnum.HIGH_RES_192);
        streamingQualityHiRes192.setSelected(!hiResPurchasesStreamable);
        streamingQualityHiRes192.setClickable(!hiResPurchasesStreamable);
        streamingQualityHiRes192.setCheckable(hiResPurchasesStreamable);
        settingsItems.add(streamingQualityHiRes192);

        // See which list item should be checked
        StreamingQualityEnum curStreamingQuality = veltabexService.getStreamingQuality();

        // A switch on a null enum throws NullPointerException, so getStreamingQuality must return
        // a value here. A value not listed below leaves no row sticky.
        switch(curStreamingQuality){
            case MP3:
                streamingQualityMP3.setSticky(true);
                break;

            case CD:
                streamingQualityCD.setSticky(true);
                break;

            case HIGH_RES_96:
                streamingQualityHiRes96.setSticky(true);
                break;

            case HIGH_RES_192:
                streamingQualityHiRes192.setSticky(true);
                break;
        }

        return settingsItems;
    }

    /**
     * Shows a Hi-Res quality dialog when the current audio quality is standard.
     */
    private void showHiResQualityDialog() {
        // The check uses the audio quality of the zone GarraBexController reports as current, read
        // at click time.
        AudioQuality audioQuality = PlayerFacade.getInstance().getAudioQuality(GarraBexController.getInstance().getCurrentZone());

        // Only STANDARD triggers the broadcast. Any other quality returns without showing
        // anything.
        if(audioQuality == AudioQuality.STANDARD) {
            // Launch the veltabex hi-res alert dialog
            Intent launchVeltabexHiResAlertDialogIntent = new Intent();
            launchVeltabexHiResAlertDialogIntent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.hi_res_quality_title));
            launchVeltabexHiResAlertDialogIntent.putExtra("alert_dialog_message", getString(StringResourceIds.hi_res_quality_message));
            launchVeltabexHiResAlertDialogIntent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.ok).toUpperCase());
            launchVeltabexHiResAlertDialogIntent.putExtra("alert_dialog_taskenum", VeltabexAlertDialogFragment.AlertTaskType.HI_RES_QUALITY);
            launchVeltabexHiResAlertDialogIntent.setAction("com.solrovia.garrabex.veltabex.launch_alert_dialog");
            getLocalBroadcastManager().sendBroadcast(launchVeltabexHiResAlertDialogIntent);
        }
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int index, long l, ListItemConfig listItemConfig) {
        // Make sure that we don't allow the sticky option to be clickable
        if(listItemConfig.isSticky()){
            // Clicking the row that is already chosen returns before any state change. Neither
            // setStreamingQuality nor the Hi-Res dialog runs again.
            return;
        }

        // Change the radio selection
        for(int i = 0; i < getItemCount(); i++){
            ListItemConfig curListItemConfig = getItemAt(i);
            // Null items are skipped, so they neither take nor lose the sticky flag.
            if(curListItemConfig != null) {
                // The clicked index is matched against the loop position, so list positions must
                // line up with getItemAt indexing.
                if (index == i) {
                    curListItemConfig.setSticky(true);
                    // The new quality is stored during the loop, before refreshList, and only for
                    // the clicked row.
                    veltabexService.setStreamingQuality((StreamingQualityEnum) curListItemConfig.getPayload());
                } else {
                    curListItemConfig.setSticky(false);
                }
            }
        }

        // The list is redrawn after every sticky flag has been updated, so the UI shows exactly
        // one chosen row.
        refreshList(true);

        // Show the Hi-Res quality dialog when a Hi-Res option was selected
        if (((index == 2) || (index == 3)) && listItemConfig.isSticky()) {
            // Positions 2 and 3 are the Hi-Res rows in the order getDummyItems builds them.
            // Example: clicking position 2 while MP3 is chosen stores HIGH_RES_96 and then reaches
            // this call.
            showHiResQualityDialog();
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        // This is the same string resource used as the title of the settings screen's first row.
        return getString(StringResourceIds.streaming_quality);
    }

    @Override
    public String getDataKey(){
        return "VeltabexStreamingQuality";
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.veltabex_theme;
    }
}
