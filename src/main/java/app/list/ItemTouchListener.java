package app.list;

/**
 * A listener which responds to touch interactions and dragging of individual items of a
 * {@link androidx.recyclerview.widget.RecyclerView}.
 */
public interface ItemTouchListener {

    /**
     * User has dismissed the item found at the given position.
     *
     * @param position The index of the item which has been dismissed from the list.
     */
    void onItemDismissed(int position);
    /**
     * User has moved the selected item from its previous position to the position specified by
     * the toPosition.
     *
     * @param fromPosition Item index for the item which the user has dragged and selected.
     * @param toPosition   The index where item will be exchanged; to which the user dropped the
     *                     selected item.
     *
     * @return True if the item has been moved, False otherwise.
     */
    boolean onItemMoved(int fromPosition, int toPosition);
    /**
     * User interaction with the list has ended.
     */
    void onInteractionEnded();
}
