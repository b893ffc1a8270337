/*
 * Shows a two-row Tidal settings list built from the TidalApi singleton: the stream quality and
 * the account user name. toItemList adds the rows in the order TidalSettingsPosition declares.
 * onListItemClick maps a position back to that enum and broadcasts either a request for the
 * stream-quality dialog or a logout confirmation alert. A chosen quality returns through
 * onActivityResult, which stores it in TidalApi, relabels the quality row and refreshes the list.
 * The base class's loading hooks are stubbed out: no background task is created, and rows come
 * straight from TidalApi.
 */
package app.tidal3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.tidal.ui.AlertDialogFragment;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import search2.DividerlessSearchFragment;

public class TidalSettingsFragment extends DividerlessSearchFragment {

    /**
     * Assigned in onAttach. toItemList, onListItemClick and onActivityResult all read it, so they
     * depend on onAttach having run.
     */
    private TidalApi tidalSettings;
    /**
     * The quality last shown in the list. toItemList sets it, and onActivityResult overwrites it
     * with the chosen value.
     */
    private TidalSoundQuality streamQuality;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tidalSettings = TidalApi.getInstance();
    }

    @Override
    protected void handleTaskStarted(Intent intent) {

    }

    @Override
    protected int getResultCount(Intent intent) {
        // Returns 0; there is no background task whose results would need counting.
        return 0;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String action) {

    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String action) {

    }


    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Returns null; toItemList builds the rows directly from TidalApi.
        return null;
    }

    @Override
    protected Object getSavedResultSet() {
        // toItemList ignores its argument, so the contents of this object do not matter.
        return new Object();
    }

    @Override
    protected int getDefaultLimit() {
        // Returns a fixed limit of 1.
        return 1;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tidal_settings_theme;
    }

    @Override
    protected String getStartAction() {
        // Fixed action strings returned to the base class hooks; nothing here sends them.
        return "com.solrovia.garrabex.tidal.settings_dummy_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.settings_dummy_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalSettingsFragment";
    }


    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The root is cast straight to TextView, so tidal_list_header's root must be a TextView or
        // the cast throws ClassCastException.
        View header = inflater.inflate(com.solrovia.garrabex.R.layout.tidal_list_header, null, false);
        TextView headerText = (TextView) header;
        headerText.setText(StringResourceIds.tidal_settings_header);
        return header;
    }


    @Override
    protected List toItemList(Object resultSet) {

        // Rows are added in TidalSettingsPosition order: quality at index 0, account at index 1.
        // Both click handling and onActivityResult index by that order.
        List<ListItemConfig> itemList = new ArrayList<>();

        //Tidal Sound Quality
        ListItemConfig tidalSoundQuality = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);

        tidalSoundQuality.setTitle(getResources().getString(StringResourceIds.tidal_stream_quality));

        // Kept in a field so onActivityResult can later replace it with the chosen quality.
        streamQuality = tidalSettings.getStreamQuality();

        // getQualityLabel turns a null or unmapped quality into an empty subtitle.
        tidalSoundQuality.setKey(getQualityLabel(streamQuality));

        itemList.add(tidalSoundQuality);


        //Tidal Log Out
        ListItemConfig tidalLogout = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        tidalLogout.setTitle(getResources().getString(StringResourceIds.tidal_account));
        // The user name set as the key here is what onListItemClick reads back through getKey for
        // the logout message.
        tidalLogout.setKey(tidalSettings.getUserName());

        itemList.add(tidalLogout);

        return itemList;
    }


    @Override
    protected Drawable getNavigationIcon() {
        TypedValue backgroundResource = new TypedValue();
        // resolveRefs true follows attribute references until an actual resource id is reached.
        getThemedContext().getTheme().resolveAttribute(AttrIds2.arrowDrawable, backgroundResource, true);
        // Combines the arrow resource id with a second theme-resolved id through
        // ApplicationSingleton.combineResources.
        return ApplicationSingleton.combineResources(
            getResources(),
            ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.attrIdLowerJ),
            backgroundResource.resourceId

        );
    }

    protected boolean usesStaticItems() {
        return true;
    }

    /**
     * Return a human-readable String representing a {@link TidalSoundQuality}
     *
     * @param quality the stream quality to describe
     * @return String
     */
    private String getQualityLabel(TidalSoundQuality quality) {
        // Example: HI_RES and LOSSLESS both give the lossless label. Null, or any constant not
        // listed, gives an empty string rather than throwing.
        if (quality == null) {
            return "";
        }
        switch (quality) {
            case HI_RES:
            case LOSSLESS:
                return getString(StringResourceIds.tidal_quality_lossless);
            case HIGH:
                return getString(StringResourceIds.tidal_quality_high);
            case LOW:
                return getString(StringResourceIds.tidal_quality_low);
            default:
                return "";
        }
    }


    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig selectedListItemConfig) {

        // Any fragment registered under this tag is dismissed first, whichever row was clicked.
        // The tag is looked up twice.
        if (getParentFragmentManager().findFragmentByTag("SettingsStreamQualityDialogFragment") != null) {
            ((DialogFragment) getParentFragmentManager().findFragmentByTag("SettingsStreamQualityDialogFragment")).dismiss();
        }

        // fromPosition indexes values() directly: position 0 is the quality row and 1 the logout
        // row. A position outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        switch (TidalSettingsPosition.fromPosition(position)) {
            case TIDAL_WIFI_STREAM_QUALITY_POSITION:
                // The dialog request is sent only when the maximum quality's ordinal is below
                // LOW's ordinal; otherwise the click does nothing.
                if (tidalSettings.getMaxSoundQuality().ordinal() <  TidalSoundQuality.LOW.ordinal()) {
                    Intent showTidalStreamQualityDialog = new Intent();
                    showTidalStreamQualityDialog.setAction("com.solrovia.garrabex.tidal.show_wifi_streaming_fragment");
                    getLocalBroadcastManager().sendBroadcast(showTidalStreamQualityDialog);
                }

                break;
            case TIDAL_LOG_OUT_POSITION:
                // The confirmation appears only when isGarraBexDisabled is false and the clicked row
                // has a config.
                if (!ApplicationSingleton.isGarraBexDisabled() && selectedListItemConfig != null) {
                    // The key holds the user name that toItemList stored for this row.
                    String userName = selectedListItemConfig.getKey();
                    showLogoutConfirm(userName);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the logout confirmation alert dialog.
     *
     * @param tidalUserName name to be shown in the logout message
     */
    private void showLogoutConfirm(String tidalUserName) {
        Intent launchAlertIntent = new Intent();

        launchAlertIntent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.tidal_log_out));
        // Built from the message resource, a space, the user name and "?". For example, user1
        // gives "<message> user1?", and a null name is appended as the text null.
        launchAlertIntent.putExtra("alert_dialog_message", getResources().getString(StringResourceIds.tidal_log_out_message)+ " " + tidalUserName + "?");
        // toUpperCase applies the default locale's case rules.
        launchAlertIntent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.tidal_log_out).toUpperCase());
        launchAlertIntent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.tidal_log_out_cancel));
        launchAlertIntent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertTask.LOGOUT);

        launchAlertIntent.setAction("com.solrovia.garrabex.tidal.launch_alert_dialog_intent_action");

        // Sent through getLocalBroadcastManager, the same channel as the quality-dialog request.
        getLocalBroadcastManager().sendBroadcast(launchAlertIntent);

    }

    @Override
    protected CharSequence getSubtitle() {
        // Resolved through the themed context rather than the fragment's own resources.
        return this.getThemedContext().getResources().getString(StringResourceIds.tidal_settings_title);
    }

    @Override
    public void onDestroyView() {
        FragmentActivity fragmentActivity = this.getActivity();
        // Only an AppCompatActivity host gets this step; other hosts skip it and go straight to
        // super.onDestroyView.
        if(fragmentActivity instanceof AppCompatActivity) {
            ((AppCompatActivity)fragmentActivity).getSupportActionBar().setHomeAsUpIndicator(this.getNavigationIcon());
        }
        // The up indicator is replaced with getNavigationIcon before the base teardown runs.
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        // Only RESULT_OK is handled. requestCode is ignored, so the clicked position that the
        // quality dialog passes in that slot has no effect here.
        if (resultCode == Activity.RESULT_OK) {
            // Bundles with no extras skip the update entirely.
            Bundle extras = returnedIntent.getExtras();
            if (extras != null) {
                // valueOf throws IllegalArgumentException for a string that is not an exact
                // constant name, and NullPointerException when the key is absent.
                streamQuality = TidalSoundQuality.valueOf(extras.getString("wifi_stream_quality"));
                // The choice is persisted through TidalApi before the row label changes.
                tidalSettings.setStreamQuality(streamQuality, true);
                // The enum ordinal serves as the list index, so TidalSettingsPosition must keep
                // the row order used by toItemList.
                ListItemConfig qualityListItemConfig = getItemAt(TidalSettingsPosition.TIDAL_WIFI_STREAM_QUALITY_POSITION.ordinal());
                // A null item skips the relabel. Otherwise refreshList(true) redraws the list with
                // the new label.
                if (qualityListItemConfig != null) {
                    qualityListItemConfig.setKey(getQualityLabel(streamQuality));
                    this.refreshList(true);
                }
            }

        }
    }


    /**
     * Row indices of the settings list; the declaration order must match the order in which
     * toItemList adds rows.
     */
    enum TidalSettingsPosition {
        TIDAL_WIFI_STREAM_QUALITY_POSITION,
        TIDAL_LOG_OUT_POSITION;

        static TidalSettingsPosition fromPosition(int position) {
            // Example: position 1 returns TIDAL_LOG_OUT_POSITION. A negative position or one past
            // the last constant throws.
            return values()[position];
        }
    }
}
