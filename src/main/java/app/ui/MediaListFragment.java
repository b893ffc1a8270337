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

import java.util.List;

/**
 * Base class for fragments showing lists.
 */
public abstract class MediaListFragment extends com.solrovia.garrabex.widget.HeaderFooterListFragment {

    /**
     * prepareAdapter runs before toItemList and before the adapter variant is chosen, so anything
     * it sets affects both. Only the IndexedListAdapter variant receives the section indexer.
     */
    @Override
    protected final BaseAdapter createAdapter(Context context, Object data) {
        prepareAdapter();

        return isMultiTypeList() ?
                new IndexedListAdapter(context, toItemList(data), getSpanCount(), actionModeCallback,
                        adapterListener, itemListener, sectionIndexer, getViewTypeCount2(), true) :
                new ItemListAdapter(context, toItemList(data), getSpanCount(), actionModeCallback,
                        adapterListener, itemListener, getViewTypeCount2(), true);
    }

    /**
     * To item list.
     *
     * @param data the data
     * @return the list
     */
    protected abstract List toItemList(Object data);

    /**
     * Sets the items.
     *
     * @param items the items
     */
    protected final void setItems2(final List items) {
        // Without an adapter the items are dropped, not kept for later. The notify after setItems
        // makes the list redraw with them.
        final ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Prepare adapter.
     */
    protected void prepareAdapter() {
        // Do nothing
    }

    /**
     * Gets the span count.
     *
     * @return the span count
     */
    protected int getSpanCount() {
        // Resolved from a theme attribute of the themed context, so it can differ per theme.
        return ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.spanCountAttr);
    }

    /**
     * Gets the check mode.
     *
     * @return the check mode
     */
    protected ApplicationSingleton.PaddingSide getCheckMode() {
        // Handed to the adapter through itemListener.getSourceInfo.
        return ApplicationSingleton.PaddingSide.ALL;
    }

    /**
     * On item expand.
     *
     * @param item     the item
     * @param position the position
     * @return true, if successful
     */
    protected boolean onItemExpand(ListItemConfig item, int position) {
        // The default hooks below return false or do nothing. Boolean results go straight back to
        // the adapter through itemListener.
        return false;
    }

    /**
     * On item drag.
     *
     * @param item     the item
     * @param position the position
     * @return true, if successful
     */
    protected boolean onItemDrag(ListItemConfig item, int position) {
        return false;
    }

    /**
     * On item swipe.
     *
     * @param item     the item
     * @param position the position
     * @return true, if successful
     */
    protected boolean onItemSwipe(ListItemConfig item, int position) {
        return false;
    }

    /**
     * On item swap.
     *
     * @param item     the item
     * @param from     the from
     * @param to       the to
     * @return true, if successful
     */
    protected boolean onItemSwap(ListItemConfig item, int from, int to) {
        return false;
    }

    /**
     * On item move.
     *
     * @param item     the item
     * @param from     the from
     * @param to       the to
     * @return true, if successful
     */
    protected boolean onItemMove(ListItemConfig item, int from, int to) {
        return false;
    }

    /**
     * On item dismiss.
     *
     * @param item     the item
     * @param position the position
     */
    protected void onItemDismiss(ListItemConfig item, int position) {
    }

    /**
     * On item check changing.
     *
     * @param item     the item
     * @param position the position
     * @return true, if successful
     */
    protected boolean onItemCheckChanging(ListItemConfig item, int position) {
        return false;
    }

    /**
     * On text click.
     *
     * @param item     the item
     * @param position the position
     * @param view     the view
     */
    protected void onTextClick(ListItemConfig item, int position, TextView view) {
    }

    /**
     * On text touch.
     *
     * @param item     the item
     * @param position the position
     * @param view     the view
     * @return true, if successful
     */
    protected boolean onTextTouch(ListItemConfig item, int position, TextView view) {
        return false;
    }

