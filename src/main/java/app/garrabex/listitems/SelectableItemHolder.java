/*
 * Binds one selectable list row from a ListItem and routes user toggles back through an
 * ItemAdapter.ItemCheckListener. The row has a header, a title, an icon, a checkbox or radio
 * button, and a progress bar. bind first sets texts and visibility from the item's state, then
 * wires the row click and the checkbox and radio change listeners. After that it applies
 * enablement, zone, source and selection styling in an order where later steps override earlier
 * ones. Row clicks go through CheckBoxClickListener to onCheckClicked, checkbox toggles go to
 * onCheckChanged and radio toggles go to onRadioChanged. All three report to the callback, and the
 * two checkbox paths also force hidden items back to inactive and unchecked.
 */
package app.garrabex.listitems;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SessionType;

import app.listitems.ItemAdapter;
import app.listitems.ListItem;
import app.listitems.Zone;

public class SelectableItemHolder extends ItemAdapter.ItemViewHolder {

    /**
     * Receives every check change this holder reports. The checkbox paths update the item's active
     * flag before calling it, but the radio path does not touch that flag.
     */
    private final ItemAdapter.ItemCheckListener callback;

    public SelectableItemHolder(View itemView, ItemAdapter.ItemCheckListener callback) {
        super(itemView);
        this.callback = callback;
    }

    /**
     * isChecked is read before any change. For an editable unchecked row, the box becomes checked,
     * the item becomes active and the callback gets true. For a non-editable row, the item is made
     * editable and the callback gets true whatever the box showed.
     */
    private void onCheckClicked(CheckBox checkBox, boolean editable, ListItem item, int position, View view) {
        boolean isChecked = checkBox.isChecked();

        if (editable) {
            // Toggle the checkbox
            checkBox.setChecked(!isChecked);
            item.setActive(!isChecked);
            callback.onItemCheckChanged(item, !isChecked, position);
        } else {
            // Make the row editable and check the checkbox
            item.setEditable(true);

            callback.onItemCheckChanged(item, true, position);
            checkBox.setChecked(true);
        }
        // The hidden check comes after the callback call. The callback therefore receives the
        // toggled value, and only then are the item and box reset to inactive and unchecked.
        if (item.getHidden()) {
            item.setActive(false);
            checkBox.setChecked(false);
        }
    }

