/*
 * Base for list screens that builds an ItemListAdapter, or an IndexedListAdapter when
 * isMultiTypeList is true, from loaded data. Every adapter callback is routed to a protected hook
 * that subclasses override. Three listener fields and a section indexer carry the adapter's events
 * back into those hooks, and most hooks do nothing or return false by default. A selection check
 * walks the visible rows and forces a full redraw when a visible row is the selected one or is
 * reported playable. Start and stop register and unregister the adapter's play queue, and the
 * populate, reset and detach overrides all assume the adapter was created here.
 */
package app.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.list.IndexedListAdapter;
import app.list.ItemListAdapter;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.widget.ImageLoader;

import java.util.List;

/**
 * Base class for fragments showing lists.
 */
public abstract class ItemListFragment extends com.solrovia.garrabex.widget.SimpleListFragment {

    /**
     * Runs prepareAdapter first so a subclass can set up state that toItemList, getSpanCount or
     * getViewTypeCount read. Both adapter kinds get the same three listener fields; only the
     * indexed one also gets sectionIndexer.
     */
    @Override
    protected final BaseAdapter createAdapter(Context context, Object data) {
        prepareAdapter();

        return isMultiTypeList() ?
                new IndexedListAdapter(context, toItemList(data), getSpanCount(), actionModeCallback,
                        adapterListener, itemListener, sectionIndexer, getViewTypeCount(), true) :
                new ItemListAdapter(context, toItemList(data), getSpanCount(), actionModeCallback,
                        adapterListener, itemListener, getViewTypeCount(), true);
    }

    /**
     * Converts loaded data into the adapter's item list; used both when the adapter is created and
     * when populateAdapter appends more data.
     */
    protected abstract List toItemList(Object data);

    /**
     * Replaces the adapter's items and redraws; does nothing while no adapter is attached. The
     * list adapter must be an ItemListAdapter or the cast throws ClassCastException.
     */
    protected final void setItems(final List items) {
        final ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hook run at the start of createAdapter, before the item list is built.
     */
    protected void prepareAdapter() {
        // Do nothing
    }

    /**
     * Its only action is to hand the message to the shared ImageLoader's removeFromCache as the
     * cache key.
     */
    protected final void showMessage(String message) {

        ImageLoader.getInstance().removeFromCache(message);
    }

    /**
     * Reads the span count from the spanCountAttr theme attribute of the themed context via
     * ApplicationSingleton.resolveThemeResourceId; override to use a fixed value.
     */
    protected int getSpanCount() {
        return ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.spanCountAttr);
    }

    /**
     * Returned to the adapter through the item listener's getSourceInfo; defaults to ALL.
     */
    protected ApplicationSingleton.PaddingSide getCheckMode() {
        return ApplicationSingleton.PaddingSide.ALL;
    }

    /**
     * Called through actionModeCallback when the adapter's popup menu opens; empty by default.
     */
    protected void onActionModeCreated(PopupMenu action, ListItemConfig tinted, int index) {
    }

    /**
     * Counterpart called when that popup menu closes.
     */
    protected void onActionModeFinished(PopupMenu action, ListItemConfig tinted, int index) {
    }

    /**
     * Boolean item hooks such as this one return false by default. Each is reached through
     * itemListener under a callback of a different name, so check its mapping below before
     * overriding.
     */
    protected boolean onItemPreview(ListItemConfig tinted, int position) {
        return false;
    }

    protected boolean onItemSelectLongPress(ListItemConfig tinted, int position) {
        return false;
    }

    protected boolean onItemLongClick(ListItemConfig tinted, int position) {
        return false;
    }

    protected boolean onItemExpand(ListItemConfig tinted, int position) {
        return false;
    }

    protected boolean onItemDrag(ListItemConfig tinted, int position) {
        return false;
    }

    protected boolean onItemSwipe(ListItemConfig tinted, int index) {
        return false;
    }

    protected boolean onItemSwap(ListItemConfig tinted, int from, int to) {
        return false;
    }

    protected boolean onItemMove(ListItemConfig tinted, int from, int to) {
        return false;
    }

    protected void onItemDismiss(ListItemConfig tinted, int index) {
    }

    protected boolean onItemCheckChanging(ListItemConfig tinted, int position) {
        return false;
    }

