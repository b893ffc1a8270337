/*
 * Lets users reorder RecyclerView items by long-press drag in any of the four directions. Each
 * move passes the dragged item's and target's adapter positions to the ItemTouchListener, and
 * clearView tells the listener once the dragged view is released.
 */
package app.list;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

/**
 * An implementation of {@link ItemTouchHelper.Callback} which passes moves, dismissals and the
 * end of each interaction with the items of a {@link RecyclerView} on to an
 * {@link ItemTouchListener}.
 */
public class SwipeTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;

    public SwipeTouchCallback(final ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final ViewHolder viewHolder,
                     final ViewHolder target) {
        // ItemTouchHelper treats the listener's return value as whether the item was moved to the
        // target's position.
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
        // 15 is UP|DOWN|LEFT|RIGHT (1|2|4|8), so drags work in every direction. The second
        // argument sets no swipe directions.
        return makeMovementFlags(
                15, 0);
    }


    @Override
    public void clearView(final RecyclerView recyclerView, final ViewHolder viewHolder) {
        // The base call runs first, so the view is restored before the listener reacts to the end
        // of the interaction.
        super.clearView(recyclerView, viewHolder);
        listener.onInteractionEnded();
    }

}
