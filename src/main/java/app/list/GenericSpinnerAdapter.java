/*
 * Adapts two parallel lists for a spinner. The spinners list goes to ItemListAdapter as its items,
 * while values supplies the ListItemConfig bound for the collapsed view at each position. Both
 * constructors build the base adapter with do-nothing action-mode and play-state listeners, one
 * view type and no count override. The first constructor also uses a do-nothing item listener, and
 * the second takes the caller's. Both constructors and updateItems require the two lists to have
 * equal sizes.
 */
package app.list;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;

import java.util.List;

import app.ui.ListItemConfig;

public class GenericSpinnerAdapter extends ItemListAdapter {

    /**
     * This holds the caller's own list, not a copy, so updateItems writes into the list that was
     * passed at construction.
     */
    private final List values;

    public GenericSpinnerAdapter(final Context context, final List spinners, final List values) {
        // The default list icon is the resource id resolved from the theme's listIcon attribute
        // for this context.
        super(context, spinners, ApplicationSingleton.resolveThemeResourceId(context, AttrIds2.listIcon),
                new ActionModeListener() {
                    @Override
                    public void onItemMenuClick(final View anchor, final ListItemConfig item, final int position) {

                    }

                    @Override
                    public boolean onMenuItemSelected(final PopupMenu menu, final MenuItem menuItem
                            , final ListItemConfig album, final int position) {
                        return false;
                    }

                    @Override
                    public void onActionModeCreated(final PopupMenu menu, final ListItemConfig album, final
                    int position) {

                    }

                    @Override
                    public void onActionModeFinished(final PopupMenu menu, final ListItemConfig album, final
                    int position) {

                    }
                },
                new PlayStateListener() {
                    // Play state is not tracked: no item is reported as playing, player events are
                    // ignored and the adapter reports itself inactive.
                    @Override
                    public boolean isNowPlaying(final ListItemConfig item, final int position) {
                        return false;
                    }

                    @Override
                    public void onPlayerEvent(final ZoneId zoneId, final MediaSource source,
                                              final PlayerEvent
                                                      playerEvent) {
                    }

                    @Override
                    public boolean isAdapterActive(ItemListAdapter adapter) {
                        return false;
                    }
                },
                new ItemListener() {

                    // Every press, release, click and seek callback of this item listener returns
                    // false, and the void callbacks do nothing.
                    @Override
                    public boolean hasIconAction(ListItemConfig item, int position) {
                        return false;
                    }

                    // Source info is reported as PaddingSide.ALL, while getView binds its rows
                    // with PaddingSide.NONE.
                    @Override
                    public ApplicationSingleton.PaddingSide getSourceInfo() {
                        return ApplicationSingleton.PaddingSide.ALL;
                    }

                    @Override
                    public boolean onLeftPress(ListItemConfig item, int position, final TextView
                            textView) {
                        return false;
                    }

                    @Override
                    public boolean onLeftRelease(ListItemConfig item, int position) {
                        return false;
                    }

                    @Override
                    public boolean onRightPress(ListItemConfig item, int position, final TextView
                            textView) {
                        return false;
                    }

                    @Override
                    public boolean onRightRelease(ListItemConfig item, int position) {
                        return false;
                    }

                    @Override
                    public void onSpinnerTouched(final ListItemConfig item, final int position) {

                    }

                    @Override
                    public void onInfoClick(ListItemConfig item, int position, final TextView
                            textView) {
                    }

                    @Override
                    public boolean onItemClick(final ListItemConfig item, int position) {
                        return false;
                    }

                    @Override
                    public boolean onOptionsClick(final ListItemConfig item, final int position) {
                        return false;
                    }


                    @Override
                    public boolean onIconClick(final ListItemConfig item, final int position) {
                        return false;
                    }

                    @Override
                    public boolean onSeekStart(ListItemConfig item, int position, int progress) {
                        return false;
                    }

                    @Override
                    public boolean onSeekStop(ListItemConfig item, int position, int progress) {
                        return false;
                    }


                    @Override
                    public void onVolumeIconClick(ListItemConfig item, int position) {

                    }

                    @Override
                    public void onSpinnerLaidOut(ListItemConfig item, int position) {
                    }

                    // The count view is never overridden, and no item is reported as selected.
                    @Override
                    public boolean shouldOverrideCount() {
                        return false;
                    }

                    @Override
                    public boolean isItemSelected(ListItemConfig album, int position) {
                        return false;
                    }

                    // The item listener identifies itself with the adapter's class name.
                    @Override
                    public String getTag() {
                        return "GenericSpinnerAdapter";
                    }

                    @Override
                    public void onCheckedChange(ListItemConfig album, int position,
                                                CompoundButton button, boolean checked) {

                    }

                    // Selecting a spinner entry has no effect through this listener.
                    @Override
                    public void onSpinnerItemSelected(ListItemConfig item, int position, int datum, long id) {
                        return;
                    }

                }, 1, false);
        this.values = values;
        // The check runs after super has received the spinners list, so a size mismatch aborts
        // construction with IllegalStateException. A null values list throws NullPointerException
        // here.
        validateSizes(spinners, values);
    }