    protected void onTextClick(ListItemConfig tinted, int position, TextView view) {
    }

    protected boolean onTextTouch(ListItemConfig tinted, int position, TextView view) {
        return false;
    }

    protected boolean onTextLongClick(ListItemConfig tinted, int position, TextView view) {
        return false;
    }

    /**
     * Required click handler; receives the adapter item, or null when the clicked row has no
     * adapter index.
     */
    protected abstract void onListItemClickAction(final AdapterView list, final View view, int position, long id, ListItemConfig tinted);

    protected void onItemCheckedChange(ListItemConfig tinted, int position, CompoundButton button, boolean isChecked) {
    }

    protected void onItemFocus(ListItemConfig tinted, int position) {
    }

    protected void onItemHold(ListItemConfig tinted, int position, int index, long id) {
    }

    protected void onItemAction(ListItemConfig tinted, int position) {
    }

    /**
     * Receives player events forwarded by adapterListener.
     */
    protected void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
    }

    /**
     * Returning true makes createAdapter build an IndexedListAdapter wired to sectionIndexer
     * instead of a plain ItemListAdapter.
     */
    protected boolean isMultiTypeList() {

        return false;
    }

    /**
     * Defaults to one view type per ListItemType constant, passed to either adapter's constructor.
     */
    protected int getViewTypeCount() {
        return ListItemType.values().length;
    }

    /**
     * Bridges the adapter's play-state questions back to this fragment: player events go to
     * onPlayerEvent, and playing checks go to canSelectItem.
     */
    private final ItemListAdapter.PlayStateListener adapterListener = new ItemListAdapter.PlayStateListener() {
        @Override
        public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {

            ItemListFragment.this.onPlayerEvent(zone, source, event);
        }

        /**
         * Selects the active element in the list
         */
        @Override
        public boolean isAdapterActive(final ItemListAdapter adapter) {
            // Rechecks the visible rows and may call notifyDataSetChanged; the returned flag tells
            // whether it did.
            return updateSelectionState(adapter, true);
        }

        /**
         * Checks if the item can be selected.
         *
         * @param item     the item
         * @param position the position
         * @return true, if successful
         */
        @Override
        public boolean isNowPlaying(final ListItemConfig item, int position) {
            // With the default canSelectItem this is always false.
            return canSelectItem(item, position);
        }

    };
    /**
     * Forwards SectionIndexer calls to overridable methods; used only by the IndexedListAdapter
     * branch of createAdapter.
     */
    private final SectionIndexer sectionIndexer = new SectionIndexer() {

        @Override
        public int getSectionForPosition(int index) {
            return getSectionForPosition3(index);
        }

        @Override
        public Object[] getSections() {
            return getSections3();
        }

        @Override
        public int getPositionForSection(int index) {
            return getPositionForSection3(index);
        }
    };

    /**
     * Defaults report no sections: -1 for both index lookups and null for the section array.
     */
    protected int getSectionForPosition3(int index) {
        return -1;
    }

    protected int getPositionForSection3(int section) {
        return -1;
    }

    protected Object[] getSections3() {
        return null;
    }

    /**
     * On item view click.
     */
    protected void onItemViewClick(ListItemConfig tinted, int position) {
        // Do nothing
    }

    /**
     * With force true every row is redrawn at once. With force false the visible rows are checked
     * first, and a redraw happens only if updateSelectionState finds a match. Nothing happens
     * without an adapter.
     */
    protected final void refreshList(final boolean force) {
        final ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        if (adapter != null) {
            if (force) {
                adapter.notifyDataSetChanged();
            } else {
                updateSelection(adapter);
            }
        }
    }

    /**
     * Update selection.
     *
     * @param adapter the adapter
     * @return true, if selection was changed
     */
    private boolean updateSelection(final ItemListAdapter adapter) {

        // Runs the same visible-row check with checkOnPlayers false.
        return updateSelectionState(adapter, false);
    }

    /**
     * Update selection state.
     *
     * @param adapter        the adapter
     * @param checkOnPlayers whether the currently selected position counts as a change
     * @return true, if successful
     */
    private boolean updateSelectionState(ItemListAdapter adapter, boolean checkOnPlayers) {
        // ListView positions include header rows while adapter positions do not, so the header
        // count is taken to convert between them.
        final ListView list = getListView();
        final Adapter raw = list.getAdapter();
        final int headers = list.getHeaderViewsCount();
        final int start = list.getFirstVisiblePosition();
        final int last = list.getLastVisiblePosition();
        boolean changed = false;
        final int current = adapter.getSelectedPosition();

        // Only rows currently on screen are checked; the loop stops at the first match.
        for (int ii = start; ii <= last; ii++) {
            // Header and footer rows have no adapter item, so they are skipped by the view type
            // that the ListView's own adapter reports.
            if (raw.getItemViewType(ii) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                // Example: with one header and first visible position 0, list row 0 is the header
                // and list row 2 maps to adapter position 1.
                final int position = ii - headers;
                final ListItemConfig item = adapter.getItem(position);
                // An item counts as playing only if its type is enabled and canSelectItem agrees;
                // with the default canSelectItem it never does.
                boolean playing = item.isTypeEnabled() && canSelectItem(item, position);
                // && binds tighter than ||, so this reads (at the selected position and
                // (checkOnPlayers or not playing)) or playing. Example with checkOnPlayers false,
                // selected position 1 and no playing items: adapter position 0 fails, and position
                // 1 passes because not playing is true, so changed becomes true.
                if (position == current && (checkOnPlayers || !playing) || playing) {
                    changed = true;
                    break;
                }
            }
        }
        // A match redraws all rows through refreshList(true), which calls notifyDataSetChanged and
        // does not run this check again.
        if (changed) {
            refreshList(true);
        }
        return changed;
    }

    /**
     * Decides whether an item is treated as playing, both in the selection check and in
     * adapterListener.isNowPlaying; false by default.
     */
    protected boolean canSelectItem(ListItemConfig tinted, int position) {
        return false;
    }

    /**
     * Returned through itemListener.shouldOverrideCount; false by default.
     */
    protected boolean isSelectionEnabled() {

        return false;
    }

    /**
     * Routes each adapter item callback to a hook whose name differs from the callback's. For
     * example, onItemClick reaches onItemLongClick and onRightPress reaches onTextTouch. Return
     * values pass back to the adapter unchanged.
     */
    private final ItemListAdapter.ItemListener itemListener = new ItemListAdapter.ItemListener() {

        @Override
        public boolean onItemClick(ListItemConfig item, int position) {
            return onItemLongClick(item, position);
        }

        @Override
        public boolean onRightPress(ListItemConfig item, int position, TextView view) {
            return onTextTouch(item, position, view);
        }

        @Override
        public boolean onRightRelease(ListItemConfig item, int position) {
            // A right release is handled as a swipe.
            return onItemSwipe(item, position);
        }

        @Override
        public boolean onLeftPress(ListItemConfig item, int position, TextView view) {
            return onTextLongClick(item, position, view);
        }

        @Override
        public boolean onLeftRelease(ListItemConfig item, int position) {
            // A left release is handled as an expand.
            return onItemExpand(item, position);
        }

        @Override
        public void onInfoClick(ListItemConfig item, int position, TextView view) {
            onTextClick(item, position, view);
        }

        @Override
        public boolean onIconClick(ListItemConfig item, int position) {
            // An icon click reaches onItemDrag, and hasIconAction below asks onItemPreview.
            return onItemDrag(item, position);
        }

        @Override
        public boolean hasIconAction(ListItemConfig item, int position) {
            return onItemPreview(item, position);
        }

        @Override
        public void onSpinnerItemSelected(ListItemConfig item, int position, int index, long id) {
            // Spinner selections reach onItemHold with both the row position and the spinner index
            // and id.
            onItemHold(item, position, index, id);
        }

        @Override
        public void onSpinnerTouched(ListItemConfig item, int position) {
            onItemAction(item, position);
        }

        @Override
        public void onSpinnerLaidOut(ListItemConfig item, int position) {
            onItemFocus(item, position);
        }

        @Override
        public String getTag() {
            // Gives the adapter the fragment's own tag.
            return ItemListFragment.this.getTag();
        }

        @Override
        public boolean isItemSelected(ListItemConfig item, int position) {
            return onItemSelectLongPress(item, position);
        }

        @Override
        public boolean shouldOverrideCount() {
            return isSelectionEnabled();
        }

        @Override
        public boolean onSeekStart(ListItemConfig item, int from, int to) {
            // Seek start maps to onItemMove and seek stop to onItemSwap, both with from and to
            // positions.
            return onItemMove(item, from, to);
        }

        @Override
        public boolean onSeekStop(ListItemConfig item, int from, int to) {
            return onItemSwap(item, from, to);
        }

        @Override
        public void onVolumeIconClick(ListItemConfig item, int position) {
            // A volume icon click reaches onItemDismiss.
            onItemDismiss(item, position);
        }

        @Override
        public boolean onOptionsClick(ListItemConfig item, int position) {
            // An options click reaches onItemCheckChanging.
            return onItemCheckChanging(item, position);
        }

        @Override
        public void onCheckedChange(ListItemConfig item, int position, CompoundButton button, boolean isChecked) {
            onItemCheckedChange(item, position, button, isChecked);
        }

        @Override
        public ApplicationSingleton.PaddingSide getSourceInfo() {
            return getCheckMode();
        }
    };

    /**
     * On item click.
     *
     * @param list     the list
     * @param view     the view
     * @param position the position
     * @param index    the index of the item in the adapter
     * @param id       the id
     */
    @Override
    protected final void onListItemClick(final AdapterView list, final View view, final int position, final int index, final long id) {
        // An index of -1 means the row has no adapter item, so null is passed. Otherwise the item
        // at index is looked up, which requires an ItemListAdapter.
        onListItemClickAction(list, view, position, id,
                index != -1 ? ((ItemListAdapter) getListAdapter()).getItem(index) : null);
    }

    /**
     * Forwards popup menu events to this fragment's hooks; onItemMenuClick drops the clicked view
     * and calls onItemViewClick.
     */
    private final ItemListAdapter.ActionModeListener actionModeCallback = new ItemListAdapter.ActionModeListener() {

        @Override
        public boolean onMenuItemSelected(PopupMenu action, MenuItem item, ListItemConfig tinted, int index) {
            return ItemListFragment.this.onActionItemSelected(action, item, tinted, index);
        }

        @Override
        public void onItemMenuClick(View view, ListItemConfig tinted, int position) {
            ItemListFragment.this.onItemViewClick(tinted, position);
        }

        /**
         * Action mode created.
         *
         * @param action the action
         * @param tinted the tinted
         * @param index  the index
         */
        @Override
        public void onActionModeCreated(PopupMenu action, ListItemConfig tinted, int index) {
            ItemListFragment.this.onActionModeCreated(action, tinted, index);
        }

        /**
         * Action mode finished.
         *
         * @param action the action
         * @param tinted the tinted
         * @param index  the index
         */
        @Override
        public void onActionModeFinished(PopupMenu action, ListItemConfig tinted, int index) {
            ItemListFragment.this.onActionModeFinished(action, tinted, index);
        }
    };

    /**
     * Handles a menu item picked from an item's popup menu; false by default.
     */
    protected boolean onActionItemSelected(PopupMenu action, MenuItem item, ListItemConfig tinted, int index) {
        return false;
    }

    @Override
    public void onStop() {
        // The play queue is unregistered after the superclass stops, pairing with the registration
        // in onStart.
        super.onStop();
        final ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.unregisterPlayQueue();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        if (adapter != null) {
            // Selection is brought up to date before the play queue is registered; both steps are
            // skipped while no adapter exists.
            updateSelectionState(adapter, true);
            adapter.registerPlayQueue();
        }
    }

    /**
     * Appends the converted data to the existing items rather than replacing them.
     */
    @Override
    protected final void populateAdapter(BaseAdapter adapter, Object data) {
        ((ItemListAdapter) adapter).addItems(toItemList(data));
    }

    /**
     * Empties the adapter's items when the base class resets it.
     */
    @Override
    protected final void onAdapterReset(final ListAdapter adapter) {
        ((ItemListAdapter) adapter).clearItems();
    }

    /**
     * Releases the adapter before it is detached. Like populate and reset, this casts, so it needs
     * an adapter built by createAdapter.
     */
    @Override
    protected final void onAdapterDetaching(final ListAdapter adapter) {
        ((ItemListAdapter) adapter).release();
    }
}
