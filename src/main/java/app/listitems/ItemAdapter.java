/*
 * Base RecyclerView list adapter for ListItem rows. getItemViewType encodes each item's ItemType
 * as its ordinal, and onCreateViewHolder turns that ordinal back into the ItemType for the
 * subclass's createViewHolder. onBindViewHolder routes through bindItem to the holder's own bind.
 */
package app.listitems;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemAdapter extends ListAdapter {

    public ItemAdapter(DiffUtil.ItemCallback diff) {
        super(diff);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // values()[viewType] inverts the ordinal returned by getItemViewType, so an item whose
        // type ordinal is 3 comes back as values()[3].
        return createViewHolder(LayoutInflater.from(parent.getContext()), parent, ItemType.values()[viewType]);
    }

    protected abstract ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, ItemType type);

    public void bindItem(ItemViewHolder holder, int position) {
        // Every item in the list must be a ListItem, since the cast fails for anything else.
        holder.bind((ListItem) getItem(position), position);
    }

    // The view type is the ordinal of the item's ItemType.
    @Override
    public int getItemViewType(int position) {
        ListItem item = (ListItem) getItem(position);
        return item.getType().ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public interface ItemCheckListener {
        void onItemCheckChanged(ListItem item, boolean newState, int position);
    }

    public abstract static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }

        public abstract void bind(ListItem item, int position);
    }
}
