/*
 * Forwards a click on a selectable row to SelectableItemHolder's check handling. It replays the
 * checkbox, editable flag, item and position that were captured when the row was bound.
 */
package app.garrabex.listitems;

import android.view.View;
import android.widget.CheckBox;

import app.listitems.ListItem;

public final class CheckBoxClickListener implements View.OnClickListener {
    public final SelectableItemHolder holder;
    public final CheckBox checkBox;
    public final boolean editable;
    public final ListItem item;
    public final int position;

    public CheckBoxClickListener(SelectableItemHolder selectableItemHolder, CheckBox checkBox, boolean editable, ListItem listItem, int position) {
        this.holder = selectableItemHolder;
        this.checkBox = checkBox;
        this.editable = editable;
        this.item = listItem;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // The values are fixed at construction, so a click reports the bind-time editable flag
        // even after the item itself has changed.
        SelectableItemHolder.handleCheckClick(this.holder, this.checkBox, this.editable, this.item, this.position, view);
    }
}
