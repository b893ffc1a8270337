/*
 * Builds a two-row settings list for Veltabex. Row 0 carries the current streaming-quality label
 * as its key, and row 1 carries the logout title with the user id as its key. Clicks are routed by
 * position. Row 0 sends a local broadcast with the streaming-quality action. Row 1 broadcasts a
 * request for the logout alert dialog. Both rows read their values from VeltabexManager each time
 * the list is built, so nothing is saved or restored.
 */
package app.veltabex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.pririlor.VeltabexSessionManager;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.VeltabexAlertDialogFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings fragment for Veltabex
 */
public class VeltabexSettingsFragment extends DummyWidgetFragment{

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected List getDummyItems() {
        // Item order is load-bearing. onListItemClick switches on the positions 0 and 1, so adding
        // or reordering rows changes what a click does.
        List settingsItems = new ArrayList();

        ListItemConfig streamingQualitySetting = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        streamingQualitySetting.setTitle(getResources().getString(StringResourceIds.streaming_quality));
        // Read fresh from VeltabexManager on every build, so the label reflects the quality stored
        // at that moment.
        StreamingQualityEnum streamingQualityEnum = VeltabexManager.getInstance().getStreamingQuality();
        String streamingQualityText = VeltabexSessionManager.getQualityLabel(getResources(), streamingQualityEnum, false);
        streamingQualitySetting.setKey(streamingQualityText);
        settingsItems.add(streamingQualitySetting);

        ListItemConfig usernameItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        usernameItem.setTitle(getResources().getString(StringResourceIds.logout));
        // The user id is stored as the row's key under the logout title. It may be whatever
        // getUserId returns, including null.
        String username = VeltabexManager.getInstance().getUserId();
        usernameItem.setKey(username);
        settingsItems.add(usernameItem);

        return settingsItems;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int index, long l, ListItemConfig listItemConfig) {
        // There is no default case, so clicks on any other index do nothing.
        switch(index){
            case 0:
                Intent choosePublicPlaylistIntent = new Intent("com.solrovia.garrabex.veltabex.streaming_quality_fragment");
                // Only a local broadcast is sent. This fragment does not open the
                // streaming-quality screen itself.
                getLocalBroadcastManager().sendBroadcast(choosePublicPlaylistIntent);
                break;

            case 1:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Shows the logout dialog to display to the user. This is used when a user selects the logout menu item.
     */
    private void showLogoutDialog() {
        // The extras use the alert_dialog_* keys plus the LOGOUT task type, and the action is set
        // before sending. There is no negative-button handling here. The button texts are
        // upper-cased with String.toUpperCase(), which uses the default locale.
        Intent launchVeltabexLogoutAlertDialogIntent  = new Intent();
        launchVeltabexLogoutAlertDialogIntent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.veltabex_logout_title));
        launchVeltabexLogoutAlertDialogIntent.putExtra("alert_dialog_message", getString(StringResourceIds.veltabex_logout_message));
        launchVeltabexLogoutAlertDialogIntent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.logout).toUpperCase());
        launchVeltabexLogoutAlertDialogIntent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.cancel).toUpperCase());
        launchVeltabexLogoutAlertDialogIntent.putExtra("alert_dialog_taskenum", VeltabexAlertDialogFragment.AlertTaskType.LOGOUT);
        launchVeltabexLogoutAlertDialogIntent.setAction("com.solrovia.garrabex.veltabex.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(launchVeltabexLogoutAlertDialogIntent);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.settings);
    }

    /**
     * The rows take their state from VeltabexManager when getDummyItems() builds them, so nothing is
     * kept in the bundle.
     */
    @Override
    protected void saveResultSet(final Bundle savedInstanceState, final String category) {
        // Nothing
    }

    /**
     * The restore step is a no-op to match saveResultSet, since getDummyItems rebuilds both rows
     * from VeltabexManager.
     */
    @Override
    protected void restoreResultSet(final Bundle savedInstanceState, final String category) {
        // Nothing
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.veltabex_theme;
    }

    @Override
    public String getDataKey(){
        // This key differs from the streaming-quality fragment's key, so the two screens keep
        // separate data entries.
        return "VeltabexSettingsFragment";
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The layout is inflated with no parent and attachToRoot false. The cast below requires
        // the layout root to be a TextView, or it throws ClassCastException.
        View emptyView = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        TextView noResultsText = (TextView) emptyView;
        // setText with a resource id looks the text up itself, so no getString call is needed.
        noResultsText.setText(StringResourceIds.empty_list_message);
        return emptyView;
    }
}
