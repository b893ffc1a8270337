package app.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import app.ui.RecyclerListItemConfig;

/**
 * Diff callback over two lists whose elements must all be RecyclerListItemConfig, or the casts throw.
 */
public class ListDiffCallback extends DiffUtil.Callback {

    private final List oldItems;
    private final List newItems;
    private final ItemComparator comparator;

    ListDiffCallback(List oldItems, List newItems, final ItemComparator comparator) {
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.comparator = comparator;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Contents are compared entirely by the supplied comparator.
        return comparator.matches((RecyclerListItemConfig) oldItems.get(oldItemPosition),
                (RecyclerListItemConfig) newItems.get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Items match by name only. A null name on the old item throws NullPointerException.
        return ((RecyclerListItemConfig) oldItems.get(oldItemPosition)).getName().equals(((
                RecyclerListItemConfig) newItems.get(newItemPosition)).getName());
    }

    @Override
    public int getNewListSize() {
        // Returns the new list's size, while getOldListSize() returns the old list's.
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    public interface ItemComparator {
        boolean matches(final RecyclerListItemConfig old, final RecyclerListItemConfig newItem);
    }
}
