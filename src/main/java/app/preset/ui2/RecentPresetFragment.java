/*
 * Lists recent presets in a grid, filling the hooks of AbstractPresetFragment with titles, keys,
 * resource ids, the span count and the LiveData that feeds the presets. An item's popup menu can
 * re-add it to recent, as a copy with a new creation time, sort position 0 and type 0, or delete
 * it after a confirmation AlertDialog. Choosing delete broadcasts an add-blur intent, and each
 * dismissal of the dialog broadcasts a remove-blur intent. The preset awaiting deletion is kept in
 * a field and saved with a flag, so a recreated fragment shows the dialog again. itemClicked
 * records whether any item has been tapped and is exposed through isSpeakerLimitReached.
 */
package app.preset.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.LiveData;

import app.preset2.Preset;
import app.ui.RecyclerListItemConfig;
import app.ui.RecyclerListFragment.LayoutType;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import viewmodel.PresetViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent preset UI
 */
public class RecentPresetFragment extends AbstractPresetFragment {
    /**
     * Set to true on each item click and changed otherwise only through setItemClicked.
     */
    private boolean itemClicked = false;
    // Dialog box to remove a preset
    private AlertDialog dialog;
    /**
     * The preset the confirmation dialog currently targets. The positive button reads it through
     * getPreset, and onSaveInstanceState stores it.
     */
    private Preset preset;
    private boolean pendingDelete = false;

    @Override
    protected CharSequence getActionBarTitle() {
        return getResources().getString(StringResourceIds.recentPresetsHeader);
    }

    @Override
    protected String getStartAction() {
        return "RecentFragment";
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.recentPresetsTitle;
    }

    @Override
    protected String getViewTypeKey() {
        return "com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key";
    }

    @Override
    protected boolean isGridView() {
        return true;
    }

    @Override
    protected List getItems() {
        List listItems = new ArrayList();
        // With no presets the returned list stays empty and buildRecentItems is not called.
        if(presets.size() > 0) {
            buildRecentItems(listItems, presets);
        }
        return listItems;
    }

    @Override
    protected int getViewTypeCount2() {
        return StringResourceIds.recentPresetsDescription;
    }

    @Override
    protected int isMultiTypeList() {
        return ResourceIdsSetTwo.recentPresets;
    }

    @Override
    protected int hasAdapter() {
        return ResourceIds.recentPresets;
    }

    @Override
    protected int getSpanCount2() {
        // Grid layout takes its column count from resources; any other layout type returns 0.
        if(getLayoutType() == LayoutType.GRID) {
            return getResources().getInteger(DimenIds.presetGridColumns);
        } else {
            return 0;
        }
    }

    @Override
    protected boolean onItemMenuItemSelected(PopupMenu menu, MenuItem item, RecyclerListItemConfig itemConfig, int position) {

        // Returning true marks the menu item as handled; an unknown id returns false.
        if(item.getItemId() == ViewIds.menuAddToRecent){
            addPresetToRecent((Preset)itemConfig.getTag());
            return true;
        }else if(item.getItemId() == ViewIds.menuDelete){
            showDeleteConfirmDialog((Preset)itemConfig.getTag());
            // The add-blur broadcast is paired with the remove-blur broadcast that the dialog's
            // dismiss listener sends.
            Intent i = new Intent();
            i.setAction("com.solrovia.garrabex.add_blur_layer");
            getLastTaskReason().sendBroadcast(i);
            return true;
        }
        return false;
    }

    @Override
    protected LiveData getPresetLiveData() {
        return ((PresetViewModel) viewModel).getFailures();
    }

    @Override
    protected PlaybackType getPlaybackTypeValue() {
        return PlaybackType.START_PANEL_RECENT_PLAYBACK;
    }

    public boolean isSpeakerLimitReached(){
        return itemClicked;
    }

    @Override
    protected void onItemClicked(View view, int position, RecyclerListItemConfig item) {
        // The flag is set before the parent's click handling runs, so that handling already sees
        // it as true.
        setItemClicked(true);
        super.onItemClicked(view,position,item);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Reopens the dialog for the saved preset only when the flag was saved as true; a missing
        // flag defaults to false.
        if(savedInstanceState.getBoolean("delete_dialog", false)) {
            showDeleteConfirmDialog((Preset)savedInstanceState.getSerializable("preset"));
        }
    }

    /**
     * Display a confirmation dialog to the user to confirm or deny deleting the {@link Preset}.
     * @param p {@link Preset} to be deleted
     */
    private void showDeleteConfirmDialog(Preset p){
        // Only one confirmation dialog exists at a time. Dismissing the old one also fires its
        // dismiss listener, which sends a remove-blur broadcast.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        preset = p;
        final Activity activity = getActivity();

        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(StringResourceIds.deletePresetTitle);
        alertDialogBuilder.setMessage(getString(StringResourceIds.deletePresetMessage, preset.getPresetName()));
        // Back and outside taps close it, and that path also sends remove-blur through the dismiss
        // listener.
        alertDialogBuilder.setCancelable(true);

        // Consume the search key so it is not passed on to the activity
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Only the first press of the search key is consumed; repeated key events
                    // return false and go on normally.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        // don't pass the device button action to activity, consume
                        return true;
                    }
                    return false;
                }
            });

        alertDialogBuilder.setPositiveButton(StringResourceIds.deleteLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the preset field, not p, so the delete acts on the preset the dialog shows
                // at click time.
                if(getPreset(RecentPresetFragment.this) != null) {
                    // The last remaining preset is about to be removed
                    if (((List)((PresetViewModel) viewModel).getFailures().getValue()).size() == 1) {
                        deleteLastItem();
                    }
                    ((PresetViewModel) viewModel).addPreset(getPreset(RecentPresetFragment.this));
                    Toast.makeText(activity.getApplicationContext(), getString(StringResourceIds.presetDeletedMessage, getPreset(RecentPresetFragment.this).getPresetName()), Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(StringResourceIds.cancelLabel, null);

        dialog = alertDialogBuilder.create();
        // Runs on every dismissal, whether from a button, cancel, back, or the programmatic
        // dismissals in showDeleteConfirmDialog and onDestroy.
        dialog.setOnDismissListener(dialog -> sendRemoveBlurLayer(dialog));
        dialog.show();
    }

    /**
     * Static accessor the anonymous click listener uses to read the preset field.
     */
    static Preset getPreset(RecentPresetFragment recentPresetFragment) {
        return recentPresetFragment.preset;
    }

    private void sendRemoveBlurLayer(DialogInterface dialog){
        Intent i = new Intent();
        i.setAction("com.solrovia.garrabex.remove_blur_layer");
        getLastTaskReason().sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog window together with the fragment; this dismissal also sends
        // remove-blur.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag is written only while a dialog object exists. After a dialog was closed,
        // isShowing gives false, so it is not reopened after recreation.
        if(dialog != null) {
            outState.putBoolean("delete_dialog", dialog.isShowing());
            outState.putSerializable("preset", preset);
        }
    }

    /**
     * Add the {@link Preset} to recently played and move to beginning of list
     */
    private void addPresetToRecent(Preset p){
        // Construct a fresh preset from the existing one
        Preset preset = new Preset(p);
        preset.setTimeCreated(System.currentTimeMillis());
        // Add at position 0 in the list
        preset.setSortPosition(0);
        preset.setPresetType(0);
        ((PresetViewModel) viewModel).removePreset(preset);
        Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.presetAddedToRecentMessage,
                Toast.LENGTH_SHORT).show();
    }

    public void setItemClicked(boolean flag) {
        itemClicked = flag;
    }
}
