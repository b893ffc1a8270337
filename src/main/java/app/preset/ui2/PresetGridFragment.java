/*
 * Shows the presets held by GarraBexPresetManager as grid cards and plays, removes or reorders
 * them. getItems turns each preset into a card tagged with that preset, and a tap hands the tag to
 * startPresetLoader. That method runs a PresetPlayLoader under loader id 6000 behind a progress
 * dialog and shows a toast for the integer result. The context menu's remove entry opens a
 * confirmation dialog that deletes the preset through the manager. The pending removal, the
 * running load and both dialogs live in fields that onSaveInstanceState writes and restoreState
 * reads back, so a recreated fragment reopens the dialog and reattaches to the load.
 */
package app.preset.ui2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.preset.GarraBexPresetManager;
import com.solrovia.garrabex.preset.data.GarraBexPreset;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseListFragment;
import app.ui.ItemLayoutType;
import app.ui.RecyclerListItemConfig;
import app.ui.RecyclerListFragment;

import app.preset.PresetPlayLoader;

import app.zone.control.ZoneMenuEntry;

/**
 * Lists the saved GarraBex presets as a grid; selecting one plays it.
 */
@Deprecated
public class PresetGridFragment extends BaseListFragment {

    /**
     * The confirmation dialog last built, or null; kept so the next showRemoveDialog and onDestroy
     * can dismiss it and onSaveInstanceState can record whether it is showing.
     */
    private androidx.appcompat.app.AlertDialog removeDialog;
    private GarraBexPresetManager presetManager;
    /**
     * Saved and restored along with removePreset so that a rebuilt dialog acts on the same card.
     */
    private int removePresetPosition;
    private GarraBexPreset removePreset;

    /**
     * True from startPresetLoader until onLoadFinished; it is saved with playPreset so
     * restoreState knows a load was still running.
     */
    private boolean loaderInitialized;
    private GarraBexPreset playPreset;
    /**
     * Created on first use by showProgressDialog and reused until dismissProgressDialog or
     * onDestroy sets it back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * The OK handler reads the removePreset and removePresetPosition fields rather than the
     * parameters, so they are assigned before the dialog exists; a second call replaces any dialog
     * still open.
     */
    private void showRemoveDialog(GarraBexPreset preset, int presetPosition) {
        // Dismiss any previous dialog
        if (removeDialog != null) {
            removeDialog.dismiss();
            removeDialog = null;
        }
        removePreset = preset;
        removePresetPosition = presetPosition;
        // Build the remove dialog
        androidx.appcompat.app.AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

        // Set the alert dialog parameters
        builder.setTitle(StringResourceIds.removePresetTitle);
        builder.setCancelable(true);
        // Swallow the search key
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed; repeats and every other key
                // go to default handling, and back cancels because the dialog is cancelable.
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing when no preset is pending, for example when restoreState found none
                // saved. Otherwise the preset leaves the manager, then getItem2 gets the stored
                // position, then savePresets runs with the current context.
                if (removePreset != null) {
                    presetManager.removePreset(removePreset);
                    getItem2(removePresetPosition);
                    presetManager.savePresets(getContext());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        // Create and show the dialog
        removeDialog = builder.create();
        removeDialog.show();
    }

    private void dismissProgressDialog() {
        // Dismiss progress dialog
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The flag and playPreset are set before the load begins so that state saved in the meantime
     * can resume it. The same id, 6000, is passed to getLoaderManager().a when loading finishes.
     */
    private void startPresetLoader(final GarraBexPreset preset) {
        loaderInitialized = true;
        playPreset = preset;
        // initLoader reuses a loader already registered under 6000 and only attaches these
        // callbacks, so a call from restoreState reconnects to a load in progress instead of
        // starting over.
        getLoaderManager().initLoader(6000,
                null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {
                    @Override
                    public androidx.loader.content.Loader onCreateLoader(int id, Bundle arg) {
                        new StringBuilder().append("onCreateLoader called - preset: ").append(preset.toString());
                        // Runs only when a new loader is created, so on reattach the dialog comes
                        // from the saved please_wait_dialog flag instead.
                        showProgressDialog();
                        return new PresetPlayLoader(getActivity(), preset);
                    }

                    @Override
                    public void onLoadFinished(androidx.loader.content.Loader loader, Object result) {
                        // The result must be a non-null Integer. 0 shows a one-character success
                        // toast, and any other value, such as 2 or -1, shows the failure toast.
                        Integer data = (Integer) result;
                        new StringBuilder().append("onLoadFinished called - ").append(data);
                        dismissProgressDialog();
                        loaderInitialized = false;
                        // Destroying the finished loader lets the next tap's initLoader(6000)
                        // build a new PresetPlayLoader for the new preset; otherwise the old
                        // loader and its old result would be reused.
                        getLoaderManager().destroyLoader(6000);

                        if (data == 0) {
                            Toast.makeText(getActivity().getApplicationContext(), new String(Character.toChars(0x1F44C)), Toast.LENGTH_SHORT).show();
                        } else if (data >= 1 || data <= -1) {
                            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.presetPlaybackFailed, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onLoaderReset(androidx.loader.content.Loader loader) {

                    }
                }
        );
    }

    /**
     * The user cannot cancel the dialog, so it stays up until onLoadFinished or onDestroy
     * dismisses it; show runs even when the existing instance is reused.
     */
    private void showProgressDialog() {
        // Show progress dialog
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Swallow the search key
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }

            });
            progressDialog.setMessage(getString(StringResourceIds.pleaseWait));
        }

        progressDialog.show();
    }