    /**
     * On text long click.
     *
     * @param item     the item
     * @param position the position
     * @param view     the view
     * @return true, if successful
     */
    protected boolean onTextLongClick(ListItemConfig item, int position, TextView view) {
        return false;
    }

    /**
     * On item preview.
     *
     * @param item     the item
     * @param position the position
     * @return true, if successful
     */
    protected boolean onItemPreview(ListItemConfig item, int position) {
        return false;
    }

    /**
     * On item long click.
     *
     * @param item     the item
     * @param position the position
     * @return true, if successful
     */
    protected boolean onItemLongClick(ListItemConfig item, int position) {
        return false;
    }

    /**
     * On item click.
     *
     * @param list     the list
     * @param view     the view
     * @param position the position
     * @param id       the id
     * @param item     the item
     */
    protected abstract void onListItemClick(AdapterView list, View view, int position, long id, ListItemConfig item);

    /**
     * On item check changed.
     *
     * @param item      the item
     * @param position  the position
     * @param button    the button
     * @param isChecked the is checked
     */
    protected void onItemCheckedChange(ListItemConfig item, int position, CompoundButton button, boolean isChecked) {
    }

    /**
     * On item focus.
     *
     * @param item     the item
     * @param position the position
     */
    protected void onItemFocus(ListItemConfig item, int position) {
    }

    /**
     * On item hold.
     *
     * @param item     the item
     * @param position the position
     * @param index    the index
     * @param id       the id
     */
    protected void onItemHold(ListItemConfig item, int position, int index, long id) {
    }

    /**
     * On item action.
     *
     * @param item     the item
     * @param position the position
     */
    protected void onItemAction(ListItemConfig item, int position) {
    }

    /**
     * Answers the adapter's isItemSelected query.
     */
    protected boolean onItemSelectLongPress(ListItemConfig item, int position) {
        return false;
    }

    /**
     * If this is a multi-typed adapter
     *
     * @return true, if successful
     */
    protected boolean isMultiTypeList() {
        // When true, createAdapter builds an IndexedListAdapter wired to the section methods
        // below.
        return false;
    }

    /**
     * View count.
     *
     * @return the int
     */
    protected int getViewTypeCount2() {
        // One view type per ListItemType constant. Adapter view types must stay below this count,
        // so an override must not return fewer than the types in use.
        return ListItemType.values().length;
    }

    /**
     * Checks for adapter.
     *
     * @return true, if successful
     */
    protected final boolean hasAdapter() {
        return getListAdapter() != null;
    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    protected final int getItemCount() {
        // Zero when no adapter exists yet.
        final ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        if (adapter != null) {
            return adapter.getCount();
        }
        return 0;
    }

    /**
     * Gets the item.
     *
     * @param position the position
     * @return the item
     */
    protected final ListItemConfig getItemAt(int position) {
        final ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
        // A missing adapter or an out-of-range position, including a negative one, yields null
        // instead of an exception.
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            return adapter.getItem(position);
        }
        return null;
    }