    private void validateSizes(final List spinners, final List values) {
        // Only sizes are compared; entries are not checked for type or null.
        if (values.size() != spinners.size()) {
            throw new IllegalStateException("Both list must be of same size");
        }
    }


    /**
     * The new lists replace the adapter's contents while keeping the two lists aligned by
     * position.
     */
    public void updateItems(final List spinners, final List values) {
        // Validation comes first, so mismatched lists throw before either list is changed.
        validateSizes(spinners, values);
        super.setItems(spinners);
        // When the caller passes the held list itself, it already holds the new values. Clearing
        // it first would empty it before addAll could copy from it, so the copy is skipped.
        if (this.values != values) {
            // The held list must be mutable; an unmodifiable list given at construction makes
            // clear throw UnsupportedOperationException.
            this.values.clear();
            this.values.addAll(values);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows are built by ItemListAdapter's getView, not by the override below.
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The entry comes from values at the same position, which relies on the size check keeping
        // values as long as the spinners list. A non-ListItemConfig entry throws
        // ClassCastException.
        final ListItemConfig item = (ListItemConfig) values.get(position);
        // This binds the chosen entry with no side padding.
        return bindItemView(position, convertView, parent, item, ApplicationSingleton.PaddingSide.NONE);
    }

    /**
     * This constructor matches the first one except that item callbacks go to the caller's
     * listener instead of a do-nothing one.
     */
    public GenericSpinnerAdapter(final Context context, final List spinners, final List values, final ItemListener itemListener) {
        super(context, spinners, ApplicationSingleton.resolveThemeResourceId(context, AttrIds2.listIcon),
                new ActionModeListener() {
                    @Override
                    public void onItemMenuClick(final View anchor, final ListItemConfig item, final int position) {

                    }

                    @Override
                    public boolean onMenuItemSelected(final PopupMenu menu, final MenuItem menuItem
                            , final ListItemConfig album, final int position) {
                        return false;
                    }

                    @Override
                    public void onActionModeCreated(final PopupMenu menu, final ListItemConfig album, final
                    int position) {

                    }

                    @Override
                    public void onActionModeFinished(final PopupMenu menu, final ListItemConfig album, final
                    int position) {

                    }
                }
                , new PlayStateListener() {
                    @Override
                    public boolean isNowPlaying(final ListItemConfig item, final int position) {
                        return false;
                    }

                    @Override
                    public void onPlayerEvent(final ZoneId zoneId, final MediaSource source,
                                              final PlayerEvent
                                                      playerEvent) {
                    }

                    @Override
                    public boolean isAdapterActive(ItemListAdapter adapter) {
                        return false;
                    }
                }, itemListener, 1, false);
        this.values = values;
        // This size check behaves as in the first constructor: a mismatch throws after the base
        // adapter is built.
        validateSizes(spinners, values);
    }
}
