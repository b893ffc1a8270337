package app.list;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

/**
 * An implementation of {@link ItemTouchHelper.Callback} which passes moves, dismissals and the
 * end of each interaction with the items of a {@link RecyclerView} on to an
 * {@link ItemTouchListener}. Up and down movement is always allowed; left and right movement
 * is optional.
 */
public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;
    private final boolean horizontalDrag;

    /**
     * Creates a new {@link ItemTouchHelper.Callback} for the items of a {@link RecyclerView}.
     *
     * @param touchListener The listener which provides feedback to the list of operations which
     *                      occur as a result of the user interaction against the list.
     * @param horizontalDrag If True the left and right flags are included in the movement flags
     *                       as well.
     */
    public ReorderTouchCallback(final ItemTouchListener touchListener,
                                final boolean horizontalDrag) {
        this.listener = touchListener;
        // Both fields are final, so the allowed directions are fixed for this callback's lifetime.
        this.horizontalDrag = horizontalDrag;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Returns true, where SwipeTouchCallback returns false.
        return true;
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final ViewHolder viewHolder,
                     final ViewHolder target) {
        // The listener decides whether the move is accepted. Its answer is returned unchanged.
        return listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(final ViewHolder viewHolder, final int direction) {
        listener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }


    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final ViewHolder viewHolder) {
        // Only the second value depends on horizontalDrag. The first is fixed whatever was passed
        // at construction.
        return makeMovementFlags(
                3, horizontalDrag ? 48 : 0 );
    }

    @Override
    public void clearView(final RecyclerView recyclerView, final ViewHolder viewHolder) {
        // Same order as SwipeTouchCallback: super first, then the listener.
        super.clearView(recyclerView, viewHolder);
        listener.onInteractionEnded();
    }
}