    /**
     * The new state arrives as isChecked. An editable row takes it as the item's active flag,
     * while a non-editable row is pushed back to checked and reported as true.
     */
    private void onCheckChanged(boolean editable, ListItem item, int position, CheckBox checkBox, CompoundButton button, boolean isChecked) {
        // setChecked calls made in code, such as those in bind and in the hidden-item reset below,
        // run without the button being pressed. This guard keeps them from reaching the callback.
        if (button.isPressed()) {
            // Only do anything if the user pressed the checkbox
            if (editable) {
                item.setActive(isChecked);
                callback.onItemCheckChanged(item, isChecked, position);
            } else {
                // Keep the checkbox checked
                checkBox.setChecked(true);
                callback.onItemCheckChanged(item, true, position);
            }
            if (item.getHidden()) {
                item.setActive(false);
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Unlike the checkbox path, this neither updates the item's active flag nor resets hidden
     * items. A non-editable row reports true regardless of isChecked.
     */
    private void onRadioChanged(boolean editable, ListItem item, int position, CompoundButton button, boolean isChecked) {
        if (button.isPressed()) {
            // Only do anything if the user pressed the radio
            if (editable) {
                callback.onItemCheckChanged(item, isChecked, position);
            } else {
                callback.onItemCheckChanged(item, true, position);
            }
        }
    }

    /**
     * Android views keep their state between calls, so anything not set again here stays as an
     * earlier bind of this view left it. This is why the enabled and clickable flags are reset to
     * defaults before being narrowed.
     */
    @Override
    public void bind(ListItem item, int position) {
        View itemView = this.itemView;

        TextView header = itemView.findViewById(ViewIds.headerText);
        TextView title = itemView.findViewById(ViewIds.titleText);
        ImageView icon = itemView.findViewById(ViewIds.icon);
        CheckBox check = itemView.findViewById(ViewIds.checkBox);
        ProgressBar progressBar = itemView.findViewById(ViewIds.progressBar);
        ViewGroup row = itemView.findViewById(ViewIds.row);
        RadioButton radioButton = itemView.findViewById(ViewIds.radioButton);

        // A null subtitle clears the header so that no earlier text remains.
        if (item.getSubtitle() != null) {
            header.setText(item.getSubtitle());
        } else {
            header.setText(null);
        }

        // A null state skips the switch, leaving the progress bar, checkbox and radio visibility
        // as an earlier call set them. PROGRESS uses INVISIBLE so the hidden controls keep their
        // layout space while the spinner shows.
        if (item.getState() != null) {
            switch (item.getState()) {
                case PROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    check.setVisibility(View.INVISIBLE);
                    radioButton.setVisibility(View.INVISIBLE);
                    break;
                case LINKED_DEVICE:
                case NONE:
                    progressBar.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    break;
                case PRIMARY_DEVICE:
                    if (item.getTitle() != null) {
                        title.setText(item.getTitle());
                        title.setVisibility(View.VISIBLE);
                    } else {
                        title.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.GONE);
                    check.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        if (item.getTitle() != null) {
            title.setText(item.getTitle());

            // getMode() is used as a color int. Only disabled hidden items get it; other titles
            // keep whatever color they already had.
            if (item.getDisabled() && item.getHidden()) {
                title.setTextColor(item.getMode());
            }
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        boolean editable = item.getEditable();

        // One listener instance is made per bind and captures this item and position, so a row
        // click acts on the item bound last.
        View.OnClickListener checkBoxClickListener = new CheckBoxClickListener(this, check, editable, item, position);

        row.setOnClickListener(checkBoxClickListener);

        // While the item is highlighted, the box keeps its current checked state instead of
        // mirroring getActive().
        if (!item.getHighlighted()) {
            check.setChecked(item.getActive());
        }

        // The lambdas capture editable, item and position from this bind. They replace any
        // listeners set earlier, since each button holds a single change listener.
        CompoundButton.OnCheckedChangeListener checkListener = (button, isChecked) -> {
            onCheckChanged(editable, item, position, check, button, isChecked);
        };

        CompoundButton.OnCheckedChangeListener radioListener = (button, isChecked) -> {
            onRadioChanged(editable, item, position, button, isChecked);
        };

        check.setOnCheckedChangeListener(checkListener);
        radioButton.setOnCheckedChangeListener(radioListener);

        // The editable-based header color may be replaced below by the non-editable, zone or
        // source steps, whichever runs last.
        header.setTextColor(editable ? ContextCompat.getColor(this.itemView.getContext(), ColorIds.headerEnabled) : ContextCompat.getColor(this.itemView.getContext(), ColorIds.headerDisabled));
        // These are reset to defaults on every bind so that restrictions from an earlier
        // non-editable item don't carry over.
        check.setEnabled(true);
        header.setEnabled(true);
        title.setEnabled(true);
        radioButton.setClickable(true);

        if (!item.getEditable()) {
            header.setEnabled(false);
            title.setEnabled(false);
            header.setClickable(false);
            title.setClickable(false);
            radioButton.setClickable(false);
            // This must come after setOnClickListener above, which makes the row clickable again.
            // Here a non-editable row stops accepting clicks.
            row.setClickable(false);

            header.setTextColor(ContextCompat.getColor(this.itemView.getContext(), ColorIds.headerDisabled));
        }

        // Selected rows accept clicks again even when not editable, and their checkbox gets the
        // selected tint, which later source steps may replace.
        if (item.getSelected()) {
            row.setClickable(true);
            check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), ColorIds.selectedTint)));
        }

        if (item.getZone() != null) {
            // Critical listening zone items use the radio button, all others the checkbox
            if (item.getZone() == Zone.CRITICAL_LISTENING_ZONE) {
                // A hidden disabled critical-zone item shows its title in the getMode() color; any
                // other critical-zone item hides the title.
                if (item.getHidden() && item.getDisabled()) {
                    title.setVisibility(View.VISIBLE);
                    title.setTextColor(item.getMode());
                } else {
                    title.setVisibility(View.GONE);
                }
                // While the item is in PROGRESS, the spinner takes the radio's place. Otherwise
                // the spinner is INVISIBLE rather than GONE, so the row keeps its size.
                radioButton.setVisibility(item.getState() == ListItem.ConnectionState.PROGRESS ? View.INVISIBLE : View.VISIBLE);
                progressBar.setVisibility(item.getState() == ListItem.ConnectionState.PROGRESS ? View.VISIBLE : View.INVISIBLE);
                check.setVisibility(View.GONE);
                // This programmatic change reaches radioListener, but its isPressed guard drops
                // it.
                radioButton.setChecked(item.getActive());
            } else {
                radioButton.setVisibility(View.GONE);
                check.setVisibility(View.VISIBLE);

                // This overrides the VISIBLE set just above, so a non-critical row in PROGRESS
                // shows only the spinner, whose visibility the state switch already set.
                if (item.getState() == ListItem.ConnectionState.PROGRESS) {
                    check.setVisibility(View.INVISIBLE);
                }
            }

            // getPosition() supplies the header color for any item with a zone, overriding the
            // color chosen earlier.
            header.setTextColor(item.getPosition());
        }

        // In this branch the selected tint set above is replaced, so a selected
        // GARRABEX_SPOTIFY_SESSION row shows the offlineGrey or workMessage tint.
        if (item.getSource() != null && item.getSource().equals(SessionType.GARRABEX_SPOTIFY_SESSION)) {
            int spotifyGre = ColorIds.workMessage;
            int offlineGre = ColorIds.offlineGrey;
            header.setTextColor(item.getPosition());

            // Hidden disabled items get the offlineGrey tint and a getMode() title color; all
            // others get the workMessage tint.
            if (item.getHidden() && item.getDisabled()) {
                title.setTextColor(item.getMode());
                check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), offlineGre)));
            } else {
                check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), spotifyGre)));
            }
            // Forces the title visible even where the critical-zone step hid it.
            title.setVisibility(View.VISIBLE);
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), spotifyGre)));
        } else if (item.getSource() != null && (item.getSource().equals(SessionType.GARRABEX_REDISTRIBUTION_SESSION) ||
                item.getSource().equals(SessionType.GARRABEX_TV_MULTIROOM_SESSION) ||
                item.getSource().equals(SessionType.GARRABEX_WINDOWS_VIDEO_SESSION))) {
            // For these three session types, the header again takes getPosition(), and selection
            // decides between the selected tint and errorTopMsg for the box.
            header.setTextColor(item.getPosition());
            int garraBexBlue = ColorIds.errorTopMsg;
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), garraBexBlue)));

            if (item.getSelected()) {
                check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), ColorIds.selectedTint)));
            } else {
                check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), ColorIds.errorTopMsg)));
            }
        } else {
            // This branch covers items with no source or another source. Critical zones get their
            // own spinner color; other items pick the spinner tint by getDisabled() and the box
            // tint by getLocked().
            if (item.getZone() == Zone.CRITICAL_LISTENING_ZONE) {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), ColorIds.criticalZoneProgress)));
            } else {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(),
                        item.getDisabled() ? ColorIds.activeTint : ColorIds.inactiveTint)));
            }
            check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(),
                    item.getLocked() ? ColorIds.activeTint : ColorIds.inactiveTint)));

            // The selected tint is applied again because the getLocked() tint just above replaced
            // the one set earlier.
            if (item.getSelected()) {
                row.setClickable(true);
                check.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this.itemView.getContext(), ColorIds.selectedTint)));
            }
        }

        if (item.getIcon() != null) {
            // Selected icons get the selected tint, except for GARRABEX_SPOTIFY_SESSION sources.
            if (item.getSelected() && (item.getSource() == null || !item.getSource().equals(SessionType.GARRABEX_SPOTIFY_SESSION))) {
                // setTint changes the Drawable object returned by getIcon() itself, before it is
                // shown.
                Drawable d = item.getIcon();
                DrawableCompat.setTint(d, ContextCompat.getColor(this.itemView.getContext(), ColorIds.selectedTint));
                icon.setImageDrawable(d);
            } else {
                icon.setImageDrawable(item.getIcon());
            }
        } else {
            // Clearing the image keeps an earlier icon from staying on this view.
            icon.setImageDrawable(null);
        }

        // Hidden items should always be unchecked
        if (item.getHidden()) {
            // This runs after the listeners are attached, so the unchecking reaches checkListener,
            // whose isPressed guard ignores it. The item itself is also marked inactive.
            check.setChecked(false);
            item.setActive(false);
        }
    }

    /**
     * Lets CheckBoxClickListener reach the private onCheckClicked, passing every argument through
     * unchanged.
     */
    public static void handleCheckClick(SelectableItemHolder selectableItemHolder, CheckBox checkBox, boolean editable, ListItem listItem, int position, View view) {
        selectableItemHolder.onCheckClicked(checkBox, editable, listItem, position, view);
    }
}
