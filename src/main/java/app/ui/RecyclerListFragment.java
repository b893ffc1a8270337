/*
 * Builds a RecyclerView list from getItems() and picks its layout manager, decorations and
 * optional drag or swipe helper from subclass hooks. It shows the empty container whenever the
 * adapter has no items. onCreate builds the two decorations and an optional ViewModel.
 * createContentView2 wires the recycler without registering the data observer, and onResume and
 * onPause start and stop the adapter and add and remove that observer. setupViews rebuilds the
 * list with a fresh adapter. Adapter events reach subclasses through private listener fields that
 * forward to protected hooks, and setItems diffs new lists through isSameItem.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.list.ListDiffCallback;
import app.list.MediaListAdapter;
import app.list.ReorderTouchCallback;
import app.list.SpacingItemDecoration;
import app.list.SwipeTouchCallback;
import app.zone.control.SpeakerZoneUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;

import java.util.List;

/**
 * A Fragment containing a Recycler View.
 */
public abstract class RecyclerListFragment extends BaseFragment {
    /**
     * Replaced on every setupRecyclerView run and null until the content view exists, so setItems,
     * reloadItems, getItem2, getNavigationIcon and isSameItem need the view built first.
     */
    private MediaListAdapter adapter;

    /**
     * Looked up in setupRecyclerView and shown or hidden by updateEmptyState.
     */
    private ViewGroup emptyContainer;
    private View emptyView;

    /**
     * Built once in onCreate and reused, so remove and add calls on a rebuild act on the same
     * instance.
     */
    private SpacingItemDecoration itemSpacing;

    private DividerItemDecoration dividerDecoration;

    /**
     * Kept so a later rebuild can detach the previous helper before attaching a new one.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Set in onCreate only when getViewModelClass() returns a class, otherwise it stays null.
     */
    protected ViewModel viewModel;

    /**
     * LIST_VERTICAL falls to the final branch in setupRecyclerView, together with any other
     * unmatched value.
     */
    public enum LayoutType {GRID, LIST_VERTICAL, LIST_HORIZONTAL, STAGGERED_GRID}

    /**
     * NO_ADD skips the spacing decoration in grids and the divider in vertical lists.
     */
    public enum AddMode {ADD, NO_ADD}

    /**
     * Read before the adapter exists to inspect the first item, which is cast to RecyclerListItemConfig,
     * and again to build the adapter.
     */
    protected abstract List getItems();

    protected abstract LayoutType getLayoutType();

    /**
     * Column count for GRID layouts; rows whose view type is 0 take all of them.
     */
    protected abstract int getSpanCount2();

    /**
     * Must return a view with no parent, or setupRecyclerView throws IllegalStateException; null
     * leaves the empty container as inflated.
     */
    protected View createEmptyView(LayoutInflater inflater) {
        return null;
    }

    protected AddMode getAddMode() {
        return AddMode.ADD;
    }

    /**
     * Resolved against getDefaultLimit() and handed to the adapter constructor; the spacing
     * decoration uses a separate dimension resource.
     */
    protected int getItemSpacing() {
        return ApplicationSingleton.resolveThemeResourceId(getDefaultLimit(), AttrIds2.listItemResource);
    }

    protected boolean isAutoSpanEnabled() {
        return false;
    }

    /**
     * A non-null class makes onCreate fetch a ViewModel of that class into viewModel.
     */
    protected Class getViewModelClass() {
        return null;
    }

    /**
     * true attaches an ItemTouchHelper on each setupRecyclerView run.
     */
    protected boolean isDragEnabled() {
        return false;
    }