    @Override
    protected boolean onItemMenuItemSelected(PopupMenu menu, MenuItem item, RecyclerListItemConfig listItem, int position) {
        new StringBuilder().append("onContextMenuItemClick - position clicked: ").append(position);
        int itemId = item.getItemId();
        // Only the remove entry is handled; returning false for anything else reports the item as
        // not consumed.
        if (itemId == ViewIds.removePreset) {
            // The tag is the GarraBexPreset that getItems attached to this card.
            GarraBexPreset preset = (GarraBexPreset) listItem.getTag();
            showRemoveDialog(preset, position);
            return true;
        }
        // Not handled here
        return false;
    }

    @Override
    public void onItemClicked(View view, int position, RecyclerListItemConfig listItem) {
        GarraBexPreset preset = (GarraBexPreset) listItem.getTag();
        startPresetLoader(preset);
    }

    @Override
    protected void onItemsMoved(int fromPosition, int toPosition) {
        // getDefaultLimit supplies the same object used as the Context for ContextCompat.getColor
        // below; when it is null the move is skipped and the manager keeps its order.
        if (getDefaultLimit() != null) {
            presetManager.movePreset(getDefaultLimit(), fromPosition, toPosition);
        }
    }

    @Override
    protected void restoreState(Bundle savedState) {
        super.restoreState(savedState);

        // The keys match those written by onSaveInstanceState; when the position is absent, getInt
        // falls back to 0.
        removePreset = (GarraBexPreset) savedState.getSerializable("remove_preset");
        removePresetPosition = savedState.getInt("remove_preset_position");

        // This flag is written only when a dialog object existed at save time, so its absence
        // means no dialog is rebuilt.
        if (savedState.getBoolean("remove_preset_dialog", false)) {
            showRemoveDialog(removePreset, removePresetPosition);
        }


        // Check if the preset loading is currently underway and resume handling it if that's the case
        loaderInitialized = savedState.getBoolean("loader_initialized");
        playPreset = (GarraBexPreset) savedState.getSerializable("play_preset");
        if (loaderInitialized && playPreset != null) {
            startPresetLoader(playPreset);
        }
        // Please wait dialog
        if (savedState.getBoolean("please_wait_dialog", false)) {
            // Shown from its own saved flag because a reattached loader does not call
            // onCreateLoader.
            showProgressDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("remove_preset", removePreset);
        outState.putInt("remove_preset_position", removePresetPosition);

        // Written only when a remove dialog has been built; restoreState reads a missing flag as
        // false.
        if (removeDialog != null) {
            outState.putBoolean("remove_preset_dialog", removeDialog.isShowing());
        }

        outState.putBoolean("loader_initialized", loaderInitialized);
        outState.putSerializable("play_preset", playPreset);

        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getResources().getString(StringResourceIds.presetGridTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.presetGridTheme;
    }

    @Override
    protected Drawable getBackgroundDrawable2() {
        int drawableResId = ResourceIds.presetIcon;
        int themeResId = AttrIds2.presetIconStyle;
        // The icon is resolved through the theme attribute and combined. It is then mutated before
        // tinting, so the tint does not change other drawables that share its constant state.
        int drawableThemeResId = ApplicationSingleton.resolveThemeResourceId(getDefaultLimit(), themeResId);
        Drawable drawable = ApplicationSingleton.combineResources(getResources(), drawableThemeResId, drawableResId);
        drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable.mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable,
                androidx.core.content.ContextCompat.getColor(getDefaultLimit(), StringIds.presetIconTint));
        return drawable;
    }

    @Override
    protected String getStartAction() {
        return "GarraBexPresetGridFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean isDragEnabled() {
        return true;
    }

    @Override
    protected int getSpanCount2() {
        int spanCount = 0;
        // getLayoutType always returns GRID here, so this always yields the integer resource and
        // never 0.
        if (getLayoutType() == RecyclerListFragment.LayoutType.GRID) {
            spanCount = getResources().getInteger(DimenIds.gridSpanCount);
        }
        return spanCount;
    }

    @Override
    protected RecyclerListFragment.LayoutType getLayoutType() {
        // Use grid layout to show GarraBex presets
        return RecyclerListFragment.LayoutType.GRID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getItems and the click handlers dereference presetManager, so it is assigned before
        // super.onCreate runs.
        presetManager = GarraBexPresetManager.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List getItems() {
        // Each preset whose source description maps to no service type is skipped. A card's id is
        // the preset's creation time as a string, and the art URL is set only when non-empty. The
        // title falls back to the service title when the station name is empty.
        List<RecyclerListItemConfig> dataModelList = new ArrayList<>();
        for (GarraBexPreset preset : presetManager.getPresets()) {
            ApplicationSingleton.MusicServiceType serviceType =
                    ApplicationSingleton.getServiceForSource(MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));
            if (serviceType == null) {
                new StringBuilder().append("serviceEnum from preset is null! Preset: ").append(preset.toString());
                continue;
            }
            ZoneMenuEntry service = ApplicationSingleton.getInstance().getServiceInfo(serviceType);

            RecyclerListItemConfig dataModel =
                    new RecyclerListItemConfig(ItemLayoutType.GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU,
                            Long.toString(preset.getTimeCreated()));

            String stationArtUrl = preset.getStationArtUrl();
            if (!TextUtils.isEmpty(stationArtUrl)) {
                dataModel.setIconUrl(stationArtUrl);
            }
            dataModel.setMenuResId(service.getTitleRes());
            dataModel.setTitle(TextUtils.isEmpty(preset.getStationName()) ? service.getTitle()
                    : preset.getStationName());
            String subText = preset.getPrimaryDeviceName();
            // if there are linked devices, show " + count"
            if (preset.getLinkedDeviceIds().size() > 0) {
                // For example, a primary device named Kitchen with two linked device ids gives the
                // subtitle "Kitchen + 2"; with none it is just the name.
                subText += " + " + (preset.getLinkedDeviceIds().size());
            }
            dataModel.setSubtitle(subText);

            // This tag is what onItemClicked and onItemMenuItemSelected cast back to a preset.
            dataModel.setTag(preset);
            dataModel.setSortOrder(ResourceIdsSetTwo.presetContextMenu);
            dataModelList.add(dataModel);
        }
        return dataModelList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismiss progress dialog
        if (null != progressDialog) {
            // Both dialogs are dismissed and cleared so neither window outlives the fragment.
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Dismiss remove preset dialog
        if (null != removeDialog) {
            removeDialog.dismiss();
            removeDialog = null;
        }

    }
}
