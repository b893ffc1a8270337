/*
 * Shows app presets as a grid fed by the PresetViewModel's loaded presets, with most of the list
 * and click handling inherited from AbstractPresetFragment. A tap on a card first records
 * playbackSelected and then lets the base class handle it. onItemClick2 broadcasts the tapped
 * card's preset so that a receiver of the settings action can open it.
 */
package app.preset.ui2;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.LiveData;

import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;

import app.ui.RecyclerListItemConfig;
import app.ui.RecyclerListFragment;

import app.preset2.Preset;

import viewmodel.PresetViewModel;

public class PresetPlaybackFragment extends AbstractPresetFragment {

    /**
     * False until the first card tap; only setPlaybackSelected changes it.
     */
    private boolean playbackSelected = false;
    private boolean secondaryFlag = false;

    @Override
    protected void onItemClicked(View view, int position, RecyclerListItemConfig listItem) {
        // Set before delegating, so anything the base handler does that calls isPlaybackSelected
        // already sees true.
        setPlaybackSelected(true);
        super.onItemClicked(view, position, listItem);
    }

    @Override
    protected String getViewTypeKey() {
        return "com.solrovia.garrabex.preset.ui.PresetFragment.current_view_type_key";
    }

    @Override
    protected boolean isGridView() {
        return true;
    }

    @Override
    protected int getViewTypeCount2() {
        return StringResourceIds.presetsTitle;
    }

    @Override
    protected int hasAdapter() {
        return ResourceIds.presetsIcon;
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.presetsSubtitle;
    }

    @Override
    protected LiveData getPresetLiveData() {
        // viewModel must be a PresetViewModel here, or the cast throws.
        return ((PresetViewModel) viewModel).getLoadedPresets();
    }

    @Override
    protected PlaybackType getPlaybackTypeValue() {
        return PlaybackType.START_PANEL_PRESET_PLAYBACK;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getResources().getString(StringResourceIds.presetsTitle);
    }

    @Override
    protected String getStartAction() {
        return "PresetFragment";
    }

    @Override
    protected int getSpanCount2() {
        int spanCount = 0;
        if (getLayoutType() == RecyclerListFragment.LayoutType.GRID) {
            spanCount = getResources().getInteger(DimenIds.gridSpanCount);
        }
        return spanCount;
    }

    public boolean isPlaybackSelected() {
        return this.playbackSelected;
    }

    @Override
    protected List getItems() {
        // buildPresetItems fills this same list in place, and that list is what gets returned.
        List dataModelList = new ArrayList();

        // Load all the presets into the list
        buildPresetItems(dataModelList);

        return dataModelList;
    }

    public void setPlaybackSelected(boolean choice) {
        this.playbackSelected = choice;
    }

    @Override
    protected void onItemClick2(View view, RecyclerListItemConfig listItem, int position) {

        // The tag is this card's Preset. It travels as an extra under the settings-fragment key,
        // which the receiver must read with that same key.
        Preset preset = ((Preset) listItem.getTag());
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.preset.ui.preset_settings_fragment");
        intent.putExtra("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra", preset);
        getLastTaskReason().sendBroadcast(intent);
    }

}