    /**
     * Adapter listener.
     */
    private final ItemListAdapter.PlayStateListener adapterListener = new ItemListAdapter.PlayStateListener() {

        @Override
        public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {

            onPlayerEvent2(zone, source, event);
        }

        /**
         * Selects the active element in the list
         */
        @Override
        public boolean isAdapterActive(ItemListAdapter adapter) {
            // A full selection pass with checkOnPlayers true, so a visible selected row always
            // triggers a refresh.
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
        public boolean isNowPlaying(ListItemConfig item, int position) {
            // Answered by canSelectItem, the same test the selection pass uses.
            return canSelectItem(item, position);
        }

    };

    /**
     * Refresh list.
     *
     * @param force the force
     */
    protected final void refreshList(final boolean force) {
        // With force every row is redrawn. Otherwise a refresh happens only if the selection pass
        // finds a visible row that needs one. This cannot loop, because that pass calls back only
        // with force true.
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
     * On player event.
     *
     * @param zone   the zone
     * @param source the source
     * @param event  the event
     */
    protected void onPlayerEvent2(ZoneId zone, MediaSource source, PlayerEvent event) {

        // Do nothing
    }

    /**
     * Update selection.
     *
     * @param adapter the adapter
     * @return true, if selection was changed
     */
    private boolean updateSelection(ItemListAdapter adapter) {
        // With checkOnPlayers false the selected row counts only when it is not playing.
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
        // Only visible rows are scanned. ListView positions include header views, so adapter
        // position equals list position minus header count, and header and footer rows are skipped
        // by view type. Example: with 2 headers and visible positions 0 to 6, positions 0 and 1
        // are skipped and 2 to 6 map to adapter items 0 to 4.
        final ListView list = getListView();
        final Adapter raw = list.getAdapter();
        final int headers = list.getHeaderViewsCount();
        final int start = list.getFirstVisiblePosition();
        final int last = list.getLastVisiblePosition();
        boolean changed = false;
        final int current = adapter.getSelectedPosition();

        for (int ii = start; ii <= last; ii++) {
            if (raw.getItemViewType(ii) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                final int position = ii - headers;
                final ListItemConfig item = adapter.getItem(position);
                // A row is playing only if its type is enabled and canSelectItem accepts it. With
                // the default canSelectItem no row is playing.
                boolean playing = item.isTypeEnabled() && canSelectItem(item, position);
                // A change is any visible playing row, or the selected row when checkOnPlayers is
                // set or the row is not playing. The first match ends the scan, since one full
                // refresh covers every row.
                if (position == current && (checkOnPlayers || !playing) || playing) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            refreshList(true);
        }
        return changed;
    }

    /**
     * Default false: no row is treated as playing.
     */
    protected boolean canSelectItem(ListItemConfig item, int position) {
        return false;
    }

    /**
     * Checks if is selection enabled.
     *
     * @return true, if is selection enabled
     */
    protected boolean isSelectionEnabled() {

        // Returned to the adapter as shouldOverrideCount.
        return false;
    }

    /**
     * The listeners of item actions.
     */
    private final ItemListAdapter.ItemListener itemListener = new ItemListAdapter.ItemListener() {

        // Each adapter callback goes to the hook paired with it here, not always the one with the
        // matching name. onItemClick goes to onItemLongClick, onRightRelease to onItemSwipe,
        // onIconClick to onItemDrag, onSeekStart to onItemMove, onSeekStop to onItemSwap, and
        // onVolumeIconClick to onItemDismiss. ItemListFragment uses the same pairing.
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
            return onItemSwipe(item, position);
        }

        @Override
        public boolean onLeftPress(ListItemConfig item, int position, TextView view) {
            return onTextLongClick(item, position, view);
        }

        @Override
        public boolean onLeftRelease(ListItemConfig item, int position) {
            return onItemExpand(item, position);
        }

        @Override
        public void onInfoClick(ListItemConfig item, int position, TextView view) {
            onTextClick(item, position, view);
        }

        @Override
        public boolean onIconClick(ListItemConfig item, int position) {
            return onItemDrag(item, position);
        }

        @Override
        public boolean hasIconAction(ListItemConfig item, int position) {
            return onItemPreview(item, position);
        }

        @Override
        public void onSpinnerItemSelected(ListItemConfig item, int position, int index, long id) {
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
            return MediaListFragment.this.getTag();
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
            return onItemMove(item, from, to);
        }

        @Override
        public boolean onSeekStop(ListItemConfig item, int from, int to) {
            return onItemSwap(item, from, to);
        }

        @Override
        public void onVolumeIconClick(ListItemConfig item, int position) {
            onItemDismiss(item, position);
        }

        @Override
        public boolean onOptionsClick(ListItemConfig item, int position) {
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

    @Override
    protected final void onListItemClick(final AdapterView list, final View view, int position, final int type, long id) {
        // A type of -1 means no adapter item, and the action then gets null. Otherwise the base
        // adapter must be an ItemListAdapter and type a valid index into it.
        onListItemClick(list, view, position, id,
                type != -1 ? ((ItemListAdapter) getListAdapter()).getItem(type) : null);
    }

    /**
     * The listener to provide action items via the item menu.
     */
    private final ItemListAdapter.ActionModeListener actionModeCallback = new ItemListAdapter.ActionModeListener() {

        // Menu and action mode events are forwarded to the overridable methods below with their
        // arguments unchanged.
        @Override
        public boolean onMenuItemSelected(PopupMenu action, final MenuItem item, final ListItemConfig content, int position) {
            return MediaListFragment.this.onMenuItemSelected(action, item, content, position);
        }

        @Override
        public void onItemMenuClick(View view, ListItemConfig item, int position) {
            MediaListFragment.this.onItemMenuClick(view, item, position);
        }

        /**
         * Action mode created.
         *
         * @param action   the action
         * @param content  the content
         * @param position the position
         */
        @Override
        public void onActionModeCreated(PopupMenu action, ListItemConfig content, int position) {
            MediaListFragment.this.onMenuShowing(action, content, position);
        }

        /**
         * Action mode finished.
         *
         * @param action   the action
         * @param content  the content
         * @param position the position
         */
        @Override
        public void onActionModeFinished(PopupMenu action, ListItemConfig content, int position) {
            MediaListFragment.this.onMenuDismissed(action, content, position);
        }
    };

    protected void onItemMenuClick(View view, ListItemConfig item, int position) {
    }

    protected boolean onMenuItemSelected(PopupMenu action, MenuItem item, ListItemConfig content, int position) {
        return false;
    }

    protected void onMenuShowing(PopupMenu action, ListItemConfig content, int position) {
    }

    protected void onMenuDismissed(PopupMenu action, ListItemConfig content, int position) {
    }

    /**
     * Used only by the IndexedListAdapter built when isMultiTypeList is true.
     */
    private final SectionIndexer sectionIndexer = new SectionIndexer() {

        @Override
        public int getSectionForPosition(int position) {
            return getSectionForPosition2(position);
        }

        @Override
        public Object[] getSections() {
            return getSections2();
        }

        @Override
        public int getPositionForSection(int section) {
            return getPositionForSection2(section);
        }
    };

    /**
     * The defaults report no sections: -1 for either lookup and null for the section array.
     */
    protected int getSectionForPosition2(int position) {
        return -1;
    }

    protected int getPositionForSection2(int section) {
        return -1;
    }

    protected Object[] getSections2() {
        return null;
    }

    @Override
    public void onStop() {
        // Paired with registerPlayQueue in onStart, so play queue updates stop while the fragment
        // is stopped.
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
        // An adapter with no items is neither refreshed nor registered here. Otherwise the
        // selection is brought up to date before play queue events start arriving.
        if (adapter != null && adapter.getCount() > 0) {
            updateSelectionState(adapter, true);
            adapter.registerPlayQueue();
        }
    }

    /**
     * Appends the converted items. The casts in these three methods assume an adapter built by
     * createAdapter.
     */
    @Override
    protected final void populateAdapter(BaseAdapter adapter, Object data) {
        ((ItemListAdapter) adapter).addItems(toItemList(data));
    }

    /**
     * A reset empties the adapter, so items come only from later binds.
     */
    @Override
    protected final void onAdapterReset(final ListAdapter adapter) {
        ((ItemListAdapter) adapter).clearItems();
    }

    /**
     * Detaching hands cleanup to the adapter's release.
     */
    @Override
    protected final void onAdapterDetaching(final ListAdapter adapter) {
        ((ItemListAdapter) adapter).release();
    }
}
