/*
 * Shows Pandora collections as a themed media list and turns popup-menu choices on a row into
 * local broadcasts that carry that row's collection. onMenuShowing hides the add-variety and
 * rename items depending on the collection shown. onMenuItemSelected handles the delete,
 * add-variety and rename items, packing extras into an Intent and sending it with the local
 * broadcast manager. The PandoraApi instance is fetched in onAttach and is read only by the delete
 * branch, which compares the row's collection with the one the API currently holds.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.ui.ListItemConfig;
import app.ui.MediaListFragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;

public abstract class PandoraCollectionFragment extends MediaListFragment {
    /**
     * Set in onAttach from PandoraApi.getInstance(); onMenuItemSelected dereferences it without a
     * null check, so menu handling assumes the fragment has already been attached.
     */
    private PandoraApi pandoraManager;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getDefaultLimit() {
        return 100;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.pandoraListTheme;
    }

    /**
     * Does nothing on dismissal, so items hidden in onMenuShowing are not made visible again here.
     */
    @Override
    protected void onMenuDismissed(PopupMenu menu, ListItemConfig owner, int position) {

    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // The started task's intent is not read; every start shows the same short toast in the
        // themed context.
        Toast.makeText(getThemedContext(), getString(StringResourceIds.pandoraTaskMessage), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.pandoraTitle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.pandoraManager = PandoraApi.getInstance();
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated with a null parent, and the root is cast to TextView below, so the
        // emptyTextView layout's root must be a TextView or the cast throws ClassCastException.
        View v = inflater.inflate(ResourceIdsSetOne.emptyTextView, null, false);
        ((TextView)v).setText(StringResourceIds.pandoraEmptyText);

        return v;
    }

    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig owner, int position) {
        // Rows whose payload is not a PandoraCollection skip the hiding and go straight to the
        // base handling; an item missing from the menu comes back null and is left alone.
        if (owner.getPayload() instanceof PandoraCollection) {
            PandoraCollection collection = (PandoraCollection)owner.getPayload();
            MenuItem item;
            item = menu.getMenu().findItem(ViewIds.menuAddVariety);
            // Add-variety is hidden when the collection does not allow adding seeds.
            if (!collection.getAllowAddSeed() && item != null){
                item.setVisible(false);
            }
            item = menu.getMenu().findItem(ViewIds.menuRenameStation);
            // Every link of the curator chain is null-checked, so a collection without curator
            // data keeps rename visible; a curator name "Pandora Picks" hides it, while "My Mix"
            // does not.
            if (collection.getCuratorData() != null && collection.getCuratorData().getName() != null &&
                    collection.getCuratorData().getName().startsWith("Pandora") && item != null) {
                item.setVisible(false);
            }
        }
        super.onMenuShowing(menu, owner, position);
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemConfig owner, int position) {
        // Each handled item returns true even when the payload is not a PandoraCollection, which
        // consumes the selection without broadcasting; any other item returns false.
        if (item.getItemId() == ViewIds.menuDeleteStation){
            if (!(owner.getPayload() instanceof PandoraCollection)){
                return true;
            }
            PandoraCollection collection = (PandoraCollection)owner.getPayload();
            String name = collection.getName();
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.pandora.extra.station_name", name);
            intent.putExtra("com.solrovia.garrabex.pandora.extra.station", collection);

            // The pop flag is set when the row's id equals the current collection's id, or when
            // isNowPlayingPopEnabled() is true and the list holds exactly 2 items. With current id
            // "A", deleting "A" sets it; deleting "B" with the default hook leaves it out.
            if ((this.pandoraManager.getCurrentCollection() != null && this.pandoraManager.getCurrentCollection().getId() != null &&
                    this.pandoraManager.getCurrentCollection().getId().equals(collection.getId())) ||
                    (isNowPlayingPopEnabled() && getItemCount() == 2)) {
                intent.putExtra("com.solrovia.garrabex.pandora.pop_now_playing", true);
            }

            intent.setAction("com.solrovia.garrabex.pandora.delete_station_dialog_fragment");
            // LocalBroadcastManager delivers only within this process, to receivers registered for
            // this action.
            getLocalBroadcastManager().sendBroadcast(intent);
            return true;
        }else if (item.getItemId() == ViewIds.menuAddVariety){
            if (!(owner.getPayload() instanceof PandoraCollection)){
                return true;
            }
            Intent intent = new Intent("com.solrovia.garrabex.pandora.create_station_fragment");
            intent.putExtra("com.solrovia.garrabex.pandora.extra.add_variety", true);
            // The collection's id travels as the station token, with add_variety marking the
            // request type.
            intent.putExtra("com.solrovia.garrabex.pandora.extra.station_token", ((PandoraCollection)owner.getPayload()).getId());
            getLocalBroadcastManager().sendBroadcast(intent);

            return true;
        }else if (item.getItemId() == ViewIds.menuRenameStation){
            if (!(owner.getPayload() instanceof PandoraCollection)){
                return true;
            }

            PandoraCollection collection = (PandoraCollection)owner.getPayload();
            Intent intent = new Intent();
            // Unlike delete, only the collection is sent, with no separate name or pop flag.
            intent.putExtra("com.solrovia.garrabex.pandora.extra.station", collection);

            intent.setAction("com.solrovia.garrabex.pandora.rename_station_dialog_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);

            return true;
        }

        return false;
    }

    /**
     * Defaults to false; a subclass returning true makes deleting from a two-item list also
     * request the now-playing pop.
     */
    protected boolean isNowPlayingPopEnabled(){
        return false;
    }
}
