/*
 * Lists Tidal stream qualities up to the maximum that TidalApi reports, and sends the tapped one
 * back to the target fragment. onAttach reads that maximum and picks one to three label ids,
 * lowest first, and toItemList turns them into text rows. onListItemClickAction maps the row
 * position to a TidalSoundQuality, calls the target fragment's onActivityResult with RESULT_OK and
 * the choice in the wifi_stream_quality extra, then dismisses the dialog. The base class's loading
 * hooks are stubbed, and onCreateDialog supplies a themed AppCompatDialog.
 */
package app.tidal3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatDialog;

import app.ui.ItemListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to display Tidal's supported stream qualities
 */
public class TidalStreamQualityDialogFragment extends ItemListFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tidalSettings = TidalApi.getInstance();
        // Example: a maximum of HIGH gives the low and high labels, and HI_RES or LOSSLESS gives
        // all three. LOW, or any constant not listed, gives only low.
        switch (tidalSettings.getMaxSoundQuality()) {
            case HI_RES:
            case LOSSLESS:
                qualityLabelIds = new int[]{StringResourceIds.tidal_quality_low, StringResourceIds.tidal_quality_high, StringResourceIds.tidal_quality_lossless};
                break;
            case HIGH:
                qualityLabelIds = new int[]{StringResourceIds.tidal_quality_low, StringResourceIds.tidal_quality_high};
                break;
            case LOW:
            default:
                qualityLabelIds = new int[]{StringResourceIds.tidal_quality_low};
                break;
        }
    }


    /**
     * Tidal API instance used to read and select the stream quality.
     */
    private TidalApi tidalSettings;

    /**
     * Quality label string resource ids shown in the dialog.
     */
    private int[] qualityLabelIds;


    @Override
    protected String getDataKey() {
        return "TidalSettingsDialogFragment";
    }


    @Override
    protected final Object getSavedResultSet() {
        return new Object();
    }

    @Override
    protected final String getResultAction() {
        return "com.solrovia.widget.dummy_success";
    }

    @Override
    protected final void handleTaskStarted(Intent intent) {
    }

    @Override
    protected final String getStartAction() {
        return "com.solrovia.widget.dummy_fail";
    }

    /**
     * No background task is created; rows come from toItemList, using the labels chosen in
     * onAttach.
     */
    @Override
    protected final PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return null;
    }

    @Override
    protected final int getResultCount(Intent intent) {
        return 0;
    }

    @Override
    protected final int getDefaultLimit() {
        return 0;
    }

    @Override
    protected final int getListLayoutId() {
        return -1;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String tag) {
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String tag) {
    }

    @Override
    protected CharSequence getTitle3() {
        return getResources().getString(StringResourceIds.tidal_stream_quality);
    }

    @Override
    protected List toItemList(Object resultSet) {
        List<ListItemConfig> itemListConfigs = new ArrayList<>();

        // Counts the enum constants from the maximum's ordinal to the end of values().
        int dialogQualityLabels = TidalSoundQuality.values().length - tidalSettings.getMaxSoundQuality().ordinal();

        // The loop stops at the smaller of dialogQualityLabels - 1 and the label count. For
        // example, with four constants and a maximum at ordinal 1, the first bound is 2, so at
        // most two rows appear even if three labels were chosen.
        for (int i = 0; i < dialogQualityLabels - 1 && i <= qualityLabelIds.length - 1; i++) {
            ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            // Rows keep the label order, lowest first, which is what onListItemClickAction's
            // position mapping relies on.
            item.setTitle(getResources().getString(qualityLabelIds[i]));
            itemListConfigs.add(item);
        }

        return itemListConfigs;
    }


    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tidal_dialog_theme;
    }


    @Override
    protected View getEmptyView3(LayoutInflater inflater) {
        // Returns an empty plain View, so nothing extra is drawn when the list has no rows.
        return new View(inflater.getContext());
    }

    @Override
    protected void onListItemClickAction(AdapterView adapterView, View v, int position, long id, ListItemConfig listItemConfig) {
        Intent returnIntent = new Intent();

        // Starts as the maximum quality; a position outside 0 to 2 keeps that value.
        TidalSoundQuality currentSelection = tidalSettings.getMaxSoundQuality();

        switch (position) {

            case 0:
                currentSelection = TidalSoundQuality.LOW;
                break;
            case 1:
                currentSelection = TidalSoundQuality.HIGH;
                break;
            case 2:
                // Row 2 is the top tier: LOSSLESS when that is the maximum, and HI_RES for any
                // other maximum.
                currentSelection = (tidalSettings.getMaxSoundQuality() == TidalSoundQuality.LOSSLESS) ? TidalSoundQuality.LOSSLESS : TidalSoundQuality.HI_RES;
                break;
            default:
                break;
        }

        // TidalSettingsFragment.onActivityResult reads this key with getString and TidalSoundQuality.valueOf, so
        // the value must be a String equal to a constant name.
        returnIntent.putExtra("wifi_stream_quality", currentSelection.getValue());

        // position travels as the request code, which TidalSettingsFragment.onActivityResult
        // ignores. A target fragment must have been set, or this call throws NullPointerException.
        getTargetFragment().onActivityResult(position, Activity.RESULT_OK, returnIntent);

        // Dismissed only after the target fragment has received the result.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses getThemeResId, so the dialog window and the list share tidal_dialog_theme.
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

}