    /**
     * Needs setupRecyclerView to have run first, since both emptyContainer and adapter are set
     * there.
     */
    private void updateEmptyState() {
        emptyContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Pixel offset from a dimension resource; the same decoration is reused on every rebuild.
        int spacing = getResources().getDimensionPixelOffset(DrawableIds.listItemSpacing);
        itemSpacing = new SpacingItemDecoration(spacing);
        Context context = getContext();
        dividerDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Class viewModelClass = getViewModelClass();
        if (viewModelClass != null) {
            // Scoped to this fragment, so the same ViewModel instance comes back after a
            // configuration change.
            viewModel = ViewModelProviders.of(this).get(viewModelClass);
        }

        // Runs after the ViewModel lookup, so a subclass's restoreState can write into viewModel.
        if (savedState != null) {
            restoreState(savedState);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // adapter is null if the view was never built, so the guard skips both calls.
        if (adapter != null) {
            adapter.stopListening();
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
    }

    /**
     * initialize is false when called from createContentView2, leaving observer registration to
     * onResume, and true from setupViews, which swaps in a new adapter.
     */
    private void setupRecyclerView(Context context, View view, LayoutInflater inflater, boolean initialize) {
        RecyclerView recycler = (RecyclerView) view.findViewById(ViewIds.recyclerView);
        int orientation = getResources().getConfiguration().orientation;

        // Portrait lists whose first item is a tile get 12dp side and 10dp top and bottom padding;
        // clipToPadding false lets rows scroll through that padding.
        if (getItems().size() > 0 && orientation != Configuration.ORIENTATION_LANDSCAPE &&
                ((RecyclerListItemConfig) getItems().get(0)).getType().equals(ItemLayoutType.GRID_ITEM_TILE_ICON_TEXT)) {
            recycler.setPadding(SpeakerZoneUtils.dpToPx(requireContext(), 12), SpeakerZoneUtils.dpToPx(requireContext(), 10),
                    SpeakerZoneUtils.dpToPx(requireContext(), 12), SpeakerZoneUtils.dpToPx(requireContext(), 10));
            recycler.setClipToPadding(false);
        }

        if (recycler == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a RecyclerView");
        }

        // Any layout from getLayoutId3 must hold both the recycler and this container, or setup
        // throws.
        emptyContainer = (ViewGroup) view.findViewById(ViewIds.emptyView);
        if (emptyContainer == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a ViewGroup called empty_view");
        }
        emptyView = createEmptyView(inflater);
        if (emptyView != null) {
            // A view that already has a parent cannot be added to a second one, so this check
            // fails early with a clearer message.
            if (emptyView.getParent() != null) {
                throw new IllegalStateException("View returned by getEmptyView() should not have a parent. LayoutInflater.inflate(layoutId, null, false) should be used.");
            }
            emptyContainer.addView(emptyView);
        }

        ((androidx.recyclerview.widget.SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);

        // Only the setupViews path detaches the old adapter, so it stops delivering events once it
        // is replaced.
        if (adapter != null && initialize) {
            adapter.stopListening();
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }

        // getItems() is read again here, after the first-item check above.
        adapter = new MediaListAdapter(context, getItems(), itemClickListener, itemActionListener, menuListener,
                                       checkedListener, playerListener, itemChildListener, getItemSpacing(), true);

        // On the createContentView2 path, onResume registers the observer instead.
        if (initialize) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        RecyclerView.LayoutManager layoutManager;
        LayoutType layoutType = getLayoutType();
        AddMode addMode = getAddMode();
        if (layoutType == LayoutType.GRID) {
            if (addMode == AddMode.ADD) {
                recycler.addItemDecoration(itemSpacing);
            }
            // Removes a divider that an earlier non-grid setup on this recycler may have added.
            recycler.removeItemDecoration(dividerDecoration);
            final int spanCount = getSpanCount2();
            final GridLayoutManager lm = new GridLayoutManager(context, spanCount);
            // Keeps one row's worth of item views cached off-screen.
            recycler.setItemViewCacheSize(spanCount);
            // Example with spanCount 3: a view type 0 row takes 3 spans and fills the row; view
            // type 1 items take 1 span each, three per row.
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemAt(position).getType().getViewType()) {
                        case 0:
                            return spanCount;
                        case 1:
                            return 1;
                        default:
                            return -1;
                    }
                }
            });
            layoutManager = lm;
        } else if (layoutType == LayoutType.STAGGERED_GRID) {
            final StaggeredGridLayoutManager grid;
            // Landscape uses 4 staggered columns and portrait 2; getSpanCount2 is not read for
            // this layout.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                grid = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
            } else {
                grid = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            }
            layoutManager = grid;
        } else if (layoutType == LayoutType.LIST_HORIZONTAL) {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            // Removes grid spacing left by an earlier GRID setup on this recycler.
            recycler.removeItemDecoration(itemSpacing);
        } else {
            // Vertical list by default.
            layoutManager = new LinearLayoutManager(context);
            recycler.removeItemDecoration(itemSpacing);
            // The divider is added only for vertical lists in ADD mode.
            if (addMode == AddMode.ADD) {
                recycler.addItemDecoration(dividerDecoration);
            }
        }

        // The adapter is set before the layout manager, and both are replaced on each rebuild.
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(layoutManager);
        if (isDragEnabled()) {
            // Detaching the old helper keeps only one touch helper acting on the recycler.
            if (itemTouchHelper != null) {
                itemTouchHelper.attachToRecyclerView(null);
            }
            ItemTouchHelper.Callback callback;
            // Grids get the swipe callback; every other layout gets the reorder callback, with
            // isAutoSpanEnabled passed on.
            if (layoutType == LayoutType.GRID) {
                callback = new SwipeTouchCallback(adapter);
            } else {
                callback = new ReorderTouchCallback(adapter, isAutoSpanEnabled());
            }
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recycler);
        }
    }

    protected abstract void onItemClicked(View view, int position, RecyclerListItemConfig config);

    /**
     * Needs getView() to be non-null; passes getDefaultLimit() as the Context and rebuilds with a
     * new adapter.
     */
    protected void setupViews() {
        setupRecyclerView(getDefaultLimit(), getView(), LayoutInflater.from(getDefaultLimit()), true);
    }

    protected boolean onItemLongClick(RecyclerListItemConfig config) {
        return false;
    }

    protected void onItemClick2(View view, RecyclerListItemConfig config, int position) {
    }

    protected void onItemCheckedChanged(CompoundButton switchView, RecyclerListItemConfig config, boolean show) {
    }

    protected void onItemMenuOpen(androidx.appcompat.widget.PopupMenu menu, RecyclerListItemConfig config, int position) {
    }

    protected boolean onItemMenuItemSelected(androidx.appcompat.widget.PopupMenu menu, MenuItem item, RecyclerListItemConfig config, int position) {
        return false;
    }

    protected void onItemMenuDismissed(androidx.appcompat.widget.PopupMenu menu, RecyclerListItemConfig config, int position) {
    }

    /**
     * Called from onCreate only when there is a saved Bundle.
     */
    protected void restoreState(Bundle savedState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause: listening and the observer follow the fragment's resumed state.
        if (adapter != null) {
            adapter.startListening();
            adapter.registerAdapterDataObserver(adapterObserver);
        }
    }

    protected void onHeaderImageUrl() {
    }

    protected void onItemRemoved(int position) {
    }

    protected void onItemsMoved(int fromPosition, int toPosition) {
    }

    protected void onPlayerStateChanged(ZoneId zoneId, MediaSource source, PlayerEvent event) {
    }

    protected void onItemChildClick(RecyclerListItemConfig config, int position) {

    }

    /**
     * Returns whatever the adapter's removeItem gives for that position.
     */
    public RecyclerListItemConfig getItem2(int position) {
        return adapter.removeItem(position);
    }

    /**
     * The diff matches items through diffCallback, and so through isSameItem.
     */
    public void setItems(List items) {
        adapter.updateItems(items, diffCallback);
        // The observer reacts only to onChanged, so the empty container is refreshed here
        // explicitly.
        updateEmptyState();
    }

    /**
     * A full notifyDataSetChanged fires the observer's onChanged while it is registered.
     */
    public void getNavigationIcon() {
        adapter.notifyDataSetChanged();

    }

    /**
     * Clears the adapter, then shows the empty container.
     */
    public void reloadItems() {
        adapter.clearItems();
        updateEmptyState();
    }

    @Override
    protected View createContentView2(Context context, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, the same way as the shared base layout.
        View view = inflater.inflate(getLayoutId3(), container, false);
        // initialize is false here, because no adapter exists yet on first creation.
        setupRecyclerView(context, view, inflater, false);
        return view;
    }

    /**
     * An override must keep the recyclerView and emptyView ids that setupRecyclerView looks up.
     */
    protected int getLayoutId3() {
        return ResourceIdsSetOne.recyclerListLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Only the adapter's release runs here; listening and the observer were already
            // handled in onPause.
            adapter.release();
        }

    }

    /**
     * Field initialisers run when the fragment is constructed, so every listener exists before
     * onCreate and the first adapter.
     */
    private final MediaListAdapter.ItemClickListener itemClickListener = new MediaListAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position, RecyclerListItemConfig config) {
            onItemClicked(view, position, config);
        }
    };

    private final MediaListAdapter.ListChangeListener itemActionListener = new MediaListAdapter.ListChangeListener() {
        public void onItemRemoved(int position) {
            RecyclerListFragment.this.onItemRemoved(position);
        }
        // A list change is forwarded to the onHeaderImageUrl hook.
        public void onListChanged() {
            RecyclerListFragment.this.onHeaderImageUrl();
        }
        public void onItemMoved(int fromPos, int toPos) {
            RecyclerListFragment.this.onItemsMoved(fromPos, toPos);
        }
    };

    private final MediaListAdapter.ContextMenuListener menuListener = new MediaListAdapter.ContextMenuListener() {
        // A tap on an item is forwarded to onItemClick2.
        public void onItemTapped(View view, RecyclerListItemConfig config, int position) {
            RecyclerListFragment.this.onItemClick2(view, config, position);
        }
        public void onMenuDismissed(androidx.appcompat.widget.PopupMenu menu, RecyclerListItemConfig config, int position) {
            RecyclerListFragment.this.onItemMenuOpen(menu, config, position);
        }
        public void onMenuCreated(androidx.appcompat.widget.PopupMenu menu, RecyclerListItemConfig config, int position) {
            RecyclerListFragment.this.onItemMenuDismissed(menu, config, position);
        }
        public boolean onMenuItemSelected(androidx.appcompat.widget.PopupMenu menu, MenuItem item, RecyclerListItemConfig config, int position) {
            return RecyclerListFragment.this.onItemMenuItemSelected(menu, item, config, position);
        }
    };

    private final MediaListAdapter.SwitchListener checkedListener = new MediaListAdapter.SwitchListener() {
        @Override
        public void onItemCheckedChanged(CompoundButton switchView, RecyclerListItemConfig config, boolean show) {
            RecyclerListFragment.this.onItemCheckedChanged(switchView, config, show);
        }
    };

    private final MediaListAdapter.QueueListener playerListener = new MediaListAdapter.QueueListener() {
        public void onPlayerStateChanged(ZoneId zoneId, MediaSource source, PlayerEvent event) {
            RecyclerListFragment.this.onPlayerStateChanged(zoneId, source, event);
        }
        // A new play queue goes through setItems, so it is diffed and the empty state is
        // refreshed.
        public void onPlayQueueSet(List list) {
            RecyclerListFragment.this.setItems(list);
        }
        public boolean isItemPlaying(RecyclerListItemConfig config) {
            return RecyclerListFragment.this.onItemLongClick(config);
        }
    };

    private final MediaListAdapter.ItemButtonListener itemChildListener = new MediaListAdapter.ItemButtonListener() {
        @Override
        public void onItemButtonClick(RecyclerListItemConfig config, int position) {
            onItemChildClick(config, position);
        }
    };

    /**
     * Refreshes the empty container whenever the observer's onChanged() callback fires.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // super runs before the refresh, and the refresh needs emptyContainer to be set.
            super.onChanged();
            updateEmptyState();
        }
    };

    /**
     * Needs the adapter, for its current item id, and non-null titles and names.
     */
    protected boolean isSameItem(RecyclerListItemConfig first, RecyclerListItemConfig second) {
        boolean sameTitle = first.getTitle().equals(second.getTitle());
        String playingId = adapter.getCurrentItemId();
        // Taken together, a match needs equal titles, a first name that differs from the adapter's
        // current item id, and onItemLongClick(second) returning false.
        boolean onSameTrack = !first.getName().equals(playingId) &&
                (first.getName().equals(playingId) || !onItemLongClick(second));
        return sameTitle && onSameTrack;
    }

    /**
     * Passed to the adapter's updateItems by setItems.
     */
    private final ListDiffCallback.ItemComparator diffCallback = new ListDiffCallback.ItemComparator() {
        @Override
        public boolean matches(RecyclerListItemConfig old, RecyclerListItemConfig newItem) {
            return isSameItem(old, newItem);
        }
    };
}
