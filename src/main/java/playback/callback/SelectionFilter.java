/*
 * Contract for filtering list items by item and index while active.
 */
package playback.callback;

import app.listitems.ListItem;

public interface SelectionFilter {
    boolean isActive();

    boolean accept(ListItem item, int index);
}
